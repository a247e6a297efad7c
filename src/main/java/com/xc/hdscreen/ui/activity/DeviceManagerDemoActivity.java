/*
 * Walks the user through four device-management images and sets the "isfirststart_1" preference to
 * true as soon as the screen opens. Each tap on the current overlay hides it, switches the image
 * to the next step and shows the next overlay. The fourth tap closes the screen.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.utils.StringCache;

public class DeviceManagerDemoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView img;

    public static void startDeviceManagerDemoActivity(Context context) {
        Intent starter = new Intent(context, DeviceManagerDemoActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(0);
        super.onCreate(savedInstanceState);
        // Written before anything is shown, so leaving the walkthrough early still counts as
        // having started it.
        StringCache.getInstance().saveBooleanPreference("isfirststart_1",true);
        setContentView(R.layout.device_manager_demo_fg_layout);
        img = (ImageView) findViewById(R.id.img);

        img.setImageResource(R.drawable.device_demo1);
        findViewById(R.id.demo1).setVisibility(View.VISIBLE);
        findViewById(R.id.demo1).setOnClickListener(this);
        findViewById(R.id.demo2).setOnClickListener(this);
        findViewById(R.id.demo3).setOnClickListener(this);
        findViewById(R.id.demo4).setOnClickListener(this);

        // Sets the top spacer's height to the status bar height, so the content starts below the
        // status bar.
        View top = findViewById(R.id.status_top);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) top.getLayoutParams();
        lp.height = getStatusHeight();//状态栏高度
        top.setLayoutParams(lp);

    }

    @Override
    public void onClick(View v) {
        // The steps chain from demo1 to demo4, with each click hiding the clicked view and
        // revealing the next one.
        switch (v.getId()) {
            case R.id.demo1:
                v.setVisibility(View.GONE);
                img.setImageResource(R.drawable.device_demo2);
                findViewById(R.id.demo2).setVisibility(View.VISIBLE);
                break;
            case R.id.demo2:
                v.setVisibility(View.GONE);
                img.setImageResource(R.drawable.device_demo3);
                findViewById(R.id.demo3).setVisibility(View.VISIBLE);
                break;
            case R.id.demo3:
                v.setVisibility(View.GONE);
                img.setImageResource(R.drawable.device_demo4);
                findViewById(R.id.demo4).setVisibility(View.VISIBLE);
                break;
            case R.id.demo4:
                finish();

                break;
        }
    }
}
