/*
 * Shows the event message list and pages it from the server. refresh() and loadMore() ask
 * ChatManager for events and return at once, and the answer arrives later as a broadcast handled
 * in action(). isRefreshMode is set just before each request and tells action() whether the
 * incoming page replaces datas or is appended to it. datas is the same list the adapter was built
 * on, so changing it in place and calling notifyDataSetChanged() is how the screen updates.
 * Pull-to-refresh and the more control reach refresh() and loadMore() through onRefreshOrMore(),
 * and a new intent or a successful delete also restarts from the first page.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.manage.ChatManager;
import com.xc.hdscreen.ui.adapter.EventMsgAdapter;
import com.xc.hdscreen.ui.views.DynamicListView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件记录
 */
public class EventMessageListActivity extends BaseActivity implements
        DynamicListView.DynamicListViewListener {

    private TitleView titleView;
    private DynamicListView listView;
    private LinearLayout noImgAndVideo;
    private EventMsgAdapter adapter;
    /**
     * Backing list shared with the adapter; it is only cleared or appended to in place and never
     * reassigned, so the adapter keeps seeing the current rows.
     */
    private List<EventMsg> datas = new ArrayList<>();
    /**
     * Read by action() when events arrive: true means the page replaces datas, false means it is
     * added after the existing rows.
     */
    private boolean isRefreshMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_message_list);
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.event_msg_title);
        listView = (DynamicListView) findViewById(R.id.listview);
        noImgAndVideo = (LinearLayout) findViewById(R.id.no_img_and_video);
        titleView.setTitle(getString(R.string.event_msg_title));
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnRefreshListener(this);
        listView.setDoMoreWhenBottom(false);// 设置，如果到最底下，是否自动分页，如果为true则不需要手动点击了
        listView.setOnMoreListener(this);// 设置更多的监听器
        LogUtil.e("EventMessage--------datas", String.valueOf(datas));
        adapter = new EventMsgAdapter(this, datas);
        LogUtil.e("EventMessage--------adapter", String.valueOf(adapter));
        listView.setAdapter(adapter);
        // datas is still empty here, so the placeholder stays visible until a response brings in
        // at least one event.
        if (datas.size() == 0) {
            listView.setVisibility(View.GONE);
            noImgAndVideo.setVisibility(View.VISIBLE);
        }
        refresh();
    }

    /**
     * Starts over from the first page by passing 0 to getEventMg; the progress dialog stays up
     * until action() gets a result.
     */
    private void refresh() {
        isRefreshMode = true;
        showProgressDialog();
        ChatManager.getInstace().getEventMg(0);
    }

    // 以最后一条记录的 am_id 为起点加载更多
    private void loadMore() {
        if (datas.size() > 0) {
            isRefreshMode = false;
            try {
                // For example, if the last event has am_id "120", the next request is
                // getEventMg(120). An am_id that does not parse as an int falls back to a full
                // refresh, as does an empty list. No progress dialog is shown on this path.
                int AMI_ID = Integer.valueOf(datas.get(datas.size() - 1)
                        .getAm_id());
                ChatManager.getInstace().getEventMg(AMI_ID);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                refresh();
            }
        } else {
            refresh();
        }
    }

    @Override
    public boolean onRefreshOrMore(DynamicListView paramDynamicListView,
                                   boolean isRefresh) {
        if (isRefresh) {
            refresh();
        } else {
            loadMore();
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refresh();
    }

    @Override
    public List<String> getActions() {
        List<String> list = new ArrayList<String>();
        list.add("com.longse.freeip.geteventmsg");
        list.add("com.longse.freeip.deleventmsg");
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver receiver) {
        super.action(action, intent, receiver);
        // A missing result extra reads as -1 and goes to the default branch.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        LogUtil.e("EventMessage----action1----result", String.valueOf(result));
        switch (result) {
            case 200:
                LogUtil.e("EventMessage----action2----action", String.valueOf(action));
                if ("com.longse.freeip.geteventmsg".equals(action)) {
                    dismissProgressDialog();
                    Bundle b = intent
                            .getBundleExtra("responseDatakey");
                    LogUtil.e("EventMessage----action3----b", String.valueOf(b));
                    if (b != null) {
                        List<EventMsg> events = (List<EventMsg>) b .getSerializable("responseDatakey");
                        if (events != null) {
                            LogUtil.e("EventMessage----action4----isRefreshMode", String.valueOf(isRefreshMode));
                            // In refresh mode the old rows are dropped before the new page is
                            // added; otherwise the page is appended after the current last event.
                            if (isRefreshMode) {
                                datas.clear();
                            }
                            LogUtil.e("EventMessage----action5----events", String.valueOf(events));
                            datas.addAll(events);
                            if (datas.size() != 0) {
                                listView.setVisibility(View.VISIBLE);
                                noImgAndVideo.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();
                            LogUtil.e("EventMessage----action5----datas", String.valueOf(datas));
                        }
                    }

                } else {
                    // Any other action with result 200 is a successful delete: the list is emptied
                    // and reloaded from the first page.
                    datas.clear();
                    adapter.notifyDataSetChanged();
                    refresh();
                }
                break;
            default:
                // Any non-200 result closes the dialog, but only a failed delete shows a message.
                dismissProgressDialog();
                if ("com.longse.freeip.deleventmsg".equals(action)) {
                    Toast.makeText(this, R.string.del_error, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

}
