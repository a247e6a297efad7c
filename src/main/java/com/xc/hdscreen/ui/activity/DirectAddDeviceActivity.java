/*
 * Form for adding a locally stored video device or editing one, saved through DAO as an
 * RtspDeviceInfo. The intent extra "type" sets the mode: NormalEnter adds a new record, and any
 * other value edits the record passed as "content" and offers to delete it. chooseType sets the
 * deviceType string, highlights the picked tab and fills in a default channel count. A text
 * watcher limits the channel count per type. validate checks the fields in order, then either adds
 * a new record after a duplicate check on address and port, or updates the edited record in place.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.RtspDeviceInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.UUID;

/**
 * 添加本地视频id
 */

public class DirectAddDeviceActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private TitleView directAddDeviceTitle;
    private EditText deviceName;
    private EditText deviceAddress;
    private EditText deviceRtsp;
    private EditText deviceUsername;
    private EditText devicePsw;
    private EditText deviceChannelNumber;
    private TextView saveBtn;
    private String deviceType;
    private DAO dao;
    private RtspDeviceInfo info;
    /**
     * The starting value is never saved, because validate() parses the channel field into it
     * before use.
     */
    private int selectedChannel = 4;
    private TextView addIpc;
    private TextView addDvr;
    private TextView addXvr;
    private RtspDeviceInfo changeInfo;
    /**
     * Set from the "type" extra in initView(), so onCreate must call initView() before reading it.
     * Any value other than NormalEnter is treated as edit mode.
     */
    private int TYPE_CLASS = -1;
    public static final int NormalEnter = 1;
    public static final int EditDevice = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_add_device);
        context = this;
        dao = new DAO(this);
        initView();
        // Add mode starts on the IPC tab. Edit mode copies the stored record into the form.
        if (TYPE_CLASS == NormalEnter) {
            chooseType(1);
        } else if (changeInfo != null) {
            // Any stored type other than "IPC" or "DVR" selects the third tab, which itself sets
            // "NVR".
            if (changeInfo.getDeviceType().equals("IPC")) {
                chooseType(1);
            } else if (changeInfo.getDeviceType().equals("DVR")) {
                chooseType(2);
            } else {
                chooseType(3);
            }
            // The fields are filled after chooseType() so the stored channel count replaces the
            // tab's default.
            deviceChannelNumber.setText(String.valueOf(changeInfo.getDeviceChannels()));
            deviceAddress.setText(changeInfo.getDeviceIp());
            deviceName.setText(changeInfo.getDeviceName());
            deviceRtsp.setText(String.valueOf(changeInfo.getDevicePort()));
            // Restores the exact stored type string that chooseType() overwrote, so the watcher
            // and a later save use the stored value.
            deviceType = changeInfo.getDeviceType();
            deviceUsername.setText(changeInfo.getUserName());
            devicePsw.setText(changeInfo.getUserPwd());
        }
    }

    private void initView() {
        Intent i = getIntent();
        TYPE_CLASS = i.getIntExtra("type", -1);
        changeInfo = (RtspDeviceInfo) i.getSerializableExtra("content");
        directAddDeviceTitle = (TitleView) findViewById(R.id.direct_add_device_title);
        // Only add mode uses the add title. Every other mode also gets a delete action in the
        // title bar.
        if (TYPE_CLASS == NormalEnter) {
            directAddDeviceTitle.setTitle(R.string.add_direct_device);
        } else {
            directAddDeviceTitle.setTitle(R.string.change_info);
            directAddDeviceTitle.setTitleRightText(R.string.delete);
        }
        directAddDeviceTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When editing, deletes the record by its uuid and closes. Without an edited record it
        // just closes.
        directAddDeviceTitle.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeInfo != null && dao != null) {
                    dao.deleteDevice(changeInfo.getUuid());
                } else {
                    finish();
                }
                finish();
            }
        });

        deviceName = (EditText) findViewById(R.id.device_name);
        deviceAddress = (EditText) findViewById(R.id.device_address);
        deviceRtsp = (EditText) findViewById(R.id.device_rtsp);
        deviceUsername = (EditText) findViewById(R.id.device_username);
        devicePsw = (EditText) findViewById(R.id.device_psw);
        deviceChannelNumber = (EditText) findViewById(R.id.device_channel_number);
        saveBtn = (TextView) findViewById(R.id.save_btn);
        addIpc = (TextView) findViewById(R.id.add_ipc);
        addDvr = (TextView) findViewById(R.id.add_dvr);
        addXvr = (TextView) findViewById(R.id.add_xvr);

        // Caps the channel count by type: DVR allows up to 32 and NVR up to 64. For example,
        // typing 40 on the DVR tab clears the field and shows the limit. Clearing the field runs
        // this watcher again with an empty string, which the empty check skips.
        deviceChannelNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String currentNumber = s.toString().trim();
                if (!currentNumber.equals("")) {
                    // With no type set yet, the screen closes.
                    if (deviceType == null) {
                        finish();
                    } else if (deviceType.equals("DVR")) {
                        if (Integer.parseInt(currentNumber) > 32) {
                            deviceChannelNumber.setText("");
                            ToastUtils.ToastMessage(context, String.format(getString(R.string.inputchannel), 32));
                        }
                    } else if (deviceType.equals("NVR")) {
                        if (Integer.parseInt(currentNumber) > 64) {
                            deviceChannelNumber.setText("");
                            ToastUtils.ToastMessage(context, String.format(getString(R.string.inputchannel), 64));
                        }
                    }
                }
            }
        });
        addDvr.setOnClickListener(this);
        addIpc.setOnClickListener(this);
        addXvr.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_dvr:
                // The type tabs respond only in add mode, so an edited device keeps the type it
                // was loaded with.
                if (TYPE_CLASS == NormalEnter) {
                    chooseType(2);
                }
                break;
            case R.id.add_ipc:
                if (TYPE_CLASS == NormalEnter) {
                    chooseType(1);
                }
                break;
            case R.id.add_xvr:
                if (TYPE_CLASS == NormalEnter) {
                    chooseType(3);
                }
                break;
            case R.id.save_btn:
                validate();
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void chooseType(int type) {
        switch (type) {
            case 1:
                deviceType = "IPC";
                addDvr.setTextColor(getResources().getColor(R.color.find_text));
                addIpc.setTextColor(getResources().getColor(R.color.bg_top));
                addXvr.setTextColor(getResources().getColor(R.color.find_text));
                addIpc.setBackgroundResource(R.color.white);
                addDvr.setBackgroundResource(R.color.text_choose_false);
                addXvr.setBackgroundResource(R.color.text_choose_false);
                // IPC is fixed at one channel, and the field cannot be focused by touch. DVR and
                // NVR make it editable again.
                deviceChannelNumber.setFocusableInTouchMode(false);
                deviceChannelNumber.setText("1");
                deviceRtsp.setHint(R.string.hint_rtsp);
                break;
            case 2:
                deviceType = "DVR";
                addDvr.setTextColor(getResources().getColor(R.color.bg_top));
                addIpc.setTextColor(getResources().getColor(R.color.find_text));
                addXvr.setTextColor(getResources().getColor(R.color.find_text));
                addIpc.setBackgroundResource(R.color.text_choose_false);
                addDvr.setBackgroundResource(R.color.white);
                addXvr.setBackgroundResource(R.color.text_choose_false);
                deviceChannelNumber.setFocusableInTouchMode(true);
                deviceRtsp.setHint(R.string.hint_server);
                deviceChannelNumber.setText("4");
                break;
            case 3:
                deviceType = "NVR";
                addDvr.setTextColor(getResources().getColor(R.color.find_text));
                addIpc.setTextColor(getResources().getColor(R.color.find_text));
                addXvr.setTextColor(getResources().getColor(R.color.bg_top));
                addIpc.setBackgroundResource(R.color.text_choose_false);
                addDvr.setBackgroundResource(R.color.text_choose_false);
                addXvr.setBackgroundResource(R.color.white);
                deviceChannelNumber.setFocusableInTouchMode(true);
                deviceRtsp.setHint(R.string.hint_rtsp);
                deviceChannelNumber.setText("4");
                break;
        }
    }

    /**
     * Checks name, address, port and channel count in that order. The first empty one shows a
     * toast and stops without saving. Username and password may be empty.
     */
    private void validate() {
        String deviceNmae = deviceName.getText().toString().trim();
        String address;
        String rtsp;
        String psw;
        String username;
        String number;
        if (TextUtils.isEmpty(deviceNmae)) {
            ToastUtils.ToastMessage(this, getString(R.string.rtspInputError));
        } else {
            address = deviceAddress.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                ToastUtils.ToastMessage(this, getString(R.string.rtspInputError));
            } else {
                rtsp = deviceRtsp.getText().toString().trim();
                if (TextUtils.isEmpty(rtsp)) {
                    ToastUtils.ToastMessage(this, getString(R.string.rtspInputError));
                } else {
                    username = deviceUsername.getText().toString().trim();
                    psw = devicePsw.getText().toString().trim();
                    number = deviceChannelNumber.getText().toString().trim();
                    if (TextUtils.isEmpty(number)) {
                        ToastUtils.ToastMessage(this, getString(R.string.rtspChann));
                    } else {
                        info = new RtspDeviceInfo();
                        // Both branches parse the channel count and the port the same way. Only
                        // the add branch makes a new record and checks for duplicates.
                        if (TYPE_CLASS != EditDevice) {
                            // A random UUID is the key of the new record, and it is what the
                            // delete action in edit mode later passes to deleteDevice.
                            UUID uuid = UUID.randomUUID();
                            info.setUuid(uuid.toString());
                            if (number.equals("")) {
                                selectedChannel = 1;
                            } else {
                                try {
                                    // Input that is not a number shows a toast and returns before
                                    // anything is stored.
                                    selectedChannel = Integer.parseInt(number);
                                } catch (NumberFormatException e) {
                                    ToastUtils.ToastMessage(this, getString(R.string.rtspChann));
                                    return;
                                }
                            }
                            info.setDeviceChannels(selectedChannel);
                            info.setDeviceIp(address);//设备ip
                            LogUtil.e("deviceNmae", deviceNmae);
                            info.setDeviceName(deviceNmae);//设备名称
                            if (rtsp.equals("")) {
                                info.setDevicePort(0);//设备端口号
                            } else {
                                try {
                                    info.setDevicePort(Integer.parseInt(rtsp));//设备端口号
                                } catch (NumberFormatException e) {
                                    ToastUtils.ToastMessage(this, getString(R.string.rtspInputError));
                                    return;
                                }
                            }
                            if (dao.ifDeviceExist(address, info.getDevicePort())) {
                                Toast.makeText(this, R.string.devicehasbind, Toast.LENGTH_SHORT).show();
                            } else {
                                info.setDeviceType(deviceType);//设备类型
                                info.setUserName(username);//用户名
                                info.setUserPwd(psw);//密码

                                // The activity closes only after a new record is added, so the
                                // user can correct the form after a duplicate warning.
                                dao.addDevice(info);
                                finish();
                            }
                        } else {
                            if (number.equals("")) {
                                selectedChannel = 1;
                            } else {
                                try {
                                    selectedChannel = Integer.parseInt(number);
                                } catch (NumberFormatException e) {
                                    ToastUtils.ToastMessage(this, getString(R.string.rtspChann));
                                    return;
                                }
                            }
                            // Editing changes changeInfo in place and keeps its uuid. No duplicate
                            // check runs, so an edit may match another record's address and port.
                            changeInfo.setDeviceChannels(selectedChannel);
                            changeInfo.setDeviceIp(address);//设备ip
                            LogUtil.e("deviceNmae", deviceNmae);
                            changeInfo.setDeviceName(deviceNmae);//设备名称
                            if (rtsp.equals("")) {
                                changeInfo.setDevicePort(0);//设备端口号
                            } else {
                                try {
                                    changeInfo.setDevicePort(Integer.parseInt(rtsp));//设备端口号
                                } catch (NumberFormatException e) {
                                    ToastUtils.ToastMessage(this, getString(R.string.rtspInputError));
                                    return;
                                }
                            }
                            changeInfo.setDeviceType(deviceType);//设备类型
                            changeInfo.setUserName(username);//用户名
                            changeInfo.setUserPwd(psw);//密码
                            // The update is written before the success toast, and then the
                            // activity closes.
                            dao.updateDevice(changeInfo);
                            ToastUtils.ToastMessage(this, getString(R.string.change_info_success));
                            finish();
                        }
                    }
                }
            }
        }
    }
}
