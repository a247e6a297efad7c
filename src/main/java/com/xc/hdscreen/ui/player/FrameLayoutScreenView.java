/*
 * Shows a grid of 1, 4, 9 or 16 video windows, maps each window to one of 16 player slots, and
 * hands the actual playback to a DevicePlayer. A slot's ID is a single bit: slot i has ID 1 << i.
 * mPlayerConfigs maps these IDs to the PlayerConfig to play, and mScreenCache maps on-screen
 * window indexes to PlayerScreen wrappers; mPage and mScreenNum decide which slots are visible,
 * through computeSixteenPosition and computeScreenPosition. Content arrives as ChooseItem lists,
 * is turned into configs and spread over the slots, and requestNowPagePlayer or
 * requestSingPagePlayer then bind player views to windows after the layout has been measured.
 * Player status intents come in through action() and are handled on the main thread, driving
 * titles, loading bars, snapshots and a limited number of automatic reconnects. Until
 * setAddImgResourceType runs, playActionMode is 0, so reconnecting, grid switching, multi-window
 * swipe paging and local saving all stay off.
 */
package com.xc.hdscreen.ui.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.TVideoFile;
import com.xc.hdscreen.db.DBUtils;
import com.xc.hdscreen.ui.activity.AddDevicePlayActivity;
import com.xc.hdscreen.ui.activity.LoginActivity;
import com.xc.hdscreen.ui.activity.VideoDeviceListActivity;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameLayoutScreenView extends FrameLayout implements
        PlayerScreen.ScreenClickListener, DevicePlayer.PlayStatusListener {

    private static final String TAG = "FrameLayoutScreenView";

    // 点播，回放，直连，设备点播
    public static final int PLAY_BACK = 2;

    /**
     * As a resourceType this marks direct-connection playback. Its value 3 also equals
     * VIDEO_DECODE_MODE, and actionRun recognises decode-result intents by comparing their action
     * type with DIRECT.
     */
    public static final int DIRECT = 3;

    /**
     * Also the default resourceType. It is one of the two values, 1 and 2, whose saved player
     * lists checkVersion clears.
     */
    public static final int PRE_VIEW = 1;

    // 重连保存标志参数
    private static final int RECONNECT_TAG = 0X80;

    // 抓拍保存标志
    private static final int TAKE_PHOTO_TAG = 0X2;

    // 录制保存标志
    private static final int RECOED_TAG = 0X1;

    // 云台保存标志
    private static final int PTZ_TAG = 0X8;

    // 声音保存标志
    private static final int VOICE_TAG = 0X4;

    // 码流切换标志
    private static final int SWITCH_STREAM = 0X10;

    // 回放时间标志
    private static final int PLAY_BACK_SWITCH_TIME = 0X20;

    // 重连数据
    private Map<Integer, Integer> mReconnectTag = new HashMap<Integer, Integer>();

    /**
     * Serves as both key and value of a cache marker. saveLocalContentData writes it, and
     * checkVersion clears the saved player lists whenever the stored value differs from it.
     */
    private static final String CHANGE_PLAY_RULE = "new_version_check_20180403";

    /**
     * Prefix of the SharedPreferences file name, which continues with resourceType and the cached
     * user name. It is also the key of the JSON player list stored inside that file.
     */
    private static final String PLAYER_LIST_KEY = "playerlistsavekey";

    // vr播放
    private static final int VR_TAG = 0X40;

    // 保存本地数据
    private static final int SAVE_LOCALE_DATA = 0X400;

    // 5宫格
    public static final int FIVE_SCREEN_TAG = 0X10;

    // 7宫格
    public static final int SEVEN_SCREEN_TAG = 0X40;

    // 10宫格
    public static final int TEN_SCREEN_TAG = 0X200;

    // 切换更多宫格
    private static final int SWITCH_MORE_SCREEN_TAG = 0X200;

    // 滑动翻页
    private static final int SCREEN_SCROLL_SWITCH_TAG = 0X100;

    // 11宫格
    public static final int ELEVEN_SCREEN_TAG = 0X400;

    // 12宫格
    public static final int TWELVE_SCREEN_TAG = 0X800;

    // 13宫格
    public static final int THIRTEEN_SCREEN_TAG = 0X1000;

    // 14宫格
    public static final int FOURTEEN_SCREEN_TAG = 0X2000;

    // 15宫格
    public static final int FIFTEEN_SCREEN_TAG = 0X4000;

    /**
     * The *_SCREEN_TAG values are single bits. mScreenList uses them as the IDs of the 16 player
     * slots, with three feature flags of equal value filling slots 8 to 10, so slot index i always
     * carries the ID 1 << i.
     */
    public static final int EIGHT_SCREEN_TAG = 0X80;

    public static final int NINE_SCREEN_TAG = 0X100;

    public static final int ONE_SCREEN_TAG = 0X1;

    public static final int TWO_SCREEN_TAG = 0X2;

    public static final int THR_SCREEN_TAG = 0X4;

    public static final int FOUR_SCREEN_TAG = 0X8;

    public static final int SIX_SCREEN_TAG = 0X20;

    /**
     * Highest slot ID, 1 << 15. computeSixteenPosition clamps slot indexes to 15, so no ID above
     * this one is ever looked up.
     */
    public static final int SIXTEEN_SCREEN_TAG = 0X8000;

    // 解码结果
    public static final int DECODE_OK = 0;

    /**
     * actionRun treats only DECODE_OK as success. Any other result value takes the failure path,
     * including the -1 that getIntExtra returns when the extra is missing.
     */
    public static final int DECODE_NO = 1;

    // 发送intent的key
    public static final String playerStatusBroadcastReceiverIntentResultKey = "longse.screenview.playerStatusBroadcastReceiverIntentResult";

    public static final String playerStatusBroadcastReceiverIntentActionKey = "longse.screenview.playerStatusBroadcastReceiverIntentAction";

    /**
     * Read by the default branch of actionRun together with the result and type keys. A missing
     * position reads as -1, which is below every slot ID and not equal to any of them, so the page
     * check drops the intent.
     */
    public static final String playerStatusBroadcastReceiverIntentScreenPositionKey = "longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition";

    public static final String playerFaild = "longse.screenview.playerfaild";

    // 事件action广播
    public static final String playerStatusBroadcastReceiver = "longse.screenview.PlayerStatusBroadcastReceiver";

    // 事件命令数据
    public static final String objectDataKey = "longse.frame.screenview.objectkey";

    /**
     * Extra holding the new stream value for CHANGED_STREAM_MODE intents. The value is shown on
     * the window only when the result is DECODE_OK.
     */
    public static final String streamIDKey = "longse.frame.screenview.streamidkey";

    // 广播发送
    public static final String RECONNECT_ACTION = "jni_reconnect_action_tag";

    /**
     * Handled like RECONNECT_ACTION, except that addReconnectTag_415 allows one automatic
     * reconnect per slot instead of two.
     */
    public static final String RECONNECT_ACTION_415 = "jni_reconnect_action_tag_415";

    // 广播发送
    public static final String UPDATA_CHANNWL = "jni_updata_channel";

    // 播放事件
    public static final String PARAMS_TYPE_KEY = "deviceplayeraction";

    // 数据动作
    // 预览播放
    public static final int PLAYER_VIDEO_MODE = 0X01;

    public static final int CUT_VIDEO_MODE = 0X00;

    public static final int VIDEO_DECODE_MODE = 0X3;

    public static final int CUT_PIC_VIDEO_MODE = 0X02;

    // 修改帧率
    public static final int CHANGED_STREAM_MODE = 0X04;

    // 16宫格
    public static final int SIXTEEN_SCREEN_MODE = 16;

    // 4宫格
    public static final int FOUR_SCREEN_MODE = 4;

    // 1宫格
    public static final int ONE_SCREEN_MODE = 1;

    // 9宫格
    public static final int NINE_SCREEN_MODE = 9;

    // ipc设备
    public static final int SN = 5;

    // nvr设备
    public static final int SN_VR = 6;

    /**
     * Resource type for 360 playback. setAddImgResourceType gives it only the recording, snapshot,
     * voice, VR and reconnect flags, and addImgClickListener opens no page for it.
     */
    public static final int VR = 4;

    // 动作数组
    private static final int[] mScreenList = { ONE_SCREEN_TAG, TWO_SCREEN_TAG,
            THR_SCREEN_TAG, FOUR_SCREEN_TAG, FIVE_SCREEN_TAG, SIX_SCREEN_TAG,
            SEVEN_SCREEN_TAG, EIGHT_SCREEN_TAG, SCREEN_SCROLL_SWITCH_TAG,
            SWITCH_MORE_SCREEN_TAG, SAVE_LOCALE_DATA, TWELVE_SCREEN_TAG,
            THIRTEEN_SCREEN_TAG, FOURTEEN_SCREEN_TAG, FIFTEEN_SCREEN_TAG, SIXTEEN_SCREEN_TAG };

    // 4或9/16宫格
    private int mScreenNum = 4;

    // 当前选中窗口标记
    private int mScreenPosition = 0;

    // 窗口缓存
    private Map<Integer, PlayerScreen> mScreenCache = new HashMap<Integer, PlayerScreen>();

    // 动作 down
    private static final int mActionDown = 0X01;

    // 动作点区分
    private static final int mActionPointerDown = 0X02;

    // 播放配置
    private Map<Integer, PlayerConfig> mPlayerConfigs = Collections
            .synchronizedMap(new HashMap<Integer, PlayerConfig>());

    /**
     * Items remembered by device ID and channel mode. readLocalContentData seeds it from saved
     * configs, snMode and setContentDataAndPlay add to it, and removePlayerContentBackup, reached
     * from isSamePlayerConfigDel and delCacheData, drops matching entries.
     */
    private List<ChooseItem> playerContentBackup = Collections
            .synchronizedList(new ArrayList<ChooseItem>());

    // 当前选中窗口
    private PlayerScreen mChooseScreen;

    // 所有的资源
    private Map<Integer, PlayerConfig> resourceAll = new HashMap<Integer, PlayerConfig>();

    // 引用
    private View mScreenView;

    /**
     * Optional. Every callback site checks it for null first, so the view also works without a
     * listener.
     */
    private ChooseScreenChangedListener listener;

    /**
     * Holds the native players, their GL views and a per-slot config map. This view keeps it in
     * step by passing mPlayerConfigs to setConfigs after each content change.
     */
    private DevicePlayer devicePlayer;

    /**
     * Layouts are inflated once per grid size by getContentView and reused on later switches.
     * view2Screen wraps their window views in new PlayerScreen objects on each rebuild.
     */
    private View mSixteenScreenView;

    private View mNineScreenView;

    private View mFourScreenView;

    private View mOneScreenView;

    /**
     * Set to true by snMode and setContentDataAndPlay when content is added while a multi-window
     * grid is showing. It goes back to false at the end of requestNowPagePlayer's binding pass.
     */
    private boolean isShouldIntercept = false;

    // 保存当前page，其它将跟着变化
    private int mPage = 1;

    // 是否是单屏幕,用于记录单屏切换过的页面
    private boolean isSingScreen = false;

    // 切换视图前记录宫格
    private int switchAfternum = 0;

    // 屏幕滑动数据
    private int sumX = 0;

    /**
     * During a single-finger move, lastX and lastY hold the previous touch sample and moveX and
     * moveY the latest one. sumX and sumY add up absolute movement since ACTION_DOWN and decide
     * whether a release counts as a horizontal swipe.
     */
    private int lastX = 0;

    private int moveX = 0;

    private int sumY = 0;

    private int lastY = 0;

    private int moveY = 0;

    /**
     * Bit set built from mActionDown and mActionPointerDown for the current gesture. Once a second
     * finger has gone down, the release is never treated as a page swipe.
     */
    private int mAction = 0;

    /**
     * Pan offsets of a zoomed picture. They are kept across gestures, and dispatchTouchEvent
     * clamps X to between minus the layout's spare width and 0, and Y to between 0 and the spare
     * height.
     */
    private int sumXS = 0;

    private int sumYS = 0;

    /**
     * One of PRE_VIEW, PLAY_BACK, DIRECT, VR, SN or SN_VR, as set by setAddImgResourceType.
     * Besides gating behaviour, it forms part of the SharedPreferences file name of the saved
     * player list, so switching it switches the saved list.
     */
    private int resourceType = 1;

    // 当前播放模式动作
    private int playActionMode = 0;

    // 直连抓拍图片名称
    private String directImgName = "";

    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Device set by setInfo or by setAddImgResourceType in one-device modes. When it is non-null,
     * local saving is skipped, titles use CH numbers, and a model value below 2000 blocks grid
     * toggling and turns add clicks into reconnects.
     */
    private EqupInfo info;

    /**
     * The context passed to the constructor. Layouts are inflated with it and window IDs are
     * resolved against its package name; screenOn manages the keep-screen-on flag only when it is
     * an Activity.
     */
    private Context ctx;

    // 数据保存
    private Map<Integer, PlayerConfig> mPlayerConfigsBackup = Collections
            .synchronizedMap(new HashMap<Integer, PlayerConfig>());

    /**
     * Chains to the three-argument constructor with no attributes and default style 0, so each
     * constructor ends in the same setup.
     */
    public FrameLayoutScreenView(Context context) {
        this(context, null);
    }

    public FrameLayoutScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The DevicePlayer is created with the application context and this view is registered for its
     * status callbacks before the grid is built. findScreen passes the player into every
     * PlayerScreen, so it must exist before view2Screen runs.
     */
    @SuppressLint("NewApi")
    public FrameLayoutScreenView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        LogUtil.debugLog(TAG + "##create view");

        devicePlayer = new DevicePlayer();
        devicePlayer.init(ctx.getApplicationContext());
        devicePlayer.setPlayStatusListener(this);

        // Assigned before view2Screen because getContentView inflates with it and view2Screen
        // looks up window IDs in its package. The first grid uses the defaults: four windows, page
        // 1.
        this.ctx = ctx;
        view2Screen();
        if (mScreenView != null) {
            addView(mScreenView);
        }
    }

    /**
     * Division that rounds toward negative infinity, like Math.floorDiv: when the signs differ and
     * there is a remainder, the truncated result is lowered by one. Example: -7 / 2 truncates to
     * -3 and becomes -4. computeConfig calls it only with positive values, where it equals plain
     * division.
     */
    private static int floorDiv(int x, int y) {
        int r = x / y;
        // if the signs are different and modulo not zero, round down
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    /**
     * 设置播放模式动作
     *
     * @param mode
     * @param obj
     */
    public void setAddImgResourceType(int mode, Object... obj) {
        // 点播
        resourceType = mode;
        // Each case replaces playActionMode with the flag set for that mode; later code tests
        // flags with masks such as (playActionMode & RECONNECT_TAG) != 0. Example for PRE_VIEW:
        // 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x80 | 0x100 | 0x200 | 0x400 = 0x79F. A mode value not
        // listed keeps the previous flags but still changes resourceType.
        switch (mode) {
            case PRE_VIEW:
                // 宫格切换
                playActionMode = RECOED_TAG | TAKE_PHOTO_TAG | VOICE_TAG | PTZ_TAG
                        | SWITCH_STREAM | RECONNECT_TAG | SCREEN_SCROLL_SWITCH_TAG
                        | SWITCH_MORE_SCREEN_TAG | SAVE_LOCALE_DATA;
                // Runs after playActionMode is set because readLocalContentData does nothing
                // without SAVE_LOCALE_DATA.
                readLocalContentData();
                break;
            case PLAY_BACK:
                // 回放
                playActionMode = RECOED_TAG | TAKE_PHOTO_TAG | VOICE_TAG | PTZ_TAG
                        | SWITCH_STREAM | PLAY_BACK_SWITCH_TIME | RECONNECT_TAG
                        | SWITCH_MORE_SCREEN_TAG | SAVE_LOCALE_DATA;

                // Saved configs are loaded before setBackplayTag so that the loaded ones also get
                // the playback mark.
                readLocalContentData();
                setBackplayTag(true);
                // Every cached window hides its showBDHD element in playback. view2Screen passes
                // resourceType != PLAY_BACK to the same call when it rebuilds windows, so the
                // choice survives grid switches.
                Iterator<Entry<Integer, PlayerScreen>> i = mScreenCache
                        .entrySet().iterator();
                while (i.hasNext()) {
                    i.next().getValue().showBDHD(false);
                }
                // obj[0] must be a DevicePlayer.PlaybackListener. obj[1], when present and
                // non-null, must be an EqupInfo and leads to snMode; any other type throws
                // ClassCastException here.
                if (obj != null && obj.length > 0) {
                    devicePlayer
                            .setPlaybackListener((DevicePlayer.PlaybackListener) obj[0]);

                    if (obj.length >= 2) {

                        if (obj[1] != null) {
                            info = (EqupInfo) obj[1];
                            if (info != null) {
                                snMode();
                            }
                        }
                    }
                }
                break;
            case DIRECT:
                // 直连
                playActionMode = RECOED_TAG | TAKE_PHOTO_TAG | SWITCH_STREAM
                        | VR_TAG | RECONNECT_TAG | SCREEN_SCROLL_SWITCH_TAG
                        | SAVE_LOCALE_DATA;
                // A call with no extra arguments passes an empty array, not null, so the
                // multi-window flag is added only when null is passed explicitly. Otherwise a
                // first argument becomes the direct snapshot name through String.valueOf.
                if (obj == null) {
                    playActionMode |= SWITCH_MORE_SCREEN_TAG;
                } else {
                    if (obj.length > 0) {
                        directImgName = String.valueOf(obj[0]);
                        LogUtil.debugLog(TAG
                                        + "##setAddImgResourceType takephoto direct name = %s",
                                directImgName);
                    }
                }
                // Calls switchScreenH directly rather than switchScreen, so direct mode starts in
                // one window even without SWITCH_MORE_SCREEN_TAG. readLocalContentData runs
                // afterwards and loads the saved list for resourceType 3.
                switchScreenH(ONE_SCREEN_MODE);
                readLocalContentData();
                break;
            case VR:
                //360vr直播
                playActionMode = RECOED_TAG | TAKE_PHOTO_TAG | VOICE_TAG
                        | VR_TAG | RECONNECT_TAG | SAVE_LOCALE_DATA;
                break;
            case SN:
                // ipc
                playActionMode = RECOED_TAG | TAKE_PHOTO_TAG | VOICE_TAG | PTZ_TAG
                        | SWITCH_STREAM | PLAY_BACK_SWITCH_TIME | RECONNECT_TAG
                        | SCREEN_SCROLL_SWITCH_TAG | SWITCH_MORE_SCREEN_TAG;
                // SN has no SAVE_LOCALE_DATA flag, so the channels snMode builds are neither read
                // from nor written to local storage.
                if (obj != null && obj.length > 0) {
                    info = (EqupInfo) obj[0];
                    snMode();
                }
                break;
            case SN_VR:
                // nvr
                playActionMode = RECOED_TAG | TAKE_PHOTO_TAG | VOICE_TAG
                        | VR_TAG | RECONNECT_TAG;
                // Without SWITCH_MORE_SCREEN_TAG, the switchScreen(1) call that snMode makes for a
                // model value under 2000 has no effect here, and the grid keeps its current size.
                if (obj != null && obj.length > 0) {
                    info = (EqupInfo) obj[0];
                    snMode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取单屏幕回放时间
     */
    public Calendar getPlayerCalendar() {
        // Returns null unless PLAY_BACK_SWITCH_TIME is set and the selected slot has a config. The
        // time comes from this view's config map, while getNowPlayCalender reads the
        // DevicePlayer's config instead.
        Calendar c = null;
        if ((playActionMode & PLAY_BACK_SWITCH_TIME) != 0x00) {
            PlayerConfig config = mPlayerConfigs.get(mScreenList[computeSixteenPosition(mScreenPosition)]);
            if (config != null) {
                c = Calendar.getInstance();
                c.setTimeInMillis(config.getStartTime());
            }
        }
        return c;
    }

    /**
     * 获取当前时间
     */
    public Calendar getBackPlayNowTime() {
        // Slot ID of the selected window: computeSixteenPosition turns the on-screen index into a
        // slot index for the current page, and mScreenList gives that slot's single-bit ID. The
        // public getters and actions below use the same pattern.
        int p = mScreenList[computeSixteenPosition(mScreenPosition)];
        return devicePlayer.getBackPlayNowTime(p);
    }

    /**
     * 获取回放录像时间
     */
    public List<TVideoFile> getChooseBackplayRecordTime() {
        int p = mScreenList[computeSixteenPosition(mScreenPosition)];
        return devicePlayer.getbackplayTime(p);
    }

    /**
     * 回放跳转到指定时间
     */
    public void skipTime(Calendar c) {
        if (c != null) {
            int p = mScreenList[computeSixteenPosition(mScreenPosition)];
            devicePlayer.skipBackplay(c, p);
        }
    }

    /**
     * 回放选择时间改变
     *
     * @param c
     */
    public void backplayTimeChanged(Calendar c) {
        // Restarts the selected window at a new time. The window is cleared and its player closed.
        // This view's config for the slot then has its start and end zeroed, the DevicePlayer's
        // config receives the new start time, and reConnect requests the player again.
        if (c != null) {
            if (mChooseScreen != null) {
                mChooseScreen.reset();
                LogUtil.debugLog(
                        TAG + "##closeChooseScreen chooseID = %d,computeID = %d",
                        mScreenList[computeSixteenPosition(mChooseScreen
                                .getId())],
                        mScreenList[computeSixteenPosition(mScreenPosition)]);
                devicePlayer.closePlayer(mScreenList[computeSixteenPosition(mChooseScreen.getId())]);
            }
            PlayerConfig config = devicePlayer
                    .getConfig(mScreenList[computeSixteenPosition(mChooseScreen
                            .getId())]);
            // When the DevicePlayer has no config for the slot, nothing restarts and the player
            // stays closed.
            if (config != null) {
                mPlayerConfigs.get(mScreenList[computeSixteenPosition(mChooseScreen
                                .getId())]).setStartTime(0);
                mPlayerConfigs.get(mScreenList[computeSixteenPosition(mChooseScreen
                                .getId())]).setEndTime(0);
                config.setStartTime(c.getTimeInMillis());
                // reConnect acts only when RECONNECT_TAG is set; PLAY_BACK and SN both include it.
                reConnect(mScreenList[computeSixteenPosition(mChooseScreen
                        .getId())]);
            }
        }
    }

    /**
     * 设置屏幕窗口改变监听
     *
     * @param listener
     */
    public void setChooseScreenChangedListener(
            ChooseScreenChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Counts automatic reconnects per slot ID and allows two. The counter goes from 0 to 1, then
     * from 1 to 2, and a third request returns false without changing it. The counter is cleared
     * on a successful decode, when requestNowPagePlayer shows a loading bar for the slot, and in
     * closeAllScreen.
     */
    public boolean addReconnectTag(int ID) {

        boolean z = false;
        int now = getReconnectTagNum(ID);
        LogUtil.debugLog(
                TAG + "##addReconnectTag now = %d , playPosition = %d", now,
                computeScreenPosition(ID));
        if (now < 2) {
            mReconnectTag.put(ID, ++now);
            z = true;
        }
        return z;
    }

    /**
     * Uses the same counter as addReconnectTag but with a limit of one. Because both share
     * mReconnectTag, a slot that has already used a reconnect under either action gets none here.
     */
    public boolean addReconnectTag_415(int ID) {

        boolean z = false;
        int now = getReconnectTagNum(ID);
        LogUtil.debugLog(
                TAG + "##addReconnectTag now = %d , playPosition = %d", now,
                computeScreenPosition(ID));
        if (now < 1) {
            mReconnectTag.put(ID, ++now);
            z = true;
        }
        return z;
    }

    /**
     * A null ID or one without an entry counts as zero reconnects.
     */
    private int getReconnectTagNum(Integer ID) {

        return (ID != null && mReconnectTag.containsKey(ID)) ? mReconnectTag
                .get(ID) : 0;
    }

    /**
     * Keeps the display awake while DevicePlayer holds any player view, and clears the flag
     * otherwise. Nothing happens when the view's context is not an Activity or has no window.
     */
    private void screenOn() {
        if (ctx != null && ctx instanceof Activity) {
            Window win = ((Activity) ctx).getWindow();
            if (win != null) {
                if (isPlaying()) {
                    LogUtil.debugLog(TAG + "##screenOn keep screen on");
                    win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    LogUtil.debugLog(TAG + "##screenOn keep screen on close");
                    win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    /**
     * Callbacks to the host screen: raw status intents, grid size changes, the selected slot's
     * stream, whether the current page has anything to reconnect, page numbers, add-window
     * requests with a request code, and playback failures.
     */
    public interface ChooseScreenChangedListener {
        /**
         * Receives every non-null status intent before this view handles it.
         */
        void action(Intent intent);

        void screenNumberChanged(int screenNumber);

        /**
         * Receives the selected slot's stream value from DevicePlayer.getStream, or -1 from
         * requestSingPagePlayer when that slot has no config.
         */
        void chooseScreenChanged(int action);

        /**
         * true when at least one slot on the current page has a config, as computed by
         * isCanReConnect. readLocalContentData passes whether any config exists at all instead.
         */
        void reConnectStatus(boolean isEnable);

        /**
         * page is 1-based. In one-window mode it is the rank of the shown slot among the slots
         * that have configs, as computed by page().
         */
        void page(int page, int maxPage);

        /**
         * 添加
         *
         * @param intent
         */
        void clickAddView(Intent intent, int p);

        /**
         * Called after a decode failure for a slot on the current page, once that slot's player
         * has been closed.
         */
        void playFaild();
    }

    /**
     * 执行广播
     *
     * @param intent
     */
    @Override
    public void action(final Intent intent) {
        // Status callbacks may come from any thread. Because handling touches views, they are
        // handled on the main thread: directly if already there, otherwise through View.post.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            actionRun(intent);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    actionRun(intent);
                }
            });
        }
    }

    /**
     * Refreshes the keep-screen-on flag and forwards the intent to the listener. It then
     * dispatches on the action: channel connection-type updates, reconnect requests with two retry
     * limits, device deletion, and by default per-slot status results such as decode outcome and
     * stream change.
     */
    private void actionRun(Intent intent) {
        screenOn();

        if (intent != null) {
            if (listener != null) {
                LogUtil.debugLog("changed password dialog framelayoutscreenview action = %s",intent.getAction());
                LogUtil.debugLog("prewvideo deviceplayer##changedstr 000 stream = %s",intent.getAction());
                listener.action(intent);
            }
            // 判断数据类型
            String ac = intent.getAction();
            // The connection type is stored with a leading comma, so titles append it as is:
            // conn_type "abc" adds ",abc" after the name or channel part.
            if (UPDATA_CHANNWL.equals(ac)) {
                // 修改连接类型
                int ID = intent.getIntExtra("responseDatakey", -1);
                String conType = intent.getStringExtra("conn_type");

                // The new type is stored even for a slot off the current page. Only the title
                // refresh that follows is limited to visible slots.
                PlayerConfig pc = mPlayerConfigs.get(ID);
                if (pc == null) {
                    return;
                }

                pc.setConnType("," + conType);

                int nStart = computeSixteenPosition(0);
                int nLength = computeSixteenPosition(mScreenNum - 1);

                // Slot IDs grow with slot index, so this range test between the page's first and
                // last slot decides visibility. In one-window mode both ends are the same slot.
                if (ID < mScreenList[nStart] || ID > mScreenList[nLength]) {
                    return;
                }

                LogUtil.debugLog("jni method code  play success find channel title is " + pc.getDeviceName() + " type is " + conType);

                if (pc != null) {
                    int psc = computeScreenPosition(ID);
                    LogUtil.debugLog(TAG
                                    + "##onReceive p = %d computescreenP = %d", ID,
                            psc);
                    PlayerScreen ps = mScreenCache.get(psc);
                    String name = pc.getDeviceName();
                    // For a config mode of 2001 or more, the title gets a channel part. Direct,
                    // DIRECT-mode and one-device playback use ",CH" plus tMode + 1; the rest use
                    // "," plus the channel name. The connection type follows only when
                    // Action.isShowConnType is set. Example: name "Door", tMode 2, flag off gives
                    // "Door,CH3".
                    if (pc.getMode() >= 2001) {
                        if (resourceType == DIRECT || pc.isDirect()
                                || info != null) {
                            if (Action.isShowConnType)
                                name += ",CH" + (pc.gettMode() + 1) + pc.getConnType();
                            else
                                name += ",CH" + (pc.gettMode() + 1);
                        } else {
                            if (Action.isShowConnType)
                                name += "," + pc.getChannelName() + pc.getConnType();
                            else
                                name += "," + pc.getChannelName();
                        }
                    }else{
                        if(Action.isShowConnType)
                        name += pc.getConnType();
                    }
                    ps.setStreamText(pc.getStream());
                    ps.setTitle(name);
                    LogUtil.debugLog(TAG + "##onReceive settitle");

                }
            } else if(RECONNECT_ACTION_415.equals(ac)){
                // 原地重连
                int ID = intent.getIntExtra("responseDatakey", -1);
                // The player is closed first, whether or not the slot is visible. The window is
                // cleared only when the slot belongs to the page on screen.
                LogUtil.debugLog(
                        "player##connect###" + TAG
                                + "##onReceive reconn ID = %d", ID);

                int nStart = computeSixteenPosition(0);
                int nLength = computeSixteenPosition(mScreenNum - 1);
                int psc = computeScreenPosition(ID);
                PlayerScreen ps = mScreenCache.get(psc);
                devicePlayer.closePlayer(ID);
                boolean isReset = true;
                // In one-window mode the shown slot is (mPage - 1) % 16. Example: page 18 shows
                // slot 1, so only ID 0x2 counts as visible.
                if (mScreenNum == 1) {
                    int sp;
                    if (mPage > 16) {
                        sp = (mPage - 1) % 16;
                    } else {
                        sp = mPage - 1;
                    }
                    if (ID != mScreenList[sp]) {
                        isReset = false;
                    }
                } else {
                    // For multi-window grids, visibility is the same ID range test used for
                    // channel updates.
                    if (ID < mScreenList[nStart] || ID > mScreenList[nLength]) {
                        isReset = false;
                    }
                }

                // 只重置当前页的窗口
                if (ps != null && isReset) {
                        ps.reset();
                }

                PlayerConfig pc = mPlayerConfigs.get(ID);
                // Playback configs are never reconnected automatically here; the listener is only
                // told the current reconnect and stream state.
                if (pc != null && pc.isPlayback()) {
                    if (listener != null) {
                        listener.reConnectStatus(isCanReConnect());
                        listener.chooseScreenChanged(devicePlayer
                                .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
                    }
                } else {
                    // The slot is requested again only while its counter allows it. The listener
                    // is updated either way, so it reflects the closed player.
                    if (addReconnectTag_415(ID)) {
                        reConnect(ID);
                    }
                    if (listener != null) {
                        listener.reConnectStatus(isCanReConnect());
                        listener.chooseScreenChanged(devicePlayer
                                .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
                    }

                }

            } else if (RECONNECT_ACTION.equals(ac)) {
                // 原地重连
                int ID = intent.getIntExtra("responseDatakey", -1);
                // Same handling as the RECONNECT_ACTION_415 branch, with a different limit on
                // automatic reconnects.
                LogUtil.debugLog(
                        "player##connect###" + TAG
                                + "##onReceive reconn ID = %d", ID);

                int nStart = computeSixteenPosition(0);
                int nLength = computeSixteenPosition(mScreenNum - 1);
                int psc = computeScreenPosition(ID);
                PlayerScreen ps = mScreenCache.get(psc);
                devicePlayer.closePlayer(ID);
                boolean isReset = true;
                if (mScreenNum == 1) {
                    int sp;
                    if (mPage > 16) {
                        sp = (mPage - 1) % 16;
                    } else {
                        sp = mPage - 1;
                    }
                    if (ID != mScreenList[sp]) {
                        isReset = false;
                    }
                } else {
                    if (ID < mScreenList[nStart] || ID > mScreenList[nLength]) {
                        isReset = false;
                    }
                }

                // 只重置当前页的窗口
                if (ps != null && isReset) {
                    ps.reset();
                }

                PlayerConfig pc = mPlayerConfigs.get(ID);
                if (pc != null && pc.isPlayback()) {
                    if (listener != null) {
                        listener.reConnectStatus(isCanReConnect());
                        listener.chooseScreenChanged(devicePlayer
                                .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
                    }
                } else {
                    // Up to two automatic reconnects per slot here, against one for
                    // RECONNECT_ACTION_415.
                    if (addReconnectTag(ID)) {
                        reConnect(ID);
                    }
                    if (listener != null) {
                        listener.reConnectStatus(isCanReConnect());
                        listener.chooseScreenChanged(devicePlayer
                                .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
                    }

                }

            } else if ("com.longse.freeip.deldevice".equals(ac)) {
                // The device was deleted: its slots are dropped and no longer saved.
                Bundle b = intent.getBundleExtra("responseDatakey");
                // A missing bundle gives a null device ID, which delCacheData ignores.
                delCacheData(b == null ? null : b.getString("responseDatakey"));
            } else {
                // Default branch: a player status result for one slot. The screen-position extra
                // carries the slot's single-bit ID, the result is DECODE_OK or a failure, and the
                // type selects stream-change or decode handling. Results for slots off the current
                // page are dropped by the checks below.
                LogUtil.debugLog(TAG + "##onReceive intent = "
                        + intent.toString());
                intent.getIntExtra(
                        FrameLayoutScreenView.playerStatusBroadcastReceiverIntentActionKey,
                        -1);
                int p = intent
                        .getIntExtra(
                                FrameLayoutScreenView.playerStatusBroadcastReceiverIntentScreenPositionKey,
                                -1);

                int result = intent
                        .getIntExtra(
                                FrameLayoutScreenView.playerStatusBroadcastReceiverIntentResultKey,
                                -1);

                int actionType = intent.getIntExtra(
                        FrameLayoutScreenView.PARAMS_TYPE_KEY, -1);

                int nStart = computeSixteenPosition(0);
                int nLength = computeSixteenPosition(mScreenNum - 1);

                LogUtil.debugLog(TAG + "##onReceive p = %d computescreenP = %d",
                        p, computeScreenPosition(p));
                if (mScreenNum == 1) {
                    int sp;
                    if (mPage > 16) {
                        sp = (mPage - 1) % 16;
                    } else {
                        sp = mPage - 1;
                    }
                    if (p != mScreenList[sp]) {
                        return;
                    }
                } else {
                    if (p < mScreenList[nStart] || p > mScreenList[nLength]) {
                        return;
                    }
                }

                // Only the stream label changes here; a failed stream change leaves the window as
                // it is.
                if (actionType == CHANGED_STREAM_MODE) {
                    if (result == DECODE_OK) {
                        int stream = intent.getIntExtra(streamIDKey, -1);
                        PlayerScreen ps = mScreenCache
                                .get(computeScreenPosition(p));
                        if (ps != null) {
                            ps.setStreamText(stream);
                        }
                    }
                } else if (actionType == DIRECT) {
                    // Decode results. On success the window leaves its loading state and gets its
                    // title. On failure a visible window is cleared and redrawn, and the player is
                    // closed. Either way the listener then gets fresh reconnect and stream state.
                    int p1 = p;
                    int psc = computeScreenPosition(p1);
                    LogUtil.debugLog(TAG
                                    + "##onReceive p = %d computescreenP = %d", p1,
                            psc);
                    PlayerScreen ps = mScreenCache.get(psc);
                        if (result == DECODE_OK) {
                            // A successful decode triggers a background snapshot: always in
                            // PRE_VIEW, and for direct playback only when a snapshot name was
                            // passed to setAddImgResourceType.
                            if (resourceType == PRE_VIEW) {
                                devicePlayer.takePhotoDeviceBackground(p1);
                            } else if (resourceType == DIRECT
                                    || (mPlayerConfigs.get(p1) != null && mPlayerConfigs
                                    .get(p1).isDirect())) {

                                if (!TextUtils.isEmpty(directImgName)) {
                                    LogUtil.debugLog(TAG
                                                    + "##onReceive takephoto direct name = %s",
                                            directImgName);
                                    devicePlayer.takePhotoDeviceBackground(p1,
                                            directImgName);
                                }

                            }
                            // Success clears the slot's reconnect counter, so a later drop gets
                            // the full retry allowance again.
                            mReconnectTag.remove(p1);
                            if (ps != null) {
                                LogUtil.debugLog(
                                        TAG
                                                + "##onReceive player start p = %d computeP = %d",
                                        p1, psc);
                                ps.showLoadingBar(false);

                                PlayerConfig pc = mPlayerConfigs.get(p1);
                                if (pc != null) {
                                    String name = pc.getDeviceName();
                                    if (pc.getMode() >= 2001) {
                                        if (resourceType == DIRECT
                                                || pc.isDirect()
                                                || info != null) {
                                            if (Action.isShowConnType)
                                                name += ",CH" + (pc.gettMode() + 1) + pc.getConnType();
                                            else
                                                name += ",CH" + (pc.gettMode() + 1);
                                        } else {
                                            if (Action.isShowConnType)
                                                name += "," + pc.getChannelName() + pc.getConnType();
                                            else
                                                name += "," + pc.getChannelName();
                                        }
                                    }else{
                                        if(Action.isShowConnType)
                                            name += pc.getConnType();
                                    }
                                    ps.setStreamText(pc.getStream());
                                    ps.setTitle(name);
                                    LogUtil.debugLog(TAG + "##onReceive settitle");
                                    // If the window has no GL view attached yet, the slot's player
                                    // view is bound now.
                                    if (ps.getGlView() == null) {
                                        LogUtil.debugLog(TAG
                                                + "##onReceive glview == null play again ps == "
                                                + ps.toString());
                                        ps.play(devicePlayer.getPlayerView(p1));
                                    }
                                }
                            } else {
                                LogUtil.debugLog(TAG
                                        + "##onReceive ID = %d ps == null", p1);
                            }

                        } else {
                            LogUtil.debugLog(
                                    TAG
                                            + "##onReceive player error start p = %d computeP = %d",
                                    p1, computeScreenPosition(p1));
                            // isSureValue re-checks page membership. For a visible failed slot the
                            // title is rebuilt, and if DevicePlayer still returns a view for the
                            // slot, that view is bound again before the player is closed.
                            if (ps != null && isSureValue(p1)) {
                                LogUtil.debugLog(
                                        TAG
                                                + "##onReceive player error reset start p = %d computeP = %d",
                                        p1, computeScreenPosition(p1));
                                ps.reset();
                                PlayerConfig pc = mPlayerConfigs.get(p1);
                                if (pc != null) {
                                    String name = pc.getDeviceName();
                                    if (pc.getMode() >= 2001) {
                                        if (resourceType == DIRECT
                                                || pc.isDirect()
                                                || info != null) {
                                            if (Action.isShowConnType)
                                                name += ",CH" + (pc.gettMode() + 1) + pc.getConnType();
                                            else
                                                name += ",CH" + (pc.gettMode() + 1);
                                        } else {
                                            if (Action.isShowConnType)
                                                name += "," + pc.getChannelName() + pc.getConnType();
                                            else
                                                name += "," + pc.getChannelName();
                                        }
                                    }else{
                                        if(Action.isShowConnType)
                                            name += pc.getConnType();
                                    }

                                    ps.setStreamText(pc.getStream());
                                    // 设置播放器
                                    if (devicePlayer.getPlayerView(p1) != null) {
                                        ps.play(devicePlayer.getPlayerView(p1));
                                        ps.setTitle(name);
                                    } else {
                                        ps.reset();
                                    }
                                }
                                intent.getIntExtra(playerFaild, -1);
                            }
                            devicePlayer.closePlayer(p1);
                            if(listener != null){
                                listener.playFaild();
                            }
                        }
                    if (listener != null) {
                        LogUtil.debugLog("testallconn33333333333333");
                        listener.reConnectStatus(isCanReConnect());
                        listener.chooseScreenChanged(devicePlayer
                                .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
                    }
                }
                // 刷新录像图标
                Iterator<Entry<Integer, PlayerScreen>> iter = mScreenCache
                        .entrySet().iterator();
                // Every default-branch intent for a visible slot ends here. Each window's
                // recording icon is matched to DevicePlayer.isRecording for the slot the window
                // currently shows.
                while (iter.hasNext()) {
                    Entry<Integer, PlayerScreen> entry = iter.next();
                    if (devicePlayer.isRecording(mScreenList[computeSixteenPosition(entry
                            .getKey())])) {
                        entry.getValue().showRecordingImg(true);
                    } else {
                        entry.getValue().showRecordingImg(false);
                    }
                }
            }
        }
    }

    /**
     * 按SN设备生成播放通道
     */
    public void snMode() {

        // Turns the current device into ChooseItems and lays them out. A model value of 2000 or
        // more gives one item per channel from createTotalChannel, such as 8 items for 2150; any
        // other value switches to one window with a single item. A non-numeric model throws inside
        // the try; the exception is printed and nothing changes.
        final EqupInfo info = FrameLayoutScreenView.this.info;
        try {
            if (info != null) {
                final List<ChooseItem> list = new ArrayList<ChooseItem>();
            if (Integer.parseInt(info.getEquoModle()) >= 2000) {
                int channel = createTotalChannel(info.getEquoModle());
                ChooseItem c = null;
                // Stopping at i == 15 keeps at most 16 items, one per slot; a 32-channel model
                // therefore gets channels 0 to 15 only.
                for (int i = 0; i < channel; i++) {
                    c = new ChooseItem();
                    c.setInfo(info);
                    c.setMode(i);
                    c.setLocalePlayer(info.isLocalePlayer());
                    list.add(c);
                    // 最多16路
                    if (i == 15) {
                        break;
                    }
                }
            } else {
                //单屏
                switchScreen(1);
                ChooseItem c = new ChooseItem();
                c.setInfo(info);
                c.setLocalePlayer(info.isLocalePlayer());
                list.add(c);
            }
                LogUtil.debugLog("framelayoutscreen##snmode list = %s",list.toString());
                if (list == null || list.size() == 0) {
                    return;
                }
                // Only a multi-window grid has its config map copied into mPlayerConfigsBackup
                // before the map is rebuilt.
                if (mScreenNum != 1) {
                    // 离线加窗口数据
                    mPlayerConfigsBackup.clear();
                    mPlayerConfigsBackup.putAll(mPlayerConfigs);
                    isShouldIntercept = true;
                }

                if (playerContentBackup.size() > 0) {
                    List<ChooseItem> lists = new ArrayList<ChooseItem>();
                    for (ChooseItem c1 : playerContentBackup) {
                        for (ChooseItem c : list) {
                            if (!(c1
                                    .getInfo()
                                    .getEqupId()
                                    .equals(c.getInfo().getEqupId()) && (c1
                                    .getMode() == c.getMode()))) {
                                lists.add(c1);
                            }
                        }

                    }
                    playerContentBackup.addAll(lists);

                } else {
                    // An empty backup simply takes the new items.
                    playerContentBackup.addAll(list);
                }

                // setContentData spreads the items over the slots starting at the selected window,
                // and setConfigs hands the resulting map to DevicePlayer. Playback itself is not
                // started here.
                setContentData(list);
                devicePlayer.setConfigs(mPlayerConfigs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否显示不支持提示
     *
     * @param showNoSupport
     */
    public void setShowNoSupportToast(boolean showNoSupport) {
        devicePlayer.setShowNoSupportToast(showNoSupport);
    }

    /**
     * 设置预览参数
     */
    public void setPreView(boolean isPreview) {
        devicePlayer.setPreView(isPreview);
    }

    /**
     * 设置handler
     * <p>
     * 解决接收jni层:消息
     */
    public void setNativeHandler() {
        devicePlayer.setNativeHandler();
    }

    /**
     * 切换宫格
     *
     * @param mode
     */
    public void switchScreen(int mode) {
        // Switches only to a different size, and only when SWITCH_MORE_SCREEN_TAG is set; other
        // calls are ignored.
        if (mScreenNum != mode && (playActionMode & SWITCH_MORE_SCREEN_TAG) != 0x00) {
            switchScreenH(mode);
        }
    }

    /**
     * 返回当前的播放的位置
     *
     * @param screenPosition
     * @return
     */
    private int playPosition(int screenPosition) {
        //实际播放的位置
        int result = 0;

        // Absolute position of a window counted across pages, used to keep the same content in
        // view when the grid size changes. Nine-window pages come in pairs over one 16-slot block:
        // odd pages cover slots 0 to 8, even pages slots 7 to 15. Example: four windows, page 3,
        // window 1 gives 2 * 4 + 1 = 9; nine windows, page 2, window 0 gives 7.
        switch (mScreenNum) {
            case ONE_SCREEN_MODE:
                result = mPage - 1;
                break;
            case FOUR_SCREEN_MODE:
                result = (mPage - 1) * 4 + screenPosition;
                break;
            case NINE_SCREEN_MODE:
                if (mPage % 2 == 0) {
                    result = (mPage - 1) / 2 * 16 + screenPosition + 7;
                } else {
                    result = (mPage - 1) / 2 * 16 + screenPosition;
                }
                break;
            case SIXTEEN_SCREEN_MODE:
                result = (mPage - 1) * 16 + screenPosition;
                break;
        }
        LogUtil.debugLog("playPosition result = %d", result);
        return result;
    }

    /**
     * Rebuilds the grid at a new size while keeping the selected content in view. It takes the
     * absolute position under the old size, sets the new size, derives the page that contains that
     * position, rebuilds the windows and requests playback. Example: one window on page 10 (slot
     * 9) switched to four windows gives page ceil(10 / 4) = 3, where view2Screen selects window 9
     * % 4 = 1.
     */
    private void switchScreenH(int mode) {
        devicePlayer.resetScroll();

        computeSixteenPosition(mScreenPosition);

        // switchAfternum keeps the last multi-window size, so leaving one-window mode by
        // double-click returns to that size. It is not overwritten while one-window mode is
        // showing.
        if (!isSingScreen) {
            //记录单屏幕后的页面
            switchAfternum = mScreenNum;
        }

        int num;
        // Must be computed before mScreenNum changes, because playPosition reads the old size and
        // page.
        int computePosition = playPosition(mScreenPosition);

        mScreenNum = mode;
        isSingScreen = false;

        switch (mode) {
            case ONE_SCREEN_MODE:
                // One window shows one slot per page, so the page is the absolute position plus
                // one.
                mPage = computePosition + 1;
                isSingScreen = true;
                break;
            case FOUR_SCREEN_MODE:
                // The page is ceil((position + 1) / 4); position 9 gives ceil(2.5) = 3. The guard
                // turns a page of 0 into 1.
                mPage = (int) Math.ceil((computePosition + 1) * 1.0 / 4);
                if (mPage == 0) {
                    mPage = 1;
                }
                break;
            case NINE_SCREEN_MODE:
                // Position within the 16-slot block, then page 1 (slots 0..8) or 2 (slots 7..15).
                // Example: position 8 gives 8 / 8 + 1 = page 2, and position 7 gives page 1.
                num = computePosition % 16;

                mPage = num / 8 + 1;
                break;
            case SIXTEEN_SCREEN_MODE:
                // mScreenPosition still holds the old window index, so subtracting it gives the
                // start of the old page. For positions 0 to 15 this yields page 1.
                mPage = (computePosition - mScreenPosition) / 16 + 1;
                break;
        }

        // maxPage counts configs, or in PRE_VIEW resources and gaps, for the new size. A derived
        // page beyond that count falls back to 1.
        if (page() > maxPage()) {
            mPage = 1;
        }

        // The new layout replaces the old one as the only child. view2Screen has already kept the
        // previous single window's slot selected when coming from one-window mode.
        view2Screen();
        if (mScreenView != null) {
            removeAllViews();
            addView(mScreenView);
        }

        // Playback is requested only when logged in, when a device is set, or in PRE_VIEW;
        // otherwise the new windows stay empty.
        if (StringCache.getInstance().getBooleanPreference("islogin") || info != null || resourceType == PRE_VIEW) {
                if (mScreenNum != 1) {
                    requestNowPagePlayer();
                } else {
                    requestSingPagePlayer();
                }

        }
        if (listener != null) {
            LogUtil.debugLog("testallconn4444444444444");
            listener.reConnectStatus(isCanReConnect());
            listener.screenNumberChanged(mScreenNum);
        }

    }

    /**
     * 获取当前播放的码流
     * @return
     */
    public int getStream() {
        int id = mScreenList[computeSixteenPosition(mScreenPosition)];

        return devicePlayer.getStream(id);
    }

    /**
     * Clears every window's picture and state without closing any player, then updates the
     * listener's reconnect state.
     */
    private void allScreenReset() {
        Iterator<Entry<Integer, PlayerScreen>> p = mScreenCache.entrySet()
                .iterator();
        while (p.hasNext()) {
            p.next().getValue().reset();
        }
        if (listener != null) {
            LogUtil.debugLog("testallconn5555555555555");
            listener.reConnectStatus(isCanReConnect());
        }
    }

    /**
     * Binds the slot for the current page to the single window. The slot is (mPage - 1) % 16, so
     * page 18 plays slot 1. The work runs 200 ms later on the window's layout so that its measured
     * width and height are known when requestPlayer is called; requestPlayer's result decides
     * whether the loading bar shows.
     */
    private void requestSingPagePlayer() {
        devicePlayer.resetScroll();
        LogUtil.debugLog(
                TAG + "##requestSingPagePlayer  mPage = %d",
                mPage);
        final int ID = mScreenList[(mPage - 1) % 16];
        // In one-window mode the only cached window is index 0, and it becomes the selected
        // window.
        mChooseScreen = mScreenCache.get(0);
        if (mChooseScreen != null) {
            mChooseScreen.reset();
        }

        // The delay gives the layout time to be measured after a grid switch; requestPlayer uses
        // the measured size.
        mChooseScreen.getVideoLayout().postDelayed(new Runnable() {

            @Override
            public void run() {
                int width = mChooseScreen.getVideoLayout().getMeasuredWidth();

                int height = mChooseScreen.getVideoLayout().getMeasuredHeight();

                boolean showBar = devicePlayer.requestPlayer(ID, width, height);
                GLPlayView gl = devicePlayer.getPlayerView(ID);

                PlayerConfig pc = mPlayerConfigs.get(ID);

                if (mChooseScreen != null) {
                    mChooseScreen.reset();
                }

                if (mChooseScreen != null && gl != null) {
                    if (pc != null) {

                        String name = pc.getDeviceName();
                        // Unlike the multi-window and reconnect paths, this title never appends
                        // the connection type.
                        if (pc.getMode() >= 2001) {

                            if (resourceType == DIRECT || pc.isDirect()
                                    || info != null) {
                                name += ",CH" + (pc.gettMode() + 1);
                            } else {
                                name += "," + pc.getChannelName();
                            }
                        }
                        mChooseScreen.setStreamText(pc.getStream());
                        mChooseScreen.setTitle(name);
                    }

                    if (devicePlayer.isRecording(ID)) {
                        mChooseScreen.showRecordingImg(true);
                    } else {
                        mChooseScreen.showRecordingImg(false);
                    }
                    mChooseScreen.showLoadingBar(showBar);
                    mChooseScreen.play(gl);
                    // savePlayer is skipped when the grid to return to is four windows; for any
                    // other size it receives this slot's ID.
                    if (switchAfternum != FOUR_SCREEN_MODE) {
                        devicePlayer.savePlayer(ID);
                    }

                }
                // 关闭声音
                devicePlayer.closeAllVoice(ID);

                if (listener != null) {
                    LogUtil.debugLog("testallconn66666666666");
                    listener.reConnectStatus(isCanReConnect());

                    if(pc != null) {
                        listener.chooseScreenChanged(pc.getStream());
                    }else{
                        listener.chooseScreenChanged(-1);
                    }

                    // < 控制上下页
                    listener.page(page(), maxPage());
                }

            }
        }, 200);

    }

    /**
     * 清除配置项
     */
    public void clearConfig() {

        // Only this view's config map is emptied; players and windows are left as they are.
        if (mPlayerConfigs != null) {
            mPlayerConfigs.clear();
        }
    }

    /**
     * Stores the device used by one-device modes. For a model value below 2000, window 0 shows the
     * play icon as its add image. A non-numeric model, or no window 0 in the cache, throws inside
     * the try and is only printed.
     */
    public void setInfo(EqupInfo info) {
        this.info = info;
        if(info !=null){
            try {
                if (Integer.parseInt(info.getEquoModle()) < 2000) {
                    mScreenCache.get(0).setAddActionImgResource(R.drawable.icon_play);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取配置项
     *
     * @return
     */
    public Map<Integer, PlayerConfig> getmPlayerConfigs() {
        return mPlayerConfigs;
    }

    /**
     * 保存窗口
     *
     * @param mPlayerConfigs
     */
    public void setmPlayerConfigs(Map<Integer, PlayerConfig> mPlayerConfigs) {
        // Marks each config as playback exactly when resourceType is PLAY_BACK, then uses the
        // given map itself as the config map, hands it to DevicePlayer and copies it into the
        // backup. A null map is ignored.
        if (mPlayerConfigs != null) {
            Iterator<Entry<Integer, PlayerConfig>> m = mPlayerConfigs
                    .entrySet().iterator();
            while (m.hasNext()) {
                Entry<Integer, PlayerConfig> e = m.next();
                if (resourceType != PLAY_BACK) {
                    e.getValue().setPlayback(false);
                } else {
                    e.getValue().setPlayback(true);
                }
            }
            // From here on the field refers to the caller's map rather than the synchronized map
            // created with the view.
            this.mPlayerConfigs = mPlayerConfigs;
            devicePlayer.setConfigs(mPlayerConfigs);
            mPlayerConfigsBackup.clear();
            mPlayerConfigsBackup.putAll(mPlayerConfigs);
        }
    }

    /**
     * 获取窗口标记
     *
     * @return
     */
    public int getmScreenPosition() {
        return mScreenPosition;
    }

    /**
     * 设置窗口标记
     *
     * @param mScreenPosition
     */
    public void setmScreenPosition(int mScreenPosition) {
        // Sets the selected window index and takes the matching cached window as selected. An
        // index without a cached window leaves mChooseScreen null, and the highlight is not
        // redrawn here.
        this.mScreenPosition = mScreenPosition;
        mChooseScreen = mScreenCache.get(mScreenPosition);
    }

    /**
     * 获取当前page
     *
     * @return
     */
    public int getmPage() {
        return mPage;
    }

    /**
     * 设置page
     *
     * @param page
     */
    public void setmPage(int page) {
        // Only stores the page; nothing is reloaded until the next play request.
        mPage = page;
    }

    /**
     * 请求多屏播放
     */
    private void requestNowPagePlayer() {
        // Binds every window on the current page to its slot 200 ms later, once the layout has
        // been measured. The size of window 0 is used for every window. The IDs of slots that got
        // a view are ORed into saves, a bit mask for DevicePlayer.savePlayer; for example, views
        // on slots 4 and 6 give 0x10 | 0x40 = 0x50.
        LogUtil.debugLog("FrameLayoutScreenView##requestNowPagePlayer start mScreenNum = " + mScreenNum);
        devicePlayer.resetScroll();
        final PlayerScreen ps = mScreenCache.get(0);

        if (ps != null) {
            ps.getVideoLayout().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int width = ps.getVideoLayout().getMeasuredWidth();

                    int height = ps.getVideoLayout().getMeasuredHeight();

                    int saves = 0;

                    int j = 0;

                    // i walks slot indexes from the page's first slot to its last, while j walks
                    // window indexes from 0. For nine windows on page 2 that pairs slots 7 to 15
                    // with windows 0 to 8.
                    int i = computeSixteenPosition(0);

                    while (i <= computeSixteenPosition(mScreenNum - 1)) {

                        if (j < mScreenNum) {
                            int ID_f = mScreenList[i];
                            LogUtil.debugLog(TAG
                                            + "##requestNowPagePlayer for i = %d, j = %d, ID_f = %d , mplayerConfigs = %s",
                                    i, j, ID_f, mPlayerConfigs.toString());
                            boolean showbar = devicePlayer.requestPlayer(ID_f,
                                    width, height);
                            GLPlayView gl_f = devicePlayer.getPlayerView(ID_f);
                            PlayerConfig pc = mPlayerConfigs.get(ID_f);
                            PlayerScreen mScreen = mScreenCache.get(j);
                            if (mScreen != null) {
                                mScreen.reset();
                            }

                            if (mScreen != null && gl_f != null) {

                                // A slot counts as saved only when both its window and its player
                                // view exist; a slot without a view leaves its bit out.
                                saves |= ID_f;
                                if (pc != null) {
                                    LogUtil.debugLog(TAG
                                            + "##requestNowPagePlayer for config = "
                                            + pc.toString());
                                    String name = pc.getDeviceName();
                                    LogUtil.debugLog(TAG
                                            + "##requestNowPagePlayer for config get name = %s", name);
                                    if (pc.getMode() >= 2001) {

                                        if (resourceType == DIRECT
                                                || pc.isDirect() || info != null) {
                                            if(Action.isShowConnType)
                                                name += "," + "CH"
                                                    + (pc.gettMode() + 1)+pc.getConnType();
                                            else
                                                name += "," + "CH"
                                                        + (pc.gettMode() + 1);

                                        } else {
                                            if(Action.isShowConnType)
                                            name += "," + pc.getChannelName()+pc.getConnType();
                                            else
                                                name += "," + pc.getChannelName();
                                        }
                                    }else{
                                        if(Action.isShowConnType)
                                            name += pc.getConnType();
                                    }

                                    mScreen.setStreamText(pc.getStream());
                                    mScreen.setTitle(name);
                                    LogUtil.debugLog(
                                            TAG
                                                    + "##requestNowPagePlayer for config name = %s",
                                            name);

                                    if (devicePlayer.isRecording(ID_f)) {
                                        mScreen.showRecordingImg(true);
                                    } else {
                                        mScreen.showRecordingImg(false);
                                    }

                                }

                                LogUtil.debugLog(TAG
                                                + "##requestNowPagePlayer for player start i = %d, j = %d, ID_f = %d",
                                        i, j, ID_f);
                                mScreen.showLoadingBar(showbar);
                                mScreen.play(gl_f);
                                // When requestPlayer asks for a loading bar, the slot's reconnect
                                // counter is reset. Otherwise the start stream is applied, but
                                // only for a non-recording config of mode 2001 or more in PRE_VIEW
                                // or SN.
                                if (showbar) {
                                    mReconnectTag.remove(ID_f);
                                } else {
                                    // 读取本地配置，设置本地码流
                                    if (!devicePlayer.isRecording(ID_f)) {
                                        if ((resourceType == PRE_VIEW
                                                || resourceType == SN) && pc != null && pc.getMode() >= 2001) {
                                            //修改码流
                                            PlayerConfig playerConfig = getPlayerConfig();
                                            // The stream value comes from getPlayerConfig(), which
                                            // is the DevicePlayer config of the selected window,
                                            // and is applied to this slot. A direct config
                                            // switches by closing and reconnecting; others switch
                                            // through DevicePlayer.changedStream.
                                            if (playerConfig != null) {
                                                int stream = playerConfig.getStartStream();
                                                if (playerConfig.isDirect()) {
                                                    directChangeStream(ID_f, stream);
                                                } else {
                                                    devicePlayer.changedStream(
                                                            ID_f, stream);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            i++;
                            j++;
                        } else {
                            break;
                        }
                    }

                    // Binding is finished, so the content-adding marker and the config backup are
                    // dropped before savePlayer receives the bound slots.
                    isShouldIntercept = false;
                    mPlayerConfigsBackup.clear();
                    devicePlayer.savePlayer(saves);

                    Iterator<Entry<Integer, PlayerScreen>> m = mScreenCache
                            .entrySet().iterator();
                    Entry<Integer, PlayerScreen> e = null;
                    while (m.hasNext()) {
                        e = m.next();
                        if (e.getValue().getGlView() == null) {
                            LogUtil.debugLog(
                                    TAG
                                            + "##requestNowPagePlayer glview == null pos = %d",
                                    e.getKey());
                        } else {
                            LogUtil.debugLog(TAG
                                            + "##requestNowPagePlayer glview != null pos = %d screen = %s",
                                    e.getKey(), e.getValue().toString());
                        }

                    }

                    if (listener != null) {
                        LogUtil.debugLog("testallconn777777777777777");
                        listener.reConnectStatus(isCanReConnect());
                        listener.screenNumberChanged(mScreenNum);
                        listener.page(page(), maxPage());
                    }
                }

            }, 200);
        }
    }

    /**
     * 重连
     */
    private void reConnect(final int ID) {

        // Requests a slot's player again and rebinds it to its window on the next frame, without
        // the 200 ms delay of the page requests. Nothing happens without RECONNECT_TAG, or when
        // the window index computed for the ID has no cached window.
        if ((playActionMode & RECONNECT_TAG) != 0x00) {
            LogUtil.debugLog("FrameLayoutScreenView##reConnect ID = %d", ID);

            int pos = computeScreenPosition(ID);
            devicePlayer.resetScroll();
            final PlayerScreen ps = mScreenCache.get(pos);

            if (ps != null) {

                // The window's measured size is read inside the posted task, after any pending
                // layout pass.
                ps.getVideoLayout().post(new Runnable() {
                    @Override
                    public void run() {
                        int width = ps.getVideoLayout().getMeasuredWidth();

                        int height = ps.getVideoLayout().getMeasuredHeight();

                        int ID_f = ID;

                        boolean showbar = devicePlayer.requestPlayer(ID_f, width, height);

                        LogUtil.debugLog(
                                TAG
                                        + "##requestNowPagePlayer reconnect for mScreenNum = %d"
                                        + " , resourceType = %d , ID = %d , mChooseScreen.getID() = %d",
                                mScreenNum, resourceType, ID,
                                mChooseScreen.getID());

                        // In one-window mode the window is rebound only for the slot it shows, or
                        // in DIRECT mode. For a hidden slot the player is still requested above,
                        // but nothing is drawn.
                        if (mScreenNum != 1 || resourceType == DIRECT
                                || ID == mChooseScreen.getID()) {

                            GLPlayView gl_f = devicePlayer.getPlayerView(ID_f);
                            PlayerConfig pc = mPlayerConfigs.get(ID_f);
                            PlayerScreen mScreen = ps;
                            if (mScreen != null) {
                                mScreen.reset();
                            }

                            if (mScreen != null && gl_f != null) {

                                if (pc != null) {
                                    LogUtil.debugLog(
                                            TAG
                                                    + "##requestNowPagePlayer reconnect for config = "
                                                    + pc.toString());
                                    String name = pc.getDeviceName();
                                    if (pc.getMode() >= 2001) {

                                        if (resourceType == DIRECT
                                                || pc.isDirect() || info != null) {
                                            if(Action.isShowConnType)
                                                name += "," + "CH"
                                                    + (pc.gettMode() + 1)+pc.getConnType();
                                            else
                                                name += "," + "CH"
                                                        + (pc.gettMode() + 1);

                                        } else {
                                            if(Action.isShowConnType)
                                            name += "," + pc.getChannelName()+pc.getConnType();
                                            else
                                                name += "," + pc.getChannelName();
                                        }
                                    }else{
                                        if(Action.isShowConnType)
                                            name += pc.getConnType();
                                    }

                                    mScreen.setStreamText(pc.getStream());
                                    mScreen.setTitle(name);

                                    if (devicePlayer.isRecording(ID_f)) {
                                        mScreen.showRecordingImg(true);
                                    } else {
                                        mScreen.showRecordingImg(false);
                                    }
                                }

                                // The loading bar follows requestPlayer's result, as in the page
                                // requests.
                                mScreen.showLoadingBar(showbar);
                                mScreen.play(gl_f);

                            }
                            if (listener != null) {
                                listener.reConnectStatus(isCanReConnect());
                            }
                        } else {
                            LogUtil.debugLog(TAG
                                    + "##requestNowPagePlayer reconnect for return.");
                        }

                    }
                });

            } else {
                LogUtil.debugLog("reConnect screen == null");
            }

        }

    }

    /**
     * 该位置是否是该页的
     *
     * @param ID
     * @return
     */
    private boolean isSureValue(int ID) {
        // Whether a slot ID belongs to the page on screen. One window: only the shown slot. Four
        // windows: the page's four slots. Nine windows: odd pages accept slots 0 to 8, page 2
        // accepts slots 7 to 15, and no other even page accepts any ID. Sixteen windows: every
        // slot.
        switch (mScreenNum) {
            case ONE_SCREEN_MODE:
                int sp;
                if (mPage > 16) {
                    sp = (mPage - 1) % 16;
                } else {
                    sp = mPage - 1;
                }
                if (ID == mScreenList[sp]) {
                    return true;
                }
                break;
            case FOUR_SCREEN_MODE:
                if (ID >= mScreenList[computeSixteenPosition(0)]
                        && ID <= mScreenList[computeSixteenPosition(3)]) {
                    return true;
                }
                break;
            case NINE_SCREEN_MODE:
                if ((mPage - 1) % 2 == 0) {
                    if (ID >= mScreenList[computeSixteenPosition(0)]
                            && ID <= mScreenList[computeSixteenPosition(8)]) {
                        return true;
                    }
                } else if (mPage == 2) {
                    if (ID >= mScreenList[7] && ID <= mScreenList[15]) {
                        return true;
                    }
                }
                break;
            case SIXTEEN_SCREEN_MODE:
                if (ID >= mScreenList[0] && ID <= mScreenList[15]) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 获取窗口集合
     *
     * @return
     */
    public Map<Integer, PlayerScreen> getScreen() {
        return mScreenCache;
    }

    /**
     * 获取宫格数
     *
     * @return
     */
    public int getScreenSize() {
        return mScreenNum;
    }

    /**
     * 从view中获取窗口
     */
    private void view2Screen() {
        // Rebuilds mScreenCache from the layout for the current size. A single window gets the
        // current page's slot ID and index 0, and becomes selected. Multi-window layouts look up
        // child views named frame_screen1 to frame_screenN, so window index i - 1 shows slot
        // computeSixteenPosition(i - 1).
        LogUtil.debugLog(TAG + "##view2Screen start");
        int oneID = 0;
        // When the cache holds one window, the view is leaving one-window mode, and that window's
        // slot ID is kept so the same slot stays selected after the switch.
        if (mScreenCache.size() == 1) {
            oneID = mChooseScreen.getID();
        }
        mScreenView = getContentView();
        if (mScreenView != null) {
            mScreenCache.clear();
            String baseName = "frame_screen";
            PlayerScreen s = null;
            int id;
            int maxLength = mScreenNum;
            View v = null;
            switch (mScreenNum) {
                case ONE_SCREEN_MODE:
                    LogUtil.debugLog(TAG
                            + "##view2Screen run ONE_SCREEN_MODE");
                    s = findScreen(mScreenView);
                    if (s != null) {
                        // The slot comes from the current page, so mPage must already be set for
                        // the new size before this runs.
                        s.setID(mScreenList[computeSixteenPosition(0)]);
                        s.setId(0);
                        s.setType(0);
                        s.getVideoLayout().setScrollSmallBig(true);

                        s.showBDHD(resourceType != PLAY_BACK);

                        mChooseScreen = s;
                        mChooseScreen.showChooseShape(true);
                        s.getVideoLayout().setScreenPosition(0);
                        s.reset();
                        mScreenCache.put(0, s);
                        LogUtil.debugLog(TAG
                                + "##view2Screen run ONE_SCREEN_MODE return");
                        // Returning here means the one-window case skips the stream notification
                        // at the end.
                        return;
                    }
                    break;
                case SIXTEEN_SCREEN_MODE:
                case FOUR_SCREEN_MODE:
                case NINE_SCREEN_MODE:
                    for (int i = 1; i <= maxLength; i++) {
                        // Resource IDs are looked up by name at runtime. A missing name gives 0,
                        // and that window is left out of the cache.
                        id = getResources().getIdentifier(
                                (baseName + String.valueOf(i)), "id",
                                ctx.getPackageName());
                        LogUtil.debugLog(TAG
                                + "##view2Screen for id = " + String.valueOf(id));
                        if (id != 0) {
                            v = mScreenView.findViewById(id);
                            if (v != null) {
                                s = findScreen(v);
                                if (s != null) {
                                    LogUtil.debugLog(TAG
                                            + "##view2Screen put into cache");
                                    s.setId(i - 1);
                                    s.setID(mScreenList[computeSixteenPosition(i - 1)]);
                                    s.showBDHD(resourceType != PLAY_BACK);

                                    // Among these sizes, only four windows set a window type, 1;
                                    // nine and sixteen windows keep the default type.
                                    if (mScreenNum == FOUR_SCREEN_MODE) {
                                        s.setType(1);
                                    } else if (mScreenNum == 2) {
                                        s.setType(2);
                                    } else if (mScreenNum == 3) {
                                        s.setType(3);
                                    }

                                    s.getVideoLayout().setScreenPosition(i - 1);
                                    s.reset();
                                    mScreenCache.put(i - 1, s);
                                }
                            }
                        }
                    }
                    // A kept slot ID is turned into a window index on the new page; without one,
                    // window 0 is selected. mScreenPosition then follows the selected window.
                    int p = oneID == 0 ? 0 : computeScreenPosition(oneID);
                    mChooseScreen = mScreenCache.get(p);
                    mScreenPosition = mChooseScreen.getId();
                    Iterator<Entry<Integer, PlayerScreen>> iter = mScreenCache
                            .entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<Integer, PlayerScreen> entry = iter.next();
                        if (entry.getValue() == mChooseScreen) {
                            entry.getValue().showChooseShape(true);
                        } else {
                            entry.getValue().showChooseShape(false);
                        }
                    }
                    break;
            }

            if (listener != null) {
                LogUtil.debugLog(TAG
                        + "##view2Screen screenNum = %d", mScreenNum);
                listener.chooseScreenChanged(devicePlayer.getStream(mScreenList[computeSixteenPosition(mChooseScreen.getId())]));
            }
        }

    }

    /**
     *
     * @return 当前选中窗口为nvr
     */
    public boolean isNvr() {
        return isNvr(mScreenList[computeSixteenPosition(mScreenPosition)]);
    }

    /**
     *
     * @param ID
     * @return 是否是nvr
     */
    private boolean isNvr(int ID) {
        // True when the slot's config has a mode of 2001 or more. A slot without a config gives
        // false.
        boolean z = false;
        LogUtil.debugLog(TAG + "##isNvr ID = %d", ID);
        PlayerConfig pc = mPlayerConfigs.get(ID);
        if (pc != null) {
            LogUtil.debugLog(TAG + "##isNvr mode = %d", pc.getMode());
            z = pc.getMode() >= 2001;
        }
        return z;
    }

    /**
     *
     * @return 多视图类型
     */
    private View getContentView() {
        // Returns the layout for the current grid size, inflating it on first use and reusing it
        // afterwards. A size other than 1, 4, 9 or 16 returns null, and view2Screen then leaves
        // the cache untouched.
        LogUtil.debugLog(TAG + "##getContentView start");

        View v = null;
        switch (mScreenNum) {
            case ONE_SCREEN_MODE:
                LogUtil.debugLog(TAG
                        + "##getContentView  run ONE_SCREEN_MODE");
                if (mOneScreenView != null) {
                    v = mOneScreenView;
                } else {
                    LogUtil.debugLog(TAG
                            + "##getContentView  init ONE_SCREEN_MODE");
                    v = View.inflate(ctx, R.layout.video_conn_item_layout,
                            null);
                    mOneScreenView = v;
                }
                break;
            case FOUR_SCREEN_MODE:
                LogUtil.debugLog(TAG
                        + "##getContentView  run FOUR_SCREEN_MODE");
                if (mFourScreenView != null) {
                    v = mFourScreenView;
                } else {
                    LogUtil.debugLog(TAG
                            + "##getContentView  init FOUR_SCREEN_MODE");
                    v = View.inflate(ctx, R.layout.frame_two_screen_layout,
                            null);
                    mFourScreenView = v;
                }
                break;
            case NINE_SCREEN_MODE:
                LogUtil.debugLog(TAG
                        + "##getContentView  run NINE_SCREEN_MODE");
                if (mNineScreenView != null) {
                    v = mNineScreenView;
                } else {
                    LogUtil.debugLog(TAG
                            + "##getContentView  init NINE_SCREEN_MODE");
                    v = View.inflate(ctx, R.layout.frame_thr_screen_layout,
                            null);
                    mNineScreenView = v;
                }
                break;
            case SIXTEEN_SCREEN_MODE:
                LogUtil.debugLog(TAG
                        + "##getContentView  run SIXTEEN_SCREEN_MODE");
                if (mSixteenScreenView != null) {
                    v = mSixteenScreenView;
                } else {
                    LogUtil.debugLog(TAG
                            + "##getContentView  init SIXTEEN_SCREEN_MODE");
                    v = View.inflate(ctx, R.layout.frame_four_screen_layout,
                            null);
                    mSixteenScreenView = v;
                }
                break;
        }
        return v;
    }

    /**
     *
     * @param v
     * @return 从视觉中取出窗口
     */
    private PlayerScreen findScreen(View v) {
        // Wraps a window view in a new PlayerScreen tied to the shared DevicePlayer and routes its
        // clicks back to this view. A null view gives null.
        LogUtil.debugLog(TAG + "##findScreen start");
        PlayerScreen screen = null;
        if (v != null) {
            screen = new PlayerScreen(v, devicePlayer);
            screen.setScreenClickListener(this);
            LogUtil.debugLog(TAG + "##findScreen return");
        }
        return screen;
    }

    /**
     * 设置选中窗口
     */
    @Override
    public void chooseScreenListener(PlayerScreen screen) {
        // A tap on another window moves the highlight and selection to it and reports that slot's
        // stream. Tapping the window that is already selected does nothing.
        if ((screen != null)) {
            if (mChooseScreen != screen) {
                LogUtil.debugLog(TAG
                        + "##chooseScreenListener start");

                Iterator<Entry<Integer, PlayerScreen>> iter = mScreenCache
                        .entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<Integer, PlayerScreen> entry = iter.next();
                    if (entry.getValue() == screen) {
                        entry.getValue().showChooseShape(true);
                    } else {
                        entry.getValue().showChooseShape(false);
                    }
                }
                mChooseScreen = screen;
                // In one-window mode mScreenPosition is left alone, because the shown slot follows
                // mPage and not the window index.
                if (mScreenNum != 1) {
                    mScreenPosition = screen.getId();
                }
                if (listener != null) {
                    listener.chooseScreenChanged(devicePlayer
                            .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
                }
            }
        }
    }

    /**
     * 点击添加跳转
     *
     * @param screen
     */
    @Override
    public void addImgClickListener(PlayerScreen screen) {
        // Builds the intent for adding content and hands it to the listener with a request code: 2
        // for PRE_VIEW, SN and unknown modes, 3 for PLAY_BACK, 1 for DIRECT, while VR builds
        // nothing. When logged out with no device and outside DIRECT, PRE_VIEW still opens the add
        // page and any other mode opens the login page. Unless a branch returns early, the clicked
        // window is selected at the end.
        LogUtil.debugLog(TAG + "##addImgClickListener start");
        if (StringCache.getInstance().getBooleanPreference("islogin") || info != null || resourceType == DIRECT) {
            Intent in = new Intent();
            Bundle data = new Bundle();
            Class<? extends Activity> toActivity = null;
            int request = 0;
            LogUtil.e("实时预览",String.valueOf(resourceType));
            switch (resourceType) {
                case PRE_VIEW: {
                    LogUtil.e("实时预览");
                    toActivity = AddDevicePlayActivity.class;
                    request = 2;
                    ArrayList<ChooseItem> playingss = new ArrayList<ChooseItem>();
                    // The list of playing items is filled only when a device is set. Each entry
                    // comes from a slot that currently has a player view in DevicePlayer.
                    if (info != null) {
                        for (Entry<Integer, GLPlayView> m : devicePlayer.getViews().entrySet()) {
                            ChooseItem chooseItem = new ChooseItem();
                            EqupInfo equpInfo = new EqupInfo();
                            PlayerConfig pc = mPlayerConfigs.get(m.getKey());
                            equpInfo.setEqupId(pc.getDeviceId());
                            equpInfo.setEquoModle(String.valueOf(pc.getMode()));
                            equpInfo.setDeviceConnectServer(pc.getUrl());
                            equpInfo.setDirect(pc.isDirect());
                            chooseItem.setMode(pc.gettMode());
                            chooseItem.setInfo(equpInfo);
                            playingss.add(chooseItem);
                        }
                    }

                    data.putSerializable("devicesSel", playingss);
                    in.putExtra("deviceSelect", data);
                    in.putExtra("fromBack", 0);
                    in.putExtra("responseDatakey", 3);
                    break;
                }
                case PLAY_BACK: {
                    LogUtil.e("PLAY_BACKPLAY_BACK");
                    toActivity = AddDevicePlayActivity.class;
                    if(info==null) {
                        toActivity = AddDevicePlayActivity.class;
                        request = 3;
                        ArrayList<ChooseItem> playings = new ArrayList<ChooseItem>();

                        for (Entry<Integer, GLPlayView> m : devicePlayer.getViews().entrySet()) {
                            ChooseItem chooseItem = new ChooseItem();
                            EqupInfo equpInfo = new EqupInfo();
                            PlayerConfig pc = mPlayerConfigs.get(m.getKey());
                            equpInfo.setEqupId(pc.getDeviceId());
                            equpInfo.setEquoModle(String.valueOf(pc.getMode()));
                            chooseItem.setMode(pc.gettMode());
                            chooseItem.setInfo(equpInfo);
                            playings.add(chooseItem);
                        }

                        data.putSerializable("devicesSel", playings);

                        in.putExtra("deviceSelect", data);
                        in.putExtra("fromBack", 1);
                        in.putExtra("responseDatakey", 0);
                    }else{
                        // With a device set, only the playing channel numbers (tMode) are passed
                        // along with the device. A model value below 2000 reconnects instead of
                        // opening the add page, and a parse failure returns without selecting the
                        // window.
                        ArrayList<Integer> playingChannel = new ArrayList<Integer>();
                        request = 3;
                        if (info != null) {

                            try {
                                int type = Integer.parseInt(info.getEquoModle());
                                if (type < 2000) {
                                    // This is the no-argument reConnect, which restarts playback
                                    // of the page under the login, device or PRE_VIEW condition.
                                    reConnect();
                                    return;
                                }
                                toActivity = AddDevicePlayActivity.class;
                                for (Entry<Integer, GLPlayView> m : devicePlayer.getViews().entrySet()) {
                                    playingChannel.add(mPlayerConfigs.get(m.getKey()).gettMode());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        if (info != null) {
                            data.putSerializable("sndevice", info);
                        }
                        in.putExtra("deviceSelect", data);
                        in.putIntegerArrayListExtra("playings", playingChannel);
                        in.putExtra("fromBack", 1);
                        in.putExtra("responseDatakey", 0);
                    }
                    break;
                }
                case DIRECT: {
                    toActivity = VideoDeviceListActivity.class;

                    ArrayList<String> playingsD = new ArrayList<String>();

                    for (Entry<Integer, GLPlayView> m : devicePlayer.getViews().entrySet()) {
                        PlayerConfig pc = mPlayerConfigs.get(m.getKey());
                        if (pc != null) {
                            playingsD.add(pc.getUrl());
                        }
                    }
                    // Direct mode passes the URLs of configs whose slots currently have a player
                    // view; slots with a view but no config are left out.
                    in.putStringArrayListExtra("playingsD", playingsD);
                    request = 1;
                    break;
                }
                case VR:
                    break;
                case SN: {
                    ArrayList<Integer> playingChannel = new ArrayList<Integer>();
                    request = 2;
                    if (info != null) {
                        try {
                            int type = Integer.parseInt(info.getEquoModle());
                            if (type < 2000) {
                                reConnect();
                                return;
                            }
                            toActivity = AddDevicePlayActivity.class;
                            for (Entry<Integer, GLPlayView> m : devicePlayer.getViews().entrySet()) {
                                playingChannel.add(mPlayerConfigs.get(m.getKey()).gettMode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (info != null) {
                        data.putSerializable("sndevice", info);
                    }
                    in.putExtra("deviceSelect", data);
                    in.putIntegerArrayListExtra("playings", playingChannel);
                    in.putExtra("fromBack", 0);
                    in.putExtra("responseDatakey", 3);
                    break;
                }
                default:
                    toActivity = AddDevicePlayActivity.class;
                    request = 2;
                    break;
            }

            // VR leaves toActivity null, so nothing is started and the window is not selected.
            if (toActivity == null) {
                return;
            }

            in.setClass(ctx, toActivity);

            if (listener != null) {
                listener.clickAddView(in, request);
            }
        } else {
            // Logged out in PRE_VIEW still opens the add page, listing playing items whose slots
            // have configs, and returns before the window is selected.
            if (resourceType == PRE_VIEW) {
                // 未登录时的预览添加
                Intent in = new Intent();
                ArrayList<ChooseItem> playingss = new ArrayList<ChooseItem>();
                for (Entry<Integer, GLPlayView> m : devicePlayer.getViews().entrySet()) {
                    ChooseItem chooseItem = new ChooseItem();
                    EqupInfo equpInfo = new EqupInfo();
                    PlayerConfig pc = mPlayerConfigs.get(m.getKey());
                    if (pc != null) {
                        equpInfo.setEqupId(pc.getDeviceId());
                        equpInfo.setEquoModle(String.valueOf(pc.getMode()));
                        equpInfo.setDeviceConnectServer(pc.getUrl());
                        equpInfo.setDirect(pc.isDirect());
                        chooseItem.setMode(pc.gettMode());
                        chooseItem.setInfo(equpInfo);
                        playingss.add(chooseItem);
                    }
                }
                Bundle data = new Bundle();
                data.putSerializable("devicesSel", playingss);
                in.putExtra("deviceSelect", data);
                in.putExtra("fromBack", 0);
                in.putExtra("responseDatakey", 3);
                in.setClass(ctx, AddDevicePlayActivity.class);
                if (listener != null) {
                    listener.clickAddView(in, 2);
                }
                return;
            }
            //未登录跳转登录界面
            Intent in = new Intent(ctx, LoginActivity.class);
            ctx.startActivity(in);
        }

        // The clicked window becomes selected after the intent has been handed over, and the
        // listener gets its slot's stream.
        mChooseScreen = screen;
        mScreenPosition = screen.getId();
        if (listener != null) {
            listener.chooseScreenChanged(devicePlayer
                    .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
        }
    }

    /**
     * 双击切换单屏/多屏
     * @param screen
     */
    @Override
    public void screenDoubleClickListener(PlayerScreen screen) {
        // A double-click toggles between one window showing the tapped window's slot and the
        // previous multi-window size, but only when SWITCH_MORE_SCREEN_TAG is set. A device with a
        // model value below 2000 does not toggle; a non-numeric model is printed and the toggle
        // still happens.
        LogUtil.debugLog(TAG + "##screenDoubleClickListener start");
        if ((playActionMode & SWITCH_MORE_SCREEN_TAG) != 0x00) {
            //IPC设备不切换宫格
            if(info !=null){
                try {
                    if (Integer.parseInt(info.getEquoModle()) < 2000) {
                        return;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The tapped window is selected first because switchScreenH derives the page to show
            // from mScreenPosition.
            mChooseScreen = screen;
            mScreenPosition = screen.getId();
            if (!isSingScreen) {
                switchScreen(ONE_SCREEN_MODE);
            } else {
                if (mChooseScreen != null) {
                    // Any zoom pan on the single window is cleared before returning to the grid.
                    mChooseScreen.getVideoLayout().clearScroll();
                }
                mScreenPosition = screen.getId();
                switchScreen(switchAfternum);
            }
            if (listener != null) {
                listener.chooseScreenChanged(devicePlayer
                        .getStream(mScreenList[computeSixteenPosition(mScreenPosition)]));
            }
        }
    }

    /**
     * 云台
     */
    public void ptzAction() {

        // The PTZ panel toggles only in one-window mode and only while the selected slot is
        // playing.
        if (isSingScreen() && isChoosePlaying()) {
            LogUtil.debugLog(TAG + "##onClick ptzlin start");
            if (mChooseScreen.ptzIsShowing()) {
                LogUtil.debugLog(TAG + "##onClick ptzlin dismiss");
                mChooseScreen.showPtz(false);
            } else {
                LogUtil.debugLog(TAG + "##onClick ptzlin show");
                mChooseScreen.showPtz(true);
            }
        }

    }


    /**
     *
     * @return 当前选中窗口配置
     */
    public PlayerConfig getPlayerConfig() {
        // Comes from DevicePlayer.getConfig for the selected slot rather than from mPlayerConfigs.
        return devicePlayer.getConfig(mScreenList[computeSixteenPosition(mScreenPosition)]);
    }

    /**
     * 计算播放标志
     *
     * @param ID
     * @return
     */
    private int computeScreenPosition(int ID) {
        // Maps a slot ID back to a window index on the current page. The loop keeps the highest
        // index whose bit is set in ID, which for a single-bit ID is its own index. Four windows
        // use index % 4; nine windows use the index on odd pages and index - 7 on even pages;
        // sixteen use the index; one window always gives 0. Example: ID 0x200 (index 9) with four
        // windows is window 1. IDs outside a nine-window page give window 0.
        int pos = 0;
        for (int i = 0; i < mScreenList.length; i++) {
            if ((mScreenList[i] & ID) != 0) {
                pos = i;
            }
        }
        int result = 0;
        switch (mScreenNum) {
            case ONE_SCREEN_MODE:
                result = 0;
                break;
            case FOUR_SCREEN_MODE:
                if (pos < 4) {
                    result = pos;
                } else {
                    result = pos % 4;
                }
                break;
            case NINE_SCREEN_MODE:
                if ((mPage - 1) % 2 == 0) {
                    if (pos >= 0 && pos < 9) {
                        result = pos;
                    }
                } else {
                    if (pos >= 7 && pos < 16) {
                        result = pos - 7;
                    }
                }
                break;
            case SIXTEEN_SCREEN_MODE:
                result = pos;
                break;
        }
        return result;
    }

    /**
     *
     * @param p
     * @return
     */
    public int computeSixteenPosition(int p) {
        // Maps a window index on the current page to a slot index from 0 to 15. One window ignores
        // p and uses (mPage - 1) % 16; four windows use ((mPage - 1) * 4) % 16 + p; nine windows
        // use p on odd pages and p + 7 on even pages; sixteen use p. Example: four windows, page
        // 6, window 2 gives 20 % 16 + 2 = 6, and mScreenList turns that into ID 1 << 6.
        int result = 0;
        switch (mScreenNum) {
            case ONE_SCREEN_MODE:
                //单屏时为一页一视图
                if (mPage > 16) {
                    result = (mPage - 1) % 16;
                } else {
                    result = mPage - 1;
                }
                break;
            case FOUR_SCREEN_MODE:
                result = ((mPage - 1) * FOUR_SCREEN_MODE) % 16 + p;
                break;
            case NINE_SCREEN_MODE:
                if ((mPage - 1) % 2 == 0) {
                    result = p;
                } else {
                    result = p + NINE_SCREEN_MODE - 2;
                }
                break;
            case SIXTEEN_SCREEN_MODE:
                result = p;
                break;
        }

        // Clamping keeps the result usable as an mScreenList index, even for an out-of-range p or
        // a page of 0, which would otherwise give a negative index with four windows.
        if (result < 0) {
            result = 0;
        }

        if (result > 15) {
            result = 15;
        }

        return result;
    }

    /**
     * 设置选中文件并播放
     *
     * @param list
     */
    public void setContentDataAndPlay(List<ChooseItem> list) {
        // Lays out new content and starts playback; a null or empty list is ignored. PRE_VIEW
        // without a device takes the plain path. Other modes first back up the configs for
        // multi-window grids and record the items in playerContentBackup.
        if (list == null || list.size() == 0) {
            return;
        }
        //绑定方式
        if (resourceType == PRE_VIEW && info == null) {

            setContentData(list);

            startPlay();

        } else {

            if (mScreenNum != 1) {
                // 离线加窗口数据
                mPlayerConfigsBackup.clear();
                mPlayerConfigsBackup.putAll(mPlayerConfigs);
                isShouldIntercept = true;
            }

            if (playerContentBackup.size() > 0) {
                List<ChooseItem> lists = new ArrayList<ChooseItem>();
                for (ChooseItem c1 : playerContentBackup) {
                    for (ChooseItem c : list) {
                        if (!(c1
                                .getInfo()
                                .getEqupId()
                                .equals(c.getInfo().getEqupId()) && (c1
                                .getMode() == c.getMode()))) {
                            lists.add(c1);
                        }
                    }

                }
                playerContentBackup.addAll(lists);

            } else {
                playerContentBackup.addAll(list);
            }

            setContentData(list);

            startPlay();

        }

    }

    /**
     * 数据备份
     *
     * @param ID
     */
    private void removePlayerContentBackup(int ID) {

        // Drops backup items with the same device ID and channel mode as the slot's config. Any
        // exception, such as an item without device info, is printed and ignored.
        try {
            PlayerConfig pc = mPlayerConfigs.get(ID);
            if (pc != null) {
                // 删除备份重播事件
                List<ChooseItem> lists = playerContentBackup;
                Iterator<ChooseItem> iterator = lists.iterator();

                while (iterator.hasNext()) {
                    ChooseItem ci = iterator.next();
                    if (ci.getInfo().getEqupId().equals(pc.getDeviceId())
                            && ci.getMode() == pc.gettMode()) {
                        iterator.remove();
                    }
                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     *
     * @return 播放视频ID
     */
    public int getChooseID() {
        return mScreenList[computeSixteenPosition(mScreenPosition)];
    }

    /**
     * 获取日历
     *
     * @return
     */
    public Calendar getNowPlayCalender() {
        // Uses the selected window's index rather than mScreenPosition. Returns null when
        // DevicePlayer has no config for that slot.
        PlayerConfig config = devicePlayer.getConfig(mScreenList[computeSixteenPosition(mChooseScreen.getId())]);
        if (config == null) {
            return null;
        }
        long startTime = config.getStartTime();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        return c;
    }

    /**
     * True while DevicePlayer holds any player view; screenOn uses it to decide whether to keep
     * the display awake.
     */
    public boolean isPlaying() {
        LogUtil.debugLog(TAG + "##isPlaying size = " + devicePlayer.getViews().size());
        return devicePlayer.getViews().size() > 0;
    }

    /**
     * True when DevicePlayer holds a view for the slot. contentDataSort uses it to keep occupied
     * slots as placeholders.
     */
    private boolean isPlayingAndLoading(int ID) {

        return devicePlayer.getViews().containsKey(ID);
    }


    /**
     * 是否有正在播放的视频
     *
     * @return
     */
    public boolean isPlayingBest() {

        return devicePlayer.isPlaying();
    }

    /**
     *
     * @return 当前选中窗口是否在播放
     */
    public boolean isChoosePlaying() {
        return devicePlayer.isplaying(mScreenList[computeSixteenPosition(mScreenPosition)]);
    }

    /**
     * 是否有正在加载的视频
     *
     * @return
     */
    public boolean isChoosePlayingBest() {
        return isPlayingAndLoading(mScreenList[computeSixteenPosition(mScreenPosition)]);
    }

    /**
     * 重新连接
     */
    public void reConnect() {
        // Restarts playback of the page under the same conditions switchScreenH uses: logged in, a
        // device set, or PRE_VIEW.
        if (StringCache.getInstance().getBooleanPreference("islogin") || info != null || resourceType == PRE_VIEW) {
            startPlay();
        }

    }

    /**
     * 关闭选中窗口
     */
    public void closeChooseScreen() {
        // Clears the selected window and closes its slot's player, passing false as closePlayer's
        // second argument, then updates the listener's reconnect state.
        LogUtil.debugLog(TAG
                + "##closeChooseScreen start");
        if (mChooseScreen != null) {

            mChooseScreen.reset();
            LogUtil.debugLog(TAG
                            + "##closeChooseScreen chooseID = %d,computeID = %d",
                    mScreenList[computeSixteenPosition(mChooseScreen.getId())],
                    mScreenList[computeSixteenPosition(mScreenPosition)]);
            devicePlayer.closePlayer(mScreenList[computeSixteenPosition(mChooseScreen.getId())], false);
            if (listener != null) {
                LogUtil.debugLog("testallconn88888888888888");
                listener.reConnectStatus(isCanReConnect());
            }

        }
    }

    /**
     * 重连选中窗口
     */
    public void reconnectChooseScreen() {
        // Clears the selected window and requests its slot again through reConnect, which does
        // nothing without RECONNECT_TAG.
        LogUtil.debugLog(TAG
                + "##reconnectChooseScreen start");
        if (mChooseScreen != null) {

            mChooseScreen.reset();

            reConnect(mScreenList[computeSixteenPosition(mChooseScreen.getId())]);

        }
    }

    /**
     * 关闭所有窗口
     */
    public void closeAllScreen() {
        // Clears every window, closes all players, drops all reconnect counters and notifies the
        // listener. It ends by refreshing the keep-screen-on flag, which is cleared once
        // DevicePlayer holds no view.
        Iterator<Entry<Integer, PlayerScreen>> p = mScreenCache.entrySet()
                .iterator();
        while (p.hasNext()) {
            p.next().getValue().reset();
        }

        System.out.println("reset all................................");
        devicePlayer.closeAll();

        devicePlayer.resetScroll();

        mReconnectTag.clear();
        if (listener != null) {
            listener.reConnectStatus(isCanReConnect());
        }
        screenOn();
    }



    /**
     * Zoom gestures are forwarded only in one-window mode, to the slot of the current page.
     */
    @Override
    public void scale(int action, int static2end) {
        if (isSingScreen()) {
            devicePlayer.scale(mScreenList[computeSixteenPosition(0)], action,
                    static2end);
        }
    }

    public boolean isSingScreen() {
        return mScreenNum == 1;
    }



    /**
     * 正在开关声音
     *
     * @return
     */
    public boolean isOpeningVoice() {

        return devicePlayer.isOpeningVoice(mScreenList[computeSixteenPosition(mScreenPosition)]);

    }

    /**
     * 横竖屏切换后重设置播放器
     */
    public void hvChanged() {

        // After an orientation change, the windows are bound again 500 ms later, once the new size
        // has been laid out, and only when there is a config to play.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isCanconn()) {
                    // 重设置播放器
                    if (mScreenNum == 1) {
                        requestSingPagePlayer();
                    } else {
                        requestNowPagePlayer();
                    }

                }
            }
        }, 500);

    }

    /**
     * 设置回放标签
     */
    public void setBackplayTag(boolean isback) {
        // Acts only when PLAY_BACK_SWITCH_TIME is set, and touches only configs not yet marked as
        // playback, so passing false never clears an existing mark.
        if ((playActionMode & PLAY_BACK_SWITCH_TIME) != 0x00) {

            Iterator<Entry<Integer, PlayerConfig>> m = mPlayerConfigs
                    .entrySet().iterator();
            Entry<Integer, PlayerConfig> e = null;
            while (m.hasNext()) {
                e = m.next();
                if (!e.getValue().isPlayback()) {
                    e.getValue().setPlayback(isback);
                }
            }
            devicePlayer.setConfigs(mPlayerConfigs);
        }

    }

    /**
     * Sets the local-player flag on every config not marked as playback and hands the map to
     * DevicePlayer; playback configs keep their flag.
     */
    public void setLocaleplayTag(boolean islocaleplay) {

        Iterator<Entry<Integer, PlayerConfig>> m = mPlayerConfigs
                .entrySet().iterator();
        Entry<Integer, PlayerConfig> e = null;
        while (m.hasNext()) {
            e = m.next();
            if (!e.getValue().isPlayback()) {
                e.getValue().setLocalePlayer(islocaleplay);
            }
        }
        devicePlayer.setConfigs(mPlayerConfigs);

    }

    /**
     * 分屏开始播放
     */
    private void startPlay() {
        // Does nothing without configs. Otherwise it hands them to DevicePlayer and binds either
        // the single window or the multi-window page.
        LogUtil.debugLog("FrameLayoutScreenView##startPlay config size = %d", mPlayerConfigs.size());
        if (isCanconn()) {
            devicePlayer.setConfigs(mPlayerConfigs);
            if (mScreenNum == 1) {
                    requestSingPagePlayer();
            }else {
                requestNowPagePlayer();
            }
        }
    }

    /**
     * 是否正在播放
     *
     * @param ID
     */
    private boolean isPlaying(int ID) {
        return devicePlayer.isplaying(ID);
    }

    /**
     * 计算初始pos
     *
     * @param ID
     * @return
     */
    private int compute(int ID) {
        // Index of an exact slot ID in mScreenList, or 0 for anything else. Unlike
        // computeScreenPosition, an ID with several bits set matches nothing.
        for (int i = 0; i < mScreenList.length; i++) {
            if (mScreenList[i] == ID) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 预览时的数据刷新
     *
     * @param list
     */
    private void setPreViewContentData(List<ChooseItem> list) {
        // Replaces all preview content: every player is closed, both maps are emptied, paging
        // restarts at 1, and the list is spread over positions starting with the selected window.
        // Only positions below 16 get slot configs; every position goes into resourceAll for
        // paging. Example: selected slot 2 and five items give slots 2, 0, 1, 3 and 4 in list
        // order.
        if (list != null && list.size() != 0) {

            //先关闭所有正在播放的
            closeAllScreen();

            resourceAll.clear();
            mPlayerConfigs.clear();
            mPage = 1;
            //先把当前页面的选中
            PlayerConfig pc = ChooseItem2PlayerConfig(list.get(0));

            // The first item is removed from the caller's own list, so the caller sees it
            // shortened by one.
            list.remove(0);

            int i = 0;

            int pos = computeSixteenPosition(mScreenPosition);

            mPlayerConfigs.put(mScreenList[pos], pc);

            resourceAll.put(pos, pc);

            // With the selected slot at 0, the remaining items start at position 1 instead.
            if (pos == 0) {
                i++;
            }
            for (ChooseItem citem : list) {
                if (i == pos) {
                    i++;
                }
                pc = ChooseItem2PlayerConfig(citem);
                if (i < 16) {
                    mPlayerConfigs.put(mScreenList[i], pc);
                }
                resourceAll.put(i, pc);
                i++;
            }

            // Saved only when something was placed; saveLocalContentData also applies its own
            // device and flag checks.
            if (mPlayerConfigs.size() > 0) {
                saveLocalContentData();
            }

            devicePlayer.setConfigs(mPlayerConfigs);

        }
    }

    /**
     * 数据刷新
     *
     * @param list
     */
    private void setContentData(List<ChooseItem> list) {
        // Lays a list over the slots for every mode except device-less PRE_VIEW. contentDataSort
        // assigns items to slot IDs. A placeholder keeps the slot's previous config, unless the
        // first list item with the same device also has the same channel; then the window and
        // player are closed and the slot is emptied. Other items become new configs, marked as
        // playback in PLAY_BACK.
        if (list == null || list.size() == 0) {
            return;
        }
        if(resourceType == PRE_VIEW && info == null){
            setPreViewContentData(list);
            return;
        }
        // The old map is copied before clearing so that placeholders can keep their previous
        // config.
        Map<Integer, PlayerConfig> backup = new HashMap<Integer, PlayerConfig>();
        Map<Integer, PlayerConfig> backupResult = new HashMap<Integer, PlayerConfig>();

        backup.putAll(mPlayerConfigs);

        mPlayerConfigs.clear();

        PlayerConfig p;

        // list -> map
        Map<Integer, ChooseItem> datas = contentDataSort(list, mScreenPosition);
        if (datas != null && datas.size() > 0) {

            Iterator<Entry<Integer, ChooseItem>> m = datas.entrySet().iterator();
            Entry<Integer, ChooseItem> e = null;
            int x;
            ChooseItem c;

            while (m.hasNext()) {
                e = m.next();
                x = e.getKey();

                c = e.getValue();

                // A placeholder marks a slot that already had a player view when the list was
                // sorted.
                if (c.isNULLChoose()) {
                    //数据最小化同步
                    p = backup.get(x);

                    for(int i = 0 ;i<list.size(); i++) {
                        if (p != null&&p.getDeviceId().equals(list.get(i).getInfo().getEqupId())) {
                            if (p.gettMode() == Integer.valueOf(list.get(i).getMode())) {
                                mScreenCache.get(computeScreenPosition(x)).reset();
                                devicePlayer.closePlayer(x);
                                p = null;
                            }
                            break;
                        }
                    }
                } else {
                    // Real items are converted fresh, so the slot gets a new config object even
                    // when it showed the same channel before.
                    p = ChooseItem2PlayerConfig(c);

                    isSamePlayerConfigDel(p);
                }
                if (p != null) {
                    if (resourceType == PLAY_BACK) {
                        p.setPlayback(true);
                    }
                    backupResult.put(x, p);
                }

            }

            mPlayerConfigs.putAll(backupResult);
        }

        if (mPlayerConfigs.size() > 0) {

            // With a device set, nothing is saved locally.
            if (info == null) {
                saveLocalContentData();
            }
        }

        devicePlayer.setConfigs(mPlayerConfigs);

    }

    /**
     * 相同ID不在播放一份
     *
     * @param pc
     */
    private boolean isSamePlayerConfigDel(PlayerConfig pc) {
        // Finds the first config equal to pc, closes its player, removes it from DevicePlayer,
        // from the backup list and from the map, and returns true.
        boolean z = false;
        if (pc != null) {
            Iterator<Entry<Integer, PlayerConfig>> m = mPlayerConfigs
                    .entrySet().iterator();
            Entry<Integer, PlayerConfig> e = null;
            while (m.hasNext()) {
                e = m.next();

                if (pc.equals(e.getValue())) {
                    // The loop breaks right after the removal, so the entry-set iterator is never
                    // advanced over the changed map.
                    devicePlayer.closePlayer(e.getKey(), true);
                    devicePlayer.rmConfig(e.getKey());
                    removePlayerContentBackup(e.getKey());
                    mPlayerConfigs.remove(e.getKey());
                    z = true;
                    break;
                }
            }

        }
        return z;
    }

    /**
     * 数据处理
     *
     * @param list
     * @param position
     * @return
     */
    private Map<Integer, ChooseItem> contentDataSort(List<ChooseItem> list,
                                                     int position) {
        // Assigns items to slot IDs in a LinkedHashMap, so the selected slot comes first. One
        // window: item k goes to slot k, up to 16 items. Multi-window: item 0 goes to the selected
        // slot, then the page's other slots in order, with busy slots given a placeholder, then
        // slots after the page, then slots before it. Example: four windows, page 2, window 1
        // selected, slot 6 busy, four items go to slots 5, 4, 7 and 8.
        if (list == null || list.size() == 0) {
            return null;
        }
        Map<Integer, ChooseItem> result = new LinkedHashMap<>();

        int length = list.size();

        int nStart;
        int nLength;

        switch (mScreenNum) {
            case ONE_SCREEN_MODE:
                // In one-window mode items are placed by list index rather than from the shown
                // slot onward, so a list shorter than the shown slot index leaves that slot
                // without an entry.
                if (computeSixteenPosition(mScreenPosition) < length) {
                    result.put(
                            mScreenList[computeSixteenPosition(mScreenPosition)],
                            list.get(computeSixteenPosition(mScreenPosition)));
                }
                int ii = 0;
                for (ii = 0; ii < list.size(); ii++) {
                    if (ii < 16) {
                        if (ii != computeSixteenPosition(mScreenPosition)) {
                            result.put(mScreenList[ii], list.get(ii));
                        }
                    }
                }
                break;
            case NINE_SCREEN_MODE:
            case FOUR_SCREEN_MODE:
            case SIXTEEN_SCREEN_MODE:
                nStart = computeSixteenPosition(0);
                nLength = computeSixteenPosition(mScreenNum - 1);
                int p = 0;
                int i = 0;
                // Item 0 always goes to the selected window's slot, even if that slot already has
                // a player view.
                result.put(
                        mScreenList[computeSixteenPosition(mScreenPosition)],
                        list.get(p));

                p++;

                for (i = nStart; i <= nLength; i++) {
                    if (i != computeSixteenPosition(mScreenPosition)) {
                        LogUtil.debugLog(TAG
                                        + "##contentDataSort for1 p = %d, i = %d", p,
                                i);
                        // A slot with a player view is not overwritten in the first pass; it gets
                        // an empty placeholder that setContentData resolves.
                        if (isPlayingAndLoading(mScreenList[i])) {
                            LogUtil.debugLog(
                                    TAG
                                            + "##contentDataSort playing for1 p = %d, i = %d",
                                    p, i);
                            ChooseItem c = new ChooseItem();
                            c.setNULLChoose(true);
                            result.put(mScreenList[i], c);
                        } else {
                            if (p < length) {
                                result.put(mScreenList[i], list.get(p));
                                p++;
                            }
                        }
                    }
                }

                if (nLength <= 15) {
                    for (i = nLength + 1; i <= 15; i++) {
                        if (p < length) {
                            result.put(mScreenList[i], list.get(p));
                            p++;
                        }
                    }
                }

                // Slots before the page are filled last, after the slots behind it, so a list
                // wraps around the 16 slots.
                if (nStart > 0) {
                    for (i = 0; i < nStart; i++) {
                        if (p < length) {
                            result.put(mScreenList[i], list.get(p));
                            p++;
                        }
                    }
                }

                // Items still left replace placeholders in map order; those windows are cleared
                // and their players closed before the new item takes the slot.
                if (p < length) {
                    // 剩余数据替换正在播放的占位窗口
                    Iterator<Entry<Integer, ChooseItem>> i2 = result.entrySet()
                            .iterator();
                    Entry<Integer, ChooseItem> e = null;
                    while (i2.hasNext()) {

                        e = i2.next();

                        if (e.getValue().isNULLChoose()) {
                            if (p < length) {
                                i = e.getKey();
                                result.put(i, list.get(p));
                                LogUtil.debugLog(
                                        TAG
                                                + "##contentDataSort key = %d,computeScreenPos = %d,msl = %d",
                                        e.getKey(),
                                        computeScreenPosition(e.getKey()),
                                        e.getKey());
                                mScreenCache
                                        .get(computeScreenPosition(e.getKey()))
                                        .reset();
                                devicePlayer.closePlayer(e.getKey(), true);
                                p++;
                            }
                        }

                    }
                }
                break;
        }

        return result;
    }

    /**
     * Builds a PlayerConfig from a ChooseItem, or returns null when the item or its device info is
     * null. A channel mode of -1 becomes channel 0 with the total channel count from
     * createTotalChannel; any other mode is used as the channel with a total of 0. An empty model
     * string is treated as "0"; a non-numeric one throws NumberFormatException.
     */
    private PlayerConfig ChooseItem2PlayerConfig(ChooseItem c) {
        PlayerConfig config;
        if (c == null) {
            return null;
        }
        if (c.getInfo() == null) {
            return null;
        }
        if (c.getInfo().isDirect()) {
            String server = c.getInfo().getDeviceConnectServer();
            // For local direct playback, the last two characters of the server string are replaced
            // by the channel mode, so "abc12" with mode 5 becomes "abc5". Servers ending in "/"
            // are kept, and the new string is written back into the item's device info.
            if ((!c.getInfo().isRemotePlay() && !TextUtils.isEmpty(server) && !server.endsWith("/"))) {
                int nMode = c.getMode();
                LogUtil.e("##setContentData sort datas 1server = ", server + " mode = " + nMode);
                c.getInfo().setDeviceConnectServer(server.substring(0, server.length() - 2) + nMode);
                LogUtil.e("##setContentData sort datas 2server = ", c.getInfo().getDeviceConnectServer());
            }
            c.setPrivateServer(c.getInfo().getPrivateServer());
            LogUtil.e(TAG + "==getMode==", String.valueOf(c.getInfo().getMode()));
            c.setDeviceStreams(c.getInfo().getDeviceStreams());
            c.setPort(c.getInfo().getPort());

        }
        String devModle = c.getInfo().getEquoModle();
        // 设备类型
        if (TextUtils.isEmpty(devModle)) {
            devModle = "0";
        }
        // -1 stands for the whole device here, so the config gets channel 0 and the device's full
        // channel count.
        if (c.getMode() == -1) {
            config = new PlayerConfig(c.getMode() + 1, Integer.valueOf(devModle),
                    c.getInfo().getEqupId(),
                    createTotalChannel(devModle), c.getInfo().getDeviceName(), c.getPrivateName(), c.getPrivatePwd(), c.getPrivateServer(), 0,
                    c.getInfo().getDeviceName(), c.getInfo().getLocalUser(), c.getInfo().getLocalPwd(), c.getInfo().getSysVersion());
            config.setChannel(c.getMode() + 1);
        } else {
            config = new PlayerConfig(c.getMode(), Integer.valueOf(devModle),
                    c.getInfo().getEqupId(), 0, c.getInfo().getDeviceName(), c.getPrivateName(), c.getPrivatePwd(), c.getPrivateServer(), 0,
                    c.getInfo().getDeviceName(), c.getInfo().getLocalUser(), c.getInfo().getLocalPwd(), c.getInfo().getSysVersion());
            config.setChannel(c.getMode());
        }
        config.setLocalePlayer(c.getInfo().isLocalePlayer());

        config.setLocaleDeviceIp(c.getInfo().getLocaleDeviceIp());

        config.setLocaleDevicePost(c.getInfo().getLocaleDevicePort());
        // A config counts as direct in DIRECT mode, for a direct device, or when a server string
        // is present. Direct configs take the URL, remote flag, port and tMode; device-less
        // configs that are not direct get the channel name for channel mode + 1 instead.
        if ((resourceType == DIRECT) || c.getInfo().isDirect()
                || (!TextUtils.isEmpty(c.getInfo().getDeviceConnectServer()))) {
            config.setTypeString(c.getInfo().getDeviceType());
            config.setDirect(true);
            config.setRemotePlay(c.getInfo().isRemotePlay());
            config.setUrl(c.getInfo().getDeviceConnectServer());
            config.settMode(c.getMode());
            config.setPrivatePort(c.getPort());

        } else if (info == null) {
            config.setChannelName(c.getInfo().getChannelOrderNamePlay(
                    (c.getMode() + 1)));
        }

        if (resourceType == PLAY_BACK) {
            config.setPlayback(true);
        }

        return config;
    }

    /**
     * Maps a numeric model value to a channel count by ranges, with 4 as the default. Examples:
     * 2150 gives 8, 4350 gives 25, 4650 gives 9 and 3000 gives 4. A non-numeric value throws
     * NumberFormatException.
     */
    private int createTotalChannel(String devModle) {
        int modle = Integer.parseInt(devModle);
        int chann = 4;
        if (modle > 2000 && modle < 2101 || modle > 4000 && modle < 4101) {
            chann = 4;
        } else if (modle > 2100 && modle < 2201 || modle > 4100 && modle < 4201) {
            chann = 8;
        } else if (modle > 2200 && modle < 2301 || modle > 4200 && modle < 4301) {
            chann = 16;
        } else if (modle > 2300 && modle < 2401) {
            chann = 24;
        } else if (modle > 2400 && modle < 2501 || modle > 4400 && modle < 4501) {
            chann = 32;
        } else if (modle > 4500 && modle < 4601|| modle > 4300 && modle<4401) {
            chann = 25;
        } else if(modle>4600&&modle<4701){
            chann = 9;
        } else if(modle>4700&&modle<4801){
            chann = 36;
        }else if(modle>4800&&modle<4901){
            chann = 64;
        }
        return chann;
    }

    /**
     *
     * @return 当前页是否有可连接的配置
     */
    private boolean isCanReConnect() {
        // True when any slot of the current page has a config; in one-window mode that is the
        // shown slot. This value feeds every reConnectStatus call except the one in
        // readLocalContentData.
        if (mScreenNum != 1) {
            int nStart = computeSixteenPosition(0);
            int nLength = computeSixteenPosition(mScreenNum - 1);
            for (int i = nStart; i <= nLength; i++) {
                if (mPlayerConfigs.containsKey(mScreenList[i])) {
                    return true;
                }
            }
        } else {
            return mPlayerConfigs.containsKey(mScreenList[computeSixteenPosition(0)]);
        }
        return false;
    }

    /**
     *
     * @param size
     * @return
     */
    private boolean checkSize(int size) {
        // Whether an absolute position lies below resourceAll's size.
        return resourceAll == null ? false : (size >= 0 && size < resourceAll
                .size());
    }

    /**
     * 按页码重新计算播放配置
     */
    private void computeConfig() {

        // In PRE_VIEW, loads the 16-position block of resourceAll that contains the current page
        // into slots 0 to 15. The block is recomputed only at boundary pages: one window at pages
        // 16, 17, 32, 33 and so on; four windows at pages 4, 5, 8, 9 and so on; nine windows on
        // every page from 2; sixteen windows on every page. Other pages return early or leave
        // start equal to end, and the configs stay as they are.
        Map<Integer, PlayerConfig> playerConfigMap = new HashMap<Integer, PlayerConfig>();

        int start = 0;
        int end = 0;

        switch (mScreenNum) {
            case ONE_SCREEN_MODE:
                // Example: page 17 gives twice = 1 and 17 % 16 = 1, so positions 16 to 31; page 16
                // gives positions 0 to 15.
                if (mPage >= 16) {
                    int twice = floorDiv(mPage, 16);
                    if (mPage % 16 == 0) {
                        start = (twice - 1) * 16;
                        end = twice * 16 - 1;
                    } else if (mPage % 16 == mScreenNum) {
                        start = twice * 16;
                        end = (twice + 1) * 16 - 1;
                    }
                } else {
                    return;
                }
                break;
            case FOUR_SCREEN_MODE:
                if (mPage * mScreenNum >= 16) {
                    int twiceFour = floorDiv((mPage * mScreenNum), 16);
                    if ((mPage * mScreenNum) % 16 == 0) {
                        start = (twiceFour - 1) * 16;
                        end = twiceFour * 16 - 1;
                    } else if ((mPage * mScreenNum) % 16 == mScreenNum) {
                        start = twiceFour * 16;
                        end = (twiceFour + 1) * 16 - 1;
                    }
                } else {
                    return;
                }
                break;
            case NINE_SCREEN_MODE:
                if (mPage >= 2) {
                    // Example: page 3 gives twiceNine = 1 and (27 - 2) % 16 = 9, so positions 16
                    // to 31; page 4 gives (36 - 4) % 16 = 0, which selects the same block.
                    int twiceNine = floorDiv(mPage, 2);
                    if ((mPage * mScreenNum - twiceNine * 2) % 16 == 0) {
                        start = (twiceNine - 1) * 16;
                        end = twiceNine * 16 - 1;
                    } else if ((mPage * mScreenNum - twiceNine * 2) % 16 == mScreenNum) {
                        start = twiceNine * 16;
                        end = (twiceNine + 1) * 16 - 1;
                    }
                } else {
                    return;
                }
                break;
            case SIXTEEN_SCREEN_MODE:
                start = (mPage - 1) * 16;
                end = mPage * 16 - 1;
                break;
        }
        // Once a block is found, positions past the end of resourceAll are cut off, and a start
        // beyond the end leaves the map empty. All players are closed before the new configs are
        // installed.
        if (start != end) {
            if (checkSize(start)) {
                if (end >= resourceAll.size()) {
                    end = resourceAll.size() - 1;
                }
                int x = 0;
                for (int i = start; i <= end; i++) {
                    playerConfigMap.put(mScreenList[x++],
                            resourceAll.get(i));
                }
            }

            closeAllScreen();
            mPlayerConfigs.clear();
            mPlayerConfigs.putAll(playerConfigMap);
            devicePlayer.setConfigs(mPlayerConfigs);

        }

    }

    /**
     *
     * @return 当前页码
     */
    private int page() {

        // In one-window mode, returns the 1-based rank of the shown slot among the slots that have
        // configs, so empty slots are not counted. Example: configs on slots 0, 3 and 5 with page
        // 6 (slot 5) give 3. If the shown slot has no config, or in multi-window modes, mPage is
        // returned.
        int i = 0;
        if (mScreenNum == 1) {
            int sp = (mPage - 1) % 16;
            int ID = mScreenList[sp];
            for (int i1 : mScreenList) {
                if (mPlayerConfigs.containsKey(i1)) {
                    i++;
                    if (i1 == ID) {
                        return i;
                    }
                }
            }
        }
        return mPage;
    }

    /**
     * 计算播放ID
     *
     * @param ID
     * @return
     */
    private int computePos(int ID) {
        // Same lookup as compute: exact ID to index, or 0 when absent. maxPage uses it to key
        // resourceAll by position.
        for (int i = 0; i < mScreenList.length; i++) {
            if (ID == mScreenList[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     *
     * @return 最大页码数
     */
    private int maxPage() {

        // Page count for the current size. Outside PRE_VIEW it is ceil(configs / windows), at
        // least 1. In PRE_VIEW it starts from resourceAll's size; for four or nine windows with
        // fewer than 16 configs it also counts empty slots below the highest used one, so gaps
        // keep their page. Example: four windows with configs on slots 0 and 5 give 2 + 4 = 6, so
        // ceil(6 / 4) = 2.
        int r = 1;

        int size;

        if (resourceType == PRE_VIEW) {

            if (resourceAll == null) {

                return r;

            }

            size = resourceAll.size();
            // When there are more configs than resources, the missing ones are added to
            // resourceAll under their positions, so this getter also changes resourceAll.
            if (size < mPlayerConfigs.size()) {
                Iterator<Entry<Integer, PlayerConfig>> m3 = mPlayerConfigs
                        .entrySet().iterator();
                Entry<Integer, PlayerConfig> e = null;
                while (m3.hasNext()) {
                    e = m3.next();
                    if (!resourceAll.containsKey(computePos(e.getKey()))) {
                        resourceAll.put(computePos(e.getKey()), e.getValue());
                    }
                }

                size = resourceAll.size();
            }

            // Empty slots above the highest configured slot are not counted, so trailing gaps add
            // no pages.
            if ((mScreenNum == FOUR_SCREEN_MODE || mScreenNum == NINE_SCREEN_MODE)
                    && mPlayerConfigs.size() < 16) {
                List<Integer> emtry = new ArrayList<Integer>();
                int maxConfig = 0;
                for (int i : mScreenList) {
                    if (!mPlayerConfigs.containsKey(i)) {
                        emtry.add(i);
                    } else {
                        if (i > maxConfig) {
                            maxConfig = i;
                        }
                    }
                }

                Iterator<Integer> integerIterator = emtry.iterator();
                while (integerIterator.hasNext()) {
                    if (integerIterator.next() > maxConfig) {
                        integerIterator.remove();
                    }
                }
                size += emtry.size();
            }

        } else {

            size = mPlayerConfigs.size();

        }
        // A size of 0 would give 0 pages, so at least 1 is returned.
        r = (int) Math.ceil(size * 1.0 / mScreenNum);
        if (r <= 0) {
            r = 1;
        }

        return r;

    }

    /**
     * 往上滑页
     */
    private void scrollUpPage() {
        // Moves one page back when swipe paging is allowed or in one-window mode. In one window,
        // an empty slot is skipped by searching back to the nearest slot with a config; if none is
        // found the page goes back to where it was. In PRE_VIEW computeConfig may reload the block
        // first. Multi-window grids reselect window 0 and bind the new page.
        if ((playActionMode & SCREEN_SCROLL_SWITCH_TAG) != 0x00 || (mScreenNum == ONE_SCREEN_MODE)) {
            if (mPage > 1) {
                mPage--;
                int ID;
                switch (mScreenNum) {
                    case ONE_SCREEN_MODE:
                        int mPageBackup = mPage;
                        int p = 1;
                        // computeSixteenPosition ignores its argument in one-window mode, so this
                        // checks the slot of the new mPage.
                        if (!mPlayerConfigs.containsKey(mScreenList[computeSixteenPosition((mPage - 1) % 16)])) {
                            int i = mPage;
                            while (i > 0) {
                                mPage = i;
                                if (mPlayerConfigs
                                        .containsKey(mScreenList[computeSixteenPosition((mPage - 1) % 16)])) {
                                    p = 0;
                                    break;
                                }
                                i--;
                            }
                            int sp = (mPage - 1) % 16;
                            int ID1 = mScreenList[computeSixteenPosition(sp)];
                            if (p == 0) {
                                mChooseScreen.setID((mScreenList[(mPage - 1) % 16]));
                                if (resourceType == PRE_VIEW) {
                                    computeConfig();
                                }
                                requestSingPagePlayer();
                            } else {
                                // mPageBackup already holds the lowered page, so adding 1 returns
                                // to the starting page.
                                mPage = mPageBackup + 1;
                            }
                        } else {
                            ID = mScreenList[computeSixteenPosition((mPage - 1) % 16)];
                            mChooseScreen.setID(ID);
                            if (resourceType == PRE_VIEW) {
                                computeConfig();
                            }
                            requestSingPagePlayer();
                        }
                        break;
                    case FOUR_SCREEN_MODE:
                    case SIXTEEN_SCREEN_MODE:
                    case NINE_SCREEN_MODE:
                        mScreenPosition = 0;
                        // The highlight moves to window 0; the previous window's highlight is
                        // redrawn when view2Screen or a tap runs.
                        mChooseScreen = mScreenCache.get(0);
                        mChooseScreen.showChooseShape(true);
                        if (resourceType == PRE_VIEW) {
                            computeConfig();
                        }
                        requestNowPagePlayer();
                        break;
                }

            }
        }
    }

    /**
     * 往下滑页
     */
    private void scrollDownPage() {
        // Moves one page forward while below maxPage, mirroring scrollUpPage. In one window, an
        // empty slot is skipped by searching forward up to page 16, where p = 17 marks a find;
        // otherwise the page is put back.
        if ((playActionMode & SCREEN_SCROLL_SWITCH_TAG) != 0x00 || (mScreenNum == ONE_SCREEN_MODE)) {
            if (mPage < maxPage()) {
                mPage++;
                int ID;
                switch (mScreenNum) {
                    case ONE_SCREEN_MODE:
                        int mPageBackup = mPage;
                        int p = 0;
                        LogUtil.debugLog(TAG
                                + "##scrollDownPage mPlayerConfigs = %s",
                                mPlayerConfigs);
                        if (!mPlayerConfigs.containsKey(mScreenList[computeSixteenPosition((mPage - 1) % 16)])) {
                            // The search stops at page 16, so slots reached only by wrapping past
                            // 16 are not found here.
                            for (int i = mPage; i <= 16; i++) {
                                mPage = i;
                                LogUtil.debugLog(TAG
                                        + "##scrollDownPage for i = %d", mPage);
                                if (mPlayerConfigs
                                        .containsKey(mScreenList[computeSixteenPosition((mPage - 1) % 16)])) {
                                    p = 17;
                                    LogUtil.debugLog(TAG
                                                    + "##scrollDownPage for has video i = %d",
                                            mPage);
                                    break;
                                }
                            }
                            int sp = (mPage - 1) % 16;
                            int ID1 = mScreenList[computeSixteenPosition(sp)];
                            if (p == 17) {
                                mChooseScreen.setID((mScreenList[(mPage - 1) % 16]));
                                if (resourceType == PRE_VIEW) {
                                    computeConfig();
                                }
                                requestSingPagePlayer();
                            } else {
                                // mPageBackup holds the raised page, so subtracting 1 returns to
                                // the starting page.
                                mPage = mPageBackup - 1;
                            }
                        } else {
                            int sp = (mPage - 1) % 16;
                            ID = mScreenList[computeSixteenPosition(sp)];
                            mChooseScreen.setID(ID);
                            if (resourceType == PRE_VIEW) {
                                computeConfig();
                            }
                            requestSingPagePlayer();
                        }
                        break;
                    case FOUR_SCREEN_MODE:
                    case SIXTEEN_SCREEN_MODE:
                    case NINE_SCREEN_MODE:
                        mScreenPosition = 0;
                        mChooseScreen = mScreenCache.get(0);
                        mChooseScreen.showChooseShape(true);
                        if (resourceType == PRE_VIEW) {
                            computeConfig();
                        }
                        requestNowPagePlayer();
                        break;
                }
            }
        }
    }

    /**
     * Watches every touch before the children get it. A single-finger horizontal swipe longer than
     * 350 px turns the page when the selected window's layout allows paging. When it refuses,
     * single-finger moves pan the zoomed picture instead. Two-finger events go to that layout
     * first and are consumed if it handles them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        VideoLayoutFrameLayout f = null;
        if (mChooseScreen != null) {
            f = mChooseScreen.getVideoLayout();
        }

        boolean iscanPage = true;

        if (f != null) {
            // Without a selected window, paging is allowed.
            iscanPage = f.requestSwitchPage();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mAction = mActionDown;
                lastX = 0;
                lastY = 0;
                moveX = 0;
                moveY = 0;
                sumX = 0;
                sumY = 0;
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                LogUtil.debugLog(TAG + "## lastX = " + lastX);
                LogUtil.debugLog(TAG + "fg## lastY = " + lastY);
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // ACTION_POINTER_2_DOWN is the raw action of a second finger going down. Once it
                // is seen, the release is not a swipe.
                mAction |= mActionPointerDown;
                break;
            case MotionEvent.ACTION_UP:
                // A swipe needs horizontal movement at least as large as vertical movement.
                // Example: three moves of 150 px add up to 450 > 350.
                if (iscanPage && (Math.abs(sumX) >= Math.abs(sumY))
                        && ((mAction & mActionPointerDown) == 0)) {
                    if (Math.abs(sumX) > 350) {
                        LogUtil.debugLog(TAG + "## up sumX = " + sumX
                                + " move = " + moveX + " lastX = " + lastX);
                        // The direction comes from the last movement step, not from the whole
                        // gesture: if the final sample is left of the one before, the next page is
                        // shown.
                        if (moveX < lastX) {
                            // 主屏向左移
                            scrollDownPage();
                        } else if (moveX > lastX) {
                            // 主屏向右移
                            scrollUpPage();
                        }

                        if (listener != null) {
                            LogUtil.debugLog("testallconn9999999999999");
                            listener.reConnectStatus(isCanReConnect());
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Extra fingers reset the sums, so a pinch never adds up to a swipe.
                if (event.getPointerCount() > 1) {

                    lastX = 0;
                    lastY = 0;
                    moveX = 0;
                    moveY = 0;
                    sumX = 0;
                    sumY = 0;
                } else if (event.getPointerCount() == 1) {

                    // The first move after ACTION_DOWN compares against the down position; later
                    // moves compare against the previous sample.
                    if (moveX != 0) {
                        lastX = moveX;
                    }

                    if (moveY != 0) {
                        lastY = moveY;
                    }

                    moveY = (int) event.getY();
                    moveX = (int) event.getX();
                    sumY += Math.abs(moveY - lastY);
                    sumX += Math.abs((moveX - lastX));
                    LogUtil.debugLog(TAG + "## moveX = " + moveX + " moveY = "
                            + moveY + " lastX = " + lastX + " lastY = " + lastY);
                    LogUtil.debugLog(TAG + "## sumX = " + sumX + " sumY = "
                            + sumY);

                    if (!iscanPage && (f != null) && (f.getChildCount() > 0)
                            && (event.getPointerCount() == 1)// 是否是单点
                            && ((mAction & mActionPointerDown) == 0)) {
                        LogUtil.debugLog(TAG + "##scroll start");
                        int scrollX = moveX - lastX;
                        int scrollY = moveY - lastY;

                        sumXS += scrollX;
                        sumYS += scrollY;

                        // Offsets are clamped so the picture moves left by at most the layout's
                        // spare width and up by at most its spare height. The Y offset is sent
                        // negated.
                        if (sumXS > 0) {
                            sumXS = 0;
                        }

                        if (Math.abs(sumXS) > f.getmComputeLessWidth()) {
                            sumXS = -f.getmComputeLessWidth();
                        }

                        if (sumYS < 0) {
                            sumYS = 0;
                        }

                        if (sumYS > f.getmComputeLessHeight()) {
                            sumYS = f.getmComputeLessHeight();
                        }

                        // Posted so the window's measured size is read after layout; the picture
                        // size comes from DevicePlayer's config for the selected slot.
                        mChooseScreen.getVideoLayout().post(new Runnable() {
                            @Override
                            public void run() {
                                int width = mChooseScreen.getVideoLayout().getMeasuredWidth();

                                int height = mChooseScreen.getVideoLayout().getMeasuredHeight();

                                int glWidth = devicePlayer.getConfig(mScreenList[computeSixteenPosition(mScreenPosition)]).getWidth();

                                int glHeight = devicePlayer.getConfig(mScreenList[computeSixteenPosition(mScreenPosition)]).getHeight();
                                // 画面大于窗口时才移动
                                if (glWidth - width > 5 || glHeight - height > 5) {
                                    devicePlayer.changedScreenXY(mScreenList[computeSixteenPosition(mScreenPosition)], sumXS, -sumYS);
                                }

                            }

                        });

                    }

                }
                break;
        }
        // Multi-finger events reach the selected window's layout first, so its zoom handling can
        // consume them before the grid sees them.
        if (event.getPointerCount() > 1) {
            // 多点
            if (mChooseScreen != null) {
                if (f != null) {
                    if (f.dispatchTouchEvent(event)) {
                        return true;
                    }
                }

            }
        }

        return super.dispatchTouchEvent(event);
    }


    /**
     * Applies new local credentials to every config of the same device as the given slot, not only
     * to that slot, then backs up, saves and hands the map to DevicePlayer. An empty account or
     * password, or a slot without a config, changes nothing.
     */
    public void changedAccountPassword(int ID, String account, String password) {

        if ((!TextUtils.isEmpty(account)) && (!TextUtils.isEmpty(password))
                && mPlayerConfigs.containsKey(ID)) {
            PlayerConfig pc = mPlayerConfigs.get(ID);
            if (pc != null) {
                Iterator<Entry<Integer, PlayerConfig>> p = mPlayerConfigs
                        .entrySet().iterator();
                Entry<Integer, PlayerConfig> e = null;
                while (p.hasNext()) {
                    e = p.next();
                    if (pc.getDeviceId().equals(e.getValue().getDeviceId())) {
                        e.getValue().setLocalName(account);
                        e.getValue().setLocalPwd(password);
                    }
                }
                mPlayerConfigsBackup.clear();
                mPlayerConfigsBackup.putAll(mPlayerConfigs);
                saveLocalContentData();
                devicePlayer.setConfigs(mPlayerConfigs);
            }
        }
    }

    /**
     * Removes a device from the database cache and from every slot that plays it, freeing those
     * players and saving the shorter list. Runs only with a non-empty ID and SAVE_LOCALE_DATA.
     */
    private void delCacheData(String deviceId) {
        //解绑设备时清除缓存
        if (!TextUtils.isEmpty(deviceId)) {
            if ((playActionMode & SAVE_LOCALE_DATA) != 0x00) {

                // The database cache is cleared even when no slot currently shows the device.
                DBUtils.getInstance().deleteDeviceCacheUnbind(deviceId);

                List<Integer> keys = new ArrayList<Integer>();

                // Keys are collected first and removed afterwards so that the map is not changed
                // while it is being iterated.
                Iterator<Entry<Integer, PlayerConfig>> m = mPlayerConfigs.entrySet().iterator();

                Entry<Integer, PlayerConfig> e = null;

                while (m.hasNext()) {
                    e = m.next();
                    if (e.getValue() != null && deviceId.equals(e.getValue().getDeviceId())) {
                        keys.add(e.getKey());
                    }
                }

                // 删除数据+释放资源
                if (keys.size() > 0) {
                    for (Integer i : keys) {
                        removePlayerContentBackup(i);
                        mPlayerConfigs.remove(i);
                        devicePlayer.delResourse(i);
                    }
                    saveLocalContentData();
                }

            }
        }
    }

    /**
     * 保存数据到本地
     */
    private void saveLocalContentData() {
        // Persists content only without a device and with SAVE_LOCALE_DATA. For logged-in users
        // resourceAll is also written to the database on a new thread, keyed by the cached user
        // name. The slot configs are then stored as JSON in preferences.
        if (info == null && (playActionMode & SAVE_LOCALE_DATA) != 0x00) {
            // Writing the marker first makes checkVersion keep the saved lists from now on.
            StringCache.getInstance().addCache(CHANGE_PLAY_RULE,CHANGE_PLAY_RULE);

            if(StringCache.getInstance().getBooleanPreference("islogin")) {
                // 保存到数据库
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread reads resourceAll when it runs, not a copy taken at the call.
                        DBUtils.getInstance().insertDeviceCaches(resourceAll, StringCache.getInstance().queryCache("user_name", ""));
                    }
                }).start();

            }
            String data = playerList2String(mPlayerConfigs);
            LogUtil.debugLog(TAG
                    + "##saveLocalContentData save data = %s", data);

            if (!TextUtils.isEmpty(data)) {
                savePlayerListString(data);
            }
        }
    }

    /**
     * When the stored marker is missing or different, the saved lists of the current user for
     * resource types 1 and 2 (PRE_VIEW and PLAY_BACK) are cleared. Other resource types keep their
     * lists.
     */
    private void checkVersion() {


        String tag = StringCache.getInstance().queryCache(CHANGE_PLAY_RULE, "");

        //版本改动就使得当前缓存全部无效
        if(!CHANGE_PLAY_RULE.equals(tag)){

            SharedPreferences sp;
            // i runs from 1 to 2, matching the resourceType part of the preferences file name used
            // by savePlayerListString.
            for(int i = 1;i<3;i++ ) {
                sp = ctx.getSharedPreferences(PLAYER_LIST_KEY + i + StringCache.getInstance().queryCache("user_name", ""),
                        Context.MODE_PRIVATE);
                sp.edit().clear().commit();
            }
        }

    }

    /**
     * 读取本地数据
     */
    private void readLocalContentData() {
        // Loads saved content when SAVE_LOCALE_DATA is set. Preferences are read synchronously
        // into mPlayerConfigs. For logged-in users, the database copy of resourceAll is read on a
        // new thread and applied on the main thread through post.
        if ((playActionMode & SAVE_LOCALE_DATA) != 0x00) {

            checkVersion();
            if(StringCache.getInstance().getBooleanPreference("islogin")) {
                // 读取数据库缓存
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Map<Integer, PlayerConfig> resource = DBUtils.getInstance().queryDeviceCache(StringCache.getInstance().queryCache("user_name", ""));
                        // Applying the result through post keeps resourceAll and the listener on
                        // the main thread; a null result leaves resourceAll unchanged but still
                        // refreshes the page numbers.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (resource != null) {
                                    resourceAll.clear();
                                    resourceAll.putAll(resource);
                                }
                                if (listener != null) {
                                    listener.page(page(), maxPage());
                                }
                            }
                        });

                    }
                }).start();

            }

            // The file name depends on resourceType, so each mode reads its own saved list.
            String data = readPlayerListString();
            if (!TextUtils.isEmpty(data)) {
                Map<Integer, PlayerConfig> da = new HashMap<Integer, PlayerConfig>();
                da.putAll(PlayerConfig.parase(data));
                LogUtil.debugLog(TAG
                        + "##readLocalContentData local data = " + da.toString());
                if (da.size() > 0) {
                    // Saved entries are merged over the current map; slots missing from the saved
                    // data keep their configs.
                    mPlayerConfigs.putAll(da);
                }
            }
            Iterator<Entry<Integer, PlayerConfig>> m1 = mPlayerConfigs.entrySet().iterator();
            Entry<Integer, PlayerConfig> e = null;
            while (m1.hasNext()) {
                e = m1.next();
                // A stored tMode of -1 gives channel 0, the same rule ChooseItem2PlayerConfig
                // uses. Each config also gets a backup item with only its device ID and channel
                // mode.
                if (e.getValue().gettMode() == -1) {
                    e.getValue().setChannel(e.getValue().gettMode() + 1);
                } else {
                    e.getValue().setChannel(e.getValue().gettMode());
                }
                //用于产生默认重连直播
                ChooseItem chooseItem = new ChooseItem();
                EqupInfo equpInfo = new EqupInfo();
                equpInfo.setEqupId(e.getValue().getDeviceId());
                chooseItem.setInfo(equpInfo);
                chooseItem.setMode(e.getValue().gettMode());
                playerContentBackup.add(chooseItem);
            }

            devicePlayer.setConfigs(mPlayerConfigs);

            if (listener != null) {
                listener.reConnectStatus(mPlayerConfigs.size() > 0);
                listener.page(page(), maxPage());
            }
        }
    }

    /**
     * 把配置组转换成字符串
     *
     * @param c
     * @return
     */
    private String playerList2String(Map<Integer, PlayerConfig> c) {
        // Serializes configs as {"playerlist": [...]} with one createJSONStr entry per slot key
        // and commas only between entries. An empty map gives {"playerlist": []}, which is still
        // saved; null gives an empty string, which is not.
        if (c == null) {
            return "";
        }

        String startStr = "{\"playerlist\": [";

        String endStr = "]}";

        StringBuilder result = new StringBuilder();

        result.append(startStr);

        Iterator<Entry<Integer, PlayerConfig>> m = c.entrySet().iterator();
        int i = 0;
        PlayerConfig pc = null;
        Entry<Integer, PlayerConfig> e = null;
        while (m.hasNext()) {
            e = m.next();
            pc = e.getValue();
            i++;
            result.append(pc.createJSONStr(e.getKey()));
            if (i < c.size()) {
                result.append(",");
            }
        }

        result.append(endStr);

        LogUtil.debugLog(TAG + "##playerList2String result = %s",
                result.toString());

        return result.toString();
    }

    /**
     * @return 是否可连接
     */
    public boolean isCanconn() {
        // True when any slot has a config, on any page.
        return mPlayerConfigs.size() > 0;
    }

    /**
     * 将string保存到本地
     *
     * @param value
     */
    private void savePlayerListString(String value) {
        // Stored in a preferences file per resource type and user name using apply(), so the write
        // to disk happens in the background. Empty values are not written.
        if (!TextUtils.isEmpty(value)) {
            LogUtil.debugLog(TAG
                    + "##savePlayerListString value = " + value);
            SharedPreferences sp = ctx.getSharedPreferences(
                    PLAYER_LIST_KEY + resourceType+StringCache.getInstance().queryCache("user_name", ""), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(PLAYER_LIST_KEY, value);
            ed.apply();
        }

    }

    /**
     * 从本地读取String
     *
     * @return
     */
    public String readPlayerListString() {
        // Reads the same file savePlayerListString writes, so resourceType must be set before
        // reading. An empty string means nothing was saved.
        SharedPreferences sp = ctx.getSharedPreferences(
                PLAYER_LIST_KEY + resourceType+StringCache.getInstance().queryCache("user_name", ""), Context.MODE_PRIVATE);
        return sp.getString(PLAYER_LIST_KEY, "");
    }


    /**
     * 直连码流切换
     *
     * @param ID
     * @param stream
     */
    private void directChangeStream(int ID,int stream){
        // Switches a direct slot's stream by closing its player, updating both this view's and
        // DevicePlayer's config, and reconnecting. Nothing happens when the value is unchanged or
        // this view has no config. The window that is cleared is the selected one.
        PlayerConfig config = mPlayerConfigs
                .get(ID);
        PlayerConfig conf = devicePlayer.getConfig(ID);
        if (config != null && (conf.getStream() != stream)) {
            devicePlayer.closePlayer(ID);
            config.setStream(stream);
            conf.setStream(stream);
            mChooseScreen.reset();

            reConnect(ID);

        }

    }

    /**
     * 直连码流切换
     *
     * @param localcongfig
     *            码流
     */
    @Override
    public void directChangeStream(int localcongfig) {
        // Stream switch for the selected window, done only while its slot is playing, using the
        // same close, update and reconnect steps.
        if (isChoosePlaying()) {
            PlayerConfig config = mPlayerConfigs
                    .get(mScreenList[computeSixteenPosition(mChooseScreen
                            .getId())]);
            PlayerConfig conf = devicePlayer.getConfig(mScreenList[computeSixteenPosition(mChooseScreen
                            .getId())]);
            if (config != null && (conf.getStream() != localcongfig)) {

                int ID = mScreenList[computeSixteenPosition(mChooseScreen
                        .getId())];

                devicePlayer.closePlayer(mScreenList[computeSixteenPosition(mChooseScreen
                        .getId())]);
                config.setStream(localcongfig);
                conf.setStream(localcongfig);
                mChooseScreen.reset();
                LogUtil.debugLog(
                        TAG
                                + "##closeChooseScreen chooseID = %d,computeID = %d",
                        mScreenList[computeSixteenPosition(mChooseScreen
                                .getId())],
                        mScreenList[computeSixteenPosition(mScreenPosition)]);
                LogUtil.debugLog(
                        "DevicePlayer##createPlayer create player config  localconfig = %d , ID = %d",
                        localcongfig, ID);
                reConnect(ID);

            }
        }
    }

    /**
     * computeScreenPosition maps every slot to some window index, for example slot 9 to window 1
     * with four windows, whether or not that slot is on the current page.
     */
    public void setScreenStream(int ID, int stream) {
        PlayerScreen ps = mScreenCache.get(computeScreenPosition(ID));
        if (ps != null) {
            ps.setStreamText(stream);
        }
    }

    /**
     * 设置底层直播，只改变帧率
     */
    public void changedStream(int stream) {

        // Unlike directChangeStream, the player is not closed here; the change goes through
        // DevicePlayer.changedStream.
        devicePlayer.changedStream(mScreenList[computeSixteenPosition(mScreenPosition)], stream);

    }

    /**
     * 设置底层抓拍
     */
    public boolean takePhoto() {

        return devicePlayer.takePhoto(mScreenList[computeSixteenPosition(mScreenPosition)]);

    }

    /**
     * 录制底层
     */
    public boolean isRecording() {

        return devicePlayer.isRecording(mScreenList[computeSixteenPosition(mScreenPosition)]);

    }

    /**
     * A return value of 0 from DevicePlayer.actionRecord shows the recording icon and a start
     * message; any other value hides the icon.
     */
    public int recordAction() {

        int r = devicePlayer.actionRecord(mScreenList[computeSixteenPosition(mScreenPosition)]);
        LogUtil.debugLog(TAG
                + "##recordAction result = " + r);
        if (r == 0) {
            mChooseScreen.showRecordingImg(true);
            Toast.makeText(ctx, getResources()
                    .getString(R.string.beginRecord), Toast.LENGTH_SHORT).show();
        } else {
            mChooseScreen.showRecordingImg(false);
        }
        return r;

    }

    /**
     * Closes native playback for the numbers 1 to 16 through the JNI call, with an empty string as
     * second argument. Windows and DevicePlayer state are left untouched.
     */
    public void closeAll() {
        for (int i = 0; i < 16; i++) {
            NativeMediaPlayer.JniCloseVideoPlay((i + 1), "");
        }

    }

    public int voiceAction() {

        return devicePlayer.voiceAction(mScreenList[computeSixteenPosition(mScreenPosition)]);
    }

    /**
     * 开启对讲
     *
     * @return
     */
    public int talkClick() {
        return devicePlayer.voiceTalkAction(mScreenList[computeSixteenPosition(mScreenPosition)]);
    }

    /**
     * 关闭对讲
     */
    public void closeTalk() {
        devicePlayer.closeTalk();
    }

    /**
     * 清除所有缓存
     */
    public void clearResource() {

        // Full teardown: closes all players and windows, clears DevicePlayer, and empties the
        // config and resource maps. Saved data in preferences and in the database is kept.
        closeAllScreen();
        if (devicePlayer != null) {
            devicePlayer.clear();
        }

        if (mPlayerConfigs != null) {
            mPlayerConfigs.clear();
        }
        if (resourceAll != null) {
            resourceAll.clear();
        }

    }
}
