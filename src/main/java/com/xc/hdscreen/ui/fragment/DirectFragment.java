/*
 * Runs a live-preview screen where device video plays in a FrameLayoutScreenView grid, driven by a
 * bottom bar of layout, record, snapshot, close and stream-quality controls. It opens in one of
 * two modes: a menu page whose devices come back from picker activities through onActivityResult,
 * or a single-device mode fed by an EqupInfo argument and played from onResume. The screen view
 * reports selection, layout count and failures back through the ChooseScreenChangedListener
 * callbacks, and those keep the button icons and labels in step. Account changes take a set order:
 * an intent opens the dialog, its confirm button sends the new credentials to
 * DeviceControllerManager, and the later changeaccountaction broadcast applies the stored
 * credentials to the player.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.ConnctInfo;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.player.FrameLayoutScreenView;
import com.xc.hdscreen.ui.views.ChangedDeviceAccoutInfoDialog;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.DensityUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DirectFragment extends BaseFragment implements View.OnClickListener, FrameLayoutScreenView.ChooseScreenChangedListener {

    private TitleView direvtTitle;
    private FrameLayoutScreenView screenFrame;
    private TextView oneScreen, fourScreen, nineScreen, sixteenScreen, flunt;
    private ImageView videoDirect, screenDirect, closeDirect, closeAllDirect;
    private EqupInfo info;
    private Activity ac;
    /**
     * Both hold the display width in pixels at creation time; width sizes the bottom-bar controls
     * and is not re-read on rotation.
     */
    private int width, lwidth;
    /**
     * pop is the very LayoutParams object of flunt, reused for the four layout texts and the three
     * popup options, so all of them share one width; lp is shared the same way by the four icon
     * buttons.
     */
    private ViewGroup.LayoutParams lp, pop;
    /**
     * Shared by the record and snapshot buttons, so a tap on either one blocks both for the next
     * second.
     */
    private long lastTime = 0;
    private ChangedDeviceAccoutInfoDialog changedDeviceAccountDialog;
    /**
     * Captured when the account dialog is confirmed and read only later, when the
     * changeaccountaction reply arrives.
     */
    private int changedID;
    private String changedAccount, changedPassword;
    private LinearLayout bottomView;
    /**
     * Starts true and flips only while the screen view reports playing; it drives nothing but the
     * close-all icon.
     */
    private boolean isPause = true;
    /**
     * Optional string from the arguments, appended to the device id to form the add-image key in
     * initView.
     */
    private String time;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_direct_layout, null);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Read once, so after a rotation the buttons keep widths based on the orientation the
        // fragment was created in.
        width = wm.getDefaultDisplay().getWidth();
        lwidth = wm.getDefaultDisplay().getWidth();
        Bundle args = getArguments();
        // Opened from the menu there are no arguments: the page shows the direct devices grid.
        // With arguments but no EqupInfo under "cloudvideoplay", the activity is finished.
        if (args == null) {
            initView(v);
            screenTextNum(1);
        } else {
            info = (EqupInfo) args.getSerializable("cloudvideoplay");
            time = args.getString("time");
            if (info != null) {
                // initView must run after info is assigned, because it picks the add-image key
                // from info.
                initView(v);
                screenTextNum(1);
                // Overrides the title and left button that initView set up: in device mode the
                // left button finishes the host activity instead of opening the menu.
                direvtTitle.setTitle(info.getEqupId());
                direvtTitle.setTitleLeftDrawable(R.drawable.icon_back_3x);
                direvtTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ac = getActivity();
                        if (ac != null) {
                            ac.finish();
                        }
                    }
                });
                // Playback itself is not started here; onResume calls play() once info is set.
                screenFrame.reConnect();
            } else {
                ac = getActivity();
                if (ac != null) {
                    ac.finish();
                }
            }

        }
        return v;
    }

    @Override
    public void onResume() {
        // Only device mode auto-plays, and this runs on every resume, so coming back to the page
        // submits the device again.
        if (info != null) {
            play();
        }
        super.onResume();
    }

    private void play() {
        // The single EqupInfo is wrapped as a ChooseItem flagged direct and passed as a one-item
        // list, matching the one-screen layout chosen in onCreateView.
        ChooseItem c = new ChooseItem();
        c.setInfo(info);
        c.setDirect(true);
        List<ChooseItem> res = new ArrayList<>();
        LogUtil.e("DirectFragment==cc", c.toString());
        res.add(c);
        screenFrame.setContentDataAndPlay(res);
    }

    private void initView(View v) {
        direvtTitle = (TitleView) v.findViewById(R.id.direvt_title);
        direvtTitle.setTitle(R.string.direct);
        direvtTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        direvtTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac = getActivity();
                // The menu can only be opened when the host is MainActivity; in any other host the
                // button does nothing.
                if (ac != null && ac instanceof MainActivity) {
                    MainActivity main = (MainActivity) ac;
                    main.openMenu();
                }
            }
        });

        screenFrame = (FrameLayoutScreenView) v.findViewById(R.id.screen_frame);

        oneScreen = (TextView) v.findViewById(R.id.one_screen);
        fourScreen = (TextView) v.findViewById(R.id.four_screen);
        nineScreen = (TextView) v.findViewById(R.id.nine_screen);
        sixteenScreen = (TextView) v.findViewById(R.id.sixteen_screen);
        flunt = (TextView) v.findViewById(R.id.flunt);

        videoDirect = (ImageView) v.findViewById(R.id.video_direct);
        screenDirect = (ImageView) v.findViewById(R.id.screen_direct);
        closeDirect = (ImageView) v.findViewById(R.id.close_direct);
        closeAllDirect = (ImageView) v.findViewById(R.id.close_all_direct);
        bottomView = (LinearLayout) v.findViewById(R.id.bottom_view);
        // The screen view is cleared and wired to this fragment before the add-image type and
        // preview flags are set, so later callbacks reach this fragment.
        screenFrame.closeAll();
        screenFrame.setChooseScreenChangedListener(this);
        if (info != null) {
            LogUtil.e("DirectFragment==timetime", info.getEqupId() + "==" + time);
            // In device mode the key is the device id plus the time argument; in menu mode only
            // the type is given.
            screenFrame.setAddImgResourceType(3, info.getEqupId() + time);
        } else {
            screenFrame.setAddImgResourceType(3);
        }
        screenFrame.setNativeHandler();
        screenFrame.setShowNoSupportToast(false);
        screenFrame.setPreView(true);
        // Each of the five texts gets a fifth of the display width, e.g. 1080 px gives 216 px;
        // because the object is shared, changing pop.width later resizes all of them.
        pop = flunt.getLayoutParams();
        pop.width = width / 5;
        oneScreen.setLayoutParams(pop);
        fourScreen.setLayoutParams(pop);
        nineScreen.setLayoutParams(pop);
        sixteenScreen.setLayoutParams(pop);
        flunt.setLayoutParams(pop);
        lp = videoDirect.getLayoutParams();
        LogUtil.e("screen=====width", String.valueOf(width));
        // Each of the four icons gets a quarter of the display width, e.g. 1080 px gives 270 px.
        lp.width = width / 4;
        videoDirect.setLayoutParams(lp);
        screenDirect.setLayoutParams(lp);
        closeDirect.setLayoutParams(lp);
        closeAllDirect.setLayoutParams(lp);

        oneScreen.setOnClickListener(this);
        fourScreen.setOnClickListener(this);
        nineScreen.setOnClickListener(this);
        sixteenScreen.setOnClickListener(this);
        flunt.setOnClickListener(this);
        videoDirect.setOnClickListener(this);
        screenDirect.setOnClickListener(this);
        closeDirect.setOnClickListener(this);
        closeAllDirect.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.one_screen:
                screenTextNum(1);
                break;
            case R.id.video_direct:
                // Recording needs a playing selected screen and at least 1000 ms since the last
                // record or snapshot tap: taps at 5000 and 5800 ms run only once, and a tap at
                // 6100 ms runs again. A return of 0 from recordAction shows the highlighted icon,
                // and any other value shows the normal one.
                if(screenFrame!=null&&screenFrame.isChoosePlaying()){
                    long cTime = Calendar.getInstance().getTimeInMillis();
                    if (cTime - lastTime > 1000) {
                        lastTime = cTime;
                        int re = screenFrame.recordAction();
                        if (re == 0){
                            videoDirect.setImageResource(R.drawable.btn_video_hov3x);
                        }else {
                            videoDirect.setImageResource(R.drawable.icon_index_video3x);
                        }
                    }
                }

                break;
            case R.id.screen_direct:
                // Uses the same lastTime as recording, so a snapshot at 5000 ms makes a record tap
                // at 5500 ms do nothing.
                if(screenFrame!=null&&screenFrame.isChoosePlaying()){
                    long cTime = Calendar.getInstance().getTimeInMillis();
                    if (cTime - lastTime > 1000) {
                        lastTime = cTime;
                        screenFrame.takePhoto();
                    }
                }
                break;
            case R.id.close_direct:

                // Closes the whole host activity, not just this fragment.
                ac = getActivity();
                if (ac != null) {
                    ac.finish();
                }
                break;
            case R.id.close_all_direct:
                // Only toggles the play/pause icon
                if (screenFrame != null && screenFrame.isPlaying()) {
                    // While nothing plays, the icon is forced to no_play_img and isPause keeps its
                    // value.
                    if (isPause) {
                        closeAllDirect.setImageResource(R.drawable.play_img);
                        isPause = false;
                    } else {
                        closeAllDirect.setImageResource(R.drawable.no_play_img);
                        isPause = true;
                    }
                }else{
                    closeAllDirect.setImageResource(R.drawable.no_play_img);
                }
                break;
            case R.id.complete:
                // OK of the account dialog: the server checks the account, then the player uses it
                // (on the changeaccountaction reply).
                String deviceId = (String) view.getTag();
                // The id and trimmed inputs are read into fields before clear() and dismiss(), so
                // the broadcast handler can use them later.
                changedID = changedDeviceAccountDialog.getID();
                changedAccount = changedDeviceAccountDialog.getInputAccount().trim();
                changedPassword = changedDeviceAccountDialog.getInputPassword().trim();
                changedDeviceAccountDialog.clear();
                changedDeviceAccountDialog.dismiss();
                DeviceControllerManager.getInstance().changedAccountAction(deviceId, changedAccount, changedPassword);
                break;
            case R.id.flunt:
                // The popup opens only while something plays; flunt stays highlighted until the
                // popup is dismissed.
                if (screenFrame != null && screenFrame.isPlaying()) {
                    flunt.setBackgroundResource(R.drawable.bg_shap);
                    showResolution();
                }
                break;
            default:
                break;
        }
    }

    private void showResolution() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_resolution, null);
        // The options reuse pop, so each one is as wide as flunt, a fifth of the display.
        contentView.findViewById(R.id.bd_resolution).setLayoutParams(pop);
        contentView.findViewById(R.id.hd_resolution).setLayoutParams(pop);
        contentView.findViewById(R.id.flu_resolution).setLayoutParams(pop);

        // Focusable together with a non-null background lets a touch outside the popup dismiss it.
        final PopupWindow popupWindow = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        int[] location = new int[2];
        // The popup is positioned from flunt's own size. x is location[0] + w/2 - w/2, so it lines
        // up with flunt's left edge. y lifts it three flunt heights plus 4 px above flunt: top
        // 1700 and height 120 give 1700 - 360 - 4 = 1336.
        int popupWidth = flunt.getMeasuredWidth();
        int popupHeight = flunt.getMeasuredHeight();
        flunt.getLocationOnScreen(location);
        // Gravity 0 is Gravity.NO_GRAVITY, so the coordinates are absolute screen positions.
        popupWindow.showAtLocation(flunt, 0, location[0] + flunt.getWidth() / 2 - popupWidth / 2, location[1] - popupHeight * 3 - 4);
        // Also fires on outside-touch dismissal, so the highlight is always cleared.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                flunt.setBackgroundResource(R.color.transparent);
            }
        });
        // Each option sets the label first, then switches the stream. The codes are 0 for hd_text,
        // 1 for bd_text and 2 for fluency_tv, the same mapping stream2SetText uses.
        contentView.findViewById(R.id.hd_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flunt.setText(R.string.hd_text);
                flunt.setBackgroundResource(R.color.transparent);
                popupWindow.dismiss();
                switchStream(0);
            }
        });
        contentView.findViewById(R.id.bd_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flunt.setText(R.string.bd_text);
                flunt.setBackgroundResource(R.color.transparent);
                popupWindow.dismiss();
                switchStream(1);
            }
        });
        contentView.findViewById(R.id.flu_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flunt.setText(R.string.fluency_tv);
                flunt.setBackgroundResource(R.color.transparent);
                popupWindow.dismiss();
                switchStream(2);
            }
        });

    }

    private void switchStream(int stream) {
        // A running recording is toggled through recordAction before the stream changes, and the
        // icon follows its return value. Unlike a button tap, this path skips the one-second
        // lastTime check.
        if (screenFrame != null && screenFrame.isChoosePlaying()) {
            if (screenFrame.isRecording()) {
                int re = screenFrame.recordAction();
                if (re == 0) {
                    videoDirect.setImageResource(R.drawable.btn_video_hov3x);
                } else {
                    videoDirect.setImageResource(R.drawable.icon_index_video3x);
                }
            }
            screenFrame.directChangeStream(stream);
        }
    }

    /**
     * Highlights exactly one of the four layout texts and asks the screen view for the same count;
     * values other than 1, 4, 9 and 16 change nothing.
     */
    private void screenTextNum(int num) {
        switch (num) {
            case 1:
                oneScreen.setBackgroundResource(R.drawable.bg_shap);
                fourScreen.setBackgroundResource(R.color.transparent);
                nineScreen.setBackgroundResource(R.color.transparent);
                sixteenScreen.setBackgroundResource(R.color.transparent);
                if (screenFrame != null) {
                    screenFrame.switchScreen(1);
                }
                break;
            case 4:
                oneScreen.setBackgroundResource(R.color.transparent);
                fourScreen.setBackgroundResource(R.drawable.bg_shap);
                nineScreen.setBackgroundResource(R.color.transparent);
                sixteenScreen.setBackgroundResource(R.color.transparent);
                if (screenFrame != null) {
                    screenFrame.switchScreen(4);
                }
                break;
            case 9:
                oneScreen.setBackgroundResource(R.color.transparent);
                fourScreen.setBackgroundResource(R.color.transparent);
                nineScreen.setBackgroundResource(R.drawable.bg_shap);
                sixteenScreen.setBackgroundResource(R.color.transparent);
                if (screenFrame != null) {
                    screenFrame.switchScreen(9);
                }
                break;
            case 16:
                oneScreen.setBackgroundResource(R.color.transparent);
                fourScreen.setBackgroundResource(R.color.transparent);
                nineScreen.setBackgroundResource(R.color.transparent);
                sixteenScreen.setBackgroundResource(R.drawable.bg_shap);
                if (screenFrame != null) {
                    screenFrame.switchScreen(16);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void clickAddView(Intent intent, int requestCode) {
        // Request codes 1 and 2 return to onActivityResult below; a null intent starts nothing.
        if (intent != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void chooseScreenChanged(int stream) {
        if (screenFrame != null) {
            if (screenFrame.isRecording()) {
                videoDirect.setImageResource(R.drawable.btn_video_hov3x);
            } else {
                videoDirect.setImageResource(R.drawable.icon_index_video3x);
            }
            stream2SetText(stream);
        }
    }

    /**
     * Unknown codes, including the -1 default from intents, leave the label as it is.
     */
    private void stream2SetText(int stream) {
        if (flunt != null) {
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
                default:
                    break;
            }
        }
    }

    @Override
    public void screenNumberChanged(int number) {
        screenTextNum(number);
    }

    @Override
    public void playFaild() {
        ac = getActivity();
        if (ac != null) {
            ac.finish();
        }
    }

    @Override
    public void reConnectStatus(boolean isCanReConnect) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("cap onActivityResult 111111..............requestCode is ::::"+requestCode);
        // Code 1 converts each ConnctInfo into a ChooseItem in list order. Code 2 plays a
        // ChooseItem list directly, and an empty or missing list keeps the current playback.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    System.out.println("RESULT_OK............");
                    List<ChooseItem> c = new ArrayList<>();
                    List<ConnctInfo> ds = (List<ConnctInfo>) data.getSerializableExtra("direct_data");
                    if (ds != null) {
                        for (ConnctInfo info : ds) {
                            c.add(info.toChooseItem());
                            System.out.println("direct 222 playchannel is "+info.getPlayChann());
                        }
                        screenFrame.setContentDataAndPlay(c);
                    }
                }
                break;
            case 2:
                if(resultCode==Activity.RESULT_OK&&data!=null){
                    List<ChooseItem> list = (List<ChooseItem>) data.getSerializableExtra("choose_device");
                    if(list!=null&&list.size()>0) {
                        screenFrame.setContentDataAndPlay(list);
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void page(int now, int max) {
    }

    @Override
    public void action(Intent intent) {
        if (intent != null) {
            String actionStr = intent.getAction();
            if ("longse.action.PreviewActivity".equals(actionStr)) {
                intent.getIntExtra("longse.screenview.playerStatusBroadcastReceiverIntentAction", -1);
                intent.getIntExtra("longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition", -1);

                int result = intent.getIntExtra("longse.screenview.playerStatusBroadcastReceiverIntentResult", -1);
                // A successful stream switch updates the resolution label
                int ac = intent.getIntExtra("deviceplayeraction", -1);
                if (ac == 4 &&
                        result == 0) {
                    // A missing stream key yields -1, which stream2SetText ignores.
                    int stream = intent.getIntExtra("longse.frame.screenview.streamidkey", -1);
                    stream2SetText(stream);
                }
            } else if ("longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG".equals(actionStr)) {
                // Every account-info intent closes all screens first, but only player_action 10022
                // leads on to the dialog.
                if (screenFrame != null) {
                    screenFrame.closeAllScreen();
                }
                int ID = intent.getIntExtra("player_id", -1);
                String deviceId = intent.getStringExtra("player_deviceid");
                String deviceName = intent.getStringExtra("player_devicename");
                if (intent.getIntExtra("player_action", -1) == 10022) {
                    // The dialog is created once and reused. While it is showing, a second intent
                    // does not overwrite its id, device id or title.
                    if (changedDeviceAccountDialog == null) {
                        changedDeviceAccountDialog = new ChangedDeviceAccoutInfoDialog(getActivity());
                        changedDeviceAccountDialog.setCompleteOnClickListener(this);
                    }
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout follows orientation only when the system auto-rotate setting is 1. Otherwise the
        // portrait layout is restored whatever the orientation, and a missing setting leaves the
        // layout untouched.
        try {
            int screenchange = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            LogUtil.e("screenchangescreenchange==", String.valueOf(screenchange));
            if (screenchange == 1) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // In portrait, the title and bottom bar come back, and the screen frame
                    // returns to height 0 with a 48 dp top margin below the title.
                    direvtTitle.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    if (screenFrame != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) screenFrame.getLayoutParams();
                        lp.height = 0;
                        lp.setMargins(0, DensityUtils.dp2px(getActivity(), 48), 0, 0);
                        screenFrame.setLayoutParams(lp);
                    }
                }
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape, the title and bottom bar are hidden and the frame takes the
                    // full parent (-1 is MATCH_PARENT) with no margins.
                    direvtTitle.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
                    if (screenFrame != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) screenFrame.getLayoutParams();
                        lp.height = -1;
                        lp.setMargins(0, 0, 0, 0);
                        screenFrame.setLayoutParams(lp);
                    }

                }
                if (screenFrame != null) {
                    // hvChanged is called only after the new layout params are set, and only in
                    // auto-rotate mode.
                    screenFrame.hvChanged();
                }
            } else {
                direvtTitle.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                if (screenFrame != null) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) screenFrame.getLayoutParams();
                    lp.height = 0;
                    lp.setMargins(0, DensityUtils.dp2px(getActivity(), 48), 0, 0);
                    screenFrame.setLayoutParams(lp);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShow() {
        // Showing and hiding both close every screen; they differ only in the preview flag passed
        // to the screen view.
        super.onShow();
        screenFrame.closeAllScreen();
        screenFrame.setShowNoSupportToast(false);
        screenFrame.setPreView(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        screenFrame.closeAllScreen();
        screenFrame.setShowNoSupportToast(false);
        screenFrame.setPreView(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // screenFrame stays null when onCreateView finished the activity before initView ran,
        // hence the check.
        if (screenFrame != null) {
            screenFrame.closeAllScreen();
            screenFrame.setShowNoSupportToast(false);
            screenFrame.setPreView(false);
        }
    }

    @Override
    public List<String> getActions() {
        // The three broadcast actions dispatched to action(String, Intent, BroadcastReceiver)
        // below.
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.action.quitapp");
        actions.add("com.longse.freeip.actionCloudVideoPlayFinish");
        actions.add("com.longse.freeip.changeaccountaction");
        return actions;
    }

    @Override
    public void action(String action, final Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        if ("com.longse.freeip.action.quitapp".equals(action)) {
            // Quitting the app closes every screen and then releases the screen view's resources.
            screenFrame.closeAllScreen();
            screenFrame.clearResource();
        } else if ("com.longse.freeip.actionCloudVideoPlayFinish".equals(action)) {
            //当云端播放关闭finish掉当前activity
            ac = getActivity();
            if (ac != null) {
                ac.finish();
            }
        } else if ("com.longse.freeip.changeaccountaction".equals(action)) {
            // The result code is stored under the action name itself. On 200, the credentials
            // saved at dialog confirm are applied to the player. On any other code, the message
            // from the nested responseDatakey bundle is shown, or operateFaile when that message
            // is missing.
            if (intent.getIntExtra(action, -1) == 200) {
                screenFrame.changedAccountPassword(changedID, changedAccount, changedPassword);
                ToastUtils.ToastMessage(getActivity(), getString(R.string.action_success));
            } else {
                Bundle b = intent.getBundleExtra("responseDatakey");
                String msg = b == null ? null : b.getString("responseDatakey");
                ToastUtils.ToastMessage(getActivity(), msg == null ? getString(R.string.operateFaile) : msg);
            }
        }
    }
}
