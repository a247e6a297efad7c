// Stand-in for the JPush push SDK: keeps the push state, alias and tags in memory and answers
// tag/alias requests with code 0 on the main looper. No messages are ever pushed.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    private static volatile boolean stopped;
    private static String alias = "";
    private static Set<String> tags = Collections.emptySet();

    public static void init(Context context) {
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
            new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, a, t));
        }
    }
}
