/*
 * Runs queued WaitRunnable tasks one at a time on its own thread for one device and channel, each
 * in up to two steps. A step whose runWork returns true blocks on the shared static lock until
 * sendMessage supplies a response the task accepts, or until 40 seconds pass, in which case the
 * task gets error(). offerRunnable enqueues and starts the thread on first use; the thread ends
 * once it finds the queue empty, and offers after that run step 0 on the caller's thread.
 * nativeMsg carries a response from sendMessage to run, where runMsgCallback decides whether the
 * next step follows, while clear and delSameDeviceIdRunnable pull tasks out of the queue and call
 * error on them.
 */
package com.xc.hdscreen.ui.player;

import android.text.TextUtils;

import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.utils.LogUtil;

import java.util.LinkedList;
import java.util.Queue;

public class PlayerQueueWaitThread extends Thread {
    private static final String TAG = "PlayerQueueWaitThread##";
    /**
     * Static, so one monitor is shared by every instance: notifyAll in workRunOver wakes waiters
     * of all queues, and each waiter rechecks its own nativeMsg before going on.
     */
    public static Object lock = new Object();
    /**
     * 40,000 ms total per waiting step, measured from the first wait, so early wake-ups do not
     * extend it.
     */
    private static final int LOCK_TIME_OUT = 40 * 1000;


    private Queue<WaitRunnable> mWorkerQueue;
    /**
     * The task run() is executing; sendMessage reads it to decide whether an incoming response
     * belongs to it. Assigned under this instance's monitor.
     */
    private WaitRunnable workRunnable;
    /**
     * Response passed from sendMessage to run(); non-null means an accepted response is ready for
     * runMsgCallback. run() sets it back to null after each callback.
     */
    private JniResponseBean nativeMsg;

    private String deviceIdAndChannel = "";

    /**
     * Set by hasWork when the queue is found empty; from then on offerRunnable cannot rely on the
     * run loop.
     */
    private boolean mExiting = false;


    public PlayerQueueWaitThread(String deviceIdAndChannel) {
        super();
        this.mWorkerQueue = new LinkedList<WaitRunnable>();
        this.deviceIdAndChannel = deviceIdAndChannel;
    }

    public String getDeviceId() {
        return this.deviceIdAndChannel;
    }

