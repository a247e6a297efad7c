/*
 * Shows the channels of one device, passed in as a serialized Node. The user can rename channels
 * and switch per-channel motion detection alarms, and the possibly updated Node is returned to the
 * caller. Renames go through DeviceControllerManager, and alarm state is read and written through
 * DeviceNativeManager; every reply comes back as a broadcast handled in action. The data list, the
 * pending edit fields and nvrDeOnList are shared between the adapter callbacks and action, so a
 * reply is applied to whichever channel was last edited or toggled. Device settings are fetched
 * only while the device reports itself online.
 */
package com.xc.hdscreen.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.annotation.Node;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.ChannelInfoEntity;
import com.xc.hdscreen.bean.DeviceNativeInfo;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.manage.DeviceNativeManager;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.ui.adapter.ChannelListAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelListActivity extends BaseActivity {
    /**
     * Extra key under which the result Intent carries a Bundle that holds the Node as "node".
     */
    public static final String RESULT_CHANNEL_KEY = "change_channel_name";
    private static final String TAG = "ChannelListActivity";
    /**
     * Working copy of the Node's channel list; the adapter displays it, and renames are written
     * back into the Node from it.
     */
    private ArrayList<ChannelInfoEntity> data = new ArrayList<ChannelInfoEntity>();
    private ListView channelListView;
    private TitleView titleView;
    private ChannelListAdapter adapter;
    private Node mNode;
    /**
     * editChannel and editChannelName hold the rename that is awaiting its broadcast reply, so the
     * 200 case knows which channel and name to apply.
     */
    private ChannelInfoEntity editChannel;
    private String editChannelName;
    private SwipeRefreshLayout refreshLayout;
    private DeviceNativeManager deviceNativeManager;
    private DeviceNativeInfo deviceData;
    /**
     * Channel number of the last alarm toggle, 1-based, so its flag sits at index setChannel - 1
     * of nvrDeOnList.
     */
    private int setChannel;
    /**
     * Motion detection flag per channel, at index channel number - 1, as read from the device
     * settings; the whole list is sent back on each toggle.
     */
    private List<Boolean> nvrDeOnList;
    private Context context;

    /**
     * 跳转到更改通道名称
     *
     * @param activity  Activity跳转
     * @param node      被操作的设备
     * @param requestCode 请求码
     */
    public static void startChannelListActivity(Activity activity, Node node, int requestCode) {
        // Does nothing if either argument is null; the caller receives the Node back in its
        // activity result under RESULT_CHANNEL_KEY.
        if (activity != null && node != null) {
            Intent intent = new Intent(activity, ChannelListActivity.class);
            intent.putExtra("data", node);
            activity.startActivityForResult(intent, requestCode);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        context = ChannelListActivity.this;
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(R.string.channel_list);
        titleView.setTitleRightText(R.string.cancel);
        // The cancel text and the edit icon share the right side of the title: the icon enters
        // edit mode and the text leaves it, and each hides itself and shows the other.
        titleView.setRightTextVisibility(View.GONE);
        titleView.setRightImg(R.drawable.icon_edit_right_3x);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is set before finish so the caller gets the Node with any renamed
                // channels.
                changeChannelData();
                finish();
            }
        });

        titleView.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleView.setRightTextVisibility(View.VISIBLE);
                titleView.setRightImgVisibility(View.GONE);
                if (adapter != null) {
                    adapter.changeChannelName(true);
                    adapter.changeChannelNameSuccess(true);
                }
            }
        });

        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleView.setRightTextVisibility(View.GONE);
                titleView.setRightImgVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.changeChannelName(false);
                }
            }
        });
        channelListView = (ListView) findViewById(R.id.channel_listview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.channel_swipe_refresh);
        initData();
        initRefresh();
    }

    private void initRefresh() {
        // The refresh spinner ends 24dp from the top, converted to pixels for the current screen
        // density.
        refreshLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An offline device, where getIfOnLine is not "1", is not queried, so the spinner
                // is stopped at once rather than left waiting for a reply that was never
                // requested.
                if ("1".equals(mNode.getDeviceInfo().getIfOnLine())) {
                    refreshLayout.setRefreshing(true);
                    requestDeviceInfo();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Initial read of alarm state when the screen opens, again only for an online device.
        if ("1".equals(mNode.getDeviceInfo().getIfOnLine())) {
            requestDeviceInfo();
        }
    }

    /**
     * Copies the Node's channel list into data before building the adapter; a null list leaves
     * data empty.
     */
    private void initData() {
        deviceNativeManager = DeviceNativeManager.getInstance();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("data")) {
            mNode = (Node) intent.getSerializableExtra("data");
            List<ChannelInfoEntity> list = mNode.getDeviceInfo().getInfoEntitys();
            if (list != null) {
                data.clear();
                data.addAll(list);
            }
        }
        adapter = new ChannelListAdapter(this, data);
        channelListView.setAdapter(adapter);
        initAdapterListener();
    }

    private void initAdapterListener() {
        if (adapter != null) {
            adapter.initChannelOK(new ChannelListAdapter.ChannelNameOKListener() {
                @Override
                public void setChannelName(ChannelInfoEntity data, String channelName) {
                    editChannel = data;
                    editChannelName = channelName;
                    // An empty name is rejected with a toast, and an unchanged name closes the
                    // editor without a request. Any other name is sent to the device and applied
                    // to data only when the 200 reply arrives.
                    if (!TextUtils.isEmpty(channelName)) {
                        if (channelName.equals(data.getChannel_name())) {
                            adapter.changeChannelNameSuccess(true);
                        } else {
                            showProgressDialog();
                            DeviceControllerManager.getInstance().changeChannelName(data.getDevice_id(),
                                    String.valueOf(data.getChannel()), channelName);
                        }
                    } else {
                        ToastUtils.ToastMessage(context, getString(R.string.input_empty));
                    }
                }

                @Override
                public void channelAlarm(boolean isSellect, int i) {
                    // Toggling has no effect until the device settings have been loaded into
                    // nvrDeOnList.
                    if (ChannelListActivity.this.nvrDeOnList != null) {
                        setChannel = i;
                        // Only the entry at index i - 1 changes; for example, i = 3 sets index 2
                        // to the new state and leaves the other channels as they are.
                        for (int j = 0; j < nvrDeOnList.size(); j++) {
                            if (j == i - 1) {
                                nvrDeOnList.set(j, isSellect);
                            }
                        }
                        Map<String, Object> setDeviceParam = new HashMap<>();
                        setDeviceParam.put("motDetOn",nvrDeOnList);
                        LogUtil.e(TAG,"motDetOn=="+setDeviceParam);
                        showProgressDialog();
                        // The whole flag list is sent under "motDetOn" with the device's local
                        // credentials; data itself is not changed until the reply arrives.
                        deviceNativeManager.setDeviceSetting(mNode.getDeviceInfo().getEqupId(),
                                mNode.getDeviceInfo().getLocalUser(), mNode.getDeviceInfo().getLocalPwd(),
                                setDeviceParam, 2);
                    }
                }
            });
        }
    }

    /**
     * 请求设备配置信息
     */
    private void requestDeviceInfo() {
        // The reply arrives as the getnadevpa broadcast and is parsed in action.
        deviceNativeManager.getDeviceSetting(mNode.getDeviceInfo().getEqupId(),
                mNode.getDeviceInfo().getLocalUser(), mNode.getDeviceInfo().getLocalPwd());
    }

    @Override
    public List<String> getActions() {
        // Rename result, settings read, settings write and new session are the four broadcasts
        // action handles.
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.changeChannelNameaction");
        actions.add("com.longse.freeip.getnadevpa");
        actions.add("com.longse.freeip.setnadevpa");
        actions.add("com.longse.freeip.getsessionsuccess");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        dismissProgressDialog();
        // Every reply closes the progress dialog first; a missing result key gives -1, which
        // matches no case.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        intent.getIntExtra(action, -1);
        Bundle bundle;
        switch (result) {
            // 404 and 601 both stop the refresh spinner. When the failed call was the alarm write,
            // restoreAlarmState puts the previous flag back into nvrDeOnList.
            case 404:
                dismissProgressDialog();
                refreshLayout.setRefreshing(false);
                if ("com.longse.freeip.setnadevpa".equals(action)) {
                    restoreAlarmState();
                    ToastUtils.ToastMessage(this, getString(R.string.operateFaile));
                }else{
                    ToastUtils.ToastMessage(ChannelListActivity.this, getString(R.string.system_error));
                }
                break;
            case 601:
                dismissProgressDialog();
                if ("com.longse.freeip.setnadevpa".equals(action)) {
                    restoreAlarmState();
                }
                refreshLayout.setRefreshing(false);
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            case 200:
                // Channels are matched by channel number rather than by object. The new name is
                // then stored in data and in the Node returned to the caller, and the group device
                // list is reloaded.
                if ("com.longse.freeip.changeChannelNameaction".equals(action)) {
                    for (ChannelInfoEntity ch : data) {
                        if (ch.getChannel() == editChannel.getChannel()) {
                            ch.setChannel_name(editChannelName);
                            break;
                        }
                    }
                    adapter.changeChannelNameSuccess(true);
                    mNode.getDeviceInfo().setInfoEntitys(data);
                    GroupManager.getInstance().getGroupDevice(0, 0, 1);
                } else if (action.equals("com.longse.freeip.getnadevpa")) {
                    dismissProgressDialog();
                    refreshLayout.setRefreshing(false);
                    bundle = intent.getBundleExtra("responseDatakey");
                    if (bundle != null) {
                        String getDataInfo = bundle.getString("responseDatakey");
                        if (getDataInfo != null) {
                            deviceData = DeviceNativeInfo.parse(getDataInfo);
                            if (deviceData != null) {
                                nvrDeOnList = deviceData.getMotNVRDetOn();
                                // A list of exactly one flag is not spread over the channels;
                                // otherwise flag i goes to the channel numbered i + 1, for example
                                // index 0 to channel 1.
                                if (nvrDeOnList != null && nvrDeOnList.size() != 1) {
                                    for (int i = 0; i < nvrDeOnList.size(); i++) {
                                        for (ChannelInfoEntity channelInfoInfo : data) {
                                            if (channelInfoInfo.getChannel() - 1 == i) {
                                                channelInfoInfo.setAlarm_open(nvrDeOnList.get(i));
                                            }
                                        }
                                    }
                                    adapter.getDeviceInfoSuccess(true);
                                }
                            }
                        }
                    }
                } else if (action.equals("com.longse.freeip.getsessionsuccess")) {
                    // A new session triggers a fresh read of the device settings.
                    requestDeviceInfo();
                } else if (action.equals("com.longse.freeip.setnadevpa")) {
                    LogUtil.e("设置设备成功");
                    dismissProgressDialog();
                    bundle = intent.getBundleExtra("responseDatakey");
                    if (bundle != null) {
                        String deviceSetJson = bundle.getString("responseDatakey");
                        if (deviceSetJson != null) {
                            // The write succeeded, so the matching channel's alarm_open is flipped
                            // to agree with the flag that channelAlarm already set in nvrDeOnList.
                            for (ChannelInfoEntity channelInfoInfo : data) {
                                if (channelInfoInfo.getChannel() == setChannel) {
                                    channelInfoInfo.setAlarm_open(!channelInfoInfo.getAlarm_open());
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Undoes the change channelAlarm made to nvrDeOnList after a failed write. The entity for
     * setChannel still holds the state from before the toggle, because data is flipped only on
     * success. The bounds check skips channel numbers that fall outside the list.
     */
    private void restoreAlarmState() {
        if (nvrDeOnList == null) {
            return;
        }
        for (ChannelInfoEntity ch : data) {
            int j = ch.getChannel() - 1;
            if (ch.getChannel() == setChannel && j >= 0 && j < nvrDeOnList.size()) {
                nvrDeOnList.set(j, ch.getAlarm_open());
            }
        }
    }

    /**
     * Packs the Node into a Bundle under "node" and sets it as the RESULT_OK result; finish or the
     * back press then delivers it.
     */
    private void changeChannelData() {
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("node", mNode);
        result.putExtra(RESULT_CHANNEL_KEY, bundle);
        setResult(Activity.RESULT_OK, result);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, otherwise it
        // would not reach the caller.
        changeChannelData();
        super.onBackPressed();
    }
}
