/*
 * First step of password recovery: the user enters an email address, which is checked for
 * emptiness and against an address pattern before AccountManager is asked to send a verification
 * code to it. The reply arrives as a broadcast handled in action(). On success the address kept in
 * mail is passed to FindPswLastActivity and this screen closes; failures show a message and leave
 * the user here.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 忘记密码
 */
public class ForgetPswActivity extends BaseActivity {

    private AccountManager accountManager;
    private ImageView imageView;
    private EditText input_name;
    private TitleView titleView;
    /**
     * Set by checkmail() before the request and read in action(), so the address handed on is the
     * last one submitted.
     */
    private String mail;

    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psw);
        findViews();
        accountManager = AccountManager.getInstance();
        LogUtil.debugLog("##ForgetPswActivity accountManager==" + accountManager);
        getActions();
    }

    public void findViews() {
        titleView = (TitleView) findViewById(R.id.forget_title_first);
        imageView = (ImageView) findViewById(R.id.tx);
        input_name = (EditText) findViewById(R.id.input_email_find);

        titleView.setTitle(R.string.find_title);
        titleView.setTitleRightText(R.string.next);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkmail();
            }
        });
    }

    public void checkmail() {
        mail = input_name.getText().toString().trim();
        if (TextUtils.isEmpty(mail)) {
            ToastUtils.ToastMessage(this, getString(R.string.mail_null));
            input_name.requestFocus();
        } else {
            String reg = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            if (!mail.matches(reg)) {
                ToastUtils.ToastMessage(this, getString(R.string.mail_error));
            } else {
                // Sends only when the manager exists; the progress dialog is shown just before the
                // request and closed in action().
                if (accountManager != null) {
                    showProgressDialog();
                    accountManager.sendEmail(mail);
                }//email,发送邮件验证
            }
        }
    }

    public List<String> getActions() {
        List<String> list = new ArrayList<>();
        list.add("com.longse.freeip.geBackPasswordCheckEmail");
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver receiver) {
        LogUtil.debugLog("##ForgetPswActivity action start...");
        switch (intent.getIntExtra("com.longse.freeipresultKey", -1)) {
            case 200:
                dismissProgressDialog();
                if (action.equals("com.longse.freeip.geBackPasswordCheckEmail")) {//验证邮箱
                    // The checked address goes on to the next step, where the code and the new
                    // password are entered.
                    Action.startFindPswLastActivity(this, mail);//跳转到修改，传递邮箱
                    finish();
                }
                break;
            case 401:
                dismissProgressDialog();
                if (action.equals("com.longse.freeip.geBackPasswordCheckEmail")) {
                    Bundle bundle = intent
                            .getBundleExtra("responseDatakey");
                    // On 401 the server message stored in the bundle becomes the toast text.
                    String string = (String) bundle
                            .getSerializable("responseDatakey");
                    LogUtil.debugLog("##ForgetPswActivity actionResponseFailure string=== " + string);
                    ToastUtils.ToastMessage(this, string);
                    dismissProgressDialog();
                }
                break;
            case 601:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            default:
                break;
        }
    }

}
