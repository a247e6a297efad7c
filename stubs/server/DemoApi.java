// Replacement for the app's cloud HTTP API, used by the tests and the start runner: the testDevice
// paths (demo devices, their stream addresses, times watched) and the traffic statistics page.
package server;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ReplacementServer.Failure;
import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

public class DemoApi implements ReplacementServer.Area {

    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, String> appSecrets = new HashMap<>();
    private final Set<String> offline = new HashSet<>();

    @Override
    public void register(ReplacementServer s) {
        try {
            JSONObject data = new JSONObject(ReplacementServer.resource("/server/demo.json"));
            JSONArray list = data.getJSONArray("devices");
            for (int i = 0; i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                devices.put(d.getString("device_name"), d);
            }
            JSONObject apps = data.getJSONObject("apps");
            for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
                String key = it.next();
                appSecrets.put(key, apps.getString(key));
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad server/demo.json", e);
        }
        s.route("/testDevice/getDeviceList", r -> Reply.ok("ok", deviceList()));
        s.route("/testDevice/getDeviceVideo", this::getDeviceVideo);
        s.route("/testDevice/ScanDeviceByName", this::scanDeviceByName);
        s.route("/statistics/index", this::statistics);
    }

    // ---- for the tests

    /** Takes a demo device off line (its stream address is refused) or back on. */
    public synchronized void setOffline(String name, boolean off) {
        if (off) {
            offline.add(name);
        } else {
            offline.remove(name);
        }
    }

    /** How many times the device was watched. */
    public synchronized int timesWatched(String name) {
        return Integer.parseInt(devices.get(name).optString("num", "0"));
    }

    // ---- paths

    private synchronized JSONArray deviceList() {
        JSONArray list = new JSONArray();
        for (JSONObject d : devices.values()) {
            list.put(d);
        }
        return list;
    }

    /** The address of the device's recording of that hour (GMT+8), main or sub stream. */
    private synchronized Reply getDeviceVideo(Request r) throws Exception {
        String name = device(r.param("device_name")).getString("device_name");
        if (offline.contains(name)) {
            throw new Failure(2, "The demo device is offline");
        }
        String type = r.param("type");
        if (!"main".equals(type) && !"sub".equals(type)) {
            throw new Failure(1, "Unknown stream type");
        }
        int hour;
        try {
            hour = Integer.parseInt(r.param("time"));
        } catch (NumberFormatException e) {
            hour = -1;
        }
        if (hour < 0 || hour > 23) {
            throw new Failure(1, "The time is an hour of 0 to 23");
        }
        // The stand-in of the native player plays rtsp://<host>/demo/<name>/<main|sub> as a demo stream.
        String url = new URI("rtsp", "demo.server.example", "/demo/" + name + "/" + type, "time=" + hour, null)
                .toASCIIString();
        return Reply.ok("ok", ReplacementServer.json("url", url));
    }

    private synchronized Reply scanDeviceByName(Request r) throws Exception {
        JSONObject d = device(r.param("device_name"));
        d.put("num", String.valueOf(Integer.parseInt(d.optString("num", "0")) + 1));
        return Reply.ok("ok", null);
    }

    private JSONObject device(String name) throws Failure {
        JSONObject d = devices.get(name);
        if (d == null) {
            throw new Failure(1, "No such demo device");
        }
        return d;
    }

    /**
     * The traffic statistics page of a group's devices. The address carries appKey, gid,
     * org_serials, dv_names (comma separated), time and sign = md5(appKey + secret + time).
     */
    private Reply statistics(Request r) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (r.query != null) {
            for (String pair : r.query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String secret = appSecrets.get(q.get("appKey"));
        if (secret == null) {
            throw new Failure(401, "Unknown app key");
        }
        String time = q.get("time") == null ? "" : q.get("time");
        if (!ReplacementServer.md5(q.get("appKey") + secret + time).equalsIgnoreCase(String.valueOf(q.get("sign")))) {
            throw new Failure(403, "Bad signature");
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Traffic statistics</title></head><body><h1>Traffic statistics</h1><p>Group ")
                .append(html(q.get("gid"))).append("</p><table><tr><th>Serial</th><th>Name</th></tr>");
        String[] serials = q.containsKey("org_serials") ? q.get("org_serials").split(",") : new String[0];
        String[] names = q.containsKey("dv_names") ? q.get("dv_names").split(",") : new String[0];
        for (int i = 0; i < serials.length; i++) {
            page.append("<tr><td>").append(html(serials[i])).append("</td><td>")
                    .append(html(i < names.length ? names[i] : "")).append("</td></tr>");
        }
        page.append("</table></body></html>");
        return Reply.file("text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
