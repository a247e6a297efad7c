/*
 * Shows the event messages of one device, passed as extra device_id, in a pull-to-refresh list
 * that pages by message id. It also lets the user select and delete messages. Requests go through
 * ChatManager, and replies come back as broadcasts handled in action. isRefreshMode, set before
 * each fetch, tells action whether to replace datas or append to it. edit and cancel switch the
 * adapter's selection mode and set noRefreshOrLoad, which blocks refresh and load-more while
 * choosing. A successful group delete leaves edit mode and reloads from the first page.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.manage.ChatManager;
import com.xc.hdscreen.ui.adapter.EventGroupAdapter;
import com.xc.hdscreen.ui.views.DynamicListView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 事件消息
 */

public class EventGroupActivity extends BaseActivity implements DynamicListView.DynamicListViewListener, EventGroupAdapter.ChooseStatusListener, View.OnClickListener {

    private TitleView titleView;
    private DynamicListView listView;
    private EventGroupAdapter adapter;
    private List<EventMsg> datas = new ArrayList<>();
    /**
     * True when the pending fetch is a first-page refresh, which makes action clear datas; false
     * when it is a load-more, which appends.
     */
    private boolean isRefreshMode = true;//刷新更多
    /**
     * A single worker runs the posted tasks in the order they arrive. Its only job is to post the
     * adapter update back to the UI thread, so updates keep that order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();//只允许执行1个线程
    private String device_id;
    private LinearLayout noImgAndVideo;
    private LinearLayout imageBottomLl;
    private boolean isSelectAll = false;
    private TextView seleceAll;
    private TextView deleteBtn;
    /**
     * Replaced by the adapter's current selection each time delete is tapped.
     */
    private List<EventMsg> chooseList = new ArrayList<>();
    /**
     * Set while in edit mode; refresh and loadMore do nothing while it is true.
     */
    private boolean noRefreshOrLoad = false;

    public static void start(Context context, String device_id) {
        Intent intent = new Intent(context, EventGroupActivity.class);
        intent.putExtra("device_id", device_id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_group);
        // Clears Glide's in-memory image cache before this list starts loading pictures.
        Glide.get(this).clearMemory();
        initView();
    }