    /**
     * 删除相同id的任务
     */
    public synchronized void delSameDeviceIdRunnable(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "delSameDeviceIdRunnable deviceId = %s", deviceId);
            Queue<WaitRunnable> mWorkerQueueBackup = new LinkedList<WaitRunnable>();
            mWorkerQueueBackup.addAll(mWorkerQueue);
            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "delSameDeviceIdRunnable del before size = %d", mWorkerQueue.size());
            for (WaitRunnable r : mWorkerQueueBackup) {
                if (r != null && deviceId.equals(r.getDeviceId())) {
                    r.error();
                    LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "delSameDeviceIdRunnable del deviceId = %s", r.getDeviceId());
                    mWorkerQueue.remove(r);
                }
            }
            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "delSameDeviceIdRunnable del result size = %d", mWorkerQueue.size());
        }
    }

    /**
     * Synchronized together with hasWork, so either the run loop still sees the new task or
     * mExiting is already true and the task is run here. The NEW check matters because start() may
     * be called only once per Thread.
     */
    public synchronized void offerRunnable(WaitRunnable r) {
        if (r != null) {
            mWorkerQueue.offer(r);
            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "offerRunnable thread thread state = %s", getState().toString());
            try {
                if (getState() == State.NEW) {
                    start();
                    LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "offerRunnable start thread thread name = %s,thread id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
                } else if (getState() == State.TERMINATED || mExiting) {
                    // Only step 0 runs, on the caller's thread, with no wait for a response; the
                    // clear then drops anything else still queued without calling error on it.
                    r.runWork(0);
                    mWorkerQueue.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A response that the current task does not accept, or one that arrives while no task is
     * running, is dropped.
     */
    public synchronized void sendMessage(JniResponseBean msg) {
        if (msg != null) {
            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "sendMessage msg = %s", msg.toString());
            if (workRunnable != null && workRunnable.isShouldMsg(msg)) {
                nativeMsg = msg;
                workRunOver();
            }
        }
    }

    /**
     * notifyAll must be called while holding lock; it wakes every thread waiting on lock, not only
     * this instance's.
     */
    private void workRunOver() {
        synchronized (lock) {
            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "workRunOver thread name = %s,thread id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
            lock.notifyAll();
        }
    }
    /**
     * 停止队列
     */
    public synchronized void clear() {
        workRunOver();
        try {
            Queue<WaitRunnable> mWorkerQueueBackup = new LinkedList<WaitRunnable>();
            mWorkerQueueBackup.addAll(mWorkerQueue);
            mWorkerQueue.clear();
            for (WaitRunnable w : mWorkerQueueBackup) {
                LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run clear error");
                w.error();
            }
            mWorkerQueueBackup.clear();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run clear exception");
        }
    }

    /**
     * The empty check and setting mExiting happen in one critical section, which is what lets
     * offerRunnable detect a thread that is about to end.
     */
    private synchronized boolean hasWork() {
        if (mWorkerQueue.size() > 0) {
            return true;
        }
        mExiting = true;
        return false;
    }

    @Override
    public void run() {
        // The thread was created without a Runnable target, so Thread.run has nothing to do here.
        super.run();
        // The thread exits as soon as the queue is empty; later offers then take the TERMINATED path.
        while (hasWork()) {
            try {
                synchronized (this) {
                    // Polled under this monitor because offerRunnable, clear and
                    // delSameDeviceIdRunnable change the LinkedList under the same monitor.
                    workRunnable = mWorkerQueue.poll();
                }
                if (workRunnable != null) {
                    steps:
                    for (int step = 0; step < 2; step++) {
                        LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run start for step = %d", step);
                        if (workRunnable.runWork(step)) {
                            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run wait thread name = %s,thread id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
                            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run wait step = %d", step);
                            // Skips waiting when sendMessage already delivered an accepted
                            // response before this point.
                            if (nativeMsg == null || !workRunnable.isShouldMsg(nativeMsg)) {
                                long start = System.currentTimeMillis();
                                long waitTime = LOCK_TIME_OUT;
                                // Loops to absorb wake-ups meant for other instances; the timeout
                                // shrinks each round. Example: woken after 15,000 ms with nothing
                                // accepted gives waitTime 25,000; once 40,000 ms have passed,
                                // error() is called and break steps abandons the remaining steps.
                                while (true) {
                                    synchronized (lock) {
                                        LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run wait threadid = " + Thread.currentThread().getId());
                                        // Checked again while holding lock: sendMessage's
                                        // notifyAll also needs lock, so it cannot fall between
                                        // this check and wait and be lost.
                                        if (nativeMsg == null || !workRunnable.isShouldMsg(nativeMsg)) {
                                            lock.wait(waitTime);
                                        }
                                    }
                                    if (nativeMsg != null && workRunnable.isShouldMsg(nativeMsg)) {
                                        LogUtil.debugLog(TAG + deviceIdAndChannel + "##" + "run wait outside threadid = " + Thread.currentThread().getId());
                                        break;
                                    } else {
                                        long now = System.currentTimeMillis();
                                        long timeSoFar = now - start;
                                        if (timeSoFar >= LOCK_TIME_OUT) {
                                            workRunnable.error();
                                            LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run wait outside timeout threadid = " + Thread.currentThread().getId());
                                            break steps;
                                        }
                                        waitTime = LOCK_TIME_OUT - timeSoFar;
                                    }
                                }
                            }
                            // runMsgCallback returning false stops further steps; nativeMsg is
                            // cleared either way so the next step or task waits for a fresh
                            // response.
                            if (nativeMsg != null) {
                                LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run msg step = %d,msg = %s", step, nativeMsg.toString());
                                if (!workRunnable.runMsgCallback(nativeMsg, step)) {
                                    nativeMsg = null;
                                    break;
                                }
                                nativeMsg = null;
                            }
                        } else {
                            break;
                        }
                    }
                    LogUtil.debugLog(TAG +deviceIdAndChannel+"##" + "run over");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isInterrupted()) {
                break;
            }
        }
    }
}
