/*
 * Splash screen that advances a progress bar from a background thread while a login chain runs.
 * onCreate asks for the local IP, and that broadcast starts autoLogin. autoLogin tries stored
 * credentials or a stored token; successes end in RegisterToJni, and failures clear the stored
 * login and open the main screen. The progress thread reads startJni and PlatformManager.percent:
 * it holds near 98 until startJni is true, and when the handler receives 100 it opens
 * MainActivity.
 */
package com.xc.hdscreen.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.manage.PlatformManager;
import com.xc.hdscreen.manage.UserControllerManager;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends BaseActivity {

	private NativeMediaPlayer nativeMediaPlayer;
	private ProgressBar progressBar;
	private UserControllerManager userControllerManager;
	private AccountManager accountManager;
	/**
	 * Set true when there is nothing to log in with, or when RegisterToJni runs. Until then the
	 * progress cannot pass 98.
	 */
	private boolean startJni = false;
	private Thread loadingThread;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				progressBar.setProgress(msg.arg1);
				if (msg.arg1 == 100) {
					// 跳转界面
					Intent i = new Intent(LoadingActivity.this,
							MainActivity.class);
					startActivity(i);
					finish();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusColor(Color.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loding);
		progressBar = (ProgressBar) findViewById(R.id.loading_progress);
		nativeMediaPlayer = new NativeMediaPlayer(handler);
		accountManager = AccountManager.getInstance();
		userControllerManager = UserControllerManager.getInstance();
		// First link of the login chain. A 200 reply for getlocaleip calls autoLogin.
		accountManager.getLocaleIP();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on the first resume so that progress waits for the login chain. Only that resume
		// starts the progress thread.
		if (loadingThread == null) {
			startJni = false;
			loading();
		}
	}

	private void loading() {
		loadingThread = new Thread(new Runnable() {
			// Percent shown next. It lives in the Runnable, so it is local to this one thread.
			int i = 0;
			@Override
			public void run() {
				while (i <= 100) {
					try {
						// Each step waits a random 0 to 149 ms, so progress looks uneven.
						Thread.sleep((int) (Math.random() * 150));
						Message msg = handler.obtainMessage();
						msg.what = 1;
						// While percent stays 50, i is reset to 50 on every pass, so the bar holds
						// at 50. Percent 100 jumps straight to 100, which ends the splash.
						if(PlatformManager.percent == 50){
							i= PlatformManager.percent;
						}else if(PlatformManager.percent == 100){
							i = PlatformManager.percent;
						}
						// Example with startJni false: i climbs to 99, waits 500 ms, is shown as
						// 98, then i++ makes it 99 again, repeating until startJni turns true.
						// Then 100 is sent and i becomes 101, ending the loop.
						if(i == 99 && PlatformManager.percent != 100){
							Thread.sleep(500);
						}
						if(i == 99){
							if(startJni){
								i = 100;
							}else{
								i = 98;
							}
						}
						msg.arg1 = i;
						handler.sendMessage(msg);
						i++;
						
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt from onDestroy, whether it arrives during or before a
						// sleep, ends the loop.
						break;
					}
				}
			}
		});
		loadingThread.start();
	}
	
	/**
	 * Checks in this order: user name, password and the islogin flag together, then each stored
	 * token. The first match starts that login. With none, startJni is set so the splash finishes
	 * without logging in.
	 */
	private void autoLogin(){
		String userName = StringCache.getInstance().queryCache("user_name","");
		String password = StringCache.getInstance().queryCache("password","");
		String wechatToken = StringCache.getInstance().queryCache("wechat_token","");
		String facebookToken = StringCache.getInstance().queryCache("facebook_token","");
		String twitterToken = StringCache.getInstance().queryCache("twitter_token","");
		String twitterTokenSecret = StringCache.getInstance().queryCache("twitter_token_secret","");
		String googleToken = StringCache.getInstance().queryCache("google_token","");
		if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)
		             && StringCache.getInstance().getBooleanPreference("islogin")){
			LogUtil.e("LoadingActivity", "##LoadingActivity autoLogin action...");
			accountManager.autoLogin();
		}else if(!TextUtils.isEmpty(wechatToken)){
			LogUtil.e("LoadingActivity", "weChatLogin");
			accountManager.weChatLogin(wechatToken, "com.longse.freeip.wechatloginaction");
		}else if(!TextUtils.isEmpty(facebookToken)){
			LogUtil.e("LoadingActivity===", "FBlogin");
			accountManager.FBlogin(facebookToken);
		}else if(!TextUtils.isEmpty(twitterToken)){
			LogUtil.e("LoadingActivity===", "twitterLogin");
			accountManager.TwitterLogin(twitterToken, twitterTokenSecret);
		}else if(!TextUtils.isEmpty(googleToken)){
			LogUtil.e("LoadingActivity===", "googleLogin");
			accountManager.GoogleLogin(googleToken);
		}else{
			startJni = true;
		}
	}
	
	/**
	 * 根据登录状态去注册
	 */
	private void RegisterToJni() {
		startJni = true;
		PlatformManager.getInstance().checkLoginPlatform(new PlatformManager.LoginPlatformListener() {
			@Override
			public void loginSuccess() {
			}

			@Override
			public void loginError() {
			}
		});
	}

	@Override
	public List<String> getActions() {
		List<String> list = new ArrayList<String>();
		list.add("com.longse.freeip.autoLogin");
		list.add("com.longse.freeip.getuserinfoaction");
		list.add("com.longse.freeip.wechatloginaction");
		list.add("com.longse.freeip.TwitterLoginaction");
		list.add("com.longse.freeip.GoogleLoginaction");
		list.add("com.longse.freeip.FBloginaction");
		list.add("com.longse.freeip.getlocaleip");
		return list;
	}

	@Override
	public void action(String action, Intent intent, BroadcastReceiver receiver) {
		super.action(action, intent, receiver);
		LogUtil.debugLog("##LoadingActivity action start-----");
		// -1 when the key is absent falls to default and is ignored.
		int result = intent
				.getIntExtra("com.longse.freeipresultKey", -1);
		switch (result) {
		case 200:
			if ("com.longse.freeip.getlocaleip".equals(action)) {
				LogUtil.e("LoadingActivity===", "autoLogin");
				autoLogin();
			}else if (action.equals("com.longse.freeip.wechatloginaction")
					|| action.equals("com.longse.freeip.FBloginaction") 
					|| action.equals("com.longse.freeip.TwitterLoginaction")
					|| action.equals("com.longse.freeip.GoogleLoginaction")) {
				// As for the password login, the splash opens MainActivity when it reaches 100.
				StringCache.getInstance().saveBooleanPreference(
						"islogin", true);
				StringCache.getInstance().saveBooleanPreference(
						"refresh", true);
				StringCache.getInstance().saveBooleanPreference(
						"fromLogin", true);
				RegisterToJni();
			}else if (action.equals("com.longse.freeip.autoLogin")){
				// A successful auto login first fetches user info. Only that reply's success saves
				// the login flags and registers.
				userControllerManager.getUserInfoaction();
			} else if (action.equals("com.longse.freeip.getuserinfoaction")) {
				StringCache.getInstance().saveBooleanPreference(
						"islogin", true);
				StringCache.getInstance().saveBooleanPreference(
						"refresh", true);
				StringCache.getInstance().saveBooleanPreference(
						"fromLogin", true);
				RegisterToJni();
			}
			break;
		// A rejected login shows the server's message when there is one, then clears the login
		// flags and stored credentials and opens the main screen without a session.
		case 401:
			if (action.equals("com.longse.freeip.autoLogin")
					|| action.equals("com.longse.freeip.wechatloginaction")
					|| action.equals("com.longse.freeip.FBloginaction")
					|| action.equals("com.longse.freeip.TwitterLoginaction")
					|| action.equals("com.longse.freeip.GoogleLoginaction")) {
				Bundle bundle0 = intent
						.getBundleExtra("responseDatakey");
				if (bundle0 != null) {
					// The cast assumes the server message is stored as a String.
					String fialureMsg = (String) bundle0
							.getSerializable("responseDatakey");
					ToastUtils.ToastMessage(this, fialureMsg);
				}
				StringCache.getInstance().saveBooleanPreference(
						"islogin", false);
				StringCache.getInstance().saveBooleanPreference(
						"refresh", false);
				StringCache.getInstance().saveBooleanPreference(
						"fromLogin", false);
				StringCache.getInstance().addCache(
						"user_name", "");
				StringCache.getInstance().addCache(
						"password", "");
				LoadingActivity.this.finish();
				Action.startMainActivity(LoadingActivity.this);
			} else if (action.equals("com.longse.freeip.getuserinfoaction")) {
					StringCache.getInstance().saveBooleanPreference(
							"islogin", false);
					StringCache.getInstance().saveBooleanPreference(
							"refresh", false);
					StringCache.getInstance().saveBooleanPreference(
							"fromLogin", false);
					StringCache.getInstance().addCache(
							"user_name", "");
					StringCache.getInstance().addCache(
							"password", "");
					LoadingActivity.this.finish();
					Action.startMainActivity(LoadingActivity.this);
			}
			break;
		// The toast is shown only for the listed actions, but any action reporting 601 clears the
		// stored login and leaves the splash.
		case 601:
			if (action.equals("com.longse.freeip.wechatloginaction")
					|| action.equals("com.longse.freeip.FBloginaction")
					|| action.equals("com.longse.freeip.TwitterLoginaction")
					|| action.equals("com.longse.freeip.GoogleLoginaction") || action.equals("com.longse.freeip.getuserinfoaction")) {
				ToastUtils.ToastMessage(this,
						getString(R.string.login_failed));
			}
			StringCache.getInstance().saveBooleanPreference(
					"islogin", false);
			StringCache.getInstance().saveBooleanPreference(
					"refresh", false);
			StringCache.getInstance().saveBooleanPreference(
					"fromLogin", false);
			StringCache.getInstance().addCache(
					"user_name", "");
			StringCache.getInstance().addCache(
					"password", "");
			LoadingActivity.this.finish();
			Action.startMainActivity(LoadingActivity.this);
			// 进入到主界面
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the progress thread so it sends no more messages to a destroyed activity.
		if (loadingThread != null) {
			loadingThread.interrupt();
		}
		nativeMediaPlayer = null;
	}

}
