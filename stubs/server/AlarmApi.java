// Replacement for the app's cloud HTTP API, used by the tests and the start runner: the alarm
// message paths (the messages each device reported, with their pictures) and the push of an alarm
// to an account's phones.
package server;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ReplacementServer.Failure;
import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

public class AlarmApi implements ReplacementServer.Area {

    /** Messages per page of a message list. */
    private static final int PAGE = 10;

    /** An alarm a device reported: when, and the URL of its picture. */
    private static final class Alarm {
        final int id;
        final String deviceId;
        final long time;
        final String pic;

        Alarm(int id, String deviceId, long time, String pic) {
            this.id = id;
            this.deviceId = deviceId;
            this.time = time;
            this.pic = pic;
        }
    }

    private ReplacementServer server;
    /** By am_id, in the order reported. */
    private final Map<Integer, Alarm> alarms = new LinkedHashMap<>();
    private int nextId = 1;

    @Override
    public void register(ReplacementServer s) {
        server = s;
        // the app writes these two as "host//device/...", which the https front merges to one slash
        s.route("/device/getAlarmMessageDeviceList", this::deviceList);
        s.route("/device/CheckDeviceAlarmMessageByDeviceId", this::byDevice);
        s.route("/device/checkDeviceAlarmMessage", this::all);
        s.route("/device/checkDeviceAlarmMessageByAmId", this::byAmId);
        s.route("/device/deleteAlarmMessage", this::delete);
    }

    // ---- for the tests

    /** Keeps an alarm the device reported at that time (epoch ms) with its JPEG picture; answers its am_id. */
    public synchronized String addAlarm(String deviceId, long time, byte[] jpeg) {
        int id = nextId++;
        alarms.put(id, new Alarm(id, deviceId, time, server.putFile("alarm" + id + ".jpeg", "image/jpeg", jpeg)));
        return String.valueOf(id);
    }

    /** The am_ids of the device's alarms still kept, oldest first. */
    public synchronized List<String> alarmsOf(String deviceId) {
        List<String> ids = new ArrayList<>();
        for (Alarm a : alarms.values()) {
            if (a.deviceId.equals(deviceId)) {
                ids.add(String.valueOf(a.id));
            }
        }
        return ids;
    }

    /**
     * Pushes the alarm to the user's phones, as the cloud does for each account that has the
     * device: a notification to the user's tag with the am_id in its extras. Answers whether a
     * phone took it.
     */
    public boolean push(String userId, String amId) {
        String name;
        synchronized (this) {
            Alarm a = alarms.get(Integer.valueOf(amId));
            JSONObject d = devices(userId).get(a.deviceId);
            name = d == null ? a.deviceId : d.optString("device_name", a.deviceId);
        }
        return JPushInterface.deliver(userId, "Alarm: " + name, ReplacementServer.json("am_id", amId).toString());
    }

    // ---- paths

    /** The user's devices that have alarms, the latest alarm first. */
    private synchronized Reply deviceList(Request r) throws Failure {
        Map<String, JSONObject> devices = devices(r.userId());
        Map<String, Alarm> latest = new LinkedHashMap<>();
        for (Alarm a : alarms.values()) {
            if (devices.containsKey(a.deviceId)) {
                latest.remove(a.deviceId);
                latest.put(a.deviceId, a);
            }
        }
        List<Alarm> list = new ArrayList<>(latest.values());
        JSONArray data = new JSONArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            Alarm a = list.get(i);
            data.put(ReplacementServer.json("device_id", a.deviceId, "device_name",
                    devices.get(a.deviceId).optString("device_name"), "pic", a.pic, "last_time", String.valueOf(a.time)));
        }
        return Reply.ok("ok", data);
    }

    private synchronized Reply byDevice(Request r) throws Failure {
        Map<String, JSONObject> devices = devices(r.userId());
        String deviceId = r.param("device_id");
        if (!devices.containsKey(deviceId)) {
            throw new Failure(20, "The device is not in your list");
        }
        return page(devices, deviceId, number(r.param("am_id")));
    }

    private synchronized Reply all(Request r) throws Failure {
        return page(devices(r.userId()), null, number(r.param("am_id")));
    }

    private synchronized Reply byAmId(Request r) throws Failure {
        Map<String, JSONObject> devices = devices(r.userId());
        Alarm a = alarms.get(number(r.param("am_id")));
        if (a == null || !devices.containsKey(a.deviceId)) {
            throw new Failure(40, "The message does not exist");
        }
        return Reply.ok("ok", json(a, devices));
    }

    /** am_ids: every one must be a message of the user's devices. */
    private synchronized Reply delete(Request r) throws Failure {
        Map<String, JSONObject> devices = devices(r.userId());
        Object p = r.param();
        JSONArray ids = p instanceof JSONObject ? ((JSONObject) p).optJSONArray("am_ids") : null;
        if (ids == null || ids.length() == 0) {
            throw new Failure(1, "Please choose the messages to delete");
        }
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            Alarm a = alarms.get(ids.optInt(i, -1));
            if (a == null || !devices.containsKey(a.deviceId)) {
                throw new Failure(40, "The message does not exist");
            }
            found.add(a.id);
        }
        alarms.keySet().removeAll(found);
        return Reply.ok("The messages have been deleted", null);
    }

    // ---- state

    /** One page of the device's alarms (or of all the user's devices for null), newest first, below am_id (0 = from the newest). */
    private Reply page(Map<String, JSONObject> devices, String deviceId, int below) {
        List<Alarm> list = new ArrayList<>(alarms.values());
        JSONArray data = new JSONArray();
        for (int i = list.size() - 1; i >= 0 && data.length() < PAGE; i--) {
            Alarm a = list.get(i);
            if ((below == 0 || a.id < below) && devices.containsKey(a.deviceId)
                    && (deviceId == null || deviceId.equals(a.deviceId))) {
                data.put(json(a, devices));
            }
        }
        return Reply.ok("ok", data);
    }

    private static JSONObject json(Alarm a, Map<String, JSONObject> devices) {
        return ReplacementServer.json("am_id", String.valueOf(a.id), "create_time", String.valueOf(a.time), "pic", a.pic,
                "device_name", devices.get(a.deviceId).optString("device_name"), "device_id", a.deviceId);
    }

    /** The user's devices by id, as the device area lists them. */
    private Map<String, JSONObject> devices(String userId) {
        JSONArray list = server.area(DeviceApi.class).devicesOf(userId);
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.optJSONObject(i);
            map.put(d.optString("device_id"), d);
        }
        return map;
    }

    private static int number(String s) throws Failure {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Failure(1, "Wrong message id");
        }
    }
}
