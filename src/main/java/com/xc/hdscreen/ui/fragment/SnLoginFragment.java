/*
 * Lets the user log into a device by its serial number plus a device account and password,
 * remembering earlier logins so they can be picked again. The last used values are restored from
 * StringCache. Typing in the serial field filters stored serials into a dropdown popup, and
 * picking one fills in the account and password. A login click starts a worker thread that posts
 * the serial to a device-info service and then runs the platform login check. Each outcome is sent
 * as a message to MyHandler on the UI thread, which saves the history on success and opens
 * SNLoginActivity when the device is online.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.manage.PlatformManager;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.QRActivity;
import com.xc.hdscreen.ui.activity.SNLoginActivity;
import com.xc.hdscreen.ui.adapter.DelLoginHistoryAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnLoginFragment extends BaseFragment implements
        View.OnClickListener, DelLoginHistoryAdapter.DelHistoryListener {

    /**
     * Cache keys for the last successful login's password, account and serial; they are written in
     * the SNLOGINSUCC branch and read back in initWwdget.
     */
    private static final String PASSWORD_KEY = "SN_LOGIN_PASSWORD_KEY";

    private static final String ACCOUNT_KEY = "SN_LOGIN_ACCOUNT_KEY";

    private static final String DEVICE_KEY = "SN_LOGIN_DEVICE_KEY";

    /**
     * Cache key for a JSON object whose "locale_arr" array holds every remembered serial with its
     * account and password.
     */
    private static final String LOCALE_RECORD_KEY = "locale_record_snkey";

    /**
     * Message codes that the worker callbacks send to MyHandler; handleMessage picks its branch by
     * these values.
     */
    private final static int SNLOGINERROR = 0x465;

    private final static int SNLOGINSUCC = 0x466;

    private final static int SNFAILURE = 0x467;

    private final static int TEMPLOGINFAILURE = 0x468;

    private TitleView snTitle;

    private MyHandler handler;

    private EditText snText;

    private EditText deviceAccount;

    private EditText devicePwd;

    private ImageView captureImg;

    private Button snloginAction;

    /**
     * Host activity, cast in onAttach; the toasts in MyHandler use it for resources.
     */
    private MainActivity context;

    /**
     * account, password and deviceId are refilled from the fields on each login click, and the
     * success branch of MyHandler reads these fields rather than the arguments given to
     * doLoginAction.
     */
    private String account;

    private String password;

    private String deviceId;

    private PopupWindow localeHistoryPopupWindow;

    private DelLoginHistoryAdapter adapter;

    /**
     * Serials currently shown in the popup; the adapter holds this same list instance, so
     * inputFilter clears and refills it in place instead of replacing it.
     */
    private List<String> localeHistories = new ArrayList<>();

    /**
     * Every stored record, loaded in initWwdget, replaced in contents by saveLocaleData and
     * trimmed by delHistory.
     */
    private List<LocaleData> AllLocaleHistories = new ArrayList<>();

    /**
     * True only while the serial field has focus; text changes made while it lacks focus do not
     * filter or open the popup.
     */
    private boolean isFilter = false;

    @Override
    public void onAttach(Activity activity) {
        // The cast runs before super, so attaching to an activity that is not MainActivity throws
        // ClassCastException here.
        context = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.snlogin_layout, null);

        // Views must be looked up before initToListener attaches click listeners to them.
        initWwdget(view);

        initToListener();

        return view;
    }

    private void initToListener() {

        captureImg.setOnClickListener(this);
        snloginAction.setOnClickListener(this);
    }

    private void initWwdget(View view) {
        snTitle = (TitleView) view.findViewById(R.id.sn_login_title);
        snTitle.setTitle(R.string.serial_login);

        snTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        snTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac = getActivity();
                if (ac != null && ac instanceof MainActivity) {
                    // The side menu opens only in portrait; in landscape the user gets a toast
                    // asking to switch.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Toast.makeText(ac, R.string.switch_portrait, Toast.LENGTH_SHORT).show();
                    } else {
                        MainActivity main = (MainActivity) ac;
                        main.openMenu();
                    }
                }
            }
        });

        snText = (EditText) view.findViewById(R.id.snInput);
        deviceAccount = (EditText) view.findViewById(R.id.deviceUser);
        devicePwd = (EditText) view.findViewById(R.id.devicepassWord);

        captureImg = (ImageView) view.findViewById(R.id.snScan);
        snloginAction = (Button) view.findViewById(R.id.snLoginAction);

        // onCreateView runs on the main thread, so this handler delivers worker results on the UI
        // thread where views may be touched.
        handler = new MyHandler(Looper.myLooper());

        // Defaults of "" leave the fields empty on first use; the text watcher is added after
        // these setText calls, so restoring does not trigger it.
        account = StringCache.getInstance().queryCache(ACCOUNT_KEY, "");
        password = StringCache.getInstance().queryCache(PASSWORD_KEY, "");
        deviceId = StringCache.getInstance().queryCache(DEVICE_KEY, "");
        deviceAccount.setText(account);
        devicePwd.setText(password);
        snText.setText(deviceId);

        snText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isFilter = hasFocus;
            }
        });

        snText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.debugLog("SnLoginFragment##watch onTextChanged str = %s", s.toString());
                // Clears the credentials whenever the edit start differs from the replaced length.
                // Typing "3" after "12" gives start 2, before 0 and clears them; replacing "12"
                // wholesale gives start 0, before 2 and also clears them. This is why callers set
                // the serial before the account and password.
                if (start != before) {
                    deviceAccount.setText("");
                    devicePwd.setText("");
                }
                // An emptied field closes the popup and re-enables the credential fields that
                // inputFilter disabled while it was showing.
                if (TextUtils.isEmpty(s)) {
                    if (localeHistoryPopupWindow != null && localeHistoryPopupWindow.isShowing()) {
                        localeHistoryPopupWindow.dismiss();
                        deviceAccount.setEnabled(true);
                        devicePwd.setEnabled(true);
                    }
                } else {
                    // Filtering runs only while the field has focus.
                    if (isFilter) {
                        inputFilter(s.toString());
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogUtil.debugLog("SnLoginFragment##watch beforeTextChanged str = %s", s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.debugLog("SnLoginFragment##watch afterTextChanged str = %s", s.toString());
            }
        });
        // Stored records are loaded before any filtering can read them.
        AllLocaleHistories = readLocaleData();

        // Posted so the field has been laid out and measured; the popup is created with the serial
        // field's width.
        snText.post(new Runnable() {
            @Override
            public void run() {
                getLocaleHistoryMenu(snText.getMeasuredWidth());
            }
        });

    }

    /**
     * Rebuilds the dropdown from stored serials that start with str, stopping the scan at the
     * first exact match. With stored "123", "1234", "12" and input "12", it adds "123" and "1234",
     * then stops at "12". With input "1234", nothing has been added when the match stops the scan,
     * so the popup closes. While the popup shows, the account and password fields are disabled.
     */
    private void inputFilter(String str) {
        localeHistories.clear();
        for (LocaleData s : AllLocaleHistories) {
            if (s.getSn().equals(str)) {
                break;
            }
            if (s.getSn().startsWith(str)) {
                localeHistories.add(s.getSn());
            }
        }
        if (localeHistories.size() == 0) {
            if (localeHistoryPopupWindow != null && localeHistoryPopupWindow.isShowing()) {
                localeHistoryPopupWindow.dismiss();
                deviceAccount.setEnabled(true);
                devicePwd.setEnabled(true);
            }
        } else {
            if (localeHistoryPopupWindow != null && !localeHistoryPopupWindow.isShowing()) {
                localeHistoryPopupWindow.showAsDropDown(snText);
                deviceAccount.setEnabled(false);
                devicePwd.setEnabled(false);
            }
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Called from outside to hide both the progress dialog and the history popup.
     */
    public void Dissmiss() {
        dismissProgressDialog();
        if (localeHistoryPopupWindow != null && localeHistoryPopupWindow.isShowing()) localeHistoryPopupWindow.dismiss();
    }

    /**
     * Builds the history popup at the given width with content height. Its adapter shares
     * localeHistories, so later filtering only needs notifyDataSetChanged.
     */
    private void getLocaleHistoryMenu(int width) {
        localeHistoryPopupWindow = new PopupWindow(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View v = View.inflate(getActivity(), R.layout.locale_history_layout, null);
        localeHistoryPopupWindow.setContentView(v);
        localeHistoryPopupWindow.setOutsideTouchable(false);
        // The popup needs the input method, so the keyboard stays usable under it, and
        // ADJUST_NOTHING keeps it from resizing when the keyboard appears.
        localeHistoryPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        localeHistoryPopupWindow
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        ListView localeListView = (ListView) v.findViewById(R.id.locale_record);

        adapter = new DelLoginHistoryAdapter(getActivity(),
                localeHistories, this);
        localeListView.setAdapter(adapter);
    }

    /**
     * Fills all three fields from the first stored record whose serial equals the tapped one.
     * Setting the serial first lets the watcher clear the credentials before they are filled, and
     * with focus the watcher refilters, where the exact match usually empties the list and closes
     * the popup.
     */
    @Override
    public void clickItem(int position) {
        String his = localeHistories.get(position);
        if (!TextUtils.isEmpty(his)) {
            for (LocaleData ld : AllLocaleHistories) {
                if (his.equals(ld.getSn())) {
                    snText.setText(his);
                    snText.setSelection(his.length());
                    deviceAccount.setText(ld.getAccount());
                    devicePwd.setText(ld.getPwd());
                    break;
                }
            }
        }
    }

    /**
     * Removes the tapped serial from the shown list and its first matching stored record, then
     * rewrites the whole remaining history to the cache.
     */
    @Override
    public void delHistory(int history) {
        String his = localeHistories.get(history);
        if (!TextUtils.isEmpty(his)) {
            localeHistories.remove(his);

            for (Iterator<LocaleData> ids = AllLocaleHistories.iterator(); ids.hasNext(); ) {
                LocaleData ld = ids.next();
                if (ld != null && his.equals(ld.getSn())) {
                    ids.remove();
                    break;
                }
            }

            adapter.notifyDataSetChanged();
            saveData(AllLocaleHistories);
        }

    }

    /**
     * Returns the stored records in saved order. A missing or empty value gives an empty list,
     * malformed JSON is logged and also gives an empty list, and array entries that are not
     * objects are skipped because parse returns null for them.
     */
    private List<LocaleData> readLocaleData() {
        List<LocaleData> result = new ArrayList<>();
        String record = StringCache.getInstance().queryCache(LOCALE_RECORD_KEY, "");
        if (!TextUtils.isEmpty(record)) {
            try {
                JSONObject json = new JSONObject(record);
                if (json != null) {
                    JSONArray array = json.optJSONArray("locale_arr");
                    if (array != null) {
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            LocaleData data = parse(array.optJSONObject(i));
                            if (data != null) {
                                result.add(data);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogUtil.debugLog("SnLoginFragment##readLocaleData  str = %s", result.toString());
        }
        return result;
    }

    /**
     * 保存账号密码
     *
     * @param sn
     */
    private void saveLocaleData(String account, String pwd, String sn) {
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)
                && !TextUtils.isEmpty(sn)) {
            List<LocaleData> list = readLocaleData();
            if (list == null) {
                list = new ArrayList<>();
            }
            boolean isEdit = false;
            for (LocaleData d : list) {
                if (sn.equals(d.getSn())) {
                    d.setAccount(account);
                    d.setPwd(pwd);
                    isEdit = true;
                    break;
                }
            }
            if (!isEdit) {
                LocaleData d = new LocaleData();
                d.setAccount(account);
                d.setPwd(pwd);
                d.setSn(sn);
                list.add(d);
            }
            LogUtil.debugLog("SnLoginFragment##saveLocaleData str = %s", list.toString());
            AllLocaleHistories.clear();
            AllLocaleHistories.addAll(list);

            saveData(list);
        }
    }

    /**
     * Serializes the records as {"locale_arr":[{"account","pwd","sn"}...]} and overwrites the
     * previous cache value; null records are skipped and a null list writes nothing.
     */
    private void saveData(List<LocaleData> datas) {
        if (datas != null) {
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                JSONObject locale;
                for (LocaleData d : datas) {
                    locale = localeData2JSON(d);
                    if (locale != null) {
                        array.put(locale);
                    }
                }
                json.put("locale_arr", array);
                // the stored records hold passwords, so only the count is logged
                LogUtil.debugLog("SnLoginFragment##saveData count = %s", array.length());

                StringCache.getInstance().addCache(LOCALE_RECORD_KEY, json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Validation checks account, then password, then serial on trimmed text, and the first
        // empty one gets a toast and focus. Only when all are filled does the progress dialog show
        // and the network call start off the UI thread.
        switch (v.getId()) {
            case R.id.snLoginAction:
                account = deviceAccount.getText().toString().trim();
                password = devicePwd.getText().toString().trim();
                deviceId = snText.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(getActivity(), R.string.account_is_null, Toast.LENGTH_SHORT).show();
                    deviceAccount.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), R.string.password_is_null, Toast.LENGTH_SHORT).show();
                    devicePwd.requestFocus();
                } else if (TextUtils.isEmpty(deviceId)) {
                    Toast.makeText(getActivity(), R.string.inputHint, Toast.LENGTH_SHORT).show();
                    snText.requestFocus();
                } else {
                    showProgressDialog();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            doLoginAction(account, password, deviceId);
                        }
                    }).start();
                }
                break;
            case R.id.snScan:
                // Opens the scanner with startMode 116; onActivityResult handles the returned
                // "scan_result" without checking the request code.
                Intent i = new Intent(getActivity(), QRActivity.class);
                i.putExtra("startMode", 116);
                startActivityForResult(i, 0x6);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs the platform login check with no listener; the serial argument is not used.
     */
    private void tempLoginPlatform(String deviceid) {

        PlatformManager.getInstance().checkLoginPlatform(null);
    }

    /**
     * Runs on the worker thread. The serial is posted as "device_id", and on an HTTP reply the
     * platform login check runs before the response is parsed. A "code" of 0 sends SNLOGINSUCC
     * with an EqupInfo built from "data", any other code sends SNFAILURE with the server's "msg",
     * and a parse exception, platform login error or HTTP error sends SNLOGINERROR. All results
     * reach the UI only through the handler.
     */
    private void doLoginAction(final String account, final String password,
                               final String deviceId) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("device_id", deviceId);
        HttpInferaceFactory.getPostResponse("https://as.device-cloud.example/snDevice/getDeviceInfoByDid", params, new HttpInferaceFactory.postCallBack() {
            @Override
            public void responseSuccess(final String response) {
                PlatformManager.getInstance()
                        .checkLoginPlatform(new PlatformManager.LoginPlatformListener() {

                            @Override
                            public void loginSuccess() {
                                try {
                                    System.out.println("sn device is " + response);
                                    JSONObject jobject = new JSONObject(response);
                                    int code = jobject.getInt("code");
                                    if (code == 0) {
                                        EqupInfo info = new EqupInfo();
                                        JSONObject obj = jobject
                                                .optJSONObject("data");
                                        info = EqupInfo.parse(obj);
                                        Message m = new Message();
                                        m.what = SNLOGINSUCC;
                                        m.obj = info;
                                        handler.sendMessage(m);
                                    } else {
                                        Message m = new Message();
                                        m.what = SNFAILURE;
                                        m.obj = jobject.getString("msg");
                                        handler.sendMessage(m);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Message m = new Message();
                                    m.what = SNLOGINERROR;
                                    handler.sendMessage(m);
                                }

                            }

                            @Override
                            public void loginError() {
                                Message m = new Message();
                                m.what = SNLOGINERROR;
                                handler.sendMessage(m);

                            }
                        });
            }

            @Override
            public void responseError(int errorCode) {
                Message m = new Message();
                m.what = SNLOGINERROR;
                handler.sendMessage(m);
            }
        });


    }

    /**
     * Performs every UI step of the login result on the looper passed in, which is the main looper
     * here.
     */
    class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Generic connection error: hides the progress dialog and shows a connection error
                // toast.
                case SNLOGINERROR:
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(context, context.getResources()
                            .getString(R.string.connError));
                    break;

                // The stored account, password and serial become the last used values and join the
                // history whenever the server returns code 0, whether or not the device is online.
                case SNLOGINSUCC:
                    EqupInfo info = (EqupInfo) msg.obj;
                    info.setLocalUser(account);
                    info.setLocalPwd(password);
                    saveLocaleData(account, password, deviceId);
                    StringCache.getInstance().addCache(ACCOUNT_KEY, account);
                    StringCache.getInstance().addCache(PASSWORD_KEY, password);
                    StringCache.getInstance().addCache(DEVICE_KEY, deviceId);
                    if (info != null) {
                        // Only an online state of "1" caches the device info under "sndevice" and
                        // opens SNLoginActivity; any other value shows the offline toast and
                        // leaves the fragment.
                        if ("1".equals(info.getIfOnLine())) {
                            StringCache.getInstance().saveBusinessDate("sndevice", info);
                            if (getActivity() != null) {
                                SNLoginActivity.startSNLoginActivity(getActivity(), info);
                            }
                            dismissProgressDialog();
                        } else {
                            dismissProgressDialog();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.device_unline, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                    dismissProgressDialog();
                    break;
                // Server-side refusal: the toast shows the server's "msg" text.
                case SNFAILURE:
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(context, (String) msg.obj);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Hides the history popup when the side drawer opens so it does not float over the drawer.
     */
    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();
        if (localeHistoryPopupWindow != null && localeHistoryPopupWindow.isShowing()) {
            localeHistoryPopupWindow.dismiss();
        }
    }

    /**
     * A scanned value is accepted only if it is all digits and exactly 13 characters.
     * "1234567890123" fills the fields, while "12345678901a3" or a 12-digit value shows a length
     * error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String scandeviceId = data.getStringExtra("scan_result");
            // a scanned serial must be exactly 13 digits
            Pattern p = Pattern.compile("[0-9]*");
            Matcher m = p.matcher(scandeviceId);
            if(m.matches() && scandeviceId.length() == 13) {
                setSnEdittext(scandeviceId);
            }else {
                ToastUtils.ToastMessage(getActivity(), getResources().getString(R.string.lengthError));
            }
        }
    }

    /**
     * Returns true only when the serial and both credentials are non-empty. The serial is checked
     * first and has its own message; a blank account or password shares one message.
     */
    private boolean checkAccountOrPwd(String account, String pwd,
                                      String deviceId) {
        boolean check = false;
        if (deviceId.equals("")) {

            ToastUtils.ToastMessage(context, context.getResources().getString(
                    R.string.sdk_init_failure));
        } else if (account.equals("") || pwd.equals("")) {

            ToastUtils.ToastMessage(context, context.getResources().getString(
                    R.string.snlogin_input));
        } else {

            check = true;
        }
        return check;
    }

    /**
     * Puts the serial in the field with the cursor at its end, then fills the credentials from the
     * first stored record with that serial. If none matches, the credentials stay as the watcher
     * left them, which is cleared after most replacements.
     */
    private void setSnEdittext(String his) {
        if (!TextUtils.isEmpty(his)) {
            snText.setText(his);
            snText.setSelection(his.length());
            for (LocaleData ld : AllLocaleHistories) {
                if (his.equals(ld.getSn())) {

                    deviceAccount.setText(ld.getAccount());
                    devicePwd.setText(ld.getPwd());
                    break;
                }
            }
        }
    }

    /**
     * Returns null for empty or malformed text, otherwise the record from the JSONObject overload.
     */
    private LocaleData parse(String value) {
        LocaleData data = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject json = new JSONObject(value);
                if (json != null) {
                    data = parse(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Missing keys become empty strings through optString, so a partial entry still yields a
     * record.
     */
    private LocaleData parse(JSONObject value) {
        LocaleData data = null;
        if (value == null) {
            data = null;
        } else {
            data = new LocaleData();
            data.setAccount(value.optString("account"));
            data.setPwd(value.optString("pwd"));
            data.setSn(value.optString("sn"));

        }
        return data;
    }

    /**
     * Returns null for a null record so saveData can skip it; keys match those read by parse.
     */
    private JSONObject localeData2JSON(LocaleData data) {
        JSONObject json = null;
        if (data == null) {
            json = null;
        } else {
            json = new JSONObject();
            try {
                json.put("account", data.getAccount());
                json.put("pwd", data.getPwd());
                json.put("sn", data.getSn());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * One remembered login: serial plus account and password. Its toString masks the password so
     * debug logs of the lists do not print it.
     */
    class LocaleData {
        private String account;

        private String pwd;

        private String sn;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        @Override
        public String toString() {
            return "LocaleData{" +
                    "account='" + account + '\'' +
                    ", pwd='***'" +
                    ", sn='" + sn + '\'' +
                    '}';
        }
    }


}
