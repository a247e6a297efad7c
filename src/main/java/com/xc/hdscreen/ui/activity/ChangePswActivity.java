/*
 * Lets a signed-in user change the account password: three text fields are checked on the device,
 * the change is sent through UserControllerManager, and the outcome arrives later as a broadcast
 * handled in action. check applies its rules in a fixed order: all fields filled, new and
 * confirmation equal, old password matching the cached one, and every value at least 6 characters.
 * Only when all of them pass does it show a progress dialog and send the request. On success the
 * cached password is overwritten, the application's exit is called and LoginActivity is started so
 * the user signs in again.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.base.MyApplication;
import com.xc.hdscreen.manage.UserControllerManager;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangePswActivity extends BaseActivity {
    private UserControllerManager userControllerManager;
    private String psw1;
    private EditText before_psw;
    private String psw2;
    private EditText new_psw;
    private String surePsw;
    private EditText sure_psw;
    private TitleView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psw);
        findViews();
        userControllerManager = UserControllerManager.getInstance();
    }

    public void findViews() {
        before_psw = (EditText) findViewById(R.id.input_before_psw);
        new_psw = (EditText) findViewById(R.id.input_new_psw);
        sure_psw = (EditText) findViewById(R.id.input_sure_psw);
        titleView = (TitleView) findViewById(R.id.title_changepsw);
        titleView.setTitle(R.string.change_psw);
        // The right-hand title text acts as the save button and starts validation through check.
        titleView.setTitleRightText(R.string.save_change);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
    }

    /**
     * Reads and trims all three fields into the psw fields, then stops at the first failing rule
     * with a toast, clearing only the fields that rule involves. For example, new "abc123" with
     * confirmation "abc124" clears the new and confirmation fields but keeps the old one. A
     * request is sent only when every check passes.
     */
    private void check() {
        psw1 = before_psw.getText().toString().trim();
        psw2 = new_psw.getText().toString().trim();
        surePsw = sure_psw.getText().toString().trim();
        if (TextUtils.isEmpty(psw1) || TextUtils.isEmpty(psw2) || TextUtils.isEmpty(surePsw)) {
            ToastUtils.ToastMessage(this, getString(R.string.psw_null));
        } else {
            if (!psw2.equals(surePsw)) {
                ToastUtils.ToastMessage(this, getString(R.string.two_psw_same));
                new_psw.getText().clear();
                sure_psw.getText().clear();
            } else {
                // The old password must equal the value StringCache holds under the "password"
                // key; on a mismatch only the old-password field is cleared.
                if(!psw1.equals(StringCache.getInstance().queryCache("password",psw1))){
                    ToastUtils.ToastMessage(this,getString(R.string.before_psw_wrong));
                    before_psw.getText().clear();
                }else {
                    // Each value must be at least 6 characters after trimming, so "12345" fails;
                    // any short value clears all three fields.
                    if (psw1.length() < 6 || psw2.length() < 6 || surePsw.length() < 6) {
                        ToastUtils.ToastMessage(this, getString(R.string.psw_short));
                        before_psw.getText().clear();
                        new_psw.getText().clear();
                        sure_psw.getText().clear();
                    } else {
                        showProgressDialog();
                        // The request is asynchronous; the progress dialog stays up until action
                        // receives the matching broadcast.
                        userControllerManager.setPasswordAction(psw1, surePsw);
                    }
                }
            }
        }
    }

    @Override
    public List<String> getActions() {
        List<String> list = new ArrayList<>();
        list.add("com.longse.freeip.setpasswordaction");
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        LogUtil.debugLog("##ChangePswActivity action  start.....");
        dismissProgressDialog();
        // A missing result key yields -1, which matches no case, so only the dialog is dismissed.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        switch (result) {
            // 401 carries a server message as a Serializable string inside the response bundle,
            // and it is shown to the user as is.
            case 401:
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                if (bundle != null) {
                    String string = (String) bundle.getSerializable("responseDatakey");
                    ToastUtils.ToastMessage(this, string);
                }
                break;
            case 601:
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            case 200:
                if (action.equals("com.longse.freeip.setpasswordaction")) {
                    // Overwrites the cached password with an empty string before sending the user
                    // back to sign in.
                    StringCache.getInstance().addCache("password","");
                    toLogin();
                }
                break;

        }
    }

    /**
     * Calls exit on MyApplication when the application object is present, then opens LoginActivity
     * from this context.
     */
    private void toLogin() {
        MyApplication app = (MyApplication) getApplication();
        if (app != null) {
            app.exit();
        }
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }
}
