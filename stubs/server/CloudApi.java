// Replacement for the app's cloud HTTP API, used by the tests and the start runner: the order paths
// (cloud-storage plans, WeChat Pay and PayPal orders, the free gift plan, the service terms page)
// and the cloud-storage device paths (devices with a plan, each device's cloud videos).
package server;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ReplacementServer.Failure;
import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

public class CloudApi implements ReplacementServer.Area {

    /** Videos per page of the video lists. */
    private static final int PAGE = 10;
    private static final String WECHAT_APP_ID = "wx5cloudplans";
    private static final String WECHAT_MERCHANT = "1900000109";
    private static final String WECHAT_KEY = "cloudplansmerchantkey";

    /** A plan for sale in one currency. */
    private static final class Plan {
        final String pfeId;
        final String currency;
        final BigDecimal price;
        final int days;
        final boolean gift;

        Plan(JSONObject o, String currency) {
            pfeId = o.optString("pfe_id");
            this.currency = currency;
            price = new BigDecimal(o.optString("price"));
            days = Integer.parseInt(o.optString("duration"));
            gift = "1".equals(o.optString("can_be_gift"));
        }
    }

    /** A WeChat Pay order the server made for a plan of a device. */
    private static final class Order {
        final String id;
        final String user;
        final String device;
        final Plan plan;
        final String prepayId;
        boolean applied;

        Order(String id, String user, String device, Plan plan, String prepayId) {
            this.id = id;
            this.user = user;
            this.device = device;
            this.plan = plan;
            this.prepayId = prepayId;
        }
    }

    private static final class Video {
        final int id;
        final String device;
        final long time;
        final byte[] data;
        boolean brokenOff;

        Video(int id, String device, long time, byte[] data) {
            this.id = id;
            this.device = device;
            this.time = time;
            this.data = data;
        }
    }

    private ReplacementServer server;
    private final SecureRandom random = new SecureRandom();
    private JSONArray packages;
    private final Map<String, Plan> plans = new HashMap<>();
    /** When each device's plan ends, in epoch seconds; a device in here has had a plan. */
    private final Map<String, Long> planEnds = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Set<String> usedPayments = new HashSet<>();
    private final List<Video> videos = new ArrayList<>();

