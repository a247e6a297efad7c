/*
 * Collects the password for a chosen router network and hands it with the network name to
 * WiFiHelper.conn, then waits for broadcasts that report the outcome. After a successful join in
 * AP mode, a background thread polls the native layer once a second for local devices and reports
 * back through MyHandler on the main thread; in key mode it opens TipsActivity instead. When a
 * device is found, DeviceControllerManager.checkDevice is called, and the check-device broadcast
 * opens SerialBindDeivceActivity for the first device found. The UI callbacks and the polling
 * thread share isSearch, searchs and searchTimes.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.manage.WiFiHelper;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.JniRequestUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputWifiPwdActivity extends BaseActivity {

	private TextView showSSID;
	private EditText inputPwd;
	private WiFiHelper wiFiHelper;
	private String ssid = "";
	private String wifiType = "";
	private MyHandler handler;
	//列表搜索成功
	public static final int SEARCHSUCCESS = 10000;
	//搜索60次仍无设备
	public static final int SEARCHFAILURE = 10001;
	//设置模式
	private int startMode = APMODE;
	public static final int APMODE = 1;
	public static final int KEYMODE = 2;
	
	/**
	 * The polling thread replaces this list on every poll. MyHandler and the check-device branch
	 * of action() only read its first element.
	 */
	private List<LocalDevice> searchs = new ArrayList<>();
	/**
	 * 表示是否可以继续搜索的变量
	 */
	private boolean isSearch = true;
	
	/**
	 * Counts polls in the current search. The loop stops when it reaches 60. MyHandler resets it
	 * to 0 after either outcome, so a later search again gets up to 60 polls.
	 */
	private int searchTimes = 0;

	/**
	 * 
	 * @param context
	 * @param ssid
	 *            路由器ssid
	 * @param wifiType
	 *            加密类型
	 * @param startMode
	 *            启动模式，AP或者KEY
	 */
	public static void startInputWifiAvtivity(Context context, String ssid,
			String wifiType, int startMode) {
		// These extra keys must match the ones read in getIntentData.
		Intent intent = new Intent(context, InputWifiPwdActivity.class);
		intent.putExtra("ssid", ssid);
		intent.putExtra("wifiType", wifiType);
		intent.putExtra("startMode", startMode);
		System.out.print("wifiType is " + wifiType);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initWdget because the title text built there uses ssid.
		getIntentData();
		setContentView(R.layout.activity_input_wifi_pwd);
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.input_psw);
		titleView.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 返回键
				isSearch = false;
				InputWifiPwdActivity.this.finish();
			}
		});
		titleView.setRightTextVisibility(TextView.VISIBLE);
		titleView.setTitleRightText(R.string.add);
		titleView.setRightTextOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 添加键
				String pwd = inputPwd.getText().toString().trim();
				// The password is trimmed first, so input made only of spaces is rejected.
				if (checkInputPwd(pwd)) {
					// The dialog stays up until a broadcast handled in action() dismisses it.
					showProgressDialog();
					wiFiHelper.conn(ssid, pwd);
				}
			}
		});
		initWdget();
	}

	/**
	 * 检查用户输入的密码
	 * 
	 * @param inputPwd
	 * @return
	 */
	private boolean checkInputPwd(String inputPwd) {
		// Only the empty string is rejected here. Any non-empty password is accepted with no
		// length or format check.
		if (inputPwd.equals("")) {
			ToastUtils.showToast(this,
					getResources().getString(R.string.input_psw),
					Toast.LENGTH_SHORT);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 通过设置好WIFI发送的信息
	 */
	@SuppressWarnings("deprecation")
	private void sentLocalInfoToDevice(LocalDevice device, String pwd) {
		// Builds the parameter request from the stored ssid and wifiType plus the device's
		// address. JniRequestUtils serializes it, and it is sent keyed by the device id.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("cmd", "cmd_set_param");
		map.put("ssid", ssid);
		map.put("password", pwd);
		map.put("encodeType", wifiType);
		map.put("dev_local_ip", device.getDeviceIp());
		map.put("dev_local_port", device.getDevicePort());
		map.put("device_id", device.getDeviceId());
		NativeMediaPlayer.JniSendLocalJsonReqToPlatformV2(
				device.getDeviceId(),
				JniRequestUtils.getRequestToJni(map));
		System.out.println(".... deviceid = " + device.getDeviceId() + "  json is "+JniRequestUtils.getRequestToJni(map));
	}

	/**
	 * 通过Intent获取到数据
	 */
	private void getIntentData() {
		Intent inte = getIntent();
		ssid = inte.getStringExtra("ssid");
		wifiType = inte.getStringExtra("wifiType");
		// Falls back to APMODE when the extra is absent.
		startMode = inte.getIntExtra("startMode", APMODE);
	}

	/**
	 * 初始化页面小部件
	 */
	private void initWdget() {
		showSSID = (TextView) findViewById(R.id.showssid);
		inputPwd = (EditText) findViewById(R.id.inputpwd);
		showSSID.setText(getResources().getString(R.string.input_first) + "\""
				+ ssid + "\""
				+ getResources().getString(R.string.input_sec));
		wiFiHelper = new WiFiHelper(this);
		// onCreate runs on the main thread, so this looper is the main looper and handleMessage
		// can touch views.
		handler = new MyHandler(Looper.myLooper());
	}

	@Override
	public List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		actions.add("longse.action.trywifiConnectAction");
		actions.add("com.longse.freeip.actionCheckDevice");
		return actions;
	}

	@Override
	public void action(String action, final Intent intent,
			BroadcastReceiver receiver) {
		super.action(action, intent, receiver);
		LogUtil.debugLog(
				"DeviceSettingWifiActivity##action = %s", action);
		if (intent != null) {
			// The status comes from the shared result key. code is read from an extra whose key is
			// the action name itself. Both are -1 when absent.
			int result = intent
					.getIntExtra("com.longse.freeipresultKey", -1);
			int code = intent.getIntExtra(action, -1);
			if ("longse.action.trywifiConnectAction"
					.equals(action)) {
				if (result == 200) {
					Toast.makeText(InputWifiPwdActivity.this,
							R.string.connect_ok, Toast.LENGTH_SHORT).show();
					// AP mode keeps the phone here and searches the local network. Any other mode
					// passes the network name, trimmed password and type on to TipsActivity.
					if(startMode == APMODE){
						isSearch = true;
						searchLocalDevices();
					} else{
						dismissProgressDialog();
						TipsActivity.startTipsActivity(InputWifiPwdActivity.this, ssid, inputPwd.getText().toString().trim(), wifiType);
						finish();
					}
				} else {
					dismissProgressDialog();
					// Codes 209, 210 and 211 each show their own toast. Any other code only closes
					// the dialog.
					switch (code) {
					case 211:
						Toast.makeText(InputWifiPwdActivity.this,
								R.string.no_wifi, Toast.LENGTH_SHORT)
								.show();
						break;
					case 210:
						Toast.makeText(InputWifiPwdActivity.this,
								R.string.connect_error, Toast.LENGTH_SHORT)
								.show();
						break;
					case 209:
						Toast.makeText(InputWifiPwdActivity.this,
								R.string.wifi_closed, Toast.LENGTH_SHORT)
								.show();
						break;

					}
				}
			} else if ("com.longse.freeip.actionCheckDevice"
					.equals(action)){
				if (result == 200) {
					dismissProgressDialog();
					// Only the first device found is bound. The device is skipped silently if it
					// has an empty IP.
					if(!TextUtils.isEmpty(searchs.get(0).getDeviceIp())){
					Bundle bundle0 = intent
							.getBundleExtra("responseDatakey");
					if (bundle0 != null) {
						// When hasDeviceCode is true the last argument is 0, otherwise -1.
						boolean hasDeviceCode = (Boolean)bundle0
								.getSerializable("responseDatakey");
						//判断接口返回结果  如果有DeviceCode则提示输入序列号
						if(hasDeviceCode)
							SerialBindDeivceActivity.startSerialBindDeivceActivity(InputWifiPwdActivity.this, searchs.get(0).getDeviceId(), 1, searchs.get(0).getDeviceIp(), searchs.get(0).getDevicePort(), 0);
						else
							SerialBindDeivceActivity.startSerialBindDeivceActivity(InputWifiPwdActivity.this, searchs.get(0).getDeviceId(), 1, searchs.get(0).getDeviceIp(), searchs.get(0).getDevicePort(), -1);
						finish();
					}
				}
			}else if (result == 401) {
				dismissProgressDialog();
				Bundle bundle0 = intent
					.getBundleExtra("responseDatakey");
					if (bundle0 != null) {
						String fialureMsg = String.valueOf(bundle0
							.getSerializable("responseDatakey"));
						ToastUtils.ToastMessage(InputWifiPwdActivity.this,fialureMsg);
			         }
			} else {
				dismissProgressDialog();
				//通过WEB 或者Intent与服务器交互时返回 其他状态码提示
				ToastUtils.ToastMessage(InputWifiPwdActivity.this,
						getString(R.string.intent_or_web));
			}
		  }
		}
	}

	/**
	 * 搜索本地设备
	 */
	private void searchLocalDevices(){
		// Cleared on the UI thread before the thread starts, so stale results from an earlier
		// search are not reused.
		searchs.clear();
		System.out.println("777777777777777777777777777");
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// Empties the native device list so only devices found from now on are reported.
				NativeMediaPlayer.JniDeleteAllLocalDevices();
				while (true) {
					// Checked at the top of each pass, so a back press stops the loop within about
					// one second.
					if(!isSearch){
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String deviceDetail = NativeMediaPlayer
							.JniGetLocalDevices();
					System.out.println("6666666666deviceDetail is "+deviceDetail);
					// asyncDevice returns an empty list when parsing fails, so a bad reply just
					// counts as a poll that found nothing.
					searchs = asyncDevice(deviceDetail);
					searchTimes = searchTimes+1;
					if(searchs.size() > 0){
						isSearch = false;
						Message m = new Message();
						m.what = SEARCHSUCCESS;
						handler.sendMessage(m);
						break;
					}
					// With nothing found, the 60th poll (about 60 seconds) sends SEARCHFAILURE.
					if(searchTimes == 60){
						isSearch = false;
						Message m = new Message();
						m.what = SEARCHFAILURE;
						handler.sendMessage(m);
						break;
					}
				}
			}
		}).start();
	}
	
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCHSUCCESS:
				searchTimes = 0;
				// Starts the server check for the first found device. The check-device branch of
				// action() reads searchs.get(0) again.
				DeviceControllerManager.getInstance()
				.checkDevice(searchs.get(0).getDeviceId());
				break;
			case SEARCHFAILURE:
				dismissProgressDialog();
				ToastUtils.showToast(InputWifiPwdActivity.this, getString(R.string.select_no_device), Toast.LENGTH_SHORT);
				searchTimes = 0;
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Parses a reply shaped like {"devices":[{"device_id","dev_local_ip","dev_local_port"}]}.
	 * Missing fields become "" or 0. Any exception ends parsing and returns the devices read so
	 * far, possibly none.
	 */
	protected List<LocalDevice> asyncDevice(String deviceDetail) {
		List<LocalDevice> search = new ArrayList<>();
		try {
			JSONObject obj = new JSONObject(deviceDetail);
			JSONArray array = obj.getJSONArray("devices");
			for (int i = 0; i < array.length(); i++) {
				LocalDevice device = new LocalDevice();
				JSONObject jo = array.getJSONObject(i);
				device.setDeviceId(jo.optString("device_id"));
				device.setDeviceIp(jo.optString("dev_local_ip"));
				device.setDevicePort(jo.optInt("dev_local_port"));
				search.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return search;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Also stops a running search when leaving with the system back key.
		isSearch = false;
	}
}
