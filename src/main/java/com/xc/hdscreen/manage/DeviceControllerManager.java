/*
 * Wraps the device-cloud HTTP calls that list, bind, rename, delete, check and share devices, plus
 * a table that maps a model number to a channel count. Each request method builds a form map and
 * passes it with a StringCallback to HTTPClient. The callback turns the JSON reply into an Action
 * broadcast on a fixed action string: usually 200 when "code" is 0, 401 for another code and 601
 * when the call or parsing fails, with any payload in a Bundle under "responseDatakey". Every
 * callback and the player-list pruning read the Context stored by init, so init must run on the
 * shared instance before replies arrive. Deleting a device also strips that device from the saved
 * player lists for window modes 1 and 2.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.bean.MemberBean;
import com.xc.hdscreen.db.DBUtils;
import com.xc.hdscreen.ui.player.PlayerConfig;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.HTTPClients;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handed out as one shared instance by getInstance. It keeps no per-request state besides the
 * Context, so several requests can be in flight at once, each with its own callback.
 */
public class DeviceControllerManager implements IManager {

    /**
     * Set by init and read by every callback and by delCache. While it is null, broadcasts get a
     * null Context and delCache throws on getSharedPreferences; inside onResponse that exception
     * is caught and becomes a 601.
     */
    private Context ctx;
    /**
     * Created lazily by getInstance. Because the field is public, code that assigns it directly
     * bypasses the lock taken in getInstance.
     */
    public static DeviceControllerManager controllerManager;
    private final static String TAG = "DeviceControllerManager";


    /**
     * Creates the instance on the first call and returns that same instance afterwards. The null
     * check and the creation both run while holding the lock of DeviceCateManager.class, so two
     * threads that both go through this method cannot each create one.
     */
    public static final DeviceControllerManager getInstance() {
        synchronized (DeviceCateManager.class) {
            if (controllerManager == null) {
                controllerManager = new DeviceControllerManager();
            }
            return controllerManager;
        }
    }

    @Override
    public void init(Context context) {
        // The context kept here is the one used for every later broadcast and SharedPreferences
        // lookup.
        this.ctx = context;
    }

    //根据设备型号判断总通道数
    public int createTotalChannel(String deviceModle) {
        // The default of 4 covers any model number outside the ranges below, e.g. "3000" or
        // "5000".
        int chann = 4;
        // The model must be a decimal integer string; null or non-numeric input throws
        // NumberFormatException to the caller. Each range is exclusive at both ends and covers a
        // block of 100 such as 2101..2200. For example, "2150" yields 8, and "4200" fails the
        // 4001..4100 test and yields 16.
        int modle = Integer.parseInt(deviceModle);
        if ((modle > 2000 && modle < 2101) || (modle > 4000 && modle < 4101)) {
            chann = 4;
        }else if ((modle > 2100 && modle < 2201) || (modle > 4100 && modle < 4201)) {
            chann = 8;
        }else if ((modle > 2200 && modle < 2301) || (modle > 4200 && modle < 4301)) {
            chann = 16;
        }else if (modle > 2300 && modle < 2401) {
            chann = 24;
        }else if ((modle > 2400 && modle < 2501) || (modle > 4400 && modle < 4501)) {
            chann = 32;
        }else if ((modle > 4500 && modle < 4601) || (modle > 4300 && modle < 4401)) {
            chann = 25;
        }else if (modle > 4600 && modle < 4701) {
            chann = 9;
        }else if (modle > 4700 && modle < 4801) {
            chann = 36;
        }else if (modle > 4800 && modle < 4901) {
            chann = 64;
        }
        return chann;
    }


