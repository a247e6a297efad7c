/*
 * Logs the app into a remote platform through the native player library and reports the result to
 * a listener. checkLoginPlatform runs the login on a single background thread: it resolves the
 * region host, calls JniAppInit, then blocks in loginWait for up to 20 seconds. Native progress
 * reaches handlerMsg and is handled on the main thread, where a login message at 100 percent sets
 * isLogin and wakes the waiting thread through lock. After a native attempt, the listener is
 * called on the main thread. Once isLogin is true, later checks answer at once until exitPlatform
 * clears it.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.xc.hdscreen.base.AppContext;
import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlatformManager {
    /**
     * Upper bound in milliseconds on the whole login wait, counted across every wakeup.
     */
    private static final int LOCK_TIME_OUT = 1000 * 20;
    public static Context context;
    /**
     * JNI回调返回的进度百分比
     */
    public static int percent;
    private static PlatformManager instance;
    /**
     * Monitor used only to pass the login result from the main-thread handler to the thread
     * blocked in loginWait.
     */
    private Object lock = new Object();
    /**
     * A single thread, so overlapping checkLoginPlatform calls run one after another instead of in
     * parallel.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private boolean isLogin = false;
    private boolean isExecLogin = false;
    private NativeMediaPlayer nativeMediaPlayer;

    /**
     * Bound to the main looper, so message handling and the posted listener callbacks run on the
     * UI thread. All messages are ignored once isLogin is true.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isLogin) {
                LogUtil.debugLog("platformManager##handler msg .");
                switch (msg.what) {
                    // Only this what value is handled, and only when its object is a
                    // JniResponseBean carrying a type and a percent.
                    case 7827:

                        if (msg.obj != null && msg.obj instanceof JniResponseBean) {
                            JniResponseBean jniResponseBean = (JniResponseBean) msg.obj;
                            LogUtil.debugLog("platformManager##handler msg msg = " + jniResponseBean);
                            if (jniResponseBean != null) {
                                percent = jniResponseBean.getPercent();
                                LogUtil.e("PlatformManager--getPercent---", String.valueOf(percent));
                            }
                            if (jniResponseBean == null) {
                                return;
                            }
                            // Only a login-type message at exactly 100 marks success and wakes the
                            // waiter; any other percent leaves the waiter to run into its timeout.
                            if ("login".equals(jniResponseBean.getType())) {
                                if (percent == 100) {
                                    isLogin = true;
                                    expanLock();
                                } else {
                                    isLogin = false;
                                }
                            }
                        }
                        break;
                }
            }
        }

    };

    public static PlatformManager getInstance() {
        synchronized (PlatformManager.class) {
            if (null == instance) {
                instance = new PlatformManager();
            }
            return instance;
        }
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Re-posts a copy made by Message.obtain to the main-thread handler; nothing is queued once
     * logged in.
     */
    public void handlerMsg(Message msg) {
        if (handler != null && !isLogin && msg != null) {
            Message m = Message.obtain(msg);
            handler.sendMessage(m);
        }
    }

    /**
     * Answers at once on the caller's thread when already logged in. Otherwise it queues a task
     * that checks again, so a request queued behind a successful login succeeds without another
     * native call.
     */
    public void checkLoginPlatform(final LoginPlatformListener listener) {
        if (isLogin) {
            if (listener != null)
                listener.loginSuccess();
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (isLogin) {
                    if (listener != null)
                        listener.loginSuccess();
                    return;
                }
                if (!isExecLogin) {
                    isExecLogin = true;
                    // Falls back to a fixed user name when none is cached.
                    String userName = StringCache.getInstance().queryCache("user_name", "");
                    if (TextUtils.isEmpty(userName)) {
                        userName = "wechat_fb";
                    }
                    String IPAddress;
                    // Resolves the host to a numeric address for the native call; if resolution
                    // fails, the host string itself is passed on.
                    try {
                        IPAddress = InetAddress.getByName(AppContext.reginPlatform).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        IPAddress = AppContext.reginPlatform;
                    }
                    LogUtil.e("JniAppInit==IPAddress", IPAddress);
                    LogUtil.e("JniAppInit==userName", userName);
                    // The player is given the handler so that native callbacks can reach
                    // handleMessage.
                    nativeMediaPlayer = new NativeMediaPlayer(handler);
                    int resukt = NativeMediaPlayer.JniAppInit(IPAddress, userName);
                    LogUtil.debugLog("platformManager##login result = " + resukt);
                    // Blocks this executor thread for up to LOCK_TIME_OUT until the handler
                    // reports success.
                    boolean isOk = loginWait();
                    isExecLogin = false;
                    if (isOk) {
                        LogUtil.debugLog("platformManager##login result : ok.");
                        if (handler != null && listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.debugLog("platformManager##exec success");
                                    listener.loginSuccess();
                                }
                            });

                        }
                    } else {
                        LogUtil.debugLog("platformManager##login result : error.");
                        if (handler != null && listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.debugLog("platformManager##exec error");
                                    listener.loginError();
                                }
                            });

                        }
                    }
                }
            }
        });
    }

    /**
     * Clearing isLogin makes the next checkLoginPlatform perform a full native login, and lets the
     * handler process messages again.
     */
    public void exitPlatform() {
        NativeMediaPlayer.JniAppExit();
        isLogin = false;
    }

    public interface LoginPlatformListener {
        public void loginSuccess();

        public void loginError();
    }


    /**
     * notify wakes the single thread waiting in loginWait, which then checks isLogin itself.
     */
    private void expanLock() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Waits in slices and recomputes the remaining time after each wakeup, so early wakeups cannot
     * stretch the total past LOCK_TIME_OUT. For example, woken after 5000 ms without success, it
     * waits 15000 ms more. Returns false on timeout or interruption.
     */
    private boolean loginWait() {
        boolean result = false;
        try {
            long startTime = System.currentTimeMillis();
            long subTime = LOCK_TIME_OUT;
            while (true) {
                synchronized (lock) {
                    LogUtil.debugLog("platformManager##login wait time .");
                    lock.wait(subTime);
                }
                if (isLogin) {
                    LogUtil.debugLog("platformManager##login wait ok.");
                    result = true;
                    break;
                }
                long currTime = System.currentTimeMillis();
                long subTim = currTime - startTime;
                if (subTim >= LOCK_TIME_OUT) {
                    LogUtil.debugLog("platformManager##login wait time out.");
                    break;
                }
                subTime = LOCK_TIME_OUT - subTim;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }


}
