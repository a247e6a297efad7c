/*
 * Wraps the JPush SDK so the app registers one push tag and can switch push on and off. init must
 * run before startJPush or stopJPush, because both pass the stored context to the SDK; a tag kept
 * from an earlier startJPush is applied again when init runs. startJPush does nothing for an empty
 * tag or when the cached "jpushswitch" value is "0". Otherwise it resumes a stopped service and
 * sets the tag, and isOpen turns true only once the SDK reports success. stopJPush clears the tag
 * and the alias and stops the service.
 */
package com.xc.hdscreen.jpush;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;

import java.util.HashSet;
import java.util.Set;

public class JPushHelper {

    private static final String TAG = "JPushHelper";

    private Context ctx;

    private String tag;

    /**
     * Set only from the setTags callback, so it can still be false right after startJPush returns.
     */
    private boolean isOPEN = false;

    private static JPushHelper instance = null;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static JPushHelper getInstance() {
        synchronized (JPushHelper.class) {
            if (instance == null) {
                instance = new JPushHelper();
            }
            return instance;
        }
    }

    public void init(Context ctx) {
        this.ctx = ctx;
        JPushInterface.init(ctx);
        if (!TextUtils.isEmpty(tag)) {
            startJPush(tag);
        }
    }

    public boolean isOpen() {
        return isOPEN;
    }

    public void startJPush(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        LogUtil.e("JPushHelper##startJPush== ", String.valueOf(StringCache.getInstance().queryCache("jpushswitch", "1").equals("0")));
        // The switch defaults to "1", so push starts unless "0" was stored; in that case the tag
        // is not remembered either.
        if (StringCache.getInstance().queryCache("jpushswitch", "1").equals("0"))
            return;

        this.tag = tag;

        Set<String> tags = new HashSet<String>();
        tags.add(tag);

        // Restarts a service that stopJPush halted, before the tag is set.
        if (JPushInterface.isPushStopped(ctx)) {
            JPushInterface.resumePush(ctx);
        }

        LogUtil.debugLog("JPushHelper##startJPush tag = %s", tag);

        //设置标签
        JPushInterface.setTags(ctx, tags, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                // Only result code 0 marks push as open; any other code leaves isOPEN unchanged.
                if (code == 0) {
                    isOPEN = true;
                    LogUtil.debugLog("setAlias##result isOPEN code = %d , alias = %s", code, alias);
                } else {
                    LogUtil.debugLog("setAlias##result OPENF code = %d , alias = %s", code, "null");
                }
            }
        });

    }

    public void stopJPush() {
        // Clearing the tag keeps a later init from registering it again.
        tag = "";
        JPushInterface.setAliasAndTags(ctx, "", null, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                if (alias != null) {
                    LogUtil.debugLog("user center setAlias##result null code = %d , alias = %s", code, alias);
                } else {
                    LogUtil.debugLog("user center setAlias##result null code = %d , alias = %s", code, "null");
                }
            }
        });

        if (!JPushInterface.isPushStopped(ctx)) {
            JPushInterface.stopPush(ctx);
        }
        // Set to false at once, without waiting for the alias and tag clear callback.
        isOPEN = false;
    }
}
