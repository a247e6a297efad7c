/*
 * Shows the account page: avatar, nickname, email and a stored value, plus entries that open other
 * screens. onResume fills the header from cached user data every time the page becomes visible,
 * and action() refreshes it when the user-info broadcast listed in getActions arrives. Several
 * entries check the stored login flag and send a logged-out user to the login screen instead.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.ui.views.CircleImageView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class MineActivity extends BaseActivity implements View.OnClickListener{
	private TitleView mine_title;
	private TextView nick_name;
	private CircleImageView imageView;
	private TextView email,summ_show;
	private RelativeLayout version_rel,summer;
	private LinearLayout about_me;
	private RelativeLayout suggest;
	private RelativeLayout download;
	private RelativeLayout imgSet;
	private RelativeLayout mainSetting;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);	
		findViews();
	}
	
	protected void onResume() {
		super.onResume();
		// Shown as stored, with "0" when nothing has been saved.
		String ss=StringCache.getInstance().queryCache("itemchoose", "0");
		summ_show.setText(ss);
		UserInfo userinfo=(UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
		// User data is shown only when both the cached object exists and the login flag is true;
		// otherwise the placeholder image, login prompt and empty email are shown.
		if (null!=userinfo&&StringCache.getInstance().getBooleanPreference("islogin")==true) {
			// Nickname falls back from subName to email to an empty string.
			if(!TextUtils.isEmpty(userinfo.getSubName())){
				nick_name.setText(userinfo.getSubName());
			}else if(!TextUtils.isEmpty(userinfo.getEmail())) {
				nick_name.setText(userinfo.getEmail());
			}else{
				nick_name.setText("");
			}

			if(!TextUtils.isEmpty(userinfo.getEmail())){
				email.setText(String.format(getString(R.string.email_mine),userinfo.getEmail()));
			}else{
				email.setText("");
			}

			Glide.with(this).load(userinfo.getUserIconPath()).into(imageView);
		}else{
			imageView.setImageResource(R.drawable.icon_channel_3x);
			nick_name.setText(R.string.please_login);
			email.setText("");
		}
	}
	/**
	 * Must run before onResume reads these views; onCreate calls it, and onResume always follows
	 * onCreate.
	 */
	private void findViews() {
		mine_title=(TitleView) findViewById(R.id.m_title);
		nick_name=(TextView) findViewById(R.id.name_mine);
		summ_show=(TextView) findViewById(R.id.summ_show);
		imageView=(CircleImageView) findViewById(R.id.mine_img);
		email=(TextView)findViewById(R.id.email_mine);
		version_rel=(RelativeLayout)findViewById(R.id.version_look);
		summer=(RelativeLayout)findViewById(R.id.sum_set);
		about_me=(LinearLayout)findViewById(R.id.about_me);
		suggest=(RelativeLayout)findViewById(R.id.suggest);
		download=(RelativeLayout)findViewById(R.id.download);
		imgSet=(RelativeLayout)findViewById(R.id.img_set);
		mainSetting=(RelativeLayout)findViewById(R.id.main_setting);
		version_rel.setOnClickListener(this);
		summer.setOnClickListener(this);
		about_me.setOnClickListener(this);
	    suggest.setOnClickListener(this);
	    imgSet.setOnClickListener(this);
	    mainSetting.setOnClickListener(this);
	    download.setOnClickListener(this);
		findViewById(R.id.msg_set).setOnClickListener(this);
		findViewById(R.id.cloud_device).setOnClickListener(this);
	    mine_title.setTitle(R.string.mine);
	    mine_title.setLeftButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public List<String> getActions() {
		List<String> list=new ArrayList<String>();
		list.add("com.longse.freeip.getuserinfoaction");
		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_me:
			// Passes the cached "userInfo" string, empty when none is stored, to the user message
			// screen.
			if(StringCache.getInstance().getBooleanPreference("islogin")){
				String usermail=StringCache.getInstance().queryCache("userInfo","");
				Action.startUserMessageActivity(this, usermail);
			}else{
				Action.startLoginActivity(this);
			}
			break;
		case R.id.cloud_device:
			if(StringCache.getInstance().getBooleanPreference("islogin")){
			Action.startCloudDeviceActivity(this);
			}else{
				Action.startLoginActivity(this);
			}
			break;
		case R.id.suggest:
			Action.startSuggestionActivity(this);
			break;
		case R.id.version_look:
			Action.startCheckVersionActivity(this);
			break;
		case R.id.download:
			Action.startDownLoadActivity(this);
			break;
		case R.id.img_set:
	 // Image settings open directly, with no login check.
	 Intent inten=new Intent(MineActivity.this, ImageActivity.class);
	    startActivity(inten);
			break;
		case R.id.main_setting:
			if(StringCache.getInstance().getBooleanPreference("islogin")){
				Action.startSettingActivity(this);
			}else{
				Action.startLoginActivity(this);
			}
			break;
			case R.id.msg_set:
				if(StringCache.getInstance().getBooleanPreference("islogin")){
					Action.startEventDeviceActivity(this);
				}else{
					Action.startLoginActivity(this);
				}
				break;
		default:
			break;
		}
	}

	@Override
	public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
		super.action(action, intent, broadcastReceiver);
		LogUtil.debugLog("##MineActivity getuserinfo action start...");
		// The progress dialog is dismissed for every result code before it is checked.
		dismissProgressDialog();
		switch(intent.getIntExtra("com.longse.freeipresultKey", -1)){
		case 200:
			// Unlike onResume, this path skips the login flag and the nickname fallbacks and
			// writes the fields directly.
			UserInfo userinfo=(UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
			if (null!=userinfo) {
				nick_name.setText(userinfo.getSubName());
				email.setText(userinfo.getEmail());
				Glide.with(this).load(userinfo.getUserIconPath()).into(imageView);
			}
			break;
		// A 601 shows an error toast; other codes only dismiss the dialog.
		case 601:
			ToastUtils.ToastMessage(this, getString(R.string.system_error));
			break;
		}
	}


}
