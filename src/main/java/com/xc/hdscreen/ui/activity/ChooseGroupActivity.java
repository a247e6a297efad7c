/*
 * Lets the user pick one device group from a list, then either binds a new device and places it in
 * that group, or, in edit-only mode, moves an existing device to the chosen group and returns that
 * group's name to the caller. Every network call runs off the UI thread and reports back through
 * one Handler, whose message codes drive the next step: a successful bind (1008) starts the group
 * assignment, and in edit mode a loaded group list starts a device fetch whose result (200)
 * preselects the device's current group. The list adapter holds the selected position, and both
 * send paths read it to pick the group id. A dialog creates new groups; on success the list
 * reloads and the group with the typed name becomes selected.
 */
package com.xc.hdscreen.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.CateItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.net.HttpInferaceFactory.postCallBack;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OnClickListener interface serves only the add-group row; the title buttons, list rows and
 * dialog buttons use their own anonymous listeners.
 */
public class ChooseGroupActivity extends BaseActivity implements OnClickListener {
    private final int TITLE_CENTER_TEXT = R.string.choose_group_s;
    private final int TITLE_RIGHT_TEXT = R.string.choose_group_send_s;
    /**
     * The adapter is built on this same list object, so the handler refreshes it with clear and
     * addAll rather than assigning a new list, which would leave the adapter showing stale data.
     */
    private List<CateItem> groupList = new ArrayList<CateItem>();
    private ListView groupListView;
    private DeviceListAdapter groupListAdapter;
    /**
     * Comes from the "deviceid" extra; both send paths do nothing when it is null or empty.
     */
    private String deviceId = "";
    private String deviceName = "";
    private RelativeLayout addNewGroupLayout;
    /**
     * Has two uses: the name typed in the dialog, matched against cateName after a reload, and in
     * edit mode the device's cateId, which case 200 writes here and matches against cateId.
     */
    private String newGroupName = "";

    private Dialog addNewGroupDialog;
    /**
     * Handler message codes; they only need to differ from each other and from the literal codes
     * 200, 1008, 7514 and 7515 handled below.
     */
    private final int ADD_GROUP_NAME_OK = 2000;
    private final int ADD_GROUP_NAME_ERROR = 404;
    private final int ADD_DEVICE_TO_GROUP_OK = 201;
    private final int ADD_DEVICE_TO_GROUP_ERROR = 405;

    private final int GET_GROUP_LIST_OK = 202;
    private final int GET_GROUP_LIST_ERROR = 406;
    private static final int DEVICEBINDERROR = 2649;
    private static final int ADD_GROUP_FAILURE = 2651;
    private static final int USERNAMEERROR = 2650;
    /**
     * Read from the "group_edit_only" extra; true sends the device through sendDevice2Group and
     * returns a result, false runs bindDevice and then sendDeviceGroup.
     */
    private boolean editGroupOnly = false;
    /**
     * Result extra key that carries the chosen group's cateName back when an edit-only move
     * succeeds.
     */
    public static final String CHANGE_GROUP_KEY = "change_group_only";
    /**
     * Written by sendDevice2Group on its worker thread before the request is sent, and read by the
     * success case, which puts it into the result intent.
     */
    private String change_groupName = "";
    private List<EqupInfo> deviceList = new ArrayList<EqupInfo>();

    /**
     * These three extras go unchanged into the bind request as local_user, local_pwd and verify.
     */
    private String deviceVerfy = "";
    private String devicepassword = "";
    private String verify = "";

