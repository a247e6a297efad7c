/*
 * Plays one local device in a fragment. The device arrives as a parcelable extra and is converted
 * with item2EqupInfo into the "sndevice" argument. That argument goes to PrewVideoFragment, which
 * is registered under LOCALE_PLAYER_FG and placed in locale_content.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.ui.fragment.PrewVideoFragment;
import com.xc.hdscreen.utils.LogUtil;

public class LocalePlayerActivity extends BaseActivity {

	public static void startLocalePlayerActivity(Context context,LocalDevice localDevice){
		// Does nothing when either argument is null.
		if(context!=null&&localDevice!=null){
			Intent intent = new Intent(context, LocalePlayerActivity.class);
			intent.putExtra("LocalDevice", localDevice);
			context.startActivity(intent);
		}
	}
	//播放窗口
	private static final String LOCALE_PLAYER_FG = "locale_player_fg";
	private LocalDevice localDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusColor(Color.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locale_player);
		Intent i = getIntent();
		if(i!=null){
			if(i.hasExtra("LocalDevice")){
				localDevice=i.getParcelableExtra("LocalDevice");
			}
		}
		// A missing or absent extra closes the screen before any fragment is shown.
		if(localDevice==null){
			finish();
			return;
		}
		LogUtil.debugLog("localeplayer##play after device = %s", localDevice);
		Bundle data=new Bundle();
		data.putSerializable("sndevice", localDevice.item2EqupInfo());
		showFragment(LOCALE_PLAYER_FG, data);
	}
	@Override
	public boolean hasFragment() {
		return true;
	}
	@Override
	public int getFramentLayoutID(String key) {
		return R.id.locale_content;
	}
	@Override
	public void addFragment() {
		super.addFragment();
		// Registering the key here lets showFragment in onCreate find the fragment class.
		this.addFragment(LOCALE_PLAYER_FG, PrewVideoFragment.class);
	}
}
