/*
 * Runs account operations against a user server: fetching the profile, changing nickname, real
 * name and password, and uploading an avatar and then downloading it again. It uses the same
 * singleton-plus-init pattern as the other managers, and the stored Context is what every callback
 * broadcasts with. Results go out through Action.actionBroadcast under a fixed action key per
 * operation. Status is 200 when the server code is 0, 401 for other codes, and 601 for network
 * errors or unparseable replies; the avatar upload instead reports a parse failure as 401. The
 * server's "msg" text, when present, travels in the Bundle under "responseDatakey".
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.jpush.JPushHelper;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.MD5Util;
import com.xc.hdscreen.utils.StringCache;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class UserControllerManager implements IManager {
	
	/**
	 * Assigned by init and read inside every response callback; requests started before init have
	 * no context to broadcast with.
	 */
	private Context ctx;
	public static UserControllerManager controllerManager;
	
	
	public static final UserControllerManager getInstance(){
		synchronized (UserControllerManager.class) {
			if(controllerManager==null){
				controllerManager=new UserControllerManager();
			}
			return controllerManager;
		}
	}

	@Override
	public void init(Context context) {
		this.ctx = context;
	}
	
	/**
	 * 获取用户信息
	 */
	public void getUserInfoaction() {
		Map<String, String> params = new HashMap<String, String>();
		new HTTPClient(1, "https://server.example/user/getUserInfo",params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0,int i) {
				LogUtil.e("UserControllerMerager==response", arg0);
				try {
					JSONObject object = new JSONObject(arg0);
					int code = object.getInt("code");
					if(code==0){
						// getString throws when any of the seven keys is missing, so a partial
						// "data" object falls to the catch and is reported as 601, with nothing
						// cached and no JPush start.
						JSONObject obj = object.getJSONObject("data");
						UserInfo info = new UserInfo();
						info.setEmail(obj.getString("email_addr"));
						info.setIfBind(obj.getString("email_check"));
						info.setPhoneNumber(obj.getString("phone_number"));
						info.setRealName(obj.getString("real_name"));
						info.setSubName(obj.getString("nickname"));
						info.setUserIconPath(obj.getString("user_img"));
						info.setUserId(obj.getString("user_id"));
						JPushHelper.getInstance().startJPush(info.getUserId());
						// Caching comes before the broadcast, so the stored UserInfo is already in
						// place when the 200 is sent.
						StringCache.getInstance().saveBusinessDate("userInfo", info);
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.getuserinfoaction");
					}else {
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putString("responseDatakey", msg);
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.getuserinfoaction",b);						
					}
					
				} catch (Exception e) {
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.getuserinfoaction");
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int i) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.getuserinfoaction");
			}
		}, null);
	}
	
	/**
	 * 设置用户昵称
	 */
	public void setNickNameAction(String nickName){
		Map<String, String> params = new HashMap<String, String>();
		params.put("nickname", nickName);
		new HTTPClient(1, "https://server.example/user/setNickName",params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0,int i) {
				try {
					JSONObject object = new JSONObject(arg0);
					int code = object.getInt("code");
					if(code==0){
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putString("responseDatakey", msg);
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.setnicknameaction",b);
					}else {
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putString("responseDatakey", msg);
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.setnicknameaction",b);
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.setnicknameaction");
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int i) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.setnicknameaction");
			}
		}, null);
	}
	
	/**
	 * 设置用户真实姓名
	 */
	public void setRealNameAction(String realName){
		Map<String, String> params = new HashMap<String, String>();
		params.put("real_name", realName);
		new HTTPClient(1, "https://server.example/user/setRealName",params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0,int i) {
				try {
					JSONObject object = new JSONObject(arg0);
					int code = object.getInt("code");
					if(code==0){
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putString("responseDatakey", msg);
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.setrealnameaction",b);
					}else {
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putString("responseDatakey", msg);
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.setrealnameaction",b);						
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.setrealnameaction");
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int i) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.setrealnameaction");
			}
		}, null);
	}
	
	/**
	 * 设置登录密码
	 */
	public void setPasswordAction(String oldPwd,String newPwd){
		Map<String, String> params = new HashMap<String, String>();
		// MD5Util is applied to each argument separately. The old and new values therefore reach
		// the server as two independent digests.
		params.put("old_pwd", MD5Util.getMD5Encoding(oldPwd));
		params.put("new_pwd", MD5Util.getMD5Encoding(newPwd));
		new HTTPClient(1, "https://server.example/user/setPassword",params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0,int i) {
				try {
					JSONObject object = new JSONObject(arg0);
					int code = object.getInt("code");
					if(code==0){
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putString("responseDatakey", msg);
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.setpasswordaction",b);
					}else {
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putString("responseDatakey", msg);
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.setpasswordaction",b);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.setpasswordaction");
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int i) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.setpasswordaction");
			}
		}, null);
	}

	
	
	/**
	 * 保存用户头像
	 */
	@SuppressWarnings("unused")
	public void saveIcon() {
		LogUtil.debugLog("saveIconsaveIconsaveIconsaveIcon");
		LocaleFileManager.getInstance().compressIcon();
		Map<String, File> params = new HashMap<String, File>();
		Map<String, String> infos = new HashMap<String, String>();
		params.put(LocaleFileManager.getInstance().getIcon().getName(), LocaleFileManager.getInstance().getIcon());
		final String url = "https://server.example/user/SetUserImg";
		// The file is posted under the form field "filename". This overload takes no trailing null
		// argument, unlike the other HTTPClient calls in this class.
		new HTTPClient(url,"filename",LocaleFileManager.getInstance().getIcon(),new StringCallback() {
			@Override
			public void onResponse(String arg0,int i) {
				LogUtil.debugLog("cs------------HTTPClient==saveIcon" + arg0);
				
				try {
					JSONObject dataJSON = new JSONObject(arg0);
					if(dataJSON.optInt("code")==0){
						JSONObject object = dataJSON.getJSONObject("data");
						String imgUrl = object.optString("head_img");
						// On success the uploaded image is downloaded again with isInit false.
						// When that download produces a file, a second 200 broadcast follows under
						// the same action key, so listeners may receive it twice.
						getHttpUserIcon(imgUrl, false);
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.setuserimgaction");
					}else {
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.setuserimgaction");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 401, "com.longse.freeip.setuserimgaction");
				}
			}
			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtil.debugLog("action===setUserImgAction onerror");
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.setuserimgaction");
			}
		});
	
	}
	
	/**
	 * 获取并保存用户头像
	 */
	private void getHttpUserIcon(final String url,final boolean isInit) {
		if (!TextUtils.isEmpty(url)) {
			final String cardPath = LocaleFileManager.getInstance().getPath(1);
			final String headName = "userIcon.jpeg";
			LogUtil.debugLog("AppSettingManager debug##saveUserIcon name = userIcon.jpeg");
			new HTTPClient(0, url, null, new FileCallBack(cardPath, headName) {

				@Override
				public void inProgress(float arg0, long arg1, int arg2) {

				}

				@Override
				public void onError(Call arg0, Exception arg1, int arg2) {
				}

				@Override
				public void onResponse(File arg0, int arg1) {
					// A 200 broadcast is sent only when the downloaded file exists and the call
					// did not come from initialization; download errors send no broadcast at all.
					if (arg0.exists()) {
						LogUtil.debugLog("AppSettingManager debug##saveUserIcon ok");
						if (!isInit) {
							Action.actionBroadcast(ctx, 200,  "com.longse.freeip.setuserimgaction");
						}
					}
				}
			}, null);
		}
	}
}
