package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册: e-mail account, password twice and the captcha. The name is checked with the server first,
 * then the sign-up is sent; on success the screen closes and the user logs in.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String ACTION_CHECK = "com.longse.freeip.checkUsername";
    private static final String ACTION_REGISTER = "com.longse.freeip.registeraction";
    private static final String MAIL_REG = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

    private AccountManager accountManager;
    private EditText inputName;
    private EditText inputPsw;
    private EditText inputSurePsw;
    private EditText inputCode;
    private ImageView codeImg;
    private String name;
    private String psw;
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        accountManager = AccountManager.getInstance();

        TitleView titleView = (TitleView) findViewById(R.id.register_title);
        titleView.setTitle(R.string.register_title);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        inputName = (EditText) findViewById(R.id.register_name);
        inputPsw = (EditText) findViewById(R.id.register_psw);
        inputSurePsw = (EditText) findViewById(R.id.register_sure_psw);
        inputCode = (EditText) findViewById(R.id.register_code);
        codeImg = (ImageView) findViewById(R.id.register_code_img);
        codeImg.setOnClickListener(this);
        findViewById(R.id.register_commit).setOnClickListener(this);

        accountManager.showCodeImg(codeImg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_code_img:
                accountManager.showCodeImg(codeImg);
                break;
            case R.id.register_commit:
                checkData();
                break;
        }
    }

    private void checkData() {
        name = inputName.getText().toString().trim();
        psw = inputPsw.getText().toString().trim();
        String surePsw = inputSurePsw.getText().toString().trim();
        code = inputCode.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.ToastMessage(this, getString(R.string.mail_null));
            inputName.requestFocus();
        } else if (!name.matches(MAIL_REG)) {
            ToastUtils.ToastMessage(this, getString(R.string.mail_error));
            inputName.requestFocus();
        } else if (TextUtils.isEmpty(psw) || TextUtils.isEmpty(surePsw)) {
            ToastUtils.ToastMessage(this, getString(R.string.psw_null));
        } else if (!psw.equals(surePsw)) {
            ToastUtils.ToastMessage(this, getString(R.string.two_psw_same));
            inputSurePsw.getText().clear();
            inputSurePsw.requestFocus();
        } else if (psw.length() < 6) {
            ToastUtils.ToastMessage(this, getString(R.string.psw_short));
        } else if (TextUtils.isEmpty(code)) {
            ToastUtils.ToastMessage(this, getString(R.string.yzm_null));
            inputCode.requestFocus();
        } else {
            // The name check comes first; its success sends the sign-up (see action()).
            showProgressDialog();
            accountManager.checkUsername(name);
        }
    }

    @Override
    public List<String> getActions() {
        List<String> list = new ArrayList<>();
        list.add(ACTION_CHECK);
        list.add(ACTION_REGISTER);
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver receiver) {
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        if (result == 200 && ACTION_CHECK.equals(action)) {
            accountManager.submitResgisterInfo(code, name, psw);
            return;
        }
        dismissProgressDialog();
        switch (result) {
            case 200:
                ToastUtils.ToastMessage(this, getString(R.string.register_success));
                finish();
                break;
            case 401:
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                if (bundle != null) {
                    ToastUtils.ToastMessage(this, (String) bundle.getSerializable("responseDatakey"));
                }
                if (ACTION_REGISTER.equals(action)) {
                    // A captcha is good for one try: show a new one.
                    inputCode.getText().clear();
                    accountManager.showCodeImg(codeImg);
                }
                break;
            case 601:
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            default:
                break;
        }
    }
}
