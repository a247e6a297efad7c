/*
 * Singleton that calls the alarm-message endpoints and reports results through
 * Action.actionBroadcast, so callers listen for an action string instead of getting a return
 * value. init must set the context before any request, because every broadcast uses it. Each
 * method sends a request, parses the JSON reply and, on code 0, turns the "data" array into
 * EventMsg or EventDeviceList lists sent in a Bundle under "responseDatakey". getEventMg also
 * records the first message's creation time in StringCache, and getMsg opens EventDetailActivity
 * on success instead of broadcasting.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.EventDeviceList;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.ui.activity.EventDetailActivity;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.HTTPClients;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues alarm-message requests and reports each outcome as a broadcast on the named action. The
 * code carries the meaning: 200 for success, 401 when the server sent a msg, 501 or 601 for
 * failure, and 701 for missing input.
 */
public class ChatManager implements IManager {

    private static ChatManager manager;

    /**
     * Set by init and used for every broadcast, including those fired later from network
     * callbacks.
     */
    private Context ctx;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static ChatManager getInstace() {
        synchronized (ChatManager.class) {
            if (manager == null) {
                manager = new ChatManager();
            }
            return manager;
        }
    }

    public void init(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Sends am_id through HTTPClients and broadcasts the outcome on
     * "com.longse.freeip.geteventmsg".
     */
    public void getEventMg(int am_id) {
        LogUtil.e("chatmanager##-------am_id##", String.valueOf(am_id));
        new HTTPClients("https://api.alarmhub.example/device/checkDeviceAlarmMessage", am_id,
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtil.e("chatmanager##-------arg02##", String.valueOf(call));
                        if (e != null) {
                            LogUtil.debugLog("getEventMg error exception = %s", e.getMessage());
                            LogUtil.e("chatmanager##-------arg1##", String.valueOf(e.getMessage()));
                        }
                        // A network failure always becomes 501 with no payload.
                        Action.actionBroadcast(ctx, 501, "com.longse.freeip.geteventmsg");
                    }

                    @Override
                    public void onResponse(String o, int i) {
                        String RESPONSE = o;
                        LogUtil.e("chatmanager##-------response##", String.valueOf(RESPONSE));
                        try {
                            JSONObject object = new JSONObject(RESPONSE);
                            // getInt throws when "code" is missing or not a number, and the catch
                            // below turns that into the final 501.
                            int code = object.getInt("code");
                            LogUtil.e("chatmanager##-------code-----", String.valueOf(code));
                            // Success needs code 0 and a "data" array; code 0 without an array
                            // falls through to the 501 at the end.
                            if (code == 0) {
                                JSONArray array = object.optJSONArray("data");
                                if (array != null) {
                                    int len = array.length();
                                    ArrayList<EventMsg> events = new ArrayList<EventMsg>();
                                    EventMsg event = null;
                                    for (int n = 0; n < len; n++) {
                                        // Entries for which EventMsg.parse returns null are
                                        // skipped, so the list can be shorter than the array.
                                        event = EventMsg.parse(array.optJSONObject(n));
                                        if (event != null) {
                                            events.add(event);
                                        }
                                    }
                                    // With am_id 0 and at least one event, the first event's
                                    // create time is cached as "firstmsgtime"; an empty list
                                    // clears that entry for any am_id, and a non-zero am_id with
                                    // events leaves it as it was.
                                    if (am_id == 0 && events != null && events.size() > 0) {
                                        StringCache.getInstance().addCache("firstmsgtime", String.valueOf(events.get(0).getCreate_time()));
                                    } else if (events == null || events.size() == 0) {
                                        StringCache.getInstance().addCache("firstmsgtime", "");
                                    }
                                    Bundle b = new Bundle();
                                    // The list goes as Serializable, and an empty list is still
                                    // sent with 200.
                                    b.putSerializable("responseDatakey", events);
                                    Action.actionBroadcast(ctx, 200, "com.longse.freeip.geteventmsg", b);
                                    return;
                                }
                            } else {
                                String msg = object.optString("msg");
                                LogUtil.e("chatmanager##-------msg##", String.valueOf(msg));
                                // A non-zero code with an empty msg falls through to 501.
                                if (!TextUtils.isEmpty(msg)) {
                                    Bundle b = new Bundle();
                                    b.putString("responseDatakey", msg);
                                    Action.actionBroadcast(ctx, 401, "com.longse.freeip.geteventmsg", b);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached after a parse error, code 0 without "data", or a non-zero code
                        // without a msg.
                        Action.actionBroadcast(ctx, 501, "com.longse.freeip.geteventmsg");
                    }
                }
        );
    }

    /**
     * Posts with an empty parameter map and reports on "com.longse.freeip.geteventmsgdevicelist",
     * where failures are 601 rather than 501.
     */
    public void getMsgDeviceList() {
        Map<String, String> params = new HashMap<>();
        new HTTPClient(1, "https://api.alarmhub.example//device/getAlarmMessageDeviceList", params, new StringCallback() {
            @Override
            public void onResponse(String arg0, int arg1) {
                LogUtil.e("getMsgDeviceList-------arg0", arg0);
                // An empty body is treated as a failure before any parsing.
                if (TextUtils.isEmpty(arg0)) {
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.geteventmsgdevicelist");
                } else {
                    try {
                        JSONObject json = new JSONObject(arg0);
                        LogUtil.e("getMsgDeviceList-------json", json + "");
                        if (json != null) {
                            int code = json.optInt("code");
                            LogUtil.e("getMsgDeviceList-------code", code + "");
                            // With code 0 but no "data" array, no broadcast is sent at all.
                            if (code == 0) {
                                JSONArray array = json.optJSONArray("data");
                                if (array != null) {
                                    int len = array.length();
                                    ArrayList<EventDeviceList> deviceLists = new ArrayList<EventDeviceList>();
                                    EventDeviceList deviceList = null;

                                    for (int n = 0; n < len; n++) {
                                        // Null results from EventDeviceList.parse are skipped.
                                        deviceList = EventDeviceList.parse(array.optJSONObject(n));
                                        if (deviceList != null) {
                                            deviceLists.add(deviceList);
                                        }
                                    }

                                    Bundle b = new Bundle();
                                    b.putSerializable("responseDatakey", deviceLists);
                                    Action.actionBroadcast(ctx, 200, "com.longse.freeip.geteventmsgdevicelist", b);
                                }
                            } else {
                                // getString throws when "msg" is absent, which the catch turns
                                // into 601; an empty msg is still sent with 401, unlike in
                                // getEventMg.
                                String msg = json.getString("msg");
                                Bundle b = new Bundle();
                                b.putSerializable("responseDatakey", msg);
                                Action.actionBroadcast(ctx, 401, "com.longse.freeip.geteventmsgdevicelist", b);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Action.actionBroadcast(ctx, 601, "com.longse.freeip.geteventmsgdevicelist");
                    }
                }
            }

            @Override
            public void onError(Call arg0, Exception arg1, int arg2) {
                Action.actionBroadcast(ctx, 601, "com.longse.freeip.geteventmsgdevicelist");
            }
        }, null);
    }

    /**
     * 获取设备事件消息对象
     *
     * @param am_id
     * @param device_id
     */
    public void getEventMgById(int am_id, String device_id) {
        String aidStr = String.valueOf(am_id);
        // The string form of an int is never empty, so only an empty or null device_id leads to
        // the 701 broadcast.
        if (TextUtils.isEmpty(device_id) || TextUtils.isEmpty(aidStr)) {
            Action.actionBroadcast(ctx, 701, "com.longse.freeip.geteventmsgbyid");
            return;
        }
        // Both values go as strings under "device_id" and "am_id".
        Map<String, String> params = new HashMap<>();
        params.put("device_id", device_id);
        params.put("am_id", aidStr);
        LogUtil.e("getEventMgById------params---", String.valueOf(params));
        new HTTPClient(1, "https://api.alarmhub.example//device/CheckDeviceAlarmMessageByDeviceId", params, new StringCallback() {
            @Override
            public void onResponse(String arg0, int arg1) {
                LogUtil.e("getEventMgById-------arg0", arg0);
                if (TextUtils.isEmpty(arg0)) {
                    Action.actionBroadcast(ctx, 601, "com.longse.freeip.geteventmsgbyid");
                } else {
                    try {
                        JSONObject json = new JSONObject(arg0);
                        LogUtil.e("getEventMgById-------json", json + "");
                        if (json != null) {
                            int code = json.optInt("code");
                            LogUtil.e("getEventMgById-------code", code + "");
                            // Follows the same outcome rules as getEventMg on
                            // "com.longse.freeip.geteventmsgbyid", but leaves the "firstmsgtime"
                            // cache alone.
                            if (code == 0) {
                                JSONArray array = json.optJSONArray("data");
                                if (array != null) {
                                    int len = array.length();
                                    ArrayList<EventMsg> events = new ArrayList<EventMsg>();
                                    EventMsg event = null;
                                    for (int n = 0; n < len; n++) {
                                        event = EventMsg.parse(array.optJSONObject(n));
                                        if (event != null) {
                                            events.add(event);
                                        }
                                    }
                                    Bundle b = new Bundle();
                                    b.putSerializable("responseDatakey", events);
                                    Action.actionBroadcast(ctx, 200, "com.longse.freeip.geteventmsgbyid", b);
                                    return;
                                }
                            } else {
                                String msg = json.optString("msg");
                                LogUtil.e("chatmanager##-------msg##", String.valueOf(msg));
                                if (!TextUtils.isEmpty(msg)) {
                                    Bundle b = new Bundle();
                                    b.putString("responseDatakey", msg);
                                    Action.actionBroadcast(ctx, 401, "com.longse.freeip.geteventmsgbyid", b);
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached for a JSON error, code 0 without "data", or a non-zero code with an
                    // empty msg.
                    Action.actionBroadcast(ctx, 501, "com.longse.freeip.geteventmsgbyid");
                }
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtil.e("chatmanager##-------arg02##", String.valueOf(call));
                if (e != null) {
                    LogUtil.debugLog("getEventMg error exception = %s", e.getMessage());
                    LogUtil.e("chatmanager##-------arg1##", String.valueOf(e.getMessage()));
                }
                // Network errors give 501 here, while an empty body gives 601.
                Action.actionBroadcast(ctx, 501, "com.longse.freeip.geteventmsgbyid");
            }
        }, null);

    }

    /**
     * Fetches one message by am_id and, on code 0, opens EventDetailActivity through the given
     * context instead of broadcasting. Failures still go out on "com.longse.freeip.geteventmsg"
     * using the stored ctx, so listeners of getEventMg receive them too.
     */
    public void getMsg(int am_id, final Context context) {
        LogUtil.e("chatmanager##-------am_id##", String.valueOf(am_id));
        new HTTPClients("https://api.alarmhub.example/device/checkDeviceAlarmMessageByAmId", am_id,
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtil.e("chatmanager##-------arg02##", String.valueOf(call));
                        if (e != null) {
                            LogUtil.debugLog("getEventMg error exception = %s", e.getMessage());
                            LogUtil.e("chatmanager##-------arg1##", String.valueOf(e.getMessage()));
                        }
                        Action.actionBroadcast(ctx, 501, "com.longse.freeip.geteventmsg");
                    }

                    @Override
                    public void onResponse(String o, int i) {
                        String RESPONSE = o;
                        LogUtil.e("chatmanager##-------response##", String.valueOf(RESPONSE));
                        try {
                            JSONObject object = new JSONObject(RESPONSE);
                            int code = object.getInt("code");
                            LogUtil.e("chatmanager##-------code-----", String.valueOf(code));
                            if (code == 0) {
                                JSONObject job = object.optJSONObject("data");
                                // job is null when "data" is missing or not an object, and
                                // whatever parse returns for it is still passed to the activity.
                                EventMsg eventMsg = EventMsg.parse(job);
                                LogUtil.e("chatmanager##-------eventMsg-----", String.valueOf(eventMsg));
                                Intent intent = new Intent(context, EventDetailActivity.class);
                                // NEW_TASK lets the start work from a context that is not an
                                // Activity; CLEAR_TOP closes activities above an existing detail
                                // screen in the task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("event_msg", eventMsg);
                                context.startActivity(intent);
                                return;
                            } else {
                                String msg = object.optString("msg");
                                LogUtil.e("chatmanager##-------msg##", String.valueOf(msg));
                                if (!TextUtils.isEmpty(msg)) {
                                    Bundle b = new Bundle();
                                    b.putString("responseDatakey", msg);
                                    Action.actionBroadcast(ctx, 401, "com.longse.freeip.geteventmsg", b);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Action.actionBroadcast(ctx, 501, "com.longse.freeip.geteventmsg");
                    }
                }
        );
    }

    /**
     * Sends the ids to the delete endpoint and reports on "com.longse.freeip.deleventmsggroup",
     * with no payload on success.
     */
    public void deleteMsg(List<Integer> ids) {
        new HTTPClients("https://api.alarmhub.example/device/deleteAlarmMessage", ids, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                if (e != null) {
                    LogUtil.debugLog("getEventMg error exception = %s", e.getMessage());
                    LogUtil.e("chatmanager##-------arg1##", String.valueOf(e.getMessage()));
                }
                Action.actionBroadcast(ctx, 501, "com.longse.freeip.deleventmsggroup");
            }

            @Override
            public void onResponse(String o, int i) {
                String RESPONSE = o;
                LogUtil.e("chatmanager##-------response##", String.valueOf(RESPONSE));
                try {
                    JSONObject object = new JSONObject(RESPONSE);
                    // optInt gives 0 when "code" is missing, so a reply such as "{}" counts as
                    // success with 200, unlike getEventMg, which uses getInt.
                    int code = object.optInt("code");
                    LogUtil.e("chatmanager##-------code-----", String.valueOf(code));
                    if (code == 0) {
                        Action.actionBroadcast(ctx, 200, "com.longse.freeip.deleventmsggroup");
                        return;
                    } else {
                        String msg = object.optString("msg");
                        LogUtil.e("chatmanager##-------msg##", String.valueOf(msg));
                        if (!TextUtils.isEmpty(msg)) {
                            Bundle b = new Bundle();
                            b.putString("responseDatakey", msg);
                            Action.actionBroadcast(ctx, 401, "com.longse.freeip.deleventmsggroup", b);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a JSON error or a non-zero code with an empty msg.
                Action.actionBroadcast(ctx, 501, "com.longse.freeip.deleventmsggroup");
            }
        }, "");
    }
}
