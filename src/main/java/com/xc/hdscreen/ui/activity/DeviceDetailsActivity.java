/*
 * Shows the details of one device, taken from the Node in the launch intent, and lets the user
 * rename it, change its group, open its member and channel lists, turn motion detection on or off,
 * open the cloud pages or delete it. onCreate fills the fixed fields through openVip and
 * showContent, and showContent also sets isDeviceOn. For an online device outside category "1",
 * onResume then requests the device's settings and its bound-user list. Those answers come back
 * later as broadcasts from the list in getActions, and action uses them to update the views, the
 * cached deviceData and the motion-detection toggle. Child screens report back through
 * onActivityResult, which tells them apart by the three request-code constants.
 */
package com.xc.hdscreen.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.annotation.Node;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.DeviceNativeInfo;
import com.xc.hdscreen.bean.MemberBean;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.manage.DeviceNativeManager;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDetailsActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG="DeviceDetailsActivity";

    /**
     * Starts the screen only when both the context and the node are non-null, and otherwise does
     * nothing. The node travels as a Serializable extra under "node", which onCreate reads back.
     */
    public static void startDeviceDetailsActivity(Context ctx, Node node) {
        if (ctx != null && node != null) {
            Intent intent = new Intent(ctx, DeviceDetailsActivity.class);
            intent.putExtra("node", node);
            ctx.startActivity(intent);
        }
    }

    /**
     * These request codes tell onActivityResult which child screen is returning, so they only need
     * to differ from each other.
     */
    private final static int CHANGE_DEVICE_NAME_REQUEST = 0x90;

    private final static int CHANGE_DEVICE_GROUP_REQUEST = 0x11b;

    private final static int CHANGE_DEVICE_CHANNEL_REQUEST = 0x4bf;

    private TextView warning;

    private ImageView device_img;

    private TextView device_serial;

    private TextView device_type;
    /**
     * Motion-detection toggle. Its drawable level holds the current state, 1 for on and 0 for off,
     * and onClick reads that level to decide which value to send.
     */
    private ImageView alertCheck;

    /**
     * Set only by showContent from the node's online flag, where "1" means online. It gates the
     * requests in onResume and the motion toggle.
     */
    private boolean isDeviceOn = false;

    private ImageView device_online_status;

    private TextView device_name;

    private TextView group;

    private TextView dev_share;

    private TextView dev_channel;

    private LinearLayout cloudService;


    private LinearLayout cloudAlbum;


    private Node node;
    /**
     * Last parsed device settings. It is set from a getnadevpa response and later merged with
     * setnadevpa responses, and it stays null until the first successful read.
     */
    private DeviceNativeInfo deviceData;
    private String cateId;
    /**
     * Reused across clicks. Only the "motDetOn" key is ever put, so each send carries that one
     * entry with its value overwritten.
     */
    private Map<String, Object> setDeviceParam = new HashMap<String, Object>();
    private DeviceNativeManager deviceNativeManager;

    /**
     * Members the device is shared with. Each successful user-list broadcast replaces it, and only
     * its size is shown.
     */
    private List<MemberBean> sharedData = new ArrayList<MemberBean>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceNativeManager = DeviceNativeManager.getInstance();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("node")) {
            this.node = (Node) intent.getSerializableExtra("node");
        }
        // A missing node or device info ends the screen before any layout is set, so none of the
        // view fields are assigned in that case.
        if (node == null || node.getDeviceInfo() == null) {
            finish();
        } else {
            setContentView(R.layout.activity_device_details);
            TitleView titleview = (TitleView) this.findViewById(R.id.title);
            titleview.setTitle(R.string.device_details);
            titleview.setLeftButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            device_img = (ImageView) findViewById(R.id.device_img);
            device_serial = (TextView) findViewById(R.id.device_serial);
            device_type = (TextView) findViewById(R.id.device_type);
            device_online_status = (ImageView) findViewById(R.id.device_online_status);
            device_name = (TextView) findViewById(R.id.device_name);
            group = (TextView) findViewById(R.id.group);
            dev_share = (TextView) findViewById(R.id.dev_share);
            dev_channel = (TextView) findViewById(R.id.dev_channel);
            img_vip = (ImageView) findViewById(R.id.img_vip);
            cloudAlbum = (LinearLayout) findViewById(R.id.cloud_picture);
            cloudService = (LinearLayout) findViewById(R.id.cloud_service);
            alertCheck = (ImageView) findViewById(R.id.alert_check);
            warning = (TextView) findViewById(R.id.warning_tv);


            findViewById(R.id.device_name_layout).setOnClickListener(this);
            findViewById(R.id.group_layout).setOnClickListener(this);
            findViewById(R.id.dev_share_layout).setOnClickListener(this);
            findViewById(R.id.dev_channel_layout).setOnClickListener(this);
            findViewById(R.id.del_dev).setOnClickListener(this);
            alertCheck.setOnClickListener(this);
            cloudService.setOnClickListener(this);
            cloudAlbum.setOnClickListener(this);

            // Underlines the whole warning text from the layout, and tapping it asks for the
            // device settings again.
            String warningText = String.valueOf(warning.getText());
            SpannableString content = new SpannableString(warningText);
            content.setSpan(new UnderlineSpan(), 0, warningText.length(), 0);
            warning.setText(content);
            warning.setOnClickListener(this);

            // openVip has to run after the view lookups because it hides those views. showContent
            // sets isDeviceOn, which onResume reads right after onCreate.
            openVip();
            showContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG, "isShareDevice" + node.getDeviceInfo().getCateId());
        // Category "1" devices hide the motion-detection row entirely. Other devices, when online,
        // fetch the settings and the bound-user list again on every resume, including on return
        // from a child screen.
        if (node.getDeviceInfo().getCateId().equals("1")) {
            findViewById(R.id.alert_rl_view).setVisibility(View.GONE);
        } else {
            if (isDeviceOn) {
                requestDeviceInfo();
                String serial = node.getDeviceInfo().getEqupId();
                if (serial != null) {
                    // The dialog is closed in action, which calls dismissProgressDialog for every
                    // broadcast it receives.
                    showProgressDialog();
                    DeviceControllerManager.getInstance().getBindDeviceUserList(node.getDeviceInfo().getEqupId());
                }
            }
        }
    }

    private ImageView img_vip;

    /**
     * Category "1" or a cloud-storage flag of "0" hides the VIP badge, cloud album, cloud service
     * and separator lines. Otherwise the badge and album follow the use-cloud-storage flag, and
     * the cloud service entry stays visible. The category and both cloud flags must be non-null
     * here, since equals is called on them.
     */
    private void openVip() {
        if (node.getDeviceInfo().getCateId().equals("1") || node.getDeviceInfo().getCanUseCloudStorage().equals("0")) {
            img_vip.setVisibility(View.GONE);
            cloudAlbum.setVisibility(View.GONE);
            cloudService.setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            findViewById(R.id.line5).setVisibility(View.GONE);

        } else {
            String vip = node.getDeviceInfo().getUseCloudStorage();
            img_vip.setVisibility(vip.equals("1") ? View.VISIBLE : View.GONE);
            cloudAlbum.setVisibility(vip.equals("1") ? View.VISIBLE : View.GONE);
        }
    }

    private void showContent() {

        // Only "IPC" devices hide the channel row, and they pick one of two images by detail type,
        // with "IPC_5" getting the fish image. Any other non-null type gets the NVR image. A null
        // type leaves both the image and the type text unchanged.
        String deviceType = node.getDeviceInfo().getEquoModleStr();
        if (deviceType != null) {
            device_type.setText(deviceType);
            if ("IPC".equals(deviceType)) {
                findViewById(R.id.dev_channel_layout).setVisibility(View.GONE);
                findViewById(R.id.dev_channel_view).setVisibility(View.GONE);
                String des = node.getDeviceInfo().getDeviceDetatilType();
                if ("IPC_5".equals(des)){
                    device_img.setImageResource(R.drawable.fish_detail);
                }else{
                    device_img.setImageResource(R.drawable.ipc_detail);
                }
            } else {
                device_img.setImageResource(R.drawable.nvr_detail);
            }
        }
        // Category "1" hides the share row and the group arrow. onClick also ignores group taps
        // for this category, so the group cannot be changed here.
        cateId = node.getDeviceInfo().getCateId();
        if (cateId.equals("1")) {
            findViewById(R.id.dev_share_layout).setVisibility(View.GONE);
            findViewById(R.id.dev_share_view).setVisibility(View.GONE);
            findViewById(R.id.group_right_arrows).setVisibility(View.INVISIBLE);
        }

        String serial = node.getDeviceInfo().getEqupId();
        if (serial != null) {
            device_serial.setText(getString(R.string.serial_text_format, serial));
        }
        // A null status leaves isDeviceOn at its earlier value, which is false after creation. Any
        // value other than "1" counts as offline.
        String onlineStatus = node.getDeviceInfo().getIfOnLine();
        if (onlineStatus != null) {
            if ("1".equals(onlineStatus)) {
                isDeviceOn = true;
                device_online_status.setImageResource(R.drawable.net_add_dev_state_on_3x);
            } else {
                isDeviceOn = false;
                device_online_status.setImageResource(R.drawable.net_add_dev_state_off_3x);
            }
        }
        String deviceName = node.getDeviceInfo().getDeviceName();
        if (deviceName != null) {
            device_name.setText(deviceName);
        }
        String cateName = node.getDeviceInfo().getCateName();
        if (cateName != null) {
            group.setText(cateName);
        }
        dev_channel.setText(String.valueOf(node.getDeviceInfo().getChannelSum()));

        // The toggle stays unclickable until settings arrive; loadingDevicedata or the getnadevpa
        // handler then enables it.
        alertCheck.setClickable(false);


    }

    /**
     * Enables the toggle and sets its drawable level from motDetOn, 1 when on and 0 when off. A
     * null argument leaves the toggle as it was.
     */
    private void loadingDevicedata(DeviceNativeInfo deviceInfo) {
        if (deviceInfo != null) {
            LogUtil.e("deviceInfo==", deviceInfo.toString());
            alertCheck.setClickable(true);
            if (deviceInfo.isMotDetOn()) {
                alertCheck.setImageLevel(1);
            } else {
                alertCheck.setImageLevel(0);
            }


        }

    }

    /**
     * Only IPC devices are queried, with the device ID and the stored local user and password. The
     * answer arrives as the getnadevpa broadcast.
     */
    private void requestDeviceInfo() {
        if ("IPC".equals(node.getDeviceInfo().getEquoModleStr())) {
            deviceNativeManager.getDeviceSetting(node.getDeviceInfo().getEqupId(), node.getDeviceInfo().getLocalUser(), node.getDeviceInfo().getLocalPwd());

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_name_layout:

                if (node != null) {
                    // Opens the text-input screen filled with the current trimmed name. The result
                    // returns under CHANGE_DEVICE_NAME_REQUEST, with the new name in
                    // "input_something".
                    InputSomethingTextActivity.startInputSomethingTextActivityForResult(this, getString(R.string.change_dev_name), getString(R.string.change_dev_name_tips), device_name.getText().toString().trim(), 150, CHANGE_DEVICE_NAME_REQUEST, node.getDeviceInfo().getEqupId());

                }

                break;

            case R.id.alert_check:
                LogUtil.e("DeviceDetailsActivity==isDeviceOn", String.valueOf(isDeviceOn));
                // When the device is offline, the break leaves the switch without sending
                // anything. When it is online, control falls into the block below.
                if (!isDeviceOn) {
                    ToastUtils.ToastMessage(this, getString(R.string.device_is_off));

                    break;
                }


            {
                if (node == null || node.getDeviceInfo() == null)
                    return;
                showProgressDialog();
                LogUtil.e("DeviceDetailsActivity-----alertCheckgetLevel()", String.valueOf(alertCheck.getDrawable().getLevel()));
                // Level 1 (currently on) sends false and level 0 sends true, so each tap asks for
                // the opposite of the state shown. The icon itself changes only when the
                // setnadevpa broadcast returns the new settings.
                if (alertCheck.getDrawable().getLevel() == 1) {
                    setDeviceParam.put("motDetOn", false);
                    deviceNativeManager.setDeviceSetting(node.getDeviceInfo().getEqupId(), node.getDeviceInfo().getLocalUser(), node.getDeviceInfo().getLocalPwd(), setDeviceParam, 1);
                } else {
                    setDeviceParam.put("motDetOn", true);
                    deviceNativeManager.setDeviceSetting(node.getDeviceInfo().getEqupId(), node.getDeviceInfo().getLocalUser(), node.getDeviceInfo().getLocalPwd(), setDeviceParam, 1);

                }
            }
            break;

            case R.id.cloud_service:
                Action.startServiceActivity(this, node.getDeviceInfo());

                break;
            case R.id.cloud_picture:
                Action.startCloudVideoActivity(this, node.getDeviceInfo().getEqupId());
                break;
            case R.id.group_layout:
                // Taps are ignored for category "1" devices, matching the arrow that showContent
                // makes invisible. The chosen group comes back under "change_group_only".
                if (node != null && !cateId.equals("1")) {
                    Intent intent = new Intent(this, ChooseGroupActivity.class);
                    intent.putExtra("group_edit_only", true);
                    intent.putExtra("deviceid", node.getDeviceInfo().getEqupId());
                    intent.putExtra("devicename", node.getDeviceInfo().getDeviceName());
                    startActivityForResult(intent, CHANGE_DEVICE_GROUP_REQUEST);
                }

                break;
            case R.id.dev_share_layout:
                // Opens the member list with the device info as the "equpInfo" extra and expects
                // no result. The count shown here is refreshed by the user-list request on the
                // next resume.
                Intent intent = new Intent(this, DeviceUseMemberActivity.class);
                intent.putExtra("equpInfo", node.getDeviceInfo());
                startActivity(intent);
                break;
            case R.id.dev_channel_layout:
                if (node != null && node.getDeviceInfo() != null) {
                    ChannelListActivity.startChannelListActivity(this, node, CHANGE_DEVICE_CHANNEL_REQUEST);
                }
                break;

            case R.id.warning_tv:
                showProgressDialog();
                requestDeviceInfo();
                break;
            case R.id.del_dev:
                if (node == null || node.getDeviceInfo() == null)
                    return;
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.deleteDevice);
                // A device with cloud storage in use gets a different confirmation message.
                if ("1".equals(node.getDeviceInfo().getUseCloudStorage())) {
                    alert.setMessage(R.string.ensuredelete_isVIP);
                } else {
                    alert.setMessage(R.string.ensuredelete);
                }
                alert.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        String deviceId = node.getDeviceInfo().getEqupId();
                        if (deviceId != null) {
                            showProgressDialog();
                            // The screen stays open until the deldevice broadcast arrives. On
                            // success it refreshes the group list and finishes. On 401 it shows a
                            // toast.
                            DeviceControllerManager.getInstance().breakDeviceAction(deviceId);
                        }
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e(TAG, "requestCode==" + requestCode + ";;;resultCode==" + resultCode + ";;;data====" + data);
        // Cancelled results and results without data are ignored. Each request code reads its own
        // extra, and a rename also reloads the group device list.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == CHANGE_DEVICE_NAME_REQUEST) {
                String name = data.getStringExtra("input_something");
                if (name != null) {
                    device_name.setText(name);
                    GroupManager.getInstance().getGroupDevice(0, 0, 1);
                }
            } else if (requestCode == CHANGE_DEVICE_GROUP_REQUEST) {
                String groupStr = data.getStringExtra("change_group_only");
                if (groupStr != null) {
                    group.setText(groupStr);
                }
            } else if (requestCode == CHANGE_DEVICE_CHANNEL_REQUEST) {
                Bundle bundle = data.getBundleExtra("change_channel_name");
                if (bundle != null) {
                    // Replaces the node with the one the channel screen returned, so later reads
                    // of node use it.
                    node = (Node) bundle.getSerializable("node");
                }
            }


        }
    }


    @Override
    public List<String> getActions() {
        // Broadcast actions this screen listens for, each of which is handled in action below.
        List<String> actions = new ArrayList<String>();
        actions.add("com.longse.freeip.getbinddeviceuserlistaction");
        actions.add("com.longse.freeip.deldevice");
        actions.add("com.longse.freeip.getsessionsuccess");
        actions.add("com.longse.freeip.checkwechatorder");
        actions.add("com.longse.freeip.getnadevpa");
        actions.add("com.longse.freeip.setnadevpa");

        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // Every broadcast closes the progress dialog first, whatever its action or result.
        dismissProgressDialog();
        // Result codes: 200 means success, 404 or 401 means failure, and 601 means a system error. The
        // default of -1 falls through all three branches and does nothing.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        // The per-action code, read from an extra named after the action itself, is only logged.
        int code = intent.getIntExtra(action, -1);
        LogUtil.debugLog("devicedetails##action = %s , result = %d,code = %d", action, result, code);
        if (result == 200) {
            LogUtil.debugLog("devicedetails##action = %s , success action result = %d,code = %d", action, result, code);
            if ("com.longse.freeip.getbinddeviceuserlistaction".equals(action)) {
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                if (bundle != null) {
                    // A bundle without a list under this key makes sharedData null, and the count
                    // is then not updated.
                    sharedData = (List<MemberBean>) bundle.getSerializable("responseDatakey");
                }
                if (sharedData != null) {
                    dev_share.setText(String.valueOf(sharedData.size()));
                }
            } else if ("com.longse.freeip.deldevice".equals(action)) {
                LogUtil.debugLog("devicedetails##action = %s , del device action result = %d,code = %d", action, result, code);
                GroupManager.getInstance().getGroupDevice(0, 0, 1);
                finish();
            } else if ("com.longse.freeip.checkwechatorder".equals(action)) {
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                if (bundle != null) {
                    // Shows the VIP badge when the flag is "1" and makes it invisible rather than
                    // gone otherwise. The flag is stored on the node's device info even when it is
                    // null.
                    String useCloud = (String) bundle.getSerializable("useCloud");
                    if (useCloud != null) {
                        img_vip.setVisibility(useCloud.equals("1") ? View.VISIBLE : View.INVISIBLE);
                    }
                    node.getDeviceInfo().setUseCloudStorage(useCloud);
                }
            } else if (action.equals("com.longse.freeip.getnadevpa")) {
                dismissProgressDialog();
                Bundle responseBundle = intent.getBundleExtra("responseDatakey");
                if (responseBundle != null) {
                    String getDataInfo = responseBundle.getString("responseDatakey");
                    if (getDataInfo != null) {
                        // The parsed settings redraw the toggle. The alert row is shown only for
                        // IPC devices, and only when the raw response text contains "motDetOn".
                        deviceData = DeviceNativeInfo.parse(getDataInfo);
                        LogUtil.e(TAG, "请求设备信息" + getDataInfo);
                        loadingDevicedata(deviceData);
                        if ("IPC".equals(node.getDeviceInfo().getEquoModleStr())) {
                            if (getDataInfo.contains("motDetOn")) {
                                findViewById(R.id.alert_rl).setVisibility(View.VISIBLE);
                                alertCheck.setClickable(true);
                            }
                        }
                    }

                }
            } else if (action.equals("com.longse.freeip.getsessionsuccess")) {
                // A new session starts a fresh settings read.
                requestDeviceInfo();
            } else if (action.equals("com.longse.freeip.setnadevpa")) {
                LogUtil.e("设置设备成功");
                dismissProgressDialog();
                Bundle responseBundle = intent.getBundleExtra("responseDatakey");
                if (responseBundle != null) {
                    String deviceSetJson = responseBundle.getString("responseDatakey");
                    if (deviceSetJson != null) {
                        LogUtil.e(TAG, "deviceSetJson" + deviceSetJson);
                        LogUtil.e(TAG, "设置设备" + deviceData.toString());
                        // Merges the set response into deviceData, which an earlier getnadevpa
                        // response must already have filled, then redraws the toggle from the
                        // merged result.
                        deviceData = deviceData.parseParam(deviceSetJson);
                        loadingDevicedata(deviceData);
                    }
                }

            }

        } else if (result == 404 || result == 401) {
            LogUtil.debugLog("devicedetails##action = %s , error result = %d,code = %d", action, result, code);
            if ("com.longse.freeip.deldevice".equals(action)) {
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                if (bundle != null) {
                    // Shows the failure text from the response, and String.valueOf turns a missing
                    // entry into the text "null".
                    String fialureMsg = String.valueOf(bundle.getSerializable("responseDatakey"));
                    ToastUtils.ToastMessage(this, fialureMsg);
                }

            } else if ("com.longse.freeip.getnadevpa".equals(action)) {
                dismissProgressDialog();
                // A failed settings read keeps the IPC toggle unclickable.
                if ("IPC".equals(node.getDeviceInfo().getEquoModleStr())) {
                    alertCheck.setClickable(false);
                }
            } else if ("com.longse.freeip.setnadevpa".equals(action)) {
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.operateFaile));

            }

        } else if (result == 601) {
            ToastUtils.ToastMessage(this, getString(R.string.system_error));
        }

    }
}
