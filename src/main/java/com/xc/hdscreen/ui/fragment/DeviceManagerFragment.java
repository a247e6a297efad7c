/*
 * A fragment that lists the user's device groups and lets them open add-device flows, rename or
 * delete a group, and drag entries into a new order. On creation it builds the adapter over the
 * shared datas list and then loadData fills it from a per-user JSON cache in SharedPreferences.
 * onResume and onShow ask GroupManager for fresh groups, and the answer comes back as a broadcast
 * to action(). action() copies the list held in StringCache into datas, refreshes the adapter on
 * the main thread and writes the list back to the cache. Background work runs on one single-thread
 * executor, and changes to datas are made while holding its lock.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.CateItem;
import com.xc.hdscreen.bean.DeviceNode;
import com.xc.hdscreen.manage.DeviceCateManager;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.ui.activity.AddDeviceByNetActivity;
import com.xc.hdscreen.ui.activity.DirectAddDeviceActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.QRActivity;
import com.xc.hdscreen.ui.activity.SearchLocalDeviceActivity;
import com.xc.hdscreen.ui.adapter.SimpleListViewAdapter;
import com.xc.hdscreen.ui.dialog.AddDeviceDialog;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for the add button and, as the adapter's EditGroupListener, the delGroup and
 * editGroup callbacks for group rows.
 */
