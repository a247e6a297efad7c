/*
 * Shows the account's cloud devices in a pull-to-refresh list. onCreate builds the views, starts
 * the refresh spinner and asks DeviceCateManager for the device list. The answer is handled later
 * in action, which reads the result code and either fills the list through CloudDeviceAdapter or
 * shows the no-device panel. The canFresh text in that panel doubles as a retry button: it starts
 * disabled, only the failure branches enable it, and tapping it shows the list area again and
 * repeats the request.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.CloudDevcieBean;
import com.xc.hdscreen.manage.DeviceCateManager;
import com.xc.hdscreen.ui.adapter.CloudDeviceAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CloudDeviceActivity";
    private TitleView cloudDeviceTitle;
    private ListView cloudDeviceLv;
    /**
     * Device list from the last successful response, null until one arrives; the adapter is built
     * on this object.
     */
    private List<CloudDevcieBean> cloudDevcieIns;
    private TextView canFresh;
    private CloudDeviceAdapter cloudDeviceAdapter;
    private RelativeLayout noCloudDevice;
    private SwipeRefreshLayout refreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_device);
        initView();
        initRefresh();
        // Order matters: initRefresh needs refreshLayout from initView, and it turns the spinner
        // on before this first request goes out.
        loadCloudDevice();
    }

    private void initView() {
        cloudDeviceTitle = (TitleView) findViewById(R.id.cloud_device_title);
        cloudDeviceTitle.setTitle(R.string.cloud_device);
        cloudDeviceTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cloudDeviceLv = (ListView) findViewById(R.id.cloud_device_lv);
        canFresh = (TextView) findViewById(R.id.can_fresh);
        noCloudDevice = (RelativeLayout) findViewById(R.id.no_cloud_device);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.device_swipe_refresh);
        canFresh.setOnClickListener(this);
        // Disabled at start; only the failure branches of action enable it.
        canFresh.setEnabled(false);
    }

    private void loadCloudDevice() {

        // The result is not returned here; it is handled later in action under the
        // getCloudDeviceList action name.
        DeviceCateManager.getInstance().actionGetAllCloudDeviceList();
    }

    private void initRefresh() {
        // Sets the spinner's resting offset to 24 dp converted to pixels with the screen density,
        // e.g. 48 px at density 2.0.
        refreshLayout.setProgressViewOffset(false, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        24, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the shown rows before reloading so stale devices vanish while the
                // request runs; the null checks cover a pull before the first response has
                // arrived.
                if (cloudDevcieIns != null) {
                    cloudDevcieIns.clear();
                    if (cloudDeviceAdapter != null) {
                        cloudDeviceAdapter.notifyDataSetChanged();
                    }
                }
                loadCloudDevice();
            }
        });
        refreshLayout.setRefreshing(true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.can_fresh:
                // Brings back the list area that the empty and failure branches hide, so the
                // spinner is visible during the retry.
                refreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(true);

                loadCloudDevice();
                break;
        }

    }

    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.getCloudDeviceList");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        LogUtil.e(TAG,action);
        LogUtil.e(TAG,String.valueOf(intent.getIntExtra("com.longse.freeipresultKey", -1)));
        // A missing result key gives -1 and lands in the default case, like any code other than
        // 200 or 501.
        switch (intent.getIntExtra("com.longse.freeipresultKey", -1)) {
            case 200:
                if (action.equals("com.longse.freeip.getCloudDeviceList")) {
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if (bundle != null) {
                        LogUtil.e(TAG,"List<CloudDevcieBean>)=="+ bundle.getSerializable("responseDatakey"));
                        // The old list, still held by the current adapter, is emptied before the
                        // reference is replaced.
                        if (cloudDevcieIns!= null){
                            cloudDevcieIns.clear();
                        }

                        cloudDevcieIns =(List<CloudDevcieBean>) bundle.getSerializable("responseDatakey");
                        LogUtil.e(TAG,"List<CloudDevcieBean>)=="+bundle.getSerializable("responseDatakey"));

                        // An empty list prints as "[]", two characters, so only a printed form of
                        // four or more characters counts as having devices.
                        if (cloudDevcieIns != null && cloudDevcieIns.toString().length() > 3) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            noCloudDevice.setVisibility(View.GONE);
                            // Each successful load builds a new adapter instead of notifying the
                            // old one.
                            cloudDeviceAdapter = new CloudDeviceAdapter(this, cloudDevcieIns);
                            cloudDeviceLv.setAdapter(cloudDeviceAdapter);
                        } else {
                            refreshLayout.setVisibility(View.GONE);
                            noCloudDevice.setVisibility(View.VISIBLE);
                            canFresh.setText(R.string.none_device_open_cloud);
                            // There is nothing to retry when no device has the cloud service, so
                            // tapping the text stays off.
                            canFresh.setEnabled(false);
                        }
                    }
                    // The spinner stops even when the bundle is missing; in that case the views
                    // are left as they were.
                    refreshLayout.setRefreshing(false);
                }
                break;
            case 501:
                if (action.equals("com.longse.freeip.getCloudDeviceList")) {
                    ToastUtils.ToastMessage(this, this.getString(R.string.intent_or_web));
                    refreshLayout.setVisibility(View.GONE);
                    noCloudDevice.setVisibility(View.VISIBLE);
                    canFresh.setText(R.string.get_device_failure_can_refresh);
                    canFresh.setEnabled(true);
                    refreshLayout.setRefreshing(false);
                }
                break;
            // Unlike the 501 case, this branch runs for any action name.
            default:
                ToastUtils.ToastMessage(this, this.getString(R.string.intent_or_web));
                refreshLayout.setVisibility(View.GONE);
                noCloudDevice.setVisibility(View.VISIBLE);
                canFresh.setText(R.string.get_device_failure_can_refresh);
                canFresh.setEnabled(true);
                refreshLayout.setRefreshing(false);
                break;
        }
    }
}
