// Stand-in for a ShareSDK sign-in platform: showUser completes the sign-in at once, stores a
// generated token in the PlatformDb and reports ACTION_USER_INFOR on the main looper. No sign-in
// service is reached; the app's own server accepts the generated refresh token.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;

    private final PlatformDb db;
    private PlatformActionListener listener;

    protected Platform(String name) {
        db = new PlatformDb(name);
    }

    /** Whether the platform's client app is there; the stand-in is its own client. */
    public boolean isClientValid() {
        return true;
    }

    public boolean isAuthValid() {
        return db.getToken() != null;
    }

    /**
     * removeCookie is ignored and only the stored values are cleared; the real ShareSDK also
     * removes the web sign-in cookies when it is true.
     */
    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Client or web sign-in: the stand-in signs in the same way for both. */
    public void SSOSetting(boolean disable) {
    }

    public PlatformDb getDb() {
        return db;
    }

    /** Signs in (when not yet) and reports the user of the account; account null = the signed-in user. */
    public void showUser(String account) {
        if (!isAuthValid()) {
            db.put("token", UUID.randomUUID().toString());
            db.put("refresh_token", "wx-" + UUID.randomUUID());
            db.put("userID", UUID.randomUUID().toString());
        }
        final HashMap<String, Object> res = new HashMap<>();
        res.put("openid", db.get("userID"));
        final PlatformActionListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onComplete(this, ACTION_USER_INFOR, res));
        }
    }
}
