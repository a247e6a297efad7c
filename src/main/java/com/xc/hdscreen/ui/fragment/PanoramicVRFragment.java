/*
 * Plays one camera's live stream onto an OpenGL surface and lets the user switch panoramic view
 * modes, record, capture, toggle audio and hold to talk. Playback moves forward through messages
 * on one Handler. STARTVIDEO requests stream info, and a 7827 reply of type stream_info with code
 * 0 creates the native player and sends a play command. The first 7826 frame size then builds the
 * renderer and attaches the surface. The device comes either from an EqupInfo argument (info) or
 * from a ChooseItem returned by the add-device screen, and commands prefer info. The flags
 * isConnecting, isPlayer, isRecording and isVoice are shared by clicks, native replies and the
 * teardown paths.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.opengles.GLFrameRenderer;
import com.android.opengles.GLFrameSurface;
import com.fh.lib.FHSDK;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.FrameSize;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.ui.activity.AddDevicePlayActivity;
import com.xc.hdscreen.ui.activity.LoginActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.SNLoginActivity;
import com.xc.hdscreen.ui.dialog.TalkPopupWindow;
import com.xc.hdscreen.ui.player.DevicePlayer;
import com.xc.hdscreen.ui.views.ChangedDeviceAccoutInfoDialog;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.JniRequestUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ThreadPoolUtils;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the view-mode, record, mute, capture, carousel and close buttons. It also
 * serves the account dialog's complete button, because the dialog is given this fragment as its
 * listener.
 */