    /**
     * 获取局域网内设备的方法。
     */
    public void getLocalDeviceAction() {
        // Expects a reply whose "data" array holds device objects. Entries that are null, or that
        // EqupInfo.parse turns into null, are dropped, so the broadcast list can be shorter than
        // the array or even empty.
        StringCallback postMSG = new StringCallback() {

            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    // A reply that is not JSON, that lacks an integer "code", or whose "data" is
                    // not an array on success throws here and ends in the 601 broadcast below.
                    JSONObject jobject = new JSONObject(arg0);
                    int code = jobject.getInt("code");
                    if (code == 0) {
                        JSONArray jsonArray = jobject.getJSONArray("data");
                        List<EqupInfo> list = new ArrayList<EqupInfo>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonEquip = jsonArray.getJSONObject(i);
                            if (jsonEquip != null) {
                                EqupInfo equp = EqupInfo.parse(jsonEquip);
                                if (equp != null) {
                                    list.add(equp);
                                }
                            }
                        }
                        Bundle b = new Bundle();
                        // The list is an ArrayList, which is Serializable, so the cast holds;
                        // receivers read it back under "responseDatakey".
                        b.putSerializable("responseDatakey", (Serializable) list);
                        Action.actionBroadcast(ctx, 200,
                                "com.longse.freeip.getlocaldeviceaction", b);
                    } else {
                        // A non-zero code sends 401 with no payload, unlike the rename and bind
                        // replies, which pass on the server message.
                        Action.actionBroadcast(ctx, 401,
                                "com.longse.freeip.getlocaldeviceaction");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601,
                            "com.longse.freeip.getlocaldeviceaction");
                }

            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                // A transport failure also maps to 601, so receivers cannot tell it apart from a
                // malformed reply by the status code alone.
                Action.actionBroadcast(ctx, 601,
                        "com.longse.freeip.getlocaldeviceaction");
            }
        };
        // The parameter map is empty, so this method adds no form fields to the request.
        Map<String, String> ma = new HashMap<String, String>();
        String url = "https://as.devicecloud.example/device/getLocaleDevices";
        new HTTPClient(1, url, ma, postMSG, null);
    }

    /**
     * 获取VR设备的方法。
     */
    public void getVrDeviceAction() {
        // Works like the local-device request, but logs each parsed device and reports on its own
        // action string.
        StringCallback postMSG = new StringCallback() {

            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    JSONObject jobject = new JSONObject(arg0);
                    int code = jobject.getInt("code");
                    if (code == 0) {
                        JSONArray jsonArray = jobject.getJSONArray("data");
                        List<EqupInfo> list = new ArrayList<EqupInfo>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonEquip = jsonArray.getJSONObject(i);
                            if (jsonEquip != null) {
                                EqupInfo equp = EqupInfo.parse(jsonEquip);
                                if (equp != null) {
                                    // The log text, including each device's toString, is built
                                    // before debugLog is called, so this work is done for every
                                    // element whatever the log setting.
                                    LogUtil.debugLog(TAG + "##getDeviceList parse Equpinfo = " + equp.toString() + "##size = "
                                            + jsonArray.length() + "## i = " + i);
                                    list.add(equp);
                                }
                            }
                        }
                        Bundle b = new Bundle();
                        b.putSerializable("responseDatakey", (Serializable) list);
                        Action.actionBroadcast(ctx, 200,
                                "com.longse.freeip.getvrdeviceaction", b);
                    } else {
                        Action.actionBroadcast(ctx, 401,
                                "com.longse.freeip.getvrdeviceaction");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601,
                            "com.longse.freeip.getvrdeviceaction");
                }

            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601,
                        "com.longse.freeip.getvrdeviceaction");
            }
        };
        Map<String, String> ma = new HashMap<String, String>();
        String url = "https://as.devicecloud.example/device/getVrDevices";
        new HTTPClient(1, url, ma, postMSG, null);
    }

    /**
     * 获取所有设备的方法。
     */
    public void getAllDevicesAction() {

        StringCallback postMSG = new StringCallback() {

            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    JSONObject jobject = new JSONObject(arg0);
                    int code = jobject.getInt("code");
                    if (code == 0) {
                        JSONArray jsonArray = jobject.getJSONArray("data");
                        // The raw "data" array text is cached under "saveDevice" before parsing.
                        // The cache is therefore refreshed even when a later element fails to
                        // parse and the broadcast turns into 601.
                        StringCache.getInstance().addCache("saveDevice", String.valueOf(jsonArray));
                        List<EqupInfo> list = new ArrayList<EqupInfo>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonEquip = jsonArray.getJSONObject(i);
                            if (jsonEquip != null) {
                                EqupInfo equp = EqupInfo.parse(jsonEquip);
                                if (equp != null) {
                                    LogUtil.debugLog(TAG + "##getDeviceList parse Equpinfo = " + equp.toString() + "##size = "
                                            + jsonArray.length() + "## i = " + i);
                                    list.add(equp);
                                }
                            }
                        }
                        Bundle b = new Bundle();
                        b.putSerializable("responseDatakey", (Serializable) list);
                        Action.actionBroadcast(ctx, 200,
                                "com.longse.freeip.getalldeviceaction", b);
                        // This line is only logged after the success broadcast returns.
                        LogUtil.debugLog(TAG + "##getDeviceList response parse ok");
                    } else {
                        Action.actionBroadcast(ctx, 401,
                                "com.longse.freeip.getalldeviceaction");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601,
                            "com.longse.freeip.getalldeviceaction");
                }

            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601,
                        "com.longse.freeip.getalldeviceaction");
            }
        };
        Map<String, String> ma = new HashMap<String, String>();
        String url = "https://as.devicecloud.example/device/getAllDevices";
        new HTTPClient(1, url, ma, postMSG, null);
    }


    //重命名
    public void setDeviceNameAction(final String deviceId, String deviceName) {
        Map<String, String> ma = new HashMap<String, String>();
        // The name is sent as given, and the reply carries no name back, so receivers must keep
        // the value they asked for.
        ma.put("device_id", deviceId);
        ma.put("device_name", deviceName);

        String url = "https://as.devicecloud.example/device/setDeviceName";

        // On a non-zero code the server "msg" text is passed under "responseDatakey". If "msg" is
        // missing, getString throws and the result becomes 601 instead of 401.
        StringCallback setDeviceMSG = new StringCallback() {

            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    JSONObject jobject = new JSONObject(arg0);
                    int code = jobject.getInt("code");

                    if (code == 0) {
                        Action.actionBroadcast(ctx, 200,
                                "com.longse.freeip.setdevice");
                    } else {
                        String msg = jobject.getString("msg");
                        Bundle b = new Bundle();
                        b.putSerializable("responseDatakey", msg);
                        Action.actionBroadcast(ctx, 401, "com.longse.freeip.setdevice", b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.setdevice");
                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.setdevice");
            }
        };
        new HTTPClient(1, url, ma, setDeviceMSG, null);


    }

    //删除
    public void breakDeviceAction(final String deviceId) {
        // Uses optInt, so a reply without "code" reads as 0 and is treated as a successful delete.
        StringCallback setDeviceMSG = new StringCallback() {

            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    JSONObject jobject = new JSONObject(arg0);
                    int code = jobject.optInt("code");
                    if (code == 0) {
                        Bundle b = new Bundle();
                        // The deleted device id is sent back so receivers can drop it from their
                        // own lists.
                        b.putString("responseDatakey", deviceId);

                        //删除设备后、清除保存的播放列表信息。
                        delCache(deviceId, 1);
                        // Pruning runs for window modes 1 and 2 before the success broadcast, so
                        // listeners already see the saved player lists without this device.
                        delCache(deviceId, 2);

                        Action.actionBroadcast(ctx, 200,
                                "com.longse.freeip.deldevice", b);
                    } else {
                        // optString gives an empty string when "msg" is absent, so this path never
                        // throws.
                        String msg = jobject.optString("msg");
                        Bundle b = new Bundle();
                        b.putSerializable("responseDatakey", msg);
                        Action.actionBroadcast(ctx, 401, "com.longse.freeip.deldevice", b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.deldevice");
                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.deldevice");
            }
        };
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);
        // The request carries only the device id; the local cleanup waits for a zero code in the
        // reply.
        String url = "https://as.devicecloud.example/device/breakDevice";
        new HTTPClient(1, url, ma, setDeviceMSG, null);
    }

    /**
     * 删除该设备保存的播放列表信息。
     */
    private void delCache(final String deviceId, final int mWindowMode) {
        // A null or empty id does nothing, so neither the database cache nor the preferences are
        // touched.
        if (!TextUtils.isEmpty(deviceId)) {

            /** 删除这台设备的缓存的解绑后产生的子设备信息 */
            DBUtils.getInstance().deleteDeviceCacheUnbind(deviceId);

            //播放列表信息。
            SharedPreferences sp = ctx.getSharedPreferences("playerlistsavekey" + mWindowMode + StringCache.getInstance().
                    queryCache("user_name", ""), Context.MODE_PRIVATE);
            // The preferences file name joins the fixed prefix, the window mode and the current
            // user name from StringCache; mode 2 with user u1 gives "playerlistsavekey2u1". The
            // list JSON sits under the key "playerlistsavekey" in that file, and an empty value
            // means there is nothing to prune.
            String data = sp.getString("playerlistsavekey", "");
            if (!TextUtils.isEmpty(data)) {
                // The rebuilt map is keyed by each entry's "mapKey", so a later entry with the
                // same key replaces an earlier one.
                Map<Integer, PlayerConfig> result = new HashMap<Integer, PlayerConfig>();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json != null) {
                        JSONArray arr = json.optJSONArray("playerlist");
                        // A stored object without a "playerlist" array returns early and leaves
                        // the preferences untouched.
                        if (arr == null) {
                            return;
                        }
                        int arrLength = arr.length();
                        LogUtil.debugLog("PlayerConfig##parase arrLength = %d", arrLength);
                        int key = 0;
                        PlayerConfig pc = null;
                        for (int i = 0; i < arrLength; i++) {
                            JSONObject js = arr.optJSONObject(i);
                            if (js != null) {
                                // The key is read before the device test, but the continue below
                                // skips the put, so entries for the deleted device never reach the
                                // map.
                                key = js.optInt("mapKey");
                                if (deviceId.equals(js.optString("deviceId"))) {
                                    //删除
                                    continue;
                                } else {
                                    // Every field comes from an opt getter, so a missing field
                                    // becomes 0, false or an empty string rather than an error.
                                    pc = new PlayerConfig(js.optInt("tMode"), js.optInt("mode"),
                                            js.optString("deviceId"), js.optInt("maxChannel"),
                                            js.optString("userName"), js.optString("privateName"),
                                            js.optString("privatePWD"), js.optString("privateServer"),
                                            js.optInt("privatePort"),
                                            js.optString("deviceName"), js.optString("local_user"), js.optString("local_pwd")
                                            , js.optString("sys_version"));
                                    pc.setDirect(js.optBoolean("isdirect"));
                                    pc.setTypeString(js.optString("typestring"));
                                    pc.setUrl(js.optString("url"));
                                    pc.setStream(js.optInt("stream"));
                                    pc.setChannel(js.optInt("channel"));
                                    pc.setChannelName(js.optString("channelName"));
                                }
                            }
                            if (pc != null) {
                                result.put(key, pc);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error partway through keeps the entries gathered so far, and that
                    // partial map is still written back below.
                    e.printStackTrace();
                }
                // Even when every entry was removed, the result is the non-empty text
                // {"playerlist": []}, so the file is rewritten with an empty list.
                String string = playerList2String(result);
                if (!TextUtils.isEmpty(string)) {
                    SharedPreferences se = ctx.getSharedPreferences("playerlistsavekey" + mWindowMode + StringCache.getInstance().
                            queryCache("user_name", ""), Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = se.edit();
                    edit.putString("playerlistsavekey", string);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Serialises the map back into the same {"playerlist": [...]} shape that delCache reads, with
     * each element produced by PlayerConfig.createJSONStr from its map key. Entry order follows
     * HashMap iteration, not the original array order.
     */
    private String playerList2String(Map<Integer, PlayerConfig> c) {
        String result = "";
        // A null map gives an empty string, which delCache treats as nothing to write.
        if (c == null) {
            return result;
        }
        String startStr = "{\"playerlist\": [";
        String endStr = "]}";
        StringBuilder re = new StringBuilder();
        re.append(startStr);
        int jj = 0;
        Iterator<Map.Entry<Integer, PlayerConfig>> iterator = c.entrySet().iterator();
        while (iterator.hasNext()) {
            jj++;
            Map.Entry<Integer, PlayerConfig> next = iterator.next();
            PlayerConfig value = next.getValue();
            re.append(value.createJSONStr(next.getKey()));
            // The counter puts commas between elements only. With three entries, commas follow the
            // first and the second, and none follows the last.
            if (jj < c.size()) {
                re.append(",");
            }
        }
        re.append(endStr);
        LogUtil.debugLog("DeviceControllerManager##playerList2String result = %s", re.toString());
        return re.toString();
    }

    // 绑定
    public void bindDeviceAction(String deviceId, String deviceVerfy, String devicepassword, String verify) {

        // The reply text is logged as it arrives. On a non-zero code the server message goes out
        // with 401 under "responseDatakey"; a missing "msg" turns that into 601.
        StringCallback loginMSG = new StringCallback() {

            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    LogUtil.e("bindDeviceAction==arg0", arg0);
                    JSONObject jobject = new JSONObject(arg0);
                    int code = jobject.getInt("code");
                    if (code == 0) {

                        Action.actionBroadcast(ctx, 200,
                                "com.longse.freeip.binddeviceaction");
                    } else {
                        String msg = jobject.getString("msg");
                        LogUtil.e("bindDeviceAction==arg0", msg);
                        Bundle b = new Bundle();
                        b.putString("responseDatakey", msg);
                        Action.actionBroadcast(ctx, 401, "com.longse.freeip.binddeviceaction", b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.binddeviceaction");
                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.binddeviceaction");
            }
        };
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);
        // deviceVerfy fills the local_user field and devicepassword fills local_pwd; verify is
        // sent unchanged alongside the id.
        ma.put("local_user", deviceVerfy);
        ma.put("local_pwd", devicepassword);
        ma.put("verify", verify);
        String url = "https://as.devicecloud.example/device/bindDevice";

        new HTTPClient(1, url, ma, loginMSG, null);
    }

    public void setDeviceNameAndTypeAction(String deviceId, String cateid, String deviceName) {
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);
        ma.put("cate_id", cateid);
        ma.put("device_name", deviceName);

        // Sends the id, category id and name. Both failure paths carry no payload, so receivers
        // only get the status code.
        StringCallback okhttpListener = new StringCallback() {
            @Override
            public void onResponse(String response, int arg1) {
                try {
                    JSONObject jobject = new JSONObject(response);
                    int code = jobject.getInt("code");
                    if (code == 0) {
                        Action.actionBroadcast(ctx, 200, "com.longse.freeip.setdevicenameandtypeaction");
                    } else {
                        Action.actionBroadcast(ctx, 401, "com.longse.freeip.setdevicenameandtypeaction");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.setdevicenameandtypeaction");
                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.setdevicenameandtypeaction");
            }
        };

        String url = "https://as.devicecloud.example/device/setDeviceNameAndType";
        new HTTPClient(1, url, ma, okhttpListener, null);
    }

    //检验设备是否可以添加
    public void changedAccountAction(String deviceId, String localUser, String localPwd) {
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);
        ma.put("local_user", localUser);
        ma.put("local_pwd", localPwd);
        // A non-zero code is broadcast as 601 together with the server message, so on this action
        // 601 can carry a payload and 401 is never sent.
        StringCallback changedAccountMSG = new StringCallback() {
            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    JSONObject json = new JSONObject(arg0);
                    if (json != null) {
                        // optInt makes a missing "code" count as success. Only JSONException is
                        // caught here, and the null check cannot fail because the JSONObject
                        // constructor either returns an object or throws.
                        int code = json.optInt("code");
                        if (code == 0) {
                            Action.actionBroadcast(ctx, 200,
                                    "com.longse.freeip.changeaccountaction");
                        } else {
                            String msg = json.getString("msg");
                            Bundle b = new Bundle();
                            b.putString("responseDatakey", msg);
                            Action.actionBroadcast(ctx, 601, "com.longse.freeip.changeaccountaction", b);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.changeaccountaction");

                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.changeaccountaction");

            }
        };
        String url = "https://as.devicecloud.example/device/checkDeviceLocalUserPwd";
        new HTTPClient(1, url, ma, changedAccountMSG, null);
    }

    public void getBindDeviceUserList(String deviceId) {

        // Broadcasts the users bound to the device as a list of MemberBean. Entries that are null,
        // or that MemberBean.parse turns into null, are dropped, and an empty list still counts as
        // 200.
        StringCallback changedAccountMSG = new StringCallback() {

            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    LogUtil.e("getBindDeviceUserList", arg0);
                    JSONObject jobject = new JSONObject(arg0);
                    int code = jobject.getInt("code");
                    if (code == 0) {
                        JSONArray jsonArray = jobject.getJSONArray("data");
                        List<MemberBean> list = new ArrayList<MemberBean>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonBean = jsonArray.getJSONObject(j);
                            if (jsonBean != null) {
                                MemberBean child = MemberBean.parse(jsonBean);
                                if (child != null) {
                                    list.add(child);
                                }
                            }

                        }
                        Bundle b = new Bundle();
                        b.putSerializable("responseDatakey", (Serializable) list);
                        Action.actionBroadcast(ctx, 200,
                                "com.longse.freeip.getbinddeviceuserlistaction", b);
                    } else {
                        // A missing "msg" throws here and turns the 401 into a 601.
                        String msg = jobject.getString("msg");
                        Bundle b = new Bundle();
                        b.putSerializable("responseDatakey", msg);
                        Action.actionBroadcast(ctx, 401,
                                "com.longse.freeip.getbinddeviceuserlistaction", b);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("getBindDeviceUserList", "actionResponseError");
                    Action.actionBroadcast(ctx, 601,
                            "com.longse.freeip.getbinddeviceuserlistaction");
                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                LogUtil.e("getBindDeviceUserList", "onError");
                Action.actionBroadcast(ctx, 601,
                        "com.longse.freeip.getbinddeviceuserlistaction");
            }
        };
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);

        String url = "https://as.devicecloud.example/device/getBindDeviceUserList";
        new HTTPClient(1, url, ma, changedAccountMSG, null);

    }

    //添加共享账户
    public void bindSharedDevice(String deviceId, String localUser, String localPwd) {
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);
        ma.put("local_user", localUser);
        ma.put("local_pwd", localPwd);
        // Success is 200 with no payload; a non-zero code is 401 with the server message; a
        // missing "msg" or bad JSON gives 601.
        StringCallback changedAccountMSG = new StringCallback() {
            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    JSONObject json = new JSONObject(arg0);
                    if (json != null) {
                        int code = json.optInt("code");
                        if (code == 0) {
                            Action.actionBroadcast(ctx, 200,
                                    "com.longse.freeip.bindsharedeviceaction");
                        } else {
                            String msg = json.getString("msg");
                            Bundle b = new Bundle();
                            b.putString("responseDatakey", msg);
                            Action.actionBroadcast(ctx, 401, "com.longse.freeip.bindsharedeviceaction", b);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.bindsharedeviceaction");

                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.bindsharedeviceaction");

            }
        };
        String url = "https://as.devicecloud.example/device/BindSharedDevice";
        new HTTPClient(1, url, ma, changedAccountMSG, null);
    }

    //解绑共享账户
    public void bindSharedDevice(String deviceId, String userIds) {
        // This two-argument overload sends "user_ids" instead of local credentials and reports on
        // its own cancel action string, so callers pick the operation by argument count. userIds
        // goes out as a single string in whatever form the caller builds.
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);
        ma.put("user_ids", userIds);

        StringCallback changedAccountMSG = new StringCallback() {
            @Override
            public void onResponse(String arg0, int arg1) {
                try {
                    JSONObject json = new JSONObject(arg0);
                    if (json != null) {
                        int code = json.optInt("code");
                        if (code == 0) {
                            Action.actionBroadcast(ctx, 200,
                                    "com.longse.freeip.canclebinddevicebyuseraction");
                        } else {
                            String msg = json.getString("msg");
                            Bundle b = new Bundle();
                            b.putString("responseDatakey", msg);
                            Action.actionBroadcast(ctx, 401, "com.longse.freeip.canclebinddevicebyuseraction", b);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.canclebinddevicebyuseraction");

                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                // Logs the failed call and the exception text before the 601 broadcast.
                LogUtil.e("onError", arg0.toString());
                LogUtil.e("onError Exception", arg1.toString());
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.canclebinddevicebyuseraction");

            }
        };
        String url = "https://as.devicecloud.example/device/cancleBindDeviceByUserIds";
        new HTTPClient(1, url, ma, changedAccountMSG, null);
    }

    //设置通道名称
    public void changeChannelName(String device_id, String channel, String channel_name) {
        Map<String, String> ma = new HashMap<String, String>();
        // Nulls become empty strings, so the map never holds a null value. This call hands ctx and
        // the action string to HTTPClient instead of a callback, so any result broadcast is left
        // to that constructor.
        ma.put("device_id", device_id == null ? "" : device_id);
        ma.put("channel", channel == null ? "" : channel);
        ma.put("channel_name", channel_name == null ? "" : channel_name);

        String url = "https://as.devicecloud.example/device/setDeviceChannelName";

        new HTTPClient(ctx, url, ma, "com.longse.freeip.changeChannelNameaction");
    }

    //删除事件消息
    public void delEventMsg(List<EventMsg> msgs) {
        // Null or empty input is answered at once with 701 and sends no request.
        if (msgs == null || msgs.size() == 0) {
            Action.actionBroadcast(ctx, 701,
                    "com.longse.freeip.deleventmsg");
            return;
        }
        //获取事件的id集合
        LogUtil.e("delEventMsg------1---msg", String.valueOf(msgs));
        // Ids that are null or not valid integers are skipped after the stack trace is printed;
        // for example, ids "12", "x" and "7" send [12, 7]. If every id is skipped, the request
        // still goes out with an empty list.
        List<Integer> params = new ArrayList<Integer>();
        for (EventMsg ms : msgs
                ) {
            if (ms != null) {
                try {
                    params.add(Integer.valueOf(ms.getAm_id()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.e("delEventMsg------2----params", String.valueOf(params));
        //调用数据的方法
        String url = "https://as.devicecloud.example/device/deleteAlarmMessage";
        // Uses HTTPClients with the integer list instead of a form map. Every failure, whether
        // transport, non-zero code or bad JSON, is reported as 404 rather than 601.
        new HTTPClients(url, params, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Action.actionBroadcast(ctx, 404,
                                "com.longse.freeip.deleventmsg");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.debugLog("delEventMsg##response = %s", response);
                            LogUtil.e("delEventMsg------3----arg0", String.valueOf(response));
                            JSONObject jobject = new JSONObject(response);
                            int code = jobject.getInt("code");
                            if (code == 0) {
                                Action.actionBroadcast(ctx, 200,
                                        "com.longse.freeip.deleventmsg");
                            } else {
                                Action.actionBroadcast(ctx, 404,
                                        "com.longse.freeip.deleventmsg");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Action.actionBroadcast(ctx, 404,
                                    "com.longse.freeip.deleventmsg");
                        }
                    }
                }, "");
    }

    public void checkDevice(final String deviceId) {
        LogUtil.e("checkDevice", deviceId);
        LogUtil.e("CheckDeviceUrl", "https://www.devicecloud.example/common/account/checkDevice");

        // On a zero code the reply's boolean "data" is sent under "responseDatakey"; a non-zero
        // code sends the server message with 401.
        StringCallback changedAccountMSG = new StringCallback() {
            @Override
            public void onResponse(String arg0, int arg1) {
                LogUtil.e("checkDevice==arg0", arg0);

                try {
                    JSONObject json = new JSONObject(arg0);
                    if (json != null) {
                        int code = json.optInt("code");
                        if (code == 0) {
                            Bundle b = new Bundle();
                            // optBoolean gives false when "data" is missing or cannot be read as a
                            // boolean, so a reply without data reads as a negative check.
                            boolean hasCode = json.optBoolean("data");
                            b.putBoolean("responseDatakey", hasCode);
                            Action.actionBroadcast(ctx, 200,
                                    "com.longse.freeip.actionCheckDevice", b);
                        } else {
                            String msg = json.getString("msg");
                            Bundle b = new Bundle();
                            b.putString("responseDatakey", msg);
                            Action.actionBroadcast(ctx, 401, "com.longse.freeip.actionCheckDevice", b);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.actionCheckDevice");

                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                LogUtil.e("checkDevice", arg0.toString() + "Exception==" + arg1.toString());
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.actionCheckDevice");

            }
        };
        Map<String, String> ma = new HashMap<String, String>();
        ma.put("device_id", deviceId);
        // 获取URL
        String url = "https://www.devicecloud.example/common/account/checkDevice";

        new HTTPClient(1, url, ma, changedAccountMSG, null);


    }
}
