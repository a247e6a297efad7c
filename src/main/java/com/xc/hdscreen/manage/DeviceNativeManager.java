/*
 * Sends device parameter get and set requests through the native player layer and turns the
 * asynchronous native replies into broadcasts. Each request runs on one background thread, in
 * submission order. It builds a parameter map, serializes it with JniRequestUtils, creates a
 * NativeMediaPlayer bound to the shared handler, and sends the text through the static JNI call.
 * Replies arrive at that handler, which picks the result action from the reply type and clears the
 * player reference. The type from the last set call is kept in mType and decides the set request
 * format.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.AppContext;
import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.utils.JniRequestUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNativeManager implements IManager {
 
	private Context ctx;
	/**
	 * A single worker thread, so requests never overlap and are sent in the order they were
	 * queued.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private static DeviceNativeManager instance;
	private NativeMediaPlayer nativeMediaPlayer;
	public static final int TYPEIPC= 1;
	public static final int TYPENVR= 2;
	
	/**
	 * Stays -1 until the first set call. It is only compared with TYPENVR, so any other value uses
	 * the generic request format.
	 */
	private int mType=-1;
	public static DeviceNativeManager getInstance(){
		synchronized (DeviceNativeManager.class) {
			if(instance == null){
				instance = new DeviceNativeManager();
			}
			return instance;
		}
	}

	@Override
	public void init(Context ctx) {
		this.ctx = ctx;
	}

	public void getDeviceSetting(final String deviceId, final String dev_username, final String dev_userpassword) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				LogUtil.e("getDeviceSettinggetDeviceSetting");
				// Only the get path writes this tag. Set requests leave the previous value in
				// place.
				AppContext.setDeviceParamsTag = "com.longse.freeip.getnadevpa";
				String params = createGetParams(deviceId, dev_username, dev_userpassword);

				// A new player is created for each request and given the handler, so its reply
				// comes back through handleMessage, where the reference is dropped again.
				nativeMediaPlayer = new NativeMediaPlayer(handler);
				NativeMediaPlayer.JniSendJsonReqToPlatformV2(deviceId, params);
			}
		});
	}

	public void setDeviceSetting(final String deviceId, final String dev_username, final String dev_userpassword, final Map<String, Object> param, final int type) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// Stored before the parameters are built, because createParams reads mType to
				// choose the NVR format.
				mType=type;
				String params = createSetParams(deviceId, dev_username, dev_userpassword, param);
				LogUtil.e("setDeviceSettingsetDeviceSettingsetDeviceSetting");
				nativeMediaPlayer = new NativeMediaPlayer(handler);
				NativeMediaPlayer.JniSendJsonReqToPlatformV2(deviceId, params);
			}
		});
	}

	private String createGetParams(String deviceId, String dev_username, String dev_userpassword) {
		String params = "";
		// If any of the three values is null, the request text is the empty string, and that empty
		// string is still sent.
		if (null != deviceId && dev_username != null && dev_userpassword != null)
        	params = createParams(new HashMap<String, Object>(), deviceId, dev_username, dev_userpassword, false);
        return params;
    }
	
    private String createSetParams(String deviceId, String dev_username, String dev_userpassword, Map<String, Object> params) {
    	String result = "";
    	// The caller's map receives the command and credential keys in place, so after the call it
    	// also holds device_id and dev_passwd.
    	if (null != deviceId && dev_username != null && dev_userpassword != null)
    		result= createParams(params, deviceId, dev_username, dev_userpassword, true);
    	return result;
    }
    
    private String createParams(Map<String, Object> params, String deviceId, String dev_username, String dev_userpassword, boolean isSet){
    	String param = "";
        if (null != params && deviceId != null && dev_username != null && dev_userpassword != null) { 
            params.put("cmd", isSet ? "cmd_set_param" : "cmd_get_param"); 
            params.put("device_id", deviceId);
            params.put("dev_username", dev_username); 
            params.put("dev_passwd", dev_userpassword);
            params.put("channel_id", 0);
            params.put("channel", 0);
            // mType keeps its value from the last set call, so only set requests read it; get
            // requests always use the generic format.
            if(isSet && mType==TYPENVR){
            	param = JniRequestUtils.getPostNVRNameParma(params);
            }else{
            	param = JniRequestUtils.getRequestToJni(params);
            }
        }
        return param;
    }
    
    // 设备参数设置回调参数
    private Handler handler = new Handler(){
    	// Built with the no-argument Handler constructor when the instance is created. It
    	// therefore runs on the Looper of the thread that first calls getInstance, and that thread
    	// must have a Looper.
    	@Override
    	public void handleMessage(Message msg) { 
    		super.handleMessage(msg);
    		// Only messages with what equal to 7827 that carry a JniResponseBean are handled; all
    		// others are ignored.
    		if (7827 == msg.what) {
    			if (msg.obj != null && msg.obj instanceof JniResponseBean) {
    				JniResponseBean response = (JniResponseBean) msg.obj;
    				LogUtil.e("DeviceNativeManagerDeviceNativeManager");
    				// A missing type is checked first because switching on a null String throws.
    				// It is reported as a failed get.
    				if (response.getType() == null ) {
    					nativeMediaPlayer = null;
    					Action.actionBroadcast(ctx, 404, "com.longse.freeip.getnadevpa", null);
					} else {
						LogUtil.e("JNImsg======", msg.obj+"");
						LogUtil.e("responseresponse###", response.getType()+"");
						switch (response.getType()) {
						case "get_param":
							//获取参数
							if (response.getResponseCode() == 0) {
								AppContext.getDeviceInfo = true;
								LogUtil.e("responseresponse==", JniResponseBean.jsonData);	
								Bundle b = new Bundle();
								// The payload is the static JniResponseBean.jsonData, read when
								// the message is handled, not a field of this response object.
								b.putSerializable("responseDatakey", JniResponseBean.jsonData);
								Action.actionBroadcast(ctx, 200, "com.longse.freeip.getnadevpa", b);
							}else {
								AppContext.getDeviceInfo = false;
								Action.actionBroadcast(ctx, 404, "com.longse.freeip.getnadevpa", null);
							}
							break;
						case "set_param":
							//设置参数
							if (response.getResponseCode() == 0) {
								// This return skips the reset of nativeMediaPlayer after the
								// switch.
								if (TextUtils.isEmpty(JniResponseBean.jsonData)) {
									Action.actionBroadcast(ctx, 404, "com.longse.freeip.setnadevpa", null);
									return;
								}
								try {
									JSONObject obj = new JSONObject(JniResponseBean.jsonData);
									// A successful native call still needs responseCode 0 inside
									// the JSON; a missing field defaults to -1 and counts as a
									// failure. A JSONException is only printed, so no broadcast is
									// sent.
									int code = obj.optInt("responseCode", -1);
									switch (code) {
										case 0://设置成功
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey", JniResponseBean.jsonData);
											Action.actionBroadcast(ctx, 200, "com.longse.freeip.setnadevpa", b);
											break;
										default://其他情况设置失败
											Action.actionBroadcast(ctx, 404, "com.longse.freeip.setnadevpa", null);
											break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else {
								Action.actionBroadcast(ctx, 404, "com.longse.freeip.setnadevpa", null);
							}
							break;
						case "session_status":
							//能连上
							LogUtil.e("response.getResponseCode()", response.getResponseCode()+"");
							if (response.getResponseCode() == 0) {
								Action.actionBroadcast(ctx, 200, "com.longse.freeip.getsessionsuccess", null);
							}else {
								// A failed session is reported under the get action string, not
								// under a session action.
								Action.actionBroadcast(ctx, 404, "com.longse.freeip.getnadevpa", null);
							}
							break;
						}
						// Reached for every non-null type, including unknown ones, which send no
						// broadcast.
						nativeMediaPlayer = null;
					}
    			}
    		}
    	}; 
    };
}
