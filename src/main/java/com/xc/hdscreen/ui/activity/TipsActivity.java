/*
 * Shows an instruction screen in the device setup flow and passes the Wi-Fi details it received on
 * to the device search screen. startTipsActivity packs the network name, password and type into
 * the Intent, and onCreate unpacks them into fields. Tapping the next button clears the native
 * layer's list of local devices, starts SearchDeviceActivity with the same three values and closes
 * this screen.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.p2pVideo.NativeMediaPlayer;

public class TipsActivity extends BaseActivity implements View.OnClickListener {

    private Button nextStep;
    private String ssid = "";
    private String wifiPwd = "";
    private String wifiType = "";

    /**
     * Entry point for other screens. The extra keys "wifi", "wifiPwd" and "wifiType" must match
     * the ones getIntentdata reads.
     */
    public static void startTipsActivity(Context ctx, String wifi, String wifiPwd, String wifiType) {
        Intent intent = new Intent(ctx, TipsActivity.class);
        intent.putExtra("wifi", wifi);
        intent.putExtra("wifiPwd", wifiPwd);
        intent.putExtra("wifiType", wifiType);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set. A missing extra replaces the "" default with null, and
        // that null is passed on unchanged to the search screen.
        getIntentdata();
        setContentView(R.layout.activity_tips);
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(R.string.reset_device);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initWedget();
    }

    private void getIntentdata() {
        Intent intent = getIntent();
        ssid = intent.getStringExtra("wifi");
        wifiPwd = intent.getStringExtra("wifiPwd");
        wifiType = intent.getStringExtra("wifiType");
    }

    private void initWedget() {
        nextStep = (Button) findViewById(R.id.nextSearch);
        nextStep.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextSearch:
                // Clears the native local device list first so the search that follows starts from
                // an empty list. The finish() call below takes this screen off the back stack, so
                // Back from the search screen skips it.
                NativeMediaPlayer.JniDeleteAllLocalDevices();
                SearchDeviceActivity.startSearchActivity(this, ssid, wifiPwd, wifiType);
                finish();
                break;
        }
    }
}
