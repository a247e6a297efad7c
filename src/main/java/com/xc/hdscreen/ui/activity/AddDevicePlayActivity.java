/*
 * Shows a selectable device tree for choosing what to preview or play back, and returns the chosen
 * items to the caller. onCreate reads the intent extras and builds the adapter. On a single
 * background thread it then either builds a tree from one passed-in device, or shows the current
 * user's cached list and asks GroupManager for a fresh one. The fresh list arrives as a broadcast
 * handled by action, which takes it from the StringCache business cache, replaces the shared datas
 * list and writes it to SharedPreferences for the next visit. The add button hands the adapter's
 * chosen items back through setResult.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.DeviceNode;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.ui.adapter.SimpleListViewAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDevicePlayActivity extends BaseActivity implements View.OnClickListener,
        SimpleListViewAdapter.ChooseStatusChangedListener {

    private static final String TAG = "AddDevicePlayActivity";
    private TitleView titleView ;
    private ListView device_list;
    private SimpleListViewAdapter<DeviceNode> adapter;
    /**
     * Selects the device category, which decides the adapter mode, the preference file name and
     * which GroupManager request is sent. It is set from the "responseDatakey" extra, whose
     * default -1 equals OLD_FREEIP_TAG, so a missing extra takes the free-IP request path.
     */
    public int type = 0;
    public final static int VRDEVICEE = 2;//vr设备
    public final static int VRELSEDEVICE = 3;//其他设备
    public final static int PERFECT_FREEIP_TAG = 0x000;
    public final static int OLD_FREEIP_TAG = -0x001;

    /**
     * Filled from background tasks and read by the adapter; writers lock on the list itself before
     * changing it.
     */
    private List<DeviceNode> datas = new ArrayList<DeviceNode>();
    /**
     * Items already playing, used by isPlaying when no single device was passed in.
     */
    private List<ChooseItem> playCurrent = new ArrayList<ChooseItem>();
    /**
     * Playing channel numbers for the single-device case; only read when info is set.
     */
    private List<Integer> playingChannel = new ArrayList<>();
    /**
     * A single device passed in by the caller; when set, the list shows only that device and its
     * channels and no server request is made.
     */
    private EqupInfo info;

    /**
     * 1 means the screen was opened for playback and 0 for preview, which picks the action label;
     * -1 when the extra is absent. The value is also passed on to GroupManager.
     */
    private int fromPlayBack = -1;

    private SharedPreferences sp;

    private final static String SAVE_DATA_KEY = "deviceselectordatakey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_manager_fg_layout);
        titleView = (TitleView) findViewById(R.id.title);
        device_list = (ListView) findViewById(R.id.device_list);
        TextView action = (TextView) findViewById(R.id.action_text);
        ImageView img = (ImageView) findViewById(R.id.img);
        img.setImageResource(R.drawable.icon_preview_action_3x);
        findViewById(R.id.search_layout).setOnClickListener(this);
        findViewById(R.id.add_device).setOnClickListener(this);
        titleView.setTitle(R.string.dev_manager);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getData();
        try {
            // Type 4 shares the VR adapter mode; the last constructor argument is the adapter's
            // display mode.
            if (type == VRDEVICEE || type == 4) {
                adapter = new SimpleListViewAdapter<DeviceNode>(device_list, AddDevicePlayActivity.this, datas, 0,
                        this, 4);
            } else if (type == VRELSEDEVICE) {
                adapter = new SimpleListViewAdapter<DeviceNode>(device_list, AddDevicePlayActivity.this, datas, 0,
                        this, 3);
            } else {
                adapter = new SimpleListViewAdapter<DeviceNode>(device_list, AddDevicePlayActivity.this, datas, 0,
                        this, 1);
            }
            device_list.setAdapter(adapter);
            adapter.setStartMode(893);

            // Preferences are kept in one file per type, e.g. type 2 uses
            // "2deviceselectordatakey". sp must be set here, before the task below is queued,
            // because getSharedData and saveSharedData read it.
            sp = getSharedPreferences(type + SAVE_DATA_KEY, MODE_PRIVATE);
            LogUtil.debugLog("addDevicePlayActivity##savedata file key = %s", type + SAVE_DATA_KEY);
            if(fromPlayBack == 1){
                action.setText(R.string.playback_action);
            }else if(fromPlayBack == 0){
                action.setText(R.string.preview);
            }

            // The dialog is closed once data is shown or a broadcast result arrives; if the cache
            // is empty it stays up until the server answers.
            showProgressDialog();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Returns null when not logged in, so a logged-out user with no passed device
                    // goes straight to the request below.
                    List<DeviceNode> localeData = getSharedData(type);
                    if (localeData != null || info != null) {
                        // A passed-in device wins over the cache and returns early, so no
                        // GroupManager request is sent in that case.
                        if (info != null) {
                            List<DeviceNode> nodeData = createNodeDevice(info);
                            if (nodeData != null) {
                                synchronized (datas) {
                                    datas.addAll(nodeData );
                                }
                                adapter.setData(datas);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                    }
                                });
                                return;
                            }
                        } else {
                            synchronized (datas) {
                                datas.addAll(localeData);
                            }
                        }
                        adapter.setData(datas);
                        // An empty cache leaves the dialog showing while the request below runs.
                        if (datas.size() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                        }
                    }

                    // Logged-out users get GroupManager's local data, and logged-in users get a
                    // server request chosen by type. The VR type passes 1 instead of fromPlayBack,
                    // and types not listed send nothing.
                    if (!StringCache.getInstance().getBooleanPreference("islogin")) {
                        GroupManager.getInstance().getDaodata();
                    }else {
                        if (type == OLD_FREEIP_TAG){
                            GroupManager.getInstance().getGroupDeviceFreeIp(fromPlayBack, 1);
                        }else if (type == PERFECT_FREEIP_TAG) {
                            GroupManager.getInstance().getGroupDevice(fromPlayBack, type, 1);
                        } else if (type == VRDEVICEE) {
                            GroupManager.getInstance().getGroupDevice(1, type, 1);
                        }else if (type == VRELSEDEVICE) {
                            GroupManager.getInstance().getGroupDevice(fromPlayBack, type, 1);
                        }else if (type == 4) {
                            GroupManager.getInstance().getGroupDevice(fromPlayBack, type, 1);
                        }
                    }
                }
            });

            // Runs on the UI thread right after the task is queued, so it does not wait for the
            // data.
            if (info != null) {
                adapter.setShowOnlineNum(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True when the screen shows one passed-in device rather than a group list.
     */
    @Override
    public boolean isSN() {
        return info != null;
    }

    @Override
    public void chooseStatusChanged(int chooseNum) {

    }

    /**
     * Tells the adapter whether a row is already playing. Without a passed device it walks
     * playCurrent. With one, it only looks for the row's channel in playingChannel.
     */
    @Override
    public boolean isPlaying(ChooseItem item) {
        if ( info == null ){
            if (playCurrent == null) return false;
            LogUtil.e("isPlaying==" , playCurrent.toString());
            LogUtil.e("isPlaying==item" , item.toString());
            for (int i = 0; i < playCurrent.size(); i++) {
                if (playCurrent.get(i).info.isDirect()){
                    // For a direct-connected entry, the row's server string loses its last two
                    // characters and gains the row's mode before comparing. For example, with mode
                    // 3, a string ending in "xy" ends in "3" instead.
                    String url = item.getInfo().getDeviceConnectServer();
                    // Server strings of two characters or fewer never match this way.
                    if (url != null && url.length() > 2){
                        url = url.substring(0, url.length() - 2);
                        url+=item.getMode();
                        LogUtil.e("isPlaying==item url = " , url);
                        if (url.equals(playCurrent.get(i).info.getDeviceConnectServer())){
                            return true;
                        }
                    }
                }else {
                    if (playCurrent.get(i).info.getEqupId().equals(item.info.getEqupId())) {
                        // Matching device ids with a model number below 2001 count the whole
                        // device as playing; higher models also need the same channel mode. The
                        // model string must be a decimal number, since parseInt throws otherwise.
                        if (Integer.parseInt(playCurrent.get(i).info.getEquoModle()) < 2001) {
                            return true;
                        } else {
                            if (playCurrent.get(i).mode == item.mode)
                                return true;
                        }
                    }
                }
            }
        }else {
            if (playingChannel == null)  return false;
            for (int i : playingChannel){
                if (i == item.mode){
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Builds a two-level tree from one device: a root with id 1 and parent 0, then one child per
     * channel unless the model string is "IPC". The device is marked online before the nodes are
     * built.
     */
    private List<DeviceNode> createNodeDevice(EqupInfo dev) {
        List<DeviceNode> result = new ArrayList<>();
        if (dev != null) {
            dev.setIfOnLine("1");
            DeviceNode nodeDevice = new DeviceNode();
            nodeDevice.setId(1);
            nodeDevice.setpId(0);
            nodeDevice.setLabel(dev.getDeviceName());
            dev.setCateId("0");
            dev.setCateName("");
            nodeDevice.setDeviceInfo(dev);
            nodeDevice.setIfOnLine("1");
            nodeDevice.setType(1);
            result.add(nodeDevice);
            if (!dev.getEquoModleStr().equals("IPC")){
                int mode = dev.getChannelSum();
                LogUtil.debugLog("adddevice##modesum = %d", mode);
                // A channel count of 4 gives children with ids 2 to 5, parent 1, labels suffixed 1
                // to 4 and zero-based modes 0 to 3; a count of 0 or less adds no children.
                for (int k = 1; k <= mode; k++) {
                    LogUtil.debugLog("adddevice##modesum for = %d", k);
                    DeviceNode nodeMode = new DeviceNode();
                    nodeMode.setId(k+1);
                    nodeMode.setpId(1);
                    nodeMode.setLabel(getString(R.string.device_mode_name) + k);
                    dev.setCateId("0");
                    dev.setCateName("");
                    nodeMode.setDeviceInfo(dev);
                    nodeDevice.setIfOnLine(dev.getIfOnLine());
                    nodeMode.setMode(k-1);
                    nodeMode.setType(2);
                    result.add(nodeMode);
                }
            }
        }
        return result;
    }

    /**
     * Must run before the adapter and preference file are set up, since both depend on type.
     */
    private void getData() {
        Intent i = getIntent();
        if (i != null) {
            fromPlayBack = i.getIntExtra("fromBack", -1);
            type = i.getIntExtra("responseDatakey", -1);
            Bundle d = i.getBundleExtra("deviceSelect");
            if (d != null) {
                System.out.println("item bundle is not null");
                // Replaces the empty default list; a bundle without "devicesSel" leaves
                // playCurrent null, which isPlaying treats as nothing playing.
                playCurrent = (List<ChooseItem>) d.getSerializable("devicesSel");
                info = (EqupInfo) d.getSerializable("sndevice");
                if (info != null && i.hasExtra("playings")) {
                    playingChannel = i.getIntegerArrayListExtra("playings");
                }
            }
        }
    }

    /**
     * Reads the cached tree for this type and user from the per-type preference file. It returns
     * null when logged out and an empty list when nothing is cached. It skips entries DeviceNode
     * cannot parse and stops at the first JSONException, keeping what was read so far.
     */
    private List<DeviceNode> getSharedData(int type) {
        List<DeviceNode> data = null;
        if (!StringCache.getInstance().getBooleanPreference("islogin")) {
            // not logged in: no local data
        } else {
            data = new ArrayList<>();
            // With type 2 and user "u" the key is "2usaveShareddatanode"; it must match the key
            // built in saveSharedData.
            String Key = type +  StringCache.getInstance().queryCache("user_name", "") + "saveShareddatanode";
            LogUtil.debugLog("addDevicePlayActivity##savedata get key = %s" , Key);
            String str = sp.getString(Key, "");
            LogUtil.debugLog("getsharedata key = %s , localedata = %s", Key, str);
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject object = new JSONObject(str);
                    JSONArray array = object.optJSONArray("localshareddata");
                    if (array != null) {
                        JSONObject objectdata;
                        DeviceNode nodedata;
                        for (int i = 0; i < array.length(); i++) {
                            objectdata = array.optJSONObject(i);
                            nodedata = DeviceNode.parseLocaleSharedData(objectdata);
                            if (nodedata != null) {
                                data.add(nodedata);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * Writes the list as JSON under the same per-user key that getSharedData reads; apply stores
     * it asynchronously.
     */
    private void saveSharedData(int type, List<DeviceNode> data){
        String str = data2Str(data);
        if (str == null){
            str = "";
        }
        String Key = type + StringCache.getInstance().queryCache("user_name", "") + "saveShareddatanode";
        LogUtil.debugLog("addDevicePlayActivity##savedata key = %s" , Key);
        LogUtil.e("localedata str" , str);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(Key, str);
        ed.apply();
    }

    /**
     * Wraps the nodes in an object under "localshareddata", the field getSharedData reads back.
     * Null data gives an empty string, which getSharedData treats as no cache.
     */
    private String data2Str(List<DeviceNode> data){
        if (data == null){
            return "";
        }
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        for (DeviceNode dn : data){
            array.put(dn.toJson());
        }
        try {
            object.put("localshareddata", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public List<String> getActions() {
        // The action method below handles this broadcast.
        List<String> actions = new ArrayList<String>();
        actions.add("com.longse.freeip.getdevicegroup");
        return actions;
    }


    /**
     * A single worker thread, so the cache load from onCreate and each broadcast result run in the
     * order they were queued. As a field initializer it exists before onCreate uses it.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void action(final String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // Status 200 means the list is ready in StringCache under the action name.
        if (intent.getIntExtra("com.longse.freeipresultKey", -1) ==  200) {
            if (action.equals("com.longse.freeip.getdevicegroup")) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<DeviceNode> list = (List<DeviceNode>) StringCache.getInstance()
                                .getBusinessDate("com.longse.freeip.getdevicegroup");
                        // Takes the list out of the cache so a later broadcast or screen does not
                        // reuse it.
                        StringCache.getInstance().saveBusinessDate("com.longse.freeip.getdevicegroup",null);
                        LogUtil.e(TAG, "" + list);
                        if (list != null) {
                            synchronized (datas) {
                                // The server list replaces the cached one rather than adding to
                                // it.
                                datas.clear();
                                datas.addAll(list);
                            }
                            adapter.setData(datas);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    dismissProgressDialog();
                                }
                            });

                            // Caches the list for the next visit, keyed by type and user.
                            saveSharedData(type, list);
                        }else {
                            // A null list shows an empty tree.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.setData(new ArrayList<DeviceNode>());
                                        adapter.notifyDataSetChanged();
                                        dismissProgressDialog();
                                    }
                                }
                            });
                        }
                    }
                });

            }
        } else {
            // Any other status only closes the dialog and keeps the current list.
            dismissProgressDialog();
            LogUtil.debugLog("deviceManagerfg error");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_device:
                Intent i = new Intent();
                Bundle data = new Bundle();
                List<ChooseItem> nodes = adapter.getChooseList();
                data.putSerializable("devices", (Serializable) nodes);
                i.putExtra("devices", data);
                // -1 is Activity.RESULT_OK; the chosen items go back in a bundle under "devices".
                setResult(-1 , i);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared cache entry so a result meant for this screen is not picked up by a
        // later one.
        StringCache.getInstance().saveBusinessDate("com.longse.freeip.getdevicegroup",null);
    }

}
