/*
 * Activity that inflates the activity_rtsp_search layout when created and then calls initwedget(),
 * whose body is empty.
 */
package com.xc.hdscreen.ui.activity;

import android.os.Bundle;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.views.TitleView;

public class RtspSearchActivity extends BaseActivity {
    private TitleView directAddDeviceTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtsp_search);
        initwedget();
    }

    private void initwedget() {

    }
}
