/*
 * Lists the LocalDevice entries passed in the "searchs" intent extra as rows of id and ip:port,
 * and opens LocalePlayerActivity for the tapped device.
 */
package com.xc.hdscreen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.ui.views.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices a shake search found on the local network ("searchs"). Tapping one plays it over
 * the local network.
 */
public class SearchResultActivity extends BaseActivity {

    private List<LocalDevice> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        TitleView titleView = (TitleView) findViewById(R.id.search_result_title);
        titleView.setTitle(R.string.search_result_title);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra becomes an empty list, so the loop and the click listener need no null
        // check; the list is kept in a field because the listener reads it by position later.
        devices = getIntent().getParcelableArrayListExtra("searchs");
        if (devices == null) {
            devices = new ArrayList<>();
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (LocalDevice d : devices) {
            Map<String, String> row = new HashMap<>();
            row.put("id", d.getDeviceId());
            row.put("address", d.getDeviceIp() + ":" + d.getDevicePort());
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.search_result_list);
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.item_search_result_row,
                new String[]{"id", "address"},
                new int[]{R.id.search_result_row_id, R.id.search_result_row_address}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly because rows was built from devices in the
                // same order, one row per device, and the list has no header view.
                LocalePlayerActivity.startLocalePlayerActivity(SearchResultActivity.this, devices.get(position));
            }
        });
    }
}
