/*
 * Lists the devices that have snapshot events. requestData shows a progress dialog and asks
 * ChatManager for the list. The answer arrives as a broadcast for the action name given by
 * getActions and is handled in action, which refills datas and notifies the adapter.
 * Pull-to-refresh repeats the request, and a failure code or empty list swaps the list for a
 * placeholder.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EventDeviceList;
import com.xc.hdscreen.manage.ChatManager;
import com.xc.hdscreen.ui.adapter.EventDeviceAdapter;
import com.xc.hdscreen.ui.views.DynamicListView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 快照消息 有截图的设备列表
 */
public class EventDeviceActivity extends BaseActivity implements DynamicListView.DynamicListViewListener {


    private TitleView titleView;
    private DynamicListView listView;
    private EventDeviceAdapter adapter;
    /**
     * Given to the adapter in initView; action changes it in place rather than replacing it.
     */
    private List<EventDeviceList> datas = new ArrayList<>();
    private LinearLayout noImgAndVideo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_device);
        // The request goes out before the views are bound; its reply is handled later in action.
        requestData();
        initView();
    }

    private void requestData() {
        showProgressDialog();
        ChatManager.getInstace().getMsgDeviceList();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.event_device_title);
        listView = (DynamicListView) findViewById(R.id.event_device_list);
        noImgAndVideo = (LinearLayout) findViewById(R.id.no_img_and_video);
        titleView.setTitle(getString(R.string.event_msg_device));
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView.setOnRefreshListener(this);
        adapter = new EventDeviceAdapter(this, datas);
        LogUtil.e("EventDeviceActivity--------adapter", String.valueOf(adapter));
        listView.setAdapter(adapter);
    }

    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        // The action name this screen expects to receive in action.
        actions.add("com.longse.freeip.geteventmsgdevicelist");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // Defaults to -1 when no result code is present, so a missing code takes the failure
        // branch like any code other than 200.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        if (result == 200) {
            if ("com.longse.freeip.geteventmsgdevicelist".equals(action)) {
                dismissProgressDialog();
                Bundle b = intent.getBundleExtra("responseDatakey");
                LogUtil.e("devicelist----action3----b", String.valueOf(b));
                if (b != null) {
                    // The list is stored in the bundle under the same key as the bundle itself.
                    List<EventDeviceList> deviceLists = (List<EventDeviceList>) b.getSerializable("responseDatakey");
                    LogUtil.e("devicelist----action3----deviceLists", String.valueOf(deviceLists));
                    if (deviceLists != null) {
                        datas.clear();
                        datas.addAll(deviceLists);
                        // An empty reply hides the list view and shows the placeholder.
                        if (datas.size() == 0) {
                            listView.setVisibility(View.GONE);
                            noImgAndVideo.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            // On failure the list is hidden even if earlier data was shown, and a network error
            // message is shown.
            dismissProgressDialog();
            listView.setVisibility(View.GONE);
            noImgAndVideo.setVisibility(View.VISIBLE);
            ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
        }
    }

    @Override
    public boolean onRefreshOrMore(DynamicListView dynamicListView, boolean isRefresh) {
        // Only pull-to-refresh sends a request; a load-more gesture does nothing but still returns
        // true.
        if (isRefresh) {
            requestData();
        }
        return true;
    }
}
