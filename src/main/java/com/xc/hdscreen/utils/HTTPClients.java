/*
 * Wraps OkHttpUtils so that each constructor builds one HTTP request and sends it straight away.
 * Every path adds a Cookie header that carries a language code from getSystemLanguage and, except
 * for the getCookie address, a PHPSESSID read from StringCache. Generic GET and POST requests go
 * through createRequest, which reads the method, url and params fields. createRequest first calls
 * getCookieFromServer when the cached cookie is empty. POST bodies are JSON envelopes made by the
 * getPostName* helpers. Some constructors turn the server reply into an Action broadcast for a
 * Context, and the last built RequestCall is kept in call so that cancelHTTP can stop it.
 */
package com.xc.hdscreen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPClients {

	/** HTTP GET */
	public static final int GET_METHOD = 0;
	/** HTTP POST */
	public static final int POST_METHOD = 1;

	/**
	 * Chooses between GET_METHOD and POST_METHOD inside createRequest(String); any value other
	 * than GET_METHOD builds a POST.
	 */
	private int method;
	
	private String url;
	private Map<String, String> params;
	private Callback requestCallback;

	/**
	 * The last built request; cancelHTTP acts on it and does nothing while it is still null.
	 */
	private RequestCall call;
	private Response response;


	/**
	 * 上传单个文件
	 */
	public HTTPClients(String key, String filename, File file, String url, Map<String, String> params, Callback requestCallback) {
		// Uploads one file as multipart form data. The params map goes in as plain form fields
		// beside the file, and the request starts before the constructor returns.
		this.params = params;
		call = OkHttpUtils.post()//
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().getBusinessDate("cookie"))//
				.addFile(key, filename, file)//
				.url(url)//
				.params(params)//
				.build();
		// No timeout is set on this call, so it uses the library default.
		call.execute(requestCallback);
	}

	/**
	 * Uploads several files and reports the outcome as an Action broadcast with the given action
	 * string, instead of handing the reply to a caller's callback.
	 */
	public HTTPClients(String url, Map<String, File> paramsFile, Map<String, String> params, Context context, String action, String fileKey) {
		this(url, paramsFile, params, new StringCallback() {

			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtil.debugLog("HTTPClient###addfile error====" + ((e!=null) ? e.getMessage() : "null"));
				// A transport failure always broadcasts 601.
				Action.actionBroadcast(context, 601, action);
			}

			@Override
			public void onResponse(String arg0, int arg1) {
				LogUtil.debugLog("HTTPClient###addfile response====" + arg0);
				// 501 is kept only when the body is not valid JSON. A JSON body without "code"
				// gives 0 through optInt, for example {"data":"x"} broadcasts 0.
				int result = 501;
				try {
					JSONObject json = new JSONObject(arg0);
					result = json.optInt("code");
					String data = json.optString("data");
					LogUtil.e("cs-------------上传一组文件",data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Action.actionBroadcast(context, result, action);
			}
			
		}, fileKey);
	}
	
	/**
	 * Multipart upload of every file in paramsFile. An empty url returns before anything is built,
	 * which leaves call null. A null file map still sends the form params.
	 */
	public HTTPClients(String url, Map<String, File> paramsFile, Map<String, String> params, Callback requestCallback, String fileKey) {
		
		if (TextUtils.isEmpty(url)) {
			return;
		}
	
		if (paramsFile == null) {
			paramsFile = new HashMap<String, File>();
		}
		
		// The header is chosen by exact string match against the cookie address; every other url
		// also gets the PHPSESSID from the business cache.
		PostFormBuilder postFormBuilder = OkHttpUtils.post()//
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().getBusinessDate("cookie"));

		Iterator<Map.Entry<String, File>> iterator = paramsFile.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, File> entry = iterator.next();
			// A non-null fileKey sends every file under that one field name, for example "img" for
			// two files gives two "img" parts. A null fileKey uses each map key.
			String key = (fileKey == null) ? entry.getKey() : fileKey; 
			// The part's file name is the File's own name, not the map key.
			postFormBuilder.addFile(key, entry.getValue().getName(), entry.getValue());
		}
		call = postFormBuilder//
				.url(url)//
				.params(params)//
				.build();
		call.execute(requestCallback);
	}
	
	/**
	 * 获取图片
	 * @param url
	 * @param imgView
	 */
	public HTTPClients(final String url, final ImageView imgView){
		// Image download through the generic GET constructor with no query params. All decoding
		// happens in parseNetworkResponse, so onResponse and onError have no work to do.
		this(GET_METHOD, url, null, new Callback<InputStream>() {
			
			@Override
			public void onResponse(InputStream arg0, int arg1) {
				
				
			}
			
			@Override
			public InputStream parseNetworkResponse(Response arg0, int arg1) throws Exception {
				
				
				LogUtil.debugLog("loading img onresponse");
				// Only a successful status with a non-null body is decoded; anything else leaves
				// the ImageView as it was.
				if(arg0 != null && arg0.isSuccessful()){
					LogUtil.debugLog("loading img onresponse success");
					if(arg0.body() != null){
						InputStream inputStream = arg0.body().byteStream();
						if(inputStream != null){
							InputStream inputStream2 = inputStream;
							// Decoding runs on the thread that parses the response. The Bitmap is
							// then posted to the view so that setImageBitmap runs on the view's UI
							// thread.
							final Bitmap bitmap = BitmapFactory.decodeStream(inputStream2);
							if(bitmap != null){
								imgView.post(new Runnable() {
									@Override
									public void run() {
										imgView.setImageBitmap(bitmap);
									}
								});
							}else{
								LogUtil.debugLog("loading img onresponse bitmap is mull");
							}
						}
					}
					
				}
				
				// Returning null means onResponse receives null; the image has already been handed
				// to the view by then.
				return null;
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
				
			}
		});
	}
	
	public HTTPClients(final Context context, final String url, Map<String, String> params, String action) {
		// POSTs params as a JSON envelope through createRequest, then turns the reply into an
		// Action broadcast.
		this(POST_METHOD, url, params, new StringCallback() {
			
			@Override
			public void onResponse(String arg0, int arg1) {
				LogUtil.debugLog("HTTPClient ##onResponse result = " + arg0);
				int result = 501;
				try {
					JSONObject josn = new JSONObject(arg0);
					result = josn.optInt("code");
					String resultdata = josn.optString("msg");
					// A non-empty "msg" is broadcast with the code under the Bundle key
					// "errorMsg", and this return skips the plain broadcast. For example
					// {"code":3,"msg":"bad"} broadcasts 3 with errorMsg "bad".
					if(!TextUtils.isEmpty(resultdata)){
						Bundle bundle = new Bundle();
						bundle.putString("errorMsg", resultdata);
						Action.actionBroadcast(context, result, action, bundle);
						return;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			// Reached when "msg" is empty or missing, or when parsing failed, in which case the
			// result is 501.
			Action.actionBroadcast(context, result, action);
				
			}
			
			@Override
			public void onError(Call arg0, Exception arg1, int arg2) {
					LogUtil.e("cs-------------sendMsgpicture", arg1.toString());
				Action.actionBroadcast(context, 601, action);
				
			}
		});
	}
	/**
	 * 只带action的请求类型,只有成功或者失败回调，不带参数
	 * @param context
	 * @param url
	 * @param action
	 */
	public HTTPClients(final Context context, final String url, final String action) {
		// GET with no params whose outcome is broadcast. Success depends on the "status" field
		// rather than "code".
		this(GET_METHOD, url, null, new StringCallback() {

			@Override
			public void onError(Call call, Exception e, int id) {
				String msg = e.getMessage();
				LogUtil.debugLog("httperror = " + msg);
				// An error whose message contains "Unexpected status line" broadcasts 215; every
				// other error broadcasts 601.
				if (e!=null&&msg!=null && msg.indexOf("Unexpected status line")!=-1) {
					Action.actionBroadcast(context, 215, action);
				} else {
					Action.actionBroadcast(context, 601, action);
				}
			}

			@Override
			public void onResponse(String arg0, int arg1) {
				LogUtil.debugLog("HTTPClient ##onResponse result = " + arg0);
				int result = 501;
				try {
					JSONObject jObject = new JSONObject(arg0);
					int status = jObject.optInt("status"); // 判断服务器返回状态是否成功
					// Only status 1 counts as success and maps to result 0. Any other status, or
					// an unparseable body, keeps 501.
					if (status == 1) {
						result = 0;
						String resultdata = jObject.optString("result");
						// A non-empty "result" string travels in the Bundle under
						// "responseDatakey". With an empty one, 0 is broadcast with no Bundle.
						if(!TextUtils.isEmpty(resultdata)){
							Bundle bundle = new Bundle();
							bundle.putString("responseDatakey", resultdata);
							Action.actionBroadcast(context, result, action, bundle);
							return;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				Action.actionBroadcast(context, result, action);
			}
		});
	}

	/**
	 * Generic constructor that the image, action and GET/POST variants all delegate to. The fields
	 * must be set before createRequest runs, because createRequest reads them.
	 */
	public HTTPClients(int method, String url, Map<String, String> params, Callback callback) {
		
		this.method = method;
		this.url = url;
		this.params = params;
		this.requestCallback = callback;
		
		call = createRequest();

		LogUtil.debugLog("HTTPClient###URL====" + url + " #params = " + ((params==null) ? "" : params.toString()));
		//创建call-->配置请求时间-->执行call
		if (call != null) {
			// Connect timeout of 5000 ms. It is set only when a call was built, and an empty url
			// leaves call null.
			call.connTimeOut(5000L);
			if (callback !=null ) {
				// A null callback builds the request but never sends it.
				call.execute(callback);
			}
		} 
	}

	/**
	 * POSTs one string as the envelope's param. The one-entry map makes getPostNameParam put msg
	 * itself under "param", for example "abc" gives "param":"abc".
	 */
	public HTTPClients(final String url,String msg,Callback callback) 
	{
		method = POST_METHOD;
		
		this.url = url;
		this.requestCallback = callback;
		
		PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().queryCache("cookie", ""));	
		
		Map<String,Object> mapParams = null;
		mapParams = new HashMap<String, Object>();
		mapParams.put("param", msg);
		
		call = postStringBuilder.content(getPostNameParam(mapParams))
				.mediaType(MediaType.parse("application/json; charset=utf-8"))
				.build();
		call.connTimeOut(5000L);
		// getPostNameParam is called again here only for logging, so the logged requestNo can
		// differ from the one sent.
		LogUtil.debugLog("chatmanager##getUserListInfohttpclient#poststring##call = %s", getPostNameParam(mapParams));
		call.execute(callback);
	}

	/**
	 * POSTs a list of strings wrapped as param.userNames through getPostNameParam(List).
	 */
	public HTTPClients(String url,List<String> params,Callback callback) 
	{
		method = POST_METHOD;
		
		this.url = url;
		this.requestCallback = callback;
		
		PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().queryCache("cookie", ""));	
		
		List<String> list = params;
		
		call = postStringBuilder.content(getPostNameParam(list))
				.mediaType(MediaType.parse("application/json; charset=utf-8"))
				.build();
		call.connTimeOut(5000L);
		LogUtil.debugLog("chatmanager##getUserListInfohttpclient#poststring##call = %s", getPostNameParam(list));
		call.execute(callback);
	}
	
	/**
	 * Same as the String variant, but the int is placed directly under "param", for example 7
	 * gives "param":7.
	 */
	public HTTPClients(String url,int params,Callback callback) 
	{
		method = POST_METHOD;
		
		this.url = url;
		this.requestCallback = callback;
		LogUtil.debugLog("httpclients url = %s", url);
		
		PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().queryCache("cookie", ""));	
		
		Map<String,Object> mapParams = null;
		mapParams = new HashMap<String, Object>();
		mapParams.put("param", params);
		
		call = postStringBuilder.content(getPostNameParam(mapParams))
				.mediaType(MediaType.parse("application/json; charset=utf-8"))
				.build();
		call.connTimeOut(5000L);
		LogUtil.debugLog("chatmanager##getUserListInfohttpclient#poststring##call = %s", getPostNameParam(mapParams));
		call.execute(callback);
	}
	/**
	 * 以ids数组为参数的请求
	 * @param url
	 * @param params
	 * @param callback
	 * @param s
	 */
	public HTTPClients(String url,List<String> params,Callback callback,int s) 
	{
		method = POST_METHOD;
		
		this.url = url;
		this.requestCallback = callback;
		
		PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().queryCache("cookie", ""));	
		
		List<String> list = params;
		
		call = postStringBuilder.content(getPostNameParams(list))
				.mediaType(MediaType.parse("application/json; charset=utf-8"))
				.build();
		call.connTimeOut(5000L);
		LogUtil.debugLog("chatmanager##getUserListInfohttpclient#poststring##call = %s", getPostNameParams(list));
		call.execute(callback);
	}
	/**
	 * 以am_ids数组为参数的请求
	 * @param url
	 * @param params
	 * @param callback
	 * @param s
	 */
	public HTTPClients(String url, List<Integer> params, Callback callback, String s) 
	{
		method = POST_METHOD;
		
		this.url = url;
		this.requestCallback = callback;
		
		PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().queryCache("cookie", ""));	
		
		List<Integer> list = params;
		
		call = postStringBuilder.content(getPostNameParami(list))
				.mediaType(MediaType.parse("application/json; charset=utf-8"))
				.build();
		call.connTimeOut(5000L);
		LogUtil.debugLog("chatmanager##getUserListInfohttpclient#poststring##call = %s", getPostNameParami(list));
		call.execute(callback);
	}
	
		
	/**
	 * POSTs a list of JSON objects under listKey together with extra string fields, all nested in
	 * param, built by the matching getPostNameParam overload.
	 */
	public HTTPClients(String url,String listKey, List<JSONObject> listParams, Map<String, String> stringParams,Callback callback) 
	{
		method = POST_METHOD;
		this.url = url;
		this.requestCallback = callback;
		
		PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)
				.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().queryCache("cookie", ""));	
		
		call = postStringBuilder.content(getPostNameParam(listKey, listParams, stringParams))
				.mediaType(MediaType.parse("application/json; charset=utf-8"))
				.build();
		call.connTimeOut(5000L);
		LogUtil.debugLog("chatmanager##getUserListInfohttpclient#poststring##call = %s", getPostNameParam(listKey, listParams, stringParams));
		call.execute(callback);
	}
	
	
	
	
	
	/**
	 * 标记获取cookie是否成功标识
	 * @param jsonString
	 * @return
	 */
	private static boolean getCookieFromResult(String jsonString) {
		
		LogUtil.e("cs----Okhttp===getCookieFromResult","parsing cookie response");
		try {
			JSONObject jobject = new JSONObject(jsonString);
			int code = jobject.getInt("code");
			if (code == 0) {
				// 保存cookie
				String cookieSession = jobject.getString("data");
				LogUtil.e("cs---------------cookie","cookie received");
				StringCache.getInstance().saveBusinessDate("cookie", cookieSession);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Maps the device locale to the server's language code: zh→cn, ru→py, pt→por, en and es stay
	 * the same, and any other language, such as de, falls back to en.
	 */
	public static String getSystemLanguage() {
		String lan = Locale.getDefault().getLanguage(); 
		System.out.println("language====="+"lan==="+lan);
		if(lan.equals("zh")){
		lan ="cn";
		}else if(lan.equals("ru")){
			lan = "py";
		}else if(lan.equals("pt")){
			lan = "por";
		}else if (lan.equals("en")) {
			lan = "en";
		}else if(lan.equals("es")){
			lan = "es";
		}else{
			lan = "en";
		}
		return lan;
	}
	
	
	/**
	 * 获取post请求时需要的json格式参数(数组)
	 * @param params
	 * @return
	 */
	private static String getPostNameParam(String listKey, List<JSONObject> listParams, Map<String, String> stringParams) {
		try {
			JSONObject jobject = new JSONObject();
			jobject.put("requestNo", "" + System.currentTimeMillis());
			jobject.put("liveTime", "30");

			if (listParams == null) {
				jobject.put("param", "");
			} else {
				JSONArray jsonArray = new JSONArray();
				for (JSONObject jsonObject : listParams) {
					jsonArray.put(jsonObject);
				}
				JSONObject jsonNestArray = new JSONObject();
				jsonNestArray.put(listKey, jsonArray);
				// stringParams转换成json对象传递
				for (Map.Entry<String, String> entry : stringParams.entrySet()) {
					jsonNestArray.put(entry.getKey(), entry.getValue());
				}
				
				jobject.put("param", jsonNestArray);
			}

			return jobject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only after a JSON exception. The caller then posts an empty body.
		return "";
	}
	
	/**
	 * 获取post请求时需要的json格式参数
	 * @param params
	 * @return
	 */
	private static String getPostNameParami(List<Integer> params) {
		try {
			JSONObject jobject = new JSONObject();
			jobject.put("requestNo", "" + System.currentTimeMillis());
			jobject.put("liveTime", "30");

			if (params == null) {
				jobject.put("param", "");
			} else {
				
				JSONArray jsonNestArray = new JSONArray();
				// Unboxing to int means a null element throws, and the method then returns "".
				for (int id : params) {
					jsonNestArray.put(id);
				}
				JSONObject jsonparam = new JSONObject();
				
				jsonparam.put("am_ids", jsonNestArray);
				jobject.put("param", jsonparam);
			}

			return jobject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	/**
	 * 获取post请求时需要的json格式参数
	 * @param params
	 * @return
	 */
	private static String getPostNameParams(List<String> params) {
		try {
			JSONObject jobject = new JSONObject();
			jobject.put("requestNo", "" + System.currentTimeMillis());
			jobject.put("liveTime", "30");

			if (params == null) {
				jobject.put("param", "");
			} else {
				
				JSONArray jsonNestArray = new JSONArray();
				for (String id : params) {
					jsonNestArray.put(id);
				}
				JSONObject jsonparam = new JSONObject();
				
				jsonparam.put("ids", jsonNestArray);
				jobject.put("param", jsonparam);
			}

			return jobject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	/**
	 * 获取post请求时需要的json格式参数
	 * @param params
	 * @return
	 */
	private static String getPostNameParam(List<String> params) {
		try {
			JSONObject jobject = new JSONObject();
			jobject.put("requestNo", "" + System.currentTimeMillis());
			jobject.put("liveTime", "30");

			if (params == null) {
				jobject.put("param", "");
			} else {
				
				JSONArray jsonNestArray = new JSONArray();
				for (String userName : params) {
					jsonNestArray.put(userName);
				}
				JSONObject jsonparam = new JSONObject();
				
				jsonparam.put("userNames", jsonNestArray);
				jobject.put("param", jsonparam);
			}

			return jobject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * 获取post请求时需要的json格式参数
	 * @param params
	 * @return
	 */
	private static String getPostNameParam(Map<String, Object> params) {
		try {
			JSONObject jobject = new JSONObject();
			jobject.put("requestNo", "" + System.currentTimeMillis());
			jobject.put("liveTime", "30");

			if (params == null) {
				jobject.put("param", "");
			} else {
				Set<Map.Entry<String, Object>> entries = params.entrySet();
				// 遍历
				Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
				if (!iterator.hasNext()) {
					jobject.put("param", "");
				} else {
					JSONObject entryjobject = new JSONObject();
					boolean isSizeisOne = false;
					while (iterator.hasNext()) {
						Map.Entry<String, Object> entry = iterator.next();
						entryjobject.put(entry.getKey(), entry.getValue());
						// Size is checked on every entry, but it can only be true when the loop
						// runs once, so the single value is written once.
						if (entries.size() == 1) {
							isSizeisOne = true;
							jobject.put("param", entry.getValue());
						}
					}
					if (!isSizeisOne) {
						jobject.put("param", entryjobject);
					}
				}
			}

			return jobject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Cancels the request this instance built last. It is safe to call before any request exists,
	 * because of the null check.
	 */
	public void cancelHTTP() {
		if (call != null) {
			call.cancel();
		}
	}
	
	
	/**
	 * Builds, without sending, a GET with params as query parameters or a POST whose JSON envelope
	 * comes from params. It returns null for an empty url.
	 */
	private RequestCall createRequest(String cookie) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		
		RequestCall requestCall = null;
		
		if (method == GET_METHOD) {
			GetBuilder getBuilder = OkHttpUtils.get().url(url)//
					.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().getBusinessDate("cookie"));

			if (params != null) {
				Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					getBuilder.addParams(entry.getKey(), entry.getValue());

				}
			}

			requestCall = getBuilder.build();

		} else {
			// Before conversion, the String params are copied into an Object map so the shared
			// envelope helper can take them. A one-entry params map therefore sends its value
			// alone as param.
			PostStringBuilder postStringBuilder = OkHttpUtils.postString().url(url)//
					.addHeader("Cookie", url.equals("https://as.account-service.example/account/getCookie")?"language="+getSystemLanguage():"language="+getSystemLanguage()+";PHPSESSID="+StringCache.getInstance().getBusinessDate("cookie"));	
			
			Map<String,Object> mapParams = null;
			if (params != null) {
				mapParams = new HashMap<String,Object>();
				mapParams.putAll(params);
			}
			
			requestCall = postStringBuilder.content(getPostNameParam(mapParams))
					.mediaType(MediaType.parse("application/json; charset=utf-8"))
					.build();
		}

		return requestCall;
	}
	
	/**
	 * Makes sure a cookie fetch has been started when the cache is empty, then builds the request
	 * from the current fields and cache.
	 */
	private RequestCall createRequest() {
		LogUtil.e("cs-------HTTPCLIENT","网络请求判断Cookie是否存在");
		
		if (TextUtils.isEmpty(String.valueOf(StringCache.getInstance().getBusinessDate("cookie")))) {
			
			getCookieFromServer();
		}
		
		return createRequest(null);
	}

	/**
	 * 网络请求拿Cookie
	 */
	private void getCookieFromServer() {
		Map<String, String> params = new HashMap<String, String>();
		HttpInferaceFactory.getPostResponse("https://as.account-service.example/account/getCookie", params, new HttpInferaceFactory.postCallBack() {
			
			@Override
			public void responseSuccess(String response) {
				if (getCookieFromResult(response)) {
					LogUtil.e("cs-------HTTPgetCookieFromServer","成功待处理");
					createRequest(null);
				}else{
					LogUtil.e("cs-------HTTPgetCookieFromServer","失败待处理");
				}
			}
			
			@Override
			public void responseError(int errorCode) {
				
			}
		});
	}
	


}
