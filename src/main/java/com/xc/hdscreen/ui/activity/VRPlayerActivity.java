/*
 * Plays one device's live stream on an OpenGL surface and lets the user switch panoramic display
 * modes, record, mute, request snapshots and hold to talk. Startup is a chain of messages on
 * MyHandler. A one-shot layout listener posts STARTVIDEO, which queries stream info. A 7827 reply
 * of type stream_info with a code other than 200 creates the native player and surface. A 7826
 * message carrying the frame size then builds the renderer and marks the stream as playing. The
 * flags isConnecting, isPlayer, isRecording and isVoice gate the buttons, and closePlayer, onPause
 * and onDestroy each undo the same chain.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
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
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.FrameSize;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.dialog.TalkPopupWindow;
import com.xc.hdscreen.ui.player.DevicePlayer;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles its own button clicks through onClick, except the talk button, which initOnTouch wires
 * separately. The playerId field (1) is the single native player slot passed to every
 * player-scoped native call in this class.
 */
public class VRPlayerActivity extends BaseActivity implements View.OnClickListener {

    /***************************** vr视频播放 ***************************************/
    public static void startVRPlayerActivity(Context context, LocalDevice device) {
        // A null context or device makes this a silent no-op rather than an error.
        if (context == null || device == null)
            return;
        Intent intent = new Intent(context, VRPlayerActivity.class);
        // The device travels under the extra key "LocalDevice", which onCreate reads back with
        // getParcelableExtra, so both sides must keep the same key.
        intent.putExtra("LocalDevice", device);
        context.startActivity(intent);
    }

    /**
     * Tracks which mode row is active: 2 while a top-row (thang) mode is chosen, 1 while a
     * side-row (shang) mode is chosen. status1 and status2 read it to decide whether switching
     * rows must also switch the display mode.
     */
    private int nitialState = 1;
    private GLFrameSurface glSurface;
    //默认选定的视频模式
    private int currSelect = 1;
    /**
     * Created only in initSurfaceView once a frame size arrives, so it stays null until the stream
     * first delivers one. The mode buttons write its displayMode, eyeMode and angle fields
     * directly, and they do so only while isPlayer is true.
     */
    public GLFrameRenderer mFrameRender;
    private boolean isconnecting = false; //是否正在重新连接，默认为false
    private ImageView thang1;
    private ImageView thang2;
    private ImageView thang3;
    private ImageView thang4;
    private ImageView thang5;
    private ImageView thang6;
    private ImageView shang1;
    private ImageView shang2;
    private TitleView vrTitle;
    private LocalDevice device;
    private FrameLayout surfaceParent;
    private ImageView playDevice;
    private ProgressBar vrprogress;
    private TextView vrdeviceName;

    private LinearLayout bottomView;



    //播放器id
    private int playerId = 1;
    //码流类型
    private String streamType = "sub";
    //当前模式
    private int currModle = 1;
    /**
     * Message code that starts the connect chain. It is posted by the layout listener, the play
     * button and the reconnect thread, and MyHandler handles it alongside its other numeric codes.
     */
    private static final int STARTVIDEO = 12714;
    private GLPlayView video;

    private LinearLayout sideHang;
    private ImageView status1;
    private ImageView leftImgArrow;
    private ImageView status2;
    private ImageView rightAmgArrow;
    private LinearLayout topHang;
    private Context context;
    private TextView videoVr;
    private TextView screenVr;
    private TextView muteVr;
    private TextView closeVr;
    private TextView carouselVr;
    private TextView talkImg;
    private DAO dao;
    private LinearLayout status;
    private LinearLayout vrPlayview;

    private ImageView playStatusImg;
    /**
     * Audio format sent with cmd_start_voice_talk in openTalk, together with EAudioEcodeType:
     * sample rate 8000, one channel, bit width 8.
     */
    private static final int SampleRate = 8000;
    private static final int ChannelNum = 1;
    private static final int BitWidth = 8;
    private TalkPopupWindow talkPopupWindow;
    /**
     * Self-reposting talk-duration ticker made by countTimer. It is kept in a field so that
     * ACTION_UP can remove it from the handler.
     */
    private Runnable timerRunnable;
    private MyHandler handler;
    /**
     * Taken from videoVr in setBottomNum and then set on every bottom button. All of them
     * therefore share one params object and one width.
     */
    private ViewGroup.LayoutParams lp;
    /**
     * Holds the handler given in initView. It is used only for NativeCreateMediaPlayer; the other
     * native calls go through static methods.
     */
    private NativeMediaPlayer nativePlayer;
    private static final int EAudioEcodeType = 1;
    /**
     * Display width and height read in onCreate; width sizes the bottom buttons. These are
     * separate from Width and Height, which hold the measured size of the surface container.
     */
    private int width;
    private int height;

