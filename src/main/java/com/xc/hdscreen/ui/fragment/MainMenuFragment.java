/*
 * Side menu of the main screen. Each entry switches the main content through showFg, which calls
 * showFragment with a key and moves the highlight from the previously chosen entry to the new one.
 * The header shows the logged-in user's avatar and name, read from StringCache on resume, on show
 * and on the login broadcast, together with the app version. Logging out goes through
 * LogoutDialog. Confirming clears the cached login state and tokens, stops push and leaves the
 * platform on a background thread.
 */
package com.xc.hdscreen.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.jpush.JPushHelper;
import com.xc.hdscreen.manage.LocaleFileManager;
import com.xc.hdscreen.manage.PlatformManager;
import com.xc.hdscreen.ui.activity.DeviceManagerDemoActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.WebviewActivity;
import com.xc.hdscreen.ui.dialog.LogoutDialog;
import com.xc.hdscreen.ui.views.CircleImageView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These are string resource IDs, not text; versionFormatStr is a format whose placeholder is
     * filled by getversion.
     */
    private static final int versionFormatStr = R.string.version;
    private static final int defaultUserName = R.string.please_login;

    private CircleImageView head_img;
    private TextView user_name;
    private TextView version;
    private LocaleFileManager localeFileManager;
    private LogoutDialog logoutDialog;
    /**
     * The hosting activity, cast in onCreateView, so a host of another type fails there; its
     * isRegister flag is read during logout.
     */
    private MainActivity context;
    /**
     * The entry currently highlighted by showFg, or null before the first call.
     */
    private TextView chooseBackup;
    /**
     * Placeholder shown in place of the avatar when no user is logged in.
     */
    private ImageView noneImg;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.main_menu_fg_layout, null);
        head_img = (CircleImageView) v.findViewById(R.id.head_img);
        version = (TextView) v.findViewById(R.id.version);
        user_name = (TextView) v.findViewById(R.id.user_name);
        noneImg = (ImageView) v.findViewById(R.id.none_img);
        context = (MainActivity) getActivity();
        v.findViewById(R.id.head_img_layout).setOnClickListener(this);
        v.findViewById(R.id.logout).setOnClickListener(this);
        v.findViewById(R.id.prew_video).setOnClickListener(this);
        v.findViewById(R.id.playback).setOnClickListener(this);
        v.findViewById(R.id.dev_manager).setOnClickListener(this);
        v.findViewById(R.id.direct).setOnClickListener(this);
        v.findViewById(R.id.img_manager).setOnClickListener(this);
        v.findViewById(R.id.vr).setOnClickListener(this);
        v.findViewById(R.id.serial_login).setOnClickListener(this);
        v.findViewById(R.id.demo).setOnClickListener(this);
        v.findViewById(R.id.dataStatis).setOnClickListener(this);
        // The preview entry is selected at creation, so the menu highlight and the content start
        // on the same screen.
        showFg("mainac_prewvideo_fg", (TextView) v.findViewById(R.id.prew_video));

        localeFileManager = LocaleFileManager.getInstance();

        logoutDialog = new LogoutDialog(getContext());    //注销需要判断是否注册了socket,并且断开
        logoutDialog.setAlertContent(getString(R.string.logout));
        // The dialog is given this fragment as its listener; the sure_logout and logout_cancel
        // cases in onClick are not wired in this layout.
        logoutDialog.setSure(this);

        return v;
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onResume() {
        super.onResume();
        // The name falls back from sub-name to email to empty text. A login flag with no cached
        // UserInfo is treated as logged out, and the flag is cleared so later checks agree.
        if (StringCache.getInstance().getBooleanPreference("islogin")) {
            UserInfo userInfo = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
            if (userInfo != null) {
                if (!TextUtils.isEmpty(userInfo.getSubName())) {
                    user_name.setText(userInfo.getSubName());
                } else if (!TextUtils.isEmpty(userInfo.getEmail())) {
                    user_name.setText(userInfo.getEmail());
                } else {
                    user_name.setText("");
                }
                Glide.with(this).load(userInfo.getUserIconPath()).into(head_img);
                headWidthHeight(true);
            } else {
                StringCache.getInstance().saveBooleanPreference("islogin",false);
                headWidthHeight(false);
                user_name.setText(defaultUserName);
            }
        } else {
            headWidthHeight(false);
            user_name.setText(defaultUserName);
        }
        // getversion returns null when the package lookup fails, and String.format then prints
        // 'null' in the placeholder.
        version.setText(String.format(getResources().getString(versionFormatStr), getversion()));
    }

    /**
     * true hides the placeholder over the avatar loaded by Glide; false also blanks the avatar to
     * transparent so no earlier user's picture stays visible.
     */
    private void headWidthHeight(boolean isMax) {
        if (isMax) {
            noneImg.setVisibility(View.GONE);
        } else {
            head_img.setImageResource(R.color.transparent);
            noneImg.setVisibility(View.VISIBLE);
        }
    }

    private void showFg(String key, TextView v) {
        if (TextUtils.isEmpty(key) || v == null) {
            return;
        }
        showFragment(key);
        // The previous entry goes back to white, and when its parent has exactly two children the
        // second child is hidden; the new entry gets the reverse below.
        if (chooseBackup != null) {
            chooseBackup.setBackgroundResource(R.color.white);
            chooseBackup.setTextColor(getResources().getColor(R.color.bg_top));
            ViewGroup viewGroup = (ViewGroup) chooseBackup.getParent();
            if (viewGroup != null && viewGroup.getChildCount() == 2) {
                viewGroup.getChildAt(1).setVisibility(View.GONE);
            }
        }

        v.setBackgroundResource(R.color.text_choose_true);
        v.setTextColor(getResources().getColor(R.color.bg_top));
        ViewGroup viewGroup = (ViewGroup) v.getParent();
        if (viewGroup != null && viewGroup.getChildCount() == 2) {
            viewGroup.getChildAt(1).setVisibility(View.VISIBLE);
        }
        // Remembered so the next call can undo this highlight.
        chooseBackup = v;
    }

    //版本号
    public String getversion() {
        PackageManager packageManager = getContext().getPackageManager();
        // Initialize a new instance of PackageInfo
        PackageInfo packageInfo = null;
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(
                    getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Version name of the application
        return versionName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure_logout:
                Action.actionBroadcast(getContext(), 0, "com.longse.freeip.action.quitapp");
                // Confirming logout clears the login flag, empties every cached social token and
                // the user name, and stops push before the header is reset.
                StringCache.getInstance().saveBooleanPreference("islogin",false);
                StringCache.getInstance().addCache("wechat_token","");
                StringCache.getInstance().addCache("facebook_token","");
                StringCache.getInstance().addCache("twitter_token","");
                StringCache.getInstance().addCache("twitter_token_secret","");
                StringCache.getInstance().addCache("google_token","");
                StringCache.getInstance().addCache("user_name","");
                JPushHelper.getInstance().stopJPush();
                // exitPlatform runs on a worker thread and only when the activity recorded a
                // registration; the flag is cleared first, so a second logout skips it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (context.isRegister) {
                            context.isRegister = false;
                            PlatformManager.getInstance().exitPlatform();
                        }
                    }
                }).start();
                headWidthHeight(false);
                user_name.setText(defaultUserName);
                logoutDialog.dismiss();
                break;
            case R.id.logout_cancel:
                logoutDialog.dismiss();
                break;
            case R.id.logout:
                if (StringCache.getInstance().getBooleanPreference("islogin")) {
                    logoutDialog.show();
                } else {
                    ToastUtils.ToastMessage(getContext(), getString(R.string.no_login));
                }
                break;
            case R.id.prew_video:
                showFg("mainac_prewvideo_fg", (TextView) v);
                break;
            case R.id.head_img_layout:
                // Logged-in users trigger a close-player broadcast before the account screen opens
                // with the cached userInfo string; everyone else opens it with an empty string.
                if (StringCache.getInstance().getBooleanPreference("islogin")) {
                    String usermail = StringCache.getInstance().queryCache("userInfo","");
                    Action.actionBroadcast(getActivity(), 0, "com.longse.freeip.closeplayer");
                    Action.startMineActivity(getContext(),usermail);
                }else{
                    Action.startMineActivity(getContext(),"");
                }
                break;
            case R.id.playback:
                showFg("mainac_playback_manager_fg", (TextView) v);
                break;
            case R.id.dev_manager:
                showFg("mainac_device_manager_fg", (TextView) v);
                // The demo activity opens each time until the isfirststart_1 preference is true;
                // this fragment never sets that preference.
                if(!StringCache.getInstance().getBooleanPreference("isfirststart_1")){
                    DeviceManagerDemoActivity.startDeviceManagerDemoActivity(getActivity());
                }
                break;
            case R.id.direct:
                showFg("mainac_direct_manager_fg", (TextView) v);
                break;
            case R.id.img_manager:
                showFg("mainac_image_manager_fg", (TextView) v);
                break;
            case R.id.vr:
                showFg("mainac_vr_manager_fg", (TextView) v);
                break;
            case R.id.serial_login:
                showFg("mainac_snlofin_manager_fg", (TextView) v);
                break;
            case R.id.demo:
                showFg("mainac_demo_manager_fg", (TextView) v);
                break;
            case R.id.dataStatis:
                // Opens a separate activity without calling showFg, so the highlight stays on the
                // current entry.
                Intent intent = new Intent(context,WebviewActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    @Override
    public List<String> getActions() {
        // Returns the broadcast actions this fragment wants passed to action(); only the login
        // action is listed.
        List<String> list = new ArrayList<>();
        list.add("com.longse.freeip.loginaction");
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        LogUtil.debugLog("####MainMenuFragment  action-----start");
        if (action.equals("com.longse.freeip.loginaction")) {
            // After login the avatar is loaded from the saved icon file when it exists, and the
            // cached user name is shown.
            String path = LocaleFileManager.getInstance().getIcon().getAbsolutePath();
            File file = new File(path);
            LogUtil.debugLog("### file====" + file);
            if (file != null && file.exists()) {
                head_img.setImageBitmap(BitmapFactory.decodeFile(path));
            }
            String username = StringCache.getInstance().queryCache("user_name", "");
            LogUtil.debugLog("### username====" + username);
            if (username != null) {
                user_name.setText(username);
            }
        }
    }

    @Override
    public void onShow() {
        // Unlike onResume, only the email is shown here; when logged in but no UserInfo is cached,
        // the header is left unchanged.
        super.onShow();
        if(StringCache.getInstance().getBooleanPreference("islogin")){
            UserInfo userInfo = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
            if (userInfo != null) {
                user_name.setText(userInfo.getEmail());
                Glide.with(this).load(userInfo.getUserIconPath()).into(head_img);
                headWidthHeight(true);
            }
        }else{
            headWidthHeight(false);
            user_name.setText(defaultUserName);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // showFragment('menu') is called before the superclass handles the configuration change.
        showFragment("menu");
        super.onConfigurationChanged(newConfig);
    }
}
