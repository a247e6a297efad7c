package com.xc.hdscreen.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.xc.hdscreen.manage.ChatManager;
import com.xc.hdscreen.utils.LogUtil;

import org.json.JSONObject;

/**
 * Opens the alarm of a tapped push notification: the push's extras carry the message's am_id,
 * which ChatManager.getMsg fetches and shows in EventDetailActivity.
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject extras = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            ChatManager.getInstace().getMsg(extras.getInt("am_id"), context);
        } catch (Exception e) {
            LogUtil.e("JPushReceiver", "no alarm in the push: " + e);
        }
    }
}