public class PanoramicVRFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Stays null until initSurfaceView runs on the first 7826 frame size. The mode buttons that
     * change displayMode or eyeMode check isPlayer first, and isPlayer turns true only after this
     * renderer is built.
     */
    public GLFrameRenderer mFrameRender;
    private LinearLayout topHang, sideHang, status, vrPlayview, bottomView;
    private FrameLayout surfaceParent;
    private ImageView thang1, thang2, thang3, thang4, thang5, thang6;
    private ImageView shang1, shang2, playDevice;
    private ImageView status1, status2, playStatusImg, leftImgArrow, rightAmgArrow;
    private TextView videoVr, screenVr, muteVr, closeVr, carouselVr, vrdeviceName;
    private TitleView vrTitle;
    private Context context;
    private ProgressBar vrprogress;
    /**
     * A single LayoutParams object taken from videoVr and handed to every bottom button, so one
     * width assignment in setBottomNum sizes them all alike.
     */
    private ViewGroup.LayoutParams lp;
    /**
     * The full display size read in onCreateView. Only width is used, to split the bottom bar into
     * equal slots.
     */
    private int width, height;
    private GLFrameSurface glSurface;
    private GLPlayView video;
    private NativeMediaPlayer nativePlayer;
    /**
     * Built on the creating thread's Looper in initView, which is the UI thread here. Worker
     * threads post their restarts and the talk timer its ticks back through it, so handleMessage
     * can touch views directly.
     */
    private MyHandler handler;
    private TalkPopupWindow talkPopupWindow;
    /**
     * Created on the first account error (code 402 or 6) and reused after that. Its complete
     * button is routed to onClick under R.id.complete.
     */
    private ChangedDeviceAccoutInfoDialog changedDeviceAccountDialog;

    /**
     * currSelect is the active view mode. thang2 maps to 1, thang1 to 2, thang3 to 6 map to 3 to
     * 6, shang1 to 7 and shang2 to 8. nitialState is 2 while a top-row mode is active and 1 while
     * a side-row mode is active; status1 and status2 read it to decide whether switching rows must
     * also switch the mode.
     */
    private int nitialState = 1, currSelect = 1;
    private ChooseItem chooseItem = null;
    private boolean isconnecting = false;
    /**
     * Window id passed as the player id to the native play, audio, record and talk calls, and to
     * the account dialog.
     */
    private int playerId = 1;
    private String streamType = "sub";

    private int currModle = 1;
    private DAO dao;
    private String dpath = "";
    private String orginStreamName = "";
    private String userName = "";
    /**
     * Time of the last recording start in milliseconds, used to ignore a new start that comes
     * within 1000 ms of the previous one.
     */
    private long lastTime = 0;
    /**
     * Measured size of surfaceParent, refreshed on every global layout. It is handed to the
     * renderer and stored in StringCache for captures and recordings.
     */
    private int Width = 0, Height = 0;
    private TextView talkImg;
    /**
     * The voice-talk audio format sent by openTalk in cmd_start_voice_talk: 8-bit samples, one
     * channel, 8000 Hz, encode type 1.
     */
    private static final int BitWidth = 8;
    private static final int ChannelNum = 1;

    private static final int SampleRate = 8000;
    /**
     * The what code of the message that starts the connect sequence in MyHandler.
     */
    private static final int STARTVIDEO = 12714;
    private static final int EAudioEcodeType = 1;

    /**
     * Set from the "sndevice" argument. When non-null the fragment works in single-device mode:
     * back finishes the host, account errors finish it, and commands use this device rather than
     * chooseItem.
     */
    private EqupInfo info;

    /**
     * Builds the views and then waits for the user if there are no arguments. When an EqupInfo
     * arrives as "sndevice", it changes the title to back and switch buttons and queues STARTVIDEO
     * for that device.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vr_layout, null);
        // The whole display size, not the fragment's size. setBottomNum later divides width by 5
        // or 6.
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        vrTitle = v.findViewById(R.id.vr_title);
        vrTitle.setTitle(R.string.vr);
        vrTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        // The default left button opens the MainActivity menu. The single-device branch below
        // replaces it with a back button.
        vrTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac = getActivity();
                if (ac != null && ac instanceof MainActivity) {
                    MainActivity main = (MainActivity) ac;
                    main.openMenu();
                }

            }
        });
        // context must be set before initView, because the DAO built there takes it.
        context = getActivity();
        initView(v);
        initOnTouch();
        // Width and Height stay 0 until the first layout pass. They are read by initSurfaceView
        // only after a frame size has arrived, which is well after layout.
        ViewTreeObserver videoScreen = surfaceParent.getViewTreeObserver();
        videoScreen.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Width = surfaceParent.getWidth();
                Height = surfaceParent.getHeight();
            }
        });
        // Starting state: top row shown with thang2 highlighted, which matches currSelect 1.
        // status1 is highlighted and nitialState is 2 to mark the top row as active.
        sideHang.setVisibility(View.GONE);
        rightAmgArrow.setVisibility(View.GONE);
        topHang.setVisibility(View.VISIBLE);
        leftImgArrow.setVisibility(View.VISIBLE);
        setClickMode(2);
        nitialState = 2;
        setClickMode(9);
        Bundle args = getArguments();
        if (args != null) {
            info = (EqupInfo) args.getSerializable("sndevice");
            if (info != null) {
                vrTitle.setTitle(info.getEqupId());
                playDevice.setImageResource(R.drawable.icon_play);
                vrTitle.setTitleLeftDrawable(R.drawable.icon_back_3x);
                // In single-device mode the back arrow finishes the host, but only when that host
                // is an SNLoginActivity.
                vrTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity ac = getActivity();
                        if (ac != null && ac instanceof SNLoginActivity) {
                            ac.finish();
                        }

                    }
                });
                vrTitle.setRightImg(R.drawable.icon_switch_3x);
                // The switch icon resets the grid position, screen count, page and config entries
                // in StringCache, then shows the host's fragment tagged play_back_fg_tag.
                vrTitle.setRightOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity ac = getActivity();
                        if (ac != null && ac instanceof SNLoginActivity) {
                            StringCache.getInstance().saveBusinessDate("mScreenPosition", -1);
                            StringCache.getInstance().saveBusinessDate("mscreenNum", -1);
                            StringCache.getInstance().saveBusinessDate("mpage", -1);
                            StringCache.getInstance().saveBusinessDate("configsplay", null);
                            ((SNLoginActivity) ac).showFg("play_back_fg_tag");
                        }
                    }
                });
                // chooseItem wraps the same EqupInfo, so code that reads chooseItem.getInfo(),
                // such as onHide and the stream_info reply, sees this device. sendMessage only
                // queues the message, so STARTVIDEO runs after onCreateView has returned the
                // finished view.
                final Message m = new Message();
                m.what = STARTVIDEO;
                m.obj = info;
                chooseItem = new ChooseItem();
                chooseItem.setInfo(info);
                vrdeviceName.setText(info.getDeviceName());
                handler.sendMessage(m);

            }
        }

        return v;
    }

    @Override
    public boolean shouldScreenChangeListener() {
        return false;
    }

    /**
     * Looks up every view and wires all click targets to this fragment. The handler has to exist
     * before NativeMediaPlayer, which is built with it.
     */
    private void initView(View v) {
        dao = new DAO(context);
        handler = new MyHandler(Looper.myLooper());
        // The native player object is built with the handler, and the native reply codes handled
        // in MyHandler are expected to arrive there. onShow builds it again with the same handler.
        nativePlayer = new NativeMediaPlayer(handler);
        playDevice = v.findViewById(R.id.playDevice);
        vrprogress = v.findViewById(R.id.vrprogress);
        surfaceParent = v.findViewById(R.id.surfaceParent);
        vrdeviceName = v.findViewById(R.id.vrdeviceName);
        playStatusImg = v.findViewById(R.id.play_status_img);
        thang1 = v.findViewById(R.id.thang1);
        thang2 = v.findViewById(R.id.thang2);
        thang3 = v.findViewById(R.id.thang3);
        thang4 = v.findViewById(R.id.thang4);
        thang5 = v.findViewById(R.id.thang5);
        thang6 = v.findViewById(R.id.thang6);
        topHang = v.findViewById(R.id.top_hang);
        shang1 = v.findViewById(R.id.shang1);
        shang2 = v.findViewById(R.id.shang2);
        sideHang = v.findViewById(R.id.side_hang);
        status1 = v.findViewById(R.id.status1);
        leftImgArrow = v.findViewById(R.id.left_img_arrow);
        status2 = v.findViewById(R.id.status2);
        rightAmgArrow = v.findViewById(R.id.right_img_arrow);
        status = v.findViewById(R.id.status);
        videoVr = v.findViewById(R.id.video_vr);
        screenVr = v.findViewById(R.id.screen_vr);
        muteVr = v.findViewById(R.id.mute_vr);
        closeVr = v.findViewById(R.id.close_vr);
        carouselVr = v.findViewById(R.id.carousel_vr);
        vrPlayview = v.findViewById(R.id.vr_playview);
        bottomView = v.findViewById(R.id.bottom_view);
        talkImg = v.findViewById(R.id.talk_vr);
        // Called here because width is already known from onCreateView. isCarousel is still false,
        // so the bar starts with five slots.
        setBottomNum();
        playDevice.setOnClickListener(this);
        thang1.setOnClickListener(this);
        thang2.setOnClickListener(this);
        thang3.setOnClickListener(this);
        thang4.setOnClickListener(this);
        thang5.setOnClickListener(this);
        thang6.setOnClickListener(this);
        shang1.setOnClickListener(this);
        shang2.setOnClickListener(this);
        status1.setOnClickListener(this);
        status2.setOnClickListener(this);
        videoVr.setOnClickListener(this);
        screenVr.setOnClickListener(this);
        muteVr.setOnClickListener(this);
        closeVr.setOnClickListener(this);
        carouselVr.setOnClickListener(this);

    }

    /**
     * Push to talk: holding the talk button opens voice talk and a popup with a running timer, and
     * lifting the finger closes talk and restores the earlier listening state.
     */
    private void initOnTouch() {
        talkImg.setOnTouchListener(new View.OnTouchListener() {
            float downY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogUtil.e("VR==motionEvent==", motionEvent.toString());
                // The parent and grandparent are asked not to intercept, so that a long hold or a
                // slight drag still delivers ACTION_UP to this view instead of being taken by a
                // scrolling parent.
                talkImg.getParent().requestDisallowInterceptTouchEvent(true);
                talkImg.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                // The popup is created on the first touch. context is the host activity assigned
                // in onCreateView, hence the cast.
                if (talkPopupWindow == null) {
                    talkPopupWindow = new TalkPopupWindow((Activity) context);
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // With nothing connecting or playing, the press is consumed but no popup,
                        // timer or talk request is started.
                        if ((!isConnecting && !isPlayer)) {
                            return true;
                        }

                        // Starts a fresh timer from zero. The previous timerRunnable was removed
                        // on the last ACTION_UP.
                        countTimer(true);
                        if (talkPopupWindow != null && !talkPopupWindow.isShowing()) {
                            talkPopupWindow.showAtLocation(surfaceParent, Gravity.CENTER, 0, 0);
                        }
                        talkPopupWindow.setTalkImage(R.drawable.voice);
                        talkPopupWindow.setTalkTip(getString(R.string.talk_tip_tx));
                        talkImg.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.talk_press), null, null);
                        downY = motionEvent.getY();
                        openTalk();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (talkPopupWindow != null && talkPopupWindow.isShowing()) {
                            talkPopupWindow.dismiss();
                        }
                        talkImg.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.talk), null, null);
                        countTimer(false);
                        // The timer runnable reposts itself every second, so removing its
                        // callbacks here is what stops it. countTimer(false) starts nothing.
                        handler.removeCallbacks(timerRunnable);
                        downY = 0;
                        // Same idle check as on press. If the stream stopped while the button was
                        // held, no closeTalk requests are sent.
                        if ((!isConnecting && !isPlayer)) {
                            return true;
                        }
                        closeTalk();
                        break;

                }

                // Returning true for every action keeps this view as the target of the whole
                // gesture, so ACTION_UP comes back here.
                return true;
            }
        });
    }

    /**
     * The timer currently ticking on the handler. It is replaced on each press, and ACTION_UP
     * removes it.
     */
    private Runnable timerRunnable;

    /**
     * 开始时启动对讲时长的计时显示
     *
     * @param startTalk true 开始计时
     */
    private void countTimer(boolean startTalk) {

        // One-element arrays give the anonymous Runnable mutable state while the captured
        // variables stay final. The first tick shows formatTime(0), then 1000 and 2000 ms one
        // second apart, and so on.
        final long[] timer = {0};
        final String[] timeStr = {""};
        if (startTalk) {
            timerRunnable = new Runnable() {
                @Override
                public void run() {

                    timeStr[0] = FileUtil.formatTime(timer[0]);
                    if (talkPopupWindow != null) {
                        talkPopupWindow.setTalkTime(timeStr[0]);
                    }
                    timer[0] = timer[0] + 1000;

                    // Reposts itself every 1000 ms until ACTION_UP calls removeCallbacks with this
                    // runnable.
                    handler.postDelayed(this, 1000);
                }
            };
            handler.postDelayed(timerRunnable, 0);
        }

    }

    /**
     * Runs every step of the connect, play and teardown sequence on the UI thread, dispatched on
     * msg.what.
     */
    class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Shows the progress bar in place of the play button and resets the highlights and
                // the top row. msg.obj is not read here, because startgetStreamInfo takes the
                // device from info or chooseItem.
                case STARTVIDEO: {
                    playDevice.setVisibility(View.GONE);
                    vrprogress.setVisibility(View.VISIBLE);
                    setClickMode(2);
                    setClickMode(9);
                    sideHang.setVisibility(View.GONE);
                    rightAmgArrow.setVisibility(View.GONE);
                    topHang.setVisibility(View.VISIBLE);
                    leftImgArrow.setVisibility(View.VISIBLE);
                    startgetStreamInfo(0);
                }
                break;
                // When a session exists, it is closed and restarted. The worker thread waits 500
                // ms and then posts STARTVIDEO back, so the restart itself runs on the handler
                // thread.
                case DevicePlayer.RECONNECT_JNI_MSG_TAG:
                    if (isConnecting || isPlayer) {
                        closePlayer(playerId);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Message msg = new Message();
                                msg.what = STARTVIDEO;
                                msg.obj = chooseItem;
                                handler.sendMessage(msg);
                            }
                        }).start();

                    }
                    break;
                // A native reply carried as a JniResponseBean. Error codes are checked first and
                // return early; any other code goes on to the dispatch on the bean's type below.
                case 7827: {
                    JniResponseBean jnibean = (JniResponseBean) msg.obj;
                    System.out.println("JNIRESPONSECODE............................." + jnibean.getType());
                    if (jnibean != null) {
                        switch (jnibean.getResponseCode()) {
                            // These codes tear the session down and restart it after 500 ms, the
                            // same way RECONNECT does. If nothing is connecting or playing, the
                            // message is simply dropped by the return.
                            case 500:
                            case 505:
                            case 515:
                            case 516:
                            case 517:
                            case 518:
                            case 519:
                            case 520:
                            case 600:
                            case 601:
                            case 602:
                            case 603:
                            case 604:
                                if (isConnecting || isPlayer) {
                                    closePlayer(playerId);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            Message msg = new Message();
                                            msg.what = STARTVIDEO;
                                            msg.obj = chooseItem;
                                            handler.sendMessage(msg);

                                        }
                                    }).start();

                                }
                                return;
                            // Code 415 closes the player with no restart.
                            case 415:
                                closePlayer(playerId);
                                return;
                        }
                    }
                    // Play-progress replies: when percent is non-zero, the connection type is
                    // stored in currentConn, which the p2p_status branch compares with 6.
                    if ("live_playing_percent".equals(jnibean.getType()) || "record_playing_percent"
                            .equals(jnibean.getType())) {
                        if (jnibean.getPercent() != 0) {
                            LogUtil.debugLog("jni method code  play success find channel1 22    ");
                            if (jnibean.getConnType() == 0 || jnibean.getConnType() == 1) {
                                context.getString(R.string.local_conn);
                            } else if (jnibean.getConnType() == 4) {
                                context.getString(R.string.p2p_conn);
                            } else if (jnibean.getConnType() == 3) {
                                context.getString(R.string.upnp_conn);
                            } else if (jnibean.getConnType() == 6) {
                                context.getString(R.string.relay_conn);
                            } else {
                                context.getString(R.string.local_conn);
                            }
                            currentConn = jnibean.getConnType();
                        }
                    } else if ("p2p_status".equals(jnibean.getType())) {
                        if (currentConn == 6) {
                            LogUtil.debugLog("jni method code  play success playerid is %d", playerId);
                            Map<String, Object> reqclose = new HashMap<String, Object>();
                            reqclose.put("cmd", "cmd_stop_live_video");
                            reqclose.put("device_id", chooseItem.getInfo().getEqupId());
                            reqclose.put("channel_id", 0);
                            reqclose.put("dev_username", chooseItem.getInfo().getLocalUser());
                            reqclose.put("dev_passwd", chooseItem.getInfo().getLocalPwd());

                            Map<String, Object> reqreopen = new HashMap<String, Object>();
                            reqreopen.put("cmd", "cmd_play_live_video");
                            reqreopen.put("device_id", chooseItem.getInfo().getEqupId());
                            reqreopen.put("channel_id", 0);
                            reqreopen.put("stream_id", 0);
                            reqreopen.put("dev_username", chooseItem.getInfo().getLocalUser());
                            reqreopen.put("dev_passwd", chooseItem.getInfo().getLocalPwd());
                            NativeMediaPlayer.JniVideoStreamExchange(playerId, JniRequestUtils
                                    .getRequestToJni(reqclose), JniRequestUtils.getRequestToJni(reqreopen));
                        }
                    } else if (jnibean.getType().equals("session_status")) {
                        if (jnibean.getResponseCode() == 0) {
                            startgetStreamInfo(0);
                        } else if (jnibean.getResponseCode() == 402 || jnibean.getResponseCode() == 6) {
                            onHide();
                            // In single-device mode there is no dialog. The host activity is
                            // finished after the toast.
                            if (info != null) {
                                ToastUtils.ToastMessage(getActivity(), getString(R.string.username_error));
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                                return;
                            }
                            // Reaching this point means info is null, since that case returned
                            // above, so the dialog title and device id come from chooseItem. A
                            // dialog that is already showing is left as it is.
                            if (changedDeviceAccountDialog == null) {
                                changedDeviceAccountDialog = new ChangedDeviceAccoutInfoDialog(getActivity());
                                changedDeviceAccountDialog.setCompleteOnClickListener(PanoramicVRFragment.this);
                            }
                            if (!changedDeviceAccountDialog.isShowing()) {
                                changedDeviceAccountDialog.setID(playerId);
                                if (info != null) {
                                    changedDeviceAccountDialog.setTitle(getString(R.string
                                            .changed_account_dialog, info.getDeviceName(), info
                                            .getEqupId()));
                                    changedDeviceAccountDialog.setDeviceId(info.getEqupId());
                                } else if (chooseItem != null) {
                                    changedDeviceAccountDialog.setTitle(getString(R.string
                                            .changed_account_dialog, chooseItem.getInfo()
                                            .getDeviceName(), chooseItem.getInfo().getEqupId()));
                                    changedDeviceAccountDialog.setDeviceId(chooseItem.getInfo().getEqupId());

                                }
                                changedDeviceAccountDialog.show();
                            }
                        } else {
                            closePlayer(playerId);
                        }
                    } else if (jnibean.getType().equals("stream_info")) {
                        if (jnibean.getResponseCode() == 0) {
                            if (chooseItem != null) {
                                createVidePlayer(chooseItem.getInfo().getEqupId(), 0, 0);
                            }
                        } else if (jnibean.getResponseCode() == 402 || jnibean.getResponseCode() == 6) {
                            onHide();
                            if (info != null) {
                                ToastUtils.ToastMessage(getActivity(), getString(R.string.username_error));
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                                return;
                            }
                            if (changedDeviceAccountDialog == null) {
                                changedDeviceAccountDialog = new ChangedDeviceAccoutInfoDialog(getActivity());
                                changedDeviceAccountDialog.setCompleteOnClickListener(PanoramicVRFragment.this);
                            }
                            if (!changedDeviceAccountDialog.isShowing()) {
                                changedDeviceAccountDialog.setID(playerId);
                                if (info != null) {
                                    changedDeviceAccountDialog.setTitle(getString(R.string
                                            .changed_account_dialog, info.getDeviceName(), info
                                            .getEqupId()));
                                    changedDeviceAccountDialog.setDeviceId(info.getEqupId());
                                } else if (chooseItem != null) {
                                    changedDeviceAccountDialog.setTitle(getString(R.string
                                            .changed_account_dialog, chooseItem.getInfo()
                                            .getDeviceName(), chooseItem.getInfo().getEqupId()));
                                    changedDeviceAccountDialog.setDeviceId(chooseItem.getInfo().getEqupId());
                                }
                                changedDeviceAccountDialog.show();
                            }
                        } else {
                            // 视频连接失败!
                            closePlayer(playerId);
                        }
                    }
                }
                break;
                // Frame-size reports. The first one after a connect builds the renderer and marks
                // playback as started. Later ones, such as resolution changes, only resize the
                // existing renderer.
                case 7826: {
                    FrameSize frameSize = (FrameSize) msg.obj;
                    if (isPlayer) {
                        System.out.println("post frameWidth.==" + frameSize.getFrameWidth() + "  frameHeight ==" + frameSize.getFrameHeight());
                        GLFrameRenderer.getInstance().refreshFrameSize(frameSize.getFrameWidth(), frameSize.getFrameHeight());
                    } else {

                        // First frame: the renderer is built with this frame size and the current
                        // surfaceParent size. isConnecting then gives way to isPlayer, view angles
                        // are reset, and the device-background capture keys are written.
                        vrprogress.setVisibility(View.GONE);
                        initSurfaceView(frameSize.getFrameWidth(), frameSize.getFrameHeight());
                        isPlayer = true;
                        isConnecting = false;
                        GLFrameRenderer.isPlayer = true;
                        setWinSel(isPlayer, currModle, currSelect);
                        takePhotoDeviceBackground();
                    }
                }
                break;
                case 7650:
                    System.out.println("decode success....................");
                    break;
                // A connect failure goes through the normal teardown, which puts the play button
                // back.
                case 7651:
                    System.out.println("connect failure...........................");
                    closePlayer(playerId);
                    break;
                // A captured image gets the device name from info or from chooseItem. It is saved
                // through the DAO, and a success toast is shown.
                case 7524: {
                    ImageInfo Iinfo = (ImageInfo) msg.obj;
                    if (info != null) {
                        Iinfo.setdName(info.getDeviceName());
                    } else {

                        Iinfo.setdName(chooseItem.info.getDeviceName());
                    }
                    dao.addImage(Iinfo);
                    ToastUtils.ToastMessage(context, getString(R.string.cutSucc));
                    System.out.println("cut success.......................");
                }
                break;
                // Device background image: it is stored with chooseItem's device id and name, with
                // no check of info.
                case 7526: {
                    //剪切背景图到数据库
                    ImageInfo image = (ImageInfo) msg.obj;
                    image.setdId(chooseItem.info.getEqupId());
                    image.setdName(chooseItem.info.getDeviceName());
                    dao.addImage(image);
                }
                break;
            }
        }
    }

    /**
     * Carousel mode adds the carousel button, so six buttons share the width; otherwise it is
     * hidden and five share it. For a 1080 px wide display that gives 180 px each in carousel mode
     * and 216 px otherwise.
     */
    private void setBottomNum() {
        lp = videoVr.getLayoutParams();
        if (isCarousel) {
            carouselVr.setVisibility(View.VISIBLE);
            LogUtil.e("screen=====width", String.valueOf(width));
            lp.width = width / 6;
            videoVr.setLayoutParams(lp);
            screenVr.setLayoutParams(lp);
            muteVr.setLayoutParams(lp);
            closeVr.setLayoutParams(lp);
            carouselVr.setLayoutParams(lp);
            talkImg.setLayoutParams(lp);
        } else {
            LogUtil.e("screen=====width", String.valueOf(width));
            carouselVr.setVisibility(View.GONE);
            lp.width = width / 5;
            videoVr.setLayoutParams(lp);
            screenVr.setLayoutParams(lp);
            muteVr.setLayoutParams(lp);
            closeVr.setLayoutParams(lp);
            talkImg.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles auto-rotation of the panorama. Turning it on also calls runSmooth to start
            // the motion; turning it off only clears isRun. The button is visible only in carousel
            // mode, which is entered after a surface exists.
            case R.id.carousel_vr:
                if (glSurface.isRun) {
                    glSurface.isRun = false;
                    carouselVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_round3x), null, null);
                } else {
                    glSurface.isRun = true;
                    carouselVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_round_hov3x), null, null);
                    glSurface.runSmooth();
                }
                break;
            // Stops playback and goes back to the idle layout: no carousel slot, thang2 and
            // status1 highlighted, top row shown. This matches the currSelect 1 that closePlayer
            // sets.
            case R.id.close_vr:
                closePlayer(playerId);
                vrdeviceName.setText("");
                isCarousel = false;
                setBottomNum();
                setClickMode(2);
                setClickMode(9);
                sideHang.setVisibility(View.GONE);
                rightAmgArrow.setVisibility(View.GONE);
                topHang.setVisibility(View.VISIBLE);
                leftImgArrow.setVisibility(View.VISIBLE);
                break;
            // Confirm button of the credential dialog. Its tag carries the device id. A missing
            // tag or single-device mode ends here, and empty account or password entries refocus
            // the empty field.
            case R.id.complete:
                if (view.getTag() == null || info != null) {
                    return;
                }
                final String deviceId = (String) view.getTag();
                final String account = changedDeviceAccountDialog.getInputAccount();
                final String password = changedDeviceAccountDialog.getInputPassword();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(getActivity(), R.string.account_is_null, Toast.LENGTH_SHORT).show();
                    changedDeviceAccountDialog.requestInputAccountFocus();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), R.string.password_is_null, Toast.LENGTH_SHORT).show();
                    changedDeviceAccountDialog.requestInputPasswordFocus();
                    return;
                }
                showProgressDialog();
                // The check runs on a new thread. Looper.prepare gives that thread a message
                // queue, which Android requires for the Toast.makeText calls in the callback, and
                // Looper.loop keeps the thread running afterwards.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        changedDeviceAccountDialog.getID();
                        Map<String, String> params = new HashMap<>();
                        params.put("device_id", deviceId);
                        params.put("local_user", account.trim());
                        params.put("local_pwd", password.trim());
                        // Sends the device id and the trimmed account and password. The progress
                        // dialog is dismissed on the UI thread in both the success and the error
                        // callbacks.
                        HttpInferaceFactory.getPostResponse("https://api.vendor.example/device/checkDeviceLocalUserPwd", params, new HttpInferaceFactory.postCallBack() {
                            @Override
                            public void responseSuccess(String response) {
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                    }
                                });
                                // An empty body counts as failure. Otherwise the JSON "code"
                                // decides the outcome, and an unparsable body also shows the
                                // failure toast.
                                if (TextUtils.isEmpty(response)) {
                                    Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
                                } else {
                                    JSONObject json;
                                    try {
                                        json = new JSONObject(response);
                                        if (json != null) {
                                            int code = json.optInt("code");
                                            // On code 0 the untrimmed credentials are stored in
                                            // chooseItem's EqupInfo, so the next play or
                                            // stream-info request uses them. Playback is not
                                            // restarted here.
                                            if (code == 0) {
                                                if (chooseItem != null) {
                                                    chooseItem.getInfo().setLocalUser(account);
                                                    chooseItem.getInfo().setLocalPwd(password);

                                                }
                                                Toast.makeText(activity, R.string.action_success, Toast.LENGTH_SHORT).show();
                                            } else {
                                                String msg = json.optString("msg");
                                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void responseError(int errorCode) {
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                    }
                                });
                                Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The request already holds its own copies of the values, so clearing the
                        // dialog inputs here does not change what was sent.
                        changedDeviceAccountDialog.clear();
                        Looper.loop();
                    }
                }).start();
                // The dialog closes as soon as the thread starts, and the result appears later as
                // a toast.
                changedDeviceAccountDialog.dismiss();
                break;
            // Toggles live listening while playing. isVoice records the state, and closePlayer and
            // openTalk both read it.
            case R.id.mute_vr:
                if (isPlayer) {
                    if (isVoice) {
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("cmd", "cmd_stop_live_audio");
                        if (info != null) {
                            param.put("device_id", info.getEqupId());
                        } else {
                            param.put("device_id", chooseItem.getInfo().getEqupId());
                        }
                        param.put("channel_id", 0);
                        NativeMediaPlayer.JniCloseAudio(playerId, JniRequestUtils.getRequestToJni
                                (param));
                        isVoice = false;
                        muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);

                    } else {
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("cmd", "cmd_play_live_audio");
                        if (info != null) {
                            param.put("device_id", info.getEqupId());
                        } else {
                            param.put("device_id", chooseItem.getInfo().getEqupId());
                        }
                        param.put("channel_id", 0);
                        NativeMediaPlayer.JniOpenAudio(playerId, JniRequestUtils.getRequestToJni(param));
                        isVoice = true;

                        muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);

                    }

                }
                break;
            // In single-device mode, play restarts the known device directly. Otherwise a
            // logged-in user picks a device through AddDevicePlayActivity, whose result comes back
            // to onActivityResult with request code 5, and a user who is not logged in is sent to
            // LoginActivity.
            case R.id.playDevice:
                if (info != null) {
                    Message m = new Message();
                    m.what = STARTVIDEO;
                    handler.sendMessage(m);

                } else {
                    if (StringCache.getInstance().getBooleanPreference("islogin")) {
                        Intent in = new Intent(context, AddDevicePlayActivity.class);
                        in.putExtra("responseDatakey", 2);
                        in.putExtra("fromBack", 0);
                        startActivityForResult(in, 5);
                    } else {
                        Intent in = new Intent(context, LoginActivity.class);
                        context.startActivity(in);
                    }
                }
                break;
            // A capture is requested here only by writing the cutPage flag, the surface size and
            // the device id to StringCache. No native call is made.
            case R.id.screen_vr:
                if (isPlayer) {
                    StringCache.getInstance().saveBusinessDate("cutPage", true);
                    StringCache.getInstance().saveBusinessDate("CutWidth", Width);
                    StringCache.getInstance().saveBusinessDate("CutHeight", Height);
                    if (info != null) {
                        StringCache.getInstance().saveBusinessDate("dId", info.getEqupId());
                    } else {
                        StringCache.getInstance().saveBusinessDate("dId", chooseItem.info.getEqupId());
                    }
                }
                break;
            // Side-row mode 7: displayMode 6 with eyeMode 0. It stops auto-rotation, leaves
            // carousel mode and marks the side row active with nitialState 1.
            case R.id.shang1:
                if (currSelect != 7) {
                    if (isPlayer) {
                        if (currSelect != 7) {
                            currSelect = 7;
                            glSurface.isRun = false;
                            mFrameRender.displayMode = 6;
                            mFrameRender.eyeMode = 0;
                        }
                        setClickMode(7);
                        nitialState = 1;
                        isCarousel = false;
                        setBottomNum();
                    }
                }
                break;
            // Side-row mode 8: displayMode 7 with eyeMode 0, with the same side-row bookkeeping as
            // shang1.
            case R.id.shang2:
                if (currSelect != 8) {
                    if (isPlayer) {
                        currSelect = 8;
                        glSurface.isRun = false;
                        mFrameRender.displayMode = 7;
                        mFrameRender.eyeMode = 0;
                        setClickMode(8);
                        nitialState = 1;
                        isCarousel = false;
                        setBottomNum();
                    }
                }
                break;
            // Shows the top row. If a side mode is active and video is playing, it also falls back
            // to the default top mode. For example, from shang2 (currSelect 8, nitialState 1) it
            // ends with currSelect 1, displayMode 0, thang2 highlighted and nitialState 2.
            case R.id.status1:
                sideHang.setVisibility(View.GONE);
                rightAmgArrow.setVisibility(View.GONE);
                topHang.setVisibility(View.VISIBLE);
                leftImgArrow.setVisibility(View.VISIBLE);
                setClickMode(9);
                if (nitialState == 1) {
                    if (currSelect != 1) {
                        if (isPlayer) {
                            currSelect = 1;
                            mFrameRender.displayMode = 0;
                            mFrameRender.eyeMode = 0;
                            glSurface.isRun = false;
                            setClickMode(2);
                            nitialState = 2;
                            isCarousel = false;
                            setBottomNum();
                        }
                    }
                }
                break;
            // Shows the side row with shang1 highlighted. If a top mode is active and video is
            // playing, it also switches to mode 7. When not playing, only the row and highlights
            // change, and nitialState stays 2.
            case R.id.status2:
                sideHang.setVisibility(View.VISIBLE);
                rightAmgArrow.setVisibility(View.VISIBLE);
                topHang.setVisibility(View.GONE);
                leftImgArrow.setVisibility(View.GONE);
                setClickMode(10);
                setClickMode(7);
                if (nitialState == 2) {
                    if (currSelect != 7) {
                        if (isPlayer) {
                            if (currSelect != 7) {
                                currSelect = 7;
                                glSurface.isRun = false;
                                mFrameRender.displayMode = 6;
                                mFrameRender.eyeMode = 0;
                            }
                            nitialState = 1;
                            isCarousel = false;
                            setBottomNum();
                        }
                    }
                }
                break;
            // Top-row mode 2 sets eyeMode 3 and sets the vertical angle to the maximum FHSDK
            // reports for the renderer's hwin.
            case R.id.thang1:
                if (currSelect != 2) {
                    if (isPlayer) {
                        currSelect = 2;
                        glSurface.isRun = false;
                        mFrameRender.displayMode = 0;
                        mFrameRender.eyeMode = 3;
                        mFrameRender.vDegrees = FHSDK.getMaxVDegress(mFrameRender.hwin);
                        setClickMode(1);
                        nitialState = 2;
                        isCarousel = false;
                        setBottomNum();
                    }
                }
                break;
            case R.id.thang2:
                if (currSelect != 1) {
                    if (isPlayer) {
                        currSelect = 1;
                        mFrameRender.displayMode = 0;
                        mFrameRender.eyeMode = 0;
                        glSurface.isRun = false;
                        setClickMode(2);
                        nitialState = 2;
                        isCarousel = false;
                        setBottomNum();
                    }
                }
                break;
            case R.id.thang3:
                if (currSelect != 3) {
                    if (isPlayer) {
                        currSelect = 3;
                        glSurface.isRun = false;
                        mFrameRender.displayMode = 3;
                        mFrameRender.eyeMode = 0;
                        setClickMode(3);
                        nitialState = 2;
                        isCarousel = false;
                        setBottomNum();
                    }
                }
                break;
            // Top-row mode 4 is the only one that turns on auto-rotation. isCarousel then brings
            // the carousel button into a six-slot bar, and setClickMode(4) shows that button as
            // active.
            case R.id.thang4:
                if (currSelect != 4) {
                    if (isPlayer) {
                        currSelect = 4;
                        mFrameRender.displayMode = 0;
                        mFrameRender.eyeMode = 2;
                        glSurface.isRun = true;
                        glSurface.runSmooth();
                        setClickMode(4);
                        nitialState = 2;
                        isCarousel = true;
                        setBottomNum();
                    }
                }
                break;
            case R.id.thang5:
                if (currSelect != 5) {
                    if (isPlayer) {
                        currSelect = 5;
                        mFrameRender.displayMode = 4;
                        mFrameRender.eyeMode = 0;
                        glSurface.isRun = false;
                        setClickMode(5);
                        nitialState = 2;
                        isCarousel = false;
                        setBottomNum();
                    }
                }
                break;
            case R.id.thang6:
                if (currSelect != 6) {
                    if (isPlayer) {
                        currSelect = 6;
                        mFrameRender.displayMode = 5;
                        mFrameRender.eyeMode = 0;
                        glSurface.isRun = false;
                        setClickMode(6);
                        nitialState = 2;
                        isCarousel = false;
                        setBottomNum();
                    }
                }
                break;
            // Tapping toggles recording while playing. A stop happens at once, but a start is
            // ignored if it comes within 1000 ms of the previous start; after a start at t, a tap
            // at t + 400 ms that finds isRecording false does nothing.
            case R.id.video_vr:
                if (isPlayer) {
                    if (isRecording) {
                        stopRecord(playerId);
                    } else {
                        long cTime = Calendar.getInstance().getTimeInMillis();
                        if (cTime - lastTime > 1000) {
                            lastTime = cTime;
                            startRecord(playerId);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Highlights one icon in a group: 1 to 6 for the top row (setting the other five to normal), 7
     * and 8 for the side pair, 9 and 10 for the row-switch pair. Any other value changes nothing.
     */
    private void setClickMode(int num) {
        switch (num) {
            case 1:
                thang1.setImageResource(R.drawable.icon_1_hov3x);
                thang2.setImageResource(R.drawable.icon_23x);
                thang3.setImageResource(R.drawable.icon_33x);
                thang4.setImageResource(R.drawable.icon_43x);
                thang5.setImageResource(R.drawable.icon_53x);
                thang6.setImageResource(R.drawable.icon_63x);
                break;
            case 2:
                thang1.setImageResource(R.drawable.icon_13x);
                thang2.setImageResource(R.drawable.icon_2_hov3x);
                thang3.setImageResource(R.drawable.icon_33x);
                thang4.setImageResource(R.drawable.icon_43x);
                thang5.setImageResource(R.drawable.icon_53x);
                thang6.setImageResource(R.drawable.icon_63x);
                break;
            case 3:
                thang1.setImageResource(R.drawable.icon_13x);
                thang2.setImageResource(R.drawable.icon_23x);
                thang3.setImageResource(R.drawable.icon_3_hov3x);
                thang4.setImageResource(R.drawable.icon_43x);
                thang5.setImageResource(R.drawable.icon_53x);
                thang6.setImageResource(R.drawable.icon_63x);
                break;
            case 4:
                thang1.setImageResource(R.drawable.icon_13x);
                thang2.setImageResource(R.drawable.icon_23x);
                thang3.setImageResource(R.drawable.icon_33x);
                thang4.setImageResource(R.drawable.icon_4_hov3x);
                thang5.setImageResource(R.drawable.icon_53x);
                thang6.setImageResource(R.drawable.icon_63x);
                carouselVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_round_hov3x), null, null);
                break;
            case 5:
                thang1.setImageResource(R.drawable.icon_13x);
                thang2.setImageResource(R.drawable.icon_23x);
                thang3.setImageResource(R.drawable.icon_33x);
                thang4.setImageResource(R.drawable.icon_43x);
                thang5.setImageResource(R.drawable.icon_5_hov3x);
                thang6.setImageResource(R.drawable.icon_63x);
                break;
            case 6:
                thang1.setImageResource(R.drawable.icon_13x);
                thang2.setImageResource(R.drawable.icon_23x);
                thang3.setImageResource(R.drawable.icon_33x);
                thang4.setImageResource(R.drawable.icon_43x);
                thang5.setImageResource(R.drawable.icon_53x);
                thang6.setImageResource(R.drawable.icon_6_hov3x);
                break;
            case 7:
                shang1.setImageResource(R.drawable.icon_7_hov3x);
                shang2.setImageResource(R.drawable.icon_83x);
                break;
            case 8:
                shang1.setImageResource(R.drawable.icon_73x);
                shang2.setImageResource(R.drawable.icon_8_hov3x);
                break;
            case 9:
                status1.setImageResource(R.drawable.icon_down_hov3x);
                status2.setImageResource(R.drawable.icon_side_nor3x);
                break;
            case 10:
                status1.setImageResource(R.drawable.icon_down_nor3x);
                status2.setImageResource(R.drawable.icon_side_hov3x);
                break;
        }
    }

    //start get stream Info ;
    private void startgetStreamInfo(int channelId) {
        // Returns early only when neither info nor chooseItem carries a device. When both exist,
        // info wins.
        if (chooseItem == null || chooseItem.getInfo() == null) {
            if (info == null){
                return;
            }
        }

        // 获取流信息
        Map<String, Object> param = new HashMap<>();
        // The device id is passed both as the first native argument and inside the JSON. The reply
        // is handled by the stream_info branch of the 7827 handler.
        param.put("cmd", "cmd_get_stream_info");
        String number = "";
        if (info != null) {
            number = info.getEqupId();
            param.put("device_id", info.getEqupId());
            param.put("dev_username", info.getLocalUser());
            param.put("dev_passwd", info.getLocalPwd());
        } else {
            number = chooseItem.getInfo().getEqupId();

            param.put("device_id", chooseItem.getInfo().getEqupId());
            param.put("dev_username", chooseItem.getInfo().getLocalUser());
            param.put("dev_passwd", chooseItem.getInfo().getLocalPwd());
        }
        param.put("channel_id", channelId);

        NativeMediaPlayer.JniGetDeviceStreamStates(number,
                JniRequestUtils.getRequestToJni(param));
    }

    //初始化surfaceView;
    private void initSurfaceView(int frameWidth, int frameHeight) {
        // glSurface is the surface built in createVidePlayer, so this must run after it. The
        // surface is added to surfaceParent here and removed again by closePlayer, onHide, action
        // or onDestroy.
        mFrameRender = new GLFrameRenderer(getActivity(), glSurface, Width, Height, handler, frameWidth, frameHeight);
        glSurface.setRenderer(mFrameRender);
        surfaceParent.addView(glSurface);
    }

    //开始播放时重置视角
    private void setWinSel(boolean playFlag, int currModle, int currSel) {
        // Resets the renderer's shared static view angles to zero when playback starts, so each
        // new stream opens at the same view.
        if (playFlag) {
            GLFrameRenderer.vDegrees = 0.0f;
            GLFrameRenderer.hDegrees = 0.0f;
        }
    }

    /**
     * Marks the session as recording and switches the status and record icons before asking the
     * native player to write.
     */
    private void startRecord(int currentWin) {
        ToastUtils.showToast(context, getResources().getString(R.string.beginRecord), Toast.LENGTH_SHORT);
        isRecording = true;
        playStatusImg.setImageResource(R.drawable.ico_connect_sign_down);
        videoVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
        openRecord(currentWin);
    }
    private void openRecord(int winid) {
        // Raw stream data goes to /p2p/h264 on external storage as "thum_" plus a timestamp.
        // orginStreamName is kept in a field, because closeRecord builds the .h264, .mp4 and .jpeg
        // paths from it.
        dpath = Environment.getExternalStorageDirectory().getPath() + "/p2p/h264/";
        FileUtil.getDir(dpath);
        orginStreamName = "thum_" + getCurrentTime();
        StringCache.getInstance().saveBusinessDate("thumbName", orginStreamName);
        StringCache.getInstance().saveBusinessDate("VideoCutWidth", Width);
        StringCache.getInstance().saveBusinessDate("VideoCutHeight", Height);
        if (info != null) {
            StringCache.getInstance().saveBusinessDate("dId", info.getEqupId());
        } else {
            StringCache.getInstance().saveBusinessDate("dId", chooseItem.info.getEqupId());
        }
        StringCache.getInstance().saveBusinessDate("thubmills", true);
        // The native player writes the raw H.264 stream to dpath + orginStreamName + ".h264" until
        // JniVideoPlayerStopRecord is called.
        NativeMediaPlayer.JniVideoPlayerStartRecord(winid, dpath + orginStreamName + ".h264");
        System.out.println("startRecord::::::winid==::" + winid + ":::path ==:" + (dpath + orginStreamName + ".h264"));
    }

    public String getCurrentTime() {
        Calendar c = Calendar.getInstance();
        // Builds a filename-friendly timestamp: year-month-day, then "!", then hour,minute,second.
        // Calendar.MONTH counts from 0, hence the +1.
        String time = c.get(Calendar.YEAR) + "-" + formatTime(c.get(Calendar.MONTH) + 1)
                + "-" + formatTime(c.get(Calendar.DAY_OF_MONTH)) + "!"
                + formatTime(c.get(Calendar.HOUR_OF_DAY)) + ","
                + formatTime(c.get(Calendar.MINUTE)) + ","
                + formatTime(c.get(Calendar.SECOND));
        return time;
    }

    private String formatTime(int t) {
        // Pads single digits with a leading zero, so 7 becomes "07" and 12 stays "12".
        return (t >= 10) ? t + "" : "0" + t;
    }

    /**
     * Resets the record icons and the flag before closeRecord, so callers such as closePlayer see
     * isRecording false right away.
     */
    private void stopRecord(int playId) {
        ToastUtils.ToastMessage(context, getString(R.string.stopRecord));
        playStatusImg.setImageResource(R.drawable.ico_connect_sign_nor);
        videoVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
        isRecording = false;

        closeRecord(playId);
    }

    /**
     * Stops native recording, then converts the .h264 file to .mp4 under /p2p/video on a worker
     * thread so the UI thread is not held up.
     */
    private void closeRecord(final int playerId) {
        NativeMediaPlayer.JniVideoPlayerStopRecord(playerId);
        final String dPath = Environment.getExternalStorageDirectory().getPath() + "/p2p/video/";
        final String imgPath = Environment.getExternalStorageDirectory().getPath() + "/p2p/image/";
        final String h264 = Environment.getExternalStorageDirectory().getPath() + "/p2p/h264/";
        FileUtil.getDir(dPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = NativeMediaPlayer.JniToMp4File(dpath + orginStreamName + ".h264", dPath + orginStreamName + ".mp4", playerId);
                // A negative conversion result removes the .jpeg thumbnail, the .h264 file and the
                // DAO image record stored under the stream name. On success the files are left as
                // they are.
                if (result < 0) {
                    File file = new File(imgPath + orginStreamName + ".jpeg");
                    File file1 = new File(h264 + orginStreamName + ".h264");
                    if (file.exists()) {
                        file.delete();
                    }
                    if (file1.exists()) {
                        file1.delete();
                    }
                    dao.deleteImage(orginStreamName);
                }
            }
        }).start();
    }

    /**
     * isConnecting covers the time from createVidePlayer to the first frame size. isPlayer covers
     * the time from the first frame until teardown. Most controls check one or both.
     */
    private boolean isPlayer = false, isConnecting = false, isRecording = false;
    private boolean isVoice = false, isCarousel = false;

    /**
     * The last connection type from a non-zero play-progress reply. The value 6 makes a p2p_status
     * reply exchange the stream.
     */
    private int currentConn = 0;

    //创建播放器
    private void createVidePlayer(String deviceId, int channelId, int streamId) {
        // isConnecting is set first, so a failure reply arriving before the first frame still
        // finds a session to close.
        isConnecting = true;
        userName = StringCache.getInstance().queryCache("user_name", "");

        // A new surface is made for each connect. The teardown paths remove the previous one from
        // surfaceParent.
        glSurface = new GLFrameSurface(context);
        nativePlayer.NativeCreateMediaPlayer(glSurface, 2, "rtspUrl",
                deviceId, channelId, streamId,
                playerId, 0, userName, "privateName", "privatePwd", "privateServer", 0, 1);

        //开始播放
        Map<String, Object> param = new HashMap<>();
        // The play command always asks for channel 0 and stream 0, whatever was passed in. The
        // first decoded frame size then arrives as message 7826.
        param.put("cmd", "cmd_play_live_video");
        if (info != null) {
            param.put("device_id", info.getEqupId());
            param.put("dev_username", info.getLocalUser());
            param.put("dev_passwd", info.getLocalPwd());
        } else {
            param.put("device_id", chooseItem.getInfo().getEqupId());
            param.put("dev_username", chooseItem.getInfo().getLocalUser());
            param.put("dev_passwd", chooseItem.getInfo().getLocalPwd());
        }
        param.put("channel_id", 0);
        param.put("stream_id", 0);
        System.out.println("PanoramicVRFragment.createVidePlayer");
        NativeMediaPlayer.JniVideoPlay(playerId, JniRequestUtils.getRequestToJni(param));
    }

    /**
     * Full teardown that also restores the idle play button. When nothing is connecting or
     * playing, it only resets the play button and progress bar.
     */
    public void closePlayer(int playerId) {
        if (!isPlayer && !isConnecting) {
            vrprogress.setVisibility(View.GONE);
            playDevice.setVisibility(View.VISIBLE);
            return;
        }
        // Recording is stopped first, so the .h264 file is closed and its conversion started
        // before the stream goes away.
        if (isRecording) {
            stopRecord(playerId);
        }
        glSurface.isRun = false;

        isVoice = false;
        muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);

        // The stop command names the device from info or from chooseItem; onHide, action and
        // onDestroy use chooseItem only.
        if (isConnecting || isPlayer) {
            Map<String, Object> param = new HashMap<>();
            param.put("cmd", "cmd_stop_live_video");
            if (info != null) {
                param.put("device_id", info.getEqupId());
            } else {
                param.put("device_id", chooseItem.getInfo().getEqupId());
            }
            param.put("channel_id", 0);
            param.put("stream_id", 0);
            NativeMediaPlayer.JniCloseVideoPlay(playerId, JniRequestUtils.getRequestToJni(param));
        }
        isPlayer = false;
        // The renderer exists only once the first frame size (7826) came in.
        if (mFrameRender != null) {
            mFrameRender.displayMode = 0;
            mFrameRender.isPlayer = false;
            mFrameRender.eyeMode = 0;
        }
        System.out.println("close 1111111111111111111111");
        if (glSurface != null) {
            glSurface.unRigisterListener();
        }
        // Removes the surface added by initSurfaceView. The next connect creates a new one.
        surfaceParent.removeView(glSurface);
        System.out.println("close 3333333333333333333");
        // currSelect returns to 1, the default top mode. Callers that also reset highlights use
        // setClickMode(2) to match it.
        currSelect = 1;
        isConnecting = false;
        vrprogress.setVisibility(View.GONE);
        playDevice.setVisibility(View.VISIBLE);
    }

    //截取设备背景图
    public void takePhotoDeviceBackground() {
        // Runs only in chooseItem mode. It writes the background-capture flag, the surface size
        // and the device id (under the deviceName key) to StringCache.
        LogUtil.debugLog("vrcutpage##start");
        if (info == null) {
            LogUtil.debugLog("vrcutpage##true");
            StringCache.getInstance().saveBusinessDate("cutDeviceBgAll", true);
            StringCache.getInstance().saveBusinessDate("CutWidth", Width);
            StringCache.getInstance().saveBusinessDate("CutHeight", Height);
            StringCache.getInstance().saveBusinessDate("deviceName", chooseItem.getInfo().getEqupId());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle b = data.getBundleExtra("devices");
            b.getSerializable("devices");
        }

        // Request code 5 is the add-device screen opened by the play button. The first ChooseItem
        // in the returned list becomes the current device, gets playerId and is started; any other
        // items are ignored.
        if (requestCode == 5) {
            //从添加设备界面返回
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle b = data.getBundleExtra("devices");
                    List<ChooseItem> list = (List<ChooseItem>) b.getSerializable("devices");

                    if (list != null && list.size() > 0) {
                        list.get(0).setPlayerId(playerId);
                        Message m = new Message();
                        m.what = STARTVIDEO;
                        m.obj = list.get(0);
                        chooseItem = list.get(0);
                        vrdeviceName.setText(list.get(0).getInfo().getDeviceName());
                        handler.sendMessage(m);
                    }

                }
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Orientation changes take effect only when the system auto-rotate setting is on. With
            // it off, the portrait layout is restored whatever the orientation.
            int screenchange = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            LogUtil.e("screenchangescreenchange==", String.valueOf(screenchange));
            if (screenchange == 1) {//开启了重力感应
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    //竖屏
                    vrTitle.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    if (vrPlayview != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vrPlayview.getLayoutParams();
                        lp.height = 0;
                        vrPlayview.setLayoutParams(lp);
                    }

                }
                // Landscape hides the title and bottom bar and gives the play view full height.
                // Portrait gives it height 0 and shows both bars again.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //横屏
                    vrTitle.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
                    if (vrPlayview != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vrPlayview.getLayoutParams();
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        vrPlayview.setLayoutParams(lp);
                    }
                }
            } else {//关闭了重力感应
                // Same layout as portrait. If the setting cannot be read, the exception is caught
                // and the layout is left unchanged.
                vrTitle.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                if (vrPlayview != null) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vrPlayview.getLayoutParams();
                    lp.height = 0;
                    vrPlayview.setLayoutParams(lp);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShow() {
        // Rebinding the native player to this handler means later replies arrive here and not on
        // another page.
        super.onShow();
        // Another page may have taken the native replies meanwhile.
        nativePlayer = new NativeMediaPlayer(handler);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pausing tears playback down fully, so after resuming the user has to press play again.
        onHide();
    }

    /**
     * Same teardown as closePlayer, but it runs even when idle and takes the device id only from
     * chooseItem. It also resets the highlights to the default top mode and clears the device
     * name.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (isRecording) {
            stopRecord(playerId);
        }
        if (glSurface != null) {
            glSurface.isRun = false;
        }
        isVoice = false;
        if (isConnecting || isPlayer) {
            Map<String, Object> param = new HashMap<>();
            param.put("cmd", "cmd_stop_live_video");
            param.put("device_id", chooseItem.getInfo().getEqupId());
            param.put("channel_id", 0);
            param.put("stream_id", 0);
            NativeMediaPlayer.JniCloseVideoPlay(playerId, JniRequestUtils.getRequestToJni(param));
        }
        isPlayer = false;
        if (mFrameRender != null) {
            mFrameRender.displayMode = 0;
            mFrameRender.isPlayer = false;
            mFrameRender.eyeMode = 0;
        }
        System.out.println("close 1111111111111111111111");
        if (glSurface != null) {
            glSurface.unRigisterListener();
        }
        surfaceParent.removeView(glSurface);
        System.out.println("close 3333333333333333333");
        currSelect = 1;
        isConnecting = false;
        vrprogress.setVisibility(View.GONE);
        playDevice.setVisibility(View.VISIBLE);

        setClickMode(2);
        nitialState = 2;
        setClickMode(9);
        vrdeviceName.setText("");

    }

    /**
     * The only broadcast action registered is the app-quit action handled in action().
     */
    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.action.quitapp");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        if ("com.longse.freeip.action.quitapp".equals(action)) {

            if (isRecording) {
                stopRecord(playerId);
            }
            // On app quit, the stream is torn down only when a surface exists. Unlike onHide, the
            // play button, highlights and device name are left as they are.
            if (glSurface != null) {
                glSurface.isRun = false;
                isVoice = false;

                if (isConnecting || isPlayer) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("cmd", "cmd_stop_live_video");
                    param.put("device_id", chooseItem.getInfo().getEqupId());
                    param.put("channel_id", 0);
                    param.put("stream_id", 0);
                    NativeMediaPlayer.JniCloseVideoPlay(playerId, JniRequestUtils.getRequestToJni(param));
                }
                isPlayer = false;
                if (mFrameRender != null) {
                    mFrameRender.displayMode = 0;
                    mFrameRender.isPlayer = false;
                    mFrameRender.eyeMode = 0;
                }
                System.out.println("close 1111111111111111111111");
                if (glSurface != null) {
                    glSurface.unRigisterListener();
                }
                surfaceParent.removeView(glSurface);
                System.out.println("close 3333333333333333333");
                currSelect = 1;
                isConnecting = false;
                vrprogress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            stopRecord(playerId);
        }
        if (glSurface != null) {
            glSurface.isRun = false;
            isVoice = false;

            if (isConnecting || isPlayer) {
                Map<String, Object> param = new HashMap<>();
                param.put("cmd", "cmd_stop_live_video");
                param.put("device_id", chooseItem.getInfo().getEqupId());
                param.put("channel_id", 0);
                param.put("stream_id", 0);
                NativeMediaPlayer.JniCloseVideoPlay(playerId, JniRequestUtils.getRequestToJni(param));
            }
            isPlayer = false;
            if (mFrameRender != null) {
                mFrameRender.displayMode = 0;
                mFrameRender.isPlayer = false;
                mFrameRender.eyeMode = 0;
            }
            System.out.println("close 1111111111111111111111");
            if (glSurface != null) {
                glSurface.unRigisterListener();
            }
            surfaceParent.removeView(glSurface);
            System.out.println("close 3333333333333333333");
            currSelect = 1;
            isConnecting = false;
            vrprogress.setVisibility(View.GONE);
        }
    }

    /**
     * Ends voice talk and restores listening as it was before the press. If isVoice is true, live
     * audio is reopened, because openTalk stopped it without clearing the flag; otherwise a
     * stop-audio request is sent. The native calls run on pool threads, not on the UI thread.
     */
    private void closeTalk() {
        if (isVoice) {
            final Map<String, Object> param = new HashMap<String, Object>();
            param.put("cmd", "cmd_play_live_audio");
            if (info != null) {
                param.put("device_id", info.getEqupId());
            } else {
                param.put("device_id", chooseItem.getInfo().getEqupId());
            }
            param.put("channel_id", 0);

            ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
                @Override
                public void run() {
                    NativeMediaPlayer.JniOpenAudio(playerId, JniRequestUtils.getRequestToJni(param));
                }
            });

            isVoice = true;

            muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);


        } else {
            final Map<String, Object> param = new HashMap<String, Object>();
            param.put("cmd", "cmd_stop_live_audio");
            if (info != null) {
                param.put("device_id", info.getEqupId());
            } else {
                param.put("device_id", chooseItem.getInfo().getEqupId());
            }
            param.put("channel_id", 0);
            ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
                @Override
                public void run() {
                    NativeMediaPlayer.JniCloseAudio(playerId, JniRequestUtils.getRequestToJni
                            (param));
                }
            });
            muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);

        }
        // The stop-talk request names the stream from the device's getDeviceStreams value, taken
        // from info when present and from chooseItem otherwise.
        ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<>();
                param.put("cmd", "cmd_stop_voice_talk");
                param.put("device_id", info == null ? chooseItem.getInfo().getEqupId() : info.getEqupId());
                param.put("channel_id", 0);
                param.put("stream_id", info == null ? chooseItem.getInfo().getDeviceStreams() : info.getDeviceStreams());
                LogUtil.debugLog("DevicePlayer##closeTalk intent action down start ");
                int ret = NativeMediaPlayer.JniCloseVoiceTalk(playerId, JniRequestUtils.getRequestToJni(param));
                LogUtil.debugLog("DevicePlayer##closeTalk intent action down ret = " + ret);
            }
        });
    }

    /**
     * Starts voice talk. If listening is on, live audio is stopped first and the mute icon is
     * shown, but isVoice stays true so closeTalk can restore listening.
     */
    private void openTalk() {
        if (isVoice) {
            ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
                @Override
                public void run() {
                    //关闭收听
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("cmd", "cmd_stop_live_audio");
                    if (info != null) {
                        params.put("device_id", info.getEqupId());
                    } else {
                        params.put("device_id", chooseItem.getInfo().getEqupId());
                    }
                    params.put("channel_id", 0);
                    NativeMediaPlayer.JniCloseAudio(playerId, JniRequestUtils.getRequestToJni(params));
                }
            });
            muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
        }
        // Sends the talk audio format from the class constants together with the device's stream
        // value. The return code is only logged.
        ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<>();
                param.put("cmd", "cmd_start_voice_talk");
                param.put("device_id", info == null ? chooseItem.getInfo().getEqupId() : info.getEqupId());
                param.put("channel_id", 0);
                param.put("audioencodetype", EAudioEcodeType);
                param.put("samplerate", SampleRate);//8000
                param.put("audiochannelnum", ChannelNum);//1
                param.put("audiobitwidth", BitWidth);//8
                param.put("stream_id", info == null ? chooseItem.getInfo().getDeviceStreams() : info.getDeviceStreams());
                LogUtil.debugLog("DevicePlayer##openTalk intent action down start ");
                int ret = NativeMediaPlayer.JniOpenVoiceTalk(playerId, JniRequestUtils.getRequestToJni(param));
                LogUtil.debugLog("DevicePlayer##openTalk intent action down ret = " + ret);
            }
        });
    }
}