    /**
     * Built on the looper of the thread that creates the activity, so callbacks from worker
     * threads post here and the list, adapter, dialogs and toasts are updated on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_GROUP_LIST_OK:
                    groupList.clear();
                    groupList.addAll((List<CateItem>) msg.obj);
                    groupListAdapter.notifyDataSetChanged();
                    // 缓存分组数据
                    StringCache.getInstance().saveBusinessDate("CateList", groupList);
                    // In edit mode the progress dialog stays up here; case 200, or the 7514 or
                    // 7515 error case, dismisses it once the device list has been handled.
                    if (editGroupOnly) {
                        // 获取所有设备列表
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                getAllDevicePost();
                            }
                        }).start();
                    } else {
                        System.out.println("11111111111111111222222222222222222222===" + groupList.size());
                        dismissProgressDialog();
                        // Selects the first group whose name equals the one just typed. For
                        // example, after creating "Office", the reloaded entry with cateName
                        // "Office" is selected. An empty name leaves the current selection
                        // unchanged.
                        for (int i = 0; i < groupList.size(); i++) {
                            if (!TextUtils.isEmpty(newGroupName)) {
                                if (newGroupName.equals(groupList.get(i).cateName)) {
                                    // 选中此项
                                    groupListAdapter.setChoosePosition(i);
                                    break;
                                }
                            }
                        }
                        groupListAdapter.notifyDataSetChanged();
                    }
                    break;
                // A new group was saved. The list is reloaded (getGroupList shows the progress
                // dialog again) and the dialog is closed; selection of the new name happens when
                // GET_GROUP_LIST_OK arrives.
                case ADD_GROUP_NAME_OK:
                    getGroupList();
                    addNewGroupDialog.dismiss();
                    // Sets both "canupdate" flags to true; commit writes them synchronously on
                    // this thread.
                    SharedPreferences sharedPreferences = getSharedPreferences("canupdate", Context.MODE_PRIVATE);
                    Editor editor = sharedPreferences.edit();
                    editor.putBoolean("can", true);
                    editor.putBoolean("candevicelist", true);
                    editor.commit();
                    break;
                case ADD_GROUP_NAME_ERROR:
                    dismissProgressDialog();
                    ToastUtils.showToast(ChooseGroupActivity.this,
                            getString(R.string.add_group_error), Toast.LENGTH_SHORT);
                    break;
                // The bind path sets the same flags and finishes without a result. The edit path
                // returns RESULT_OK with the chosen group name under CHANGE_GROUP_KEY.
                case ADD_DEVICE_TO_GROUP_OK:
                    if (!editGroupOnly) {
                        System.out.println("11111111111111111");
                        ToastUtils.showToast(ChooseGroupActivity.this,
                                getResources().getString(R.string.addsucc),
                                Toast.LENGTH_SHORT);
                        dismissProgressDialog();
                        SharedPreferences sharedPreferences2 = getSharedPreferences("canupdate", Context.MODE_PRIVATE);
                        Editor editor2 = sharedPreferences2.edit();
                        editor2.putBoolean("can", true);
                        editor2.putBoolean("candevicelist", true);
                        editor2.commit();
                        finish();
                    } else {
                        dismissProgressDialog();
                        ToastUtils.showToast(ChooseGroupActivity.this,
                                getResources().getString(R.string.addsucc),
                                Toast.LENGTH_SHORT);
                        Intent i = new Intent();
                        i.putExtra(CHANGE_GROUP_KEY, change_groupName);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }

                    break;
                case ADD_DEVICE_TO_GROUP_ERROR:
                    dismissProgressDialog();
                    ToastUtils.showToast(ChooseGroupActivity.this,
                            getResources().getString(R.string.add_group_error),
                            Toast.LENGTH_SHORT);
                    break;
                case GET_GROUP_LIST_ERROR:
                    dismissProgressDialog();
                    break;
                // Server-error toast. It is sent when a bind or device-list response has a
                // non-zero code or fails to parse, and also when the bind transport fails.
                case 7514:
                    dismissProgressDialog();
                    ToastUtils.showToast(ChooseGroupActivity.this, getResources()
                            .getString(R.string.serverWrong), Toast.LENGTH_SHORT);
                    break;
                // Connection-error toast; only a failed device-list request sends this code.
                case 7515:
                    dismissProgressDialog();
                    ToastUtils.showToast(ChooseGroupActivity.this, getResources()
                            .getString(R.string.connError), Toast.LENGTH_SHORT);
                    break;
                // Shows the server's own "msg" text from a rejected bind.
                case DEVICEBINDERROR:
                    dismissProgressDialog();
                    ToastUtils.showToast(ChooseGroupActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);

                    break;
                case USERNAMEERROR:

                    dismissProgressDialog();
                    ToastUtils.showToast(ChooseGroupActivity.this, getString(R.string.bind_usererror), Toast.LENGTH_SHORT);
                    break;
                // Shows the server's "msg" text when it refuses to create the group; parse and
                // transport failures use ADD_GROUP_NAME_ERROR instead.
                case ADD_GROUP_FAILURE:
                    dismissProgressDialog();
                    ToastUtils.showToast(ChooseGroupActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
                // Runs only in edit mode, after getAllDevicePost has cached the devices. It finds
                // the device by equpId and takes its cateId, then selects the group with that
                // cateId. The second loop has no break, so the last matching group wins. For
                // example, if device D1 has cateId "7" and group index 3 has cateId "7", index 3
                // is selected. If the device is not found, newGroupName keeps its earlier value.
                case 200:
                    // 设备列表已缓存，按设备所在分组设置选中项
                    deviceList.clear();
                    // Reads back the list that getAllDevicePost saved under "equps" just before it
                    // sent this message.
                    deviceList.addAll((List<EqupInfo>) StringCache.getInstance()
                            .getBusinessDate("equps"));
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceId.equals(deviceList.get(i).getEqupId())) {

                            newGroupName = deviceList.get(i).getCateId();
                            break;
                        }
                    }
                    for (int i = 0; i < groupList.size(); i++) {
                        if (newGroupName.equals(groupList.get(i).cateId)) {
                            // 选中此项
                            groupListAdapter.setChoosePosition(i);
                        }
                    }
                    System.out.println("12121212121212121212122");
                    groupListAdapter.notifyDataSetChanged();
                    dismissProgressDialog();
                    break;
                // The bind succeeded. The group assignment goes back onto a worker thread, and its
                // outcome returns as ADD_DEVICE_TO_GROUP_OK or ADD_DEVICE_TO_GROUP_ERROR.
                case 1008:
                    // 绑定成功后将设备加入所选分组
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            sendDeviceGroup();
                        }
                    }).start();

                    break;
            }
        }

    };

    /**
     * Called from a worker thread in edit mode with an empty parameter map. It parses every entry
     * of "data" with EqupInfo.parse and skips null objects and null results. The list is cached
     * before message 200 is sent because case 200 reads it from the cache rather than from the
     * message.
     */
    private void getAllDevicePost() {
        Map<String, String> param = new HashMap<String, String>();

        HttpInferaceFactory.getPostResponse("https://api.example/device/getAllDevices",
                param, new postCallBack() {
                    @Override
                    public void responseSuccess(String response) {
                        try {
                            JSONObject jobject = new JSONObject(response);
                            int code = jobject.getInt("code");
                            if (code == 0) {
                                JSONArray array = jobject.getJSONArray("data");
                                List<EqupInfo> list = new ArrayList<EqupInfo>();
                                JSONObject arr = null;
                                EqupInfo e = null;
                                for (int i = 0; i < array.length(); i++) {
                                    arr = array.getJSONObject(i);
                                    if (arr != null) {
                                        e = EqupInfo.parse(arr);
                                        if (e != null) {
                                            list.add(e);
                                        }
                                    }
                                }

                                StringCache.getInstance().saveBusinessDate("equps", list);
                                handler.sendEmptyMessage(200);
                            } else {
                                handler.sendEmptyMessage(7514);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(7514);
                        }
                    }

                    @Override
                    public void responseError(int errorCode) {
                        handler.sendEmptyMessage(7515);
                    }

                });
    }

    /**
     * First step of the bind path, started by the title's right button after it shows the progress
     * dialog. Code 0 leads to message 1008, which chains to sendDeviceGroup. Any other code shows
     * the server's message, and a parse or transport failure shows the server-error toast.
     */
    private void bindDevice() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String, String> param = new HashMap<String, String>();
                param.put("device_id", deviceId);
                param.put("local_user", deviceVerfy);
                param.put("local_pwd", devicepassword);
                param.put("verify", verify);
                HttpInferaceFactory.getPostResponse("https://api.example/device/bindDevice",
                        param, new postCallBack() {
                            @Override
                            public void responseSuccess(String response) {
                                try {
                                    JSONObject jobject = new JSONObject(response);
                                    int code = jobject.getInt("code");

                                    if (code == 0) {
                                        Message m = new Message();
                                        m.what = 1008;
                                        handler.sendMessage(m);
                                    } else {
                                        Message m = new Message();
                                        m.obj = jobject.getString("msg");
                                        m.what = DEVICEBINDERROR;
                                        handler.sendMessage(m);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    Message m = new Message();
                                    m.what = 7514;
                                    handler.sendMessage(m);
                                }
                            }

                            @Override
                            public void responseError(int errorCode) {
                                Message m = new Message();
                                m.what = 7514;
                                handler.sendMessage(m);
                            }

                        });
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_choose_group_layout);
        // getData must run before initView, because initView attaches the adapter that getData
        // creates.
        getData();
        initView();
    }

