/*
 * Runs queued Runnables one at a time, in the order they were offered, on one shared thread.
 * offerRunnable adds work and starts the thread on the first offer; run then keeps polling the
 * queue until the thread is interrupted. An exception thrown by one task is printed, and the loop
 * moves on to the next.
 */
package com.xc.hdscreen.ui.player;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

/**
 * 播放器队列线程， 确保创建播放器能顺序执行
 */
public class PlayerQueueThread extends Thread {
    /**
     * A thread-safe queue shared by offers from other threads and polls in run.
     */
    private Queue<Runnable> mWorkerQueue;
    private Runnable workRunnable;
    /**
     * Created once by getInstance; the class lock makes concurrent first calls share a single
     * instance.
     */
    private static PlayerQueueThread instance;

    public static PlayerQueueThread getInstance() {
        synchronized (PlayerQueueThread.class) {
            if (null == instance) instance = new PlayerQueueThread();
        }
        return instance;
    }

    public PlayerQueueThread() {
        mWorkerQueue = new ConcurrentLinkedQueue<>();
    }


    public void offerRunnable(Runnable runnable) {
        if (null != runnable) {
            mWorkerQueue.offer(runnable);
            if (!isAlive()) start();
        }
    }

    @Override
    public void run() {
        super.run();
        do {

            if (mWorkerQueue.size() > 0) {
                try {
                    workRunnable = mWorkerQueue.poll();
                    if (workRunnable != null) workRunnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } while (!isInterrupted());

    }



}
