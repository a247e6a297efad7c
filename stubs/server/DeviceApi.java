// Replacement for the app's cloud HTTP API, used by the tests and the start runner: the device,
// deviceCate and common/account/checkDevice paths (devices the cloud knows, each user's groups,
// bound and shared devices, their names, order and channels).
package server;

import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ReplacementServer.Failure;
import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

public class DeviceApi implements ReplacementServer.Area {

    /** Group ids every user has: the default group and the devices shared to the user. */
    public static final String DEFAULT_GROUP = "0", SHARED_GROUP = "1";

    /** Something with a place in a list. */
    private static class Ordered {
        int order;
    }

    /** A device the cloud knows: its factory data, the account on it, and what its owner set. */
    static final class Device {
        final String id;
        final String model;
        final String detailType;
        final List<Channel> channels = new ArrayList<>();
        String authCode;
        boolean online = true;
        String localUser = "";
        String localPwd = "";

        Device(String id, String model, String detailType, int channels) {
            this.id = id;
            this.model = model;
            this.detailType = detailType;
            for (int i = 1; i <= channels; i++) {
                Channel c = new Channel(i);
                c.order = i - 1;
                this.channels.add(c);
            }
        }
    }

    static final class Channel extends Ordered {
        final int number;
        String name;

        Channel(int number) {
            this.number = number;
            name = "CH" + number;
        }
    }

    static final class Group extends Ordered {
        final String id;
        String name;

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A device in a user's list: as its owner, or shared to the user (always in group "1"). */
    static final class Binding extends Ordered {
        final String user;
        final Device device;
        final boolean owner;
        String cateId;
        String name;

        Binding(String user, Device device, boolean owner) {
            this.user = user;
            this.device = device;
            this.owner = owner;
        }
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, List<Group>> groups = new LinkedHashMap<>();
    private final List<Binding> bindings = new ArrayList<>();
    private ReplacementServer server;
    private int nextGroup = 100;

    @Override
    public void register(ReplacementServer s) {
        server = s;
        s.route("/deviceCate/getFenZuList", r -> Reply.ok("ok", groupsOf(r.userId())));
        s.route("/deviceCate/saveFenzu", this::saveFenzu);
        s.route("/deviceCate/updateFenZu", this::updateFenZu);
        s.route("/deviceCate/deleteFenZu", this::deleteFenZu);
        s.route("/deviceCate/changeCateOrder", this::changeCateOrder);
        s.route("/deviceCate/changDeviceCate", r -> setNameAndGroup(r, null));
        s.route("/device/getAllDevices", r -> Reply.ok("ok", devicesOf(r.userId())));
        s.route("/device/getVrDevices", r -> Reply.ok("ok", devicesOf(r.userId(), true)));
        s.route("/device/getLocaleDevices", r -> Reply.ok("ok", devicesOf(r.userId(), false)));
        s.route("/device/bindDevice", this::bindDevice);
        s.route("/device/setDeviceNameAndType", r -> setNameAndGroup(r, r.param("device_name")));
        s.route("/device/setDeviceName", this::setDeviceName);
        s.route("/device/breakDevice", this::breakDevice);
        s.route("/device/changeDeviceOrderNumInCate", this::changeDeviceOrder);
        s.route("/device/changeChannelOrder", this::changeChannelOrder);
        s.route("/device/setDeviceChannelName", this::setChannelName);
        s.route("/device/BindSharedDevice", this::bindSharedDevice);
        s.route("/device/getBindDeviceUserList", this::getBindDeviceUserList);
        s.route("/device/cancleBindDeviceByUserIds", this::cancelShares);
        s.route("/device/checkDeviceLocalUserPwd", this::checkDeviceLocalUserPwd);
        s.route("/common/account/checkDevice", this::checkDevice);
    }

    // ---- for the tests and the other areas

    /**
     * Makes a device known to the cloud, as its factory registers it: model code (e.g. "1000" an
     * IPC, "2101" an 8-channel DVR), detail type ("IPC_5" a fisheye, or null) and channel count.
     */
    public synchronized void addDevice(String deviceId, String model, String detailType, int channels) {
        devices.put(deviceId, new Device(deviceId, model, detailType, channels));
    }

