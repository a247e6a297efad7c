/*
 * Drives a playback screen for device recordings: a FrameLayoutScreenView grid of one or four
 * player screens, a ScalePanel timeline and a scrollable row of six action buttons. onCreateView
 * builds the views. When the fragment is started with an "sndevice" EqupInfo argument, it also
 * restores the grid layout that its back button stores in StringCache, then reconnects. Player
 * callbacks, broadcast intents and button clicks all end in the same step: they read the state of
 * the selected screen from scview and set icons, labels and timeline to match. Dragging the
 * timeline seeks the selected screen, limited to its record segments, and the date picker moves
 * the play date while keeping the time of day. Lifecycle and visibility hooks close every screen
 * when the fragment is shown, hidden or destroyed.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.TVideoFile;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.SNLoginActivity;
import com.xc.hdscreen.ui.player.DevicePlayer;
import com.xc.hdscreen.ui.player.FrameLayoutScreenView;
import com.xc.hdscreen.ui.player.PlayerConfig;
import com.xc.hdscreen.ui.views.ChangedDeviceAccoutInfoDialog;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.DensityUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.view.MyHorizontalScrollView;
import com.xc.hdscreen.view.ScalePanel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for its own buttons, the screen grid, the player and the timeline, so UI
 * updates arrive through the overrides below and work on the fields set in onCreateView and
 * initView.
 */