    @SuppressWarnings("unchecked")
    private void getData() {
        Intent i = getIntent();
        editGroupOnly = i.getBooleanExtra("group_edit_only", false);
        deviceId = i.getStringExtra("deviceid");
        deviceName = i.getStringExtra("devicename");
        // The group list can be passed in by the caller. When the "cateitemList" extra is absent
        // it is fetched from the server instead.
        groupList = (List<CateItem>) i.getExtras().getSerializable("cateitemList");
        deviceVerfy = i.getStringExtra("device_verfy");
        devicepassword = i.getStringExtra("device_password");
        verify = i.getStringExtra("verify");

        if (null != groupList) {
            groupListAdapter = new DeviceListAdapter(this, groupList);
        } else {
            groupList = new ArrayList<CateItem>();
            groupListAdapter = new DeviceListAdapter(this, groupList);
            // The fetch result is posted to the handler on this same looper and is handled only
            // after onCreate returns, so initView has already set the adapter on the list view by
            // then.
            getGroupList();
        }
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(TITLE_CENTER_TEXT);
        titleView.setTitleRightText(TITLE_RIGHT_TEXT);
        titleView.setLeftButtonOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Sending shows the progress dialog first; each success or error message from the chosen
        // path dismisses it.
        titleView.setRightTextOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgressDialog();
                // 传递设备列表修改分组
                if (editGroupOnly) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            sendDevice2Group();
                        }
                    }).start();

                } else {
                    bindDevice();
                }

            }
        });

        // 手动增加分组
        addNewGroupLayout = (RelativeLayout) findViewById(R.id.put_new_group);
        addNewGroupLayout.setOnClickListener(this);

        groupListView = (ListView) findViewById(R.id.device_list);
        if (null != groupListAdapter) {
            groupListView.setAdapter(groupListAdapter);
        }

        // The dialog is built once and reused; its text field is cleared after each accepted
        // submit.
        addNewGroupDialog = getDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.put_new_group: // 手动增加新的分组
                if (null != addNewGroupDialog) {
                    addNewGroupDialog.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 将此设备加入该分组
     */
    private void sendDeviceGroup() {

        // Reached only after a successful bind. The position check guards an out-of-range
        // selection: with an empty group list, the default position 0 is not less than 0, so an
        // error is reported instead of indexing past the end. The request also carries device_name
        // taken from the intent.
        if (null != groupListAdapter && !TextUtils.isEmpty(deviceId)) {
            if (groupListAdapter.getChoosePosition() >= groupList.size()) {
                handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                return;
            }
            String cateid = groupList.get(groupListAdapter.getChoosePosition()).cateId;
            Map<String, String> param = new HashMap<String, String>();
            param.put("device_id", deviceId);
            param.put("cate_id", cateid);
            param.put("device_name", deviceName);
            HttpInferaceFactory.getPostResponse("https://api.example/device/setDeviceNameAndType",
                    param, new postCallBack() {
                        @Override
                        public void responseSuccess(String response) {
                            try {
                                JSONObject jobject = new JSONObject(response);
                                int code = jobject.getInt("code");
                                if (code == 0) {
                                    handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_OK);
                                } else {
                                    handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                            }
                        }

                        @Override
                        public void responseError(int errorCode) {
                            handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                        }

                    });
        }
    }

    /**
     * 编辑设备列表，将组内设备修改到某一组上
     */
    private void sendDevice2Group() {

        // The edit-only move request sends just device_id and cate_id. change_groupName is
        // captured here, before the request, so the success case can return it.
        if (null != groupListAdapter && !TextUtils.isEmpty(deviceId)) {
            if (groupListAdapter.getChoosePosition() >= groupList.size()) {
                handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                return;
            }
            String cateid = groupList.get(groupListAdapter.getChoosePosition()).cateId;
            change_groupName = groupList.get(groupListAdapter.getChoosePosition()).cateName;
            Map<String, String> param = new HashMap<String, String>();
            param.put("device_id", deviceId);
            param.put("cate_id", cateid);
            HttpInferaceFactory.getPostResponse(
                    "https://api.example/deviceCate/changDeviceCate", param, new postCallBack() {
                        @Override
                        public void responseSuccess(String response) {
                            try {
                                JSONObject jobject = new JSONObject(response);
                                int code = jobject.getInt("code");
                                if (code == 0) {
                                    handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_OK);
                                } else {
                                    handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                            }
                        }

                        @Override
                        public void responseError(int errorCode) {
                            handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
                        }

                    });
        }
    }

    /**
     * The dialog has already trimmed the name and limited it to 64 characters; this method still
     * skips empty input and otherwise shows progress and posts the name as "cat_name" from a new
     * thread.
     */
    private void putNewGroup(String group_name) {
        if (null != group_name && !TextUtils.isEmpty(group_name)) {
            showProgressDialog();
            final Map<String, String> params = new HashMap<String, String>();
            params.put("cat_name", group_name);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpInferaceFactory.getPostResponse(
                            "https://api.example/deviceCate/saveFenzu", params,
                            new postCallBack() {

                                @Override
                                public void responseSuccess(String response) {
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        int code = object.getInt("code");
                                        if (code == 0) {
                                            handler.sendEmptyMessage(ADD_GROUP_NAME_OK);
                                        } else {
                                            Message m = new Message();
                                            m.what = ADD_GROUP_FAILURE;
                                            m.obj = object.getString("msg");
                                            handler.sendMessage(m);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(ADD_GROUP_NAME_ERROR);
                                    }
                                }

                                @Override
                                public void responseError(int errorCode) {
                                    handler.sendEmptyMessage(ADD_GROUP_NAME_ERROR);
                                }

                            });
                }
            }).start();
        }
    }

    /**
     * Cached child views for one list row, stored as the row's tag so a recycled row skips
     * findViewById.
     */
    private class ViewHolder {
        public RelativeLayout viewItem;
        public TextView groupName;
        public ImageView choiceImg;
    }

    private class DeviceListAdapter extends BaseAdapter {
        private Context context;
        private List<CateItem> groupList;
        /**
         * Index of the selected group. It starts at 0, so the first group is preselected, and it
         * is not checked against the list size here, which is why both send paths compare it to
         * groupList.size().
         */
        private int IMG_SHOW_POSITION = 0;

        public DeviceListAdapter(Context context, List<CateItem> list) {
            this.context = context;
            this.groupList = list;
        }

        /**
         * 更新当前选中分组的position
         */
        public void setChoosePosition(int position) {
            // Negative positions are ignored and the previous selection is kept.
            if (position >= 0) {
                IMG_SHOW_POSITION = position;
            }
        }

        /** 返回当前的选中位置 */
        public int getChoosePosition() {
            return IMG_SHOW_POSITION;
        }

        @Override
        public int getCount() {
            return groupList == null ? 0 : groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList == null ? null : groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (groupList != null) {
                final ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    view = View.inflate(context, R.layout.device_group_listview_item, null);
                    viewHolder.viewItem = (RelativeLayout) view.findViewById(R.id.item_layout);
                    viewHolder.groupName = (TextView) view.findViewById(R.id.group_name);
                    viewHolder.choiceImg = (ImageView) view.findViewById(R.id.choice_img);
                    view.setTag(viewHolder);

                    // The listener is attached once, when the row is first inflated. Because the
                    // row may later be recycled for another position, it reads the position from
                    // the tag on group_name, which is refreshed on every bind, instead of
                    // capturing position.
                    viewHolder.viewItem.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int p = (Integer) v.findViewById(R.id.group_name).getTag();
                            IMG_SHOW_POSITION = p;
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    view = convertView;
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Keeps the tag in step with the position this recycled row now shows, for the
                // click listener above.
                viewHolder.groupName.setTag(position);
                viewHolder.groupName.setText(groupList.get(position).cateName);
                // Only the row at the selected index gets the highlighted icon; every other row is
                // reset to the normal icon, so recycled rows lose a stale highlight.
                if (IMG_SHOW_POSITION == position) {
                    viewHolder.choiceImg.setImageResource(R.drawable.icon_choose_hov_3x);
                } else {
                    viewHolder.choiceImg.setImageResource(R.drawable.icon_choose_nor_3x);
                }
            }
            return view;
        }
    }

    /**
     * 获取手动分组列表
     */
    public void getGroupList() {
        // Shows progress and fetches the groups on a new thread. Missing cate_id or cate_name
        // fields become empty strings through optString. If "data" is absent, optJSONArray returns
        // null, jarray.length() throws inside the try, and GET_GROUP_LIST_ERROR is sent.
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> param = new HashMap<String, String>();
                HttpInferaceFactory.getPostResponse(
                        "https://api.example/deviceCate/getFenZuList", param,
                        new postCallBack() {
                            @Override
                            public void responseSuccess(String response) {
                                try {
                                    JSONObject jobject = new JSONObject(response);
                                    int code = jobject.getInt("code");
                                    if (code == 0) {
                                        JSONArray jarray = jobject.optJSONArray("data");
                                        List<CateItem> items = new ArrayList<CateItem>();
                                        for (int i = 0; i < jarray.length(); i++) {
                                            JSONObject object = jarray.getJSONObject(i);
                                            CateItem item = new CateItem();
                                            item.cateId = object.optString("cate_id");
                                            item.cateName = object.optString("cate_name");
                                            items.add(item);
                                        }
                                        // The parsed list travels as the message object; the
                                        // handler copies it into groupList on the handler's
                                        // thread.
                                        handler.sendMessage(handler.obtainMessage(GET_GROUP_LIST_OK, items));
                                    } else {
                                        handler.sendEmptyMessage(GET_GROUP_LIST_ERROR);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(GET_GROUP_LIST_ERROR);
                                }
                            }

                            @Override
                            public void responseError(int errorCode) {
                                handler.sendEmptyMessage(GET_GROUP_LIST_ERROR);
                            }
                        });
            }
        }).start();
    }

    /**
     * Builds the add-group dialog, with the title text, a cancel button that only closes it and a
     * confirm button that validates and submits the name.
     */
    private Dialog getDialog() {
        View v = View.inflate(this, R.layout.add_group_dialog_layout, null);
        final EditText newGroupNameEdt = (EditText) v.findViewById(R.id.dialog_edt);
        TextView cancelButton = (TextView) v.findViewById(R.id.cancel_button);
        TextView yesButton = (TextView) v.findViewById(R.id.yes_button);
        TextView dialogtop = (TextView) v.findViewById(R.id.dialog_top);
        dialogtop.setText(R.string.add_group_dialog);
        final Dialog dialog = new Dialog(this, R.style.dialog_notitle);
        dialog.setContentView(v);
        // Outside touches do not close the dialog; only the cancel button, or a successful save
        // through ADD_GROUP_NAME_OK, closes it.
        dialog.setCanceledOnTouchOutside(false);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The trimmed text is stored in newGroupName even when rejected. A 65-character
                // name shows the length toast and keeps the text for editing. A valid name is
                // submitted and the field is cleared, but the dialog stays open until the save
                // succeeds.
                newGroupName = newGroupNameEdt.getText().toString().trim();
                if (!TextUtils.isEmpty(newGroupName)) {
                    if (newGroupName.length() > 64) {
                        Toast.makeText(ChooseGroupActivity.this,
                                R.string.params_max_length, Toast.LENGTH_SHORT).show();
                        newGroupNameEdt.requestFocus();
                    } else {
                        putNewGroup(newGroupName);
                        newGroupNameEdt.setText("");
                    }
                } else {
                    Toast.makeText(
                            ChooseGroupActivity.this,
                            getResources().getString(R.string.please_input_group_name),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
        return dialog;
    }

    /**
     * Runs whichever path closes the screen, including the back button and both success finishes,
     * so the group manager reset below happens after each of them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 切换数据模型为默认的设备列表模型
        GroupManager.getInstance().getGroupDevice(0, 0, 1);
    }

}
