/*
 * Lazily makes one fixed-size executor that all callers share.
 */
package com.xc.hdscreen.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One shared pool for short background jobs, so callers don't make a pool per task.
 */
public class ThreadPoolUtils {

	private static ThreadPoolExecutor pool;

	/** The shared pool, made on the first call with at most that many threads; idle ones end. */
	public static synchronized ExecutorService newCachedThreadPool(int maxThreads) {
		// maxThreads counts only on the first call; later callers get that pool whatever they
		// pass.
		if (pool == null) {
			// Core size equals maximum and the queue is unbounded, so tasks beyond maxThreads wait
			// instead of being rejected.
			pool = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			// Lets even core threads end after 60 idle seconds.
			pool.allowCoreThreadTimeOut(true);
		}
		return pool;
	}
}
