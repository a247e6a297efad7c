// Replacement for the app's cloud HTTP API, used by the tests and the start runner: the account,
// user, common/account and version paths (users, captchas, mailed codes, avatars, feedback, app version).
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import server.ReplacementServer.Failure;
import server.ReplacementServer.Part;
import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;
import server.ReplacementServer.Session;

public class AccountApi implements ReplacementServer.Area {

    /** 3x5 pixel digits of the captcha image, row by row. */
    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"};

    private static final class User {
        final String id;
        final String name;
        String md5;
        String nickname = "";
        String realName = "";
        String email = "";
        String img = "";

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private ReplacementServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private String lastCaptcha;
    private final Map<String, String> mailCodes = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, List<Object>> videoRecords = new HashMap<>();
    private JSONObject version;
    private int nextId = 10001;

    @Override
    public void register(ReplacementServer s) {
        server = s;
        try {
            version = new JSONObject(ReplacementServer.resource("/server/version.json"));
            version.remove("comment");
            s.route(new URI(version.getString("download_link")).getPath(), r -> Reply.file("application/vnd.android.package-archive", apk()));
        } catch (Exception e) {
            throw new IllegalStateException("bad server/version.json", e);
        }
        s.route("/account/getCookie", r -> Reply.ok("ok", server.newSession().id));
        s.route("/common/account/getUserServerIP", r -> Reply.ok("ok", ReplacementServer.json(
                "user_server_ip", "127.0.0.1", "user_server_port", String.valueOf(server.port()),
                "videoRecordUrl", "http://server.example/common/account/videoRecord")));
        // traffic reports of the player, posted to videoRecordUrl: kept per device, the answer counts them
        s.route("/common/account/videoRecord", r -> {
            List<Object> kept = videoRecords.computeIfAbsent(r.param("device_id"), k -> new ArrayList<>());
            kept.add(r.param());
            return Reply.ok("ok", ReplacementServer.json("device_id", r.param("device_id"), "records", kept.size()));
        });
        s.route("/account/checkUsername", this::checkUsername);
        s.route("/account/getCaptcha", this::getCaptcha);
        s.route("/account/signupAdd", this::signupAdd);
        s.route("/account/login", this::login);
        s.route("/account/reAuthority", this::reAuthority);
        s.route("/account/sendForgetPwdMail", this::sendForgetPwdMail);
        s.route("/account/resetPwd", this::resetPwd);
        s.route("/account/WxLogin", r -> social(r, "wx", r.param("refresh_token"), "wx-"));
        s.route("/account/FbLogin", r -> social(r, "fb", r.param("token"), ""));
        s.route("/account/Twitter", r -> social(r, "tw", r.param("access_token"), "tw-"));
        s.route("/account/google", r -> social(r, "google", r.param("client_id"), "google-"));
        s.route("/user/getUserInfo", this::getUserInfo);
        s.route("/user/setNickName", this::setNickName);
        s.route("/user/setRealName", this::setRealName);
        s.route("/user/setPassword", this::setPassword);
        s.route("/user/SetUserImg", this::setUserImg);
        s.route("/account/setPic", this::setPic);
        s.route("/common/account/feedbackMessage", this::feedbackMessage);
        s.route("/version/app", r -> Reply.ok("ok", new JSONObject(versionRecord())));
    }

    // ---- for the tests

    /** Adds an account with that name (an e-mail name is also its address); answers its user id. */
    public synchronized String addUser(String name, String plainPassword) {
        User u = newUser(name, ReplacementServer.md5(plainPassword));
        return u.id;
    }

    /** The account as getUserInfo answers it, or null when there is none of that name. */
    public synchronized JSONObject user(String name) {
        User u = users.get(name);
        return u == null ? null : info(u);
    }

    /** The code of the last captcha image issued. */
    public synchronized String captcha() {
        return lastCaptcha;
    }

    /** The code of the captcha image issued to that session. */
    public synchronized String captchaOf(String session) {
        return captchas.get(session);
    }

    /** The code last mailed to that account by sendForgetPwdMail. */
    public synchronized String mailCodeOf(String user) {
        return mailCodes.get(user);
    }

