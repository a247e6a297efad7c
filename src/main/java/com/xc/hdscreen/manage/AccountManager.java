/*
 * Client for the server's account and order requests. Each public method builds a parameter map
 * and sends it through HTTPClient, or OkHttpUtils for the captcha. A callback then reads the reply
 * and reports the outcome through Action.actionBroadcast: a numeric code, an action string for
 * that operation, and a Bundle when there is data to pass on. Use the single instance from
 * getInstance, and call init before anything else, because init sets the Context used by every
 * broadcast and the StringCache that several methods write to. Methods share state through
 * StringCache: loginAction caches the credentials that autoLogin sends, autoLogin caches the
 * cookie that showCodeImg needs, and sendEmail writes the reset session that changePwdAction
 * requires. In most JSON handlers, code 0 takes the success branch, any other code sends the
 * server's msg with 401, and a transport error, empty body or JSONException sends 601.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.AppContext;
import com.xc.hdscreen.bean.OrderItem;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.MD5Util;
import com.xc.hdscreen.utils.StringCache;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IManager, whose init(Context) it overrides. No request method returns a value:
 * callers learn results only from the broadcasts made inside the callbacks, or from the log for
 * getVideoRecordUrl and showCodeImg.
 */
public class AccountManager implements IManager {

	private static final String TAG = "AccountManager";
	/**
	 * Filled by init with the StringCache singleton. Methods that use this field, instead of
	 * calling StringCache.getInstance() themselves, need init to have run first.
	 */
	private StringCache stringCache;
	/**
	 * Context passed to every Action.actionBroadcast call. Callbacks read this field when they
	 * fire, not when the request starts, so a later init changes where pending results go.
	 */
	private Context ctx;
	/**
	 * Written only by showCodeImg, from the cached cookie entry, just before the captcha request.
	 */
	private String cookie;
	/**
	 * Created lazily and shared by all callers, so the Context and cache set by init are shared
	 * too.
	 */
	private static AccountManager instance;

	// 单例模式。
	public static final AccountManager getInstance() {
		// Each call takes the class lock, so the instance is created at most once even if threads
		// race. The first caller creates it and every later caller gets the same object.
		synchronized (AccountManager.class) {
			if (instance == null) {
				instance = new AccountManager();
			}
			return instance;
		}
	}

	/**
	 * Must run before any request method, since it binds the shared cache and the Context that
	 * every callback uses. Calling it again replaces the Context for all later broadcasts.
	 */
	@Override
	public void init(Context ctx) {
		stringCache = StringCache.getInstance();
		this.ctx = ctx;
	}