public class DeviceManagerFragment extends BaseScrollitemListFragment implements View.OnClickListener,
        SimpleListViewAdapter.EditGroupListener {

    private TitleView titleView;
    private ListView device_list;
    private SimpleListViewAdapter<DeviceNode> adapter;
    /**
     * The adapter is handed this same list instance, so background tasks clear and refill it in
     * place rather than assigning a new list.
     */
    private List<DeviceNode> datas = new ArrayList<>();
    private static final String TAG = "DeviceManagerFragment";
    private AddDeviceDialog addDeviceDialog;
    /**
     * Used as the name of the preferences file; the entries inside it are keyed per user by
     * "savedevmanager" plus the cached user_name.
     */
    private static final String SAVE_DATA_KEY = "devmanagerdatakey";
    private SharedPreferences sp;
    /**
     * With one worker thread, cache loads and result copies run one after another in the order
     * they were submitted, so a later network result replaces an earlier cache load.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that adapter refreshes and progress-dialog changes made from the
     * executor happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.device_manager_fg_layout, null);
        // sp must be set before loadData runs, because getSharedData reads it on the executor
        // thread.
        sp = getActivity().getSharedPreferences(SAVE_DATA_KEY, Context.MODE_PRIVATE);
        titleView = (TitleView) v.findViewById(R.id.title);
        device_list = (ListView) v.findViewById(R.id.device_list);
        v.findViewById(R.id.search_layout).setOnClickListener(this);
        v.findViewById(R.id.add_device).setOnClickListener(this);
        ((ImageView) v.findViewById(R.id.img)).setImageResource(R.drawable.device_manager_icon_add_3x);
        titleView.setTitle(R.string.dev_manager);
        titleView.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        titleView.setRightImg(R.drawable.icon_edit_right_3x);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac = getActivity();
                if (ac != null && ac instanceof MainActivity) {
                    // A value of 2 is Configuration.ORIENTATION_LANDSCAPE; in landscape a toast is
                    // shown and the menu stays closed.
                    if (getResources().getConfiguration().orientation == 2) {
                        Toast.makeText(ac, R.string.switch_portrait, Toast.LENGTH_SHORT).show();
                    } else {
                        MainActivity main = (MainActivity) ac;
                        main.openMenu();
                    }
                }
            }
        });

        // The right image turns on edit mode and swaps itself for a cancel text; the text listener
        // below reverses both changes.
        titleView.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.setEditStatus(true);
                    titleView.setTitleRightText(R.string.cancel);
                }
            }
        });

        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.setEditStatus(false);
                    titleView.setRightImg(R.drawable.icon_edit_right_3x);
                }
            }
        });


        // If the adapter cannot be built, the exception is printed and adapter stays null;
        // loadData and the title buttons check for null and skip their work in that case.
        try {
            adapter = new SimpleListViewAdapter<DeviceNode>(device_list, getContext(), datas, 0, null,0);

            adapter.setEditGroupListener(this);
            device_list.setAdapter(adapter);
            setListView(device_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The add dialog is created once here, and onClick only shows it again later.
        createAddDeviceDialog();
        loadData();
        return v;
    }

    /**
     * Builds the rename dialog for one group and returns null when the item or its name is null. A
     * trimmed name that is empty or longer than 64 characters gets a toast and keeps the dialog
     * open. An unchanged name closes it without a request. For example, "  Home " trims to "Home",
     * and if the group is already called Home nothing is sent.
     */
    private Dialog getDialog(final CateItem cateItem){
        Dialog dialog = null;
        if(cateItem != null){
            final String cateName = cateItem.getCateName();
            if(cateName != null){
                View v = View.inflate(getActivity(), R.layout.add_group_dialog_layout,null);
                final EditText newGroupNameEdt = (EditText) v.findViewById(R.id.dialog_edt);
                newGroupNameEdt.setText(cateName);
                // Places the cursor after the current name so typing appends to it.
                newGroupNameEdt.setSelection(cateName.length());
                TextView cancelButton = (TextView) v.findViewById(R.id.cancel_button);
                TextView yesButton = (TextView) v.findViewById(R.id.yes_button);
                ((TextView)v.findViewById(R.id.dialog_top)).setText(R.string.edit_group_name);

                dialog = new Dialog(getActivity(), R.style.dialog_notitle);
                dialog.setContentView(v);
                // Only the two buttons can close the dialog, so a stray touch does not throw away
                // an edit.
                dialog.setCanceledOnTouchOutside(false);
                final Dialog dialog1 = dialog;

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog1.dismiss();
                    }
                });
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = newGroupNameEdt.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(getActivity(), R.string.group_name_is_empty, Toast.LENGTH_SHORT).show();
                            newGroupNameEdt.requestFocus();

                        } else if (name.length() > 64) {
                            Toast.makeText(getActivity(), R.string.params_max_length, Toast.LENGTH_SHORT).show();
                            newGroupNameEdt.requestFocus();
                        } else {
                            if (!name.equals(cateName)) {
                                //保存
                                showProgressDialog();
                                DeviceCateManager.getInstance().actionUpdateFenzuAction(name, cateItem.getCateId());
                            }
                            dialog1.dismiss();
                        }
                    }
                });
            }
        }
        return dialog;
    }
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e(TAG,"onResumeonResume");
        // A logged-in user gets groups from the server; otherwise GroupManager.getDaodata is used
        // instead.
        if (StringCache.getInstance().getBooleanPreference("islogin"))
            GroupManager.getInstance().getGroupDevice(0, 0, 1);
        else
            GroupManager.getInstance().getDaodata();
    }

    /**
     * Of the five entries, serial, LAN search and Wi-Fi need a login and open the login screen
     * when there is none. Shake and IP entry skip the login check. Each entry dismisses the dialog
     * only when it starts its own screen.
     */
    private void createAddDeviceDialog() {
        addDeviceDialog = new AddDeviceDialog(getContext());
        addDeviceDialog.setSerialClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringCache.getInstance().getBooleanPreference("islogin")) {
                    // 478 is the request code under which the QR screen's result returns to the
                    // activity.
                    QRActivity.startQRActivityForResult(getActivity(), 478);
                    addDeviceDialog.dismiss();
                } else
                    Action.startLoginActivity(getActivity());

            }
        });
        addDeviceDialog.setNetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringCache.getInstance().getBooleanPreference("islogin")) {
                    Intent i = new Intent(getActivity(), SearchLocalDeviceActivity.class);
                    startActivity(i);
                    addDeviceDialog.dismiss();
                } else
                    Action.startLoginActivity(getActivity());


            }
        });
        addDeviceDialog.setWifiClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringCache.getInstance().getBooleanPreference("islogin")) {
                    // One listener serves two views: the view with id ap_add selects the
                    // device-Wi-Fi mode, and any other view selects the phone-Wi-Fi mode.
                    AddDeviceByNetActivity.startConnActivity(getActivity(), v.getId() == R.id.ap_add ? AddDeviceByNetActivity.CONNECT_DEVICE_WIFI_MODE : AddDeviceByNetActivity.CONNECT_WIFI_PHONE_MODE);
                    addDeviceDialog.dismiss();
                } else
                    Action.startLoginActivity(getActivity());

            }
        });
        addDeviceDialog.setYaoyiyaoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Action.startShakeActivity(getActivity());
                addDeviceDialog.dismiss();
            }
        });

        addDeviceDialog.setIpaddressClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DirectAddDeviceActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                addDeviceDialog.dismiss();
            }
        });


    }


    @Override
    boolean offsetData(int nowInvisiblePosition, int offset) {
        return sortData(nowInvisiblePosition,offset);
    }

    private boolean sortData(int nowInvisiblePosition, int offset) {
        LogUtil.debugLog("DeviceManagerFragmentoffsetData: nowInvisiblePosition = %d , offset = %d", nowInvisiblePosition, offset);
        // Returns false when no item is under the drag (position -1) or there is no adapter.
        // Otherwise it asks the adapter to move the item from its position to position plus
        // offset, so position 3 with offset -1 moves it to 2.
        return nowInvisiblePosition != -1 && adapter != null && adapter.sortData(nowInvisiblePosition, nowInvisiblePosition + offset);
    }

    @Override
    void sortComplete() {


        boolean show = adapter.completeSort();
        if (show)
            showProgressDialog();
    }

    /**
     * Shows progress, then reads the cached list off the main thread. Progress is closed here only
     * when the cache holds at least one node; otherwise it stays until a group broadcast arrives.
     */
    private void loadData() {
        showProgressDialog();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final List<DeviceNode> list = getSharedData();
                // A null list (not logged in) or an empty one leaves datas and the adapter
                // unchanged.
                if (list != null && list.size() > 0 && adapter != null) {

                    synchronized (datas) {
                        datas.clear();
                        datas.addAll(list);
                    }
                    adapter.setData(datas);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    });
                }
            }
        });
    }

    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.getdevicegroup");
        actions.add("com.longse.freeip.updategrouporder");
        actions.add("com.longse.freeip.updategroupdeviceorder");
        actions.add("com.longse.freeip.updategroupdevicechannelorder");
        actions.add("com.longse.freeip.deletefenzuaction");
        actions.add("com.longse.freeip.updatefenzuaction");
        actions.add("com.longse.freeip.action.quitapp");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, @Nullable BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // On app quit the list is emptied without reading any result code from the intent.
        if ("com.longse.freeip.action.quitapp".equals(action)) {
            datas.clear();
            adapter.setData(datas);

        } else {

            // 200 means success; a missing extra reads as -1 and falls into the failure branch.
            int resultKey = intent.getIntExtra("com.longse.freeipresultKey", -1);
            if (resultKey == 200) {
                if (action.equals("com.longse.freeip.getdevicegroup")) {
                    LogUtil.e(TAG, "getDeviceGroupListAction");
                    // The group list is read from StringCache on the executor and copied into
                    // datas under its lock. The adapter refresh and progress dismissal are then
                    // posted to the main thread, and the same list is saved to preferences for the
                    // next cold start.
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<DeviceNode> list = (List<DeviceNode>) StringCache.getInstance().getBusinessDate("com.longse.freeip.getdevicegroup");
                            if (list != null) {
                                synchronized (datas) {
                                    datas.clear();
                                    LogUtil.e(TAG, String.valueOf(list));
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
                                saveSharedData(list);
                            } else {
                                LogUtil.e(TAG, "list==null");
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
                } else {
                    // reload the groups after any other successful change
                    GroupManager.getInstance().getGroupDevice(0, 0, 1);

                }

            } else {
                dismissProgressDialog();
                LogUtil.debugLog("deviceManagerfg error");
                // Of the handled actions, this reaches sortReSort only for the three order updates
                // (group, group device, device channel); group load, delete and rename failures
                // only close the progress dialog.
                if(!action.equals("com.longse.freeip.getdevicegroup") && !action.equals("com.longse.freeip.deletefenzuaction") &&
                        !action.equals("com.longse.freeip.updatefenzuaction") && adapter != null) {
                    adapter.sortReSort();
                }
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Only add_device has a case here, so clicks on search_layout, which also uses this
        // listener, reach the default branch.
        switch (v.getId()) {
            case R.id.add_device:
                addDeviceDialog.show();

                break;
            default:
                break;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        LogUtil.e(TAG + "==onShow", "onShow");

        // Unlike onResume, this asks for the server list without checking the login flag.
        GroupManager.getInstance().getGroupDevice(0, 0, 1);

    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void delGroup(final CateItem cateItem) {
        if(cateItem != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.deleteDevice);
            alert.setMessage(R.string.ensuredeletegroup);
            alert.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String cateId = cateItem.getCateId();
                    if(cateId != null){

                        showProgressDialog();
                        DeviceCateManager.getInstance().actionDeleteFenZuAction(cateItem);
                    }
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    @Override
    public void editGroup(final CateItem cateItem) {
        if(cateItem != null){
            // getDialog returns null for a group with no name, and then nothing is shown.
            Dialog dialog = getDialog(cateItem);
            if(dialog != null)
                dialog.show();

        }
    }

    /**
     * Returns null when the user is not logged in. Otherwise it returns a list, possibly empty,
     * parsed from {"localshareddata":[...]} stored under this user's key. Entries that parse to
     * null are skipped, and text that is not a JSON object is caught and gives an empty list.
     */
    private List<DeviceNode> getSharedData() {
        List<DeviceNode> list ;
		if (!StringCache.getInstance().getBooleanPreference("islogin")) {
			list = null;
		} else {
			// The key must match the one saveSharedData builds, or a saved list would never be
			// read back.
			String Key = "savedevmanager" + StringCache.getInstance().queryCache("user_name","");
			String str = sp.getString(Key, "");
			LogUtil.debugLog("getsharedata key = %s , localedata = %s", Key, str);
			list = new ArrayList<>();
			if(!TextUtils.isEmpty(str)){
				try {
					JSONArray array = (new JSONObject(str)).optJSONArray("localshareddata");
					if (array != null) {

						for (int i = 0; i < array.length(); i++) {
							DeviceNode node = DeviceNode.parseLocaleSharedData(array.optJSONObject(i));
							if (node != null) {
								list.add(node);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
        return list;
    }

    /**
     * Stores the list under the same per-user key that getSharedData reads. apply() writes in the
     * background, so the call does not block the executor thread.
     */
    private void saveSharedData(List<DeviceNode> data) {
        String str = data2Str(data);
        if(str == null)
            str = "";

        String Key = "savedevmanager" + StringCache.getInstance().queryCache("user_name","");
        LogUtil.debugLog("localedata key = %s , save = %s", Key, str);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(Key, str);
        ed.apply();
    }

    /**
     * A null list gives "". Otherwise each node's toJson goes into one array under
     * "localshareddata", so two nodes become {"localshareddata":[{…},{…}]}, the format
     * getSharedData parses.
     */
    private String data2Str(List<DeviceNode> data) {
        String s;
        if (data == null) {
            s = "";
        } else {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (DeviceNode dn : data) {
                array.put(dn.toJson());
            }
            try {
                json.put("localshareddata", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            s = json.toString();
        }
        return s;
    }
}
