/*
 * Lets the user finish adding a device in one of two modes, picked by the integer extra "tag".
 * With tag 1, the typed name and a semicolon-separated three-part id go to
 * DeviceControllerManager, and the broadcasts it answers with drive action(): a successful shared
 * bind triggers a name-and-type call, and that call's success closes the screen. Otherwise the
 * screen loads the group list and preselects the group whose id is "0". On commit it posts a bind
 * request, then a name-and-group request, each on a worker thread whose callbacks post codes to
 * handler, so results are handled on the main thread. Both paths refresh GroupManager's group
 * devices on success, and the second also sets flags in the "canupdate" preferences.
 */
package com.xc.hdscreen.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.CateItem;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.DialogUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceEditActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes for the group-list fetch, posted to handler from the network callback.
	 */
	private  final  int GET_GROUP_LIST_OK = 200;
	private  final  int GET_GROUP_LIST_ERROR = 404;
	private TextView groupNameTextView,deviceNameTextView,editDeviceName;
	private String deviceNameString ;
	/**
	 * These "" defaults only survive when getIntent() returns null; getStringExtra returns null
	 * for a missing key, and that null is then put into the bind request params.
	 */
	private String deviceId ,device_verify = "" ,verify = "",device_password = "";
	/**
	 * Groups parsed by getGroupList. The list is appended to and never cleared here, and it is
	 * passed whole to ChooseGroupActivity as a Serializable ArrayList.
	 */
	private  List<CateItem> deviceList = new ArrayList<CateItem>();
	/**
	 * The group the device goes into; set only to a group whose cate_id trims to "0". If none
	 * matches it stays null, and the commit button then does nothing in normal mode.
	 */
	private CateItem cateItem;
	/**
	 * Outcome codes for sendDevice2Group.
	 */
	private final int ADD_DEVICE_TO_GROUP_OK=201;
	private final int ADD_DEVICE_TO_GROUP_ERROR = 405;
	private final static int DEVICENOTEXIST=1746;
	private DeviceControllerManager deviceControllerManager;
	/**
	 * deviceID comes from the extra "deviceId", which is a different key from "deviceid" used for
	 * deviceId, and holds the share string split in addShareDevice. deviceName is the typed name
	 * sent later from action().
	 */
	private String deviceName, deviceID;
	/**
	 * 1 selects share mode; any other value, including -1 when the extra is absent, selects normal
	 * mode.
	 */
	private int tag;
	private final static int DEVICENOTBIND=1748;
	private static final int DEVICEBIND_MSG_ERROR = 2651;
	private final static int DEVICEBINDERROR=2649;
	/**
	 * Set by addShareDevice. action() reads device[0] when the shared bind succeeds, so that
	 * broadcast relies on a successful three-part split having happened first.
	 */
	private String[] device;
	/**
	 * Request code matched in onActivityResult to pick up the edited name.
	 */
	private final static int REQUEST_INPUT_DEVICE_NAME = 0x027e;
	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_edit_layout);
		// getData must run before initView, because initView branches on tag and may start
		// getGroupList.
		getData();
		deviceControllerManager = DeviceControllerManager
				.getInstance();
		initView();
	}

	private void getData() {
		Intent i = getIntent();
		if (i != null) {
			deviceId = i.getStringExtra("deviceid");
			device_verify=i.getStringExtra("device_username");
			device_password=i.getStringExtra("device_password");
			verify=i.getStringExtra("verify");
			deviceID = i.getStringExtra("deviceId");
			tag = i.getIntExtra("tag", -1);
		}
	}

	private void initView() {
		TitleView titleView = (TitleView) findViewById(R.id.title);
		if(tag==1){
			titleView.setTitle(R.string.add_device);
		}else{
			titleView.setTitle(R.string.remarke_group);
		}
		titleView.setLeftButtonOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deviceNameTextView = (TextView) findViewById(R.id.dev_name);
		editDeviceName = (TextView) findViewById(R.id.edit_device_name);
		groupNameTextView = (TextView) findViewById(R.id.group_name);
		findViewById(R.id.device_name_layout).setOnClickListener(this);
		findViewById(R.id.group_layout).setOnClickListener(this);
		findViewById(R.id.commit).setOnClickListener(this);
		// In share mode the name is typed inline and group picking is hidden. In normal mode the
		// name comes from the input screen and the group list is fetched at once.
		if(tag==1){
			deviceNameTextView.setVisibility(View.GONE);
			editDeviceName.setVisibility(View.VISIBLE);
			findViewById(R.id.right_img_arrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.group_layout).setVisibility(View.GONE);
			}else{
				deviceNameTextView.setVisibility(View.VISIBLE);
				editDeviceName.setVisibility(View.GONE);
				findViewById(R.id.right_img_arrow).setVisibility(View.INVISIBLE);
				findViewById(R.id.group_layout).setVisibility(View.VISIBLE);
				getGroupList();
		}

	}

	/**
	 * Needs a non-empty typed name. Example: deviceID "a;b;c" splits into three parts, so the
	 * progress dialog shows and bindSharedDevice("a", "b", "c") is called, with its result
	 * arriving later in action(). "a;b", or a string without ";", does nothing and shows no
	 * message.
	 */
	private void addShareDevice() {
		deviceName = editDeviceName.getText().toString().trim();
		if (TextUtils.isEmpty(deviceName)) {
			ToastUtils.ToastMessage(this, getString(R.string.input_remark));
		} else {

			if (deviceID.contains(";")) {
				device = deviceID.split(";");
				LogUtil.e("device.length", String.valueOf(device.length));
				if (device.length == 3) {
					showProgressDialog();
					deviceControllerManager.bindSharedDevice(device[0],
							device[1], device[2]);
				}

			}
		}

	}
	/**
	 * Runs the request on a new thread. A code of 0 fills deviceList and cateItem and posts
	 * GET_GROUP_LIST_OK. A non-zero code, a parse exception (including a missing "data" array,
	 * which makes jarray null) or responseError posts GET_GROUP_LIST_ERROR. The handler dismisses
	 * the progress dialog in both cases.
	 */
	public void getGroupList(){
		showProgressDialog();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String,String> param = new HashMap<String,String>();
				HttpInferaceFactory.getPostResponse("https://api.devcloud.example/deviceCate/getFenZuList",
						param, new HttpInferaceFactory.postCallBack() {
					
					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject jobject = new JSONObject(response);
							int code = jobject.getInt("code");
							if(code==0){
								JSONArray jarray = jobject.optJSONArray("data");
								for(int i =0;i<jarray.length();i++){
									JSONObject item = jarray.getJSONObject(i);
									CateItem cate= new CateItem();
									cate.cateId = item.optString("cate_id");
									cate.cateName = item.optString("cate_name");
									deviceList.add(cate);
									// Group "0" becomes the default; if several groups match, the
									// last one wins.
									if(cate.cateId.trim().equals("0")){
										cateItem = cate;
									}
								}
								handler.sendEmptyMessage(GET_GROUP_LIST_OK);
							}else{
								handler.sendEmptyMessage(GET_GROUP_LIST_ERROR);
							}
								
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(GET_GROUP_LIST_ERROR);
							}
						
					}
					
					@Override
					public void responseError(int errorCode) {
						handler.sendEmptyMessage(GET_GROUP_LIST_ERROR);
					}
				});
			}
		}).start();
	}
	/**
	 * Writes candevicelist=true to the "canupdate" preferences; commit() writes synchronously
	 * before returning.
	 */
	private void setChangeGroup(){
		
		SharedPreferences pref = getSharedPreferences("canupdate", Context.MODE_PRIVATE);
		Editor e = pref.edit();
		e.putBoolean("candevicelist", true);
		e.commit();

		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			if (tag == 1) {
				addShareDevice();
			} else {
				// Without a default group the click is ignored and no message is shown.
				if (cateItem != null) {

					// The flag is written before the name check, so it is already set when the
					// empty-name toast stops the commit.
					setChangeGroup();
					deviceNameString = deviceNameTextView.getText().toString();
					if (deviceNameString == null
							|| TextUtils.isEmpty(deviceNameString)) {
						Toast.makeText(this,
								getResources().getString(R.string.input_device_name_toast), Toast.LENGTH_SHORT)
								.show();
						break;
					}
					showProgressDialog();
					// bindDevice starts its own thread, so this thread only launches it. The
					// progress dialog stays until handler receives a result code.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							bindDevice();
						}
					}).start();

				}

			}

			break;

		case R.id.device_name_layout:
			if (tag != 1) {
				String hint = getString(R.string.input_dev_name);
				String title = getString(R.string.create_dev_name_title);
				// 启动编辑名字的界面
				InputSomethingTextActivity.startInputSomethingTextActivityForResult(this, title, hint, "", 213, REQUEST_INPUT_DEVICE_NAME);
			}
			
			break;

		// Hands the group list, device id, name and credentials to ChooseGroupActivity and closes
		// this screen. A name is required first, as in the commit path.
		case R.id.group_layout:
			deviceNameString = deviceNameTextView.getText()
					.toString();
			if (deviceNameString == null
					|| TextUtils.isEmpty(deviceNameString)) {
				Toast.makeText(AddDeviceEditActivity.this, R.string.input_dev_name, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent i = new Intent(this, ChooseGroupActivity.class);
			Bundle data = new Bundle();
			data.putSerializable("cateitemList", (Serializable) deviceList);
			i.putExtras(data);
			i.putExtra("deviceid", deviceId);
			i.putExtra("devicename", deviceNameString);
			i.putExtra("device_verfy", device_verify);
			i.putExtra("device_password",device_password);
			i.putExtra("verify",verify);
			startActivity(i);
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Posts the device id and local credentials. Code 0 posts 1008, which makes handler call
	 * sendDevice2Group. A non-zero code posts DEVICEBIND_MSG_ERROR carrying the server's "msg",
	 * which is shown as a toast. An exception (including a missing "msg") or a transport error
	 * posts DEVICEBINDERROR.
	 */
	private void bindDevice(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String,String> param = new HashMap<String, String>();
				param.put("device_id", deviceId);
				param.put("local_user", device_verify);
				param.put("local_pwd", device_password);
				param.put("verify", verify);
				HttpInferaceFactory.getPostResponse("https://api.devcloud.example/device/bindDevice",
						param, new HttpInferaceFactory.postCallBack() {
					
					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject  jobject = new JSONObject(response);
							int code= jobject.getInt("code");
							if(code==0){
								
								// bound; now set the device name and group
								Message m = new Message();
								m.what = 1008;
								handler.sendMessage(m);
								
							}else{
								Message m = new Message();
								m.what = DEVICEBIND_MSG_ERROR;
								m.obj =  jobject.getString("msg");
								handler.sendMessage(m);
								
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message  m = new Message();
							m.what = DEVICEBINDERROR;
							handler.sendMessage(m);
						}
					}
					
					@Override
					public void responseError(int errorCode) {
						Message  m = new Message();
						m.what =DEVICEBINDERROR;
						handler.sendMessage(m);
						
					}
				});
			}
		}).start();
	}
	/**
	 * Waits one second off the main thread, then posts DEVICENOTBIND, which handler answers with a
	 * fresh bindDevice call. The parameter is not read.
	 */
	private  void CheckDeviceStatus(final String deviceId){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				Message m =new Message();
				m.what = DEVICENOTBIND;
				handler.sendMessage(m);
			}
		}).start();
				
	}
	
	/**
	 * Handler() created while the activity is constructed binds to the main looper, so every case
	 * runs on the UI thread while network callbacks only post codes. Result cases dismiss the
	 * progress dialog; 1008 and DEVICENOTBIND leave it up because another request follows.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_GROUP_LIST_OK:
				dismissProgressDialog();
				if(cateItem!=null){
					groupNameTextView.setText(cateItem.cateName);
				}
				
				break;
			case GET_GROUP_LIST_ERROR:
				dismissProgressDialog();
				ToastUtils.showToast(AddDeviceEditActivity.this, getResources().getString(R.string.get_group_error), Toast.LENGTH_SHORT);
				break;
			case 1008:
				sendDevice2Group();
				break;
			case ADD_DEVICE_TO_GROUP_OK:
				dismissProgressDialog();
				ToastUtils.showToast(AddDeviceEditActivity.this, getResources().getString(R.string.addsucc), Toast.LENGTH_SHORT);
				
				// Sets both "can" and "candevicelist" before the refresh and finish.
				SharedPreferences pref = getSharedPreferences("canupdate", Context.MODE_PRIVATE);
				Editor e = pref.edit();
				e.putBoolean("can", true);
				e.putBoolean("candevicelist", true);
				e.commit();
				
				GroupManager.getInstance().getGroupDevice( 0, 0, 1);
				finish();
				break;
			case ADD_DEVICE_TO_GROUP_ERROR:
				dismissProgressDialog();
				ToastUtils.showToast(AddDeviceEditActivity.this, getResources().getString(R.string.set_group_error), Toast.LENGTH_SHORT);
				break;
			// 7514, 7515 and DEVICENOTEXIST are handled only here: each dismisses the progress
			// dialog and shows a message.
			case 7514:
				dismissProgressDialog();
				ToastUtils.showToast(AddDeviceEditActivity.this, getResources().getString(R.string.serverWrong), Toast.LENGTH_SHORT);
				
				break;
			case 7515:
				dismissProgressDialog();
				ToastUtils.showToast(AddDeviceEditActivity.this, getResources().getString(R.string.connError), Toast.LENGTH_SHORT);
				break;
			case DEVICEBIND_MSG_ERROR:
				dismissProgressDialog();
				ToastUtils.showToast(AddDeviceEditActivity.this, (String)msg.obj, Toast.LENGTH_SHORT);;
				
				break;
			case DEVICEBINDERROR:
				dismissProgressDialog();
				ToastUtils.showToast(AddDeviceEditActivity.this, getString(R.string.bind_error), Toast.LENGTH_SHORT);;
				
				break;
			case DEVICENOTBIND:
				bindDevice();
				break;
			case DEVICENOTEXIST:
				dismissProgressDialog();
				DialogUtil.showDialogWithPositivBnt(getString(
						R.string.bindFaile), getString(R.string.notexist),
						getString(R.string.positive), AddDeviceEditActivity.this);
				
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Runs on the main thread from handler case 1008 and needs a device id, a non-empty name and a
	 * group. If any is missing, nothing is posted and the progress dialog stays up. Code 0 leads
	 * to ADD_DEVICE_TO_GROUP_OK; any other code, a parse exception or a transport error leads to
	 * ADD_DEVICE_TO_GROUP_ERROR.
	 */
	private   void sendDevice2Group(){
		if ((!TextUtils.isEmpty(deviceId) )
				&& (!TextUtils.isEmpty(deviceNameString))
				&& cateItem != null) {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String cateid = cateItem.getCateId();
					Map<String,String> param = new HashMap<String,String>();
					param.put("device_id", deviceId);
					param.put("cate_id",cateid);
					param.put("device_name",deviceNameString);
					HttpInferaceFactory.getPostResponse("https://api.devcloud.example/device/setDeviceNameAndType",
							param, new HttpInferaceFactory.postCallBack() {
						
						@Override
						public void responseSuccess(String response) {
							try {
								JSONObject jobject = new JSONObject(response);
								int code = jobject.getInt("code");
								if(code==0){
									
									handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_OK);
								}else{
									handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
								}
									
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
								}
							
						}
						
						@Override
						public void responseError(int errorCode) {
							handler.sendEmptyMessage(ADD_DEVICE_TO_GROUP_ERROR);
							
						}
					});
					
				}
			}).start();
		}
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled input screen or a missing result intent leaves the current name unchanged.
		if(resultCode == Activity.RESULT_OK && data != null){
			if(requestCode == REQUEST_INPUT_DEVICE_NAME){
				String str = data.getStringExtra("input_something");
				// Empty input keeps the previous name.
				if(!TextUtils.isEmpty(str)){
					deviceNameTextView.setText(str);
				}
			}
		}
	}
	@Override
	public List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		actions.add("com.longse.freeip.setdevicenameandtypeaction");
		actions.add("com.longse.freeip.bindsharedeviceaction");
		return actions;
	}
	@Override
	public void action(String action, Intent intent,BroadcastReceiver receiver) {
		super.action(action, intent, receiver);
		LogUtil.e("device   action", action);
		switch (intent.getIntExtra("com.longse.freeipresultKey", -1)) {
		
		case 200:
			int i = -1;
			switch (action) {
			case "com.longse.freeip.setdevicenameandtypeaction":
				i = 0;
				break;
			case "com.longse.freeip.bindsharedeviceaction":
				i = 1;
				
				break;

			default:
				break;
			}
			
			switch (i) {
			case 0:
				dismissProgressDialog();
				ToastUtils.ToastMessage(this, getString(R.string.add_device_success));
				// finish() only schedules the close, so the refresh call after it still runs.
				finish();
				GroupManager.getInstance().getGroupDevice( 0, 0, 1);
				break;	
			case 1:
				// Second step of the share flow. It sends the first part of the split id, "1" and
				// the typed name, and its answer returns as the setdevicenameandtypeaction
				// broadcast.
				deviceControllerManager.setDeviceNameAndTypeAction(device[0], "1",deviceName );
				break;	
			default:
				break;
			}
			break;
		case 401:
			i= -1;
			switch (action) {
			case "com.longse.freeip.setdevicenameandtypeaction":
				i = 0;
				break;
			case "com.longse.freeip.bindsharedeviceaction":
				i = 1;
				break;	
			default:
				break;
			}
			
			switch (i) {
			case 0:
				dismissProgressDialog();
				ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
				break;
			case 1:
				dismissProgressDialog();
				// The server message is read as a Serializable from the "responseDatakey" bundle
				// and shown. If the bundle is absent, only the dialog is dismissed.
				Bundle bundle0 = intent.getBundleExtra("responseDatakey");
				if(bundle0!=null){
					LogUtil.e("device   bundle0 groupList", String.valueOf(bundle0.getSerializable("responseDatakey")));
					String msg = (String) bundle0.getSerializable("responseDatakey");
					LogUtil.e("bindSharedDeviceActionbindSharedDeviceAction==", msg);
					ToastUtils.ToastMessage(this, msg);
				}
				break;	
			default:
				break;
			}
			break;
		// Handled the same way for both actions, without checking which one arrived.
		case 601:
			dismissProgressDialog();
			ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
			break;
		}
	}
	
	

}
