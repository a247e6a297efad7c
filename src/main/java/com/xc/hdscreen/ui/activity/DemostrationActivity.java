/*
 * Shows a demonstration stream for one named device: it asks an HTTP service for the video URL,
 * then starts a native player that draws into either a GL panorama surface (when the "isVR" extra
 * is true) or a flat GLPlayView. After the first layout of surfaceParent records its size, a
 * worker thread calls getVideoPath, whose callbacks post messages to MyHandler on the main looper;
 * the handler parses the reply, calls createVideoPlay, and reacts to later player messages by
 * attaching the view and marking playback live. The flags isconnecting and isPlayer are shared by
 * every control: mode buttons act only while isPlayer is true, and closeDemo clears both. The
 * close button and the resolution popup are debounced by one second, and a resolution change
 * closes the player, flips playerId between 1 and 2 and fetches the URL again with the other
 * stream type.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.opengles.GLFrameRenderer;
import com.android.opengles.GLFrameSurface;
import com.fh.lib.FHSDK;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.FrameSize;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.hdscreen.view.GLRenderer;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 演示界面
 */
public class DemostrationActivity extends BaseActivity implements View.OnClickListener,SurfaceHolder.Callback {
    /**
     * Mode buttons: thang1 to thang6 form the top row, shang1 and shang2 the side row, and
     * status1/status2 switch between the two rows; the rest are bottom-bar actions.
     */
    private ImageView playDevice, thang1, thang2, thang3, thang4, thang5, thang6, shang1, shang2, status1, status2,
            videoVr, screenVr, muteVr, closeVr, ptzDemo,carousel;

    private TextView vrdeviceName, one_screen, four_screen, nine_screen, sixteen_screen, flunt;
    private FrameLayout surfaceParent;
    private GLPlayView video;

    private LinearLayout status;
    private ProgressBar vrprogress;
    private ImageView playStatusImg, leftImgArrow, rightAmgArrow;
    /**
     * ScWidth/ScHeight hold the display metrics; nitialState is 2 while the top row of modes is in
     * use and 1 while the side row is in use.
     */
    private int ScWidth = 0, ScHeight = 0, nitialState = 1;
    private String deviceName = "";
    private boolean isVR = false;
    private TitleView vrTitle;

    private LinearLayout topHang, sideHang, isVRDemo, notVRDemo,bottomView;

    /**
     * Size of surfaceParent captured on its first layout, passed to the players and renderer and
     * saved by cutDevicePage.
     */
    private int Width = 0, Height = 0;
    private MyHandler handler;
    /**
     * True from the start of getVideoPath until a player success message or closeDemo; together
     * with isPlayer it decides whether taps start or stop playback.
     */
    private boolean isconnecting = false;
    /**
     * Stream requested from the service: "sub" by default, forced to "main" in VR mode or by the
     * HD choice, and reset to "sub" by closeDemo.
     */
    private String streamType = "sub";
    /**
     * Created only in initSurfaceView when a frame-size message arrives, and set back to null by
     * closeDemo in VR mode, so mode buttons reach it only while isPlayer is true.
     */
    public GLFrameRenderer mFrameRender;
    private GLFrameSurface glSurface;
    private NativeMediaPlayer mPlayer;
    private boolean isPlayer = false;
    /**
     * Window width and height from WindowManager, used to split the bottom bar into equal button
     * widths.
     */
    private int width, height;

    private String userName = "";
    /**
     * Id handed to the native player; it alternates between 1 and 2 on each resolution switch, and
     * failure messages close the player only when they carry the current id.
     */
    private int playerId = 1;
    /**
     * Same value as the literal case 12714 in MyHandler.
     */
    private static final int STARTVIDEO = 12714;
    /**
     * Active display mode: thang1 sets 2 and thang2 sets 1, thang3 to thang6 set 3 to 6, shang1
     * and shang2 set 7 and 8. The initial 1 matches the thang2 highlight set in onCreate.
     */
    private int currSelect = 1;
    /**
     * When true the bottom bar shows the carousel button and is split into five columns instead of
     * four.
     */
    private boolean isCarousel=false;

