// Stand-in for the JPush push SDK: keeps the push state, alias and tags in memory and answers
// tag/alias requests with code 0 on the main looper. A notification pushed to a tag this phone set
// (deliver) shows in the status bar; a tap on it sends ACTION_NOTIFICATION_OPENED to the app.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    /** Sent to the app when the user taps a notification; the extras ride under EXTRA_EXTRA (JSON). */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static Context app;
    private static int lastId;
    private static volatile boolean stopped;
    private static String alias = "";
    private static Set<String> tags = Collections.emptySet();

    /**
     * This only keeps the application context and clears the stopped flag; the real JPush init
     * also starts the push service and registers the phone with the push servers.
     */
    public static void init(Context context) {
        app = context.getApplicationContext();
        stopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
        setAliasAndTags(context, alias, newTags, callback);
    }

    /** A null set clears the tags. */
    public static synchronized void setAliasAndTags(Context context, String newAlias, Set<String> newTags,
                                                    final TagAliasCallback callback) {
        alias = newAlias == null ? "" : newAlias;
        tags = newTags == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<>(newTags));
        final String a = alias;
        final Set<String> t = tags;
        if (callback != null) {
            // The real SDK answers only after a server round trip and can report nonzero error
            // codes, for example without network.
            new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, a, t));
        }
    }

    /**
     * The push service delivers a notification pushed to that tag: shown when this phone set the
     * tag and push is on. Answers whether it was shown.
     */
    public static synchronized boolean deliver(String tag, String alert, String extras) {
        if (app == null || stopped || !tags.contains(tag)) {
            return false;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("jpush", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()).putExtra(EXTRA_EXTRA, extras);
        int id = ++lastId;
        Notification n = new Notification.Builder(app, "jpush")
                .setSmallIcon(app.getApplicationInfo().icon)
                .setContentTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()))
                .setContentText(alert)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(app, id, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        nm.notify(id, n);
        return true;
    }
}