    // These throw IllegalArgumentException with the server's message where the server refuses.

    /** Gives a known device an auth code that binding it must quote. */
    public synchronized void setAuthCode(String deviceId, String code) {
        known(deviceId).authCode = code;
    }

    /** Marks a known device online or offline (known devices start online). */
    public synchronized void setOnline(String deviceId, boolean online) {
        known(deviceId).online = online;
    }

    /**
     * Binds a known device to the user as its owner, into group cateId with that name and the
     * account on the device; the device stand-in then plays it with that account.
     */
    public synchronized void bind(String userId, String deviceId, String cateId, String name, String localUser, String localPwd) {
        try {
            Binding b = bindOwner(userId, device(deviceId), localUser, localPwd, null);
            moveTo(b, group(userId, cateId).id);
            b.name = name;
        } catch (Failure f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    /** Shares a bound device with another user, as its owner's share code does, under that name. */
    public synchronized void share(String deviceId, String userId, String name) {
        Device d = known(deviceId);
        try {
            addShare(userId, d, d.localUser, d.localPwd).name = name;
        } catch (Failure f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    /** Drops the device from the user's list, as breakDevice does (an owner's unbind frees it for all). */
    public synchronized void unbind(String userId, String deviceId) {
        try {
            unbind(binding(userId, deviceId));
        } catch (Failure f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    /** Adds a group to the user's list; answers its id. */
    public synchronized String addGroup(String userId, String name) {
        try {
            return newGroup(userId, name).id;
        } catch (Failure f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    /** The user's groups as getFenZuList answers them: cate_id, cate_name, order_num, in order. */
    public synchronized JSONArray groupsOf(String userId) {
        JSONArray a = new JSONArray();
        for (Group g : groups(userId)) {
            a.put(ReplacementServer.json("cate_id", g.id, "cate_name", g.name, "order_num", String.valueOf(g.order)));
        }
        return a;
    }

    /** The user's devices as getAllDevices answers them (EqupInfo's keys, channels included). */
    public synchronized JSONArray devicesOf(String userId) {
        JSONArray a = new JSONArray();
        for (Binding b : bindings) {
            if (b.user.equals(userId)) {
                a.put(json(b));
            }
        }
        return a;
    }

    // ---- deviceCate paths

    private synchronized Reply saveFenzu(Request r) throws Failure {
        newGroup(r.userId(), r.param("cat_name"));
        return Reply.ok("The group has been created", null);
    }

    private synchronized Reply updateFenZu(Request r) throws Failure {
        String user = r.userId();
        Group g = movableGroup(user, r.param("cate_id"));
        g.name = groupName(user, r.param("cate_name"));
        return Reply.ok("The group has been renamed", null);
    }

    /** The devices of a deleted group go to the default group. */
    private synchronized Reply deleteFenZu(Request r) throws Failure {
        String user = r.userId();
        Group g = movableGroup(user, r.param("cate_id"));
        for (Binding b : new ArrayList<>(bindings)) {
            if (b.user.equals(user) && g.id.equals(b.cateId)) {
                moveTo(b, DEFAULT_GROUP);
            }
        }
        groups(user).remove(g);
        renumber(groups(user));
        return Reply.ok("The group has been deleted", null);
    }

    private synchronized Reply changeCateOrder(Request r) throws Failure {
        String user = r.userId();
        Group g = movableGroup(user, r.param("cate_id"));
        int order = number(r.param("new_order"));
        // the two fixed groups keep the first places
        move(groups(user), g, Math.max(order, 2));
        return Reply.ok("ok", null);
    }

    // ---- device paths

    private synchronized Reply bindDevice(Request r) throws Failure {
        String user = r.userId();
        Device d = device(r.param("device_id"));
        bindOwner(user, d, r.param("local_user"), r.param("local_pwd"), r.param("verify"));
        return Reply.ok("The device has been bound", null);
    }

    /** setDeviceNameAndType (name given) and changDeviceCate (name null). */
    private synchronized Reply setNameAndGroup(Request r, String name) throws Failure {
        String user = r.userId();
        Binding b = binding(user, r.param("device_id"));
        Group g = group(user, r.param("cate_id"));
        if (b.owner == SHARED_GROUP.equals(g.id)) {
            throw new Failure(33, b.owner ? "Your own devices cannot go into the shared group"
                    : "A shared device stays in the shared group");
        }
        if (name != null) {
            b.name = deviceName(name);
        }
        moveTo(b, g.id);
        return Reply.ok("ok", null);
    }

    private synchronized Reply setDeviceName(Request r) throws Failure {
        Binding b = binding(r.userId(), r.param("device_id"));
        b.name = deviceName(r.param("device_name"));
        return Reply.ok("The name has been saved", null);
    }

    /** The owner's unbind frees the device for everyone; a shared user only drops the share. */
    private synchronized Reply breakDevice(Request r) throws Failure {
        unbind(binding(r.userId(), r.param("device_id")));
        return Reply.ok("The device has been deleted", null);
    }

    private void unbind(Binding b) {
        for (Binding x : new ArrayList<>(bindings)) {
            if (x == b || b.owner && x.device == b.device) {
                drop(x);
            }
        }
    }

    private synchronized Reply changeDeviceOrder(Request r) throws Failure {
        String user = r.userId();
        Binding b = binding(user, r.param("device_id"));
        if (!b.cateId.equals(r.param("cate_id"))) {
            throw new Failure(34, "The device is not in this group");
        }
        move(inGroup(user, b.cateId), b, number(r.param("order_num")));
        return Reply.ok("ok", null);
    }

    private synchronized Reply changeChannelOrder(Request r) throws Failure {
        Binding b = ownBinding(r.userId(), r.param("device_id"));
        List<Channel> sorted = sorted(b.device.channels);
        move(sorted, channel(b.device, r.param("channel")), number(r.param("order_num")));
        return Reply.ok("ok", null);
    }

    private synchronized Reply setChannelName(Request r) throws Failure {
        Binding b = ownBinding(r.userId(), r.param("device_id"));
        Channel c = channel(b.device, r.param("channel"));
        String name = r.param("channel_name").trim();
        if (name.isEmpty() || name.length() > 64) {
            throw new Failure(1, "Please enter a channel name of 1 to 64 characters");
        }
        c.name = name;
        return Reply.ok("The channel name has been saved", null);
    }

    /** A device shared to the caller: its owner's share code holds the account on the device. */
    private synchronized Reply bindSharedDevice(Request r) throws Failure {
        addShare(r.userId(), device(r.param("device_id")), r.param("local_user"), r.param("local_pwd"));
        return Reply.ok("The device has been added", null);
    }

    private synchronized Reply getBindDeviceUserList(Request r) throws Failure {
        Binding b = binding(r.userId(), r.param("device_id"));
        JSONArray a = new JSONArray();
        for (Binding x : bindings) {
            if (x.device == b.device && !x.owner) {
                a.put(ReplacementServer.json("user_id", x.user, "nickname", "", "user_img", ""));
            }
        }
        return Reply.ok("ok", a);
    }

    /** user_ids: "id1#id2"; only the owner removes shares. */
    private synchronized Reply cancelShares(Request r) throws Failure {
        Binding owner = ownBinding(r.userId(), r.param("device_id"));
        List<String> ids = new ArrayList<>();
        for (String id : r.param("user_ids").split("#")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        if (ids.isEmpty()) {
            throw new Failure(1, "Please choose the users to remove");
        }
        for (Binding x : new ArrayList<>(bindings)) {
            if (x.device == owner.device && !x.owner && ids.contains(x.user)) {
                drop(x);
            }
        }
        return Reply.ok("The users have been removed", null);
    }

    /** Keeps the account the user corrected for the device; the device itself judges it when played. */
    private synchronized Reply checkDeviceLocalUserPwd(Request r) throws Failure {
        Binding b = binding(r.userId(), r.param("device_id"));
        if (r.param("local_user").isEmpty()) {
            throw new Failure(1, "Please enter the device account");
        }
        b.device.localUser = r.param("local_user");
        b.device.localPwd = r.param("local_pwd");
        return Reply.ok("The device account has been saved", null);
    }

    /** data: whether binding the device needs its auth code. */
    private synchronized Reply checkDevice(Request r) throws Failure {
        Device d = device(r.param("device_id"));
        return Reply.ok("ok", d.authCode != null);
    }

    // ---- state

    private List<Group> groups(String user) {
        List<Group> list = groups.get(user);
        if (list == null) {
            list = new ArrayList<>();
            Group def = new Group(DEFAULT_GROUP, "My devices");
            Group shared = new Group(SHARED_GROUP, "Shared with me");
            shared.order = 1;
            list.add(def);
            list.add(shared);
            groups.put(user, list);
        }
        Collections.sort(list, (a, b) -> a.order - b.order);
        return list;
    }

    private Group group(String user, String cateId) throws Failure {
        for (Group g : groups(user)) {
            if (g.id.equals(cateId)) {
                return g;
            }
        }
        throw new Failure(30, "The group does not exist");
    }

    private Group movableGroup(String user, String cateId) throws Failure {
        Group g = group(user, cateId);
        if (g.id.equals(DEFAULT_GROUP) || g.id.equals(SHARED_GROUP)) {
            throw new Failure(31, "This group cannot be changed");
        }
        return g;
    }

    private Group newGroup(String user, String name) throws Failure {
        Group g = new Group(String.valueOf(nextGroup), groupName(user, name));
        nextGroup++;
        List<Group> list = groups(user);
        g.order = list.size();
        list.add(g);
        return g;
    }

    /** A group name of 1 to 64 characters that no other group of the user has. */
    private String groupName(String user, String name) throws Failure {
        name = name.trim();
        if (name.isEmpty() || name.length() > 64) {
            throw new Failure(1, "Please enter a group name of 1 to 64 characters");
        }
        for (Group g : groups(user)) {
            if (g.name.equals(name)) {
                throw new Failure(32, "A group of this name already exists");
            }
        }
        return name;
    }

    private static String deviceName(String name) throws Failure {
        name = name.trim();
        if (name.isEmpty() || name.length() > 64) {
            throw new Failure(1, "Please enter a device name of 1 to 64 characters");
        }
        return name;
    }

    Device device(String id) throws Failure {
        Device d = devices.get(id.trim());
        if (d == null) {
            throw new Failure(20, "The device does not exist");
        }
        return d;
    }

    private Device known(String id) {
        Device d = devices.get(id);
        if (d == null) {
            throw new IllegalArgumentException("The device does not exist");
        }
        return d;
    }

    private Binding bindOwner(String user, Device d, String localUser, String localPwd, String verify) throws Failure {
        Binding owner = ownerOf(d);
        if (owner != null) {
            throw new Failure(owner.user.equals(user) ? 22 : 21, owner.user.equals(user)
                    ? "You have already added this device" : "The device has been bound by another account");
        }
        if (d.authCode != null && !d.authCode.equalsIgnoreCase(verify == null ? "" : verify.trim())) {
            throw new Failure(23, "Wrong device auth code");
        }
        if (localUser == null || localUser.isEmpty()) {
            throw new Failure(1, "Please enter the device account");
        }
        d.localUser = localUser;
        d.localPwd = localPwd == null ? "" : localPwd;
        Binding b = new Binding(user, d, true);
        b.name = d.id;
        bindings.add(b);
        moveTo(b, DEFAULT_GROUP);
        NativeMediaPlayer.addDevice(d.id, d.localUser, d.localPwd, d.channels.size());
        return b;
    }

    private Binding addShare(String user, Device d, String localUser, String localPwd) throws Failure {
        Binding owner = ownerOf(d);
        if (owner == null) {
            throw new Failure(35, "The device has no owner to share it");
        }
        if (find(user, d) != null) {
            throw new Failure(22, owner.user.equals(user) ? "This is your own device" : "You have already added this device");
        }
        if (!d.localUser.equals(localUser) || !d.localPwd.equals(localPwd)) {
            throw new Failure(36, "The share code is no longer valid");
        }
        Binding b = new Binding(user, d, false);
        b.name = d.id;
        bindings.add(b);
        moveTo(b, SHARED_GROUP);
        return b;
    }

    private Binding ownerOf(Device d) {
        for (Binding b : bindings) {
            if (b.device == d && b.owner) {
                return b;
            }
        }
        return null;
    }

    private Binding find(String user, Device d) {
        for (Binding b : bindings) {
            if (b.device == d && b.user.equals(user)) {
                return b;
            }
        }
        return null;
    }

    /** The user's binding of the device, or a failure. */
    private Binding binding(String user, String deviceId) throws Failure {
        Binding b = find(user, device(deviceId));
        if (b == null) {
            throw new Failure(24, "The device is not in your list");
        }
        return b;
    }

    /** The user's binding of the device as its owner, or a failure. */
    private Binding ownBinding(String user, String deviceId) throws Failure {
        Binding b = binding(user, deviceId);
        if (!b.owner) {
            throw new Failure(25, "Only the owner of the device can do this");
        }
        return b;
    }

    private static Channel channel(Device d, String number) throws Failure {
        for (Channel c : d.channels) {
            if (String.valueOf(c.number).equals(number.trim())) {
                return c;
            }
        }
        throw new Failure(26, "The device has no such channel");
    }

    private List<Binding> inGroup(String user, String cateId) {
        List<Binding> list = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.user.equals(user) && cateId.equals(b.cateId)) {
                list.add(b);
            }
        }
        return sorted(list);
    }

    /** Puts the binding last in that group. */
    private void moveTo(Binding b, String cateId) {
        if (cateId.equals(b.cateId)) {
            return;
        }
        String old = b.cateId;
        b.cateId = null;
        if (old != null) {
            renumber(inGroup(b.user, old));
        }
        b.order = inGroup(b.user, cateId).size();
        b.cateId = cateId;
    }

    private void drop(Binding b) {
        bindings.remove(b);
        renumber(inGroup(b.user, b.cateId));
    }

    private static <T extends Ordered> List<T> sorted(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.sort(copy, (a, b) -> a.order - b.order);
        return copy;
    }

    /** Puts item where the item of order newOrder stands (or last), then numbers the list 0, 1, ... */
    private static <T extends Ordered> void move(List<T> sortedList, T item, int newOrder) {
        int to = sortedList.size() - 1;
        for (int i = 0; i < sortedList.size(); i++) {
            if (sortedList.get(i).order == newOrder) {
                to = i;
                break;
            }
        }
        sortedList.remove(item);
        sortedList.add(Math.min(to, sortedList.size()), item);
        renumber(sortedList);
    }

    private static <T extends Ordered> void renumber(List<T> sortedList) {
        for (int i = 0; i < sortedList.size(); i++) {
            sortedList.get(i).order = i;
        }
    }

    private static int number(String s) throws Failure {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Failure(1, "Bad order number");
        }
    }

    private JSONArray devicesOf(String user, boolean vr) {
        JSONArray a = new JSONArray();
        for (Binding b : bindings) {
            if (b.user.equals(user) && "IPC_5".equals(b.device.detailType) == vr) {
                a.put(json(b));
            }
        }
        return a;
    }

    private JSONObject json(Binding b) {
        Device d = b.device;
        Group g = null;
        for (Group x : groups(b.user)) {
            if (x.id.equals(b.cateId)) {
                g = x;
            }
        }
        JSONArray channels = new JSONArray();
        for (Channel c : d.channels) {
            channels.put(ReplacementServer.json("device_id", d.id, "channel", c.number, "channel_name", c.name,
                    "order_num", String.valueOf(c.order)));
        }
        // a null detail type leaves its key out
        return ReplacementServer.json("device_id", d.id, "device_name", b.name, "device_model", d.model,
                "cate_id", b.cateId, "cate_name", g == null ? "" : g.name, "order_num", String.valueOf(b.order),
                "if_online", d.online ? "1" : "0", "if_bind", "1", "local_user", d.localUser, "local_pwd", d.localPwd,
                "use_cloud_storage", server.area(CloudApi.class).planEnd(d.id) * 1000 > System.currentTimeMillis() ? "1" : "0", "can_use_cloud_storage", b.owner ? "1" : "0",
                "device_detail_type", d.detailType, "channels", channels);
    }
}
