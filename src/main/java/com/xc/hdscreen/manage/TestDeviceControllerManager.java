/*
 * Sends requests to a demo-device server and reports each outcome as a broadcast through
 * Action.actionBroadcast, tagged with an action key and a status of 200, 401 or 601. A single
 * shared instance comes from getInstance, and init must give it the Context before any request,
 * because every response callback broadcasts with that stored ctx. Each request method builds a
 * parameter map, starts an HTTPClient call, and then converts the JSON reply inside the callback.
 * Any payload travels in the Bundle under "responseDatakey".
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.os.Bundle;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.DemoInfo;
import com.xc.hdscreen.bean.VersionBean;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.LogUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * demo设备请求类
 */
public class TestDeviceControllerManager implements IManager {
	
	/**
	 * Set only by init; the callbacks read it when a response arrives, so it must be assigned
	 * before any request is started.
	 */
	private Context ctx;
	public static TestDeviceControllerManager controllerManager;

	public static final TestDeviceControllerManager getInstance(){
		// The lazy check and the creation both run under the class lock, so two threads that call
		// this first at the same moment still get one instance.
		synchronized (TestDeviceControllerManager.class) {
			if(controllerManager==null){
				controllerManager=new TestDeviceControllerManager();
			}
			return controllerManager;
		}
	}

	@Override
	public void init(Context context) {
		this.ctx = context;
	}
	
	/**
	 * 版本更新检测
	 */
	public void actionUpdateVersion(final String action) {
		Map<String, String> params = new HashMap<String, String>();
		new HTTPClient(1, "https://server.example/version/app" ,params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0,int i) {
				LogUtil.e("actionUpdateVersion==arg0", arg0);
				try {
					VersionBean versionBean = null;
					JSONObject jobject = new JSONObject(arg0);
					// If the body is not JSON, or "code" or "data" is missing, the exception lands
					// in the catch below and is reported as 401, not as 601.
					int code = jobject.getInt("code");
					System.out.println("start get version ::::::::::"+arg0);
					if(code == 0){
						versionBean = VersionBean.paseVersion(jobject.getJSONObject("data"));
						Bundle b = new Bundle();
						b.putSerializable("responseDatakey", versionBean);
						Action.actionBroadcast(ctx, 200 , action,b);
					}
				} catch (Exception e) {
				    Action.actionBroadcast(ctx, 401, action);
					e.printStackTrace();
				}

			}
			
			@Override
			public void onError(Call call, Exception e, int i) {
				Action.actionBroadcast(ctx, 601, action);
			}
		}, null);
	}
	
	/**
	 * demo设备通道获取
	 */
	public void actionGetDemoDeviceParams() {
		String actionKey = "com.longse.freeip.getdemodeviceparams";
		Map<String, String> params = new HashMap<String, String>();
		new HTTPClient(1, "https://server.example/testDevice/getDeviceList",params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0,int i) {
				System.out.println("httpresponse fg = " + arg0);
				String str = arg0;
				List<DemoInfo> demos = new ArrayList<DemoInfo>();
				demos = DemoInfo.parse(str);
				Bundle b = new Bundle();
				// The cast only works if the List returned by parse is Serializable; any other
				// List type throws ClassCastException here.
				b.putSerializable("responseDatakey", (Serializable)demos);
				Action.actionBroadcast(ctx, 200 , actionKey,b);
			}
			
			@Override
			public void onError(Call call, Exception e, int i) {
				Action.actionBroadcast(ctx, 601, actionKey);
			}
		}, null);
	}
	
	/**
	 * 获取demo设备云存录像
	 */
	public void getDemoDeviceAction(String deviceName,String getCuttHoure,String streamType) {
		final String actionKey = "com.longse.freeip.getdemodeviceurlaction";
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_name", deviceName);
		params.put("time", getCuttHoure);
		params.put("type", streamType);
		new HTTPClient(1, "https://server.example/testDevice/getDeviceVideo" ,params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0,int i) {
				try {
					JSONObject object = new JSONObject(arg0);
					int code = object.getInt("code");
					if(code == 0){
						JSONObject object2 = object.getJSONObject("data");
						// optString returns an empty string rather than throwing when "url" is
						// absent, so a reply with code 0 but no url still broadcasts 200 with "".
						String url = object2.optString("url");
						Bundle b = new Bundle();
						b.putString("responseDatakey", url);
						Action.actionBroadcast(ctx, 200 , actionKey,b);
					}else{
						Action.actionBroadcast(ctx, 401 , actionKey);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, actionKey);
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int i) {
				Action.actionBroadcast(ctx, 601, actionKey);
			}
		}, null);
	}

	/**
	 * 扫描demo设备录像
	 */
	public void scanDeviceVideo(String deviceName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_name", deviceName);
		new HTTPClient(1, "https://server.example/testDevice/ScanDeviceByName" ,params, new StringCallback() {

			@Override
			public void onResponse(String s, int i) {

			}

			@Override
			public void onError(Call call, Exception e, int i) {

			}
		}, null);
	}
	
}