    /**
     * One LayoutParams object taken from videoVr and assigned to every bottom button, so all of
     * them share whatever width is last written to it.
     */
    private ViewGroup.LayoutParams lp;
    /**
     * Time of the last accepted close or resolution tap. With TIME_INTERVAL at 1000 ms, a tap
     * accepted at t=5000 blocks further ones until t passes 6000.
     */
    private long intervalTime;
    private static final int TIME_INTERVAL  = 1000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(0);
        super.onCreate(savedInstanceState);
        // Display metrics are read before the layout is set; the window size is read again just
        // below for button widths.
        getScreenPlexis();
        setContentView(R.layout.activity_demostration);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        vrTitle = (TitleView) findViewById(R.id.vr_title);
        // Back in the title bar stops any native session before finishing, so the player is not
        // left running.
        vrTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDemo();
                finish();
            }
        });
        initView();
        getPlayerInfo();
        // surfaceParent has no size until it is laid out, so the URL fetch waits for the first
        // global layout; the listener removes itself so later layouts do not start another fetch.
        ViewTreeObserver containOb = surfaceParent.getViewTreeObserver();
        containOb.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                surfaceParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Width = surfaceParent.getWidth();
                Height = surfaceParent.getHeight();
                vrprogress.setVisibility(View.VISIBLE);
                // getVideoPath issues a network request, so it runs off the main thread; results
                // come back through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getVideoPath();
                    }
                }).start();
            }
        });
        // Default view: top row shown, thang2 mode and the top-row switcher highlighted,
        // nitialState set to the top-row value.
        sideHang.setVisibility(View.GONE);
        rightAmgArrow.setVisibility(View.GONE);
        topHang.setVisibility(View.VISIBLE);
        leftImgArrow.setVisibility(View.VISIBLE);
        setClickMode(2);
        nitialState = 2;
        setClickMode(9);
    }

    /**
     * Reads the intent extras, binds every view and listener, and sizes the bottom bar for VR or
     * flat mode. It must run before getPlayerInfo and the layout listener, which use these views.
     */
    private void initView() {
        Intent i = getIntent();
        deviceName = i.getStringExtra("deviceString");
        isVR = i.getBooleanExtra("isVR", false);
        // onCreate runs on the main thread, so the handler is bound to the main looper and its
        // messages may touch views.
        handler = new MyHandler(Looper.myLooper());
        userName = StringCache.getInstance().queryCache("user_name", "");
        playDevice = (ImageView) findViewById(R.id.playDevice);
        vrprogress = (ProgressBar) findViewById(R.id.vrprogress);
        surfaceParent = (FrameLayout) findViewById(R.id.surfaceParent);
        vrdeviceName = (TextView) findViewById(R.id.vrdeviceName);
        playStatusImg = (ImageView) findViewById(R.id.play_status_img);
        thang1 = (ImageView) findViewById(R.id.thang1);
        thang2 = (ImageView) findViewById(R.id.thang2);
        thang3 = (ImageView) findViewById(R.id.thang3);
        thang4 = (ImageView) findViewById(R.id.thang4);
        thang5 = (ImageView) findViewById(R.id.thang5);
        thang6 = (ImageView) findViewById(R.id.thang6);
        topHang = (LinearLayout) findViewById(R.id.top_hang);
        shang1 = (ImageView) findViewById(R.id.shang1);
        shang2 = (ImageView) findViewById(R.id.shang2);
        sideHang = (LinearLayout) findViewById(R.id.side_hang);
        status1 = (ImageView) findViewById(R.id.status1);
        leftImgArrow = (ImageView) findViewById(R.id.left_img_arrow);
        status2 = (ImageView) findViewById(R.id.status2);
        rightAmgArrow = (ImageView) findViewById(R.id.right_img_arrow);
        status = (LinearLayout) findViewById(R.id.status);
        videoVr = (ImageView) findViewById(R.id.video_vr);
        screenVr = (ImageView) findViewById(R.id.screen_vr);
        muteVr = (ImageView) findViewById(R.id.mute_vr);
        closeVr = (ImageView) findViewById(R.id.close_vr);
        ptzDemo = (ImageView) findViewById(R.id.ptz_demo);

        isVRDemo = (LinearLayout) findViewById(R.id.is_vr);
        notVRDemo = (LinearLayout) findViewById(R.id.not_vr);
        carousel = (ImageView) findViewById(R.id.carousel);
        one_screen = (TextView) findViewById(R.id.one_screen);
        four_screen = (TextView) findViewById(R.id.four_screen);
        nine_screen = (TextView) findViewById(R.id.nine_screen);
        sixteen_screen = (TextView) findViewById(R.id.sixteen_screen);
        flunt = (TextView) findViewById(R.id.flunt);
        bottomView = (LinearLayout) findViewById(R.id.bottom_view);
        // VR mode shows the carousel button and lets setBottomNum size the bar. Flat mode shows
        // the PTZ button and gives five buttons width/5 each; for example, 1080 px gives 216 px
        // per button.
        if (isVR) {
            ptzDemo.setVisibility(View.GONE);
            carousel.setVisibility(View.VISIBLE);
            setBottomNum();
        } else {
            ptzDemo.setVisibility(View.VISIBLE);
            carousel.setVisibility(View.GONE);
            lp = videoVr.getLayoutParams();
            lp.width = width / 5;
            videoVr.setLayoutParams(lp);
            screenVr.setLayoutParams(lp);
            muteVr.setLayoutParams(lp);
            closeVr.setLayoutParams(lp);
            ptzDemo.setLayoutParams(lp);
        }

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
        ptzDemo.setOnClickListener(this);
        carousel.setOnClickListener(this);
        one_screen.setOnClickListener(this);
        four_screen.setOnClickListener(this);
        nine_screen.setOnClickListener(this);
        sixteen_screen.setOnClickListener(this);
        flunt.setOnClickListener(this);
    }

    /**
     * Sizes the bottom bar from isCarousel: with the carousel button visible there are five
     * buttons at width/5, otherwise four at width/4 (1080 px gives 270 px each). Because lp is one
     * shared object, every button ends up with the same width.
     */
    private void setBottomNum() {
        lp = videoVr.getLayoutParams();
        if(isCarousel){
            carousel.setVisibility(View.VISIBLE);
            LogUtil.e("screen=====width",String.valueOf(width));
            lp.width = width / 5;
            videoVr.setLayoutParams(lp);
            screenVr.setLayoutParams(lp);
            muteVr.setLayoutParams(lp);
            closeVr.setLayoutParams(lp);
            carousel .setLayoutParams(lp);
        }else {
            carousel.setVisibility(View.GONE);
            LogUtil.e("screen=====width",String.valueOf(width));
            lp.width = width / 4;
            videoVr.setLayoutParams(lp);
            screenVr.setLayoutParams(lp);
            muteVr.setLayoutParams(lp);
            closeVr.setLayoutParams(lp);
        }
    }

    /**
     * Shows the panel that matches the mode (VR mode buttons or the flat panel) and puts the
     * device name in the title.
     */
    private void getPlayerInfo() {
        if (isVR) {
            isVRDemo.setVisibility(View.VISIBLE);
            notVRDemo.setVisibility(View.GONE);
        } else {
            isVRDemo.setVisibility(View.GONE);
            notVRDemo.setVisibility(View.VISIBLE);
        }
        vrTitle.setTitle(deviceName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts playback only if nothing is playing or connecting, so repeated taps during a
            // connect do not send a second request.
            case R.id.playDevice:
                /**播放视频*/
                if (!isPlayer && !isconnecting) {
                    vrprogress.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getVideoPath();
                        }
                    }).start();
                    closeVr.setImageResource(R.drawable.icon_index_close3x);
                    playDevice.setVisibility(View.GONE);
                }
                break;
            // Toggles auto-rotation of the panorama; runSmooth is called only when turning it on,
            // and clearing isRun is what stops it.
            case R.id.carousel:
                if(glSurface.isRun) {
                    //静止环绕
                    glSurface.isRun = false;
                    carousel.setImageResource(R.drawable.btn_round3x);
                }else{
                    //启动环绕
                    glSurface.isRun = true;
                    carousel.setImageResource(R.drawable.btn_round_hov3x);
                    glSurface.runSmooth();
                }
                break;
            case R.id.close_vr:
                // Debounced by TIME_INTERVAL; one button both starts playback (when idle) and
                // stops it (when playing or connecting).
                if(intervalTime+TIME_INTERVAL<System.currentTimeMillis()) {
                    if (!isPlayer && !isconnecting) {
                        //开始播放视频
                        vrprogress.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getVideoPath();
                            }
                        }).start();
                        closeVr.setImageResource(R.drawable.icon_index_close3x);
                        playDevice.setVisibility(View.GONE);
                    } else {
                        //停止播放视频
                        LogUtil.debugLog("handler##close player999999999999999999");
                        closeDemo();
                        isPlayer = false;
                        isconnecting = false;
                        closeVr.setImageResource(R.drawable.icon_index_ercon3x);
                        playDevice.setVisibility(View.VISIBLE);
                    }
                    // In VR mode any start or stop also returns the controls to the default
                    // top-row mode and the four-button bar.
                    if (isVR) {
                        isCarousel = false;
                        setBottomNum();
                        //默认展示模式
                        setClickMode(2);
                        setClickMode(9);
                        sideHang.setVisibility(View.GONE);
                        rightAmgArrow.setVisibility(View.GONE);
                        topHang.setVisibility(View.VISIBLE);
                        leftImgArrow.setVisibility(View.VISIBLE);

                    }
                    intervalTime = System.currentTimeMillis();
                }
                break;
            // These controls are inert in the demo and only show a toast.
            case R.id.video_vr:
            case R.id.screen_vr:
            case R.id.mute_vr:
            case R.id.ptz_demo:
            case R.id.one_screen:
            case R.id.four_screen:
            case R.id.nine_screen:
            case R.id.sixteen_screen:
                ToastUtils.ToastMessage(this, getString(R.string.demo_inoperable));

                break;
            // Each mode button below acts only while playing and only if it is not already the
            // active mode. It sets the renderer's displayMode and eyeMode, stops or starts
            // rotation, updates the highlight and records which row it belongs to.
            case R.id.thang1:
                /**普通展示*/
                if (currSelect != 2 && isPlayer) {
                    currSelect = 2;
                    glSurface.isRun = false;
                    mFrameRender.displayMode = 0;
                    mFrameRender.eyeMode = 3;
                    // This mode also resets the vertical angle to the maximum that FHSDK reports
                    // for the renderer's window handle.
                    mFrameRender.vDegrees =  FHSDK.getMaxVDegress(GLFrameRenderer.hwin);
                    setClickMode(1);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                }
                break;
            case R.id.thang2:
                if (currSelect != 1 && isPlayer) {
                    currSelect = 1;
                    mFrameRender.displayMode = 0;
                    mFrameRender.eyeMode = 0;
                    glSurface.isRun = false;
                    setClickMode(2);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                }
                break;
            case R.id.thang3:
                if (currSelect != 3 && isPlayer) {
                    currSelect = 3;
                    glSurface.isRun = false;
                    mFrameRender.displayMode = 3;
                    mFrameRender.eyeMode = 0;
                    setClickMode(3);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                }
                break;
            // The only top-row mode that starts rotation, and the only one that sets isCarousel,
            // which makes the carousel button appear in the bar.
            case R.id.thang4:
                /**环绕*/
                if (currSelect != 4 && isPlayer) {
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
                break;
            case R.id.thang5:
                /**小行星模式*/
                if (currSelect != 5 && isPlayer) {
                    currSelect = 5;
                    mFrameRender.displayMode = 4;
                    mFrameRender.eyeMode = 0;
                    glSurface.isRun = false;
                    setClickMode(5);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                }
                break;
            case R.id.thang6:
                if (currSelect != 6 && isPlayer) {
                    currSelect = 6;
                    glSurface.isRun = false;
                    mFrameRender.displayMode = 5;
                    mFrameRender.eyeMode = 0;
                    setClickMode(6);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                }
                break;
            // Side-row modes set nitialState to 1 so the row switchers know which row was last
            // used.
            case R.id.shang1:
                /**圆柱模式*/
                if (currSelect != 7 && isPlayer) {
                    if(currSelect != 7){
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
                break;
            case R.id.shang2:
                if (currSelect != 8 && isPlayer) {
                    currSelect = 8;
                    glSurface.isRun = false;
                    mFrameRender.displayMode = 7;
                    mFrameRender.eyeMode = 0;
                    setClickMode(8);
                    nitialState = 1;
                    isCarousel = false;
                    setBottomNum();
                }
                break;
            // The resolution popup opens only while playing or connecting; the highlighted
            // background is cleared when the popup is dismissed.
            case R.id.flunt:
                if (isPlayer || isconnecting) {
                    showResolution();
                    flunt.setBackgroundResource(R.drawable.bg_shap);
                }
                break;
            // Switches to the top row. If the side row was in use and video is playing, the
            // renderer is also moved to the thang2 mode. If that mode is already active or nothing
            // plays, the early break leaves the bottom bar as it is.
            case R.id.status1:
                sideHang.setVisibility(View.GONE);
                rightAmgArrow.setVisibility(View.GONE);
                topHang.setVisibility(View.VISIBLE);
                leftImgArrow.setVisibility(View.VISIBLE);
                setClickMode(9);
                if (nitialState == 1) {
                    if (currSelect == 1 || !isPlayer) {
                        break;
                    }
                    currSelect = 1;
                    mFrameRender.displayMode = 0;
                    mFrameRender.eyeMode = 0;
                    glSurface.isRun = false;
                    setClickMode(2);
                    nitialState = 2;
                }
                isCarousel = false;
                setBottomNum();
                break;
            // Mirror of status1 for the side row: the cylinder button is highlighted at once, and
            // the renderer is moved to displayMode 6 only if the top row was in use and video is
            // playing.
            case R.id.status2:
                sideHang.setVisibility(View.VISIBLE);
                rightAmgArrow.setVisibility(View.VISIBLE);
                topHang.setVisibility(View.GONE);
                leftImgArrow.setVisibility(View.GONE);
                setClickMode(10);
                setClickMode(7);//側面默認圓柱模式
                if (nitialState == 2) {
                    if (currSelect == 7 || !isPlayer) {
                        break;
                    }
                    if(currSelect != 7){
                        currSelect = 7;
                        glSurface.isRun = false;
                        mFrameRender.displayMode = 6;
                        mFrameRender.eyeMode = 0;

                    }
                    nitialState = 1;
                }
                isCarousel = false;
                setBottomNum();
                break;
            default:
                break;
        }
    }

    /**
     * 設置模式按鈕狀態
     *
     * @param num
     */
    private void setClickMode(int num) {
        // Updates highlight images only; it does not touch the renderer. Values 1 to 6 highlight
        // one top-row button, 7 and 8 one side-row button, 9 and 10 one row switcher, and other
        // values do nothing. Each case rewrites its whole group, so at most one button per group
        // stays highlighted.
        switch (num) {
            case 1:
                /**普通展示*/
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
                /**大行星模式*/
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
                break;
            case 5:
                /**小行星模式*/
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
                /**圆柱模式*/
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
            default:
                break;
        }
    }

    /**
     * 获取屏幕分辨率
     */
    private void getScreenPlexis() {
        // Stores the display's pixel size in ScWidth and ScHeight.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ScWidth = dm.widthPixels;
        ScHeight = dm.heightPixels;
    }

    /**
     * 获取视频播放地址
     */
    private void getVideoPath() {
        // Runs on a worker thread. isconnecting is set first so the click guards treat the screen
        // as busy at once. The request carries the device name, the current hour in GMT+8 and the
        // stream type, and VR mode always asks for "main".
        isconnecting = true;
        if (isVR) {
            streamType = "main";
        }
        Map<String, String> params = new HashMap<>();
        params.put("device_name", deviceName);
        System.out.println("current time is " + getCuttHoure());
        params.put("time", "" + getCuttHoure());
        params.put("type", streamType);
        // Both callbacks only post messages, so parsing and view work happen on the main looper:
        // what=200 carries the response body, and what=7651 carries the current playerId.
        HttpInferaceFactory.getPostResponse("https://api.demo.example/testDevice/getDeviceVideo", params, new HttpInferaceFactory.postCallBack() {
            @Override
            public void responseSuccess(String response) {
                System.out.println("httpresponse fg = " + response);
                Message msg = Message.obtain();
                msg.what = 200;
                msg.obj = response;
                handler.sendMessage(msg);
            }

            @Override
            public void responseError(int errorCode) {
                System.out.println("httpresponse fg errorCode = " + errorCode);
                Message msg = Message.obtain();
                LogUtil.debugLog("handler##closCONNFILURE111111111111");
                msg.what = 7651;
                msg.obj = playerId;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 获取东八区当前小时
     */
    private int getCuttHoure() {
        // Hour of day in GMT+8 regardless of the device time zone; for example, 23:30 UTC gives 7.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return mCalendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Main-looper state machine for the fetch and the player. 200 parses the URL, 12714 starts the
     * player, 7651 closes it, and 7650 or 7826 mark playback as live.
     */
    class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A reply with code 0 forwards data.url (an empty string if absent) as STARTVIDEO.
                // A non-zero code, malformed JSON or a missing "code" or "data" field posts the
                // same 7651 failure as a network error.
                case 200:
                    String response = (String) msg.obj;
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("code");
                        if (code == 0) {
                            JSONObject ob = object.getJSONObject("data");
                            Message m = new Message();
                            m.obj = ob.optString("url");
                            LogUtil.debugLog("handler##closstart22222222222");
                            m.what = STARTVIDEO;
                            handler.sendMessage(m);
                        } else {
                            Message m = new Message();
                            LogUtil.debugLog("handler##closCONNFILURE22222222222");
                            m.what = 7651;
                            m.obj = playerId;
                            handler.sendMessage(m);
                        }
                    } catch (Exception e) {
                        Message ms = new Message();
                        e.printStackTrace();
                        LogUtil.debugLog("handler##closCONNFILURE3333333333");
                        ms.what = 7651;
                        ms.obj = playerId;
                        handler.sendMessage(ms);
                    }
                    break;
                // If closeDemo ran while the request was in flight, isconnecting is already false,
                // so the player is not started; closeDemo just resets the UI.
                case 12714: {
                    if (!isconnecting) {
                        LogUtil.debugLog("handler##close player111111111111");
                        //播放已经关闭，没有成功
                        closeDemo();
                    } else {
                        if (isVR) {
                            isVRDemo.setVisibility(View.VISIBLE);
                            notVRDemo.setVisibility(View.GONE);
                            //默认展示模式
                            setClickMode(2);
                            setClickMode(9);
                            sideHang.setVisibility(View.GONE);
                            rightAmgArrow.setVisibility(View.GONE);
                            topHang.setVisibility(View.VISIBLE);
                            leftImgArrow.setVisibility(View.VISIBLE);
                        } else {
                            isVRDemo.setVisibility(View.GONE);
                            notVRDemo.setVisibility(View.VISIBLE);
                        }
                        LogUtil.debugLog("handler##start player");
                        closeVr.setImageResource(R.drawable.icon_index_close3x);
                        playDevice.setVisibility(View.GONE);

                        // The panel and the default mode are reset before the player is created,
                        // so the controls match the new session.
                        createVideoPlay((String) msg.obj);
                    }
                    break;
                }
                // Closes playback only when the message's id equals the current playerId; a
                // message with a null obj is ignored.
                case 7651:
                    LogUtil.debugLog("handler##close player222222222222");
                    if (msg.obj != null) {
                        int pid = (int) msg.obj;
                        //停止之前的播放
                        if (pid == playerId) {
                            closeDemo();
                        }
                    }
                    break;
                // Success path for the flat view: it attaches the GLPlayView built in
                // createVideoPlay if it has no parent yet, reports the scan, and saves the page
                // state.
                case 7650:
                    //播放成功
                    isconnecting = false;
                    isPlayer = true;
                    LogUtil.debugLog("player ok12144545121212");
                    vrprogress.setVisibility(View.GONE);
                    closeVr.setImageResource(R.drawable.icon_index_close3x);
                    playDevice.setVisibility(View.GONE);
                    if (surfaceParent != null) {
                        if (video != null && video.getParent() == null)
                            surfaceParent.addView(video);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            scanDeviceVideo();
                        }
                    }).start();
                    cutDevicePage();
                    break;
                // If playback was stopped in the meantime, this only closes. Otherwise it builds
                // the GL renderer from the frame size in msg.obj and attaches the panorama
                // surface, then reports the scan and saves the state.
                case 7826:
                    vrprogress.setVisibility(View.GONE);
                    //停止了故隐藏进度条 即关闭播放
                    if (isconnecting == false) {
                        LogUtil.debugLog("handler##close player3333333333333");
                        closeDemo();
                        break;
                    } else {
                        FrameSize frameSize = (FrameSize) msg.obj;
                        isconnecting = false;
                        isPlayer = true;
                        Log.e("surfaceParent size ", "" + surfaceParent.getChildCount());
                        initSurfaceView(frameSize.getFrameWidth(), frameSize.getFrameHeight());
                        System.out.println("POSTFRAMESIZE...........getFrameWidth is." + frameSize.getFrameWidth() + "  getFrameHeight is " + frameSize.getFrameHeight());
                        GLFrameRenderer.isPlayer = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                scanDeviceVideo();
                            }
                        }).start();
                        cutDevicePage();
                    }
                    break;
            }
        }
    }

    /**
     * The renderer gets the container size, the video frame size and the handler; it is set on
     * glSurface before the surface is added to surfaceParent.
     */
    private void initSurfaceView(int videoWidth, int videoHeight) {
        mFrameRender = new GLFrameRenderer(this, glSurface, Width, Height, handler, videoWidth, videoHeight);
        glSurface.setRenderer(mFrameRender);
        surfaceParent.addView(glSurface);
    }

    /**
     * Registered on the flat view's holder in createVideoPlay; surface events need no action here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * 关闭当前播放器
     */
    private void closeDemo() {
        // The native close runs only if a session exists. In VR mode the renderer flags are reset,
        // the surface listener is removed and mFrameRender is dropped, so the next session builds
        // a new one. The view and button reset below happens on every call.
        if (isPlayer || isconnecting) {
            NativeMediaPlayer.JniCloseVideoPlay(playerId, "");
            isPlayer = false;
            isconnecting = false;
            if (isVR && glSurface != null && mFrameRender != null) {
                glSurface.isRun = false;
                mFrameRender.displayMode = 0;
                mFrameRender.isPlayer = false;
                mFrameRender.eyeMode = 0;
                if (glSurface != null) {
                    glSurface.unRigisterListener();
                }
                mFrameRender = null;
            }
        }
        surfaceParent.removeAllViews();
        vrprogress.setVisibility(View.GONE);
        closeVr.setImageResource(R.drawable.icon_index_ercon3x);
        playDevice.setVisibility(View.VISIBLE);
        LogUtil.debugLog("handler##set BD111111111");
        // Reverting to "sub" is why the resolution handlers set streamType inside their worker
        // thread, after closeDemo has run.
        streamType = "sub";

    }

    /**
     * 创建视频播放
     * @param urlString
     */
    private void createVideoPlay(String urlString) {

        LogUtil.e("createVideoPlay==isVR",String.valueOf(isVR));

        // VR mode creates a new GLFrameSurface as the native target; it is added to surfaceParent
        // later, when initSurfaceView runs. Flat mode creates a GLPlayView sized to the container,
        // which is attached on message 7650. Both clear surfaceParent after starting the player
        // with the current playerId.
        if (isVR) {
            userName = "demo_user@demo.example";
            glSurface = new GLFrameSurface(this);
            mPlayer = new NativeMediaPlayer(handler);
            mPlayer.NativeCreateMediaPlayer(
                    glSurface,
                    1, urlString, "deviceId",
                    0, 0, playerId, 0, userName, "", "",
                    "", 0, 1);
            mPlayer.JniStartDirectVideo(playerId);
            surfaceParent.removeAllViews();
        } else {
            video = new GLPlayView(this, playerId, Width, Height, handler, "0");
            video.getHolder().addCallback(this);
            mPlayer = new NativeMediaPlayer(handler);
            LogUtil.e("createVideoPlayp==video",String.valueOf(video));
            LogUtil.e("createVideoPlayp==Action.RTSP_DATA_MODE",String.valueOf(1));
            LogUtil.e("createVideoPlayp==urlString",urlString);
            LogUtil.e("createVideoPlayp==playerId",String.valueOf(playerId));
            LogUtil.e("createVideoPlayp==userName",userName);
            mPlayer.NativeCreateMediaPlayer(
                    video,
                    1, urlString, "deviceId",
                    0, 0, playerId, 1, userName, "", "",
                    "", 0, 0);
            mPlayer.JniStartDirectVideo(playerId);
            surfaceParent.removeAllViews();
        }

    }

    /**
     * 扫码查看设备类型回调接口
     */
    private void scanDeviceVideo() {
        // Reports that the device was viewed; the response is only logged and errors are ignored.
        Map<String, String> params = new HashMap<>();
        params.put("device_name", deviceName);
        HttpInferaceFactory.getPostResponse("https://api.demo.example/testDevice/ScanDeviceByName", params, new HttpInferaceFactory.postCallBack() {
            @Override
            public void responseSuccess(String response) {
                System.out.println("response............" + response);
            }

            @Override
            public void responseError(int errorCode) {

            }
        });
    }

    /**
     * Saves a flag, the container size and the device name in StringCache under the keys shown.
     */
    private void cutDevicePage() {
        StringCache.getInstance().saveBusinessDate("cutDeviceBg", true);
        StringCache.getInstance().saveBusinessDate("CutWidth", Width);
        StringCache.getInstance().saveBusinessDate("CutHeight", Height);
        StringCache.getInstance().saveBusinessDate("deviceName", deviceName);
    }

    /**
     *
     * 切換分辨率
     */
    private void showResolution() {
        // Builds a popup with HD and standard choices, each sized to width/5 through the shared
        // lp.
        View contentView = LayoutInflater.from(DemostrationActivity.this).inflate(R.layout.pop_demo_resolution, null);
        lp.width = width / 5;
        contentView.findViewById(R.id.bd_resolution).setLayoutParams(lp);
        contentView.findViewById(R.id.hd_resolution).setLayoutParams(lp);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        int[]  location = new int[2];
        int popupWidth = flunt.getMeasuredWidth();
        int popupHeight = flunt.getMeasuredHeight();
        flunt .getLocationOnScreen(location);
        // The popup is centred on flunt's middle, using flunt's own measured width, and placed
        // twice flunt's height above it. For example, with flunt at (100, 1500), 200 wide and 60
        // high: x = 100 + 100 - 100 = 100 and y = 1500 - 120 - 1 = 1379.
        popupWindow.showAtLocation(flunt, Gravity.NO_GRAVITY,
                (location[0] + flunt.getWidth() / 2) - popupWidth / 2,
                location[1] - popupHeight * 2 - 1);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                flunt.setBackgroundResource(R.color.transparent);
            }
        });
        contentView.findViewById(R.id.hd_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounced like the close button. Choosing the current stream only dismisses the
                // popup. Otherwise, if a session exists, it is closed, playerId flips between 1
                // and 2 and the URL is fetched again for "main". With no session the popup is
                // dismissed and only the time is recorded.
                if(intervalTime+TIME_INTERVAL<System.currentTimeMillis()) {
                    if (streamType.equals("main")) {
                        popupWindow.dismiss();
                    } else {
                        if (isPlayer || isconnecting) {
                            LogUtil.debugLog("handler##close player666666666666");
                            closeDemo();
                            if (playerId == 1)
                                playerId = 2;
                            else
                                playerId = 1;
                            isPlayer = false;
                            isconnecting = false;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    streamType = "main";
                                    getVideoPath();
                                }
                            }).start();
                            vrprogress.setVisibility(View.VISIBLE);
                            closeVr.setImageResource(R.drawable.icon_index_close3x);
                            playDevice.setVisibility(View.GONE);
                            flunt.setText(R.string.hd_text);
                            flunt.setBackgroundResource(R.color.transparent);
                        }
                        popupWindow.dismiss();
                        intervalTime=System.currentTimeMillis();
                    }
                }
            }
        });
        contentView.findViewById(R.id.bd_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the HD handler for the "sub" stream.
                if(intervalTime+TIME_INTERVAL<System.currentTimeMillis()) {
                    if (streamType.equals("sub")) {
                        popupWindow.dismiss();
                    } else {
                        if (isPlayer || isconnecting) {
                            LogUtil.debugLog("handler##close player7777777777777");
                            closeDemo();
                            if (playerId == 1)
                                playerId = 2;
                            else
                                playerId = 1;
                            isPlayer = false;
                            isconnecting = false;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    streamType = "sub";
                                    getVideoPath();
                                }
                            }).start();
                            vrprogress.setVisibility(View.VISIBLE);
                            closeVr.setImageResource(R.drawable.icon_index_close3x);
                            playDevice.setVisibility(View.GONE);
                            flunt.setText(R.string.bd_text);
                            flunt.setBackgroundResource(R.color.transparent);
                        }
                        popupWindow.dismiss();
                        intervalTime=System.currentTimeMillis();
                    }
                }
            }
        });
    }
    /**
     * The layout changes only when the system auto-rotate setting is 1. Portrait restores the
     * title, bottom bar, device details and R.dimen.demo margins and leaves fullscreen. Landscape
     * hides them, removes the margins and goes fullscreen. With auto-rotate off, the portrait
     * layout is always applied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int screenchange = 0;
        try {
            screenchange = Settings.System.getInt ( getContentResolver (), Settings.System.ACCELEROMETER_ROTATION);
            LogUtil.e("screenchangescreenchange==",String.valueOf(screenchange));
            View parent = findViewById(R.id.playerLin);
            View device_params = findViewById(R.id.device_params);
            if (screenchange == 1) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    vrTitle.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    device_params.setVisibility(View.VISIBLE);
                    if(surfaceParent!=null){
                        ViewGroup.MarginLayoutParams lp =(ViewGroup.MarginLayoutParams)parent.getLayoutParams();
                        int margin = getResources().getDimensionPixelSize(R.dimen.demo);
                        lp.setMargins(0,margin,0,margin);
                        parent.setLayoutParams(lp);
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                }
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    vrTitle.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
                    device_params.setVisibility(View.GONE);
                    if(surfaceParent!=null){
                        ViewGroup.MarginLayoutParams lp =(ViewGroup.MarginLayoutParams)parent.getLayoutParams();
                        lp.setMargins(0,0,0,0);
                        parent.setLayoutParams(lp);
                    }
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                // For the flat view, after 300 ms (time for the new layout to be measured) the
                // video is rendered again at surfaceParent's measured size and a frame is redrawn.
                if(video!=null) {
                    surfaceParent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.debugLog("demowidthheight = %d , %d", surfaceParent.getMeasuredWidth(), surfaceParent.getMeasuredHeight());
                            GLRenderer.renderVideo(playerId, 0, 0, surfaceParent.getMeasuredWidth(), surfaceParent.getMeasuredHeight());
                            NativeMediaPlayer.drawFrame(video);
                        }
                    }, 300);
                }
            } else {
                vrTitle.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                device_params.setVisibility(View.VISIBLE);
                if(surfaceParent!=null){
                    ViewGroup.MarginLayoutParams lp =(ViewGroup.MarginLayoutParams)parent.getLayoutParams();
                    int margin = getResources().getDimensionPixelSize(R.dimen.demo);
                    lp.setMargins(0,margin,0,margin);
                    parent.setLayoutParams(lp);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // Closing the player here makes sure the native session ends whenever the screen is left
        // with the back key.
        super.onBackPressed();
        closeDemo();

    }
}
