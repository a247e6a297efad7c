/*
 * Sends the app's device-group and cloud-storage requests to the server through HTTPClient. Each
 * reply becomes a result code passed to Action.actionBroadcast, with any parsed payload in a
 * Bundle under "responseDatakey". Every public method builds its own parameter map, issues one
 * asynchronous request and answers in its callback under its own action string, so callers listen
 * for that string instead of taking a return value. The one shared instance keeps the Context
 * given to init, and every callback reads it, so init must run before any reply arrives. Group
 * methods report network errors as 601, and the three cloud methods report them as 501.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.CateItem;
import com.xc.hdscreen.bean.CloudDevcieBean;
import com.xc.hdscreen.bean.CloudVideoBean;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCateManager implements IManager{
	private Context ctx;
	public static DeviceCateManager cateManager;
	private static final String TAG = "DeviceCateManager";
	/**
	 * Creates the instance lazily. Locking on the class object means concurrent first calls still
	 * end up with one instance. A new instance has no Context until init is called.
	 */
	public static final DeviceCateManager getInstance(){
		synchronized (DeviceCateManager.class) {
			if(cateManager == null){
				cateManager = new DeviceCateManager();
			}
			return cateManager;
		}
	}

	@Override
	public void init(Context ctx) {
		// Must be set before any request is issued, because every response callback passes this
		// field to Action.actionBroadcast.
		this.ctx = ctx;
	}
	/**
	 * 获取分组
	 */
	public void actionGetFenzuAction(){
		Map<String,String> params = new HashMap<>();
		// Sends an empty parameter map. The reply is read as a "code" plus a "data" array of
		// objects holding "cate_id" and "cate_name".
		new HTTPClient(1, "https://server.example/deviceCate/getFenZuList", params, new StringCallback() {		

			@Override
			public void onResponse(String response, int id) {
				LogUtil.e("cs======actionGetFenzuAction", response);
				// A null or empty body is treated like a network failure and reported as 601.
				if (TextUtils.isEmpty(response)) {
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.getfenzuaction");
				} else {
					try {
						JSONObject json = new JSONObject(response);
						// optInt returns 0 when "code" is absent, so a body such as {"data":[]}
						// counts as success and yields an empty list. Any other code sends no
						// broadcast.
						if (null != json && 0 == json.optInt("code")) {
							JSONArray jarray;
							List<CateItem> groupList = new ArrayList<CateItem>();
							jarray = json.getJSONArray("data");
							// Caches the raw data array text before parsing; a missing array
							// fails the lookup above and is reported as 401.
							StringCache.getInstance().addCache("savegroup", String.valueOf(jarray));
							
								groupList.clear();
								for (int i = 0; i < jarray.length(); i++) {
									JSONObject item = jarray.getJSONObject(i);
									CateItem cate = new CateItem();
									cate.cateId = item.optString("cate_id");
									// Names arrive URL-encoded and are decoded as UTF-8, so
									// "My%20Group" or "My+Group" becomes "My Group". A missing
									// name is read as the empty string by optString.
									cate.cateName = URLDecoder.decode(item.optString("cate_name"), "UTF-8");
									groupList.add(cate);
								}
								Bundle b = new Bundle();
								// The cast is valid because ArrayList is Serializable. Listeners
								// read the group list back from "responseDatakey".
								b.putSerializable("responseDatakey", (Serializable)groupList);
								Action.actionBroadcast(ctx, 200, "com.longse.freeip.getfenzuaction", b);
						}
					}catch (JSONException | UnsupportedEncodingException e1) {
						e1.printStackTrace();
						// Both a missing "data" array and a failed name decode end here as 401,
						// with no payload.
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.getfenzuaction");
					}
					
				}
			}

			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.getfenzuaction");
			}			
		},null);
	}
	/**
	 * 修改分组名称
	 */
	public void actionUpdateFenzuAction(String cateName,String cateId){
		// Renames group cateId to cateName. Both values go to the server as given, with no local
		// check for null or empty.
		Map<String,String> params = new HashMap<>();
		params.put("cate_name", cateName);
		params.put("cate_id", cateId);
		
		new HTTPClient(1,"https://server.example/deviceCate/updateFenZu", params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0, int arg1) {
				try {
					LogUtil.debugLog("update group name response = %s",arg0);
					JSONObject jobject = new JSONObject(arg0);
					int code = jobject.getInt("code");
					// Same test as code == 0, done on the string form. Any non-zero code is passed
					// on unchanged as the broadcast result, so a server code 3 reaches listeners
					// as 3 together with the server's "msg" text.
					if (String.valueOf(code).equals("0")) {
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.updatefenzuaction");
					} else {
						// getString throws when "msg" is absent, and getInt above throws when
						// "code" is absent, so such replies end in the catch as 601.
						String msg = jobject.getString("msg");
						Bundle b = new Bundle();
						b.putSerializable("responseDatakey", msg );
						Action.actionBroadcast(ctx, code, "com.longse.freeip.updatefenzuaction", b);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.updatefenzuaction");
				}
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.updatefenzuaction");
			}
		},null);
	}
	/**
	 *  删除分组
	 */
	public void actionDeleteFenZuAction(CateItem newItem){
		// Deletes by the item's id only. A null newItem throws here before any request is made.
		Map<String,String> params = new HashMap<>();
		params.put("cate_id", newItem.getCateId());
		new HTTPClient(1,"https://server.example/deviceCate/deleteFenZu", params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0, int arg1) {
				try {
					JSONObject object = new JSONObject(arg0);
					int code  = object.getInt("code");
					// Unlike the rename call, every non-zero server code is collapsed into 401,
					// with the server's "msg" attached. A reply without "code" or "msg" throws and
					// becomes 601.
					if (0 == code) {
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.deletefenzuaction");
					} else {
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putSerializable("responseDatakey", msg );
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.deletefenzuaction", b);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.deletefenzuaction");
				}
				
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.deletefenzuaction");
			}
		},null);
	}
	/**
	 * 保存分组
	 */
	public void actionSaveFenZuAction(String name){
		Map<String,String> params = new HashMap<>();
		// The name goes out under the key "cat_name", while the rename request uses "cate_name".
		// Each key must match what its endpoint reads.
		params.put("cat_name", name);
		
		new HTTPClient(1,"https://server.example/deviceCate/saveFenzu", params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0, int arg1) {
				try {
					JSONObject object = new JSONObject(arg0);
					int code = object.getInt("code");
					if (0 == code) {
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.savefenzuaction");
					} else {
						String msg = object.getString("msg");
						Bundle b = new Bundle();
						b.putSerializable("responseDatakey", msg );
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.savefenzuaction", b);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.savefenzuaction");
				}
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.savefenzuaction");
			}
		},null);
	}
	/**
	 * 修改设备所属分组
	 */
	public void actionChangeDeviceCateAction(String deviceId,String cateid){
		// Moves deviceId into group cateid. The reply reports only success or failure.
		Map<String,String> params = new HashMap<>();
		params.put("device_id", deviceId);
		params.put("cate_id", cateid);
		new HTTPClient(1,"https://server.example/deviceCate/changDeviceCate", params, new StringCallback() {
			@Override
			public void onResponse(String arg0, int arg1) {
				try {
					JSONObject object = new JSONObject(arg0);
					int code = object.getInt("code");
					if (0 == code) {
						// The action string is spelled "cahngedeviceaction", so receivers must
						// register that exact text.
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.cahngedeviceaction");
					} else {
						// A non-zero code gives 401 with no Bundle, so listeners get no server
						// message for this action.
						Action.actionBroadcast(ctx, 401, "com.longse.freeip.cahngedeviceaction");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 601, "com.longse.freeip.cahngedeviceaction");
				}
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				Action.actionBroadcast(ctx, 601, "com.longse.freeip.cahngedeviceaction");
			}
		},null);
	}
	/**
	 * 获取设备的云存储视频列表
	 */
	public void actionGetCloudVideoList(String device_id,String vl_id){
		// Asks for the cloud-stored clips of one device. vl_id is sent as given, and the reply is
		// handled the same way as in the other two cloud calls.
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", device_id);
		params.put("vl_id", vl_id);
		LogUtil.e("actionGetCloudDeviceList===device_id====", device_id+";;;;"+vl_id);
		new HTTPClient(1, "https://server.example/device/getDeviceCloudStorageVideoList", params, new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				LogUtil.e("actionGetCloudDeviceList===arg0",response);
				try {
					JSONObject jobject = new JSONObject(response);
					int code = jobject.getInt("code");
					if (0==code) {
						// optJSONArray returns null when "data" is absent or not an array. In that
						// case nothing is broadcast, even though the code was 0.
						JSONArray array =jobject.optJSONArray("data");
						if (array !=null) {
							int len = array.length();
							ArrayList<CloudVideoBean> datas = new ArrayList<CloudVideoBean>();
							for (int i = 0; i < len; i++) {
								// Each element goes through CloudVideoBean.parse, and entries for
								// which it returns null are dropped. The list can therefore be
								// shorter than the array: 5 elements with 1 null result give 4
								// beans.
								CloudVideoBean event = CloudVideoBean.parse(array.optJSONObject(i));
								LogUtil.e("actionGetCloudDeviceList===CloudVideoBean", event+"");
								if (event !=null) {
									datas.add(event);
								}
							}
							Bundle b = new Bundle();
							b.putSerializable("responseDatakey", datas);
							LogUtil.e("actionGetCloudDeviceList===BundleBundle", datas+"");
							Action.actionBroadcast(ctx, 200, "com.longse.freeip.getCloudVideoList", b);
						}
					}else {
						// Failures carry the message with putString rather than putSerializable. A
						// non-zero code with an empty or missing "msg" sends no broadcast.
						String msg=jobject.optString("msg");
						if (!TextUtils.isEmpty(msg)) {
							Bundle b = new Bundle();
							b.putString("responseDatakey", msg);
							Action.actionBroadcast(ctx, 501, "com.longse.freeip.getCloudVideoList", b);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse failures, including a missing "code", reach listeners as 501 without a
					// Bundle.
					Action.actionBroadcast(ctx, 501, "com.longse.freeip.getCloudVideoList");
				}
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				Action.actionBroadcast(ctx, 501, "com.longse.freeip.getCloudVideoList");
			}
		}, null);
	}
	/**
	 * 获取云存储的设备
	 */
	public void actionGetAllCloudDeviceList(){
		Map<String, String> params = new HashMap<String, String>();
		// Sends only the empty map. Reply handling follows actionGetCloudVideoList, but with
		// CloudDevcieBean items and its own action string.
		new HTTPClient(1, "https://server.example/device/getAllDevicesHadTurnOnCloudStorage", params, new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				LogUtil.e("actionGetCloudDeviceList===arg0",response);
				try {
					JSONObject jobject = new JSONObject(response);
					int code = jobject.getInt("code");
					if (0==code) {
						JSONArray array =jobject.optJSONArray("data");
						if (array !=null) {
							int len = array.length();
							ArrayList<CloudDevcieBean> datas = new ArrayList<CloudDevcieBean>();
							for (int i = 0; i < len; i++) {
								CloudDevcieBean event = CloudDevcieBean.parse(array.optJSONObject(i));
								LogUtil.e("actionGetCloudDeviceList===CloudDevcieBean", event+"");
								if (event !=null) {
									datas.add(event);
								}
							}
							Bundle b = new Bundle();
							b.putSerializable("responseDatakey", datas);
							LogUtil.e("actionGetCloudDeviceList===BundleBundle", datas+"");
							Action.actionBroadcast(ctx, 200, "com.longse.freeip.getCloudDeviceList", b);
						}
					}else {
						String msg=jobject.optString("msg");
						if (!TextUtils.isEmpty(msg)) {
							Bundle b = new Bundle();
							b.putString("responseDatakey", msg);
							Action.actionBroadcast(ctx, 501, "com.longse.freeip.getCloudDeviceList", b);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 501, "com.longse.freeip.getCloudDeviceList");
				}
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				Action.actionBroadcast(ctx, 501, "com.longse.freeip.getCloudDeviceList");
			}
		}, null);
	}
	/**
	 * 按时间获取设备的云存储视频列表
	 */
	public void actionGetDevcieCloudByTime(String deviceId,String time){
		// Same flow as actionGetCloudVideoList, but filtered by the time value, which is passed
		// exactly as the caller formats it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", deviceId);
		params.put("time", time);
		
		new HTTPClient(1,"https://server.example/device/getDeviceCloudStorageVideoListByTime", params, new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				LogUtil.e("actionGetDevcieCloudByTime===arg0",response);
				try {
					JSONObject jobject = new JSONObject(response);
					int code = jobject.getInt("code");
					if (0==code) {
						JSONArray array =jobject.optJSONArray("data");
						if (array !=null) {
							int len = array.length();
							ArrayList<CloudVideoBean> datas = new ArrayList<CloudVideoBean>();
							for (int i = 0; i < len; i++) {
								CloudVideoBean event = CloudVideoBean.parse(array.optJSONObject(i));
								LogUtil.e("actionGetDevcieCloudByTime===CloudVideoBean", event+"");
								if (event !=null) {
									datas.add(event);
								}
							}
							Bundle b = new Bundle();
							b.putSerializable("responseDatakey", datas);
							LogUtil.e("actionGetDevcieCloudByTime===BundleBundle", datas+"");
							Action.actionBroadcast(ctx, 200, "com.longse.freeip.actionGetDevcieCloudByTime", b);
						}
					}else {
						String msg=jobject.optString("msg");
						if (!TextUtils.isEmpty(msg)) {
							Bundle b = new Bundle();
							b.putString("responseDatakey", msg);
							Action.actionBroadcast(ctx, 501, "com.longse.freeip.actionGetDevcieCloudByTime", b);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Action.actionBroadcast(ctx, 501, "com.longse.freeip.actionGetDevcieCloudByTime");
				}
			}
			
			@Override
			public void onError(Call call, Exception arg1, int arg2) {
				// Logs the call, the exception and the id before reporting 501. It is the only
				// cloud call that records why the request failed.
				LogUtil.e("actionGetDevcieCloudByTime===call", String.valueOf(call)+"%%Exception=="+String.valueOf(arg1)+"%%int=="+arg2);
				Action.actionBroadcast(ctx, 501, "com.longse.freeip.actionGetDevcieCloudByTime");
			}
		}, null);
	}
}
