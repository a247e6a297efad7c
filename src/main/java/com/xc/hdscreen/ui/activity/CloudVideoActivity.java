/*
 * Lists the cloud recordings of one device, given by the deviceId extra, in a DynamicListView with
 * pull-to-refresh, paging and a date search. refresh asks for the first page with the marker "0".
 * loadMore asks for the page after the last loaded item's vl_id. The title's date button turns the
 * picked time into a seconds timestamp for a by-time query. Replies arrive in action, which uses
 * isRefreshMode to decide whether a page replaces or extends datas; a non-empty by-time reply
 * always replaces it. datas is one list object, changed in place and given to CloudVideoAdapter,
 * which is then only notified.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.CloudVideoBean;
import com.xc.hdscreen.manage.DeviceCateManager;
import com.xc.hdscreen.ui.adapter.CloudVideoAdapter;
import com.xc.hdscreen.ui.dialog.DownLoadPopupWindow;
import com.xc.hdscreen.ui.views.DynamicListView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.view.wheel.DateChooseWheelViewDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudVideoActivity extends BaseActivity implements DynamicListView.DynamicListViewListener {
    private static final String TAG = "CloudVideoActivity";
    private DynamicListView cloudVideoLv;
    private TextView canVideoFresh;
    private String devicId;
    private RelativeLayout noCloudVideo;
    private TitleView cloudVideoTitle;
    private Context context;
    private CloudVideoAdapter adapter;
    /**
     * Set to true by refresh and to false by loadMore before each list request; action reads it to
     * choose between clearing and appending.
     */
    private boolean isRefreshMode = true;
    /**
     * Never reassigned, so every update goes through clear and addAll on this one object, which
     * the adapter was given.
     */
    private List<CloudVideoBean> datas = new ArrayList<>();
    private DownLoadPopupWindow downLoadPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_video);
        context = this;
        initView();
        // initView has already called finish when the id is missing; returning here skips setup
        // that would use views that were never looked up.
        if (devicId == null) {
            return;
        }
        initClick();
        initRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows when this screen comes back to the front; adapter stays null until the
        // first non-empty reply.
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("deviceId")) {
            devicId = (String) intent.getSerializableExtra("deviceId");
        }
        if (devicId == null) {
            finish();
            return;
        }
        cloudVideoTitle = (TitleView) findViewById(R.id.cloud_video_title);
        cloudVideoTitle.setRightImg(R.drawable.icon_date3x);
        cloudVideoTitle.setTitle(R.string.cloud_picture);
        cloudVideoTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cloudVideoLv = (DynamicListView) findViewById(R.id.cloud_video_lv);
        canVideoFresh = (TextView) findViewById(R.id.can_video_fresh);
        noCloudVideo = (RelativeLayout) findViewById(R.id.no_cloud_video);
    }

    private void initRefresh() {
        cloudVideoLv.setOnRefreshListener(this);
        cloudVideoLv.setDoMoreWhenBottom(false);
        cloudVideoLv.setOnMoreListener(this);
        // Sends the first page request as soon as the listeners are in place.
        refresh();
    }

    private void initClick() {
        cloudVideoTitle.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateChooseWheelViewDialog startDateChooseDialog = new DateChooseWheelViewDialog(context,
                        new DateChooseWheelViewDialog.DateChooseInterface() {
                            @Override
                            public void getDateTime(String time, boolean longTimeChecked) {
                                LogUtil.e(TAG + "==time", time);
                                LogUtil.e(TAG + "==time", dataOne(time));

                                // A seconds timestamp, or null if the picked text could not be
                                // parsed.
                                String searchTime = dataOne(time);
                                // The progress dialog is closed in action when the by-time reply
                                // or its failure arrives.
                                showProgressDialog();
                                DeviceCateManager.getInstance().actionGetDevcieCloudByTime(devicId, searchTime);
                            }

                        });
                startDateChooseDialog.setDateDialogTitle(getString(R.string.search_time));
                startDateChooseDialog.showDateChooseDialog();

            }
        });
        canVideoFresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
                // Hides the empty panel while the reload runs; action shows it again if the result
                // is still empty.
                noCloudVideo.setVisibility(View.GONE);
            }
        });
    }

    private void refresh() {
        isRefreshMode = true;
        showProgressDialog();
        // The "0" marker starts from the beginning, unlike the vl_id cursor that loadMore sends.
        DeviceCateManager.getInstance().actionGetCloudVideoList(devicId, "0");
    }

    private void loadMore() {
        // With nothing loaded there is no cursor, so paging falls back to a full refresh.
        if (datas.size() > 0) {
            isRefreshMode = false;

            String loadMid = null;
            try {
                // The last loaded item's vl_id serves as the cursor for the next page.
                loadMid = datas.get(datas.size() - 1).getVl_id();
                showProgressDialog();
                DeviceCateManager.getInstance().actionGetCloudVideoList(devicId,loadMid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                refresh();

            }
        } else {
            refresh();
        }
    }
    @Override
    public boolean onRefreshOrMore(DynamicListView dynamicListView, boolean isRefresh) {
        if (isRefresh) {
            refresh();
        } else {
            loadMore();
        }

        return true;
    }

    /**
     * 　* 描述：将时间转换为时间戳（秒）
     * 　* 参数：String time   需要转换的时间，格式 yyyy-MM-dd-HH-mm
     *
     * @return String 时间戳
     */

    private String dataOne(String time) {
        // The text is parsed in the default time zone, with minute precision only.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

        Date date;
        String times = null;
        try {
            date = sdr.parse(time);
            long l = date.getTime();
            String stf = String.valueOf(l);

            // Keeps the first ten digits of the millisecond value, which equal the seconds count
            // while that value has 13 digits: 1500000000000 ms gives "1500000000". A shorter value
            // throws here, and the method then returns null.
            times = stf.substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return times;
    }

    @Override
    public void onBackPressed() {
        // While a download popup opened from the list is showing, Back cancels that download
        // instead of leaving the screen.
        if (adapter != null && adapter.mDownLoadPopupWindow != null && adapter.mDownLoadPopupWindow.isShowing()) {
            adapter.deleteVideoFile();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.getCloudVideoList");
        actions.add("com.longse.freeip.actionGetDevcieCloudByTime");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // One result code, -1 when absent, decides both actions; only 200 counts as success.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        LogUtil.e(TAG,String.valueOf(result));
        if (result == 200) {
            if ("com.longse.freeip.getCloudVideoList".equals(action)) { // 获取已获取的数据
                dismissProgressDialog();
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                LogUtil.e(TAG,"datas"+bundle);
                if (bundle != null) {
                    List<CloudVideoBean> moredatas;
                    // One page of recordings; below, its printed length is the emptiness test,
                    // where an empty list prints as "[]", two characters.
                    moredatas= (List<CloudVideoBean>) bundle.getSerializable("responseDatakey");
                    LogUtil.e(TAG,"moredatas"+moredatas);

                    assert moredatas != null;
                    // An empty page still goes through the merge below, so in refresh mode it
                    // clears the list and leads to the empty panel.
                    if (moredatas.toString().length() <= 3) {
                        ToastUtils.ToastMessage(this, this.getString(R.string.no_more_data));

                    }
                    if (datas != null) {
                        LogUtil.e(TAG, String.valueOf(isRefreshMode));
                        // A refresh replaces the list, while paging appends to it.
                        if (isRefreshMode) {
                            datas.clear();

                        }
                        datas.addAll(moredatas);
                        if (datas.toString().length() > 3) {
                            noCloudVideo.setVisibility(View.GONE);
                            canVideoFresh.setEnabled(true);
                            // The first non-empty result creates the adapter on datas; later ones
                            // only notify it, because datas is changed in place.
                            if (adapter == null) {
                                LogUtil.e(TAG,"adapter"+"==datas"+datas);
                                adapter = new CloudVideoAdapter(this, datas, cloudVideoTitle);
                                cloudVideoLv.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();

                            }
                        } else {
                            // No recordings at all: the panel shows its message and tapping it is
                            // turned off.
                            canVideoFresh.setText(getString(R.string.none_video_file));
                            noCloudVideo.setVisibility(View.VISIBLE);
                            canVideoFresh.setEnabled(false);
                        }
                    }
                }
            }else if ("com.longse.freeip.actionGetDevcieCloudByTime".equals(action)){
                dismissProgressDialog();
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                LogUtil.e(TAG,"actionGetDevcieCloudByTimedatas"+bundle);
                if (bundle != null) {
                    List<CloudVideoBean> moredatas;
                    moredatas= (List<CloudVideoBean>) bundle.getSerializable("responseDatakey");
                    LogUtil.e(TAG,"actionGetDevcieCloudByTimemoredatas"+moredatas);
                    assert moredatas != null;
                    // An empty search keeps the current list and only shows a toast.
                    if (moredatas.toString().length() <= 3) {
                        ToastUtils.ToastMessage(this, this.getString(R.string.no_record));
                    } else {
                        if (datas != null){
                            // A search result replaces all loaded pages; isRefreshMode is left at
                            // its last value.
                            datas.clear();
                            datas.addAll(moredatas);
                            if (adapter == null) {
                                adapter = new CloudVideoAdapter(this, datas, cloudVideoTitle);
                                cloudVideoLv.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }

                }
            }
        } else {
                if ("com.longse.freeip.getCloudVideoList".equals(action)) {
                    dismissProgressDialog();
                    // Compares the count of loaded recordings with 3, so the error toast shows
                    // only when three or fewer are loaded.
                    if ( datas == null || datas.size() <= 3){
                        Toast.makeText(this, R.string.system_error, Toast.LENGTH_SHORT).show();

                    }
                }else if ("com.longse.freeip.actionGetDevcieCloudByTime".equals(action)){
                    dismissProgressDialog();
                    // A failed search always shows the error toast.
                    Toast.makeText(this, R.string.system_error, Toast.LENGTH_SHORT).show();
                }


        }
    }
}
