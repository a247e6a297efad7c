/*
 * Runs the live-preview screen: a FrameLayoutScreenView grid of players (1, 4, 9 or 16 panes) with
 * a scrolling toolbar for split count, stream quality, record, snapshot, mute, PTZ and
 * close/reconnect. onCreateView picks one of two modes: with arguments it plays the single
 * EqupInfo device, restoring the split count, page, selected pane and player configs that the
 * switch button saved in StringCache; without arguments it starts local play. Callbacks from the
 * screen view (this fragment is its ChooseScreenChangedListener) and broadcasts handled in the two
 * action methods keep the toolbar icons and labels in step with the view's state. Split and close
 * clicks share one 1000 ms debounce clock in intervalTime, while record and snapshot share a
 * separate clock in lastTime. An account-error broadcast opens a dialog whose complete button
 * posts the new credentials from a worker thread and, on success, passes them to the screen view.
 */
package com.xc.hdscreen.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.SNLoginActivity;
import com.xc.hdscreen.ui.player.FrameLayoutScreenView;
import com.xc.hdscreen.ui.player.PlayerConfig;
import com.xc.hdscreen.ui.views.ChangedDeviceAccoutInfoDialog;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.DensityUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.MyUtils;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.view.MyHorizontalScrollView;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrewVideoFragment extends BaseFragment implements View.OnClickListener, FrameLayoutScreenView.ChooseScreenChangedListener {

    private TitleView            titleView;
    private TextView             oneScreen;
    private TextView             fourScreen;
    private TextView             nineScreen;
    private TextView             sixteenScreen;
    private TextView             flunt;
    private TextView             videoPrew;
    private TextView             screenPrew;
    private TextView             mutePrew;
    private TextView             ptzPrew;
    private TextView             closePrew;
    private TextView             closeAllPrew;
    private FrameLayoutScreenView scview;
    private EqupInfo             info;
    private LinearLayout         bottomView;
    private MyHorizontalScrollView scroller;
    /**
     * leftArrow and rightArrow hold the arrow visibility captured in onScrollUp so that
     * onScrollDown can put it back; isFirst makes only the first onScrollDown show the right arrow
     * unconditionally.
     */
    private boolean              leftArrow = false;
    private boolean              rightArrow = false;
    private boolean              isFirst = true;
    private PopupWindow          popupWindow;
    private ChangedDeviceAccoutInfoDialog changedDeviceAccountDialog;
    /**
     * Minimum gap in milliseconds between accepted split-count and close clicks, compared against
     * intervalTime.
     */
    private final static int TIME_INTERVAL = 1000;
    /**
     * Time of the last accepted split or close click; it starts at 0, so the first click always
     * passes the check.
     */
    private long intervalTime;
    private TextView page;
    /**
     * Shared by the record and snapshot buttons, so a snapshot tapped within a second of a record
     * toggle is ignored as well, and the reverse.
     */
    private long lastTime = 0;
    /**
     * Display size read once in onCreateView; only width is used, to size the toolbar buttons in
     * initView, and neither value is refreshed on rotation.
     */
    private int width = 0;
    private int height = 0;
    /**
     * The videoPrew layout params after initView sets their width; the same object is handed to
     * the six action buttons and copied by showResolution for the popup rows.
     */
    private ViewGroup.LayoutParams lp;

    private View yao_yao;
    private TextView yaoyiyao_result;
    private SensorManager sensorManager = null;
    private Vibrator vibrator = null;

    /**
     * With true, shows the number of entries in searchs in the result text and hides yao_yao; with
     * false, clears and hides the text and shows yao_yao again. MyHandler calls it when a
     * SEARCHOVER message arrives.
     */
    private void searchStatus(boolean isSearch){
        if(isSearch){
            yaoyiyao_result.setText(getString(R.string.find_num_dev,searchs.size()));
            yaoyiyao_result.setVisibility(View.VISIBLE);
            yao_yao.setVisibility(View.GONE);
        }else{
            yaoyiyao_result.setText("");
            yaoyiyao_result.setVisibility(View.GONE);
            yao_yao.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the preview page, then chooses device mode when arguments exist and local mode when
     * they are null; both modes end in scview.reConnect so playback starts as soon as the view is
     * created.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.prew_fg_layout, null);

        // Reads the default display size before initView, because initView divides width by five
        // to size the action buttons.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();

        titleView = (TitleView) v.findViewById(R.id.title);
        titleView.setTitle(R.string.prew_video);
        titleView.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        titleView.setRightImg(R.drawable.icon_index_help_3x);
        titleView.setRightImgVisibility(View.INVISIBLE);
        // The default left button opens the side menu only when the host is a MainActivity; device
        // mode replaces this listener with a back action.
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac = getActivity();
                if (ac != null && ac instanceof MainActivity) {
                    MainActivity main = (MainActivity) ac;
                    main.openMenu();
                }
            }
        });

        // initView must run before screenTextNum, since screenTextNum sets backgrounds on the
        // split TextViews that initView looks up and would otherwise hit null fields.
        initView(v);
        // Highlights the four-pane button and switches scview to four panes; device mode may
        // override this below from the model number or saved state.
        screenTextNum(4);//默认4分屏
        Bundle args = getArguments();
        if (args != null) {
            // The device travels as a Serializable under the "sndevice" key; if it is missing,
            // nothing below the StringCache reads is applied and the view keeps the four-pane
            // default without a reconnect.
            info = (EqupInfo) args.getSerializable("sndevice");
            int page = -1;
            // Each StringCache value is read only if present; -1 marks a value that was never
            // saved, and the checks further down skip it.
            if(StringCache.getInstance().getBusinessDate("mpage") != null) {
                page = (int) StringCache.getInstance().getBusinessDate("mpage");
            }
            int mScreenPosition = -1;
            if(StringCache.getInstance().getBusinessDate("mScreenPosition")!=null) {
                mScreenPosition = (int) StringCache.getInstance().getBusinessDate("mScreenPosition");
            }
            int screenNum = -1;
            if(StringCache.getInstance().getBusinessDate("mscreenNum")!=null) {
                screenNum = (int) StringCache.getInstance().getBusinessDate("mscreenNum");
            }
            Map<Integer, PlayerConfig> configs = null;
            if(StringCache.getInstance().getBusinessDate("configsplay")!=null){
                configs = (Map<Integer, PlayerConfig>) StringCache.getInstance().getBusinessDate("configsplay");
            }
            if (info != null) {
                titleView.setTitle(info.getEqupId());
                titleView.setTitleLeftDrawable(R.drawable.icon_back_3x);
                // In device mode the left button becomes a back arrow that finishes the hosting
                // activity.
                titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity ac = getActivity();
                        if (ac != null) {
                            ac.finish();
                        }
                    }
                });
                // Only remote devices get the switch button; locally played devices hide the right
                // image entirely.
                if (!info.isLocalePlayer()) {
                    titleView.setRightImg(R.drawable.icon_switch_3x);
                    titleView.setRightOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity ac = getActivity();
                            if (ac != null && ac instanceof SNLoginActivity) {
                                if (scview != null) {
                                    // Saves the selected pane, pane count, page and player configs
                                    // so that onCreateView can restore the same layout when this
                                    // fragment is created again with the device arguments.
                                    StringCache.getInstance().saveBusinessDate("mScreenPosition",scview.getmScreenPosition());
                                    StringCache.getInstance().saveBusinessDate("mscreenNum",scview.getScreenSize());
                                    StringCache.getInstance().saveBusinessDate("mpage",scview.getmPage());
                                    StringCache.getInstance().saveBusinessDate("configsplay",scview.getmPlayerConfigs());
                                }
                                if (scview != null) {
                                    // All panes are closed before the fragment switch; the switch
                                    // itself is posted 300 ms later through the handler, or done
                                    // at once if no handler exists.
                                    scview.closeAllScreen();
                                }
                                if (handler != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((SNLoginActivity) ac).showFg("play_back_fg_tag");
                                        }
                                    }, 300);
                                } else {
                                    ((SNLoginActivity) ac).showFg("play_back_fg_tag");
                                }

                            }

                        }
                    });
                } else {
                    titleView.setRightImgVisibility(View.GONE);
                }
                scview.setAddImgResourceType(5);
                try{
                    // Model numbers below 2000 force a single pane. Example: model "1080" parses
                    // to 1080, so screenNum becomes 1 and the view switches to one pane; a
                    // non-numeric model throws, is logged, and the saved count is kept.
                    if(Integer.parseInt(info.getEquoModle())<2000){
                        screenNum = 1;
                        scview.switchScreen(1);
                        screenTextNum(1);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // A restored count is applied only if it is one of the four supported sizes, so
                // the -1 sentinel and any other value leave the current split untouched.
                if (screenNum == 1 || screenNum == 4 || screenNum == 9 || screenNum == 16) {
                    scview.switchScreen(screenNum);
                    screenTextNum(screenNum);
                }

                // Page and pane position are restored only when greater than zero, so both the -1
                // sentinel and a saved 0 leave the view's own values in place.
                if(page > 0){
                    scview.setmPage(page);
                }
                if(mScreenPosition > 0){
                    scview.setmScreenPosition(mScreenPosition);
                }
                // The device is set before configs or snMode are applied and before reConnect, so
                // the reconnect works against this device.
                scview.setInfo(info);
                if (configs != null) {
                    // Every restored config has its playback flag cleared before the map is
                    // returned to the view; when no configs were saved the view is switched to
                    // snMode instead.
                    Set<Map.Entry<Integer, PlayerConfig>> set = configs.entrySet();
                    for (Map.Entry<Integer, PlayerConfig> e : set) {
                        e.getValue().setPlayback(false);
                    }
                    scview.setmPlayerConfigs(configs);
                } else {
                    scview.snMode();
                }
                scview.reConnect();
            }
        }else{
            //本地播放
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                //检测屏幕的方向：纵向或横向
                titleView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                if(scview!=null){
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scview.getLayoutParams();
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    lp.setMargins(0, 0, 0, 0);
                    scview.setLayoutParams(lp);
                }
            }

            // The page indicator appears only in local mode; the page callback fills in its
            // "now/max" text.
            page.setVisibility(View.VISIBLE);
            scview.setAddImgResourceType(1);
            screenTextNum(4);//默认4分屏
            // The sensor manager and vibrator are fetched only in local mode, so they stay null in
            // device mode.
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            vibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
            scview.reConnect();
        }

        return v;
    }

    /**
     * Playback is reconnected on resume only when isClickHome is set, which happens when the
     * system-dialogs broadcast closed all panes; the flag is cleared on every resume, whether or
     * not a reconnect ran.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(scview!=null){
            scview.setShowNoSupportToast(false);
            scview.setPreView(true);
            // Without braces only the reConnect call depends on isClickHome; the two setters above
            // it run on every resume.
            if(isClickHome)
            scview.reConnect();
        }
        isClickHome = false;
    }

    @Override
    public boolean shouldScreenChangeListener() {
        return false;
    }

    /**
     * Looks up the toolbar and grid views, resets the screen view and makes this fragment its
     * listener, sizes the action buttons, and wires the click and scroll-arrow listeners.
     */
    private void initView(View v) {

        oneScreen = (TextView) v.findViewById(R.id.one_screen);
        fourScreen = (TextView) v.findViewById(R.id.four_screen);
        nineScreen = (TextView) v.findViewById(R.id.nine_screen);
        sixteenScreen = (TextView) v.findViewById(R.id.sixteen_screen);
        flunt = (TextView) v.findViewById(R.id.flunt);
        videoPrew = (TextView) v.findViewById(R.id.video_prew);
        screenPrew = (TextView) v.findViewById(R.id.screen_prew);
        mutePrew = (TextView) v.findViewById(R.id.mute_prew);
        ptzPrew = (TextView) v.findViewById(R.id.ptz_prew);
        closePrew = (TextView) v.findViewById(R.id.close_prew);
        closeAllPrew = (TextView) v.findViewById(R.id.close_all_prew);
        scview = (FrameLayoutScreenView) v.findViewById(R.id.screen_frame);
        bottomView = (LinearLayout) v.findViewById(R.id.bottom_view);
        scroller = (MyHorizontalScrollView) v.findViewById(R.id.scroller);
        page =  (TextView) v.findViewById(R.id.page);

        // The view is closed, given this listener and put into preview mode here, before
        // onCreateView configures any device or starts a reconnect.
        scview.closeAll();
        scview.setChooseScreenChangedListener(this);
        scview.setNativeHandler();
        scview.setShowNoSupportToast(false);
        scview.setPreView(true);

        lp = videoPrew.getLayoutParams();
        LogUtil.e("screen=====width",String.valueOf(width));
        // Each action button is one fifth of the display width. Example: a 1080-pixel-wide display
        // gives 216 pixels per button, so five fit on screen and the sixth is reached by
        // scrolling; onConfigurationChanged later resets these widths to 70 dp in portrait.
        lp.width = width/5;
        videoPrew.setLayoutParams(lp);
        screenPrew.setLayoutParams(lp);
        mutePrew.setLayoutParams(lp);
        ptzPrew.setLayoutParams(lp);
        closePrew.setLayoutParams(lp);
        closeAllPrew.setLayoutParams(lp);

        oneScreen.setOnClickListener(this);
        fourScreen.setOnClickListener(this);
        nineScreen.setOnClickListener(this);
        sixteenScreen.setOnClickListener(this);
        flunt.setOnClickListener(this);
        videoPrew.setOnClickListener(this);
        screenPrew.setOnClickListener(this);
        mutePrew.setOnClickListener(this);
        ptzPrew.setOnClickListener(this);
        closePrew.setOnClickListener(this);
        closeAllPrew.setOnClickListener(this);

        // The two navigation arrows are siblings of the scroller inside its parent, so each
        // callback looks them up through scroller.getParent().
        scroller.setScrollStateListener(new MyHorizontalScrollView.IScrollStateListener() {
            @Override
            public void onScrollMostRight() {
                ((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollMostLeft() {
                ((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollFromMostLeft() {
                ((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollFromMostRight() {
                ((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.VISIBLE);
            }

            // The first scroll-down only reveals the right arrow; later ones restore both arrows
            // to the visibility saved by the most recent onScrollUp.
            @Override
            public void onScrollDown() {
                if (isFirst) {
                    ((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.VISIBLE);
                    isFirst = false;
                } else {
                    if (leftArrow)
                        ((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.VISIBLE);
                    else
                        ((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.INVISIBLE);

                    if (rightArrow)
                        ((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.VISIBLE);
                    else
                        ((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.INVISIBLE);
                }
            }

            // Records whether each arrow was visible, then hides both; onScrollDown puts them back
            // from these flags.
            @Override
            public void onScrollUp() {
                leftArrow = ((View) scroller.getParent()).findViewById(R.id.navigation_left).getVisibility() == View.VISIBLE ? true : false;
                rightArrow = ((View) scroller.getParent()).findViewById(R.id.navigation_right).getVisibility() == View.VISIBLE ? true : false;
                ((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.INVISIBLE);
                ((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.INVISIBLE);
            }
    });
    }

    /**
     * A null list is ignored; otherwise the chosen items are handed to the view, which fills and
     * plays them.
     */
    private void startVideo(List<ChooseItem> list) {
        if (list != null) {
            scview.setContentDataAndPlay(list);
        }
    }

    /**
     * Dispatches every toolbar button plus the complete button of the account dialog, which
     * registers this fragment as its listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.one_screen:
                // A split click is accepted only after more than TIME_INTERVAL since the last
                // accepted split or close click. Example: with intervalTime 5000, a click at 5800
                // is dropped and one at 6001 goes through.
                if (intervalTime + TIME_INTERVAL < System.currentTimeMillis()) {
                    if(info != null) {
                        try {
                            // For a device whose model is below 2000 the handler returns before
                            // touching intervalTime, so the split stays at one pane; a model that
                            // fails to parse is logged and the switch proceeds.
                            if (Integer.parseInt(info.getEquoModle()) < 2000) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    screenTextNum(1);
                    intervalTime = System.currentTimeMillis();
                }
                break;
            case R.id.four_screen:
                if (intervalTime + TIME_INTERVAL < System.currentTimeMillis()) {
                    if(info != null) {
                        try {
                            if (Integer.parseInt(info.getEquoModle()) < 2000) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    screenTextNum(4);
                    intervalTime = System.currentTimeMillis();
                }
                break;
            case R.id.nine_screen:
                if (intervalTime + TIME_INTERVAL < System.currentTimeMillis()) {
                    if(info != null) {
                        try {
                            if (Integer.parseInt(info.getEquoModle()) < 2000) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    screenTextNum(9);
                    intervalTime = System.currentTimeMillis();
                }
                break;
            case R.id.sixteen_screen:
                if (intervalTime + TIME_INTERVAL < System.currentTimeMillis()) {
                    if(info != null) {
                        try {
                            if (Integer.parseInt(info.getEquoModle()) < 2000) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    screenTextNum(16);
                    intervalTime = System.currentTimeMillis();
                }
                break;
            case R.id.flunt:
                // The quality popup opens only when the selected pane is playing and it is not an
                // NVR, or the grid shows a single pane, or the selected pane's config is direct.
                if (scview != null && scview.isChoosePlaying() && (!scview.isNvr() || scview.getScreenSize() == 1 || (scview.getPlayerConfig() != null && scview.getPlayerConfig().isDirect()))) {
                    // The button stays highlighted while the popup is open; the popup's dismiss
                    // listener resets it.
                    flunt.setBackgroundResource(R.drawable.bg_shap);
                    showResolution();
                }
                break;
            case R.id.video_prew:
                if (scview != null && scview.isChoosePlaying()) {
                    long cTime = Calendar.getInstance().getTimeInMillis();
                    // Record toggles are throttled to one per second through lastTime, which the
                    // snapshot button also updates.
                    if (cTime - lastTime > 1000) {
                        lastTime = cTime;
                        int re = scview.recordAction();
                        // A return of 0 shows the highlighted record icon, the same icon
                        // chooseScreenChanged uses when the view reports it is recording.
                        if (re == 0) {
                            this.videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
                        } else {
                            this.videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                        }
                    }

                }
                break;
            case R.id.mute_prew:
                if (scview != null && scview.isChoosePlaying()) {
                    int r = scview.voiceAction();
                    // A return of 0 shows icon_index_mute3x, the icon chooseScreenChanged uses
                    // when the view reports open voice; any other result shows btn_mute3x.
                    if (r == 0) {
                        this.mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
                    } else {
                        this.mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
                    }
                }
                break;
            case R.id.ptz_prew:
                // PTZ is passed to the view without checking whether the selected pane is playing.
                if (scview != null) {
                    scview.ptzAction();
                }
                break;
            case R.id.screen_prew:
                if (scview != null && scview.isChoosePlaying()) {
                    long cTime = Calendar.getInstance().getTimeInMillis();
                    // Snapshots use the same one-second lastTime throttle as recording.
                    if (cTime - lastTime > 1000) {
                        lastTime = cTime;
                        scview.takePhoto();
                    }
                }
                break;
            case R.id.close_prew:
                if (intervalTime + TIME_INTERVAL < System.currentTimeMillis()) {
                    if (scview != null) {
                        // Toggles the selected pane: a pane that is playing is closed and the
                        // button offers a single reconnect; otherwise the pane is reconnected and
                        // the button offers close again.
                        if(scview.isChoosePlayingBest()){
                            scview.closeChooseScreen();
                            closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
                            closePrew.setText(getString(R.string.single_reconnection));
                        }else{
                            scview.reconnectChooseScreen();
                            closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
                            closePrew.setText(getString(R.string.close));
                        }
                        // After the single-pane toggle, the close-all button is recomputed from
                        // whether any pane still plays, and the mute and record icons are reset to
                        // their idle images in both branches.
                        if(scview.isPlaying()){
                            closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
                            closeAllPrew.setText(getString(R.string.close_all));
                        }else{
                            closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
                            closeAllPrew.setText(getString(R.string.reconnection));
                        }
                        mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
                        videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                    }
                    intervalTime = System.currentTimeMillis();
                }
                break;
            case R.id.close_all_prew:
                if (intervalTime + TIME_INTERVAL < System.currentTimeMillis()) {
                    if (scview != null) {
                        // Close-all is also a toggle: with any pane playing it closes all and
                        // turns both close buttons into reconnect buttons; otherwise it reconnects
                        // every pane and both buttons go back to close.
                        if(scview.isPlaying()){
                            scview.closeAllScreen();
                            closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
                            closeAllPrew.setText(getString(R.string.reconnection));
                            mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
                            videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                            closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
                            closePrew.setText(getString(R.string.single_reconnection));
                        }else{
                            scview.reConnect();
                            closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
                            closeAllPrew.setText(getString(R.string.close_all));
                            closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
                            closePrew.setText(getString(R.string.close));
                        }
                    }
                    intervalTime = System.currentTimeMillis();
                }
                break;
            case R.id.complete: {
                // The dialog's complete button carries the device ID as its tag; a tap without a
                // tag does nothing.
                Object obj = view.getTag();
                if (obj != null) {
                    final String deviceId = (String) obj;
                    final String account = changedDeviceAccountDialog.getInputAccount();
                    final String password = changedDeviceAccountDialog.getInputPassword();
                    // Empty account or password stops here with a toast and focus on the empty
                    // field, and the dialog stays open.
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
                    // The request parameters use the trimmed account and password.
                    final Map<String, String> params = new HashMap<>();
                    params.put("device_id", deviceId);
                    params.put("local_user", account.trim());
                    params.put("local_pwd", password.trim());
                    // The request runs on a new thread; Looper.prepare gives that thread a message
                    // queue so the callbacks can create Toasts on it, and Looper.loop at the end
                    // keeps the thread servicing that queue.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            // The pane ID is read from the dialog before clear runs below, so the
                            // success callback still knows which pane to update.
                            final int changedID = changedDeviceAccountDialog.getID();
                            HttpInferaceFactory.getPostResponse("https://as.deviceservice.example/device/checkDeviceLocalUserPwd", params, new HttpInferaceFactory.postCallBack() {
                                @Override
                                public void responseSuccess(String response) {
                                    // Callbacks that arrive after the fragment has left its
                                    // activity return at once without toasts or dialog handling.
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    // Only dismissing the progress dialog is moved onto the UI
                                    // thread; the toasts below are made on the worker thread's
                                    // looper.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                        }
                                    });

                                    // An empty body counts as failure; a JSON body with code 0
                                    // passes the new credentials to the screen view and reports
                                    // success, any other code shows the server's msg, and
                                    // unparsable JSON shows the failure toast.
                                    if (TextUtils.isEmpty(response)) {
                                        Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            JSONObject json = new JSONObject(response);
                                            if (json != null) {
                                                if (json.optInt("code") == 0) {
                                                    //通知信号修改设备用户名、密码
                                                    if (scview != null) {
                                                        scview.changedAccountPassword(changedID, account, password);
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
                                    // Network failure ends the same way as an empty response, with
                                    // the progress dialog dismissed and a failure toast.
                                    Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // The dialog inputs are cleared once the request call returns, so they
                            // are empty the next time the dialog is shown.
                            changedDeviceAccountDialog.clear();
                            Looper.loop();
                        }
                    }).start();
                    // Runs on the UI thread right after the worker starts, so the dialog closes
                    // without waiting for the server.
                    changedDeviceAccountDialog.dismiss();
                }
            }
            break;
        }
    }

    /**
     * Highlights the button for the given count, clears the other three, and switches the view to
     * that many panes; counts other than 1, 4, 9 and 16 change nothing.
     */
    private void screenTextNum(int num) {
        switch (num) {
            case 16:
                this.oneScreen.setBackgroundResource(R.color.transparent);
                this.fourScreen.setBackgroundResource(R.color.transparent);
                this.nineScreen.setBackgroundResource(R.color.transparent);
                this.sixteenScreen.setBackgroundResource(R.drawable.bg_shap);
                if (scview != null) {
                    scview.switchScreen(16);
                }
                break;
            case 9:
                this.oneScreen.setBackgroundResource(R.color.transparent);
                this.fourScreen.setBackgroundResource(R.color.transparent);
                this.nineScreen.setBackgroundResource(R.drawable.bg_shap);
                this.sixteenScreen.setBackgroundResource(R.color.transparent);
                if (scview != null) {
                    scview.switchScreen(9);
                }
                break;
            case 4:
                this.oneScreen.setBackgroundResource(R.color.transparent);
                this.fourScreen.setBackgroundResource(R.drawable.bg_shap);
                this.nineScreen.setBackgroundResource(R.color.transparent);
                this.sixteenScreen.setBackgroundResource(R.color.transparent);
                if (scview != null) {
                    scview.switchScreen(4);
                }
                break;
            case 1:
                this.oneScreen.setBackgroundResource(R.drawable.bg_shap);
                this.fourScreen.setBackgroundResource(R.color.transparent);
                this.nineScreen.setBackgroundResource(R.color.transparent);
                this.sixteenScreen.setBackgroundResource(R.color.transparent);
                if (scview != null) {
                    scview.switchScreen(1);
                }
                break;
        }
    }

    /**
     * Builds and shows the stream-quality popup above the quality button, showing only the streams
     * the selected pane's config allows and switching streams when one is picked.
     */
    private void showResolution() {

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_resolution, null);
        if (lp != null) {
            // Rows reuse the toolbar button params, so each row is one fifth of the display wide,
            // and get a fixed 40 dp height.
            LinearLayout.LayoutParams vmlp = new LinearLayout.LayoutParams(lp);

            int h = (int) MyUtils.dp2px(getActivity(), 40);

            vmlp.height = h;
            contentView.findViewById(R.id.bd_resolution).setLayoutParams(vmlp);
            contentView.findViewById(R.id.hd_resolution).setLayoutParams(vmlp);
            contentView.findViewById(R.id.flu_resolution).setLayoutParams(vmlp);
        }

        if (scview != null) {
            PlayerConfig pc = scview.getPlayerConfig();
            if (pc != null) {
                // A direct config is overwritten to offer HD and BD only. Example: direct sets bd
                // 1, hd 1, fluency 0, so the fluency row is hidden and two rows remain.
                if (pc.isDirect()) {
                    pc.setBd(1);
                    pc.setHd(1);
                    pc.setFluency(0);
                }
                // When all three flags are 0 no popup is shown; otherwise each stream whose flag
                // is 0 has its row removed. Without a view or config all three rows stay.
                if (pc.getBd() + pc.getHd() + pc.getFluency() == 0) {
                    return;
                } else {
                    if (pc.getFluency() == 0) {
                        contentView.findViewById(R.id.flu_resolution).setVisibility(View.GONE);
                    }
                    if (pc.getBd() == 0) {
                        contentView.findViewById(R.id.bd_resolution).setVisibility(View.GONE);
                    }
                    if (pc.getHd() == 0) {
                        contentView.findViewById(R.id.hd_resolution).setVisibility(View.GONE);
                    }
                }
            }
        }


        // The popup is focusable and wraps its content, so a tap outside or the back key dismisses
        // it and fires the dismiss listener below.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        int[] location = new int[2];
        int popupWidth = flunt.getMeasuredWidth();
        int popupHeight = flunt.getMeasuredHeight();

        flunt.getLocationOnScreen(location);

        // The popup's top edge is placed three button heights above the quality button. Example: a
        // button at y 1800 and 120 px tall puts the popup at y 1440, with x aligned to the
        // button's left edge.
        popupWindow.showAtLocation(flunt, Gravity.NO_GRAVITY, location[0], location[1] - popupHeight * 3);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                flunt.setBackgroundResource(R.color.transparent);
            }
        });
        // Rows map to stream numbers as HD 0, BD 1 and fluency 2, matching stream2SetText; each
        // row first stops any running recording through recordAction and refreshes the record
        // icon.
        contentView.findViewById(R.id.hd_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                if (scview != null && scview.isChoosePlaying()) {
                    if (scview.isRecording()) {
                        int re = scview.recordAction();
                        if (re == 0) {
                            videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
                        } else {
                            videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                        }
                    }
                    // Direct configs change stream through switchStream and return early, skipping
                    // the background reset below; the dismiss listener has already reset the
                    // button by then.
                    if (scview.getPlayerConfig() != null && scview.getPlayerConfig().isDirect()) {
                        switchStream(0);
                        return;
                    } else {
                        scview.changedStream(0);
                    }

                }
                flunt.setBackgroundResource(R.color.transparent);
            }
        });
        contentView.findViewById(R.id.bd_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                if (scview != null && scview.isChoosePlaying()) {
                    if (scview.isRecording()) {
                        int re = scview.recordAction();
                        if (re == 0) {
                            videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
                        } else {
                            videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                        }
                    }
                    if (scview.getPlayerConfig() != null && scview.getPlayerConfig().isDirect()) {
                        switchStream(1);
                        return;
                    } else {
                        scview.changedStream(1);
                    }

                }
                flunt.setBackgroundResource(R.color.transparent);
            }
        });
        contentView.findViewById(R.id.flu_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                if (scview != null && scview.isChoosePlaying()) {
                    if (scview.isRecording()) {
                        int re = scview.recordAction();
                        if (re == 0) {
                            videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
                        } else {
                            videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                        }
                    }
                    if (scview.getPlayerConfig() != null && scview.getPlayerConfig().isDirect()) {
                        switchStream(2);
                        return;
                    } else {
                        scview.changedStream(2);
                    }

                }
                flunt.setBackgroundResource(R.color.transparent);
            }
        });


    }

    /**
     * Stops recording on the selected pane if it is running, then asks the view for a direct
     * stream change; nothing happens unless the selected pane is playing.
     */
    private void switchStream(int stream) {
        if (scview != null) {
            if (scview.isChoosePlaying()) {
                if (scview.isRecording()) {
                    int re = scview.recordAction();
                    if (re == 0) {
                        videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
                    } else {
                        videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                    }
                }
                scview.directChangeStream(stream);
            }
        }
    }

    /**
     * Called when the selected pane changes; syncs the mute, record and close icons with that pane
     * and relabels the quality button with its stream.
     */
    @Override
    public void chooseScreenChanged(int stream) {
        if (isAdded() && scview != null) {
            if (scview.isOpeningVoice()) {
                mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
            } else {
                mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
            }
            if (scview.isRecording()) {
                videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
            } else {
                videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
            }
            if(scview.isChoosePlayingBest()){
                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
                closePrew.setText(getString(R.string.close));
            }else{
                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
                closePrew.setText(getString(R.string.single_reconnection));
            }
            stream2SetText(stream);
        }
    }

    /**
     * Updates the split highlight for the count the view reports, which also calls switchScreen
     * back on the view with that same number, then relabels the quality button from the view's
     * stream.
     */
    @Override
    public void screenNumberChanged(int number) {
        if(isAdded()) {
            screenTextNum(number);
            LogUtil.debugLog("prewvideofg##screenNumberChanged stream = %d ;" + scview.getStream());
            stream2SetText(scview.getStream());
        }
    }

    /**
     * Called on a failed play: the close-all button shows reconnect only when no pane is playing,
     * in which case mute and record are also reset, and the single close button follows the
     * selected pane's state.
     */
    @Override
    public void playFaild() {
        if (scview != null&&isAdded()) {
            if(scview.isPlaying()){
                closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
                closeAllPrew.setText(getString(R.string.close_all));
            }else{
                closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
                closeAllPrew.setText(getString(R.string.reconnection));
                mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
                videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
            }
            if(scview.isChoosePlayingBest()){
                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
                closePrew.setText(getString(R.string.close));
            }else{
                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
                closePrew.setText(getString(R.string.single_reconnection));
            }
        }
    }

    /**
     * When no pane plays, isCanReConnect decides whether close-all offers reconnect or close all;
     * when a pane plays, or the view is null, it always shows close all.
     */
    @Override
    public void reConnectStatus(boolean isCanReConnect) {
        if(isAdded()) {
            if (scview != null && !scview.isPlaying()) {
                if (!isCanReConnect) {
                    closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
                    closeAllPrew.setText(getString(R.string.close_all));
                } else {
                    closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
                    closeAllPrew.setText(getString(R.string.reconnection));
                }
            }else{
                closeAllPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
                closeAllPrew.setText(getString(R.string.close_all));
            }
            if(scview!=null && scview.isChoosePlayingBest()){
                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
                closePrew.setText(getString(R.string.close));
            }else{
                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
                closePrew.setText(getString(R.string.single_reconnection));
            }
        }
    }

    /**
     * Lets the view start its add-device picker from this fragment so the result returns to
     * onActivityResult; it is ignored when the fragment is detached.
     */
    @Override
    public void clickAddView(Intent intent, int requestCode) {
        if(intent != null && isAdded()) {
            startActivityForResult(intent, requestCode);
        }

    }

    @Override
    public void page(int now, int max) {
        if (page != null) {
            page.setText(now + "/" + max);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK is handled; the picked items arrive as a Serializable
        // list under "devices" inside a bundle stored under the same key, and an empty list starts
        // nothing.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Bundle d = data.getBundleExtra("devices");
            if (d != null) {
                List<ChooseItem> list = (List<ChooseItem>) d.getSerializable("devices");
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        System.out.println("result modle is :::" + String.valueOf(list.get(i)));
                    }
                    startVideo(list);
                }
            }
        }
    }

    /**
     * Labels the quality button by stream number: 0 HD, 1 BD, 2 fluency; any other value, such as
     * the -1 default from an intent, leaves the label unchanged.
     */
    private void stream2SetText(int stream) {
        LogUtil.debugLog("prewvideo deviceplayer##changedstr 111 stream = %d",stream);
        if(flunt != null){
            LogUtil.debugLog("prewvideo deviceplayer##changedstr 222 stream = %d",stream);
            switch (stream) {
                case 0:
                    flunt.setText(R.string.hd_text);
                    break;
                case 1:
                    flunt.setText(R.string.bd_text);
                    break;
                case 2:
                    flunt.setText(R.string.fluency_tv);
                    break;
            }
        }
    }

    @Override
    public void action(Intent intent) {
        if (intent != null) {
            String actionStr = intent.getAction();
            // Of the player status broadcasts, only those with flag 4 and result 0 are handled:
            // the label is set from the stream extra and the mute, record and close icons are
            // resynced with the selected pane.
            if ("longse.action.PreviewActivity".equals(actionStr)) {
                LogUtil.debugLog("PrewVideo##onReceive intent = " + intent.toString());
                int actionKey = intent.getIntExtra("longse.screenview.playerStatusBroadcastReceiverIntentAction", -1);
                int screenPosition = intent.getIntExtra("longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition", -1);
                int result = intent.getIntExtra("longse.screenview.playerStatusBroadcastReceiverIntentResult", -1);
                int flag = intent.getIntExtra("deviceplayeraction", -1);
                if (flag == 4) {
                    if (result == 0) {
                        final int stream = intent.getIntExtra("longse.frame.screenview.streamidkey", -1);
                        LogUtil.debugLog("prewvideo deviceplayer##changedstr 000 stream = %d",stream);
                        stream2SetText(stream);
                        if (isAdded() && scview != null) {
                            if (scview.isOpeningVoice()) {
                                mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
                            } else {
                                mutePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
                            }
                            if (scview.isRecording()) {
                                videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
                            } else {
                                videoPrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
                            }
                            if (scview.isChoosePlayingBest()) {
                                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
                                closePrew.setText(getString(R.string.close));
                            } else {
                                closePrew.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
                                closePrew.setText(getString(R.string.single_reconnection));
                            }
                        }
                    }
                }

            } else if ("longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG".equals(actionStr)) {
                // Any account-info broadcast closes all panes first, whatever its action key.
                if (scview != null) {
                    scview.closeAllScreen();
                }
                final int ID = intent.getIntExtra("player_id", -1);
                final String deviceId = intent.getStringExtra("player_deviceid");
                final String deviceName = intent.getStringExtra("player_devicename");
                int actionKey = intent.getIntExtra("player_action", -1);
                // For action key 10022, device mode shows an error toast and finishes the
                // activity; local mode shows the credential dialog instead.
                if (actionKey == 10022) {
                    if(info != null) {
                        ToastUtils.ToastMessage(getActivity(), getString(R.string.username_error));
                        if(getActivity() != null) {
                            getActivity().finish();
                        }
                    }else {
                        // The dialog is created once and reused, with this fragment as its
                        // complete listener, so its confirm button lands in the R.id.complete case
                        // of onClick.
                        if (changedDeviceAccountDialog == null) {
                            changedDeviceAccountDialog = new ChangedDeviceAccoutInfoDialog(getActivity());
                            changedDeviceAccountDialog.setCompleteOnClickListener(this);
                        }
                        // While the dialog is already showing, later broadcasts do not change its
                        // title, pane ID or device ID.
                        if (!changedDeviceAccountDialog.isShowing()) {
                            changedDeviceAccountDialog.setTitle(getString(R.string.changed_account_dialog, deviceName, deviceId));
                            changedDeviceAccountDialog.setID(ID);
                            changedDeviceAccountDialog.setDeviceId(deviceId);
                            changedDeviceAccountDialog.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<String> getActions() {
        // Lists the five broadcast actions the base class registers for, each handled in
        // action(String, Intent, BroadcastReceiver) below.
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.loginaction");
        actions.add("com.longse.freeip.closeplayer");
        actions.add("com.longse.freeip.action.quitapp");
        actions.add("com.longse.freeip.deldevice");
        actions.add(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        return actions;
    }

    /**
     * Set when the system-dialogs broadcast closes every pane, and read and cleared in onResume to
     * decide whether to reconnect.
     */
    private boolean isClickHome = false;
    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // The system-dialogs broadcast closes every pane and sets isClickHome, so onResume
        // reconnects on return.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            isClickHome = true;
            if(scview != null) {
                scview.closeAllScreen();
            }
        } else if ("com.longse.freeip.action.quitapp".equals(action)) {
            // Quitting the app closes all panes and then releases the view's resources.
            scview.closeAllScreen();
            scview.clearResource();
        } else {
            // The close-player action closes all panes; every action reaching this branch then
            // reads the result extra, and only a delete-device action with result 200 is forwarded
            // to the view.
            if ("com.longse.freeip.closeplayer".equals(action)) {
                scview.closeAllScreen();
            }
            int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
            if (result == 200) {
                if ("com.longse.freeip.deldevice".equals(action)) {
                    if (scview != null) {
                        scview.action(intent);
                    }

                }
            }
        }
    }

    /**
     * Showing the fragment closes all panes and re-enables preview mode without reconnecting.
     */
    @Override
    public void onShow() {
        super.onShow();
        scview.closeAllScreen();
        scview.setShowNoSupportToast(false);
        scview.setPreView(true);
    }

    /**
     * Hiding closes all panes at once and turns preview mode off one second later through the
     * main-thread handler.
     */
    @Override
    public void onHide() {
        super.onHide();
        scview.closeAllScreen();
        if (handler != null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scview.setShowNoSupportToast(false);
                    scview.setPreView(false);
                }
            },1000);
        }
    }

    @Override
    public void onDestroy() {
        // The view is closed and taken out of preview mode when the fragment is destroyed.
        super.onDestroy();
        if(scview != null) {
            scview.closeAllScreen();
            scview.setShowNoSupportToast(false);
            scview.setPreView(false);
        }
    }

    /**
     * With auto-rotate on (setting value 1) the layout follows the new orientation; with it off
     * the portrait bars and margins are restored whatever the orientation; if the setting cannot
     * be read the layout follows the orientation as if auto-rotate were on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            int screenchange = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            LogUtil.e("screenchangescreenchange==",String.valueOf(screenchange));
            if (screenchange == 1) {
                if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                    titleView.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    // In portrait every toolbar child is reset to 70 dp wide, replacing the
                    // one-fifth width set in initView, and the grid gets height 0 with a 48 dp top
                    // margin.
                    LinearLayout group = (LinearLayout) scroller.getChildAt(0);
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        if (child != null) {
                            ViewGroup.MarginLayoutParams vm = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                            if (vm != null) {
                                vm.width = (int) MyUtils.dp2px(getActivity(), 70);
                                child.setLayoutParams(vm);
                            }
                        }
                    }

                    if(scview!=null){
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scview.getLayoutParams();
                        lp.height = 0;
                        lp.setMargins(0, DensityUtils.dp2px(getActivity(), 48), 0, 0);
                        scview.setLayoutParams(lp);
                    }
                }
                // In landscape the bars are hidden, an open quality popup is dismissed, and the
                // grid fills the height with zero margins.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    titleView.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
                    if (popupWindow != null && popupWindow.isShowing()){
                        popupWindow.dismiss();
                    }
                    if(scview!=null){
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scview.getLayoutParams();
                        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        lp.setMargins(0, 0, 0, 0);
                        scview.setLayoutParams(lp);
                    }
                }
                // The view is told about the orientation change only on the auto-rotate path; the
                // fixed-portrait branch does not call it.
                if(scview!=null){
                    scview.hvChanged();
                }
            }else{
                titleView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                if(scview!=null){
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scview.getLayoutParams();
                    lp.height = 0;
                    lp.setMargins(0, DensityUtils.dp2px(getActivity(), 48), 0, 0);
                    scview.setLayoutParams(lp);
                }
            }


        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                titleView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                LinearLayout group = (LinearLayout) scroller.getChildAt(0);
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        ViewGroup.MarginLayoutParams vm = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                        if (vm != null) {
                            vm.width = (int) MyUtils.dp2px(getActivity(), 70);
                            child.setLayoutParams(vm);
                        }
                    }
                }

                if(scview!=null){
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scview.getLayoutParams();
                    lp.height = 0;
                    lp.setMargins(0, DensityUtils.dp2px(getActivity(), 48), 0, 0);
                    scview.setLayoutParams(lp);
                }
            }
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                titleView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                if (popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                if(scview!=null){
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scview.getLayoutParams();
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    lp.setMargins(0, 0, 0, 0);
                    scview.setLayoutParams(lp);
                }
            }
            if(scview!=null){
                scview.hvChanged();
            }
        }
    }

    /**
     * Devices found by a search; searchLocalDevices clears it, and searchStatus and MyHandler read
     * its size.
     */
    private List<LocalDevice> searchs = new ArrayList<LocalDevice>();
    /**
     * The what value that MyHandler treats as the end of a device search.
     */
    private static final int SEARCHOVER = 20170328;

    /**
     * Created with the fragment on the main looper, so delayed posts from the switch button and
     * onHide run on the UI thread.
     */
    private MyHandler handler = new MyHandler(Looper.getMainLooper());
    /**
     * Always empties the searchs field first; device mode returns that now-empty field list, while
     * local mode asks the native layer for a JSON device list and returns a freshly parsed list
     * without storing it in the field.
     */
    private List<LocalDevice> searchLocalDevices() {
        searchs.clear();
        List<LocalDevice> searchs = new ArrayList<LocalDevice>();
        if (info != null) {
            searchs = this.searchs;
        } else {
            System.out.println("5555555555555555555.............");
            searchs = new ArrayList<LocalDevice>();
            System.out.println("777777777777777777777777777");
            String deviceDetail = NativeMediaPlayer.JniGetLocalDevices();
            if (!TextUtils.isEmpty(deviceDetail)) {
                System.out.println("6666666666deviceDetail is " + deviceDetail);
                searchs = asyncDevice(deviceDetail);
            }
        }
        return searchs;
    }

    /**
     * 解析本地搜索到的设备信息
     *
     * @param data
     */
    protected List<LocalDevice> asyncDevice(String data) {
        // Expects an object with a "devices" array and parses each element through
        // LocalDevice.parse, skipping null results. Example: three entries where the second parses
        // to null give two devices; a missing key or bad JSON is logged and returns whatever was
        // parsed before the error.
        List<LocalDevice> search = new ArrayList<LocalDevice>();
        JSONObject json;
        try {
            json = new JSONObject(data);
            JSONArray array = json.getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                JSONObject an = array.optJSONObject(i);
                LocalDevice device = LocalDevice.parse(an);
                if (device != null) {
                    search.add(device);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return search;
    }

    /**
     * Handles messages on the main looper; SEARCHOVER with an empty searchs list resets the search
     * view and shows a no-device toast, otherwise it shows the found count.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCHOVER:
                    if (searchs.size() < 1){
                        searchStatus(false);
                        ToastUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.findnodevice),Toast.LENGTH_SHORT);
                    }else{
                        searchStatus(true);
                    }
                    break;
            }
        }
    }


}