	/**
	 * 获取用户服务器IP地址
	 */
	public void getLocaleIP() {
		// 入参
		Map<String, String> params = new HashMap<String, String>();
		// Sends an empty parameter map. The only success is a reply whose data object holds a
		// non-empty user_server_ip. Every other outcome, including a transport error, ends in one
		// 601 broadcast under the same action.
		new HTTPClient(1, "https://www.camportal.example/common/account/getUserServerIP",
						params, new StringCallback() {
							@Override
							public void onError(Call call, Exception e,int id) {
								// A transport failure is reported exactly like an unusable reply,
								// so receivers cannot tell the two apart.
								Action.actionBroadcast(
										ctx,
										601,
										"com.longse.freeip.getlocaleip");
							}

							@Override
							public void onResponse(String response, int id) {
								LogUtil.debugLog("accountmanager##getlocaleip = %s", response);
								// A null body goes straight to the failure broadcast, without
								// parsing.
								if (response == null) {
									Action.actionBroadcast(ctx,
													601,
													"com.longse.freeip.getlocaleip");
								} else {
									try {
										JSONObject json = new JSONObject(response);
										if (json != null) {
											// optJSONObject returns null when data is missing or
											// is not an object, which skips ahead to the failure
											// broadcast at the end.
											JSONObject data = json.optJSONObject("data");
											if (data != null) {
												String ip = data.optString("user_server_ip");
												data.optString("user_server_port");
												// The recording address is cached under
												// videoRecordUrl before the IP is examined. It is
												// therefore kept even when the IP turns out empty
												// and the call reports failure.
												String recorderUrl = data.optString("videoRecordUrl");
												if (recorderUrl != null) {
													StringCache.getInstance().saveBusinessDate("videoRecordUrl", recorderUrl);
												}
												// The IP must be non-empty: it becomes
												// AppContext.reginPlatform, 200 is sent, and the
												// early return skips the failure broadcast below.
												if (!TextUtils.isEmpty(ip)) {
													AppContext.reginPlatform = ip;
													Action.actionBroadcast(ctx,
															200,
															"com.longse.freeip.getlocaleip");
													LogUtil.debugLog("accountmanager##getlocaleip AppContext.reginPlatform = %s", AppContext.reginPlatform);
													return;
												}
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Reached after a JSONException, or when data or the IP is
									// missing. All of these share this single 601 broadcast.
									Action.actionBroadcast(ctx,
											601,
											"com.longse.freeip.getlocaleip");
								}
							}
						}, null);
	}

	/**
	 * 获取视频录像地址
	 */
	public void getVideoRecordUrl(String addr, Map<String, String> params) {
		// Posts the caller's parameters to the caller-supplied address. Both outcomes are only
		// logged, so this method makes no broadcast and gives callers no result.
		new HTTPClient(1, addr, params,
						new StringCallback() {
							@Override
							public void onError(Call arg0, Exception e, int id) {
								LogUtil.debugLog("accountmanager#getVideoRecordUrl#onResponse = %s",e.toString());
							}

							@Override
							public void onResponse(String arg0, int id) {
								LogUtil.debugLog("accountmanager#getVideoRecordUrl#onResponse = %s",arg0);
							}

						}, null);
	}

	/**
	 * 刷新验证码
	 * 
	 * @param img
	 */
	public void showCodeImg(final ImageView img) {
		System.out.println("RegisterActivity=====showCodeImg");
		// Needs the cookie that a successful autoLogin caches. If the cache entry is empty, no
		// request is made and the ImageView keeps its current image.
		cookie = StringCache.getInstance().queryCache("cookie", "");
		if (!TextUtils.isEmpty(cookie)) {
			System.out.println("RegisterActivity=====showCodeImg++cookie");
			// The cookie is sent as a form parameter named Cookie in the POST body, which is what
			// addParams adds, not as an HTTP header.
			OkHttpUtils
					.post()
					.url("https://as.camportal.example/account/getCaptcha")
					.addParams("Cookie", cookie)
					.build()
					.execute(new BitmapCallback() {
						@Override
						public void onResponse(Bitmap bitmap, int arg1) {
							// 显示验证码
							System.out.println("RegisterActivity=====showCodeImg"
									+ bitmap);
							// A null bitmap leaves the previous image in place. Only a decoded
							// image replaces it.
							if (null != bitmap) {
								img.setImageBitmap(bitmap);
								System.out.println("loginmanager##showcodeimg##ok");
							}
						}

						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							// Errors are only printed: the image is not cleared and nothing is
							// broadcast.
							System.out.println("loginmanager##showcodeimg##error==="+arg1.getMessage());
						}

					});
		}
	}

	/**
	 * Asks the server about the given user name. Code 0 gives 200, any other code gives 401 with
	 * the server's msg under responseDatakey, and an empty body, transport error or JSONException
	 * gives 601.
	 */
	public void checkUsername(String username) {
		//创建参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_name", username);

		new HTTPClient(1, "https://as.camportal.example/account/checkUsername", params, new StringCallback() {

							@Override
							public void onResponse(String result, int id) {
								if (!TextUtils.isEmpty(result)) {
									System.out.println("##checkUsername response = %s"+ result);
									try {
										JSONObject json = new JSONObject(result);
										if (null != json) {
											// optInt returns 0 when code is missing or not
											// numeric, so such a reply takes the success branch.
											int resultCode = json.optInt("code");
											if (resultCode == 0) {
												Action.actionBroadcast(ctx,200,"com.longse.freeip.checkUsername");
											} else {
												// getString throws when msg is absent. The catch
												// below then turns the 401 into a 601.
												String errorMsg =json.getString("msg");
												Bundle b = new Bundle();
												b.putSerializable("responseDatakey",errorMsg);
												Action.actionBroadcast(ctx,401,"com.longse.freeip.checkUsername", b);
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Action.actionBroadcast(ctx,601,"com.longse.freeip.checkUsername");
									}
								} else {
									Action.actionBroadcast(ctx,601,"com.longse.freeip.checkUsername");
								}
							}

							@Override
							public void onError(Call arg0, Exception arg1, int arg2) {
								Action.actionBroadcast(ctx,601,"com.longse.freeip.checkUsername");
							}
						}, null);
	}

	/**
	 * 找回密码
	 */
	public void sendEmail(String userName) {

		//创建参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_name", userName);
		// Asks for the password-reset mail for userName. On code 0, the email_addr from data goes
		// out under responseDatakey, and an entry is stored under resetSessionId for
		// changePwdAction.
		new HTTPClient(1,
				"https://as.camportal.example/account/sendForgetPwdMail",
				params, 
				new StringCallback() {

					@Override
					public void onResponse(String arg0, int arg1) {
						LogUtil.e("sendEmailsendEmailsendEmailsendEmail", arg0);
						// There is no empty-body check here. An empty body makes the JSONObject
						// constructor throw a JSONException, which the catch reports as 601.
						try {
							JSONObject json = new JSONObject(arg0);
							// The code is turned into text and compared with "0". For example, a
							// reply with code 1001 becomes "1001" and takes the failure branch,
							// while a missing code still reads as 0 through optInt.
							String resultCode = json.optInt("code")+"";
							LogUtil.e("codecodecodecodecode", resultCode);
							if (resultCode.equals("0")) {
								// getJSONObject and getString throw if data or email_addr is
								// missing, so such a reply ends in 601 instead of 200, and nothing
								// is written to the cache.
								String msg = json.getJSONObject("data").getString("email_addr");

								// changePwdAction sends no reset request without a non-empty
								// resetSessionId entry, so this write has to happen before that
								// method is called.
								stringCache.saveBusinessDate("resetSessionId",
										"session_id");

								Bundle b = new Bundle();
								b.putSerializable("responseDatakey",msg);
								Action.actionBroadcast(ctx,
										200,
										"com.longse.freeip.geBackPasswordCheckEmail",b);
							} else {

								// A failure code with no msg field throws here and is reported as
								// 601, not 401.
								String errorMsg =json.getString("msg");
								Bundle b = new Bundle();
								b.putSerializable("responseDatakey",errorMsg);
								Action.actionBroadcast(ctx,
										401,
										"com.longse.freeip.geBackPasswordCheckEmail",b);

							}

						} catch (JSONException e) {
							e.printStackTrace();
							Action.actionBroadcast(ctx,
									601,
									"com.longse.freeip.geBackPasswordCheckEmail");
						}
					}


					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {

						Action.actionBroadcast(ctx,
								601,
								"com.longse.freeip.geBackPasswordCheckEmail");
					}

				}, null);

	}

	/**
	 * @param user_name
	 * @param password
	 */
	public void loginAction(String user_name, String password) {
		//输入有效值检查
		if (TextUtils.isEmpty(user_name) || TextUtils.isEmpty(password)) {
			// An empty name or password is rejected locally with 701, and no request is sent.
			Action.actionBroadcast(ctx, 701,"com.longse.freeip.loginaction");
		}else {
			//创建请求参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_name", user_name);
			// Only the MD5 digest of the password goes to the server. The print below shows the
			// key set, not the values.
			params.put("password", MD5Util.getMD5Encoding(password));
			System.out.println("##loginAction request params = %s"+params.keySet().toString());
			
			new HTTPClient(1, "https://as.camportal.example/account/login",
					params, new StringCallback() {

						@Override
						public void onResponse(String result, int arg1) {
							//如果返回值为空则服务器错误
							if (TextUtils.isEmpty(result)){
								Action.actionBroadcast(ctx,601,"com.longse.freeip.loginaction");
							}else {
								System.out.println("##loginAction response = %s"+result);
								try {
									JSONObject json = new JSONObject(result);
									Log.e("loginAction-------json", json+"");
									if (null != json) {
										
										// As elsewhere, a missing code reads as 0 through optInt
										// and counts as success.
										int resultCode = json.optInt("code");
										json.optJSONObject("data");
										if (resultCode ==0) {
											//登录成功
											//登录成功，保存登录凭证。
											stringCache.addCache("user_name", user_name);
											// The name is cached under both user_name and
											// username. The unhashed password is kept because
											// autoLogin reads both entries and hashes the password
											// itself before sending.
											stringCache.addCache("username", user_name);
											stringCache.addCache("password", password);
											
											// Every successful login path in this class, whether
											// password or token based, sets this same islogin
											// preference.
											StringCache.getInstance().saveBooleanPreference("islogin", true);
											Action.actionBroadcast(ctx,200,"com.longse.freeip.loginaction");
										}else {
											//失败
											System.out.println("loginmanager"+json);
											// A missing msg makes getString throw, and the catch
											// reports 601 instead of 401.
											String errorMsg =json.getString("msg");
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey",errorMsg);
											Action.actionBroadcast(ctx,401,"com.longse.freeip.loginaction",b);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									System.out.println("failure");
									Action.actionBroadcast(ctx,601,"com.longse.freeip.loginaction");
								}
							}
						}

						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							Action.actionBroadcast(ctx,601,"com.longse.freeip.loginaction");
						}
					},
					null);
		}
	}

	/**
	 * @param captcha
	 * @param user_name
	 * @param password
	 */
	public void submitResgisterInfo(String captcha, String user_name, String password) {
		//创建请求参数
		Map<String, String> params = new HashMap<String, String>();
		// Sends the name, the MD5 digest of the password and the captcha. Unlike loginAction,
		// nothing is checked locally beforehand and nothing is cached on success.
		params.put("user_name", user_name);
		params.put("password", MD5Util.getMD5Encoding(password));
		params.put("captcha", captcha);
		System.out.println("##submitResgisterInfo request params = %s"+params.keySet().toString());
		
		new HTTPClient(1,
				"https://as.camportal.example/account/signupAdd", params,
				new StringCallback() {
					@Override
					public void onResponse(String result, int arg1) {
						if (TextUtils.isEmpty(result)) {
							Action.actionBroadcast(ctx,
									601,
									"com.longse.freeip.registeraction");
						} else {
							System.out.println("##submitResgisterInfo response = %s"+result);
							try {
								JSONObject json = new JSONObject(result);
								if (null != json) {
									int resultCode = json.optInt("code");
									if (resultCode ==0) {
										//注册成功
										Action.actionBroadcast(ctx,200,"com.longse.freeip.registeraction");
									}
									else {
										//注册失败
										String errorMsg =json.getString("msg");
										Bundle b = new Bundle();
										b.putSerializable("responseDatakey",errorMsg);
										Action.actionBroadcast(ctx,401,"com.longse.freeip.registeraction",b);
									}
								}
							} catch (JSONException e) {
								// A JSONException, including a missing msg on a failure code, is
								// broadcast as 601 before the trace is printed.
								Action.actionBroadcast(ctx,
										601,
										"com.longse.freeip.registeraction");
								e.printStackTrace();
							}
							
						}
					}
					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						Action.actionBroadcast(ctx,601,"com.longse.freeip.registeraction");
					}
				}, null);
	}

	/**
	 * 重置密码。
	 * 
	 * @param code
	 * @param user_name
	 * @param password
	 */
	public void changePwdAction(String code, String user_name, String password) {
		if (TextUtils.isEmpty(code) || TextUtils.isEmpty(user_name)
				|| TextUtils.isEmpty(password)) {

		} else {
			// The reset session comes from the business data that sendEmail writes. The cast
			// expects it to have been stored as a String.
			String resetSession = (String) stringCache
					.getBusinessDate("resetSessionId");
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_name", user_name);
			params.put("password", MD5Util.getMD5Encoding(password));
			params.put("code", code);
			// session_id is put into the map before the check below. If the session is empty, the
			// map is dropped unused.
			params.put("session_id", resetSession);
			// Without a stored session, no request is made and 601 is broadcast at once.
			if (!TextUtils.isEmpty(resetSession)) {
				System.out.println("##changePwdAction request params = %s"+params.keySet().toString());
				// 修改密码接口
				new HTTPClient(1,
						"https://as.camportal.example/account/resetPwd", params, 
						new StringCallback() {

					@Override
					public void onResponse(String result, int arg1) {
						if (TextUtils.isEmpty(result)) {
							Action.actionBroadcast(ctx,
									601,
									"com.longse.freeip.resetPassword");
						} else {
							System.out.println("##changePwdAction response = %s"+ result);
							try {
								JSONObject json = new JSONObject(result);
								if (null != json) {
									int resultCode = json
											.optInt("code");
									// Unlike the other handlers, success also reads msg and
									// returns it under responseDatakey. A reply with code 0 but no
									// msg is therefore reported as 601.
									if (resultCode ==0) {
										String msg =json.getString("msg");
										Bundle b = new Bundle();
										b.putSerializable("responseDatakey",msg);
										Action.actionBroadcast(ctx,
												200,
												"com.longse.freeip.resetPassword",b);
									} else {
										String errorMsg =json.getString("msg");
										Bundle b = new Bundle();
										b.putSerializable("responseDatakey",errorMsg);
										Action.actionBroadcast(ctx,
												401,
												"com.longse.freeip.resetPassword",b);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Action.actionBroadcast(ctx,
										601,
										"com.longse.freeip.resetPassword");
							}
						}
					}


					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						Action.actionBroadcast(ctx,
								601,
								"com.longse.freeip.resetPassword");
					}
				}, null);
			} else {
				Action.actionBroadcast(ctx,
						601,
						"com.longse.freeip.resetPassword");
				System.out.println("AccountManager##changePwdAction##error===no resetSession");
			}
		}
	}

	/**
	 * 自动登录接口
	 */
	public void autoLogin() {
		// Replays the credentials cached by a previous login. If nothing was cached, the empty
		// defaults are still sent, because no local check stops the request.
		String userName = stringCache.queryCache("user_name", "");
		String password = stringCache.queryCache("password", "");

		Map<String, String> params = new HashMap<String, String>();

		params.put("password", MD5Util.getMD5Encoding(password));
		params.put("user_name", userName);

		new HTTPClient(1,
				"https://as.camportal.example/account/reAuthority", params,
				new StringCallback() {

					@Override
					public void onResponse(String arg0, int arg1) {
						JSONObject object;
						try {
							// This handler parses without an empty check and catches every
							// Exception. A null or empty body, a missing code and a missing data
							// string all end in 601.
							object = new JSONObject(arg0);

							// Unlike the optInt used elsewhere, getInt throws on a missing code,
							// so here an absent code is a failure, not a success.
							int resultCode = object.getInt("code");
							if (resultCode ==0) {
								System.out.println("autoLogin=========");
								// The data string is cached as cookie, which showCodeImg requires
								// before it will request a captcha.
								stringCache.addCache("cookie", object.getString("data"));
								Action.actionBroadcast(ctx, 200,
										"com.longse.freeip.autoLogin");
							} else {
								// A non-zero code is broadcast as 401 without a Bundle. The
								// server's msg is not passed on.
								Action.actionBroadcast(ctx, 401,
										"com.longse.freeip.autoLogin");
							}
						} catch (Exception e) {
							Action.actionBroadcast(ctx, 601,
									"com.longse.freeip.autoLogin");
						}
					}


					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						Action.actionBroadcast(ctx, 601,
								"com.longse.freeip.autoLogin");
					}
				}, null);
	}
	
	/**
	 * 微信登录接口
	 * 
	 */
	public void weChatLogin(final String refresh_token, final String action) {
		// Every broadcast in this method uses the action string supplied by the caller, so the
		// result arrives under whatever action the caller chose. Only whether the token is empty
		// is logged, not the token itself.
		LogUtil.e("weChatLogin----re_token", TextUtils.isEmpty(refresh_token) ? "empty" : "present");
		// An empty refresh token is rejected locally with 701, and no request is sent.
		if (TextUtils.isEmpty(refresh_token)) {
			Action.actionBroadcast(ctx, 701,
					action);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("refresh_token", refresh_token);
			LogUtil.e("weChatLogin----params", String.valueOf(params.keySet()));
			new HTTPClient(1,
					"https://as.camportal.example/account/WxLogin",
					params, 
					new StringCallback() {

						@Override
						public void onResponse(String result, int id) {
							LogUtil.e("weChatLogin-------arg0", result);
							if (TextUtils.isEmpty(result)) {
								Action.actionBroadcast(ctx,
										601, action);
							} else {
								try {
									JSONObject json = new JSONObject(result);
									LogUtil.e("weChatLogin-------json", json + "");
									if (null != json) {

										int resultCode = json.optInt("code");
										LogUtil.e("weChatLogin-------code", result + "");

										if (resultCode ==0) {
											// 登录成功
											// 登录成功，保存登录凭证。
											JSONObject job = json.optJSONObject("data");
											UserInfo info = new UserInfo();
											info.setEmail(job.getString("email_addr"));
											info.setIfBind(job.getString("email_check"));
											info.setPhoneNumber(job.getString("phone_number"));
											info.setRealName(job.getString("real_name"));
											info.setSubName(job.getString("nickname"));
											info.setUserIconPath(job.getString("user_img"));
											info.setUserId(job.getString("user_id"));
											// The UserInfo is saved as business data under
											// userInfo, then the token is cached. The user id
											// replaces the name in both name entries, and the
											// password entry is cleared.
											StringCache.getInstance().saveBusinessDate("userInfo", info);
											stringCache.addCache("wechat_token", refresh_token);

											stringCache.addCache("user_name", info.getUserId());
											stringCache.addCache("username", info.getUserId());
											stringCache.addCache("password", "");

											StringCache.getInstance().saveBooleanPreference("islogin", true);
											
											Action.actionBroadcast(ctx,
													200, action);

										} else {
											// 失败
											System.out.println("loginmanager"
													+ json);
											String errorMsg =json.getString("msg");
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey", errorMsg);
											// A failure code forwards the server's msg with 401
											// under the caller's action. A missing msg becomes 601
											// through the catch.
											Action.actionBroadcast(ctx,401, action, b);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Action.actionBroadcast(ctx,
											601, action);
								}
							}
						}

						

						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							LogUtil.e("weChatLogin----arg0", arg1+"");
							
							Action.actionBroadcast(ctx,
									601, action);
						}
					},
					null);
		}
	}
	/**
	 * FB登录接口
	 * 
	 */
	public void FBlogin(final String Token) {
		// An empty token is rejected locally with 701. Otherwise the flow matches weChatLogin, but
		// with a fixed action string and the token cached under its own key.
		if (TextUtils.isEmpty(Token)) {
			Action.actionBroadcast(ctx, 701,
					"com.longse.freeip.FBloginaction");
		} else {
			Map<String, String> params = new HashMap<String, String>();
			LogUtil.e("FBlogin==", "token present");
			params.put("token", Token);

			new HTTPClient(1,
					"https://as.camportal.example/account/FbLogin", 
					params,
					new StringCallback() {

						@Override
						public void onResponse(String result, int id) {
							LogUtil.e("AccountManager",result);
							if (TextUtils.isEmpty(result)) {
								Action.actionBroadcast(ctx,
										601, "com.longse.freeip.FBloginaction");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									if (null != json) {

										int resultCode = json.optInt("code");
										json.optJSONObject("data");
										if (resultCode ==0) {
											// 登录成功
											// 登录成功，保存登录凭证。
											JSONObject job = json.getJSONObject("data");
											UserInfo info = new UserInfo();
											info.setEmail(job.getString("email_addr"));
											info.setIfBind(job.getString("email_check"));
											info.setPhoneNumber(job.getString("phone_number"));
											info.setRealName(job.getString("real_name"));
											info.setSubName(job.getString("nickname"));
											info.setUserIconPath(job.getString("user_img"));
											info.setUserId(job.getString("user_id"));
											StringCache.getInstance().saveBusinessDate("userInfo", info);
											// As in the other token logins, the user id replaces
											// both cached name entries and the password entry is
											// cleared, so a later autoLogin sends that id with an
											// empty password.
											stringCache.addCache("facebook_token", Token);

											stringCache.addCache("user_name", info.getUserId());
											stringCache.addCache("username", info.getUserId());
											stringCache.addCache("password", "");

											StringCache.getInstance().saveBooleanPreference("islogin", true);
											Action.actionBroadcast(ctx,
													200, "com.longse.freeip.FBloginaction");

										} else {
											// 失败
											String errorMsg =json.getString("msg");
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey", errorMsg);
											Action.actionBroadcast(ctx,401, "com.longse.freeip.FBloginaction", b);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									System.out.println("failure");
									Action.actionBroadcast(ctx,
											601, "com.longse.freeip.FBloginaction");
								}
							}
						}

						

						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							
							Action.actionBroadcast(ctx,
									601, "com.longse.freeip.FBloginaction");
						}
					},
					null);
		}
	}
	/**
	 * twitter登录接口
	 * 
	 */
	public void TwitterLogin(final String accessToken,final String token_secret) {
	
			// Neither argument is checked, so a request is always sent. On success, both the
			// access token and its secret are cached, each under its own key.
			Map<String, String> params = new HashMap<String, String>();
			LogUtil.e("TwitterLogin==", "access token received");
			params.put("access_token", accessToken);
			params.put("token_secret", token_secret);
			new HTTPClient(1,
					"https://as.camportal.example/account/Twitter", 
					params,
					new StringCallback() {

						@Override
						public void onResponse(String result, int id) {
							LogUtil.e("AccountManager",result);
							if (TextUtils.isEmpty(result)) {
								Action.actionBroadcast(ctx,
										601, "com.longse.freeip.TwitterLoginaction");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									if (null != json) {

										int resultCode = json.optInt("code");
										json.optJSONObject("data");
										if (resultCode ==0) {
											// 登录成功
											// 登录成功，保存登录凭证。
											JSONObject job = json.getJSONObject("data");
											UserInfo info = new UserInfo();
											info.setEmail(job.getString("email_addr"));
											info.setIfBind(job.getString("email_check"));
											info.setPhoneNumber(job.getString("phone_number"));
											info.setRealName(job.getString("real_name"));
											info.setSubName(job.getString("nickname"));
											info.setUserIconPath(job.getString("user_img"));
											info.setUserId(job.getString("user_id"));
											StringCache.getInstance().saveBusinessDate("userInfo", info);
											stringCache.addCache("twitter_token", accessToken);
											stringCache.addCache("twitter_token_secret", token_secret);
											stringCache.addCache("user_name", info.getUserId());
											stringCache.addCache("username", info.getUserId());
											stringCache.addCache("password", "");

											StringCache.getInstance().saveBooleanPreference("islogin", true);
											Action.actionBroadcast(ctx,
													200, "com.longse.freeip.TwitterLoginaction");

										} else {
											// 失败
											String errorMsg =json.getString("msg");
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey", errorMsg);
											Action.actionBroadcast(ctx,401, "com.longse.freeip.TwitterLoginaction", b);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									System.out.println("failure");
									Action.actionBroadcast(ctx,
											601, "com.longse.freeip.TwitterLoginaction");
								}
							}
						}

						

						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							LogUtil.e("TwitterLogin==onError", arg0+"###"+arg1+"###"+arg2);
							
							Action.actionBroadcast(ctx,
									601, "com.longse.freeip.TwitterLoginaction");
						}
					},
					null);
		
	}
	/**
	 * Google登录接口
	 * 
	 */
	public void GoogleLogin(final String clientId) {
			// Like TwitterLogin, there is no local empty check. The client id is logged as given
			// and, on success, cached as this login's token.
			Map<String, String> params = new HashMap<String, String>();
			LogUtil.e("GoogleLogin==", clientId);
			params.put("client_id", clientId);
			// The google parameter is always sent with an empty value, alongside client_id.
			params.put("google", "");
			new HTTPClient(1,
					"https://as.camportal.example/account/google", 
					params,
					new StringCallback() {

						@Override
						public void onResponse(String result, int id) {
							LogUtil.e("AccountManager",result);
							if (TextUtils.isEmpty(result)) {
								Action.actionBroadcast(ctx,
										601, "com.longse.freeip.GoogleLoginaction");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									if (null != json) {

										int resultCode = json.optInt("code");
										json.optJSONObject("data");
										if (resultCode ==0) {
											// 登录成功
											// 登录成功，保存登录凭证。
											JSONObject job = json.getJSONObject("data");
											UserInfo info = new UserInfo();
											info.setEmail(job.getString("email_addr"));
											info.setIfBind(job.getString("email_check"));
											info.setPhoneNumber(job.getString("phone_number"));
											info.setRealName(job.getString("real_name"));
											info.setSubName(job.getString("nickname"));
											info.setUserIconPath(job.getString("user_img"));
											info.setUserId(job.getString("user_id"));
											StringCache.getInstance().saveBusinessDate("userInfo", info);
											stringCache.addCache("google_token", clientId);

											stringCache.addCache("user_name", info.getUserId());
											stringCache.addCache("username", info.getUserId());
											stringCache.addCache("password", "");

											StringCache.getInstance().saveBooleanPreference("islogin", true);
											Action.actionBroadcast(ctx,
													200, "com.longse.freeip.GoogleLoginaction");

										} else {
											// 失败
											String errorMsg =json.getString("msg");
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey", errorMsg);
											Action.actionBroadcast(ctx,401, "com.longse.freeip.GoogleLoginaction", b);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									System.out.println("failure");
									Action.actionBroadcast(ctx,
											601, "com.longse.freeip.GoogleLoginaction");
								}
							}
						}

						

						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							
							Action.actionBroadcast(ctx,
									601, "com.longse.freeip.GoogleLoginaction");
						}
					},
					null);
		
	}
	/**
	 * wechatPay接口
	 * 
	 */
	public void weChatPay(final String pfe_id,final String deviceId) {
			// Asks the server to pay for pfe_id on deviceId. On success, the whole data object is
			// passed on as its JSON text under responseDatakey, and the receiver does the parsing.
			Map<String, String> params = new HashMap<String, String>();
			params.put("pfe_id", pfe_id);
			params.put("device_id",deviceId );
			LogUtil.e("AccountManager", "pfe_id"+pfe_id+"==="+"deviceId"+deviceId);
			new HTTPClient(1,
					"https://as.camportal.example/order/payCloudStorageOrderByWeChat", 
					params,
					new StringCallback() {

						@Override
						public void onResponse(String result, int id) {
							LogUtil.e("AccountManager","weChatPay"+result);
							if (TextUtils.isEmpty(result)) {
								Action.actionBroadcast(ctx,
										601, "com.longse.freeip.wechatpayaction");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									if (null != json) {

										int resultCode = json.optInt("code");
										json.optJSONObject("data");
										if (resultCode ==0) {
											// getJSONObject throws when data is missing or is not
											// an object, so that reply becomes 601 instead of 200.
											String job = json.getJSONObject("data").toString();
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey", job);
											Action.actionBroadcast(ctx,200, "com.longse.freeip.wechatpayaction", b);

										} else {
										
											String errorMsg =json.getString("msg");
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey", errorMsg);
											Action.actionBroadcast(ctx,401, "com.longse.freeip.wechatpayaction", b);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Action.actionBroadcast(ctx,
											601, "com.longse.freeip.wechatpayaction");
								}
							}
						}

						

						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							LogUtil.e("AccountManager", "weChatPay==onError"+arg0+"Exception"+ arg1 +"arg2"+arg2);	
							Action.actionBroadcast(ctx,
									601, "com.longse.freeip.wechatpayaction");
						}
					}, null);
	}
	/**
	 * getOrderType接口
	 * 
	 */
	public void getOrderType(final String deviceId) {

			// Loads the orderable types for a device, together with its endTime and isActive
			// strings.
			Map<String, String> params = new HashMap<String, String>();
			params.put("device_id", deviceId);
			
			new HTTPClient(1, "https://as.camportal.example/order/getOrderType", 
					params,
					new StringCallback() {

						@Override
						public void onResponse(String result, int id) {
							LogUtil.e("AccountManager","getOrderType"+result);
							if (TextUtils.isEmpty(result)) {
								Action.actionBroadcast(ctx, 601, "com.longse.freeip.getordertypeaction");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									if (null != json) {

										int resultCode = json.optInt("code");
										if (resultCode ==0) {
											List<OrderItem> orderList = new ArrayList<>();
											JSONObject dataObj = json.getJSONObject("data");
											String timeInfo = dataObj.optString("endTime");
											String isActive = dataObj.optString("isActive");
											// getJSONArray throws when orderTypeList is missing,
											// which makes the whole reply 601. A missing endTime
											// or isActive only becomes an empty string through
											// optString.
											JSONArray typelist = dataObj.getJSONArray("orderTypeList");

											// Each element of orderTypeList is turned into text
											// and parsed by OrderItem.parse, in array order. A
											// three-element array yields a list of three items at
											// indexes 0 to 2, and an empty array yields an empty
											// list that is still reported as 200.
											for(int i=0;i<typelist.length();i++){
												OrderItem orderItem = OrderItem.parse(String.valueOf(typelist.get(i)));
												orderList.add(orderItem);
											}

											Bundle b = new Bundle();
											// ArrayList implements Serializable, so the cast lets
											// the list go into the Bundle. Receivers read the
											// list, endTime and isActive from responseDatakey,
											// responseDatakey2 and responseDatakey3.
											b.putSerializable("responseDatakey",(Serializable)orderList);
											b.putSerializable("responseDatakey2",timeInfo);
											b.putSerializable("responseDatakey3",isActive);
											Action.actionBroadcast(ctx,200, "com.longse.freeip.getordertypeaction", b);

										} else {
											String errorMsg =json.getString("msg");
											Bundle b = new Bundle();
											b.putSerializable("responseDatakey",errorMsg);
											Action.actionBroadcast(ctx,401, "com.longse.freeip.getordertypeaction", b);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Action.actionBroadcast(ctx,601, "com.longse.freeip.getordertypeaction");
								}
							}
						}



						@Override
						public void onError(Call arg0, Exception arg1, int arg2) {
							LogUtil.e("AccountManager", "getOrderType==onError"+arg0+"Exception"+ arg1 +"arg2"+arg2);
							Action.actionBroadcast(ctx,601, "com.longse.freeip.getordertypeaction");
						}
					}, null);
	}

	/**
	 * checkWechatOrder接口
	 *
	 */
	public void checkWeChatOrder(final String order_Id, final String deviceID) {

		// Checks an order for a device. Success puts check_result under useCloud and end_time
		// under endTime, each an empty string if absent, rather than using the responseDatakey key
		// that failures use.
		Map<String, String> params = new HashMap<String, String>();
		params.put("order_id", order_Id);
		params.put("device_id", deviceID);
		new HTTPClient(1,
				"https://as.camportal.example/order/checkWeChatOrder",
				params,
				new StringCallback() {

					@Override
					public void onResponse(String result, int id) {
						LogUtil.e("AccountManager","checkWeChatOrder"+result);
						if (TextUtils.isEmpty(result)) {
							Action.actionBroadcast(ctx,
									601, "com.longse.freeip.checkwechatorder");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								if (null != json) {

									int resultCode = json.optInt("code");
									if (resultCode ==0) {
										// A missing data object throws here and is reported as
										// 601.
										JSONObject dataObj = json.getJSONObject("data");
										String useCloud = dataObj.optString("check_result");
										String endTime = dataObj.optString("end_time");

										Bundle b = new Bundle();
										b.putSerializable("useCloud", useCloud);
										b.putSerializable("endTime",endTime);
										Action.actionBroadcast(ctx,200, "com.longse.freeip.checkwechatorder", b);

									} else {

										String errorMsg =json.getString("msg");
										Bundle b = new Bundle();
										b.putSerializable("responseDatakey", errorMsg);
										Action.actionBroadcast(ctx,401, "com.longse.freeip.checkwechatorder", b);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Action.actionBroadcast(ctx,
										601, "com.longse.freeip.checkwechatorder");
							}
						}
					}



					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						LogUtil.e("AccountManager", "checkWeChatOrder==onError"+arg0+"Exception"+ arg1 +"arg2"+arg2);
						Action.actionBroadcast(ctx,
								601, "com.longse.freeip.checkwechatorder");
					}
				}, null);
	}

	/**
	 * checkPayPal接口
	 *
	 */
	public void checkPaypalOrder(final String txn_id,final String pfeId, final String deviceID) {


		// Same reply handling as checkWeChatOrder, but the request also carries txn_id and pfe_id,
		// and results go out under a separate action string.
		Map<String, String> params = new HashMap<String, String>();
		params.put("txn_id", txn_id);
		params.put("pfe_id", pfeId);
		params.put("device_id", deviceID);
		new HTTPClient(1,
				"https://as.camportal.example/order/checkOrder",
				params,
				new StringCallback() {

					@Override
					public void onResponse(String result, int id) {
						LogUtil.e("AccountManager","checkPayPalOrder"+result);
						if (TextUtils.isEmpty(result)) {
							Action.actionBroadcast(ctx,
									601, "com.longse.freeip.checkPayPalOrder");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								if (null != json) {

									int resultCode = json.optInt("code");
									// Code 0 with a data object returns the useCloud and endTime
									// pair. Any other code forwards msg with 401.
									if (resultCode ==0) {
										JSONObject dataObj = json.getJSONObject("data");
										String useCloud = dataObj.optString("check_result");
										String endTime = dataObj.optString("end_time");

										Bundle b = new Bundle();
										b.putSerializable("useCloud", useCloud);
										b.putSerializable("endTime",endTime);
										Action.actionBroadcast(ctx,200, "com.longse.freeip.checkPayPalOrder", b);

									} else {

										String errorMsg =json.getString("msg");
										Bundle b = new Bundle();
										b.putSerializable("responseDatakey", errorMsg);
										Action.actionBroadcast(ctx,401, "com.longse.freeip.checkPayPalOrder", b);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Action.actionBroadcast(ctx,
										601, "com.longse.freeip.checkPayPalOrder");
							}
						}
					}



					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						LogUtil.e("AccountManager", "checkPayPalOrder==onError"+arg0+"Exception"+ arg1 +"arg2"+arg2);
						Action.actionBroadcast(ctx,
								601, "com.longse.freeip.checkPayPalOrder");
					}
				}, null);
	}

	/**
	 * 赠送云录
	 *
	 */
	public void usingTheGiftForDeviceFromUs(final String pfeId, final String deviceID) {


		// Applies the offer identified by pfeId to a device, and reports the same useCloud and
		// endTime pair as the two order checks.
		Map<String, String> params = new HashMap<String, String>();
		params.put("pfe_id", pfeId);
		params.put("device_id", deviceID);
		new HTTPClient(1,
				"https://as.camportal.example/order/usingTheGiftForDeviceFromUs",
				params,
				new StringCallback() {

					@Override
					public void onResponse(String result, int id) {
						LogUtil.e("AccountManager","usingTheGiftForDeviceFromUs"+result);
						if (TextUtils.isEmpty(result)) {
							Action.actionBroadcast(ctx,
									601, "com.longse.freeip.actionTheGiftForDeviceFromUs");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								if (null != json) {

									int resultCode = json.optInt("code");
									if (resultCode ==0) {
										JSONObject dataObj = json.getJSONObject("data");
										String useCloud = dataObj.optString("check_result");
										String endTime = dataObj.optString("end_time");

										Bundle b = new Bundle();
										b.putSerializable("useCloud", useCloud);
										b.putSerializable("endTime",endTime);
										Action.actionBroadcast(ctx,200, "com.longse.freeip.actionTheGiftForDeviceFromUs", b);

									} else {

										// As in every failure branch here, a missing msg makes
										// getString throw, and the outcome becomes 601.
										String errorMsg =json.getString("msg");
										Bundle b = new Bundle();
										b.putSerializable("responseDatakey", errorMsg);
										Action.actionBroadcast(ctx,401, "com.longse.freeip.actionTheGiftForDeviceFromUs", b);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Action.actionBroadcast(ctx,
										601, "com.longse.freeip.actionTheGiftForDeviceFromUs");
							}
						}
					}



					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						// Transport errors are logged with the call, the exception and the id,
						// then broadcast as 601 with no Bundle.
						LogUtil.e("AccountManager", "usingTheGiftForDeviceFromUs==onError"+arg0+"Exception"+ arg1 +"arg2"+arg2);
						Action.actionBroadcast(ctx,
								601, "com.longse.freeip.actionTheGiftForDeviceFromUs");
					}
				}, null);
	}

}
