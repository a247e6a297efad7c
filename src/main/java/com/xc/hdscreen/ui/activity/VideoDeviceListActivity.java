/*
 * Lists the saved RTSP devices from DAO as expandable groups, with their channels as children,
 * through VideoDeviceExListAdapter, which also holds the selection. A group click either expands
 * that one device or, for a device with no channels, selects it whole. A child click selects one
 * channel, and a long press on a group passes that group to the adapter. complete converts the
 * selected devices to ConnctInfo and returns them. The DAO opened in onCreate is closed in
 * onDestroy, and the adapter is rebuilt on every onResume.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.ConnctInfo;
import com.xc.hdscreen.bean.RtspDeviceInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.adapter.VideoDeviceExListAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker of the saved direct (IP/RTSP) devices and their channels for the direct page. URLs
 * already playing ("playingsD") can't be picked; the choice goes back as "direct_data", a list of
 * ConnctInfo. A long press on a device offers edit and delete.
 */
public class VideoDeviceListActivity extends BaseActivity {

    /**
     * The database is opened once for this screen, shared through getDao, and closed in onDestroy.
     */
    private DAO dao;
    private ExpandableListView listView;
    private VideoDeviceExListAdapter adapter;
    /**
     * This may be null when the extra is missing; it is passed on to the adapter as it is.
     */
    private List<String> playings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_device_list);
        dao = new DAO(this);
        playings = getIntent().getStringArrayListExtra("playingsD");
        TitleView titleView = (TitleView) findViewById(R.id.video_list_title);
        titleView.setTitle(R.string.direct_devices);
        titleView.setTitleRightText(R.string.complete);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete();
            }
        });
        listView = (ExpandableListView) findViewById(R.id.video_list_devices);
        // This view is shown in place of the list whenever the adapter has no groups.
        listView.setEmptyView(findViewById(R.id.video_list_empty));
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int group, long id) {
                // Groups that have children act as expanders, while groups without children are
                // picked directly.
                if (adapter.getChildrenCount(group) > 0) {
                    // One device open at a time, as the adapter marks one.
                    adapter.setExpanPosition(group);
                    // This is read before collapsing, because the loop below also closes this
                    // group; tapping an open group therefore leaves every group closed.
                    boolean open = parent.isGroupExpanded(group);
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        parent.collapseGroup(i);
                    }
                    if (!open) {
                        parent.expandGroup(group);
                    }
                } else {
                    // This is the same selection call as a child click, with -1 in place of a
                    // child index because this group has none.
                    adapter.setChooseItem(group, -1);
                }
                // Returning true stops the list's own expand handling, which the code above
                // replaces.
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                adapter.setChooseItem(group, child);
                return true;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The flat position counts expanded child rows too; unpacking it gives the row
                // type and the group.
                long packed = listView.getExpandableListPosition(position);
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    // Child rows return false, so their long press is left to default handling.
                    return false;
                }
                adapter.setLongPassPos(ExpandableListView.getPackedPositionGroup(packed));
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reloads after a device was edited.
        initData();
    }

    /**
     * This gives other code the database opened by this screen; it is valid only until onDestroy
     * closes it.
     */
    public DAO getDao() {
        return dao;
    }

    /** Reloads the saved devices; the choice starts empty again. */
    public void initData() {
        adapter = new VideoDeviceExListAdapter(this, dao.getRtspDevices(), playings);
        listView.setAdapter(adapter);
    }

    private void complete() {
        ArrayList<ConnctInfo> result = new ArrayList<>();
        for (RtspDeviceInfo info : adapter.getChooseDeviceList()) {
            // A device that cannot be converted gives null and is left out of the result.
            ConnctInfo c = info.toConnetcinfo();
            if (c != null) {
                result.add(c);
            }
        }
        // This is also reached when every selected device failed to convert.
        if (result.isEmpty()) {
            ToastUtils.ToastMessage(this, getString(R.string.please_select));
            return;
        }
        Intent i = new Intent();
        // The list goes in as a Serializable extra, so the caller reads it back with
        // getSerializableExtra.
        i.putExtra("direct_data", result);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The database is closed before super.onDestroy, so nothing may use getDao after this
        // point.
        dao.closeDB();
        super.onDestroy();
    }
}
