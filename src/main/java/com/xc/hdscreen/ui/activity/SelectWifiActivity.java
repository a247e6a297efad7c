/*
 * Lets the user pick a Wi-Fi network from a scan list, enter a password when it is encrypted, and
 * send those credentials to a device, together with the device's LAN address and login, through
 * NativeMediaPlayer's static JSON request call on a worker thread. Scans are started from
 * onResume, from a pull-to-refresh and when Wi-Fi becomes enabled; the scan-results broadcast
 * rebuilds the list. MyHandler, which is handed to the NativeMediaPlayer instance, reacts to login
 * and get_param responses, and a successful get_param response makes WiFiHelper join the phone to
 * the chosen network. When the connect-result broadcast reports 200, a delayed message 1777 opens
 * AddDeviceEditActivity and closes this screen. selectSSID and selectWifiType, set by a list tap,
 * are shared by the validation, request and connect steps.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.manage.WiFiHelper;
import com.xc.hdscreen.ui.adapter.WifiChooseAdapter;
import com.xc.hdscreen.ui.views.DynamicListView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.JniRequestUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectWifiActivity extends BaseActivity implements DynamicListView.DynamicListViewListener{

    private DynamicListView wifiList;//wifi列表
    /**
     * Passed to the adapter once in onCreate and afterwards only cleared and refilled in place,
     * never reassigned.
     */
    private List<ScanResult> data = new ArrayList<>();
    private WifiChooseAdapter adapter;
    private WifiManager mWifiManager;
    /**
     * Empty until a list row is tapped; checkInputOrSelect treats the empty string as nothing
     * chosen.
     */
    private String selectSSID = "";//我选择的wifi
    /**
     * One of WPA2-PSK, WPA-PSK, WEP or OPEN as returned by isLock; empty before a selection.
     */
    private String selectWifiType = "";//wifi加密方式
    private EditText selectWifi;
    private EditText selectPwd;
    private LinearLayout selecdpwdLin;
    private WiFiHelper wiFiHelper;
    private NativeMediaPlayer nativeMediaPlayer;
    private MyHandler handler;
    private String device_local_ip = "";//设备内网ip
    private String deviceId = "";//添加的设备id
    private int device_local_port = 0;//设备端口
    private String accountStr = "";//账号
    private String passwordStr = "";//密码
    private String verify;//设备认证码
    /**
     * Set wherever this screen calls startScan and cleared by the next scan-results broadcast,
     * which then dismisses the progress dialog; results from scans started elsewhere leave the
     * dialog alone.
     */
    private boolean isScanSelf = false;//是否自己启动扫描wifi


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData();
        setContentView(R.layout.activity_select_wifi);
        initWedget();
        adapter = new WifiChooseAdapter(this,data,2);
        wifiList.setAdapter(adapter);
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are offset by one from data, so tapping the row at position 3
                // selects data.get(2).
                selectSSID = data.get(position - 1).SSID;
                selectWifiType = isLock(data.get(position-1).capabilities);
                selectWifi.setText(selectSSID);//给设备填充wifi
                // Only the visibility changes; text already typed stays in selectPwd and is still
                // read when sending.
                if (selectWifiType.equals("OPEN")){//wifi为开放的
                    //wifi密码输入框隐藏
                    selecdpwdLin.setVisibility(View.GONE);
                }else {//wifi带加密
                    //wifi密码输入框出现
                    selecdpwdLin.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Wi-Fi fields are serialized first by getPostJSONParma into the nested staWifiInfo value,
     * then the outer map is serialized again by getRequestToJni before the native send. Both
     * callers run this on a worker thread, and it reads selectPwd's text from there.
     */
    private void sentLocalInfoToDevice(String deviceId,String device_local_ip,int device_local_port){


        // Trimmed, so surrounding spaces are never sent; for an OPEN network this is whatever the
        // hidden field still holds.
        String inputpwd = selectPwd.getText().toString().trim();
        //           设置配置器里面的参数，必须将里面的内容封装成一个json作为参数传入
        Map<String, Object> wifiParam = new HashMap<>();
        wifiParam.put("ssid", selectSSID);//添加wifi名字
        wifiParam.put("password",inputpwd);//添加wifi密码
        wifiParam.put("encodeType", selectWifiType);//添加wifi加密方式

        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "cmd_set_param");
        params.put("staWifiInfo", JniRequestUtils.getPostJSONParma(wifiParam));
        params.put("dev_local_ip", device_local_ip);
        params.put("dev_local_port", device_local_port);
        params.put("device_id",deviceId);
        params.put("dev_username", accountStr);
        params.put("dev_passwd", passwordStr);
        params.put("channel_id", 0);
        params.put("channel", 0);
        NativeMediaPlayer.JniSendLocalJsonReqToPlatformV2(deviceId, JniRequestUtils.getRequestToJni(params));
        System.out.println(".... deviceid = " + deviceId);
    }



    /**
     * 获取UI界面传过来的值
     */
    private void getIntentData() {
        // Missing string extras become null, replacing the empty-string defaults; a missing
        // localPort gives 0.
        Intent intent = getIntent();
        device_local_ip = intent.getStringExtra("localIp");
        deviceId = intent.getStringExtra("deviceId");
        device_local_port= intent.getIntExtra("localPort",0);
        accountStr = intent.getStringExtra("device_username");
        passwordStr = intent.getStringExtra("device_password");
        verify = intent.getStringExtra("verify");
    }

    //判断wifi类型
    private String isLock(String wifiStrType){
        // Order matters because "WPA2" also contains "WPA": capabilities such as
        // [WPA-PSK-CCMP][WPA2-PSK-CCMP] map to WPA2-PSK, and only a string naming none of WPA2,
        // WPA or WEP is OPEN. A null argument throws.
        String wifiType = "";
        if (wifiStrType.contains("WPA2")) {//wifi加密
            wifiType = "WPA2-PSK";
        } else if (wifiStrType.contains("WPA")) {//wifi加密
            wifiType = "WPA-PSK";
        } else
            if (wifiStrType.contains("WEP")){//wifi加密
            wifiType = "WEP";
        }else {//wifi不加密
            wifiType = "OPEN";
            }
        return wifiType;
    }


    /**
     * Wires the title bar and views, then creates the handler on the calling thread's looper and
     * hands it to NativeMediaPlayer.
     */
    private void initWedget() {
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(R.string.wifi_select);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextVisibility(View.VISIBLE);
        titleView.setTitleRightText(R.string.next_step);
        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs on the UI thread; only when it passes is the dialog shown and
                // the request sent off the main thread. The dialog stays up until a handler
                // message or the connect broadcast dismisses it.
                if (checkInputOrSelect()){
                    showProgressDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sentLocalInfoToDevice(deviceId,device_local_ip,device_local_port);
                        }
                    }).start();
                }
            }
        });

        wifiList = (DynamicListView) findViewById(R.id.wifirooterlist);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiList.setOnRefreshListener(this);
        selectWifi = (EditText) findViewById(R.id.rooterwifiSelect);
        selectPwd = (EditText) findViewById(R.id.rooterpwdinput);
        // The SSID field is filled only by tapping a list row, never by typing.
        selectWifi.setEnabled(false);
        selecdpwdLin = (LinearLayout) findViewById(R.id.selecdpwdLin);
        wiFiHelper = new WiFiHelper(this);
        // Called from onCreate, so this is the main looper and handleMessage may touch views.
        handler = new MyHandler(Looper.myLooper());
        nativeMediaPlayer = new NativeMediaPlayer(handler);
    }

    /*
* 判断是否选择了路由器，输入了wifi密码
* */
    private boolean checkInputOrSelect() {
        boolean ischeck = false;
        // A missing selection is reported before a missing password, and a password is required
        // only when the type is not OPEN.
        if (selectSSID.equals("")) {
            ToastUtils.showToast(this, getString(R.string.please_select),
                    Toast.LENGTH_SHORT);
        } else if (!selectWifiType.equals("OPEN") && selectPwd.getText().toString().trim().equals("")) {
            ToastUtils.showToast(this, getString(R.string.input_wifi_pwd),
                    Toast.LENGTH_SHORT);
        } else {
            ischeck = true;
        }
        return ischeck;
    }

    @Override
    public boolean onRefreshOrMore(DynamicListView listView, boolean isRefresh) {
        // Only a refresh starts a scan; a load-more request returns true and does nothing. The
        // list is emptied at once and refilled by the scan-results broadcast.
        if (isRefresh){
            showProgressDialog();
            mWifiManager.startScan();
            isScanSelf = true;
            data.clear();
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //1.判断wifi在不在
        if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {//wifi没开启
            if (data != null) { data.clear(); }
            if (adapter != null){adapter.notifyDataSetChanged();}
            Toast.makeText(this, R.string.wifi_closed, Toast.LENGTH_SHORT).show();
        }else {//wifi开启
            if (data != null) {
                if (data.size() == 0){//搜没搜到
                    //做出动作提示搜索中，同时启动搜索
                    showProgressDialog();
                    mWifiManager.startScan();
                    isScanSelf = true;
                }else {//搜到了
                    //列表清空，重新获取并更新列表
                    data.clear();
                    data.addAll(mWifiManager.getScanResults());
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public List<String> getActions() {
        List<String> strings = new ArrayList<>();
        // action() branches on exactly these three strings.
        strings.add(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        strings.add(WifiManager.WIFI_STATE_CHANGED_ACTION);
        strings.add("longse.action.trywifiConnectAction");
        return strings;
    }

    @Override
    public void action( String action, Intent intent, BroadcastReceiver broadcastReceiver) {

        LogUtil.debugLog("WifiChooseActivity##action = %s", action);
        if (intent != null) {
            // Both default to -1 and are read for every action, but only the connect-result branch
            // uses them: result decides success and code picks the failure toast.
            int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
            int code = intent.getIntExtra(action, -1);
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

                LogUtil.debugLog("WifiChooseActivity##action =1111111111111 %s", action);

                if (isScanSelf){
                    dismissProgressDialog();
                    isScanSelf = false;
                }

                List<ScanResult> results=mWifiManager.getScanResults();
                // A null or empty result list keeps the previous entries; otherwise the list is
                // rebuilt from scratch.
                if (results != null && results.size() > 0){
                    data.clear();
                    for (int i = 0 ; i < results.size() ; i++){
                        //过滤掉设备自身的热点
                        if (!results.get(i).SSID.startsWith("HSIPC") && !results.get(i).SSID.startsWith("HSNVR")){
                            data.add(results.get(i));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Any state change dismisses the dialog first; only the enabled state shows it
                // again with a new scan, while every other state, including enabling, empties the
                // list.
                dismissProgressDialog();
                LogUtil.debugLog("WifiChooseActivity##action =22222222222 %s", action);
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                    showProgressDialog();
                    mWifiManager.startScan();
                    isScanSelf = true;
                }else{
                    data.clear();
                    adapter.notifyDataSetChanged();
                }
            }else if ("longse.action.trywifiConnectAction".equals(action)) {

                // On success a worker thread waits one second and then posts 1777, which dismisses
                // the dialog, opens AddDeviceEditActivity and finishes this screen.
                if (result == 200){//连接成功
                    Toast.makeText(this,R.string.connect_ok,Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message m = new Message();
                            m.what = 1777;
                            handler.sendMessage(m);
                        }
                    }).start();
                }else{
                    dismissProgressDialog();
                    LogUtil.debugLog("WifiChooseActivity##action =3333333333 %s", action);
                    // Codes other than 209, 210 and 211 dismiss the dialog without any toast.
                    switch (code){
                        case 209://wifi 关闭
                            Toast.makeText(this,R.string.wifi_closed,Toast.LENGTH_SHORT).show();
                            break;
                        case 210://错误
                            Toast.makeText(this,R.string.connect_error,Toast.LENGTH_SHORT).show();
                            break;
                        case 211://未找到wifi
                            Toast.makeText(this,R.string.no_wifi,Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }

    }


    /**
     * Message 7827 expects a JniResponseBean in obj; message 1777 is the step after a successful
     * connect.
     */
    class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7827: {
                    JniResponseBean response = (JniResponseBean) msg.obj;

                    // A login code of 0 resends the Wi-Fi settings on a new thread; every other
                    // code dismisses the dialog with one of two toasts.
                    if (response.getType().equals("session_status")){//登陆状态
                        if (response.getResponseCode() == 0){
                            //登陆成功后把wifi信息传给设备
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sentLocalInfoToDevice(deviceId,device_local_ip,device_local_port);

                                }
                            }).start();
                        }else if (response.getResponseCode()==6||response.getResponseCode()==402){
                            dismissProgressDialog();
                            Toast.makeText(SelectWifiActivity.this,getString(R.string.username_error),Toast.LENGTH_SHORT).show();
                        }else{
                            // Codes 6 and 402 report a wrong username instead of a connection
                            // failure.
                            dismissProgressDialog();
                            Toast.makeText(SelectWifiActivity.this,getString(R.string.device_conn_failure),Toast.LENGTH_SHORT).show();
                        }

                    }else if (response.getType().equals("get_param")){//getParams
                        // A successful get_param response makes the phone join the chosen network
                        // with the same trimmed password; the dialog stays up until the
                        // connect-result broadcast.
                        if (response.getResponseCode() == 0){
                            LogUtil.debugLog(".... deviceid = 0111111===" + response);
                            String inputpwd = selectPwd.getText().toString().trim();
                            wiFiHelper.conn(selectSSID, inputpwd);
                        }else if (response.getResponseCode()==6||response.getResponseCode()==402){
                            dismissProgressDialog();
                            Toast.makeText(SelectWifiActivity.this,getString(R.string.username_error),Toast.LENGTH_SHORT).show();
                        }else{
                            dismissProgressDialog();
                            Toast.makeText(SelectWifiActivity.this,getString(R.string.device_conn_failure),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;

                case 1777: {
                    dismissProgressDialog();
                    // Uses the same extra keys as SerialBindDeivceActivity's direct add path, with
                    // the id under deviceid.
                    Intent i = new Intent(SelectWifiActivity.this,AddDeviceEditActivity.class);
                    i.putExtra("deviceid",deviceId);
                    i.putExtra("device_username",accountStr);
                    i.putExtra("device_password",passwordStr);
                    i.putExtra("verify",verify);
                    startActivity(i);
                    finish();
                }
                break;

            }
        }
    }
}
