/*
 * Runs the main screen: a drawer layout whose content area switches among tagged fragments, plus a
 * daily version check that can download a new package and hand it to the installer. On create it
 * compares the cached check date with today and, if they differ, asks the controller manager for
 * the version-check action. The result arrives later through action(), which compares version
 * strings and may show the update dialog. Accepting the dialog starts a worker thread that streams
 * the file to external storage and posts start, progress, done or failure messages to MyHandler,
 * which updates the progress dialog on the main looper. fileLength and dowmloadFileLength are
 * shared between that thread and the handler.
 */
package com.xc.hdscreen.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.VersionBean;
import com.xc.hdscreen.manage.TestDeviceControllerManager;
import com.xc.hdscreen.ui.fragment.DemoFragment;
import com.xc.hdscreen.ui.fragment.DeviceManagerFragment;
import com.xc.hdscreen.ui.fragment.DirectFragment;
import com.xc.hdscreen.ui.fragment.ImageFragment;
import com.xc.hdscreen.ui.fragment.MainMenuFragment;
import com.xc.hdscreen.ui.fragment.PanoramicVRFragment;
import com.xc.hdscreen.ui.fragment.PlaybackFragment;
import com.xc.hdscreen.ui.fragment.PrewVideoFragment;
import com.xc.hdscreen.ui.fragment.SnLoginFragment;
import com.xc.hdscreen.ui.fragment.StatisticsFragment;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity {
	private static final String MAIN_MENU_FRAGMENT_TAG="fragment_mainmenufg";//主菜单
	public static final String ACTION="com.longse.brodcast";
	public static final String DEVICE_MANAGER_FRAGMENT_TAG="mainac_device_manager_fg";//设备管理的DeviceManagerFragment fragtag
	public static final String DEMO_FRAGMENT_TAG="mainac_demo_manager_fg";//demo
	public static final String PLAYBACK_FRAGMENT_TAG="mainac_playback_manager_fg";//回放的PlaybackFragment fragtag
	public static final String PREW_VIDEO_FRAGMENT_TAG="mainac_prewvideo_fg";//预览的PrewVideoFragment fragtag
	public static final String IMAGE_FRAGMENT_TAG="mainac_image_manager_fg";//图片的ImageFragment fragtag
	public static final String VR_FRAGMENT_TAG="mainac_vr_manager_fg";//VR的PanoramicVRFragment fragtag
	public static final String SNLOGIN_FRAGMENT_TAG="mainac_snlofin_manager_fg";//SN找设备的SnLoginFragment fragtag
	public static final String DIRECT_FRAGMENT_TAG="mainac_direct_manager_fg";//设备的DirectFragment fragtag
	public static final String DATA_FRAGMENT_TAG="mainac_data_manager_fg";//流量统计的StatisticsFragment fragtag
	public static final String OrginAction="com.longse.orign";
	private ProgressDialog downLoadDialog;
	public boolean isRegister=false;
	public boolean isTempRegister=false;

	private TestDeviceControllerManager controllerManager;
	private DrawerLayout drawerLayout;
	/**
	 * Time of the last back press in milliseconds; starting at 0 makes the first press always show
	 * the toast instead of exiting.
	 */
	private long exist=0;
	private Context context;
	private BaseFragment mContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusColor(0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context=this;
		controllerManager= TestDeviceControllerManager.getInstance();
		mContent = new MainMenuFragment();
		// Bound to this thread's looper so messages posted from the download thread update the
		// dialog on the UI thread.
		handler=new MyHandler(Looper.myLooper());

		// The check runs whenever the stored date is not today's, so it runs at most once a day
		// unless a forced update keeps the date from being stored.
		String saveData=StringCache.getInstance().queryCache("checkVersion", "");
		LogUtil.e("mian==saveData.equals(getCurrData()",!saveData.equals(getCurrData())+"");
		if(!saveData.equals(getCurrData())){
			controllerManager.actionUpdateVersion("com.longse.freeip.checkversionaction");
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				View content = drawerLayout.getChildAt(0);
				// The content follows the drawer edge: a 300 px wide drawer at slideOffset 0.5
				// shifts the content 150 px.
				int offset = (int) (drawerView.getWidth() * slideOffset);
				content.setTranslationX(offset);
			}

			@Override
			public void onDrawerOpened(View drawerView) {

				// While the drawer is open, the current fragment's screen-change listening is
				// turned off; onDrawerClosed turns it back on.
				Fragment fg=getContentFragment();
				if(fg!=null)
					if(fg instanceof BaseFragment){
						((BaseFragment)fg).disableScreenChangListener();
						((BaseFragment)fg).onDrawerOpened();
					}
			}

			@Override
			public void onDrawerClosed(View drawerView) {

				Fragment fg=getContentFragment();
				if(fg!=null)
					if(fg instanceof BaseFragment){
						((BaseFragment)fg).enableScreenChangListener();
						((BaseFragment)fg).onDrawerClosed();
					}
			}
		});
		RegisterToJni();

		{

			// Built once up front; not cancelable, so only MyHandler's done or failure messages
			// dismiss it while a download runs.
			downLoadDialog=new ProgressDialog(this);
			downLoadDialog.setCanceledOnTouchOutside(false);
			downLoadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downLoadDialog.setTitle(getString(R.string.uptitle));
			downLoadDialog.setCancelable(false);
		}

	}
	


	
	private void RegisterToJni() {
	}

	@Override
	public void showFragment(String fagTag) {
		super.showFragment(fagTag);
		// Closes the drawer after the base class switches fragments, so the chosen content is
		// visible.
		if(drawerLayout!=null){
            LogUtil.debugLog("mainactivity showfrg close ##onConfigurationChanged running");
            drawerLayout.closeDrawer(Gravity.START, true);
        }
	}


	public void openMenu(){
		if(drawerLayout!=null){
            LogUtil.debugLog("mainactivity showfrg open ##onConfigurationChanged running");
            drawerLayout.openDrawer(Gravity.START);
        }
	}


	@Override
	public boolean hasFragment() {
		return true;
	}
	@Override
	public int getFramentLayoutID(String fagTag) {
		// The main menu tag gets 0 rather than fg_content, so it is not placed in the container
		// that all other tags share.
		if(MAIN_MENU_FRAGMENT_TAG.equals(fagTag))
			return 0;
		return R.id.fg_content;
	}
	@Override
	public void addFragment() {
		super.addFragment();
		// Pairs each tag constant with the fragment class the base class creates for it.
		addFragment(MAIN_MENU_FRAGMENT_TAG, MainMenuFragment.class);
		addFragment(PREW_VIDEO_FRAGMENT_TAG, PrewVideoFragment.class);
		addFragment(DEVICE_MANAGER_FRAGMENT_TAG, DeviceManagerFragment.class);
		addFragment(DEMO_FRAGMENT_TAG, DemoFragment.class);
		addFragment(PLAYBACK_FRAGMENT_TAG, PlaybackFragment.class);
		addFragment(IMAGE_FRAGMENT_TAG, ImageFragment.class);
		addFragment(VR_FRAGMENT_TAG, PanoramicVRFragment.class);
		addFragment(SNLOGIN_FRAGMENT_TAG, SnLoginFragment.class);
		addFragment(DIRECT_FRAGMENT_TAG, DirectFragment.class);
		addFragment(DATA_FRAGMENT_TAG, StatisticsFragment.class);
	}
	@Override
	public boolean requestAction2Fragment(String action) {
		return true;
	}
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes the drawer 500 ms after any configuration change, letting the new layout settle
		// first.
		drawerLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				 drawerLayout.closeDrawer(Gravity.START, true);
				  
			}
		}, 500);
	   
		if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            //竖屏
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
		
		// In landscape the drawer is locked closed, so it cannot be swiped open; portrait unlocks
		// it again.
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            //横屏
			
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
	}
	@SuppressLint("SimpleDateFormat")
	private String getCurrData(){
		// Day resolution only, so every call on the same day returns an equal string, which is
		// what the once-a-day check compares.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate=new Date(System.currentTimeMillis());
		String str = formatter .format(curDate); 
		System.out.println("current data is "+str);
		return str;
	}
	public void showUpdateDialog(final VersionBean vBean){
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.uptip));
		dialog.setMessage(vBean.getUpdateLog());
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.complete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Removes any file left by an earlier download so the stream writes a
						// fresh copy.
						File example = new File(FileUtil.getDir(Environment.getExternalStorageDirectory()+"/p2p/apk/"),"Amiko_Security.apk");
						if(example.exists()){
							example.delete();
						}
						try
					    {
					    	// 创建 URL 对象 
					    	URL url = new URL(vBean.getDownloadLink());
					    	// 打开 HttpURLConnection 连接 (openConnection() 方法是URL类的内置方法）
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  
					    	// 设置 HttpURLConnection 的请求方式 
							urlConnection.setRequestMethod ("GET");
					    	// 得到 响应的输入流 
							ReadableByteChannel reds = java.nio.channels.Channels.newChannel(urlConnection.getInputStream());
					    	FileOutputStream fos=new FileOutputStream(example);
					    	// Header byte count, used as the progress bar maximum by message 0.
					    	fileLength = urlConnection.getContentLength();
							ByteBuffer buffer = ByteBuffer.allocate(1024);
					    	int len = 0;
					    	// Message 0 goes out before the loop so the maximum is set before any
					    	// progress value arrives.
					    	Message startMsg=new Message();
							startMsg.what=0;
							handler.sendMessage(startMsg);
					    	// Each read fills up to 1024 bytes; the bytes are copied out and the
					    	// buffer cleared so the next read starts at position 0. For example, a
					    	// 700-byte read writes 700 bytes and adds 700 to the running total.
					    	while ((len =reds.read(buffer)) > 0){
					    		byte[] data = new byte[len];
								System.arraycopy(buffer.array() , 0, data, 0, len);
								buffer.clear();
					    		fos.write(data,0,len);
					    		dowmloadFileLength+=len;
					    		Message msg=new Message();
								msg.what=1;
								handler.sendMessage(msg);
					    	}
					    	fos.flush();
					    	fos.close();
					    	reds.close();
							// Sent only after the stream is flushed and closed, so the installer
							// sees the complete file.
							Message msg=new Message();
							msg.what=2;
							handler.sendMessage(msg);
					    }
						catch (Exception e)
					    {
							// Any exception ends the download; the update strategy travels in obj
							// so the handler can decide whether to quit the app.
							Message upMsg=new Message();
							upMsg.what=UPFAILED;
							upMsg.obj=vBean.getUpdateStrategy();
							handler.sendMessage(upMsg);
					    	e.printStackTrace();
						}
					}
				}).start();
			}
		});
		// With strategy "1" there is no cancel button and today's date is not stored, so the user
		// can only download and the check repeats on the next launch.
		if(!vBean.getUpdateStrategy().equals("1")){
			StringCache.getInstance().addCache("checkVersion", getCurrData());
			dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}
	/**
	 * Drops the dots and compares the results as integers: server "2.1.0" gives 210 and local
	 * "2.0.9" gives 209, so 210 > 209 returns true. If either string fails to parse, s is 0 and
	 * the result is false.
	 */
	private boolean isneedUpdata(String locVersion,String serVersion){
		System.out.println("local::"+locVersion);
		System.out.println("server:::"+serVersion);
		int s=0;
		int l=0;
		try {
			s=Integer.parseInt(serVersion.replace(".", ""));
			l=Integer.parseInt(locVersion.replace(".", ""));
		} catch (Exception e) {
			s=0;
		}

		LogUtil.e("server > local",(s>l)+"");
		LogUtil.e("local",l+"");
		LogUtil.e("server",s+"");
		return s>l?true:false;
	}
	/**
	 * Falls back to a blank string when the package is not found; isneedUpdata then fails to parse
	 * it and reports no update.
	 */
	public String getversion() {
		String versionName;
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);

			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "  ";
		}
		return versionName;
	}
	/**
	 * A message code kept distinct from the 0, 1 and 2 used for download progress.
	 */
	private static final int UPFAILED=731;
	private int fileLength;
	private int dowmloadFileLength=0;
	private MyHandler handler;
	
	
	@Override
	public List<String> getActions() {
		List<String> actions=new ArrayList<String>();
		actions.add("com.longse.freeip.checkversionaction");
		actions.add("com.longse.freeip.loginaction");
		return actions;
	}

	@Override
	public void action(String action, Intent intent,BroadcastReceiver br) {
		super.action(action, intent,br);
		LogUtil.e("main   action", action);
		LogUtil.e("main",intent.getIntExtra("com.longse.freeipresultKey", -1)+"");

		// A missing result extra reads as -1 and falls through to default.
		switch(intent.getIntExtra("com.longse.freeipresultKey", -1)){
			case 200:

				// A 200 on the version check either shows the dialog for a newer version or stores
				// today's date so no new check runs until tomorrow; the progress dialog is
				// dismissed either way.
				if(action.equals("com.longse.freeip.checkversionaction")){
					Bundle bundle=intent.getBundleExtra("responseDatakey");
					if(bundle!=null){
						VersionBean bean=(VersionBean) bundle.getSerializable("responseDatakey");
						LogUtil.e("VersionBean.String==",bean.toString());
						LogUtil.e("VersionBean.bean.getVersionName()==",bean.getVersionName());
						if(isneedUpdata(getversion(),bean.getVersionName())){
							showUpdateDialog(bean);
						}else{
							StringCache.getInstance().addCache("checkVersion", getCurrData());
						}
					}
					dismissProgressDialog();
				}else if("com.longse.freeip.loginaction".equals(action)){
					Fragment fg=getContentFragment();

					if(fg!=null)
						if(fg instanceof BaseFragment){
							((BaseFragment)fg).onShow();
						}
				}
				break;
			// A 401 only dismisses the dialog for the version check; a 601 dismisses it and shows
			// a toast for either action.
			case 401:
				if(action.equals("com.longse.freeip.checkversionaction"))
					dismissProgressDialog();
				break;
			case 601:
				dismissProgressDialog();
				ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
				break;
			default:

				break;
		}
	}


	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit: a press at t stores t, and a second press at t+1500
		// gives 1500 ≤ 2000 and calls the exit path.
		if(System.currentTimeMillis()-exist>2000){
			ToastUtils.ToastMessage(this, getString(R.string.twopress));	
			exist=System.currentTimeMillis();
		}else{
			NativeMediaPlayer.JniAppClassExist();
			exitApp();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	class MyHandler extends Handler {
		private MyHandler(Looper looper) { super(looper); }
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					downLoadDialog.setMax(fileLength);
					break;
				case 1:
					downLoadDialog.setProgress(dowmloadFileLength);
					break;
				case 2:
					// Resetting the counter lets a later download start its progress from zero.
					dowmloadFileLength=0;
					downLoadDialog.dismiss();
					String filePath = Environment.getExternalStorageDirectory()+"/p2p/apk/Amiko_Security.apk";
					File file=new File(filePath);
					Intent intent=new Intent();
					// Opens the saved file with the package-archive MIME type; NEW_TASK lets the
					// installer start as its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.intent.action.VIEW");
					intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
					startActivity(intent);
					break;
				case UPFAILED:
					downLoadDialog.dismiss();
					ToastUtils.ToastMessage(context, getString(R.string.upfailed));
					// With a forced strategy a failed download is not allowed to continue into the
					// app, so it exits and ends the process.
					if(msg.obj.equals("1")){
						NativeMediaPlayer.JniAppClassExist();
						exitApp();
						System.exit(1);
					}
					break;
			}
		}
	}


}
