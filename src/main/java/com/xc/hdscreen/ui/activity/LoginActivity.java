/*
 * Runs the login screen. Users can log in with an account name and password, or through WeChat
 * (via ShareSDK), Twitter or Google; each route hands its credentials or token to AccountManager.
 * Replies arrive in action() as broadcasts named in getActions(). A success clears the cached
 * tokens of the other login kinds, saves login flags, and goes through RegisterToJni to
 * MainActivity. A name and password login completes only when the user info request that it
 * triggers also succeeds. Past names are kept as one comma separated string in the "p2pUser"
 * preferences and feed a drop-down popup that filters by prefix as the user types and lets entries
 * be picked or deleted.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mob.MobSDK;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.base.MyApplication;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.manage.PlatformManager;
import com.xc.hdscreen.manage.UserControllerManager;
import com.xc.hdscreen.ui.adapter.DelLoginHistoryAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.ButtonUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.utils.facebook.FaceBookLogin;
import com.xc.hdscreen.utils.facebook.GoogleLogin;
import com.xc.hdscreen.utils.facebook.TwitterLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用户登录.
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, DelLoginHistoryAdapter.DelHistoryListener,
        PlatformActionListener {

    private EditText username;
    private EditText password;
    private ImageView down;
    private TextView register;
    private TextView login;
    private Context context;
    private DelLoginHistoryAdapter delLoginHistoryAdapter;
    /**
     * Holds the names the popup currently lists. The adapter is built over this same list
     * instance, so it is always cleared and refilled in place, never reassigned.
     */
    private List<String> localhistory = new ArrayList<>();
    /**
     * Holds every saved name, read once in findViews. delHistory rebuilds the stored string from
     * this list, while saveLoginHistory writes to preferences without adding to it.
     */
    private List<String> Allhistories = new ArrayList<>();
    private int height = 0;// 输入框的高度
    /**
     * Stays null until the runnable posted in findViews has run, which is why the callers check
     * for null before using it.
     */
    private PopupWindow popupWindow;
    private TitleView titleView;
    private FaceBookLogin faceBookLogin;
    private TwitterLogin twitterLogin;
    private TextView forget;
    private UserControllerManager userControllerManager;
    /**
     * True only while the username field has focus, so typed text is filtered for the popup only
     * then.
     */
    private boolean isFilter = false;
    /**
     * Set when WeChat authorization starts. onResume uses it to show the progress dialog once on
     * returning, then resets it; onError and onCancel reset it too.
     */
    private boolean isWechat = false;
    private ImageView touxiang;
    private TextView googleTx;
    private GoogleLogin googleLogin;
    private AccountManager accountManager;
    /**
     * Set by authorize; the ShareSDK callbacks act only while it equals the WeChat platform name.
     */
    private String loginName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        context = this;
        // Initialises the Mob SDK here, so the ShareSDK platform lookup in authorize comes after
        // it.
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
        findViews();
    }

    public void findViews() {
        titleView = ((TitleView) findViewById(R.id.login_title));
        touxiang = (ImageView) findViewById(R.id.touxiang);
        down = (ImageView) findViewById(R.id.down_img);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        googleTx = (TextView) findViewById(R.id.google_tx);
        // Gives the password field the same font as the username field, since a password input
        // type otherwise switches to a different typeface.
        password.setTypeface(username.getTypeface());
        titleView.setStatus(R.drawable.background_shape);
        login = (TextView) findViewById(R.id.login);
        forget = (TextView) findViewById(R.id.forget_psw);
        register = (TextView) findViewById(R.id.register);
        userControllerManager = UserControllerManager.getInstance();
        accountManager = AccountManager.getInstance();
        down.setOnClickListener(this);
        register.setOnClickListener(this);
        forget.setOnClickListener(this);
        login.setOnClickListener(this);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        findViewById(R.id.weixin_login).setOnClickListener(this);
        findViewById(R.id.facebook_login).setOnClickListener(this);
        findViewById(R.id.twitter_login).setOnClickListener(this);
        findViewById(R.id.google_login).setOnClickListener(this);

        // Colours the first six characters of the label one by one, so the label text needs at
        // least six characters or setSpan throws.
        String literTx = googleTx.getText().toString().trim();
        SpannableString spannableString = new SpannableString(literTx);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4794D0")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#EE3D35")), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#C5AA33")), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4794D0")), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#74B755")), 4, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#EE3D35")), 5, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        googleTx.setText(spannableString);
        // Reads the saved name list from the "history" key, the same key that saveLoginHistory and
        // delHistory write.
        SharedPreferences sp = getSharedPreferences("p2pUser", MODE_PRIVATE);
        String history = sp.getString("history", "");
        LogUtil.debugLog("##LoginAtivity history===" + history);

        // The stored list is comma separated with a trailing comma, as in "bob,amy,". split drops
        // the trailing empty piece, so that gives two entries. With no saved list the one empty
        // entry matches no typed name.
        String[] histories = history.split(",");
        for (String h : histories) {
            Allhistories.add(h);
        }

        LogUtil.debugLog("AllLocaleHistories=====" + Allhistories.size());

        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Filtering in onTextChanged depends on this flag, so changes to the text while
                // the field lacks focus leave the popup alone.
                isFilter = hasFocus;
            }
        });
        username.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
                LogUtil.debugLog("loginactivity##watch onTextChanged str = %s", str.toString());
                // Clears the password whenever start differs from before. For example, typing a
                // fourth letter after "bob" gives start 3 and before 0, so the password is
                // cleared. Setting text into an empty field gives start 0 and before 0, so a
                // password restored from the cache survives.
                if (start != before) {
                    password.setText("");
                }
                // Empty text hides the popup; non-empty text re-filters only while the field has
                // focus.
                if (TextUtils.isEmpty(str)) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        password.setEnabled(true);
                    }
                } else {
                    if (isFilter) {
                        inputFilter(str.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence str, int start, int count, int after) {
                LogUtil.debugLog("loginactivity##watch beforeTextChanged str = %s", str.toString());
            }

            @Override
            public void afterTextChanged(Editable str) {
                LogUtil.debugLog("loginactivity##watch afterTextChanged str = %s", str.toString());
            }
        });

        String name = StringCache.getInstance().queryCache("username", "");
        // Restores the last cached name unless it is one of the two social marker values. The
        // social success branches in action() also blank this cache entry. The cached password is
        // restored in every case.
        if (null != name && !name.equals("facebook") && !name.equals("wechat")) {
            username.setText(name);
            username.setSelection(name.length());
        }
        password.setText(StringCache.getInstance().queryCache("password", ""));
        // The post runs after layout, so the field has its measured size here. The popup and its
        // adapter are created only at this point, and inputFilter uses the adapter, so filtering
        // must not happen before this runs.
        username.post(new Runnable() {
            @Override
            public void run() {
                // 将弹出窗口的宽度设置为与用户名输入框同宽
                height = username.getMeasuredHeight();
                LogUtil.debugLog("loginactivity##username height = %d", height);
                getLocaleHistoryMenu(username.getMeasuredWidth());
            }
        });
    }

    /**
     * Keeps the saved names that start with the typed text, but not an exact match. With saved
     * names bob, bobby and amy, typing "bob" lists only bobby; typing "bobby" lists nothing and
     * the popup is dismissed. A non-empty result shows the popup only if it is not already
     * showing.
     */
    private void inputFilter(String str) {
        localhistory.clear();
        for (String h : Allhistories) {
            if (!h.equals(str)) {
                if (h.startsWith(str)) {
                    localhistory.add(h);
                }
            }
        }
        LogUtil.debugLog("##inputFilter   localhistory.size()=====" + localhistory.size());
        if (localhistory.size() == 0) {
            if (popupWindow != null) {
                popupWindow.dismiss();
                username.setEnabled(true);
            }
        } else {
            if (popupWindow != null) {
                if (!popupWindow.isShowing()) {
                    popupWindow.showAsDropDown(username);
                    password.setEnabled(true);
                }
            }
        }

        // The adapter wraps localhistory, so this call alone redraws the filtered list.
        delLoginHistoryAdapter.notifyDataSetChanged();
    }

    public void CheckData() {
        // Both fields are trimmed, so input made only of spaces counts as empty and shows the
        // toast. Otherwise the progress dialog stays up until action() receives the reply to
        // loginAction.
        String name = username.getText().toString().trim();
        String psw = password.getText().toString().trim();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(psw)) {
            showProgressDialog();
            accountManager.loginAction(name, psw);
        } else {
            ToastUtils.ToastMessage(this, getString(R.string.paw_null));
        }
    }

    @Override
    public List<String> getActions() {
        // Lists the broadcast action names this screen handles in action(); each branch there
        // compares against one of these strings.
        List<String> action = new ArrayList<>();
        action.add("com.longse.freeip.loginaction");
        action.add("com.longse.freeip.FBloginaction");
        action.add("com.longse.freeip.getuserinfoaction");
        action.add("com.longse.freeip.wechatloginaction");
        action.add("com.longse.freeip.TwitterLoginaction");
        action.add("com.longse.freeip.GoogleLoginaction");
        return action;
    }

    /**
     * 注册平台用户名和密码.
     */
    private void RegisterToJni() {
        // Both outcomes end in MainActivity. Only a successful platform login also sets the two
        // refresh flags.
        PlatformManager.getInstance().checkLoginPlatform(new PlatformManager.LoginPlatformListener() {
            @Override
            public void loginSuccess() {
                StringCache.getInstance().saveBooleanPreference("canrefresh", true);
                StringCache.getInstance().saveBooleanPreference("canredevicefresh", true);
                toMain();
            }

            @Override
            public void loginError() {
                toMain();
            }
        });
    }

    /**
     * Closes the application's other activities before starting MainActivity, then finishes this
     * one, so the login screen is not left on the back stack.
     */
    private void toMain() {
        MyApplication application = (MyApplication) getApplication();
        if (application != null)
            application.exitOtherActivity(this);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        String data;
        // A missing result code reads as -1, which matches no case, so such a broadcast changes
        // nothing.
        int resultKey = intent.getIntExtra("com.longse.freeipresultKey", -1);
        switch (resultKey) {
            case 200:
                Log.e("loginaction-------->", action);
                // A name and password success does not finish the login. It records the name in
                // history, asks for user info and clears every social token. The progress dialog
                // stays up until the user info branch below handles the reply.
                if (action.equals("com.longse.freeip.loginaction")) {
                    saveLoginHistory("history", username);
                    userControllerManager.getUserInfoaction();
                    StringCache.getInstance().addCache("wechat_token", "");
                    StringCache.getInstance().addCache("facebook_token", "");
                    StringCache.getInstance().addCache("twitter_token", "");
                    StringCache.getInstance().addCache("twitter_token_secret", "");
                    StringCache.getInstance().addCache("google_token", "");
                } else if (action.equals("com.longse.freeip.wechatloginaction")) {
                    dismissProgressDialog();
                    Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    StringCache.getInstance().saveBooleanPreference("islogin", true);
                    StringCache.getInstance().saveBooleanPreference("refresh", true);
                    StringCache.getInstance().saveBooleanPreference("fromLogin", true);
                    StringCache.getInstance().addCache("user_name", "");
                    StringCache.getInstance().addCache("username", "");
                    StringCache.getInstance().addCache("password", "");
                    StringCache.getInstance().addCache("facebook_token", "");
                    StringCache.getInstance().addCache("twitter_token", "");
                    StringCache.getInstance().addCache("twitter_token_secret", "");
                    StringCache.getInstance().addCache("google_token", "");
                    RegisterToJni();
                } else if (action.equals("com.longse.freeip.FBloginaction")) {
                    dismissProgressDialog();
                    StringCache.getInstance().saveBooleanPreference("islogin", true);
                    StringCache.getInstance().saveBooleanPreference("refresh", true);
                    StringCache.getInstance().saveBooleanPreference("fromLogin", true);
                    StringCache.getInstance().addCache("user_name", "");
                    StringCache.getInstance().addCache("username", "");
                    StringCache.getInstance().addCache("password", "");
                    StringCache.getInstance().addCache("twitter_token", "");
                    StringCache.getInstance().addCache("twitter_token_secret", "");
                    StringCache.getInstance().addCache("wechat_token", "");
                    StringCache.getInstance().addCache("google_token", "");

                    Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    RegisterToJni();
                } else if (action.equals("com.longse.freeip.TwitterLoginaction")) {
                    dismissProgressDialog();
                    StringCache.getInstance().saveBooleanPreference("islogin", true);
                    StringCache.getInstance().saveBooleanPreference("refresh", true);
                    StringCache.getInstance().saveBooleanPreference("fromLogin", true);
                    StringCache.getInstance().addCache("wechat_token", "");
                    StringCache.getInstance().addCache("google_token", "");
                    StringCache.getInstance().addCache("user_name", "");
                    StringCache.getInstance().addCache("username", "");
                    StringCache.getInstance().addCache("password", "");
                    Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    RegisterToJni();
                } else if (action.equals("com.longse.freeip.GoogleLoginaction")) {
                    dismissProgressDialog();
                    StringCache.getInstance().saveBooleanPreference("islogin", true);
                    StringCache.getInstance().saveBooleanPreference("refresh", true);
                    StringCache.getInstance().saveBooleanPreference("fromLogin", true);
                    StringCache.getInstance().addCache("user_name", "");
                    StringCache.getInstance().addCache("username", "");
                    StringCache.getInstance().addCache("password", "");
                    StringCache.getInstance().addCache("twitter_token", "");
                    StringCache.getInstance().addCache("twitter_token_secret", "");
                    StringCache.getInstance().addCache("wechat_token", "");

                    Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    RegisterToJni();
                } else if (action.equals("com.longse.freeip.getuserinfoaction")) {
                    dismissProgressDialog();
                    StringCache.getInstance().saveBooleanPreference("islogin", true);
                    StringCache.getInstance().saveBooleanPreference("refresh", true);
                    StringCache.getInstance().saveBooleanPreference("fromLogin", true);
                    ToastUtils.ToastMessage(this, getString(R.string.login_success));
                    RegisterToJni();
                }
                break;
            // On result code 401, the message shown to the user comes from the serializable
            // "responseDatakey" entry inside the bundle of the same name, and the logged-in flag
            // is reset.
            case 401:
                dismissProgressDialog();
                if (action.equals("com.longse.freeip.loginaction") || action.equals("com.longse.freeip.wechatloginaction") || action.equals("com.longse.freeip.FBloginaction") || action.equals("com.longse.freeip.TwitterLoginaction")) {
                    data = (String) intent.getBundleExtra("responseDatakey").getSerializable("responseDatakey");
                    StringCache.getInstance().saveBooleanPreference("islogin", false);
                    ToastUtils.ToastMessage(this, data);
                } else if (action.equals("com.longse.freeip.GoogleLoginaction")) {
                    data = (String) intent.getBundleExtra("responseDatakey").getSerializable("responseDatakey");
                    StringCache.getInstance().saveBooleanPreference("islogin", false);
                    ToastUtils.ToastMessage(this, data);
                    // A failed Google login also signs out of the Google client.
                    googleLogin.signOut();
                } else if (action.equals("com.longse.freeip.getuserinfoaction")) {
                    dismissProgressDialog();
                    StringCache.getInstance().saveBooleanPreference("islogin", false);
                    StringCache.getInstance().saveBooleanPreference("refresh", false);
                    StringCache.getInstance().saveBooleanPreference("fromLogin", false);
                    ToastUtils.ToastMessage(this, getString(R.string.login_error));
                }
                break;
            // Result code 601 shows the system error toast for every action; the Google action
            // also signs out.
            case 601:
                if (action.equals("com.longse.freeip.GoogleLoginaction")) {
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(this, getString(R.string.system_error));
                    googleLogin.signOut();
                } else {
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(this, getString(R.string.system_error));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the history popup. Before the popup exists, the tap does nothing.
            case R.id.down_img:
                LogUtil.debugLog("##Loginactivity down_img start...");
                if (popupWindow != null) {
                    if (!popupWindow.isShowing()) {
                        popupWindow.showAsDropDown(username);
                    } else {
                        popupWindow.dismiss();
                    }
                }
                break;
            case R.id.register:
                Action.startRegisterActivity(this);
                break;

            case R.id.forget_psw:
                Action.startForgetPswActivity(this);
                break;
            case R.id.login:
                CheckData();
                break;
            case R.id.weixin_login:
                // isFastDoubleClick is keyed by the button id, so quick repeat taps on one button
                // start only one authorization.
                if (!ButtonUtils.isFastDoubleClick(R.id.weixin_login)) {
                    authorize(Wechat.NAME);
                }
                break;
            case R.id.facebook_login:
                // The Facebook button only shows a toast; no login is started from here.
                ToastUtils.ToastMessage(context,getString(R.string.being_develop));
                break;
            case R.id.twitter_login:
                if (!ButtonUtils.isFastDoubleClick(R.id.twitter_login)) {
                    // A new TwitterLogin is made on each tap and kept in the field, because
                    // onActivityResult forwards request code 140 to its auth client. Only success
                    // starts the server login; failure does nothing.
                    twitterLogin = new TwitterLogin(this);
                    twitterLogin.login();
                    twitterLogin.setTwitterListener(new TwitterLogin.TwitterListener() {
                        @Override
                        public void onSuccess(String token, String tokenSecret) {
                            showProgressDialog();
                            accountManager.TwitterLogin(token, tokenSecret);
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
                break;
            case R.id.google_login:
                if (!ButtonUtils.isFastDoubleClick(R.id.google_login)) {
                    googleSignIn();
                }
                break;
        }
    }

    /**
     * Starts ShareSDK authorization. For WeChat this requires the client app to be installed; any
     * other platform name skips that check. An existing authorization is removed first, and
     * showUser starts a fresh one whose outcome arrives in onComplete, onError or onCancel.
     * loginName is set to WeChat whatever name is passed.
     */
    private void authorize(String name) {
        LogUtil.e("Login----------", "weixin_login");
        Platform mPlatform = ShareSDK.getPlatform(name);
        LogUtil.e("mPlatform----------1", String.valueOf(mPlatform));
        loginName = Wechat.NAME;
        if (mPlatform.isClientValid() || !name.equals(Wechat.NAME)) {
            LogUtil.e("mPlatform----------2", String.valueOf(mPlatform.isAuthValid()));
            if (mPlatform.isAuthValid()) {
                mPlatform.removeAccount(true);
            }
            mPlatform.setPlatformActionListener(this);
            mPlatform.SSOSetting(false);
            mPlatform.showUser(null);
            isWechat = true;
            return;
        }
        Toast.makeText(this, getResources().getString(R.string.no_weixin_client), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Google 登录
     */
    private void googleSignIn() {
        // Needs Google Play services; without them only a toast is shown. A new GoogleLogin is
        // made for each attempt. Its result returns through onActivityResult with request code 21
        // and reaches the listener set here. A success sends the id token to the server, and a
        // failure signs out.
        if (GoogleLogin.isGooglePlayServiceAvailable(this)) {
            googleLogin = new GoogleLogin(this, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    ToastUtils.ToastMessage(context, getString(R.string.authorized_failed));
                }
            });
            googleLogin.setGoogleSignListener(new GoogleLogin.GoogleSignListener() {
                @Override
                public void googleLoginSuccess(String id_token) {
                    showProgressDialog();
                    accountManager.GoogleLogin(id_token);
                }

                @Override
                public void googleLoginFail() {
                    googleLogin.signOut();
                    ToastUtils.ToastMessage(context, getString(R.string.authorized_failed));
                }
            });
            googleLogin.signIn();
        } else {
            ToastUtils.ToastMessage(this, getString(R.string.device_not_support));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isWechat) {
            showProgressDialog();
        }
        isWechat = false;
    }

    /**
     * 创建历史账号下拉弹窗.
     * @param width 输入框的宽度
     */
    private void getLocaleHistoryMenu(int width) {
        popupWindow = new PopupWindow(width, WindowManager.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(this, R.layout.username_listview, null);
        popupWindow.setContentView(view);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        ListView listView = (ListView) view.findViewById(R.id.down_username);

        delLoginHistoryAdapter = new DelLoginHistoryAdapter(this, localhistory, this);
        listView.setAdapter(delLoginHistoryAdapter);

    }

    /**
     * Prepends "name," to the stored string when that text is not already in it. With "amy,"
     * stored, logging in as bob stores "bob,amy,". The read uses the field argument, while the
     * write always uses the "history" key; the only caller passes "history". The change is
     * committed synchronously.
     */
    public void saveLoginHistory(String field, EditText autoEdit) {
        String username = autoEdit.getText().toString().trim();
        SharedPreferences sp = getSharedPreferences("p2pUser", MODE_PRIVATE);
        String history = sp.getString(field, "");
        LogUtil.debugLog("##saveLoginHistory  history===" + history);

        if (!history.contains(username + ",")) {
            StringBuilder sb = new StringBuilder(history);
            sb.insert(0, username + ",");
            sp.edit().putString("history", sb.toString()).commit();
        }
    }

    @Override
    public void clickItem(int postion) {
        if (postion < localhistory.size()) {
            String string = (String) localhistory.get(postion);
            username.setText(string);
            username.setSelection(string.length());
            String name = StringCache.getInstance().queryCache("username", "");
            if (string.equals(name)) {
                String psw = StringCache.getInstance().queryCache("password", "");
                if (!TextUtils.isEmpty(psw))
                    password.setText(psw);
            }
        }
        popupWindow.dismiss();
        password.setEnabled(true);
    }

    @Override
    public void delHistory(int postion) {

        if (postion < localhistory.size()) {
            SharedPreferences sp = getSharedPreferences("p2pUser", MODE_PRIVATE);
            String path = (String) localhistory.get(postion);
            if (!TextUtils.isEmpty(path)) {
                Allhistories.remove(path);
                localhistory.remove(postion);
                String name = StringCache.getInstance().queryCache("username", "");
                if (path.equals(name)) {
                    StringCache.getInstance().addCache("username", "");
                    StringCache.getInstance().addCache("password", "");
                }
                StringBuilder sb = new StringBuilder();
                for (String str : Allhistories) {
                    sb.append(str + ",");
                }
                LogUtil.debugLog("##loginactivity##delusername locale = %s", sb.toString());
                sp.edit().putString("history", sb.toString()).commit();
                if (localhistory.size() == 0) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        password.setEnabled(true);
                    }
                }
                delLoginHistoryAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

        LogUtil.e("onComplete", "授权成功");
        LogUtil.e("action", String.valueOf(action));
        if (loginName.equals(Wechat.NAME) && action == 8) {
            platform.getDb().getToken();
            String platNname = platform.getDb().getPlatformNname();
            String refresh_token = platform.getDb().get("refresh_token");
            if (platNname.equals(Wechat.NAME)) {
                accountManager.weChatLogin(refresh_token, "com.longse.freeip.wechatloginaction");
            }
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        LogUtil.e("onError", throwable.toString() + "");
        LogUtil.e("onError", "授权失败" + throwable.toString());
        if (loginName.equals(Wechat.NAME)) {
            if (action == 8) {
                platform.removeAccount(true);
            }
            isWechat = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    Toast.makeText(LoginActivity.this, R.string.authorized_failed, Toast.LENGTH_SHORT).show();
                    LogUtil.e("dismissdialog", "dismissProgressDialog1111111111");
                }
            });
        }
    }


    @Override
    public void onCancel(Platform platform, int action) {

        LogUtil.e("onCancel", "授权取消");
        if (action == 8) {
            platform.removeAccount(true);
        }


        if (loginName.equals(Wechat.NAME)) {
            isWechat = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    Toast.makeText(LoginActivity.this, R.string.authorized_cancel, Toast.LENGTH_SHORT).show();
                    LogUtil.e("dismissdialog", "dismissProgressDialog2222222222");
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 140) {
            twitterLogin.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 21) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            googleLogin.handleSignInResult(result);
            if (data != null) {
                LogUtil.e("GoogleSignInResult==", data + "");
            }
        }
    }
}
