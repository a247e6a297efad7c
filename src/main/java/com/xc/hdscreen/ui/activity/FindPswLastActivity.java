/*
 * Second step of password recovery: the user enters a verification code and a new password twice
 * for the email address passed in the starting intent, and can ask for the code to be sent again.
 * Requests go through AccountManager and return immediately, and their results come back as
 * broadcasts handled in action(). A Timer fires every second on a background thread and posts a
 * message to handler, which runs on the main thread and counts time_start down on time_tv,
 * re-enabling the resend link at zero. A successful resend resets the count to 60 and starts the
 * countdown again.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码页面
 */
public class FindPswLastActivity extends BaseActivity {

    private AccountManager accountManager;
    private Context context;

    private TextView name_mail, time_tv;
    private EditText input_new_psw, input_sure_psw, input_code;

    private TitleView titleView;

    private String email;
    /**
     * Seconds left before the code may be resent; handler decrements it once per tick.
     */
    private int time_start = 60;
    //定时器显示时间
    private Timer timer;
    /**
     * Message code the timer posts and handler checks; only messages with this what value advance
     * the countdown.
     */
    private int Time_tip = 8;

    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_psw_last);

        context = this;
        findViews();
        accountManager = AccountManager.getInstance();
    }

    public void findViews() {
        // The address comes from the "email" extra of the starting intent and is used for both the
        // resend and the password change.
        email = getIntent().getStringExtra("email");
        LogUtil.debugLog("##FindPswLast  email===" + email);
        titleView = (TitleView) findViewById(R.id.findpsw_title);
        input_new_psw = (EditText) findViewById(R.id.input_new_psw);
        input_sure_psw = (EditText) findViewById(R.id.input_sure_psw);
        input_code = (EditText) findViewById(R.id.input_yzm);
        time_tv = (TextView) findViewById(R.id.time_tv);
        name_mail = (TextView) findViewById(R.id.name_mail);
        name_mail.setText(email);

        titleView.setTitle(R.string.find_title);
        titleView.setTitleRightText(R.string.finish);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckData();
            }
        });
        time_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发送邮箱,再重新发送
                showProgressDialog();
                LogUtil.debugLog("##FindPswLastActivity time_tv onclick....");
                // The old code is cleared because a new one is being sent; the countdown restarts
                // only when action() receives a 200 for the check-email action.
                accountManager.sendEmail(email);
                input_code.getText().clear();
            }
        });
        dealTimer();//定时器
    }

    /**
     * Checks run in order: both passwords filled, passwords equal, length at least 6, code filled;
     * the first failing check shows its message and stops. For example, "abc12" entered twice
     * passes the equality check but, at length 5, gets psw_short and both fields are cleared.
     */
    public void CheckData() {
        String psw1 = input_new_psw.getText().toString().trim();
        String psw2 = input_sure_psw.getText().toString().trim();
        String code = input_code.getText().toString().trim();

        if (TextUtils.isEmpty(psw1) || TextUtils.isEmpty(psw2)) {
            ToastUtils.ToastMessage(this, getString(R.string.psw_null));
        } else {
            if (!psw1.equals(psw2)) {
                ToastUtils.ToastMessage(this, getString(R.string.two_psw_same));
            } else {
                // psw1 equals psw2 at this point, so both length tests give the same answer.
                if (psw1.length() >= 6 && psw2.length() >= 6) {
                    if (TextUtils.isEmpty(code)) {
                        ToastUtils.ToastMessage(this, getString(R.string.yzm_null));
                    } else {
                        showProgressDialog();
                        LogUtil.debugLog("changepsw start....");
                        accountManager.changePwdAction(code, email, psw2);
                    }
                } else {
                    ToastUtils.ToastMessage(this, getString(R.string.psw_short));
                    input_new_psw.getText().clear();
                    input_sure_psw.getText().clear();
                }

            }
        }
    }

    @Override
    public List<String> getActions() {
        List<String> list = new ArrayList<>();
        list.add("com.longse.freeip.resetPassword");
        list.add("com.longse.freeip.geBackPasswordCheckEmail");
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver receiver) {
        LogUtil.debugLog("##FindPswLastActivity action+++");
        // The dialog is closed before the switch, so every result, including unhandled codes, ends
        // the wait.
        dismissProgressDialog();
        switch (intent.getIntExtra("com.longse.freeipresultKey", -1)) {
            case 200:
                if (action.equals("com.longse.freeip.resetPassword")) {
                    Bundle bundle = intent
                            .getBundleExtra("responseDatakey");
                    LogUtil.debugLog("FindPswLastActivity action bundle==="
                            + bundle);
                    if (bundle != null) {
                        String string = (String) bundle
                                .getSerializable("responseDatakey");
                        LogUtil.debugLog("FindPswLastActivity action string==="
                                + string);
                        ToastUtils.ToastMessage(this, string);
                    }
                    // The screen closes after a successful reset even when no message bundle came
                    // back.
                    finish();
                } else if (action.equals("com.longse.freeip.geBackPasswordCheckEmail")) {
                    Bundle bundle = intent
                            .getBundleExtra("responseDatakey");
                    LogUtil.debugLog("FindPswLastActivity action bundle==="
                            + bundle);
                    if (bundle != null) {
                        String string = (String) bundle
                                .getSerializable("responseDatakey");
                        LogUtil.debugLog("FindPswLastActivity action string==="
                                + string);
                        ToastUtils.ToastMessage(this, string);
                        // A resent code restarts the countdown from 60 and keeps the resend link
                        // disabled until it reaches zero.
                        time_start = 60;
                        time_tv.setEnabled(false);
                        dealTimer();//定时器
                    }
                }
                break;
            case 401:
                Bundle bundle = intent
                        .getBundleExtra("responseDatakey");
                if (bundle != null) {
                    String string = (String) bundle
                            .getSerializable("responseDatakey");
                    LogUtil.debugLog("FindPswLastActivity action string==="
                            + string);
                    ToastUtils.ToastMessage(this, string);
                } else {
                    // Used when the failure carries no server message.
                    ToastUtils.ToastMessage(this, getString(R.string.code_error));
                }
                // Only the code is cleared so it can be typed again; the password fields keep
                // their text.
                input_code.getText().clear();
                break;
            case 601:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            default:
                break;
        }
    }

    /**
     * Formats only 1 to 59 seconds; 0, negatives and 60 or more give an empty string.
     */
    public String timeTostr(int time) {
        String tip = "";
        if (time > 0 && time < 60) {
            tip = String.format(getString(R.string.resend_time), time);
        }
        return tip;
    }

    /**
     * The first tick fires at once because the delay is 0, then every 1000 ms. TimerTask runs off
     * the main thread, so it only posts a message instead of touching views.
     */
    public void dealTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(Time_tip);
            }
        }, 0, 1000);
    }

    /**
     * Created on the main thread, so messages from the timer are handled there and may update
     * time_tv. Trace from 60: the first tick shows 59, the sixtieth tick decrements to 0 and
     * timeTostr(0) shows empty text, and the next tick cancels the timer and shows re_send.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == Time_tip) {
                if (time_start == 0) {
                    timer.cancel();
                    time_tv.setEnabled(true);
                    time_tv.setText(getString(R.string.re_send));
                } else {
                    time_tv.setText(timeTostr(--time_start));
                }
            }
        }
    };
}
