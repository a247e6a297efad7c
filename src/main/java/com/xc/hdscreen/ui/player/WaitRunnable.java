/*
 * Base class for one unit of queued work. It tracks three flags: session created, stream info
 * received and player created. isRunn becomes true only once both setSession and setStreamInfo
 * have been called. No method here sets those two flags back to false. Subclasses supply
 * workContent, which runWork invokes, and can receive messages by overriding isShouldMsg and
 * runMsgCallback.
 */
package com.xc.hdscreen.ui.player;

import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.utils.LogUtil;

public abstract class WaitRunnable {

    private boolean isRunnSession = false;

    private boolean isRunnStreamInfo = false;

    private boolean isCreatePlayer = false;

    private String deviceId;

    /**
     * The default device id is an empty string rather than null.
     */
    public WaitRunnable() {
        deviceId = "";
    }

    public WaitRunnable(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isCreatePlayer() {
        return isCreatePlayer;
    }

    public void setCreatePlayer(boolean createPlayer) {
        isCreatePlayer = createPlayer;
    }

    public void setSession() {
        isRunnSession = true;
    }

    public boolean isCreateSession() {
        return isRunnSession;
    }

    public void setStreamInfo() {
        isRunnStreamInfo = true;
    }

    public boolean isHasStreamInfo() {
        return isRunnStreamInfo;
    }

    public boolean isRunn() {
        return isRunnSession && isRunnStreamInfo;
    }

    public void runError() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Runs workContent between two debug logs and returns false in every case; dvrMsg only appears
     * in the log lines.
     */
    public boolean runWork(int dvrMsg) {
        LogUtil.debugLog("PlayerQueueWaitThread##runWork start workContent step = %d", dvrMsg);
        workContent();
        LogUtil.debugLog("PlayerQueueWaitThread##runWork stop workContent step = %d", dvrMsg);
        return false;
    }

    public abstract void workContent();

    // 默认为false， 不接收msg回调
    public boolean isShouldMsg(JniResponseBean msgBean) {
        return false;
    }

    /**
     * 需要msg回调的，请在该函数的子类实现
     */
    public boolean runMsgCallback(JniResponseBean msgBean, int dvrMsg) {
        return false;
    }

    /**
     * 结束队列等待
     */
    public void error() {
    }
}