    @Override
    public void register(ReplacementServer s) {
        server = s;
        try {
            packages = new JSONObject(ReplacementServer.resource("/server/plans.json")).getJSONArray("packages");
            for (int i = 0; i < packages.length(); i++) {
                addPlans(packages.getJSONObject(i).getJSONArray("cny_list"), "CNY");
                addPlans(packages.getJSONObject(i).getJSONArray("usd_list"), "USD");
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad server/plans.json", e);
        }
        s.route("/order/getOrderType", this::getOrderType);
        s.route("/order/payCloudStorageOrderByWeChat", this::payByWeChat);
        s.route("/order/checkWeChatOrder", this::checkWeChatOrder);
        s.route("/order/checkOrder", this::checkPayPalOrder);
        s.route("/order/usingTheGiftForDeviceFromUs", this::useGift);
        s.route("/order/serviceTerms", r -> Reply.file("text/html; charset=utf-8", terms()));
        s.route("/device/getAllDevicesHadTurnOnCloudStorage", this::cloudDevices);
        s.route("/device/getDeviceCloudStorageVideoList", this::videoList);
        s.route("/device/getDeviceCloudStorageVideoListByTime", this::videoListByTime);
        s.route("/cloudvideo/", this::videoFile);
    }

    private void addPlans(JSONArray list, String currency) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            Plan p = new Plan(list.getJSONObject(i), currency);
            plans.put(p.pfeId, p);
        }
    }

    // ---- for the tests

    /** Gives the device a plan of that many days from now, as one bought earlier. */
    public synchronized void addPlan(String deviceId, int days) {
        planEnds.put(deviceId, now() + days * 86400L);
    }

    /** When the device's plan ends (epoch seconds), or 0 when it never had one. */
    public synchronized long planEnd(String deviceId) {
        Long end = planEnds.get(deviceId);
        return end == null ? 0 : end;
    }

    /** Keeps a video the device recorded at createTime (epoch seconds); answers its address. */
    public synchronized String addVideo(String deviceId, long createTime, byte[] mp4) {
        Video v = new Video(videos.size() + 1, deviceId, createTime, mp4);
        videos.add(v);
        return url(v);
    }

    /** From now on the transfer of that video breaks off halfway, as when the connection is lost. */
    public synchronized void breakOff(String videoUrl) {
        for (Video v : videos) {
            if (url(v).equals(videoUrl)) {
                v.brokenOff = true;
            }
        }
    }

    // ---- order paths

    /** endTime "0" without a running plan; isActive "1" once the device has had a plan. */
    private synchronized Reply getOrderType(Request r) throws Failure {
        String device = device(r, r.param("device_id"));
        long end = planEnd(device);
        return Reply.ok("ok", ReplacementServer.json("endTime", end > now() ? String.valueOf(end) : "0",
                "isActive", planEnds.containsKey(device) ? "1" : "0", "orderTypeList", packages));
    }

    /** Makes a WeChat Pay order of a yuan plan; data holds the pay request and order_id. */
    private synchronized Reply payByWeChat(Request r) throws Failure {
        String device = device(r, r.param("device_id"));
        Plan plan = plan(r.param("pfe_id"), "CNY");
        Order o = new Order("WX" + token(8), r.userId(), device, plan, "wx" + token(14));
        orders.put(o.id, o);
        String nonce = token(16);
        String time = String.valueOf(now());
        String sign = ReplacementServer.md5("appid=" + WECHAT_APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                + WECHAT_MERCHANT + "&prepayid=" + o.prepayId + "&timestamp=" + time + "&key=" + WECHAT_KEY).toUpperCase();
        return Reply.ok("ok", ReplacementServer.json("appid", WECHAT_APP_ID, "partnerid", WECHAT_MERCHANT,
                "prepayid", o.prepayId, "noncestr", nonce, "timestamp", time, "package", "Sign=WXPay", "sign", sign,
                "order_id", o.id));
    }

    /** The plan starts once WeChat Pay reports the order paid. */
    private synchronized Reply checkWeChatOrder(Request r) throws Failure {
        Order o = orders.get(r.param("order_id"));
        if (o == null || !o.user.equals(r.userId()) || !o.device.equals(r.param("device_id"))) {
            throw new Failure(40, "The order does not exist");
        }
        if (!o.applied) {
            if (!IWXAPI.isPaid(o.prepayId)) {
                throw new Failure(41, "The order has not been paid");
            }
            o.applied = true;
            startPlan(o.device, o.plan);
        }
        return planState(o.device);
    }

    /** The plan starts once PayPal confirms the payment of its price; a payment counts once. */
    private synchronized Reply checkPayPalOrder(Request r) throws Failure {
        String device = device(r, r.param("device_id"));
        Plan plan = plan(r.param("pfe_id"), "USD");
        String txn = r.param("txn_id");
        if (usedPayments.contains(txn) || !PaymentActivity.isCompleted(txn, plan.price, plan.currency)) {
            throw new Failure(41, "The order has not been paid");
        }
        usedPayments.add(txn);
        startPlan(device, plan);
        return planState(device);
    }

    /** A device that never had a plan may claim a gift plan free, once. */
    private synchronized Reply useGift(Request r) throws Failure {
        String device = device(r, r.param("device_id"));
        Plan plan = plans.get(r.param("pfe_id"));
        if (plan == null || !plan.gift) {
            throw new Failure(42, "This plan is not a gift");
        }
        if (planEnds.containsKey(device)) {
            throw new Failure(43, "The gift has already been received for this device");
        }
        startPlan(device, plan);
        return planState(device);
    }

    private static byte[] terms() {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Cloud service terms</title></head><body>"
                + "<h1>Cloud service terms</h1><p>A plan keeps the device's alarm recordings in the cloud from the "
                + "day it is paid until it ends. A plan bought before the last one ends extends it.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    // ---- cloud-storage device paths

    /** The user's devices with a running plan; device_model is the model's text (IPC_5, IPC, DVR, NVR). */
    private synchronized Reply cloudDevices(Request r) throws Failure {
        JSONArray list = new JSONArray();
        JSONArray devices = devices(r.userId());
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            long end = planEnd(d.optString("device_id"));
            if (end > now()) {
                list.put(ReplacementServer.json("device_id", d.optString("device_id"), "device_name",
                        d.optString("device_name"), "device_model", model(d), "end_time", String.valueOf(end)));
            }
        }
        return Reply.ok("ok", list);
    }

    /** Newest first, a page at a time: vl_id "0" the first page, else the page after that video. */
    private synchronized Reply videoList(Request r) throws Failure {
        List<Video> list = videosOf(device(r, r.param("device_id")));
        int from = 0;
        if (!"0".equals(r.param("vl_id"))) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (String.valueOf(list.get(i).id).equals(r.param("vl_id"))) {
                    from = i + 1;
                }
            }
        }
        return page(list, from);
    }

    /** The page of videos recorded at or before the time (epoch seconds), newest first. */
    private synchronized Reply videoListByTime(Request r) throws Failure {
        List<Video> list = videosOf(device(r, r.param("device_id")));
        long time;
        try {
            time = Long.parseLong(r.param("time"));
        } catch (NumberFormatException e) {
            throw new Failure(1, "Please choose a time");
        }
        int from = 0;
        while (from < list.size() && list.get(from).time > time) {
            from++;
        }
        return page(list, from);
    }

    private synchronized Reply videoFile(Request r) {
        for (Video v : videos) {
            if (r.path.equals("/cloudvideo/" + v.id + ".mp4")) {
                return v.brokenOff ? Reply.brokenOff("video/mp4", v.data) : Reply.file("video/mp4", v.data);
            }
        }
        return Reply.notFound(r.path);
    }

    private List<Video> videosOf(String device) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos) {
            if (v.device.equals(device)) {
                list.add(v);
            }
        }
        Collections.sort(list, (a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        return list;
    }

    private Reply page(List<Video> list, int from) {
        JSONArray a = new JSONArray();
        for (Video v : list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size()))) {
            a.put(ReplacementServer.json("vl_id", String.valueOf(v.id), "device_id", v.device, "create_time",
                    String.valueOf(v.time), "video_url", url(v)));
        }
        return Reply.ok("ok", a);
    }

    // ---- state

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A plan bought while another runs extends it. */
    private void startPlan(String device, Plan plan) {
        planEnds.put(device, Math.max(now(), planEnd(device)) + plan.days * 86400L);
    }

    private Reply planState(String device) {
        return Reply.ok("ok", ReplacementServer.json("check_result", planEnd(device) > now() ? "1" : "0",
                "end_time", String.valueOf(planEnd(device))));
    }

    private Plan plan(String pfeId, String currency) throws Failure {
        Plan p = plans.get(pfeId);
        if (p == null || !p.currency.equals(currency)) {
            throw new Failure(44, "No such plan in " + currency);
        }
        return p;
    }

    private JSONArray devices(String user) {
        return server.area(DeviceApi.class).devicesOf(user);
    }

    /** The id of a device in the user's list, or a failure. */
    private String device(Request r, String deviceId) throws Failure {
        JSONArray devices = devices(r.userId());
        for (int i = 0; i < devices.length(); i++) {
            if (devices.optJSONObject(i).optString("device_id").equals(deviceId)) {
                return deviceId;
            }
        }
        throw new Failure(24, "The device is not in your list");
    }

    /** The detail type where there is one, else the family of the model code. */
    private static String model(JSONObject d) {
        if (!d.optString("device_detail_type").isEmpty()) {
            return d.optString("device_detail_type");
        }
        int code = Integer.parseInt(d.optString("device_model", "0"));
        return code < 2001 ? "IPC" : code < 4000 ? "DVR" : "NVR";
    }

    private String url(Video v) {
        return "http://127.0.0.1:" + server.port() + "/cloudvideo/" + v.id + ".mp4";
    }

    private String token(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(Character.forDigit(random.nextInt(36), 36));
        }
        return sb.toString();
    }
}