    @Nullable
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_vr_layout);
        // Reads the full display size before initView runs, because setBottomNum inside initView
        // needs width.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("LocalDevice")) {
            device = (LocalDevice) intent.getParcelableExtra("LocalDevice");
        }
        // Without a device there is nothing to play, so the activity closes at once. The return
        // keeps the rest of onCreate from touching a null device.
        if (device == null) {
            finish();
            return;
        }

        vrTitle = (TitleView) findViewById(R.id.vr_title);
        vrTitle.setTitle(device.getDeviceId());
        vrTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back tears the stream down before finishing, so the native player stops
                // without waiting for the lifecycle callbacks.
                closePlayer(playerId);
                finish();
            }
        });
        // Must be set before initView, which hands context to the DAO and later code uses it for
        // toasts and intents.
        context = this;
        initView();
        initOnTouch();
        // Width and Height are 0 until the container is laid out, and GLFrameRenderer receives
        // them later. The stream is therefore started from the first layout pass rather than
        // directly in onCreate.
        ViewTreeObserver videoScreen = surfaceParent.getViewTreeObserver();
        videoScreen.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself makes the listener one-shot, so later layout passes, such as
                // after rotation, neither restart the stream nor update Width and Height.
                surfaceParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Width = surfaceParent.getWidth();
                Height = surfaceParent.getHeight();
                // Skips the auto-start when a connection is already under way or playing.
                if(!isConnecting && !isPlayer){
                    Message m = new Message();
                    m.what = STARTVIDEO;
                    m.obj = device;
                    handler.sendMessage(m);
                }
            }
        });
        // Sets the startup look: top row shown, thang2 highlighted, down arrow selected and
        // nitialState 2. This matches currSelect's default of 1, the value thang2's branch assigns
        // for displayMode 0 and eyeMode 0.
        sideHang.setVisibility(View.GONE);
        rightAmgArrow.setVisibility(View.GONE);
        topHang.setVisibility(View.VISIBLE);
        leftImgArrow.setVisibility(View.VISIBLE);
        setClickMode(2);
        nitialState = 2;
        setClickMode(9);
    }

    /**
     * Packs the device login into a JSON object with the keys localName and localPwd. For example,
     * (a, b) gives an object with localName a and localPwd b. A JSON error is printed and the
     * empty string is returned instead.
     */
    private String stringToJson(String localName, String localPwd) {
        String json = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("localName", localName);
            obj.put("localPwd", localPwd);
            json = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    private void initView() {
        dao = new DAO(context);
        // MyHandler is bound to the Looper of the calling thread. Since initView runs from
        // onCreate on the main thread, every message, including ones posted from worker threads,
        // is handled on the UI thread.
        handler = new MyHandler(Looper.myLooper());
        nativePlayer = new NativeMediaPlayer(handler);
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
        videoVr = (TextView) findViewById(R.id.video_vr);
        screenVr = (TextView) findViewById(R.id.screen_vr);
        muteVr = (TextView) findViewById(R.id.mute_vr);
        closeVr = (TextView) findViewById(R.id.close_vr);
        carouselVr = (TextView) findViewById(R.id.carousel_vr);
        vrPlayview = (LinearLayout) findViewById(R.id.vr_playview);
        bottomView = (LinearLayout) findViewById(R.id.bottom_view);
        talkImg = (TextView) findViewById(R.id.talk_vr);

        //底部按钮等宽
        setBottomNum();
        playDevice.setImageResource(R.drawable.icon_play);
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
     * True only in the thang4 mode. It decides whether the carousel button is shown and whether
     * the bottom row is split into five or four parts.
     */
    private boolean isCarousel = false;
    /**
     * Splits the display width evenly among the visible bottom buttons. On a 1080-pixel display
     * each button gets 216 with the carousel button (five buttons) or 270 without it (four). The
     * talk button is not part of this sizing.
     */
    private void setBottomNum(){
        lp = videoVr.getLayoutParams();
        if(isCarousel){
            carouselVr.setVisibility(View.VISIBLE);
            LogUtil.e("screen=====width",String.valueOf(width));
            lp.width = width/5;
            videoVr.setLayoutParams(lp);
            screenVr.setLayoutParams(lp);
            muteVr.setLayoutParams(lp);
            closeVr.setLayoutParams(lp);
            carouselVr.setLayoutParams(lp);
        }else {
            carouselVr.setVisibility(View.GONE);
            LogUtil.e("screen=====width", String.valueOf(width));
            lp.width = width / 4;
            videoVr.setLayoutParams(lp);
            screenVr.setLayoutParams(lp);
            muteVr.setLayoutParams(lp);
            closeVr.setLayoutParams(lp);
        }
    }


    /**
     * Each display-mode case follows one pattern. Nothing happens unless playing and the chosen
     * mode differs from currSelect. Then the code records currSelect, writes displayMode and
     * eyeMode, stops or starts the carousel, highlights the button, sets nitialState and re-sizes
     * the bottom row. Mapping: thang1 gives currSelect 2 and eyeMode 3; thang2 gives 1; thang3
     * gives 3 with displayMode 3; thang4 gives 4 with eyeMode 2; thang5 gives 5 with displayMode
     * 4; thang6 gives 6 with displayMode 5; shang1 gives 7 with displayMode 6; shang2 gives 8 with
     * displayMode 7.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //巡航按钮
            case R.id.carousel_vr:
                // Toggles the surface's isRun flag, and the icon mirrors the new state. runSmooth
                // is called only on the off-to-on transition. The button is visible only after
                // thang4 has already started the carousel.
                if (glSurface.isRun) {
                    glSurface.isRun = false;
                    carouselVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_round3x), null, null);
                } else {
                    glSurface.isRun = true;
                    carouselVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_round_hov3x), null, null);
                    glSurface.runSmooth();
                }
                break;
            case R.id.close_vr:
                // Besides stopping the stream, restores the startup look: empty name, carousel
                // button hidden, thang2 and the down arrow highlighted, top row shown. closePlayer
                // sets currSelect back to 1 to match.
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
            case R.id.mute_vr:
                // Acts only while playing. It toggles live audio for channel 0, and isVoice
                // records which state the device was last told. openTalk and closeTalk read
                // isVoice to restore audio after talking.
                if (isPlayer) {
                    if (isVoice) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("cmd", "cmd_stop_live_audio");
                        params.put("device_id", device.getDeviceId());
                        params.put("channel_id", 0);
                        NativeMediaPlayer.JniCloseAudio(playerId, JniRequestUtils.getRequestToJni(params));
                        isVoice = false;
                        muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
                    } else {
                        Map<String, Object> param = new HashMap<>();
                        param.put("cmd", "cmd_play_live_audio");
                        param.put("device_id", device.getDeviceId());
                        param.put("channel_id", 0);
                        NativeMediaPlayer.JniOpenAudio(playerId, JniRequestUtils.getRequestToJni(param));
                        isVoice = true;
                        muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
                    }
                }
                break;
            case R.id.playDevice:
                // Playback needs the cached islogin flag; without it, LoginActivity opens instead.
                // When logged in, the same guard as the layout listener prevents a second connect
                // while one is active.
                boolean isLogin = StringCache.getInstance().getBooleanPreference("islogin");
                if (isLogin) {
                    if (!isConnecting && !isPlayer) {
                        Message m = new Message();
                        m.what = STARTVIDEO;
                        m.obj = device;
                        handler.sendMessage(m);
                    }
                } else {
                    Intent in = new Intent(context, LoginActivity.class);
                    context.startActivity(in);
                }
                break;
            //视频截屏
            case R.id.screen_vr:
                // Only stores the cutPage flag, the measured surface size and the device id in
                // StringCache. This branch makes no native capture call itself.
                if (isPlayer) {
                    StringCache.getInstance().saveBusinessDate("cutPage", true);
                    StringCache.getInstance().saveBusinessDate("CutWidth", Width);
                    StringCache.getInstance().saveBusinessDate("CutHeight", Height);
                    StringCache.getInstance().saveBusinessDate("dId", device.getDeviceId());
                }
                break;
            case R.id.shang1:
                // Unlike the top-row modes, this sets nitialState to 1, which marks the side row
                // as the active one for status1.
                if (currSelect != 7 && isPlayer) {    //七彩球形模式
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
                break;
            case R.id.shang2:
                // Selects displayMode 7 and turns the carousel off. As with shang1, the side row
                // becomes the active row through nitialState 1.
                if (currSelect != 8 && isPlayer) {    //360全景模式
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
            case R.id.status1:
                // Switches to the top row. If a side-row mode was active (nitialState 1) while
                // playing, the code falls back to the currSelect 1 mode and highlights thang2, so
                // the picture matches the row now shown. Otherwise only the row and arrow icons
                // change.
                sideHang.setVisibility(View.GONE);
                rightAmgArrow.setVisibility(View.GONE);
                topHang.setVisibility(View.VISIBLE);
                leftImgArrow.setVisibility(View.VISIBLE);
                setClickMode(9);
                if (nitialState == 1 && currSelect != 1 && isPlayer) {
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
            case R.id.status2:
                // Mirror of status1 for the side row. If a top-row mode was active, it jumps to
                // the shang1 mode (currSelect 7, displayMode 6). The shang1 icon is highlighted
                // even when nothing is playing.
                sideHang.setVisibility(View.VISIBLE);
                rightAmgArrow.setVisibility(View.VISIBLE);
                topHang.setVisibility(View.GONE);
                leftImgArrow.setVisibility(View.GONE);
                setClickMode(10);
                setClickMode(7);
                if (nitialState == 2 && currSelect != 7 && isPlayer) {    // 七彩球形模式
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

                break;
            // VR 1分屏
            case R.id.thang1:
                if (currSelect != 2 && isPlayer) {
                    currSelect = 2;
                    glSurface.isRun = false;
                    mFrameRender.displayMode = 0;
                    mFrameRender.eyeMode = 3;
                    // vDegrees is set to the limit FHSDK computes from the renderer's hwin,
                    // instead of being reset to 0 as setWinSel does.
                    mFrameRender.vDegrees = FHSDK.getMaxVDegress(mFrameRender.hwin);
                    setClickMode(1);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                }


                break;
            // VR 2分屏
            case R.id.thang2:
                // Restores the default mode, displayMode 0 and eyeMode 0, which is also the state
                // closePlayer and onPause leave the renderer in.
                if (currSelect != 1 && isPlayer) {
                    currSelect = 1;
                    mFrameRender.displayMode = 0;
                    mFrameRender.eyeMode = 0;
                    glSurface.isRun = false;
                    setClickMode(2);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                    System.out.println("displayMode is displayMode==" + mFrameRender.displayMode);
                }
                break;
            // VR 3分屏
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
            // 鱼眼模式 半球
            case R.id.thang4:
                // The only mode that starts the carousel: isRun is set true and runSmooth called,
                // and isCarousel is set true so setBottomNum shows the carousel button and uses
                // five columns.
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
            // 4分屏模式
            case R.id.thang5:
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
            // 6分屏模式
            case R.id.thang6:
                if (currSelect != 6 && isPlayer) {
                    currSelect = 6;
                    mFrameRender.displayMode = 5;
                    mFrameRender.eyeMode = 0;
                    glSurface.isRun = false;
                    setClickMode(6);
                    nitialState = 2;
                    isCarousel = false;
                    setBottomNum();
                }
                break;

            //视频录像
            case R.id.video_vr:
                // Stopping a recording is immediate, but starting one is allowed only once more
                // than a second has passed. With lastTime 5000, a tap at 5800 or 6000 is ignored;
                // one at 6100 starts recording and sets lastTime to 6100.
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
     * Sets the highlight within one icon group only. Values 1 to 6 pick one of the six thang
     * buttons and reset the other five, 7 and 8 switch between the two shang buttons, and 9 and 10
     * switch between the down and side arrows. Other numbers do nothing. Because the groups are
     * independent, callers often pair calls, such as 2 with 9 for the startup look.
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
            // VR 底部模式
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

    /**
     * Each branch that reads msg.obj casts it to the single type it expects for that code, so a
     * message carrying a different object type would throw a ClassCastException on the UI thread.
     */
    class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7650:
                    System.out.println("decode success....................");
                    break;
                case 7651:
                    System.out.println("connect failure...........................");
                    // On this code the session is torn down through closePlayer, which also shows
                    // the play button again.
                    closePlayer(playerId);
                    break;
                case 7826:
                    // Frame-size branch. It caches the device login under its id, hides the
                    // spinner and builds the renderer for the frame's pixel size before setting
                    // isPlayer, because the mode buttons dereference mFrameRender as soon as
                    // isPlayer is true. The view angle is reset and the background-snapshot
                    // request is stored last.
                    FrameSize frameSize = (FrameSize) msg.obj;
                    //当播放成功后，使用缓存将此设备缓存起来
                    StringCache.getInstance().addCache(device.getDeviceId(),
                            stringToJson(device.getDeviceAccount(), device.getDevicePwd()));
                    vrprogress.setVisibility(View.GONE);
                    initSurfaceView(frameSize.getFrameWidth(), frameSize.getFrameHeight());
                    isPlayer = true;
                    isConnecting = false;
                    mFrameRender.isPlayer = true;
                    setWinSel(isPlayer, currModle, currSelect);
                    takePhotoDeviceBackground();
                    break;

                case 7524:
                    // Stores the ImageInfo with the device account as its name and shows the
                    // success toast.
                    ImageInfo Iinfo = (ImageInfo) msg.obj;
                    Iinfo.setdName(device.getDeviceAccount());
                    dao.addImage(Iinfo);
                    ToastUtils.ToastMessage(context, getString(R.string.cutSucc));
                    System.out.println("cut success.......................");
                    break;
                case 7526:
                    // Same store as the branch above, but it also sets the device id and shows no
                    // toast.
                    ImageInfo image = (ImageInfo) msg.obj;
                    image.setdId(device.getDeviceId());
                    image.setdName(device.getDeviceAccount());
                    dao.addImage(image);
                    break;
                case DevicePlayer.RECONNECT_JNI_MSG_TAG:
                    // Reconnects only an active session. closePlayer runs first on the UI thread.
                    // The restart waits 500 ms on a plain thread and is then posted back as
                    // STARTVIDEO, so the connect chain runs on the main thread again.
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
                                Message m = new Message();
                                m.what = STARTVIDEO;
                                m.obj = device;
                                handler.sendMessage(m);
                            }
                        }).start();
                    }
                    break;
                case STARTVIDEO:
                    // Swaps the play button for the spinner, resets the highlights to the startup
                    // look and queries stream info for channel 0. isConnecting stays false until
                    // createVidePlayer runs.
                    playDevice.setVisibility(View.GONE);
                    vrprogress.setVisibility(View.VISIBLE);
                    setClickMode(2);
                    setClickMode(9);
                    sideHang.setVisibility(View.GONE);
                    rightAmgArrow.setVisibility(View.GONE);
                    topHang.setVisibility(View.VISIBLE);
                    leftImgArrow.setVisibility(View.VISIBLE);
                    startgetStreamInfo(0);
                    break;
                case 7827:
                    // Branches on the response type. For session_status, code 200 closes the
                    // player and any other code queries stream info again. For stream_info, code
                    // 200 closes the player and any other code creates the player and starts live
                    // video. Other types are only logged.
                    JniResponseBean jnibean = (JniResponseBean) msg.obj;
                    System.out.println("JNIRESPONSECODE............................." + jnibean.getType());
                    if (jnibean.getType().equals("session_status")) {
                        if (jnibean.getResponseCode() == 200) {
                            closePlayer(playerId);
                        } else {
                            startgetStreamInfo(0);
                        }
                    } else if (jnibean.getType().equals("stream_info")) {
                        if (jnibean.getResponseCode() == 200) {
                            closePlayer(playerId);
                        } else {
                            if (device != null)
                                createVidePlayer(device.getDeviceId(), 0, 0);
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Implements hold to talk: a press starts the talk and a duration timer shown in a popup, and
     * the release stops both. Returning true for every event keeps ACTION_UP coming to this
     * listener.
     */
    private void initOnTouch() {
        talkImg.setOnTouchListener(new View.OnTouchListener() {
            float downY = 0.0f;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogUtil.e("VR==motionEvent==",motionEvent.toString());
                // Asks the parent and grandparent not to intercept, so a scrolling container
                // cannot take the gesture away while the button is held.
                talkImg.getParent().requestDisallowInterceptTouchEvent(true);
                talkImg.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                // The popup is created on the first touch and reused afterwards.
                if(talkPopupWindow == null) {
                    talkPopupWindow = new TalkPopupWindow(VRPlayerActivity.this);
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When neither connecting nor playing, the press is consumed without
                        // starting a talk or the timer.
                        if(!isConnecting && !isPlayer) {
                            return true;
                        }
                        countTimer(true);
                        if(talkPopupWindow != null && !talkPopupWindow.isShowing()) {
                            talkPopupWindow.showAtLocation(surfaceParent, Gravity.CENTER, 0, 0);
                        }
                        talkPopupWindow.setTalkImage(R.drawable.voice);
                        talkPopupWindow.setTalkTip(getString(R.string.talk_tip_tx));
                        talkImg.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.talk_press), null, null);

                        downY=motionEvent.getY();
                        openTalk();
                        break;
                    case MotionEvent.ACTION_UP:
                        if(talkPopupWindow != null && talkPopupWindow.isShowing()) {
                            talkPopupWindow.dismiss();
                        }
                        talkImg.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.talk), null, null);
                        // countTimer(false) does nothing by itself; the ticker stops because
                        // timerRunnable is removed from the handler here. closeTalk runs only if a
                        // session is connecting or playing.
                        countTimer(false);
                        handler.removeCallbacks(timerRunnable);
                        downY=0;
                        if(isConnecting || isPlayer) {
                            closeTalk();
                        }
                        break;
                }
                return true;
            }
        });
    }
    /**
     * If live audio is on, it is first stopped on a worker thread and the mute icon is shown, but
     * isVoice stays true so that closeTalk turns audio back on. Then cmd_start_voice_talk with the
     * audio format constants and the device's local address is sent from another pool task, off
     * the UI thread.
     */
    private void openTalk() {
        if(isVoice) {
            ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("cmd", "cmd_stop_live_audio");
                    if(device != null) {
                        params.put("device_id", device.getDeviceId());
                    }else{
                        params.put("device_id", device.getDeviceId());
                    }
                    params.put("channel_id", 0);
                    NativeMediaPlayer.JniCloseAudio(playerId, JniRequestUtils.getRequestToJni(params));
                }
            });
            muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
        }
        ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("cmd", "cmd_start_voice_talk");
                param.put("device_id", device.getDeviceId());
                param.put("channel_id", 0);
                param.put("dev_local_ip", device.getDeviceIp());
                param.put("dev_local_port", device.getDevicePort());
                param.put("audioencodetype", EAudioEcodeType);
                param.put("samplerate", SampleRate);
                param.put("audiochannelnum", ChannelNum);
                param.put("audiobitwidth", BitWidth);
                param.put("stream_id", 0);

                LogUtil.debugLog("DevicePlayer##openTalk intent action down start ");
                int ret = NativeMediaPlayer.JniOpenLocalVoiceTalk(playerId, JniRequestUtils.getRequestToJni(param));
                LogUtil.debugLog("DevicePlayer##openTalk intent action down ret = " + ret);
            }
        });
    }
    /**
     * Restores the audio state recorded in isVoice. If it was on, live audio is reopened;
     * otherwise a stop is sent. Each request runs on a worker thread, and the runnables capture
     * maps built here. cmd_stop_voice_talk is then sent as its own task, whatever the audio branch
     * did.
     */
    private void closeTalk() {
        if(isVoice) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("cmd", "cmd_play_live_audio");
            param.put("device_id", device.getDeviceId());
            param.put("channel_id", 0);
            ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
                @Override
                public void run() {
                    NativeMediaPlayer.JniOpenAudio(playerId, JniRequestUtils.getRequestToJni(param));
                }
            });

            // Restating true keeps the flag consistent with the reopened audio and the audio-on
            // icon set next.
            isVoice = true;
            muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
        }else{
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cmd", "cmd_stop_live_audio");
            params.put("device_id", device.getDeviceId());
            params.put("channel_id", 0);
            ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
                @Override
                public void run() {
                    NativeMediaPlayer.JniCloseAudio(playerId, JniRequestUtils.getRequestToJni(params));
                }
            });
            muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
        }

        ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("cmd", "cmd_stop_voice_talk");
                param.put("device_id", device.getDeviceId());
                param.put("channel_id", 0);
                param.put("dev_local_ip", device.getDeviceIp());
                param.put("dev_local_port", device.getDevicePort());
                param.put("stream_id", 0);

                LogUtil.debugLog("DevicePlayer##closeTalk intent action down start ");
                int ret = NativeMediaPlayer.JniCloseLocalVoiceTalk(playerId, JniRequestUtils.getRequestToJni(param));
                LogUtil.debugLog("DevicePlayer##closeTalk intent action down ret = " + ret);
            }
        });
    }
    /**
     * Single-element arrays let the anonymous runnable carry the elapsed time from one run to the
     * next, and each call starts from fresh arrays. The first run is posted with no delay and
     * shows 0 ms. Each run then adds 1000 and reposts itself one second later, so the popup shows
     * 0, 1000 and 2000 ms as formatted by FileUtil.
     */
    private void countTimer(boolean startTalk) {
        final long[] timer = {0};
        final String[] timeStr = {""};
        if (startTalk) {
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    timeStr[0] = FileUtil.formatTime(timer[0]);
                    if(talkPopupWindow != null) {
                        talkPopupWindow.setTalkTime(timeStr[0]);
                    }
                    timer[0] += 1000;
                    handler.postDelayed(this, 1000);
                }
            };
            handler.postDelayed(timerRunnable, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops any recording and the stream, and removes the surface.
        // mFrameRender exists only once the first frame size (7826) came in.
        if (isRecording) {
            stopRecord(playerId);
        }
        if (glSurface != null) {
            glSurface.isRun = false;
        }
        isVoice = false;
        // The stop request goes out only for an active session, while the flags below are cleared
        // either way.
        if (isConnecting || isPlayer) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cmd", "cmd_stop_live_video");
            params.put("device_id", device.getDeviceId());
            params.put("channel_id", 0);
            NativeMediaPlayer.JniCloseVideoPlay(playerId, JniRequestUtils.getRequestToJni(params));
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
        // Leaves the play button showing. Because the layout listener has already removed itself,
        // playback restarts after resuming only through that button.
        vrprogress.setVisibility(View.GONE);
        playDevice.setVisibility(View.VISIBLE);
    }

    /**
     * True from the frame-size message until a teardown. It is what lets the mode, mute, snapshot
     * and record buttons act.
     */
    private boolean isPlayer = false;  //true播放、false停止
    /**
     * True from createVidePlayer until the frame-size message or a teardown. Together with
     * isPlayer, it marks a session that must be closed.
     */
    private boolean isConnecting = false;
    /**
     * Set by startRecord and cleared by stopRecord. Every teardown checks it so that a recording
     * is stopped before the stream.
     */
    private boolean isRecording = false;
    /**
     * Last live-audio state sent to the device. Teardowns clear it, and the talk methods use it to
     * restore audio afterwards.
     */
    private boolean isVoice = false;

    /**
     * When the first flag is true, resets the renderer's vertical and horizontal view angles to 0.
     * It is called right after a stream starts, so each session begins facing forward.
     */
    private void setWinSel(boolean isPlyay, int currModle, int currSel) {
        if (isPlyay) {  //重置视角
            mFrameRender.vDegrees = 0.0f;
            mFrameRender.hDegrees = 0.0f;

        }
    }


    private void startRecord(int currentWin) {
        // Updates the status icon and the record button before the native recording starts.
        ToastUtils.showToast(context, getResources().getString(R.string.beginRecord), Toast.LENGTH_SHORT);
        isRecording = true;
        playStatusImg.setImageResource(R.drawable.ico_connect_sign_down);
        videoVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
        openRecord(currentWin);
    }

    /**
     * Shared between openRecord and closeRecord: the h264 directory and the base name of the
     * current recording. The conversion thread reads both fields at the time it runs.
     */
    private String dpath = "";
    private String orginStreamName = "";
    private long lastTime = 0l;

    /**
     * Writes the raw stream to p2p/h264/thum_ plus a time stamp and .h264 on external storage,
     * creating the directory first. It stores the base name, the measured surface size and the
     * thubmills flag in StringCache.
     */
    private void openRecord(int winid) {
        dpath = Environment.getExternalStorageDirectory().getPath() + "/p2p/h264/";
        FileUtil.getDir(dpath);
        orginStreamName = "thum_" + getCurrentTime();
        StringCache.getInstance().saveBusinessDate("thumbName", orginStreamName);
        StringCache.getInstance().saveBusinessDate("VideoCutWidth", Width);
        StringCache.getInstance().saveBusinessDate("VideoCutHeight", Height);
        StringCache.getInstance().saveBusinessDate("thubmills", true);
        NativeMediaPlayer.JniVideoPlayerStartRecord(winid, dpath + orginStreamName + ".h264");
        System.out.println("startRecord::::::winid==::" + winid + ":::path ==:" + dpath + orginStreamName + ".h264");
    }

    /**
     * Builds a stamp of the form year-month-day!hour,minute,second with two-digit fields.
     * Calendar.MONTH is zero-based, so a month value of 2 becomes 03, and hour 9, minute 7 and
     * second 3 give 09,07,03.
     */
    public String getCurrentTime() {
        Calendar c = Calendar.getInstance();
        String time = c.get(Calendar.YEAR) + "-"
                + formatTime(c.get(Calendar.MONTH) + 1) + "-"
                + formatTime(c.get(Calendar.DAY_OF_MONTH))
                + "!"
                + formatTime(c.get(Calendar.HOUR_OF_DAY)) + ","
                + formatTime(c.get(Calendar.MINUTE)) + ","
                + formatTime(c.get(Calendar.SECOND));
        return time;
    }

    /**
     * Pads to two digits: 7 gives 07, 12 stays 12, and 0 gives 00.
     */
    private String formatTime(int t) {
        return t >= 10 ? ("" + t) : ("0" + t);
    }

    /**
     * Restores the idle icons and clears isRecording before the native stop and conversion in
     * closeRecord.
     */
    private void stopRecord(int playId) {
        ToastUtils.ToastMessage(context, getString(R.string.stopRecord));
        playStatusImg.setImageResource(R.drawable.ico_connect_sign_nor);
        videoVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
        isRecording = false;
        closeRecord(playId);
    }

    /**
     * Stops the native recording, then converts the h264 file to an mp4 in p2p/video/ on a new
     * thread, so the conversion does not run on the caller's thread. The source path uses the
     * dpath field set in openRecord; the target uses the local dPath.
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
                int result = NativeMediaPlayer.JniToMp4File(dpath
                        + orginStreamName + ".h264", dPath
                        + orginStreamName + ".mp4", playerId);
                // 转换失败时清理缩略图和原始码流
                if (result < 0) {
                    // Only a negative result counts as failure. The jpeg in p2p/image/, the raw
                    // file and the DAO entry, all named by the same base name, are removed
                    // together. On success the h264 file is kept.
                    File file = new File(imgPath
                            + orginStreamName + ".jpeg");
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
    private String userName = "";
    /**
     * Sets isConnecting before anything else, so every later teardown or reconnect treats the
     * session as active, and creates a fresh GLFrameSurface for each attempt. Because all of this
     * runs on one thread, glSurface is set whenever isConnecting or isPlayer is true. The surface
     * goes to the native player here; it is attached to the layout only later, in initSurfaceView.
     */
    private void createVidePlayer(String deviceId, int channelId, int maxChannelId) {
        isConnecting = true;
        userName = StringCache.getInstance().queryCache("user_name", "");
        glSurface = new GLFrameSurface(context);
        nativePlayer.NativeCreateMediaPlayer(glSurface, 2,
                "", deviceId, channelId,
                maxChannelId,  playerId, 0, userName, "", "", "", 0, 1);

        // The play request carries the device login and local address for channel 0 and stream 0,
        // and it goes to the same playerId the native player was created with.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", "cmd_play_live_video");
        params.put("device_id", device.getDeviceId());
        params.put("dev_username", device.getDeviceAccount());
        params.put("dev_passwd", device.getDevicePwd());
        params.put("dev_local_ip", device.getDeviceIp());
        params.put("dev_local_port", device.getDevicePort());
        params.put("channel_id", 0);
        params.put("stream_id", 0);
        NativeMediaPlayer.JniVideoPlay(playerId, JniRequestUtils.getRequestToJni(params));
    }

    /**
     * When nothing is connecting or playing, only the play button and spinner are reset. Otherwise
     * recording is stopped first, then the carousel, audio, live video, renderer modes and surface
     * are torn down. This relies on glSurface being set, which createVidePlayer ensures whenever
     * either flag is true.
     */
    public void closePlayer(final int playerId) {
        if (!isPlayer && !isConnecting) {
            vrprogress.setVisibility(View.GONE);
            playDevice.setVisibility(View.VISIBLE);
            return;
        } else {
            if (isRecording) {
                stopRecord(playerId);
            }
            glSurface.isRun = false;
            isVoice = false;
            muteVr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);

            if (isConnecting || isPlayer) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("cmd", "cmd_stop_live_video");
                params.put("device_id", device.getDeviceId());
                params.put("channel_id", 0);
                NativeMediaPlayer.JniCloseVideoPlay(playerId, JniRequestUtils.getRequestToJni(params));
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
            // currSelect goes back to 1, which matches the displayMode 0 and eyeMode 0 just
            // written to the renderer and the thang2 highlight the callers restore.
            currSelect = 1;
            isConnecting = false;
            vrprogress.setVisibility(View.GONE);
            playDevice.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Stores the cutDeviceBgAll flag, the measured surface size and the device id under deviceName
     * in StringCache. It makes no capture call itself and runs from the frame-size branch once
     * playback starts.
     */
    public void takePhotoDeviceBackground() {
        LogUtil.debugLog("vrcutpage##start");
        if (device != null) {
            LogUtil.debugLog("vrcutpage##true");
            StringCache.getInstance().saveBusinessDate("cutDeviceBgAll", true);
            StringCache.getInstance().saveBusinessDate("CutWidth", Width);
            StringCache.getInstance().saveBusinessDate("CutHeight", Height);
            StringCache.getInstance().saveBusinessDate("deviceName", device.getDeviceId());
        }
    }
    /**
     * Measured size of surfaceParent from the first layout pass. It is passed to the renderer and
     * stored with each snapshot and recording request, and it is still 0 if read before that pass.
     */
    private int Width = 0;
    private int Height = 0;

    /**
     * Needs glSurface from createVidePlayer and Width and Height from layout. The renderer
     * receives the container size, the video frame size and the handler; it is set on the surface
     * before the surface is added to the container.
     */
    private void initSurfaceView(int videoWidth, int videoHeight) {
        mFrameRender = new GLFrameRenderer(this, glSurface, Width, Height, handler, videoWidth, videoHeight);
        glSurface.setRenderer(mFrameRender);
        surfaceParent.addView(glSurface);
    }

    /**
     * Requests stream information keyed by the device id rather than by playerId, sending the
     * login and local address for the given channel. Every caller here passes 0.
     */
    private void startgetStreamInfo(int cid) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", "cmd_get_stream_info");
        params.put("device_id", device.getDeviceId());
        params.put("channel_id", cid);
        params.put("dev_username", device.getDeviceAccount());
        params.put("dev_passwd", device.getDevicePwd());
        params.put("dev_local_ip", device.getDeviceIp());
        params.put("dev_local_port", device.getDevicePort());

        System.out.println(".... deviceid = " + device.getDeviceId() + "  json is "
                + JniRequestUtils.getRequestToJni(params));

        NativeMediaPlayer.JniGetDeviceStreamStates(device.getDeviceId(), JniRequestUtils.getRequestToJni(params));
    }

    /**
     * Runs only when the activity handles orientation changes itself instead of being recreated.
     * Landscape hides the title and bottom bar and lets the play area match the parent's height;
     * portrait shows them again and sets the play area's height back to 0.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            vrTitle.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            if (vrPlayview != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)vrPlayview.getLayoutParams();
                lp.height = 0;
                vrPlayview.setLayoutParams(lp);
            }
        }
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            vrTitle.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
            if (vrPlayview != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)vrPlayview.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                vrPlayview.setLayoutParams(lp);
            }
        }
    }

    /**
     * Repeats the closePlayer teardown, but guarded by glSurface instead of the session flags, so
     * nothing is sent when no player was ever created. An active recording is stopped first either
     * way.
     */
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
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("cmd", "cmd_stop_live_video");
                params.put("device_id", device.getDeviceId());
                params.put("channel_id", 0);
                NativeMediaPlayer.JniCloseVideoPlay(playerId, JniRequestUtils.getRequestToJni(params));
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
