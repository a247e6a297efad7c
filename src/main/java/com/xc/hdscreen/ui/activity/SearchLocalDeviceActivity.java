package com.xc.hdscreen.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Devices found on the local network. Choosing one goes on to the serial bind screen, the same
 * add flow as a typed serial.
 */
public class SearchLocalDeviceActivity extends BaseActivity {

    /** The native list is read this many times, PASS_MILLIS apart, while devices answer. */
    private static final int PASSES = 6;
    private static final int PASS_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocalDevice> devices = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    private TextView emptyText;
    private boolean searching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_local_device);
        TitleView titleView = (TitleView) findViewById(R.id.search_local_title);
        titleView.setTitle(R.string.search_local_title);
        titleView.setTitleRightText(R.string.search_local_refresh);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        ListView listView = (ListView) findViewById(R.id.search_local_list);
        emptyText = (TextView) findViewById(R.id.search_local_empty);
        listView.setEmptyView(emptyText);
        adapter = new SimpleAdapter(this, rows, R.layout.item_search_local_device_row,
                new String[]{"id", "address"},
                new int[]{R.id.search_local_row_id, R.id.search_local_row_address});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SerialBindDeivceActivity.startSerialBindDeivceActivity(SearchLocalDeviceActivity.this,
                        devices.get(position).getDeviceId(), 2, "", 0, -1);
                finish();
            }
        });
        search();
    }

    private void search() {
        if (searching) {
            return;
        }
        searching = true;
        emptyText.setText(R.string.search_local_searching);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < PASSES && !isFinishing(); i++) {
                    final List<LocalDevice> found = parse(NativeMediaPlayer.JniGetLocalDevices());
                    final boolean last = i == PASSES - 1;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            show(found, last);
                        }
                    });
                    if (!last) {
                        try {
                            Thread.sleep(PASS_MILLIS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }).start();
    }

    private void show(List<LocalDevice> found, boolean last) {
        devices.clear();
        devices.addAll(found);
        rows.clear();
        for (LocalDevice d : found) {
            Map<String, String> row = new HashMap<>();
            row.put("id", d.getDeviceId());
            row.put("address", d.getDeviceIp() + ":" + d.getDevicePort());
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
        if (last) {
            searching = false;
            emptyText.setText(R.string.findnodevice);
        }
    }

    /** The native reply is {"devices":[...]}; entries LocalDevice can't read are left out. */
    private List<LocalDevice> parse(String json) {
        List<LocalDevice> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONObject(json).getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                LocalDevice d = LocalDevice.parse(array.optJSONObject(i));
                if (d != null) {
                    list.add(d);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