    /** The feedback received: message, pic, email, phone, user_id. */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Sets the version name of the app's latest version record. */
    public synchronized void setVersionName(String name) {
        try {
            version.put("version_name", name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- account paths

    private synchronized Reply checkUsername(Request r) throws Failure {
        String name = r.param("user_name");
        if (name.isEmpty()) {
            throw new Failure(1, "Please enter an account name");
        }
        if (users.containsKey(name)) {
            throw new Failure(2, "The account already exists");
        }
        return Reply.ok("The account name is free", null);
    }

    private synchronized Reply getCaptcha(Request r) throws IOException, Failure {
        // the app sends the session as the form field "Cookie"; a Cookie header is taken too
        String id = r.form().get("Cookie");
        Session s = server.session(id != null && !id.isEmpty() ? id : r.sessionId());
        if (s == null) {
            throw new Failure(100, "No session: get a cookie first");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(random.nextInt(10));
        }
        captchas.put(s.id, code.toString());
        lastCaptcha = code.toString();
        return Reply.file("image/png", png(code.toString()));
    }

    private synchronized Reply signupAdd(Request r) throws Failure {
        String name = r.param("user_name");
        String password = r.param("password");
        String captcha = captchas.get(r.session().id);
        if (captcha == null || !captcha.equalsIgnoreCase(r.param("captcha").trim())) {
            throw new Failure(3, "Wrong verification code");
        }
        if (name.isEmpty() || password.isEmpty()) {
            throw new Failure(1, "Please enter an account name and a password");
        }
        if (users.containsKey(name)) {
            throw new Failure(2, "The account already exists");
        }
        newUser(name, password);
        captchas.remove(r.session().id);
        return Reply.ok("Registration succeeded", null);
    }

    private synchronized Reply login(Request r) throws Failure {
        User u = checkPassword(r.param("user_name"), r.param("password"));
        r.session().user = u.id;
        return Reply.ok("Login succeeded", info(u));
    }

    /** Logs in again on a new session, whose id is the answer. */
    private synchronized Reply reAuthority(Request r) throws Failure {
        User u = checkPassword(r.param("user_name"), r.param("password"));
        Session s = server.newSession();
        s.user = u.id;
        return Reply.ok("ok", s.id);
    }

    private synchronized Reply sendForgetPwdMail(Request r) throws Failure {
        User u = users.get(r.param("user_name"));
        if (u == null) {
            throw new Failure(1, "The account does not exist");
        }
        if (u.email.isEmpty()) {
            throw new Failure(6, "The account has no e-mail address");
        }
        mailCodes.put(u.name, String.valueOf(100000 + random.nextInt(900000)));
        return Reply.ok("A verification code has been sent to " + u.email, ReplacementServer.json("email_addr", u.email));
    }

    private synchronized Reply resetPwd(Request r) throws Failure {
        User u = users.get(r.param("user_name"));
        if (u == null) {
            throw new Failure(1, "The account does not exist");
        }
        String code = mailCodes.get(u.name);
        if (code == null || !code.equals(r.param("code").trim())) {
            throw new Failure(3, "Wrong verification code");
        }
        if (r.param("password").isEmpty()) {
            throw new Failure(1, "Please enter a password");
        }
        u.md5 = r.param("password");
        mailCodes.remove(u.name);
        return Reply.ok("The password has been reset", null);
    }

    /** A sign-in service's token logs in its own account, made at the first sign-in. */
    private synchronized Reply social(Request r, String service, String token, String prefix) throws Failure {
        if (token.isEmpty() || !token.startsWith(prefix)) {
            throw new Failure(7, "Sign-in failed: invalid token");
        }
        Session s = r.session();
        String name = service + ":" + token;
        User u = users.get(name);
        if (u == null) {
            u = newUser(name, null);
        }
        s.user = u.id;
        return Reply.ok("Login succeeded", info(u));
    }

    // ---- user paths

    private synchronized Reply getUserInfo(Request r) throws Failure {
        return Reply.ok("ok", info(user(r)));
    }

    private synchronized Reply setNickName(Request r) throws Failure {
        user(r).nickname = r.param("nickname");
        return Reply.ok("The nickname has been saved", null);
    }

    private synchronized Reply setRealName(Request r) throws Failure {
        user(r).realName = r.param("real_name");
        return Reply.ok("The name has been saved", null);
    }

    private synchronized Reply setPassword(Request r) throws Failure {
        User u = user(r);
        if (u.md5 == null || !u.md5.equalsIgnoreCase(r.param("old_pwd"))) {
            throw new Failure(2, "The old password is wrong");
        }
        if (r.param("new_pwd").isEmpty()) {
            throw new Failure(1, "Please enter a new password");
        }
        u.md5 = r.param("new_pwd");
        return Reply.ok("The password has been changed", null);
    }

    private synchronized Reply setUserImg(Request r) throws Failure {
        User u = user(r);
        Part f = r.file(null);
        if (f == null || f.data.length == 0) {
            throw new Failure(8, "No image received");
        }
        u.img = server.putFile(f.filename, imageType(f.filename), f.data);
        return Reply.ok("The picture has been saved", ReplacementServer.json("head_img", u.img));
    }

    // ---- feedback and version

    private synchronized Reply setPic(Request r) throws Failure {
        Part f = r.file("imageFile");
        if (f == null || f.data.length == 0) {
            throw new Failure(8, "No image received");
        }
        return Reply.ok("The picture has been uploaded", server.putFile(f.filename, imageType(f.filename), f.data));
    }

    private synchronized Reply feedbackMessage(Request r) throws Failure {
        if (r.param("message").trim().isEmpty()) {
            throw new Failure(1, "Please enter a message");
        }
        String user = r.sessionId() == null ? null : server.session(r.sessionId()).user;
        feedback.add(ReplacementServer.json("message", r.param("message"), "pic", r.param("pic"),
                "email", r.param("email"), "phone", r.param("phone"), "user_id", user == null ? "" : user));
        return Reply.ok("Thank you for your feedback", null);
    }

    private synchronized String versionRecord() {
        return version.toString();
    }

    /** The APK of the latest version: an archive that holds its version record. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("version.json"));
        zip.write(versionRecord().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    // ---- helpers

    private User newUser(String name, String md5) {
        User u = new User(String.valueOf(nextId++), name);
        u.md5 = md5;
        if (name.contains("@")) {
            u.email = name;
        }
        users.put(name, u);
        return u;
    }

    private User checkPassword(String name, String md5) throws Failure {
        User u = users.get(name);
        if (u == null) {
            throw new Failure(1, "The account does not exist");
        }
        if (u.md5 == null || !u.md5.equalsIgnoreCase(md5)) {
            throw new Failure(2, "Wrong password");
        }
        return u;
    }

    /** The logged-in user of the request. */
    private User user(Request r) throws Failure {
        String id = r.userId();
        for (User u : users.values()) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        throw new Failure(101, "Please log in first");
    }

    private static JSONObject info(User u) {
        return ReplacementServer.json("email_addr", u.email, "email_check", u.email.isEmpty() ? "0" : "1",
                "phone_number", "", "real_name", u.realName, "nickname", u.nickname, "user_img", u.img, "user_id", u.id);
    }

    private static String imageType(String filename) {
        String f = filename.toLowerCase();
        return f.endsWith(".png") ? "image/png" : f.endsWith(".jpg") || f.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    /** A PNG of the code's digits, each drawn larger with a random lift, over a few noise dots. */
    private byte[] png(String code) throws IOException {
        int scale = 5;
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, random.nextInt(12) == 0 ? 0xb0b0b0 : 0xffffff);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            String glyph = DIGITS[code.charAt(i) - '0'];
            int left = 10 + i * 22;
            int top = 4 + random.nextInt(10);
            int color = random.nextInt(0x60) << 16 | random.nextInt(0x60) << 8 | random.nextInt(0x60);
            for (int cell = 0; cell < 15; cell++) {
                if (glyph.charAt(cell) == '1') {
                    for (int dx = 0; dx < scale; dx++) {
                        for (int dy = 0; dy < scale; dy++) {
                            img.setRGB(left + cell % 3 * scale + dx, top + cell / 3 * scale + dy, color);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