public class PlaybackFragment extends BaseFragment implements View.OnClickListener,
		FrameLayoutScreenView.ChooseScreenChangedListener, DevicePlayer.PlaybackListener,
		ScalePanel.OnValueChangeListener {

	private TitleView playbackTitle;
	private ScalePanel scalePanel;
	private LinearLayout bottomView;
	private TextView videoPlayback;
	private TextView screenPlayback;
	private TextView mutePlayback;
	private TextView switchPlayback;
	private TextView closePlayback;
	private TextView closeAllPlayback;
	private FrameLayoutScreenView scview;
	private EqupInfo info;

	/**
	 * Display size in pixels, read in onCreateView before initView uses width to size the buttons.
	 */
	private int width;
	private int height;
	/**
	 * One LayoutParams object shared by all six bottom buttons, so each gets the same width.
	 */
	private ViewGroup.LayoutParams lp;
	/**
	 * Minimum gap in milliseconds between accepted taps on the close and close-all buttons,
	 * checked against intervalTime.
	 */
	private static final int TIME_INTERVAL = 1000;


	/**
	 * Moves the selected player to the picked day while keeping its time of day. Year, month and
	 * day are written into the player's own calendar, so picking another day while it stands at
	 * 14:30 seeks to 14:30 on that day. The month arrives zero-based from DatePicker, which
	 * matches Calendar.set. Nothing happens when the player has no calendar.
	 */
	DatePickerDialog.OnDateSetListener dateListener =  new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			LogUtil.debugLog("PlaybackFragmentPlaybackFragment##year = %d,month = %d,day = %d", year, month, dayOfMonth);
			Calendar cn = Calendar.getInstance();
			cn.set(year, month, dayOfMonth);
			Calendar c = scview.getPlayerCalendar();
			if (!cn.equals(c) && c!= null) {
				c.set(year, month, dayOfMonth);
				LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 9999999999999 time = %s", DateFormat.getDateTimeInstance().format(new Date(c.getTimeInMillis())));
				// The timeline is moved first, then the player is told to play from the new time.
				scalePanel.setCalendar(c, false);
				scview.backplayTimeChanged(c);
			}
		}
	};

	/**
	 * Last record list per screen ID from queryRecordTimeResult; a new result for an ID replaces
	 * the old one, and a null result leaves it in place.
	 */
	private Map<Integer, List<TVideoFile>> recordTimes = new HashMap<>();

	/**
	 * Gate for the grid switch button; switching runs only while it is false.
	 */
	private boolean isVrBack = false;
	/**
	 * Time of the last accepted record or snapshot tap. Both buttons share it, so a snapshot
	 * within a second of a record toggle is ignored, and the reverse.
	 */
	private long lastTime = 0;

	/**
	 * Bound to the Looper of the thread that creates the fragment; used for the delayed fragment
	 * switch and for the delayed preview reset in onHide.
	 */
	private Handler handler = new Handler();

	/**
	 * Created on first need in action(Intent) with this fragment as its complete-button listener,
	 * then reused.
	 */
	private ChangedDeviceAccoutInfoDialog changedDeviceAccountDialog;

	/**
	 * Time of the last accepted close or close-all tap, shared by both buttons.
	 */
	private long intervalTime;

	/**
	 * Builds the layout and, only when an sndevice argument is present, sets up serial-number
	 * mode: a back button, a one- or four-screen grid and the saved grid state.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_playback_layout, null);
		// Raw display size; width later gives each button one fifth of the screen.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		// initView, called below, looks up the title again and sets its own title, icons and left
		// listener, so it overwrites these settings.
		playbackTitle = (TitleView) v.findViewById(R.id.playback_title);
		playbackTitle.setTitle(R.string.prew_video);
		playbackTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
		playbackTitle.setRightImg(R.drawable.icon_index_help_3x);
		playbackTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity ac = getActivity();
				if (ac != null && ac instanceof MainActivity) {
					MainActivity main = (MainActivity) ac;
					main.openMenu();
				}
			}
		});
		// initView must run before the scview calls below, since it assigns scview.
		initView(v);
		scview.setChooseScreenChangedListener(this);
		scview.setNativeHandler();
		scview.setShowNoSupportToast(false);
		scview.setPreView(true);
		scview.setAddImgResourceType(2, this);
		Bundle args = getArguments();
		if (args != null) {
			// These keys are the ones the back button below writes before switching away, so
			// returning here restores page, selected position, screen count and player configs.
			info = (EqupInfo) args.getSerializable("sndevice");
			int page = (int) StringCache.getInstance().getBusinessDate("mpage");
			Map<Integer,PlayerConfig> configs = (Map<Integer, PlayerConfig>) StringCache.getInstance().getBusinessDate("configsplay");
			int mScreenPosition = (int)StringCache.getInstance().getBusinessDate("mScreenPosition");
			int screenNum = (int)StringCache.getInstance().getBusinessDate("mscreenNum");
			if (StringCache.getInstance().getBusinessDate("configsplay") != null) {
				configs = (Map<Integer, PlayerConfig>) StringCache.getInstance().getBusinessDate("configsplay");
			}
			// Serial-number mode: the title shows the device ID and the left button leaves the
			// fragment instead of opening the menu.
			if(info!=null){
				playbackTitle.setTitle(info.getEqupId());
				playbackTitle.setTitleLeftDrawable(R.drawable.icon_back_3x);
				playbackTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity ac = getActivity();
						SNLoginActivity main = (SNLoginActivity) ac;
						// There are two exits. For the IPC_5 detail type all screens close and
						// vr_fg_tag shows. For any other type the grid state is first saved to
						// StringCache and preview_fg_tag shows. In both cases the switch runs 300
						// ms after the close call.
						if ("IPC_5".equals(info.getDeviceDetatilType())) {
							if (scview != null) {
								scview.closeAllScreen();
							}
							if (handler != null) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										main.showFg("vr_fg_tag");
									}
								}, 300);
							} else {
								main.showFg("vr_fg_tag");
							}
						} else {
							if (scview != null) {
								scview.closeAllScreen();
								scview.setShowNoSupportToast(false);
								scview.setPreView(false);
							}
							if (ac != null && ac instanceof SNLoginActivity) {
								if (scview != null) {
									// Saved under the keys onCreateView reads, so the grid comes
									// back as it was.
									StringCache.getInstance().saveBusinessDate("mScreenPosition", scview.getmScreenPosition());
									StringCache.getInstance().saveBusinessDate("mscreenNum", scview.getScreenSize());
									StringCache.getInstance().saveBusinessDate("mpage", scview.getmPage());
									StringCache.getInstance().saveBusinessDate("configsplay", scview.getmPlayerConfigs());
								}
								if (handler != null) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											main.showFg("preview_fg_tag");
										}
									}, 300);
								} else {
									main.showFg("preview_fg_tag");

								}
							}
						}
					}
				});
				try {
					// A model number below 2000 forces one screen, e.g. model 1500 sets screenNum
					// to 1. A model that does not parse is caught and logged, and the saved count
					// decides.
					if(Integer.parseInt(info.getEquoModle())<2000){
						screenNum = 1;
						scview.switchScreen(1);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				// Only counts 1 and 4 are kept; any other count, e.g. 9, falls back to four
				// screens.
				if (screenNum == 1 || screenNum == 4) {
					scview.switchScreen(screenNum);
				} else {
					scview.switchScreen(4);
				}
				// Zero or negative saved values are ignored, leaving scview's own values.
				if (page > 0) {
					scview.setmPage(page);
				}
				if (mScreenPosition >0) {
					scview.setmScreenPosition(mScreenPosition);
				}
				scview.setInfo(info);
				// Saved player configs are restored if present; without them snMode is called
				// instead. reConnect runs in both cases.
				if (configs != null) {
					scview.setmPlayerConfigs(configs);
				} else {
					scview.snMode();
				}
				scview.reConnect();

			}
		}
		return v;
	}

	/**
	 * Turns preview back on. It reconnects only when the close-system-dialogs broadcast closed all
	 * screens while the fragment was away, as flagged by isClickHome. The flag is then cleared, so
	 * a plain resume does not reconnect.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (scview != null) {
			scview.setShowNoSupportToast(false);
			scview.setPreView(true);
			if (isClickHome) {
				scview.reConnect();
			}
		}
		isClickHome = false;
	}

	@Override
	public boolean shouldScreenChangeListener() {
		return false;
	}

	/**
	 * Looks up all views, sets the playback title with a date-picker button, sizes the six action
	 * buttons and wires the scroll arrows. onCreateView depends on it to assign scview and
	 * scalePanel.
	 */
	private void initView(View v) {
		playbackTitle = (TitleView) v.findViewById(R.id.playback_title);
		playbackTitle.setTitle(R.string.playback);
		playbackTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
		playbackTitle.setRightImg(R.drawable.icon_date3x);
		playbackTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity ac = getActivity();
				if(ac!=null&&ac instanceof MainActivity){
					MainActivity main = (MainActivity) ac;
					main.openMenu();
				}
			}
		});
		playbackTitle.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens on today, not on the player's date; the choice goes to
				// dateListener.
				Calendar calendar = Calendar.getInstance();
				MyDatePickerDialog dataDialog = new MyDatePickerDialog(
						getActivity(), dateListener, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dataDialog.show();
			}
		});
		scalePanel = (ScalePanel) v.findViewById(R.id.scalePanel);
		videoPlayback = (TextView) v.findViewById(R.id.video_playback);
		screenPlayback = (TextView) v.findViewById(R.id.screen_playback);
		mutePlayback = (TextView) v.findViewById(R.id.mute_playback);
		switchPlayback = (TextView) v.findViewById(R.id.switch_playback);
		closePlayback = (TextView) v.findViewById(R.id.close_playback);
		closeAllPlayback = (TextView) v.findViewById(R.id.close_all_playback);
		scview = (FrameLayoutScreenView) v.findViewById(R.id.back_screen_layout);
		bottomView = (LinearLayout) v.findViewById(R.id.bottom_view);
		final MyHorizontalScrollView scroller = (MyHorizontalScrollView) v.findViewById(R.id.scroller);
		scalePanel.setValueChangeListener(this);

		// Each button is one fifth of the display width, e.g. 1080 px gives 216 px. Six of them
		// take 1296 px and overflow the screen, so they sit in the horizontal scroller with
		// arrows.
		lp = videoPlayback.getLayoutParams();
		LogUtil.e("screen=====width", String.valueOf(width));
		lp.width = width / 5;
		videoPlayback.setLayoutParams(lp);
		screenPlayback.setLayoutParams(lp);
		mutePlayback.setLayoutParams(lp);
		switchPlayback.setLayoutParams(lp);
		closePlayback.setLayoutParams(lp);
		closeAllPlayback.setLayoutParams(lp);

		videoPlayback.setOnClickListener(this);
		screenPlayback.setOnClickListener(this);
		mutePlayback.setOnClickListener(this);
		switchPlayback.setOnClickListener(this);
		closePlayback.setOnClickListener(this);
		closeAllPlayback.setOnClickListener(this);
		// Each arrow hides when the row reaches that end and shows again when it leaves it.
		scroller.setScrollStateListener(new MyHorizontalScrollView.IScrollStateListener() {
			@Override
			public void onScrollMostRight() {
				((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onScrollMostLeft() {
				((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onScrollFromMostLeft() {
				((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.VISIBLE);
			}

			@Override
			public void onScrollFromMostRight() {
				((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.VISIBLE);
			}

			// The first call shows only the right arrow, since the row starts at its left end;
			// later calls restore the visibility that onScrollUp stored.
			@Override
			public void onScrollDown() {
				if (isFirst) {
					((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.VISIBLE);
					isFirst = false;
				} else {
					if (leftArrow) {
						((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.VISIBLE);
					} else {
						((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.INVISIBLE);
					}
					if (rightArrow) {
						((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.VISIBLE);
					} else {
						((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onScrollUp() {
				// Remembers which arrows were showing before hiding both, so onScrollDown can
				// bring back the same state.
				leftArrow = ((View) scroller.getParent()).findViewById(R.id.navigation_left).getVisibility() == View.VISIBLE;
				rightArrow = ((View) scroller.getParent()).findViewById(R.id.navigation_right).getVisibility() == View.VISIBLE;
				((View) scroller.getParent()).findViewById(R.id.navigation_left).setVisibility(View.INVISIBLE);
				((View) scroller.getParent()).findViewById(R.id.navigation_right).setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Handles the six action buttons and the complete button of the account dialog. Most branches
	 * act only on the selected screen, then set icons from the state scview reports back.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.video_playback:
				if (scview != null && scview.isChoosePlaying()) {
					// A tap is accepted only more than 1000 ms after the last record or snapshot
					// tap; with taps at 5000 and 5800 ms, the second is dropped.
					long cTime = Calendar.getInstance().getTimeInMillis();
					if (cTime - lastTime >1000) {
						lastTime = cTime;
						// A result of 0 selects the btn_video_hov3x icon, and any other result
						// selects the plain video icon.
						int re = scview.recordAction();
						if (re == 0) {
							videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
						} else {
							videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
						}
					}
				}
				break;
			// Complete button of the account dialog; its tag holds the device ID. An empty account
			// or password leaves the dialog open with focus on that field.
			case R.id.complete:
				if (view.getTag() != null) {
					String deviceId = (String) view.getTag();
					String account = changedDeviceAccountDialog.getInputAccount();
					String password = changedDeviceAccountDialog.getInputPassword();
					if (TextUtils.isEmpty(account)) {
						Toast.makeText(getActivity(), R.string.account_is_null, Toast.LENGTH_SHORT).show();
						changedDeviceAccountDialog.requestInputAccountFocus();
						break;
					}
					if (TextUtils.isEmpty(password)) {
						Toast.makeText(getActivity(), R.string.password_is_null, Toast.LENGTH_SHORT).show();
						changedDeviceAccountDialog.requestInputPasswordFocus();
						break;
					}

					// The check runs on a new thread with trimmed values. The dialog is dismissed
					// at once on the main thread, while the progress dialog stays until a callback
					// dismisses it.
					showProgressDialog();
					final Map<String, String> params = new HashMap<>();
					params.put("device_id", deviceId);
					params.put("local_user", account.trim());
					params.put("local_pwd", password.trim());
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The thread gets its own Looper so Toast.makeText works inside the
							// callbacks; Looper.loop at the end runs the thread's message queue
							// for those toasts.
							Looper.prepare();
							// Captured before clear() so the callback updates the screen the
							// dialog was opened for.
							final int changedID = changedDeviceAccountDialog.getID();
							HttpInferaceFactory.getPostResponse("https://api.service.example/device/checkDeviceLocalUserPwd", params,
									new HttpInferaceFactory.postCallBack() {
										@Override
										public void responseSuccess(String response) {
											final Activity activity = getActivity();
											if (activity == null) {
												return;
											}
											// The progress dialog is dismissed on the UI thread;
											// the toasts below are made on the calling thread.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dismissProgressDialog();
												}
											});
											if (TextUtils.isEmpty(response)) {
												Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
											} else {
												try {
													JSONObject json = new JSONObject(response);
													if (json != null) {
														// Code 0 stores the new credentials on the screen
														// and shows success; any other code shows the
														// server's msg text. An empty or unparseable
														// response shows the generic failure toast.
														if (json.optInt("code") == 0) {
															if (scview != null) {
																scview.changedAccountPassword(changedID, account, password);
															}
															Toast.makeText(activity, R.string.action_success, Toast.LENGTH_SHORT).show();
														} else {
															String msg = json.optString("msg");
															Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
													Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
												}
											}
										}

										@Override
										public void responseError(int errorCode) {
											final Activity activity = getActivity();
											if (activity == null) {
												return;
											}
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dismissProgressDialog();
												}
											});
											Toast.makeText(activity, R.string.operateFaile, Toast.LENGTH_SHORT).show();
										}
									});
							changedDeviceAccountDialog.clear();
							Looper.loop();
						}
					}).start();
					changedDeviceAccountDialog.dismiss();
				}
				break;
			case R.id.screen_playback:
				// Uses the same one-second gate and shared lastTime as the record button.
				if (scview != null && scview.isChoosePlaying()) {
					long cTime = Calendar.getInstance().getTimeInMillis();
					if (cTime - lastTime >1000) {
						lastTime = cTime;
						scview.takePhoto();
					}
				}
				break;
			case R.id.mute_playback:
				if (scview != null && scview.isChoosePlaying()) {
					// A voiceAction result of 0 shows the icon_index_mute3x icon, and any other
					// result shows btn_mute3x.
					int r = scview.voiceAction();
					if (r == 0) {
						mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
					} else {
						mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
					}
				}
				break;
			case R.id.switch_playback:
				// A model below 2000 leaves the switch at once, keeping one screen. Afterwards the
				// label shows the mode the next tap gives: after switching to four screens it
				// reads single.
				if (!isVrBack) {
					if (info != null) {
						try {
							if(Integer.parseInt(info.getEquoModle())<2000){
								break;
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					if (scview.getScreenSize() == 1) {
						switchPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn1_planback_switch3x), null, null);
						switchPlayback.setText(getString(R.string.single));
						scview.switchScreen(4);
					} else {
						switchPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_planback_switch3x), null, null);
						switchPlayback.setText(getString(R.string.multi));
						scview.switchScreen(1);
					}
				}
				break;
			case R.id.close_playback:
				// A tap is accepted only when more than TIME_INTERVAL has passed since the last
				// close or close-all tap. With intervalTime 5000, a tap at 5800 is dropped (6000 <
				// 5800 fails) and a tap at 6100 passes.
				if(intervalTime + TIME_INTERVAL < System.currentTimeMillis()){
					if (scview != null) {
						// Toggles the selected screen. Closing it turns the button into single
						// reconnect, and reconnecting turns it back into close.
						if (scview.isChoosePlayingBest()) {
							scview.closeChooseScreen();
							closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
							closePlayback.setText(getString(R.string.single_reconnection));
						} else {
							scview.reconnectChooseScreen();
							closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
							closePlayback.setText(getString(R.string.close));
						}
						// Close-all follows whether any screen still plays; with none playing, the
						// mute and record icons also go back to idle.
						if (scview.isPlaying()) {
							closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
							closeAllPlayback.setText(getString(R.string.close_all));
						} else {
							closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
							closeAllPlayback.setText(getString(R.string.reconnection));
							mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
							videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
						}
					}
					// Stamped only for accepted taps, so ignored taps do not extend the wait.
					intervalTime = System.currentTimeMillis();
				}
				break;
			case R.id.close_all_playback:
				if(intervalTime + TIME_INTERVAL < System.currentTimeMillis()){
					if (scview != null) {
						// Closes or reopens every screen, then sets close-all and close to offer
						// the opposite action.
						if (scview.isPlaying()) {
							scview.closeAllScreen();
							closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
							closeAllPlayback.setText(getString(R.string.reconnection));
							mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
							videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
							closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
							closePlayback.setText(getString(R.string.single_reconnection));
						} else {
							scview.reConnect();
							closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
							closeAllPlayback.setText(getString(R.string.close_all));
							closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
							closePlayback.setText(getString(R.string.close));
						}
					}
					intervalTime = System.currentTimeMillis();
				}
				break;
		}
	}

	/**
	 * Arrow visibility saved by onScrollUp for onScrollDown; isFirst marks the first onScrollDown.
	 */
	private boolean leftArrow = false;
	private boolean rightArrow = false;
	private boolean isFirst = true;


	/**
	 * Progress callback. It moves the timeline only for the selected screen and only while
	 * something plays, then refreshes that screen's record segments; a null list clears them.
	 */
	@Override
	public void nowPlayTime(int ID, Calendar time) {
		if (!isAdded()) return;
		if (scalePanel == null) return;
		if (scview == null) return;
		if (scview.getChooseID() == ID && scview.isPlaying()) {
			LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 7777777777777 time = %s", DateFormat.getDateTimeInstance().format(new Date(time.getTimeInMillis())));
			scalePanel.setCalendar(time, false);
			List<TVideoFile> list = scview.getChooseBackplayRecordTime();
			if (list == null) {
				LogUtil.debugLog("playback##nowPlayTime changed clear time aaaaaaaaaaa");
				scalePanel.setTimeData(null);
				scalePanel.invalidate();
			} else {
				scalePanel.setTimeData(list);
				scalePanel.invalidate();
			}
		}
	}

	/**
	 * Caches record segments by screen ID. For the selected screen it draws them and moves the
	 * timeline to the current play time. The drawing is posted with runOnUiThread so the callback
	 * may arrive on any thread, and play times in 1970, the year a zero epoch time gives, are not
	 * applied.
	 */
	@Override
	public void queryRecordTimeResult(final List<TVideoFile> tVideoFiles, int ID) {
		if (!isAdded()) return;
			if (tVideoFiles != null) {
				recordTimes.put(ID, tVideoFiles);
				LogUtil.debugLog("playback## player length is %d", recordTimes.size());
				if (ID == scview.getChooseID()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtil.debugLog("playback## time length is %d", tVideoFiles.size());
							scalePanel.setTimeData(tVideoFiles);
							scalePanel.invalidate();
							Calendar c = scview.getNowPlayCalender();
							if (c != null && c.get(Calendar.YEAR) != 1970) {
								scalePanel.setCalendar(c, true);
							}
						}
					});
				}
			}
	}

	/**
	 * Runs when the selection moves to another screen. The mute, record and close buttons take
	 * that screen's state. The timeline then shows its back-play time, or its records with its
	 * play time, or the current time when it has no records.
	 */
	@Override
	public void chooseScreenChanged(int stream) {
		if (!isAdded()) return;
		if (scview != null) {
			if (scview.isOpeningVoice()) {
				mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
			} else {
				mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
			}
			if (scview.isRecording()) {
				videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
			} else {
				videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
			}
			if (scview.isChoosePlayingBest()) {
				closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
				closePlayback.setText(getString(R.string.close));
			} else {
				closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
				closePlayback.setText(getString(R.string.single_reconnection));
			}
			// When a back-play time is known, it sets the timeline position. Otherwise the
			// position comes from getNowPlayCalender, falling back to the current time, and is
			// skipped for 1970 dates.
			Calendar c = scview.getBackPlayNowTime();
				if (c != null ) {
					LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 4444444444444 time = %s", DateFormat.getDateTimeInstance().format(new Date(c.getTimeInMillis())));
					scalePanel.setCalendar(c , false);
					List<TVideoFile> list = scview.getChooseBackplayRecordTime();
					if (list == null) {
						LogUtil.debugLog("playback##nowPlayTime changed clear time 11111111111");
						scalePanel.setTimeData(null);
						scalePanel.invalidate();
					} else {
						scalePanel.setTimeData(list);
						scalePanel.invalidate();
					}
				} else {
					List<TVideoFile> list = scview.getChooseBackplayRecordTime();
					if (list == null) {
						LogUtil.debugLog("playback##nowPlayTime changed clear time 22222222222222");
						scalePanel.setTimeData(null);
						scalePanel.invalidate();
						LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 5555555555 time ");
						scalePanel.setCalendar(Calendar.getInstance(), false);
					} else {
						scalePanel.setTimeData(list);
						scalePanel.invalidate();
						Calendar ca = scview.getNowPlayCalender();
						if (ca == null) {
							ca = Calendar.getInstance();
							ca.setTimeInMillis(System.currentTimeMillis());
						}
						if (ca.get(Calendar.YEAR) != 1970) {
							scalePanel.setCalendar(ca, false);
						}
					}
				}
			}
	}

	/**
	 * Labels the switch button with the other mode: 4 screens shows single and 1 shows multi.
	 * Other counts leave the label unchanged.
	 */
	@Override
	public void screenNumberChanged(int number) {
		if (!isAdded()) return;
		if (number == 4) {
			switchPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn1_planback_switch3x), null, null);
			switchPlayback.setText(getString(R.string.single));
		} else if (number == 1) {
			switchPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_planback_switch3x), null, null);
			switchPlayback.setText(getString(R.string.multi));
		}
	}

	/**
	 * After a failure, close-all and close show what still plays, using the same rules as the
	 * close button branch.
	 */
	@Override
	public void playFaild() {
		if (scview == null || !isAdded()) return;
			if (scview.isPlaying()) {
				closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
				closeAllPlayback.setText(getString(R.string.close_all));
			} else {
				closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
				closeAllPlayback.setText(getString(R.string.reconnection));
				mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
				videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
			}

			if (scview.isChoosePlayingBest()) {
				closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
				closePlayback.setText(getString(R.string.close));
			} else {
				closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
				closePlayback.setText(getString(R.string.single_reconnection));
			}
	}

	/**
	 * Close-all shows reconnect only when nothing plays and isCanReConnect is true; in every other
	 * case, including a null scview, it shows close all. The timeline is then refreshed in the
	 * same order as in chooseScreenChanged.
	 */
	@Override
	public void reConnectStatus(boolean isCanReConnect) {
		if (!isAdded()) return;
		if (scview != null && !scview.isPlaying()) {
				if (!isCanReConnect) {
					closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
					closeAllPlayback.setText(getString(R.string.close_all));
				} else {
					closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_reconnection3x), null, null);
					closeAllPlayback.setText(getString(R.string.reconnection));
				}
		} else {
			closeAllPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_close_all3x), null, null);
			closeAllPlayback.setText(getString(R.string.close_all));
		}

		if (scview != null && scview.isChoosePlayingBest()) {
			closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
			closePlayback.setText(getString(R.string.close));
		} else {
			closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
			closePlayback.setText(getString(R.string.single_reconnection));
		}
		if (scview != null) {
			Calendar c = scview.getBackPlayNowTime();
			if (c != null ) {
				LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 1111111111111 time = %s", DateFormat.getDateTimeInstance().format(new Date(c.getTimeInMillis())));
				scalePanel.setCalendar(c , false);
				final List<TVideoFile> list = scview.getChooseBackplayRecordTime();
				if (list == null) {
					scalePanel.setTimeData(null);
					scalePanel.invalidate();

				} else {
					scalePanel.setTimeData(list);
					scalePanel.invalidate();
				}
			} else {
				List<TVideoFile> list = scview.getChooseBackplayRecordTime();
				if (list == null) {
					scalePanel.setTimeData(null);
					scalePanel.invalidate();
					LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 22222222222 time = ");
					scalePanel.setCalendar(Calendar.getInstance(), false);
				} else {
					scalePanel.setTimeData(list);
					scalePanel.invalidate();
					Calendar ca = scview.getNowPlayCalender();
					if (ca == null) {
						ca = Calendar.getInstance();
						ca.setTimeInMillis(System.currentTimeMillis());
					}
					if (ca.get(Calendar.YEAR) != 1970) {
						scalePanel.setCalendar(ca, false);
					}
				}
			}
		}
	}

	/**
	 * Set by the close-system-dialogs broadcast after closing all screens; onResume reconnects
	 * once and clears it.
	 */
	private boolean isClickHome = false;

	/**
	 * Handles player broadcasts. A status intent with action type 4 and result 0 updates the
	 * buttons and timeline the way chooseScreenChanged does. The account broadcast closes every
	 * screen before any further step.
	 */
	@Override
	public void action(Intent intent) {
		if (!isAdded()) return;
		if (intent != null) {
			String actionStr = intent.getAction();
			//按照播放器发回来的状态码设定对应的状态
			if ("longse.action.PreviewActivity".equals(actionStr)) {
				LogUtil.debugLog("PrewVideo##onReceive intent = " + intent.toString());
				final int screenStatusMessage = intent.getIntExtra("longse.screenview.playerStatusBroadcastReceiverIntentAction", -1);
				final int screenStatusPosition = intent.getIntExtra("longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition", -1);
				final int result = intent.getIntExtra("longse.screenview.playerStatusBroadcastReceiverIntentResult", -1);
				final int actionType = intent.getIntExtra("deviceplayeraction", -1);
				if (actionType == 4) {
					final int stream = intent.getIntExtra("longse.frame.screenview.streamidkey", -1);
					if (result == 0) {
						if (scview != null) {
							if (scview.isOpeningVoice()) {
								mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_mute3x), null, null);
							} else {
								mutePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_mute3x), null, null);
							}
							if (scview.isRecording()) {
								videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_video_hov3x), null, null);
							} else {
								videoPlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_video3x), null, null);
							}
							if (scview.isChoosePlayingBest()) {
								closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_close3x), null, null);
								closePlayback.setText(getString(R.string.close));
							} else {
								closePlayback.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_index_ercon3x), null, null);
								closePlayback.setText(getString(R.string.single_reconnection));
							}
							Calendar c = scview.getBackPlayNowTime();
							if (c != null) {
								LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 4444444444444 time = %s", DateFormat.getDateTimeInstance().format(new Date(c.getTimeInMillis())));
								scalePanel.setCalendar(c, false);
								List<TVideoFile> list = scview.getChooseBackplayRecordTime();
								if (list == null) {
									LogUtil.debugLog("playback##nowPlayTime changed clear time 11111111111");
									scalePanel.setTimeData(null);
									scalePanel.invalidate();
								} else {
									scalePanel.setTimeData(list);
									scalePanel.invalidate();
								}
							} else {
								List<TVideoFile> list = scview.getChooseBackplayRecordTime();
								if (list == null) {
									LogUtil.debugLog("playback##nowPlayTime changed clear time 22222222222222");
									scalePanel.setTimeData(null);
									scalePanel.invalidate();
									LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 5555555555 time ");
									scalePanel.setCalendar(Calendar.getInstance(), false);
								} else {
									scalePanel.setTimeData(list);
									scalePanel.invalidate();
									Calendar ca = scview.getNowPlayCalender();
									if (ca == null) {
										ca = Calendar.getInstance();
										ca.setTimeInMillis(System.currentTimeMillis());
									}
									LogUtil.debugLog("playback##nowPlayTime scalepanel##drawtimetext 666666666666666 time = %s", DateFormat.getDateTimeInstance().format(new Date(ca.getTimeInMillis())));
									scalePanel.setCalendar(ca, false);
								}
							}
						}
					}
				}
			}else if ("longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG".equals(actionStr)) {
				if(scview!=null){
					scview.closeAllScreen();
				}
				// For action code 10022 in serial-number mode, the login is given up with a toast
				// and the activity finishes; outside that mode, the account dialog opens for the
				// reported screen. Other codes do nothing beyond the close.
				final int ID = intent.getIntExtra("player_id", -1);
				final String deviceId = intent.getStringExtra("player_deviceid");
				String deviceName = intent.getStringExtra("player_devicename");
				int actionMode = intent.getIntExtra("player_action", -1);
				if (actionMode == 10022) {
					if (info != null) {
						ToastUtils.ToastMessage(getActivity(), getString(R.string.username_error));
						if (getActivity() != null) {
							getActivity().finish();
						}
					} else {
						if (changedDeviceAccountDialog == null) {
							changedDeviceAccountDialog = new ChangedDeviceAccoutInfoDialog(getActivity());
							changedDeviceAccountDialog.setCompleteOnClickListener(this);
						}
						// A dialog that is already showing is left alone, so repeated broadcasts
						// do not reset what the user typed.
						if (!changedDeviceAccountDialog.isShowing()) {
							changedDeviceAccountDialog.setTitle(getString(R.string.changed_account_dialog, deviceName, deviceId));
							changedDeviceAccountDialog.setID(ID);
							changedDeviceAccountDialog.setDeviceId(deviceId);
							changedDeviceAccountDialog.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the given intent for a result; onActivityResult below plays what comes back for
	 * request code 3. Ignored when detached or when the intent is null.
	 */
	@Override
	public void clickAddView(Intent intent, int requestCode) {
		if (!isAdded() || intent == null) return;
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Date picker that keeps the soft keyboard hidden when it opens. onStop has an empty body, so
	 * the superclass onStop does not run.
	 */
	class MyDatePickerDialog extends DatePickerDialog {
		MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		@Override
		protected void onStop() {

		}
	}

	/**
	 * Hands the chosen items to the grid to play; a null list is ignored.
	 */
	public void StartPlayBack(List<ChooseItem> list) {
		if (list != null)
			scview.setContentDataAndPlay(list);
	}




	/**
	 * Only request code 3 with RESULT_OK is handled. The chosen items sit in a devices bundle
	 * under a devices key, and an empty list starts nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			Bundle d = data.getBundleExtra("devices");
			if(d!=null){
				List<ChooseItem>list= (List<ChooseItem>) d.getSerializable("devices");
				if (list.size() > 0)
					StartPlayBack(list);
			}
		}
	}

	/**
	 * Live drag values are ignored; seeking waits for onValueChangeEnd.
	 */
	@Override
	public void onValueChange(float value) {

	}

	/**
	 * Seeks the selected screen to where the timeline drag ended. If that time falls before the
	 * first segment's start or after the last segment's end, the panel snaps back to the current
	 * back-play time instead; e.g. with segments from 08:00 to 10:00, a drop at 07:30 snaps back.
	 * Gaps between segments are not checked, and with no records or a null calendar, skipTime gets
	 * the value directly.
	 */
	@Override
	public void onValueChangeEnd(Calendar mCalendar) {
		if (scview != null) {
			if (mCalendar != null) {
				long t = mCalendar.getTimeInMillis();
				List<TVideoFile> ts = scview.getChooseBackplayRecordTime();
				if (ts != null && ts.size() > 0) {
					int len = ts.size();
					if (ts.get(0).startTime != null) {
						long tStart = ts.get(0).startTime.getTimeInMillis();
						if (t < tStart) {
							LogUtil.debugLog("skipTime##tagplayback##onValueChangeEnd skip < start");
							scalePanel.setCalendar(scview.getBackPlayNowTime(), false);
							return;
						}
					}
					if (ts.get(len - 1).endTime != null) {
						long tStart = ts.get(len - 1).endTime.getTimeInMillis();
						if (t > tStart) {
							LogUtil.debugLog("skipTime##tagplayback##onValueChangeEnd skip > start");
							scalePanel.setCalendar(scview.getBackPlayNowTime(), false);
							return;
						}
					}
				}
			}
			scview.skipTime(mCalendar);
		}
	}

	@Override
	public void page(int now, int max) {

	}


	/**
	 * Switches between full-screen video and the normal layout on rotation, only while system
	 * auto-rotate is on (setting value 1). Portrait, and any change while auto-rotate is off,
	 * shows title and buttons and places the grid 48 dp below the top with height 0. Landscape
	 * hides them and lets the grid fill the parent. A missing setting is logged and the layout is
	 * left as is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		try {
			int screenchange = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
			LogUtil.e("screenchangescreenchange==",String.valueOf(screenchange));
			if (screenchange == 1) {
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					playbackTitle.setVisibility(View.VISIBLE);
					bottomView.setVisibility(View.VISIBLE);
					if (scview != null) {
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)scview.getLayoutParams();
						lp.height = 0;
						lp.setMargins(0, DensityUtils.dp2px(getActivity(), 48), 0, 0);
						scview.setLayoutParams(lp);
					}
				}
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					playbackTitle.setVisibility(View.GONE);
					bottomView.setVisibility(View.GONE);
					if (scview != null) {
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)scview.getLayoutParams();
						lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
						lp.setMargins(0, 0, 0, 0);
						scview.setLayoutParams(lp);
					}
				}
				if (scview != null) {
					// Lets the grid adapt after an auto-rotate change; it is not called when
					// auto-rotate is off.
					scview.hvChanged();
				}
			} else {
				playbackTitle.setVisibility(View.VISIBLE);
				bottomView.setVisibility(View.VISIBLE);
				if (scview != null) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)scview.getLayoutParams();
					lp.height = 0;
					lp.setMargins(0, DensityUtils.dp2px(getActivity(), 48), 0, 0);
					scview.setLayoutParams(lp);
				}
			}
		}catch (Settings.SettingNotFoundException e){
			e.printStackTrace();
		}
	}

	/**
	 * Broadcast actions answered in action(String, Intent, BroadcastReceiver); the login action
	 * gets only the base handling there.
	 */
	@Override
	public List<String> getActions() {
		List<String> actions = new ArrayList<>();
		actions.add("com.longse.freeip.loginaction");
		actions.add("com.longse.freeip.action.quitapp");
		actions.add("com.longse.freeip.closeplayer");
		actions.add("com.longse.freeip.deldevice");
		actions.add(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		return actions;
	}

	/**
	 * Close-system-dialogs, which Android sends e.g. on the home key, sets isClickHome so onResume
	 * reconnects. Quit also releases grid resources, and close-player only closes. A delete-device
	 * broadcast reaches the grid only with result 200.
	 */
	@Override
	public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
		super.action(action, intent, broadcastReceiver);
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
			isClickHome = true;
			if (scview != null) {
				scview.closeAllScreen();
			}
		} else if ("com.longse.freeip.action.quitapp".equals(action)) {
			scview.closeAllScreen();
			scview.clearResource();
		} else {
			if ("com.longse.freeip.closeplayer".equals(action)) {
				scview.closeAllScreen();
			}
			if (intent.getIntExtra("com.longse.freeipresultKey", -1) == 200 && "com.longse.freeip.deldevice".equals(action)) {
				if (scview != null) {
					scview.action(intent);
				}
			}
		}
	}

	/**
	 * Each show starts with every screen closed and preview mode on.
	 */
	@Override
	public void onShow() {
		super.onShow();
		scview.closeAllScreen();
		scview.setShowNoSupportToast(false);
		scview.setPreView(true);
	}

	/**
	 * Screens close at once; preview mode is switched off one second later through the handler.
	 */
	@Override
	public void onHide() {
		super.onHide();
		scview.closeAllScreen();
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scview.setShowNoSupportToast(false);
					scview.setPreView(false);
				}
			}, 1000);
		}
	}

	/**
	 * Final teardown does the same as onHide, without the delay.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		scview.closeAllScreen();
		scview.setShowNoSupportToast(false);
		scview.setPreView(false);
	}

}