    private void initView() {
        Intent i = getIntent();
        if (i != null && i.hasExtra("device_id")) {
            device_id = i.getStringExtra("device_id");
            LogUtil.e("EventGroup-------device_id-----", device_id);
            titleView = (TitleView) findViewById(R.id.event_group_title);
            listView = (DynamicListView) findViewById(R.id.event_group_list);
            noImgAndVideo = (LinearLayout) findViewById(com.xc.hdscreen.amiko.R.id.no_img_and_video);
            imageBottomLl = (LinearLayout) findViewById(com.xc.hdscreen.amiko.R.id.image_bottom_ll);
            seleceAll = (TextView) findViewById(R.id.selece_all);
            deleteBtn = (TextView) findViewById(R.id.delete_btn);

            titleView.setTitle(getString(R.string.event_msg_title));
            titleView.setRightImg(R.drawable.icon_edit_right_3x);
            titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            titleView.setRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit();
                }
            });
            titleView.setRightTextOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancel();

                }
            });
            seleceAll.setOnClickListener(this);
            deleteBtn.setOnClickListener(this);
            listView.setOnRefreshListener(this);
            listView.setDoMoreWhenBottom(false);
            listView.setOnMoreListener(this);
            adapter = new EventGroupAdapter(this);
            adapter.setChooseStatusListener(this);
            LogUtil.e("EventGroup-------adapter-----", String.valueOf(adapter));
            listView.setAdapter(adapter);
            // Loads the first page as soon as the views are ready.
            refresh(device_id);
        } else {
            finish();
        }
    }

    /**
     * Turns on the adapter's selection mode, shows the bottom bar, replaces the edit icon with
     * Cancel text, and pauses refresh and load-more.
     */
    private void edit() {
        if (adapter != null) {
            adapter.setEditStatus(true);
            noRefreshOrLoad = true;
            imageBottomLl.setVisibility(View.VISIBLE);
            titleView.setTitleRightText(R.string.cancel);
        }
    }

    private void cancel() {
        if (adapter != null) {
            adapter.setEditStatus(false);
            noRefreshOrLoad = false;
            imageBottomLl.setVisibility(View.GONE);
            // Puts the edit icon back in place of the Cancel text set by edit.
            titleView.setRightImg(R.drawable.icon_edit_right_3x);
        }
    }


    @Override
    public void chooseStatus(int chooseNum, int count) {
        // Equal counts mean every message is chosen, so the button then offers clearing; 0 of 0
        // also counts as all.
        if (chooseNum == count) {
            seleceAll.setText(R.string.select_null);
            isSelectAll = true;
        } else {
            seleceAll.setText(R.string.select_all);
            isSelectAll = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_btn:
                chooseList = adapter.getChoose();
                LogUtil.e("selected======chooseList", String.valueOf(chooseList.size()));
                if (chooseList != null && chooseList.size() != 0) {

                    showProgressDialog();
                    List<Integer> selected = new ArrayList<>();
                    // Each chosen message's am_id is parsed as an int, and ids that fail to parse
                    // are skipped. So choosing 3 messages with one bad id sends 2.
                    for (EventMsg message : chooseList) {
                        if (message != null) {
                            try {
                                selected.add(Integer.valueOf(message.getAm_id()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    LogUtil.e("selected======sizer", String.valueOf(selected.size()));
                    //去删除
                    ChatManager.getInstace().deleteMsg(selected);
                } else {
                    ToastUtils.ToastMessage(this, getString(R.string.select_message));
                }
                
                break;
            case R.id.selece_all:
                if (adapter != null) {
                    // Only the label changes here; isSelectAll is set by chooseStatus.
                    if (!isSelectAll) {
                        seleceAll.setText(R.string.select_null);
                        adapter.chooseAll();
                    } else {
                        seleceAll.setText(R.string.select_all);
                        adapter.removeAllChoose();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests the first page by passing id 0. isRefreshMode true makes action clear datas before
     * adding the reply.
     */
    private void refresh(String device_id) {
        if (!noRefreshOrLoad) {
            isRefreshMode = true;
            showProgressDialog();
            ChatManager.getInstace().getEventMgById(0, device_id);
        }
    }

    /**
     * Pages from the am_id of the last loaded message, so a last am_id of 57 requests with 57 and
     * the reply is appended. With no data, or an id that is not numeric, it falls back to a full
     * refresh.
     */
    private void loadMore(String device_id) {
        if (!noRefreshOrLoad) {
            if (datas.size() > 0) {
                isRefreshMode = false;
                try {
                    int value = Integer.valueOf(datas.get(datas.size() - 1).getAm_id());
                    showProgressDialog();
                    ChatManager.getInstace().getEventMgById(value, device_id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    refresh(device_id);
                }

            } else {
                refresh(device_id);
            }
        }
    }

    @Override
    public boolean onRefreshOrMore(DynamicListView dynamicListView, boolean isRefresh) {
        if (isRefresh) {
            refresh(device_id);
        } else {
            loadMore(device_id);
        }
        return true;
    }

    /**
     * When an existing instance is reopened, it switches to the new device if one is given;
     * otherwise it reloads the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("device_id")) {
            device_id = intent.getStringExtra("device_id");
        }
        refresh(device_id);

    }

    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.geteventmsgbyid");
        actions.add("com.longse.freeip.deleventmsg");
        actions.add("com.longse.freeip.deleventmsggroup");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // Defaults to -1 when absent; any code other than 200 goes to the failure branch.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        LogUtil.e("EventMessage----action1----result", String.valueOf(result));
        if (result == 200) {
            LogUtil.e("EventMessage----action2----action", String.valueOf(action));
            if ("com.longse.freeip.geteventmsgbyid".equals(action)) {
                dismissProgressDialog();
                Bundle b = intent.getBundleExtra("responseDatakey");
                LogUtil.e("EventMessage----action3----b", String.valueOf(b));
                if (b != null) {
                    List<EventMsg> f = (List<EventMsg>) b.getSerializable("responseDatakey");
                    if (f != null) {
                        LogUtil.e("EventMessage----action4----isRefreshMode", String.valueOf(isRefreshMode));
                        // Refresh replaces the list, while load-more keeps the loaded items and
                        // appends the new page.
                        if (isRefreshMode) {
                            datas.clear();
                        }
                        LogUtil.e("EventMessage----action5----events", String.valueOf(f));
                        datas.addAll(f);
                        // When nothing is left after merging, the list is hidden and the
                        // placeholder shown.
                        if (datas.size() == 0) {
                            listView.setVisibility(View.GONE);
                            noImgAndVideo.setVisibility(View.VISIBLE);
                        }
                        // The update is passed to the single worker, which posts it back to the UI
                        // thread. setData and notifyDataSetChanged therefore run on the main
                        // thread after datas has changed.
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            updateView(datas);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });

                            }
                        });

                    }
                }

            } else if ("com.longse.freeip.deleventmsggroup".equals(action)) {
                // Leaving edit mode first clears noRefreshOrLoad. The first page is then requested
                // directly, setting the refresh flag itself.
                dismissProgressDialog();
                cancel();
                //重新刷新界面
                isRefreshMode = true;
                showProgressDialog();
                ChatManager.getInstace().getEventMgById(0, device_id);
            } else {
                // Reached for deleventmsg, the remaining registered action. The list is emptied,
                // then refresh reloads the first page unless edit mode is still on.
                datas.clear();
                adapter.notifyDataSetChanged();
                refresh(device_id);
            }


        } else {
            dismissProgressDialog();
            if ("com.longse.freeip.deleventmsg".equals(action)) {
                //删除时 只删除一条消息时 失败
                Toast.makeText(this, com.xc.hdscreen.amiko.R.string.del_error, Toast.LENGTH_SHORT).show();
            } else if ("com.longse.freeip.deleventmsggroup".equals(action)) {
                //删除一个或者多个消息时 失败
                if (result == 401) {
                    String msg = (String) intent.getBundleExtra("responseDatakey").getSerializable("responseDatakey");
                    LogUtil.e("action--delEventMsgGroup--", msg);
                    ToastUtils.ToastMessage(this, msg);
                } else {
                    ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
                }
            } else {
                ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
            }
        }
    }

    private void updateView(List<EventMsg> f) {
        // An empty list is not passed on, so the adapter keeps its previous items; the empty case
        // is handled by the placeholder in action.
        if (f.size() != 0) {
            adapter.setData(f);
        }
    }
}
