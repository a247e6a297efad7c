/*
 * Sends Wi-Fi credentials out through native link calls and polls for local devices that answer.
 * startSearchActivity passes ssid, pwd and wifiType as extras. onCreate reads them, starts the
 * animation, creates MyHandler and launches a background thread. Each round, the thread resends
 * the credentials, waits 500 ms and reads the found devices as JSON. At the first round that
 * yields a device it posts SEARCHSUCCESS; after 120 rounds with none it posts SEARCHFAILURE. The
 * handler, on the UI thread, opens the bind screen or shows a toast, then stops native sending and
 * finishes. The loop ends when isSearch is cleared by the thread, the handler or onDestroy.
 */
package com.xc.hdscreen.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDeviceActivity extends BaseActivity {

    private ImageView animationIV;
    private AnimationDrawable animationDrawable;
    /**
     * getIntentdata overwrites these with the extras, which are null if the caller left them out.
     */
    private String ssid = "";
    private String wifiPwd = "";
    private String wifiType = "";
    /**
     * Loop condition for the background thread. It is cleared on success, on timeout, in the
     * handler and in onDestroy.
     */
    private boolean isSearch = true;
    private static final String TAG = "SearchDeviceActivity";
    /**
     * Message codes that MyHandler uses to tell success from failure.
     */
    private static final int SEARCHSUCCESS =170619;
    private static final int SEARCHFAILURE = 170620;
    private MyHandler handler;
    /**
     * Counts polling rounds; round 120 triggers failure. It is reset to 0 on failure and in
     * onDestroy.
     */
    private  int searchTimes = 0;

    public static void startSearchActivity(Context ctx, String ssid, String wifiPwd, String wifiType) {
        Intent intent = new Intent(ctx, SearchDeviceActivity.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("pwd", wifiPwd);
        intent.putExtra("wifiType", wifiType);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before startSearchDevice starts the thread that sends them.
        getIntentdata();
        setContentView(R.layout.activity_search_device);
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(R.string.device_setting_title);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        animationIV = (ImageView) findViewById(R.id.anmination);
        // The ImageView's drawable must be an AnimationDrawable, or this cast throws.
        animationDrawable = (AnimationDrawable) animationIV.getDrawable();
        animationDrawable.start();
        // The handler is bound to the looper of the thread running onCreate, so handleMessage can
        // start activities and call finish().
        handler = new MyHandler(Looper.myLooper());
        startSearchDevice();
    }

    private void getIntentdata() {
        Intent inten = getIntent();
        ssid = inten.getStringExtra("ssid");
        wifiPwd = inten.getStringExtra("pwd");
        wifiType = inten.getStringExtra("wifiType");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isSearch lets the loop end after its current round. The stop and close calls
        // end native sending at once.
        animationDrawable = (AnimationDrawable) animationIV.getDrawable();
        animationDrawable.stop();
        isSearch = false;
        NativeMediaPlayer.JniWifiLinkSendStop();
        NativeMediaPlayer.JniWifiLinkSendClose();
        searchTimes = 0;
    }

    private void startSearchDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears previously found devices, so results come only from this search.
                NativeMediaPlayer.JniDeleteAllLocalDevices();
                while (isSearch) {
                    // Open and start are called again every round, so the credentials are resent
                    // about every 500 ms.
                    NativeMediaPlayer.JniWifiLinkSendOpen(ssid, wifiPwd, wifiType);
                    NativeMediaPlayer.JniWifiLinkSendStart();
                    try {
                        // The 500 ms pause sets the timeout: 120 rounds × 500 ms gives at least 60
                        // s before failure, plus the time the native calls take.
                        Thread.sleep(1000 / 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    searchTimes++;
                    String searchResult = NativeMediaPlayer.JniGetLocalDevices();
                    LogUtil.d(TAG, "search result = " + searchResult);
                    if (searchResult != null) {
                        // Success needs at least one parsed entry. For example, {"devices":[]}
                        // gives an empty list, so polling continues.
                        if (searchDevices(searchResult).size() > 0){
                            Message m = new Message();
                            m.what = SEARCHSUCCESS;
                            m.obj = searchResult;
                            handler.sendMessage(m);
                            isSearch = false;
                        }
                    }
                    // Checked every round, after the result, so it fires only on exactly the 120th
                    // round without success.
                    if (searchTimes == 120) {
                        Message m = new Message();
                        m.what = SEARCHFAILURE;
                        handler.sendMessage(m);
                        isSearch = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Any exception from parsing is caught, and the entries parsed so far are returned. Input that
     * is not JSON, or has no "devices" array, returns an empty list; a failure at the third
     * element returns two devices.
     */
    private List<LocalDevice> searchDevices(String results) {
        List<LocalDevice> search = new ArrayList<>();
        try {
            JSONObject jo = new JSONObject(results);
            JSONArray array = jo.getJSONArray("devices");
            LocalDevice device;
            for (int i = 0; i < array.length(); i++) {
                device = new LocalDevice();
                // jo is reused to hold each array element in turn.
                jo = array.getJSONObject(i);
                search.add(LocalDevice.parse(jo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return search;
    }

    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCHSUCCESS:
                    // The JSON is parsed again from the message. With one device or several, the
                    // first device's id is passed to SerialBindDeivceActivity, then the search and
                    // native sending stop and this screen closes.
                    if(searchDevices((String) msg.obj).size() == 1){
                        SerialBindDeivceActivity.startSerialBindDeivceActivity(SearchDeviceActivity.this, searchDevices((String) msg.obj).get(0).getDeviceId(), 2, "", 0, -1);
                        isSearch = false;
                        NativeMediaPlayer.JniWifiLinkSendStop();
                        NativeMediaPlayer.JniWifiLinkSendClose();
                        finish();
                    }else{
                        SerialBindDeivceActivity.startSerialBindDeivceActivity(SearchDeviceActivity.this, searchDevices((String) msg.obj).get(0).getDeviceId(), 2, "", 0, -1);
                        isSearch = false;
                        NativeMediaPlayer.JniWifiLinkSendStop();
                        NativeMediaPlayer.JniWifiLinkSendClose();
                        finish();
                    }
                    break;
                case SEARCHFAILURE:
                    // On failure: a toast, the counter reset, native sending stopped, and the
                    // screen closed.
                    ToastUtils.showToast(SearchDeviceActivity.this, getResources().getString(R.string.search_failure), 1);
                    isSearch = false;
                    searchTimes = 0;
                    NativeMediaPlayer.JniWifiLinkSendStop();
                    NativeMediaPlayer.JniWifiLinkSendClose();
                    finish();
                    break;
            }
        }

    }

}
