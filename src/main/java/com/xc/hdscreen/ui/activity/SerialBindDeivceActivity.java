/*
 * Collects a device serial, login name, password and, when required, an auth code, then forwards
 * them either to AddDeviceEditActivity or to SelectWifiActivity. startSerialBindDeivceActivity
 * packs the prefilled serial, mode, LAN address and auth-code flag into the intent, and onCreate
 * reads them back to set the title, prefill the serial and show or hide the auth-code field.
 * onClick checks the fields in order and picks the next screen by startMode, closing this one
 * either way.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.views.TitleView;

/**
 * 我的设备-添加设备
 */
public class SerialBindDeivceActivity extends BaseActivity implements View.OnClickListener{

    private EditText serial;
    private EditText account;
    private EditText password;
    private EditText deviceAuthCodeInput;
    /**
     * onCreate reads it back with the same default 2 when the extra is absent.
     */
    private int startMode = 2;//2为添加设备，其他值跳转到选择wifi界面
    private String localIp = "";
    private int localPort = 0;
    /**
     * 0 means an auth code is required; -1 is the default when the extra is absent, and any value
     * other than 0 hides the field.
     */
    private int hasAuthCode = -1;


    /**
     * defText:添加时添加的设备号
     * startMode 2为添加设备，其他值跳转到选择wifi界面
     * localIp :后续跳转到选择wifi界面的设备内网ip
     * devicePort:后续跳转到选择wifi界面的设备内网端口
     * hasAuthCode：是否有设备认证码，0有
     */
    public static void startSerialBindDeivceActivity(Context ctx, String defText ,int startMode ,String localIp ,int devicePort,int hasAuthCode) {
        // A null serial becomes empty, which onCreate skips through TextUtils.isEmpty, leaving the
        // serial field empty and editable.
        if(defText == null) {
            defText = "";
        }
        Intent i = new Intent(ctx, SerialBindDeivceActivity.class);
        i.putExtra("defText", defText);
        i.putExtra("startMode", startMode);
        i.putExtra("localIp", localIp);
        // Stored under devicePort, read back into localPort and passed on to SelectWifiActivity as
        // localPort.
        i.putExtra("devicePort", devicePort);
        i.putExtra("hasAuthCode", hasAuthCode);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_serial_bind_deivce);
        TitleView titleView = (TitleView) findViewById(R.id.reg_title);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        serial = (EditText) findViewById(R.id.serial_input);
        account = (EditText) findViewById(R.id.device_account_input);
        password = (EditText) findViewById(R.id.device_password_input);
        deviceAuthCodeInput = (EditText) findViewById(R.id.device_auth_code_input);
        findViewById(R.id.commit).setOnClickListener(this);

        Intent i = getIntent();
        // Defaults match the field initialisers, so an intent without extras behaves as add-device
        // mode with no auth code.
        startMode = i.getIntExtra("startMode",2);
        localIp = i.getStringExtra("localIp");
        localPort = i.getIntExtra("devicePort",0);
        hasAuthCode = i.getIntExtra("hasAuthCode",-1);

        if (startMode == 2){//添加设备
            titleView.setTitle(R.string.add_device);
        }else{//设备信息
            titleView.setTitle(R.string.device_info_title);
        }

        if(i != null && i.hasExtra("defText")) {
            String defText = i.getStringExtra("defText");

            if(!TextUtils.isEmpty(defText)) {
                String realDeviceId;

                // A 16-character value drops its first 2 characters and keeps 14. A used value
                // locks the field so it can't be edited; values of 1 to 12 characters only show
                // lengthError and leave the field empty and editable.
                if(defText != null && defText.length() > 12) {
                    //13位直接使用，更长时取最后14位
                    if (defText.length() == 13){
                        realDeviceId = defText;
                    }else{
                        realDeviceId = defText.substring(defText.length() - 14, defText.length());
                    }
                    serial.setText(realDeviceId);
                    serial.setSelection(realDeviceId.length());
                    serial.setEnabled(false);
                }else if(defText != null && defText.length() < 13){
                    Toast.makeText(this,R.string.lengthError,Toast.LENGTH_SHORT).show();
                }
            }
        }
        //有认证码时显示输入框，否则隐藏
        if (hasAuthCode == 0){
            deviceAuthCodeInput.setVisibility(View.VISIBLE);
        }else {
            deviceAuthCodeInput.setVisibility(View.GONE);
        }

        System.out.print("111111111111111111111");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.commit:
                String serialStr = serial.getText().toString().trim();
                String accountStr = account.getText().toString().trim();
                String passwordStr = password.getText().toString().trim();
                String deviceAuthCode = deviceAuthCodeInput.getText().toString().trim();

                // Checks run in order serial, account, password, auth code; the first empty one
                // shows a toast, takes focus and stops the submit.
                if(TextUtils.isEmpty(serialStr)) {
                    Toast.makeText(this,R.string.input_serial, Toast.LENGTH_SHORT).show();
                    serial.requestFocus();
                    return;
                }
                if(TextUtils.isEmpty(accountStr)) {
                    Toast.makeText(this, R.string.input_device_account, Toast.LENGTH_SHORT).show();
                    account.requestFocus();
                    return;
                }

                if(TextUtils.isEmpty(passwordStr)) {
                    Toast.makeText(this,R.string.input_device_password, Toast.LENGTH_SHORT).show();
                    password.requestFocus();
                    return;
                }

                // Required only when hasAuthCode is 0; otherwise the hidden field's text is still
                // forwarded as verify.
                if(hasAuthCode == 0 && TextUtils.isEmpty(deviceAuthCode)) {
                    Toast.makeText(this,R.string.input_device_password, Toast.LENGTH_SHORT).show();
                    deviceAuthCodeInput.requestFocus();
                    return;
                }

                // startMode 2 adds the device with the credentials and auth code. Any other value
                // goes to Wi-Fi selection with them, using the extra key names SelectWifiActivity
                // reads.
                if (startMode == 2){//添加设备
                    Intent i = new Intent(this,AddDeviceEditActivity.class);
                    i.putExtra("deviceid",serialStr);
                    i.putExtra("device_username",accountStr);
                    i.putExtra("device_password",passwordStr);
                    i.putExtra("verify",deviceAuthCode);
                    startActivity(i);
                }else{
                    Intent inte = new Intent(this,SelectWifiActivity.class);
                    inte.putExtra("localIp",localIp);
                    inte.putExtra("localPort",localPort);
                    inte.putExtra("deviceId",serialStr);
                    inte.putExtra("device_username",accountStr);
                    inte.putExtra("device_password",passwordStr);
                    inte.putExtra("verify",deviceAuthCode);
                    startActivity(inte);
                }
                // Runs after either forward, so going back from the next screen skips this one.
                finish();
                break;
        }
    }
}
