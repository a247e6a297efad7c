/*
 * Manages up to sixteen video windows, each addressed in two ways: a window ID that is one bit
 * from mScreenList (1, 2, 4 … 32768), and a native player number from 1 to 16 that computePlayerId
 * derives from it. Callers store configs through setConfigs. requestPlayer or createPlayer then
 * builds a GLPlayView and queues work on playerThreadSingPool, which opens direct, playback or
 * live streams through NativeMediaPlayer. Native results come back as Messages to MyHandler. Its
 * handleMessagePlayer updates the shared maps and the isPlayings and voices arrays, and reports
 * through PlayStatusListener and PlaybackListener. init must run before anything else, because it
 * creates the pool, the DAO and the native player.
 */
package com.xc.hdscreen.ui.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.MyApplication;
import com.xc.hdscreen.bean.ChangeStreamBean;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.bean.PostCurrTime;
import com.xc.hdscreen.bean.RecordTimeBean;
import com.xc.hdscreen.bean.RecordTotalTimeComprator;
import com.xc.hdscreen.bean.SearchTimeResult;
import com.xc.hdscreen.bean.TVideoFile;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.JniRequestUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.hdscreen.view.GLRenderer;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Registered as the SurfaceHolder.Callback of every GLPlayView that createPlayer builds; the three
 * callbacks at the end do nothing.
 */
public class DevicePlayer implements IPlayer, SurfaceHolder.Callback {

	private static final String TAG = "DevicePlayer";
	
	/**
	 * Return values of voiceTalkAction: OPEN_TALK_TAG after an open is queued, CLOSE_TALK_TAG
	 * after a close is queued, DEFAULT_TALK_TAG when the window is not open and playing.
	 */
	public static final int OPEN_TALK_TAG = 1;
	
	public static final int CLOSE_TALK_TAG = 2;
	
	public static final int DEFAULT_TALK_TAG = 3;
	
	/**
	 * Return values of voiceAction; DEFAULT_VOICE_MODE means neither closeVoice nor openVoice
	 * succeeded.
	 */
	public static final int OPEN_VOICE_OK_MODE = 0;
	
	public static final int CLOSE_VOICE_OK_MODE = 1;
	
	public static final int DEFAULT_VOICE_MODE = 2;
	
	/**
	 * Return values of actionRecord; DEFAULT_RECORD means neither stopRecord nor startRecord
	 * succeeded.
	 */
	public static final int DEFAULT_RECORD = -1;
	
	public static final int START_RECORD = 0;
	
	public static final int STOP_RECORD = 1;

	/**
	 * Message code handled by handleMessagePlayer; msg.arg1 must carry the 1-based player number,
	 * which is mapped back to a window ID through mScreenList.
	 */
	public static final int RECONNECT_JNI_MSG_TAG = 4040;
	
	/**
	 * Sent as the player_action extra of the account-dialog Intents, which go out when a session,
	 * search or stream-info response has code 6 or 402.
	 */
	public static final int SHOW_CHANGED_ACCOUNT_DIALOG = 10022; 
	
	/**
	 *是否允许打印没有视频源的toast提示信息
	 */
	private boolean isShowNoSupportToast = true;
	
	private Context ctx;
	
	/**
	 * Receives the status Intents built in this class through action(); while it is null those
	 * Intents are dropped.
	 */
	private PlayStatusListener listener;
	
	private PlaybackListener playbackListener;
	
	/**
	 * Current playback time of each window
	 */
	private Map<Integer, Calendar> playbackNowRecordTimes = new ConcurrentHashMap<Integer, Calendar>();
	/**
	 * 存储录像回放时间列表
	 */
	private Map<String, List<RecordTimeBean>> playbackRecordTimes = new ConcurrentHashMap<String, List<RecordTimeBean>>();
	
	/**
	 * Work queue for native calls, created in init. Every caller keys it by the stream URL for
	 * direct configs and by deviceId followed by channel otherwise.
	 */
	private PlayerThreadSingPool playerThreadSingPool;
	
	/**
	 * Window ID to its GLPlayView. An entry here is what requestPlayer, createPlayer and
	 * reConnection treat as an open window, and createPlayer builds no new view once 16 are held.
	 */
	private Map<Integer, GLPlayView> playerViews = new ConcurrentHashMap<Integer, GLPlayView>(16);
	
	/**
	 * Window ID to its PlayerConfig. setConfigs replaces the whole map, and an entry survives
	 * closePlayer unless deletion is requested.
	 */
	private Map<Integer, PlayerConfig> configs = new ConcurrentHashMap<Integer, PlayerConfig>(16);
	
	/**
	 * Window ID to the base file name of its running recording; isRecording only checks for the
	 * key.
	 */
	private Map<Integer, String> recordings = new ConcurrentHashMap<Integer, String>(16);
	
	/**
	 * Indexed by player number minus 1; a value of 1 marks a window with its audio open.
	 */
	private int[] voices = new int[16];
	
	/**
	 * Indexed by player number minus 1. The value is 1 after a decode-success message, -1 after a
	 * close or failure, and 0 before either. Most actions require 1 first.
	 */
	private int[] isPlayings = new int[16];
	
	/**
	 * Window ID that currently has voice talk open, or -1 when none does.
	 */
	private int openTalkDeviceID = -1;

	/**
	 * Scroll offsets shared by all windows: changedScreenXY sets them, changedScreenWidthHeight
	 * redraws with them, and resetScroll zeroes them.
	 */
	private int mScrollX = 0, mScrollY = 0;
	
	/**
	 * Set while all players are being closed,
	 * cleared again when a player is requested
	 */
	private boolean closeAllStatus = false;

	/**
	 * Window n is bit n-1, so one int can name several windows; for example 1|4 = 5 names windows
	 * one and three.
	 */
	public static final int ONE_SCREEN_TAG = 1;
	public static final int TWO_SCREEN_TAG = 2;
	public static final int THR_SCREEN_TAG = 4;
	public static final int FOUR_SCREEN_TAG = 8;
	public static final int FIVE_SCREEN_TAG = 16;
	public static final int SIX_SCREEN_TAG = 32;
	public static final int SEVEN_SCREEN_TAG = 64;
	public static final int EIGHT_SCREEN_TAG = 128;
	public static final int NINE_SCREEN_TAG = 256;

	public static final int TEN_SCREEN_TAG = 512;
	
	public static final int ELEVEN_SCREEN_TAG = 1024; 

	public static final int TWELVE_SCREEN_TAG = 2048;

	public static final int THIRTEEN_SCREEN_TAG = 4096;

	public static final int FOURTEEN_SCREEN_TAG = 8192;

	public static final int FIFTEEN_SCREEN_TAG = 16384;

	public static final int SIXTEEN_SCREEN_TAG = 32768;

	/**
	 * Index i holds the window ID of player number i + 1; computePlayerId searches it forward and
	 * mScreenList[playerId - 1] maps back.
	 */
	private static final int[] mScreenList = {ONE_SCREEN_TAG,TWO_SCREEN_TAG,THR_SCREEN_TAG,FOUR_SCREEN_TAG,FIVE_SCREEN_TAG,SIX_SCREEN_TAG,SEVEN_SCREEN_TAG,EIGHT_SCREEN_TAG
	,NINE_SCREEN_TAG,TEN_SCREEN_TAG,ELEVEN_SCREEN_TAG,TWELVE_SCREEN_TAG,THIRTEEN_SCREEN_TAG,FOURTEEN_SCREEN_TAG,FIFTEEN_SCREEN_TAG,SIXTEEN_SCREEN_TAG};
	
	/**
	 * Single thread used only by skipBackplay, so seeks run one after another in the order they
	 * were requested.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	
	private DAO dao;
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs DevicePlayer; setPreView and clear replace it or set it to null.
	 */
	private Handler handler = new MyHandler();

	/**
	 * Instance used for NativeCreateMediaPlayer and the direct-start calls; most other native
	 * calls are static on NativeMediaPlayer.
	 */
	private NativeMediaPlayer mPlayer;
	private final  String mp4Path = Environment.getExternalStorageDirectory().getPath() + "/p2p/video/";// mp4文件保存路径
	private final  String imgPath = Environment.getExternalStorageDirectory().getPath() + "/p2p/image/";// 图片保存路径
	private final  String H264 = Environment.getExternalStorageDirectory().getPath() + "/p2p/h264/";// h264 recording path
	
	public void setPlayStatusListener(PlayStatusListener listener) {
		this.listener = listener;
	}
	
	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}
	
	/**
	 * Audio format fields that openTalk sends in the cmd_start_voice_talk request.
	 */
	private static final int EAudioEcodeType = 1;// 编解码类型
	private final static int SampleRate = 8000;// 采样率
	private static final int ChannelNum = 1;// 通道数
	private final static int BitWidth = 8;// 位宽
	/**
	 * Sent as file_type with cmd_start_record_search in getRecordInfo.
	 */
	private static final int fileType = 4;
	/**
	 * Sent as the duration field of every record-stream play and skip request.
	 */
	private static final int RECORDSTREAMTEMP = 10;

	/**
	 * Creates the H264 and mp4 folders up front, so that startRecord can write into the first and
	 * stopRecord can convert into the second.
	 */
	public void init(Context ctx) {
		this.ctx = ctx;
		this.playerThreadSingPool = new PlayerThreadSingPool();
		dao = new DAO(ctx);
		mPlayer = new NativeMediaPlayer(handler);
		FileUtil.getDir(H264);
		FileUtil.getDir(mp4Path);
	}
	
	/**
	 * Rebuilds mPlayer around whatever handler is current, so native callbacks reach it.
	 */
	public void setNativeHandler(){
		mPlayer = new NativeMediaPlayer(handler);
	}

	/**
	 * true builds a fresh handler and native player. false drops both and reports failure (result
	 * 1, playerfaild 1, action 3) for every window holding a view. The view map is copied first,
	 * and one Intent is reused with its position extra overwritten for each window.
	 */
	public void setPreView(boolean isPreView) {
		//预览时初始化sdk
		if (isPreView) {
			handler = new MyHandler();
			mPlayer = new NativeMediaPlayer(handler);
		}else {
			handler = null;
			mPlayer = null;
			Intent x = new Intent(
					"longse.screenview.PlayerStatusBroadcastReceiver");
			x.putExtra(
					"longse.screenview.playerStatusBroadcastReceiverIntentResult",
					1);
			x.putExtra("longse.screenview.playerfaild", 1);
			x.putExtra("deviceplayeraction", 3);
			Map<Integer, GLPlayView> playerViewsBackup = new ConcurrentHashMap<Integer, GLPlayView>(
					16);
			playerViewsBackup.putAll(playerViews);
			for (Map.Entry<Integer, GLPlayView> entry : playerViewsBackup
					.entrySet()) {
				x.putExtra(
						"longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition",
						entry.getKey());
				if (listener != null) {
					listener.action(x);
				}
			}
		}
	}
	
	/**
	 * When false, the open-error toast is suppressed; the state cleanup in that case still runs.
	 */
	public void setShowNoSupportToast(boolean isShowNoSupportToast) {
		this.isShowNoSupportToast = isShowNoSupportToast;
	}
	
	/**
	 * Only the listed fields are set. Months follow Calendar numbering, so January is 0, and
	 * seconds and milliseconds keep the values from the moment of the call.
	 */
	private TVideoFile addTimeBloack(int startYear, int startMouth,
			int startDay, int starthoure, int startminute, int endYear,
			int endMouth, int endDay, int endhoure, int endminute) {
		TVideoFile file = new TVideoFile();
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.YEAR, startYear);
		startTime.set(Calendar.MONTH, startMouth);
		startTime.set(Calendar.DAY_OF_MONTH, startDay);
		startTime.set(Calendar.HOUR_OF_DAY, starthoure);
		startTime.set(Calendar.MINUTE, startminute);
		file.startTime = startTime;

		Calendar endTime = Calendar.getInstance();
		endTime.set(Calendar.YEAR, endYear);
		endTime.set(Calendar.MONTH, endMouth);
		endTime.set(Calendar.DAY_OF_MONTH, endDay);
		endTime.set(Calendar.HOUR_OF_DAY, endhoure);
		endTime.set(Calendar.MINUTE, endminute);
		file.endTime = endTime;
		return file;
	}
	/**
	 * 得到回放播放的当前时间
	 * @param ID
	 * @return
	 */
	public Calendar getBackPlayNowTime(int ID){
		// Filled by the current-time message for each window ID; null until the first update
		// arrives and again after closePlayer.
		return playbackNowRecordTimes.get(ID);
	}
	
	/**
	 * Passes every message to handleMessagePlayer on the thread of the handler's Looper.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handleMessagePlayer(msg);
		}
	}
	
	/**
	 * Dispatches messages from the native player, the WaitRunnables and the stream-change threads.
	 * Most cases receive a 1-based player number and turn it into a window ID with
	 * mScreenList[playerId - 1] before they touch configs or playerViews.
	 */
	private void handleMessagePlayer(Message msg){
		
		if (msg == null) {
			return;
		}
		LogUtil.debugLog( "DevicePlayer##handler msg = " + msg.toString());
		int playID = -1;
		LogUtil.v(TAG, "msg.what" + msg.what);
		switch (msg.what) {
		
		// Only forwards a broadcast through Action.actionBroadcast; no state changes here.
		case 20171102:
			
			Action.actionBroadcast(ctx, 200, "com.longse.freeip.actionCloudVideoPlayFinish");
			break;
		
		// Posted by the playback WaitRunnable when a record search returns at least one segment;
		// the SearchTimeResult carries the 1-based player number.
		case 2759:
			System.out.println("GETRECORDTIME..................................");
			if (msg.obj != null && !String.valueOf(msg.obj).equals("")) {
				SearchTimeResult result = (SearchTimeResult) msg.obj;
				LogUtil.debugLog( "GETRECORDTIME##result = %s",
						result.toString());
				playID = mScreenList[result.getPlayerId() - 1];
				// Skipped when the window is already playing, so a repeated search result does not
				// restart its stream.
				if (!isplaying(playID)) {
					LogUtil.debugLog("deviceplayer get record time ok");
					final List<RecordTimeBean> tempLists = result.getResponse()
							.getRecordTimes();
					final PlayerConfig config = configs.get(playID);
					if (tempLists != null && tempLists.size() > 0) {
						// Sorted with RecordTotalTimeComprator before storing, so every later scan
						// of playbackRecordTimes walks the segments in that order.
						Collections.sort(tempLists,
								new RecordTotalTimeComprator());
						if (config != null) {
							// Stored under deviceId concatenated with the channel number; for
							// example, device D1 on channel 2 gives key D12. file_end handling,
							// skipBackplay, getbackplayTime and closePlayer use the same key.
							playbackRecordTimes.put(
									config.getDeviceId() + config.getChannel(),
									tempLists);
							LogUtil.debugLog("111playbackRecordTimes##deviceid = %s , channel = %d",
											config.getDeviceId(),
											config.getChannel());
						}

						if (playbackListener != null && config != null) {
							final int ID = playID;
							// The conversion and play request run on the pool under deviceId +
							// channel + "1", which is a different key from the one the playback
							// session task uses.
							playerThreadSingPool.offerRunnable(
									config.getDeviceId() + config.getChannel()
											+ "1", new WaitRunnable() {

										@Override
										public void workContent() {
											if (tempLists != null
													&& tempLists.size() > 0) {
												List<TVideoFile> tVideoFiles = new ArrayList<TVideoFile>();
												for (int i = 0; i < tempLists
														.size(); i++) {
													Calendar ca1 = Calendar
															.getInstance();
													Calendar ca2 = Calendar
															.getInstance();
													ca1.setTimeInMillis(tempLists
															.get(i)
															.getStartTime());
													ca2.setTimeInMillis(tempLists
															.get(i)
															.getEndTime());
													TVideoFile tVideoFile = new TVideoFile();
													tVideoFile.startTime = ca1;
													tVideoFile.endTime = ca2;
													tVideoFile
															.setFileType(tempLists
																	.get(i)
																	.getFileType());
													if (tVideoFile != null)
														tVideoFiles
																.add(tVideoFile);
												}
												playbackListener
														.queryRecordTimeResult(
																tVideoFiles, ID);
												// The first segment becomes the play range: start,
												// end, buffer position and file type all come from
												// tVideoFiles.get(0). The file_end handling later
												// compares against this end time.
												config.setStartTime(tVideoFiles
														.get(0).startTime
														.getTimeInMillis());
												config.setEndTime(tVideoFiles
														.get(0).endTime
														.getTimeInMillis());
												config.setCurrentBuffStream(config
														.getStartTime());
												config.setLastFileType(tVideoFiles.get(0).getFileType());
												LogUtil.debugLog("DevicePlayer##handleMessage backrecord time config = %s",config);
												// channel_id is taken from gettMode here, while the
												// playbackRecordTimes key uses getChannel.
												Map<String,Object> params = new HashMap<String,Object>(); 
												params.put("cmd", "cmd_play_record_stream");
												params.put("device_id", config.getDeviceId());
												params.put("channel_id", config.gettMode());
												params.put("time_zone",((MyApplication) ctx.getApplicationContext()).getLocalZoom());
												params.put("start_time",config.getStartTime());
												params.put("end_time",config.getEndTime());
												params.put("duration", RECORDSTREAMTEMP);
												params.put("file_type",tVideoFiles.get(0).getFileType());
												
												// Both calls receive the player number, not the
												// window ID; local configs use the local variant.
												if(config.isLocalePlayer()){
													NativeMediaPlayer.JniLocalPlayRecordStream(computePlayerId(ID),JniRequestUtils.getRequestToJni(params) );
												}else{
													NativeMediaPlayer.JniPlayRecordStream(computePlayerId(ID),JniRequestUtils.getRequestToJni(params) );
												}
											}
										}
									});
						} else {
							LogUtil.debugLog("devicePlayer back listener == null");
						}
					} else {
						// An empty segment list closes the window.
						closePlayer(playID);
					}
				}
			}
			break;

		// msg.obj is the 1-based player number. The window is marked playing before that number is
		// converted to a window ID.
		case 7650:
			// 播放器解析视频流成功回调
			playID = (Integer) msg.obj;
			LogUtil.debugLog("DevicePlayer##DECODESUCC success playID = %d" ,playID);
			isPlayings[playID - 1] = 1;
			playID = mScreenList[playID - 1];

			if (playerViews.containsKey(playID)) {
				PlayerConfig playerConfig1 = configs.get(playID);
				LogUtil.debugLog("DevicePlayer##DECODESUCC success playerConfig1 is = %s" ,playerConfig1);
				// For local configs, the local name and password are cached under the device ID as
				// a JSON object with localName and localPwd once decoding succeeds.
				if(playerConfig1 != null && playerConfig1.isLocalePlayer()){
					StringCache.getInstance().addCache(playerConfig1.getDeviceId(), stringToJson(playerConfig1.getLocalName(),playerConfig1.getLocalPwd()));
				}
			
				// Result 0 with action 3 reports a successful open for this window position.
				Intent i = new Intent(
						"longse.screenview.PlayerStatusBroadcastReceiver");
				i.putExtra(
						"longse.screenview.playerStatusBroadcastReceiverIntentResult",
						0);
				i.putExtra("deviceplayeraction", 3);
				i.putExtra(
						"longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition",
						playID);
				if (listener != null) {
					listener.action(i);
				}
			}
			break;

		// A thumbnail is saved only when the ImageInfo time contains "!", which is the separator
		// getCurrentTime places between date and time, and only if the window still has a config.
		case 7526:
			ImageInfo info = (ImageInfo) msg.obj;
			if (info != null) {
				String name = info.getTime();
				if (!TextUtils.isEmpty(name)) {
					if (name.indexOf("!") != -1) {
						playID = Integer.valueOf(info.getPlayerId());
						LogUtil.debugLog(
								"DevicePlayer##handler thumbsuccess playid = %d",
								playID);
						playID = mScreenList[playID - 1];
						PlayerConfig pcf = configs.get(playID);
						if (pcf != null) {

							System.out
									.println("THUMBSUCCESS----------------getDeviceName==--"
											+ pcf.getDeviceName());
							info.setdName(pcf.getDeviceName());
							dao.addImage(info);
						}
					}
				}
			}
			break;

		// Connection failure. It clears the play, audio and recording state for the window and
		// reports a failure with result 1.
		case 7651:
			playID = (Integer) msg.obj;
			System.out
					.println("CONNFILURE..........................playerId =="
							+ playID);
			// Player numbers outside 1..16 are ignored, because they would index past the ends of
			// isPlayings and mScreenList.
			if (playID < 1 || playID > 16) {
				break;
			}

			isPlayings[playID - 1] = -1;
			voices[playID - 1] = 0;
			playID = mScreenList[playID - 1];
			recordings.remove(playID);
			// The view is removed but the config is kept, so reConnection can rebuild the window
			// later.
			GLPlayView glPlayView = playerViews.get(playID);
			if(null!= glPlayView){
				playerViews.remove(playID);
			}
		    
			Intent x = new Intent(
					"longse.screenview.PlayerStatusBroadcastReceiver");
			x.putExtra(
					"longse.screenview.playerStatusBroadcastReceiverIntentResult",
					1);
			x.putExtra("longse.screenview.playerfaild", 1);
			x.putExtra("deviceplayeraction", 3);
			x.putExtra(
					"longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition",
					playID);
			if (listener != null) {
				listener.action(x);
			}
			break;
		// JSON response from the native layer, described by its type, device, channel and response
		// code.
		case 7827:
			JniResponseBean response = (JniResponseBean) msg.obj;
			// Forwarded to the pool before the closeAllStatus and device checks, so forwarding
			// also happens while closeAll is in progress.
			if (playerThreadSingPool != null) {
				playerThreadSingPool.sendMessage(response);
			}

			if (closeAllStatus || response == null){
				break;
			}
			String deviceId = response.getDeviceId();
			int channel = response.getChannelId();

			if (TextUtils.isEmpty(deviceId)) {
				break;
			}

			// The listed codes request a reconnect, but only for a window whose config has the
			// same device and channel, and only when the response type is live_playing_percent or
			// record_playing_percent. Any other type ends the scan at the first matching window.
			switch (response.getResponseCode()) {
			case 405:
			case 415:
			case 416:
			case 430:
			case 431:
			case 500:
			case 505:
			case 515:
			case 516:
			case 517:
			case 518:
			case 519:
			case 520:
			case 521:
			case 600:
			case 601:
			case 602:
			case 603:
			case 604:
				for (Map.Entry<Integer, PlayerConfig> e : configs.entrySet()) {
					PlayerConfig pc = e.getValue();
					if (pc == null) {
						continue;
					}
					LogUtil.debugLog("jni method code 200 play config = %s",pc.toString());
					String devId = pc.getDeviceId();
					int chan = pc.getChannel();

					if (TextUtils.isEmpty(devId)) {
						continue;
					}

					if (!deviceId.equals(devId) || chan != channel) {
						continue;
					}
					
					if(!"record_playing_percent".equals(response.getType()) && !"live_playing_percent".equals(response.getType())){
						// This break leaves the for loop, not the switch.
						break;
					}
					
					if (deviceId.equals(devId) && chan == channel) {
						int ID = e.getKey();

						// The window is marked not playing before the reconnect request, so
						// actions that check isPlayings refuse it until a new decode success
						// arrives.
						isPlayings[computePlayerId(ID) - 1] = -1;

						if (playerViews.containsKey(ID)) {

							LogUtil.debugLog("player##connect###DevicePlayer##handler msg reconn channel = %d, ID = %d , config = %s",
											channel, ID, pc);
							// Code 415 gets its own action name so the listener can tell it apart;
							// both Intents carry the window ID as responseDatakey.
							if (415 == response.getResponseCode()) {
								Intent reconn = new Intent(
										"jni_reconnect_action_tag_415");
								reconn.putExtra("responseDatakey", ID);
								if (listener != null)
									listener.action(reconn);
							} else {
								Intent reconn = new Intent(
										"jni_reconnect_action_tag");
								reconn.putExtra("responseDatakey", ID);
								if (listener != null)
									listener.action(reconn);
							}

							LogUtil.debugLog("jni method playback live_playing_percent 200 reconnect");
						}

						break;
					}
				}
				break;
			default:
				break;
			}

			// p2p_status matches on the device only, so every window of that device reacts,
			// whatever its channel.
			if ("p2p_status".equals(response.getType())) {
				for (Map.Entry<Integer, PlayerConfig> e : configs.entrySet()) {

					PlayerConfig pc = e.getValue();
					if (pc == null) {
						continue;
					}

					String devId = pc.getDeviceId();
					int chan = pc.getChannel();

					if (TextUtils.isEmpty(devId)) {
						continue;
					}

					if (!deviceId.equals(devId)) {
						continue;
					}

					if (deviceId.equals(devId)) {
						playID = computePlayerId(e.getKey());
						LogUtil.debugLog("jni method code  play success config = %s playerid is %d",pc.toString(),playID);

						// Only code 0 goes on; any other code breaks the loop at the first window
						// of the device.
						if (response.getResponseCode() == 0) {
						//播放成功后统计播放设备流量
						String videoRecordUrl = (String) StringCache.getInstance().getBusinessDate("videoRecordUrl");
						if(!TextUtils.isEmpty(videoRecordUrl)){
							Map<String,String> params = new HashMap<String,String>();
							params.put("device_id", pc.getDeviceId());
							params.put("device_firmware_ver", pc.getSysVersion());
							params.put("type", "4");							
							params.put("NatType",Action.NatType);
							LogUtil.e("DevicePlayer===",Action.NatType);
							LogUtil.e("DevicePlayer===",params.toString());
							AccountManager.getInstance().getVideoRecordUrl(videoRecordUrl, params);
						}
							
							// Each window's stream is closed and reopened in one
							// JniVideoStreamExchange call. Playback windows restart their stored
							// start and end range with the last file type; live windows restart at
							// their current stream id.
							if (pc.isPlayback()) {

								Map<String,Object> closeparams = new HashMap<String,Object>(); 
								closeparams.put("cmd", "cmd_stop_record_stream");
								closeparams.put("device_id", pc.getDeviceId());
								closeparams.put("channel_id", pc.gettMode());
								closeparams.put("stream_id", pc.getStream());
								
								Map<String,Object> openparams = new HashMap<String,Object>(); 
								openparams.put("cmd", "cmd_play_record_stream");
								openparams.put("device_id", pc.getDeviceId());
								openparams.put("channel_id", pc.gettMode());
								openparams.put("time_zone",((MyApplication) ctx.getApplicationContext()).getLocalZoom());
								openparams.put("start_time",pc.getStartTime());
								openparams.put("end_time",pc.getEndTime());
								openparams.put("duration", RECORDSTREAMTEMP);
								openparams.put("file_type", pc.getLastFileType());
								
								NativeMediaPlayer.JniVideoStreamExchange(playID, JniRequestUtils.getRequestToJni(closeparams),
								JniRequestUtils.getRequestToJni(openparams));
							} else {
								
								Map<String,Object> closereq = new HashMap<String,Object>(); 
								closereq.put("cmd", "cmd_stop_live_video");
								closereq.put("device_id", deviceId);
								closereq.put("channel_id", chan);
								closereq.put("dev_username", pc.getLocalName());
								closereq.put("dev_passwd", pc.getLocalPwd());
														
								Map<String,Object> reopen = new HashMap<String,Object>(); 
								reopen.put("cmd", "cmd_play_live_video");
								reopen.put("device_id", deviceId);
								reopen.put("channel_id", chan);
								reopen.put("stream_id", pc.getStream());
								reopen.put("dev_username", pc.getLocalName());
								reopen.put("dev_passwd", pc.getLocalPwd());
			
								NativeMediaPlayer.JniVideoStreamExchange(playID, JniRequestUtils.getRequestToJni(closereq),
								JniRequestUtils.getRequestToJni(reopen));
							}
						} else {
							break;
						}
					}
				}
			} else if ("live_playing_percent".equals(response.getType())
					|| "record_playing_percent".equals(response.getType())) {
				// A percent of 0 sends nothing.
				if (response.getPercent() != 0) {
					LogUtil.debugLog("jni method code  play success find channel1 22    ");
					for (Map.Entry<Integer, PlayerConfig> e : configs
							.entrySet()) {
						PlayerConfig pc = e.getValue();
						if (pc == null) {
							continue;
						}
						LogUtil.debugLog("jni method code  play success config = %s connTYpe is %s",pc.toString(),response.getConnType());
						String devId = pc.getDeviceId();
						int chan = pc.getChannel();

						if (TextUtils.isEmpty(devId)) {
							continue;
						}

						if (!deviceId.equals(devId) || chan != channel) {
							continue;
						}

						if (deviceId.equals(devId) && chan == channel) {
							int ID = e.getKey();
							if (playerViews.containsKey(ID)) {
								LogUtil.debugLog("jni method code  play success find channel id is "+ID);

								Intent changeIntent = new Intent("jni_updata_channel");
								changeIntent.putExtra("responseDatakey", ID);
								String type = "";
								// The connection type is shown through a string resource: 0, 1 and
								// any unlisted value give local_conn, 4 gives p2p_conn, 3 gives
								// upnp_conn and 6 gives relay_conn.
								if (response.getConnType() == 0||response.getConnType() ==1){
									type =  ctx.getString(R.string.local_conn);
								}else if (response.getConnType() == 4) {
									type =  ctx.getString(R.string.p2p_conn);
								}else if (response.getConnType() == 3){
									type =  ctx.getString(R.string.upnp_conn);
								}else if (response.getConnType() == 6) {
									type =  ctx.getString(R.string.relay_conn);
								}else{
									type =  ctx.getString(R.string.local_conn);
								}
								changeIntent.putExtra("conn_type", type);
								if (listener != null)
									listener.action(changeIntent);
								// continue keeps scanning for more windows on the same device and
								// channel; a match without a view stops the scan.
								continue;
							}
							break;
						}
					}
				}
			} else if ("file_end".equals(response.getType())) {
				// The segments come from playbackRecordTimes under deviceId + channel; nothing
				// happens if no list is stored.
				List<RecordTimeBean> times = playbackRecordTimes
						.get(deviceId + channel);
				LogUtil.debugLog("222playbackRecordTimes##deviceid = %s , channel = %d",
								deviceId, channel);
				if (times != null) {
					for (Map.Entry<Integer, PlayerConfig> m : configs
							.entrySet()) {
						// Takes the window of this device and channel.
						if (m.getValue().getDeviceId().equals(deviceId) && m.getValue().getChannel() == channel) {
							// playID becomes the player number of the first window on that device
							// and channel; it stays -1 when no window matches.
							playID = computePlayerId(m.getKey());
							break;
						}
					}
					if (playID > 0) {
						PlayerConfig conf = configs
								.get(mScreenList[playID - 1]);
						for (int i1 = 0; i1 < times.size(); i1++) {
							System.out
									.println("playnext:::::"
											+ i1
											+ "=="
											+ times.get(i1)
													.getStartTime());
							// Looks for the pair of segments that brackets the current end time
							// and skips to the later one. Example: segments 10:00–10:30 and
							// 11:00–11:20 with end time 10:30 give i1 = 0 and a skip to
							// 11:00–11:20. An end time in or after the last segment sends nothing.
							if (i1 < times.size() - 1 && times.size() > 1) {
								if (conf.getEndTime() >= times.get(i1)
										.getStartTime()
										&& conf.getEndTime() <= times.get(
												i1 + 1).getStartTime()) {
									System.out
											.println("playnext play JniSkipRecordStream video.............."
													+ times.get(i1 + 1)
															.getStartTime()
													+ "......player is...."
													+ playID);
									// The config range moves to the next segment first, so the
									// following file_end compares against the new end.
									conf.setStartTime(times.get(i1 + 1)
											.getStartTime());
									conf.setEndTime(times.get(i1 + 1)
											.getEndTime());
									Map<String,Object> param = new HashMap<String,Object>(); 
									param.put("cmd", "cmd_skip_record_stream");
									param.put("device_id", deviceId);
									param.put("channel_id", channel);
									param.put("time_zone",((MyApplication) ctx.getApplicationContext()).getLocalZoom());
									param.put("start_time",times.get(i1 + 1).getStartTime());
									param.put("end_time",times.get(i1 + 1).getEndTime());
									param.put("duration", RECORDSTREAMTEMP);
									param.put("file_type",times.get(i1 + 1).getFileType());
									if(conf.isLocalePlayer()){
										NativeMediaPlayer.JniSkipLocalRecordStream(playID, JniRequestUtils.getRequestToJni(param));
									}else{
										NativeMediaPlayer.JniSkipRecordStream(playID,JniRequestUtils.getRequestToJni(param));
									}
									break;
								}
							}
						}
					}
				}
			}
			break;
		// A screenshot result is stored in the DAO with the device name when a config exists, then
		// reported as action 0 and confirmed with a toast.
		case 7524:
			ImageInfo Iinfo = (ImageInfo) msg.obj;
			if (Iinfo != null) {
				playID = Integer.valueOf(Iinfo.getPlayerId());
				playID = mScreenList[playID - 1];
				PlayerConfig pc = configs.get(playID);
				if (pc != null) {
					System.out.println("cut success ......."
							+ pc.getDeviceName());
					Iinfo.setdName(pc.getDeviceName());
					dao.addImage(Iinfo);
				}
				Intent cut = new Intent(
						"longse.screenview.PlayerStatusBroadcastReceiver");
				cut.putExtra(
						"longse.screenview.playerStatusBroadcastReceiverIntentResult",
						0);
				cut.putExtra("deviceplayeraction", 0);
				cut.putExtra(
						"longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition",
						playID);
				if (listener != null) {
					listener.action(cut);
				}
				Toast.makeText(ctx, R.string.cutSucc,Toast.LENGTH_SHORT).show();
			}

			break;
		
		// Ignored while closeAllStatus is set, so windows that are being closed are not
		// reconnected.
		case RECONNECT_JNI_MSG_TAG:
			if (!closeAllStatus) {
				int playerId = msg.arg1;
				int ID = mScreenList[playerId - 1];
				isPlayings[playerId - 1] = -1;
				if (playerViews.containsKey(ID)) {
					LogUtil.debugLog("player##connect###DevicePlayer##handler msg reconn playerId = %d, ID = %d",
									playerId, ID);
					Intent reconn = new Intent("jni_reconnect_action_tag");
					reconn.putExtra("responseDatakey", ID);
					if (listener != null)
						listener.action(reconn);
				}
			}
			break;
		case 4615://当前时间监听
			final PostCurrTime currentTime = (PostCurrTime)msg.obj;
			if(currentTime != null){
				playID = currentTime.getPlayerId();
				System.out.println("----continue--currentTime is ::"+currentTime.getCurrentTime()+" current playerId is "+playID);
				// The time is recorded only when playbackListener is set; a value that
				// Long.valueOf cannot parse is caught, printed and dropped.
				if(playbackListener != null){
					try {
						long time = Long.valueOf(currentTime.getCurrentTime());
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(time);
						playbackListener.nowPlayTime(mScreenList[currentTime.getPlayerId() - 1],c);
						playbackNowRecordTimes.put(mScreenList[currentTime.getPlayerId() - 1], c);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		// The open failed: the native player is closed, state is cleared, and the listener is told
		// result 1.
		case 4616:
			playID = (Integer) msg.obj;
			// msg.obj must be a player number from 1 to 16, because it indexes isPlayings and
			// mScreenList directly.
			isPlayings[playID - 1] = -1;
			voices[playID - 1] = 0;
			playID = mScreenList[playID - 1];
			closePlayer(playID);
			recordings.remove(playID);
			if (isShowNoSupportToast) {
				Toast.makeText(ctx, R.string.open_error, Toast.LENGTH_SHORT).show();
			}
			if (playerViews.get(playID) != null) {
				playerViews.remove(playID);
			}
			Intent t = new Intent(
					"longse.screenview.PlayerStatusBroadcastReceiver");
			t.putExtra(
					"longse.screenview.playerStatusBroadcastReceiverIntentResult",
					1);
			t.putExtra("deviceplayeraction", 3);
			t.putExtra(
					"longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition",
					playID);
			if (listener != null) {
				listener.action(t);
			}
			break;
		
		case 1: //切换码流
			Bundle b = new Bundle();
			// arg1 is the window ID, not the player number, and arg2 is the new stream id. The
			// stored config takes the new stream before the listener hears of it. The Bundle b
			// sent along is empty.
			playID = msg.arg1;
			PlayerConfig pgs = configs.get(playID);
			int streams = msg.arg2;
			if (pgs != null) {
				pgs.setStream(streams);
			}
			Intent cs = new Intent(
					"longse.action.PreviewActivity");
			cs.putExtra(
					"longse.screenview.playerStatusBroadcastReceiverIntentResult",
					0);
			cs.putExtra("deviceplayeraction", 4);
			cs.putExtra(
					"longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition",
					playID);
			cs.putExtra("longse.frame.screenview.objectkey", b);
			cs.putExtra("longse.frame.screenview.streamidkey", streams);
			if (listener != null) {
				listener.action(cs);
			}
			LogUtil.debugLog("DevicePlayer##changedStream changed stream ok send broadcast stream = %d",streams);
			break;

		case 0://切换码流失败
			Toast.makeText(ctx, R.string.changeStreamFailed, Toast.LENGTH_LONG)
					.show();
			break;
			
		case 1924://切换码流失败
			Toast.makeText(
					ctx,
					ctx.getResources().getString(
							R.string.changeStreamFailed), Toast.LENGTH_LONG)
					.show();
			break;
			
		case 1922: //切换码流监听
			ChangeStreamBean streamBean = (ChangeStreamBean)msg.obj;
			if (streamBean != null) {
				// The ChangeStreamBean player id is used directly as the configs key and the
				// position extra; the bean travels as a Serializable inside a Bundle.
				playID =  streamBean.getPlayerId();
				PlayerConfig config1 = configs.get(playID);
				int stream = streamBean.getStreamId();
				Bundle b2 = new Bundle();
				b2.putSerializable("longse.frame.screenview.objectkey",
						streamBean);
				Intent c = new Intent(
						"longse.action.PreviewActivity");
				c.putExtra(
						"longse.screenview.playerStatusBroadcastReceiverIntentResult",
						0);
				c.putExtra("deviceplayeraction", 4);
				c.putExtra(
						"longse.screenview.PlayerStatusBroadcastReceiverIntentScreenPosition",
						playID);
				c.putExtra("longse.frame.screenview.objectkey", b2);
				c.putExtra("longse.frame.screenview.streamidkey", stream);

				if (listener != null) {
					listener.action(c);
				}
			}
			break;
		}
	}

	/**
	 * Returns an empty string if building the JSON fails.
	 */
	private String stringToJson(String deviceName, String devicePwd) {
		String s = "";
		try {
			JSONObject object = new JSONObject();
			object.put("localName", deviceName);
			object.put("localPwd", devicePwd);
			s = object.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Searches one whole day of recordings on the window's device, from 00:00:00 to 23:59:59 of
	 * the date in c. The answer comes back as a record_search response, which the playback
	 * WaitRunnable handles.
	 */
	public void getRecordInfo(Calendar c, int ID) {
		PlayerConfig config = configs.get(ID);
		if (config != null) {
			LogUtil.debugLog("MyDatePickerDialog##query get info time = %d",
					c.getTimeInMillis());
			// getTime changes c in place, so c ends at 23:59:59; the start value has already been
			// copied into a long.
			long startTime = getTime(c, "00", "00", "00");
			long endTime = getTime(c, "23", "59", "59");
			LogUtil.debugLog(
					"MyDatePickerDialog##query get info start = %d,stop = %d",
					startTime, endTime);
			System.out.println("start search startTime:::::::::::::::::"
					+ startTime);
			System.out.println("start search endTime::::::::::::::::::::::"
					+ endTime);
			Map<String,Object> params = new HashMap<String,Object>(); 
			params.put("cmd", "cmd_start_record_search");
			params.put("device_id", config.getDeviceId());
			params.put("channel_id", config.gettMode());
			params.put("file_type",fileType);
			params.put("time_zone",((MyApplication) ctx.getApplicationContext()).getLocalZoom());
			params.put("start_time",startTime);
			params.put("dev_username",config.getLocalName());
			params.put("dev_passwd",config.getLocalPwd());
			params.put("end_time",endTime);
			System.out.println("get record info request ..." + JniRequestUtils.getRequestToJni(params));
			// Both search calls are addressed by device ID, not by player number; local configs
			// use the local variant.
			if(config.isLocalePlayer()){
				LogUtil.debugLog("getRecordInfo locale");
				NativeMediaPlayer.JniGetLocalRecordSearchReq(config.getDeviceId(), JniRequestUtils.getRequestToJni(params));	
			}else{
				LogUtil.debugLog("getRecordInfo locale no");
				NativeMediaPlayer.JniGetRecordSearchReq(config.getDeviceId(),JniRequestUtils.getRequestToJni(params));
			}
		}
	}

	// 传入小时、分钟、秒返回时间戳
	private long getTime(Calendar c, String houre, String min, String second) {
		// Sets hour, minute and second on the caller's Calendar and returns its millis; the
		// millisecond field keeps its earlier value.
		c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(houre));
		c.set(java.util.Calendar.MINUTE, Integer.parseInt(min));
		c.set(java.util.Calendar.SECOND, Integer.parseInt(second));
		System.out.println("year is " + c.get(Calendar.YEAR));
		System.out.println("MONTH is " + c.get(Calendar.MONTH));
		System.out.println("DAY is " + c.get(Calendar.DAY_OF_MONTH));
		System.out.println("Houre is " + c.get(Calendar.HOUR_OF_DAY));
		System.out.println("MINUTE is " + c.get(Calendar.MINUTE));
		System.out.println("second is " + c.get(Calendar.SECOND));
		System.out.println("时间转化后的毫秒数为：" + c.getTimeInMillis());
		return c.getTimeInMillis();
	}

	/**
	 * True when a playing window's config has the item's device ID and either the item has no
	 * model, its model is numeric and below 2001, or its mode equals the config's tMode. A
	 * non-numeric model makes Integer.parseInt throw NumberFormatException.
	 */
	public boolean isPlaying(ChooseItem c) {
		boolean result = false;
		if (c != null) {
			int mode = c.getMode();
			String deviceId = c.getInfo().getEqupId();
			if (!TextUtils.isEmpty(deviceId)) {
				for (int i = 0; i < isPlayings.length; i++) {
					if (isPlayings[i] == 1) {
						PlayerConfig pc = getConfig(mScreenList[i]);
						if (pc == null) {
							continue;
						}
						if (deviceId.equals(pc.getDeviceId())) {
							if (c.getInfo().getEquoModle() == null
									|| c.getInfo().getEquoModle().equals("")) {
								return true;
							}
							if (Integer.parseInt(c.getInfo().getEquoModle()) < 2001) {
								return true;
							}
							if (mode == pc.gettMode()) {
								return true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * True if any player slot is marked 1.
	 */
	public boolean isPlaying() {
		for (int i : isPlayings) {
			if (i == 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps the window ID to its slot; the range check guards the array index.
	 */
	public boolean isplaying(int ID) {
		int id = computePlayerId(ID) - 1;
		if(id <= 15 && id >= 0) {
			if(isPlayings[id] == 1){
				return true;
			}
		}		
		return false;
	}

	/**
	 * Replaces all configs with the given ones; a null map keeps the current configs.
	 */
	public void setConfigs(Map<Integer, PlayerConfig> configs) {
		if (configs != null) {
			this.configs.clear();
			LogUtil.debugLog("DevicePlayer##setConfigs size = %d", configs.size());
			this.configs.putAll(configs);
		}
	}
	
	/**
	 * Converts the stored segments into TVideoFiles. Returns null when the window has no config,
	 * no view or no stored segments.
	 */
	public List<TVideoFile> getbackplayTime(int ID) {
		PlayerConfig config = configs.get(ID);
		List<TVideoFile> tVideoFiles = null;
		if (config != null && playerViews.containsKey(ID)) {
			List<RecordTimeBean> tempLists = playbackRecordTimes.get(config
					.getDeviceId() + config.getChannel());
			LogUtil.debugLog("333playbackRecordTimes##deviceid = %s , channel = %d",
					config.getDeviceId(), config.getChannel());
			LogUtil.debugLog("DevicePlayer##getbackplayTime times = %s" , playbackRecordTimes.toString());
			if (tempLists != null && tempLists.size() > 0) {
				tVideoFiles = new ArrayList<TVideoFile>();
				for (int i = 0; i < tempLists.size(); i++) {
					Calendar ca1 = Calendar.getInstance();
					Calendar ca2 = Calendar.getInstance();
					ca1.setTimeInMillis(tempLists.get(i).getStartTime());
					ca2.setTimeInMillis(tempLists.get(i).getEndTime());

					TVideoFile tVideoFile = new TVideoFile();
					tVideoFile.startTime = ca1;
					tVideoFile.endTime = ca2;
					tVideoFile.setFileType(tempLists.get(i).getFileType());
					if (tVideoFile != null) {
						tVideoFiles.add(tVideoFile);
					}
				}
			}
		}
		return tVideoFiles;
	}
	
	/**
	 * Seeks a playing window. On executorService, a segment containing the time is looked for
	 * first and played from that exact time to its end. Failing that, the first segment starting
	 * at or after the time is played from its start. Example: segments 08:00–09:00 and 10:00–11:00
	 * with a seek to 09:30 skip to 10:00; a seek past every segment sends nothing.
	 */
	public void skipBackplay(final Calendar mCalendar, int ID) {
		final PlayerConfig config = configs.get(ID);
		LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay RUN mCalendar = %s,config = %s, isplaying = %s",
				mCalendar, config,String.valueOf(isplaying(ID)));
		if (mCalendar != null && config != null && isplaying(ID)) {
			final String deviceId = config.getDeviceId();
			int playID = computePlayerId(ID);
			LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay RUN playID = %d,deviceId = %s", playID,deviceId);
			final int player = playID;
			if (player > 0 && !TextUtils.isEmpty(deviceId)) {
				executorService.execute(new Runnable() {

					@Override
					public void run() {
						List<RecordTimeBean> times = playbackRecordTimes.get(deviceId + config.getChannel());
						if (times != null) {
							// conf is looked up again by window ID and receives the chosen segment
							// range, which the file_end handling later compares against.
							PlayerConfig conf = configs.get(mScreenList[player - 1]);
							LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay RUN getTimeInMillis = %d",
									mCalendar.getTimeInMillis());
							for (int i = 0; i < times.size(); i++) {
								LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay RUN times.get(i).getStartTime() = %d",
												times.get(i).getStartTime());
								LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay RUN times.get(i).getEndTime() = %d",
										times.get(i).getEndTime());
								if (mCalendar.getTimeInMillis() >= times.get(i).getStartTime() && mCalendar.getTimeInMillis() <= times.get(i).getEndTime() ) {
									conf.setStartTime(times.get(i).getStartTime());
									conf.setEndTime(times.get(i).getEndTime());
									Map<String,Object> param = new HashMap<String,Object>(); 
									param.put("cmd", "cmd_skip_record_stream");
									param.put("device_id", config.getDeviceId());
									param.put("channel_id", config.gettMode());
									param.put("time_zone",((MyApplication) ctx.getApplicationContext()).getLocalZoom());
									param.put("start_time",mCalendar.getTimeInMillis());
									param.put("end_time",times.get(i).getEndTime());
									param.put("duration", RECORDSTREAMTEMP);
									param.put("file_type",times.get(i).getFileType());									
									LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay params = %s",JniRequestUtils.getRequestToJni(param));
									if(conf.isLocalePlayer()){
										NativeMediaPlayer.JniSkipLocalRecordStream(player,JniRequestUtils.getRequestToJni(param));
									}else{
										NativeMediaPlayer.JniSkipRecordStream(player,JniRequestUtils.getRequestToJni(param));
									}
									return;
								}
							}
							for (int i = 0; i < times.size(); i++) {
								LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay RUN times.get(i).getStartTime() = %d",
										times.get(i).getStartTime());
								LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay RUN times.get(i).getEndTime() = %d",
										times.get(i).getEndTime());
								if (mCalendar.getTimeInMillis() <= times.get(i).getStartTime()) {
									conf.setStartTime(times.get(i).getStartTime());
									conf.setEndTime(times.get(i).getEndTime());
									Map<String,Object> param = new HashMap<String,Object>(); 
									param.put("cmd", "cmd_skip_record_stream");
									param.put("device_id", config.getDeviceId());
									param.put("channel_id", config.gettMode());
									param.put("time_zone",((MyApplication) ctx.getApplicationContext()).getLocalZoom());
									param.put("start_time",times.get(i).getStartTime());
									param.put("end_time",times.get(i).getEndTime());
									param.put("duration", RECORDSTREAMTEMP);
									param.put("file_type",times.get(i).getFileType());									
									LogUtil.debugLog("skipTime##tagDevicePlayer##skipBackplay params = %s", JniRequestUtils.getRequestToJni(param));
									if(conf.isLocalePlayer()){
										NativeMediaPlayer.JniSkipLocalRecordStream(player, JniRequestUtils.getRequestToJni(param));
									}else{
										NativeMediaPlayer.JniSkipRecordStream(player,JniRequestUtils.getRequestToJni(param));
									}
									return;
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Returns the end of the segment containing currentTime, or 0; the key passed in must already
	 * be the full playbackRecordTimes key.
	 */
	private long getCurrEndTime(long currentTime, String deviceId) {
		long l = 0;
		List<RecordTimeBean> list = playbackRecordTimes.get(deviceId);
		LogUtil.debugLog("444playbackRecordTimes##deviceid = %s",
				deviceId);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				RecordTimeBean bean = list.get(i);
				if (currentTime >= bean.getStartTime()
						&& currentTime <= bean.getEndTime()) {
					System.out.println("skip end time is :::::::"
							+ bean.getEndTime() + "   currentTime time is  "
							+ currentTime);
					return bean.getEndTime();
				} else {
					continue;
				}
			}
		}
		return l;
	}

	/**
	 * Walks the window IDs in order and acts only on the first one that is in IDS and has a
	 * config. Without a view, it stores the size, creates the player and returns true. With a
	 * view, it resizes and returns false if that window is already playing, true otherwise.
	 * Example: IDS = 6 with configs for 2 and 4 handles only window 2.
	 */
	public boolean requestPlayer(int IDS, int width, int height) {
		for (int id : mScreenList) {
			LogUtil.debugLog("DevicePlayer##requestPlayer for size width = %d, height = %d",
					width, height);
			if ((IDS & id) != 0) {
				LogUtil.debugLog("DevicePlayer##requestPlayer player id = %d",
						id);
				PlayerConfig config = configs.get(id);
				GLPlayView gl = playerViews.get(id);
				if (config != null) {
					// Any request that finds a config ends the closeAll state, which turns
					// response and reconnect handling back on.
					if (closeAllStatus) {
						closeAllStatus = false;
					}
					if (gl == null) {
						LogUtil.debugLog("DevicePlayer##requestPlayer createplayer config = %s",
								config.toString());
						config.setWidth(width);
						config.setHeight(height);
						createPlayer(config, id);
						System.out
								.println("222222222222222222222222222222222222:::id:"
										+ id);
						return true;
					} else {
						LogUtil.debugLog( "DevicePlayer##requestPlayer changed size");
						// A width of -1 counts as unset, so the requested size is stored before
						// resizing.
						if (config.getWidth() == -1) {
							config.setWidth(width);
							config.setHeight(height);
						}
						changedScreenWidthHeight(id, width, height);
						if (isPlayings[computePlayerId(id) - 1] == 1) {
							return false;
						}
						return true;
					}
				} else {
					LogUtil.debugLog("##requestPlayer config == null");
				}
			}
		}
		LogUtil.debugLog("DevicePlayer##requestPlayer views = " + playerViews.toString());
		return false;
	}

	/**
	 * Keeps an existing view whose stored config equals the new one; otherwise it closes the old
	 * window first. Direct configs open by URL. Playback configs run a session, record search and
	 * record stream sequence. All others run a session, stream info and live play sequence. The
	 * last two report failure as message 7651 with the player number.
	 */
	@Override
	public void createPlayer(final PlayerConfig config, final int ID) {
		if (config != null) {
			LogUtil.debugLog("DevicePlayer##createPlayer start");
			final GLPlayView view = (GLPlayView) playerViews.get(ID);
			if (view != null) {
				PlayerConfig pConfig = configs.get(ID);
				if (pConfig != null && config.equals(pConfig)) {
					return;
				} else {
					closePlayer(ID);
				}
			}

			// At most 16 views; a request beyond that is dropped without any report.
			if (playerViews.size() != 16) {
				LogUtil.debugLog("DevicePlayer##createPlayer create glview width = %d, height = %d",
						config.getWidth(), config.getHeight());
				LogUtil.debugLog("DevicePlayer##createPlayer create glview config = "
						+ config.toString());
				final GLPlayView glv = new GLPlayView(ctx,
						computePlayerId(ID),
						config.getWidth(), config.getHeight(), handler,
						config.getDeviceId());
				// This object receives the surface callbacks, which do nothing.
				glv.getHolder().addCallback(this);
				if (glv != null) {
					// The config and view are stored before the work is queued, so messages
					// arriving for this window already find them.
					if (configs.containsKey(ID)) {
						configs.remove(ID);
					}
					configs.put(ID, config);
					if (playerViews.containsKey(ID)) {
						playerViews.remove(ID);
					}
					playerViews.put(ID, glv);
					if (config.isDirect()) {
						playerThreadSingPool.offerRunnable(config.getUrl(),
								new WaitRunnable() {

									@Override
									public void workContent() {
										try {
											// Remote direct play uses mode 1 with only the URL,
											// the device ID and the player number.
											if (config.isRemotePlay()) {
												mPlayer.NativeCreateMediaPlayer(
														glv,
														1,
														config.getUrl(),
														config.getDeviceId(), 0,
														0,
														computePlayerId(ID), 0,
														"",
														"",
														"",
														"",
														0,
														0);
												mPlayer.JniStartDirectVideo(computePlayerId(ID));
											} else {
												// Type "2" or "DVR" resolves the private server host
												// to an IP address and opens in mode 3. Other types
												// open in mode 1 with the stream id appended to the
												// URL. Both wait 500 ms before creating the player.
												if (config
														.getTypeString()
														.equals("2")
														|| config
																.getTypeString()
																.equals("DVR")) {
													Thread.sleep(500);
													// InetAddress.getByName can perform a network
													// lookup; any exception from this block is caught
													// below and only printed.
													InetAddress returnStr1 = InetAddress
															.getByName(config
																	.getPrivateServer());
													String IPAdress = returnStr1
															.getHostAddress();
													config.setPrivateServer(IPAdress);
													mPlayer.NativeCreateMediaPlayer(
															glv,
															3,
															"rtspurl", // url
															config.getDeviceId(),
															config.getChannel(),
															config.getMaxChannel(),
															computePlayerId(ID),
															config.getStream(),
															config.getUserName(),
															config.getPrivateName(),
															config.getPrivatePWD(),
															config.getPrivateServer(),
															config.getPrivatePort(),
															0);
													mPlayer.JniGetPrivateData(computePlayerId(ID));
												} else {
													Thread.sleep(500);
													mPlayer.NativeCreateMediaPlayer(
															glv,
															1,
															config.getUrl()
																	+ config.getStream(),
															config.getDeviceId(), // deviceId
															config.getChannel(), // ChannelId
															config.getMaxChannel(), // maxChannel
															computePlayerId(ID), // playerId
															config.getStream(), // stream
															config.getUserName(),
															config.getPrivateName(),
															config.getPrivatePWD(),
															config.getPrivateServer(),
															config.getPrivatePort(),
															0);
												}
												LogUtil.debugLog("DevicePlayer##createPlayer create player config = "
														+ config.toString());
												mPlayer.JniStartDirectVideo(computePlayerId(ID));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								}, ID);
					} else if (config.isPlayback()) {
						playerThreadSingPool.offerRunnable(config.getDeviceId()
								+ config.getChannel(), new WaitRunnable(
								config.getDeviceId() + config.getChannel()) {
							@Override
							public boolean isShouldMsg(JniResponseBean msg) {
								// Claims session_status responses while isCreateSession is false,
								// and record_search responses for this channel while
								// isHasStreamInfo is false.
								if (msg != null) {
									String type = msg.getType();
									if ("session_status".equals(type)) {
										if (!isCreateSession()) {
											return true;
										}
									} else if ("record_search".equals(type)) {
										if (msg.getChannelId() == config
												.getChannel()) {
											if (!isHasStreamInfo()) {
												return true;
											}
										}
									}
								}
								return false;
							}

							@Override
							public boolean runWork(int step) {
								// Creates the native player if needed, then searches the day of
								// the config start time, or today from midnight when the start
								// time is 0.
								LogUtil.debugLog("DevicePlayerjni method##runWorkrunWork isPlayback step = %d",
										step);
								if (!isCreatePlayer()) {
									workContent();
								}
								Calendar c = Calendar.getInstance();
								if (config.getStartTime() == 0) {
									c.set(Calendar.HOUR_OF_DAY, 0);
									c.set(Calendar.MINUTE, 0);
									c.set(Calendar.SECOND, 0);
								} else {
									c.setTimeInMillis(config.getStartTime());
								}
								getRecordInfo(c, ID);
								return true;
							}

							@Override
							public boolean runMsgCallback(JniResponseBean msg,
									int step) {
								LogUtil.debugLog("DevicePlayerjni method##runWorkrunMsgCallback isPlayback msg = %s,step = %d",
										msg.toString(), step);
								if (msg != null) {
									// On session_status, code 0 returns true. Every other code
									// calls error() and returns false, and codes 6 and 402 also
									// send the account-dialog Intent.
									if (msg.getType().equals("session_status")) {
										if (msg.getResponseCode() == 0) {
											return true;
										} else if (msg.getResponseCode() == 200) {
											error();
											return false;
										} else if (msg.getResponseCode() == 6
												|| msg.getResponseCode() == 402) {
											Intent showDialog = new Intent(
													"longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG");
											showDialog.putExtra("player_id", ID);
											showDialog.putExtra(
													"player_deviceid",
													config.getDeviceId());
											showDialog.putExtra(
													"player_devicename",
													config.getDeviceName());
											showDialog
													.putExtra(
															"player_action",
															DevicePlayer.SHOW_CHANGED_ACCOUNT_DIALOG);

											if (listener != null) {
												LogUtil.debugLog("changed password dialog deviceplayer action");
												listener.action(showDialog);
											}
											error();
											return false;
										} else {
											error();
											return false;
										}
									} else if (msg.getType().equals(
											"record_search")) {
										// A record_search with code 0 and segments goes to the
										// handler as message 2759. Code 0 with no segments shows
										// recorderror and fails. Codes 6 and 402 send the account
										// dialog. Any other code shows recorderror and fails.
										setStreamInfo();
										if (msg.getResponseCode() == 0) {
											System.out
													.println("get record info mode is isPlayback");
											SearchTimeResult resultTime = new SearchTimeResult();
											System.out.println("get record info player is ");
											resultTime
													.setPlayerId(computePlayerId(ID));
											resultTime.setResponse(msg);
											if (resultTime.getResponse()
													.getRecordTimes().size() > 0) {
												if (handler == null) {
													return false;
												}
												Message m = new Message();
												m.what = 2759;
												m.obj = resultTime;
												handler.sendMessage(m);
											} else {
												if (handler != null) {
													handler.post(new Runnable() {

														@Override
														public void run() {
															Toast.makeText(
																	ctx,
																	ctx.getResources()
																			.getString(
																					R.string.recorderror),
																	Toast.LENGTH_SHORT)
																	.show();
														}
													});
												}
												error();
												return false;
											}
										} else if (msg.getResponseCode() == 6
												|| msg.getResponseCode() == 402) {
											Intent showDialog = new Intent(
													"longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG");
											showDialog.putExtra("player_id", ID);
											showDialog.putExtra(
													"player_deviceid",
													config.getDeviceId());
											showDialog.putExtra(
													"player_devicename",
													config.getDeviceName());
											showDialog
													.putExtra(
															"player_action",
															DevicePlayer.SHOW_CHANGED_ACCOUNT_DIALOG);

											if (listener != null) {
												LogUtil.debugLog("changed password dialog deviceplayer action");
												listener.action(showDialog);
											}
											error();
											return false;
										} else {
											if (handler != null) {
												handler.post(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(
																ctx,
																R.string.recorderror,
																Toast.LENGTH_SHORT)
																.show();
													}
												});
											}
											error();
											return false;
										}
									}
								}
								return false;
							}

							@Override
							public void workContent() {
								LogUtil.debugLog("DevicePlayerrun workContent========isPlayback=== = "
										+ String.valueOf(config));
								// Guarded by isCreatePlayer, which is set to true between the 350
								// ms and 500 ms waits, so a later runWork call skips creation.
								if (!isCreatePlayer()) {
									try {
										Thread.sleep(350);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									setCreatePlayer(true);

									try {
										Thread.sleep(500);
									} catch (Exception e) {
										e.printStackTrace();
									}
									System.out
											.println("isPlayback deviceId::"
													+ config.getDeviceId()
													+ "::playerId::"
													+ computePlayerId(ID)
													+ "::StreamId::"
													+ config.getStream()
													+ "::userName=="
													+ config.getUserName());
									mPlayer.NativeCreateMediaPlayer(
											glv,
											2,
											"rtspurl", // url
											config.getDeviceId(),
											config.getChannel(),
											config.getMaxChannel(),
											computePlayerId(ID), // playerId
											config.getStream(), // stream
											config.getUserName(),
											config.getPrivateName(),
											config.getPrivatePWD(),
											config.getPrivateServer(),
											0,
											0);
								}
							}

							@Override
							public void error() {
								super.error();
								// Failure is reported as message 7651 carrying the player number,
								// which clears the window state and notifies the listener; nothing
								// is sent once handler is null.
								if (handler != null) {
									Message msg_play = Message.obtain();
									msg_play.what = 7651;
									msg_play.obj = computePlayerId(ID);
									handler.sendMessage(msg_play);
								}
							}
						}, ID);
					} else {
						playerThreadSingPool.offerRunnable(config.getDeviceId()
								+ config.getChannel(), new WaitRunnable(
								config.getDeviceId() + config.getChannel()) {
							@Override
							public boolean isShouldMsg(JniResponseBean msg) {
								// Same filter as the playback task, but for stream_info responses
								// on this channel.
								if (msg != null) {
									String type = msg.getType();
									if ("session_status".equals(type)) {
										if (!isCreateSession()) {
											return true;
										}
									} else if ("stream_info".equals(type)) {
										if (msg.getChannelId() == config
												.getChannel()) {
											if (!isHasStreamInfo()) {
												return true;
											}
										}
									}
								}
								return false;
							}

							@Override
							public boolean runWork(int step) {
								LogUtil.debugLog("DevicePlayerjni method##runWorkrunWork step = %d",
										step);
								// The live sequence starts by asking the device for its stream
								// info; local configs add the local IP and port and use the local
								// call.
								Map<String,Object> param = new HashMap<String,Object>(); 
								param.put("cmd", "cmd_get_stream_info");
								param.put("device_id", config.getDeviceId());
								param.put("channel_id", config.getChannel());
								param.put("dev_username",config.getLocalName());
								param.put("dev_passwd",config.getLocalPwd());
								System.out.println("jni method JniGetDeviceStreamStates::::::::::::::::param is ::"+JniRequestUtils.getRequestToJni(param));
								
								if (config.isLocalePlayer()) {
									param.put("dev_local_ip", config.getLocaleDeviceIp());
									param.put("dev_local_port", config.getLocaleDevicePost());
									NativeMediaPlayer.JniGetLocalDeviceStreamStates(
											config.getDeviceId(), JniRequestUtils.getRequestToJni(param));
								} else {
									int result =NativeMediaPlayer.JniGetDeviceStreamStates(
											config.getDeviceId(), JniRequestUtils.getRequestToJni(param));
									LogUtil.debugLog("DevicePlayerjni method##runWorkrunWork step = %d,result = %d",
											step, result);
								}
								return true;
							}

							@Override
							public boolean runMsgCallback(JniResponseBean msg,
									int step) {
								LogUtil.debugLog("DevicePlayerjni method##runWorkrunMsgCallback msg = %s,step = %d",
										msg.toString(), step);
								if (msg != null) {
									if (msg.getType().equals("session_status")) {
										if (msg.getResponseCode() == 0) {
											setSession();
											return true;
										} else if (msg.getResponseCode() == 6
												|| msg.getResponseCode() == 402) {
											Intent showDialog = new Intent(
													"longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG");
											showDialog.putExtra("player_id", ID);
											showDialog.putExtra(
													"player_deviceid",
													config.getDeviceId());
											showDialog.putExtra(
													"player_devicename",
													config.getDeviceName());
											showDialog
													.putExtra(
															"player_action",
															DevicePlayer.SHOW_CHANGED_ACCOUNT_DIALOG);

											if (listener != null) {
												listener.action(showDialog);
											}
											error();
											return false;
										} else {
											LogUtil.debugLog("DevicePlayersession create error %s",
													msg.toString());
											error();
											return false;
										}
									} else if ("stream_info"
											.equals(msg.getType())) {
										setStreamInfo();
										// On stream info code 0, the HD, BD and fluent counts go
										// into the config. The handler then gets message 1 with
										// the window ID and the current stream, and the player is
										// created and played right here.
										if (msg.getResponseCode() == 0) {
											config.setStreamNum(msg.getHD(),
													msg.getBD(),
													msg.getFluent());
											Message msgStream = Message
													.obtain();
											msgStream.what = 1;
											msgStream.arg1 = ID;
											msgStream.arg2 = config.getStream();
											handler.sendMessage(msgStream);
											workContent();
											return false;
										} else if (msg.getResponseCode() == 6
												|| msg.getResponseCode() == 402) {
											Intent showDialog = new Intent(
													"longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG");
											showDialog.putExtra("player_id", ID);
											showDialog.putExtra(
													"player_deviceid",
													config.getDeviceId());
											showDialog.putExtra(
													"player_devicename",
													config.getDeviceName());
											showDialog
													.putExtra(
															"player_action",
															DevicePlayer.SHOW_CHANGED_ACCOUNT_DIALOG);

											if (listener != null) {
												listener.action(showDialog);
											}
											error();
											return false;
										} else {
											error();
											return false;
										}
									}
								}
								return false;
							}

							@Override
							public void workContent() {
								LogUtil.debugLog("DevicePlayerrun workContent=========== = "
										+ String.valueOf(config));
								System.out.println("deviceId::"
										+ config.getDeviceId() + "::playerId::"
										+ computePlayerId(ID) + "::StreamId::"
										+ config.getStream() + "::userName=="
										+ config.getUserName());
								// Mode 2 creates the player; cmd_play_live_video then starts the
								// stream for the player number.
								mPlayer.NativeCreateMediaPlayer(glv,
										2,
										"rtspurl", // url
										config.getDeviceId(),
										config.getChannel(),
										config.getMaxChannel(),
										computePlayerId(ID), // playerId
										config.getStream(), // stream
										config.getUserName(),
										config.getPrivateName(),
										config.getPrivatePWD(),
										config.getPrivateServer(),
										0, 0);
								
								Map<String,Object> params = new HashMap<String,Object>(); 
								params.put("cmd", "cmd_play_live_video");
								params.put("device_id", config.getDeviceId());
								params.put("channel_id", config.getChannel());
								params.put("dev_username", config.getLocalName());
								params.put("dev_passwd", config.getLocalPwd());
								params.put("stream_id", config.getStream());
								if (config.isLocalePlayer()) {
									params.put("dev_local_ip", config.getLocaleDeviceIp());
									params.put("dev_local_port", config.getLocaleDevicePost());
									NativeMediaPlayer.JniLocalVideoPlay(
											computePlayerId(ID), JniRequestUtils.getRequestToJni(params));
								} else {
									LogUtil.debugLog("DevicePlayerrun workContent videoplayer=========== = "
													+ config.getDeviceId());
									NativeMediaPlayer.JniVideoPlay(
											computePlayerId(ID), JniRequestUtils.getRequestToJni(params));
								}

							}

							@Override
							public void error() {
								super.error();
								if (handler != null) {
									Message msg_play = Message.obtain();
									msg_play.what = 7651;
									msg_play.obj = computePlayerId(ID);
									handler.sendMessage(msg_play);
								}
							}
						}, ID);
					}
				}
			}
		}
	}

	/**
	 * Maps a window ID to its player number 1..16 by position in mScreenList; for example, 8 gives
	 * 4. Any value that is not exactly one window bit, such as 3 or 0, gives 1.
	 */
	private int computePlayerId(int ID) {
		LogUtil.debugLog("DevicePlayer##computePlayerId ID = %d", ID);
		for (int i = 0; i < mScreenList.length; i++) {
			if (ID == mScreenList[i]) {
				LogUtil.debugLog( "DevicePlayer##computePlayerId i = %d", i);
				return i + 1;
			}
		}
		return 1;
	}

	/**
	 * Returns the stored stream id of a playing window, and 2 otherwise.
	 */
	public int getStream(int ID) {
		if (isPlayings[computePlayerId(ID) - 1] == 1) {
			PlayerConfig pc = getConfig(ID);
			if (pc != null) {
				LogUtil.debugLog("DevicePlayer##getStream ID = %d,pc = %s", ID,
						pc.toString());
				return pc.getStream();
			}
		}
		return 2;
	}

	/**
	 * Returns the field itself, so changes made through the returned map change this player's
	 * views.
	 */
	@Override
	public Map<Integer, GLPlayView> getViews() {
		return playerViews;
	}

	@Override
	public GLPlayView getPlayerView(int ID) {
		LogUtil.debugLog("DevicePlayer##getplayerviews id = %d, playerviews = %s",
				ID, playerViews.toString());
		return playerViews.get(ID);
	}

	@Override
	public PlayerConfig getConfig(int ID) {
		return configs.get(ID);
	}

	/**
	 * Resizes every window whose bit is set in IDS.
	 */
	public void changedSomeScreen(int IDS, int width, int height) {
		for (int id : mScreenList) {
			if ((IDS & id) != 0) {
				changedScreenWidthHeight(id, width, height);
			}
		}
	}

	/**
	 * configs must hold ID, because its isDirect result picks the queue key. The queued redraw
	 * happens only when the size differs; it reuses the shared scroll offsets and then stores the
	 * new size.
	 */
	public void changedScreenWidthHeight(final int ID, final int width,
			final int height) {
		PlayerConfig config = configs.get(ID);
		String key;
		if (config.isDirect()) {
			key = config.getUrl();
		} else {
			key = config.getDeviceId() + config.getChannel();
		}
		playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

			@Override
			public void workContent() {
				if (playerViews.containsKey(ID)) {
					LogUtil.debugLog("DevicePlayer##changedScreenWidthHeight start width = %d, height = %d",
							width, height);
					PlayerConfig pc = configs.get(ID);
					if (pc != null) {
						GLPlayView view = (GLPlayView) playerViews.get(ID);
						if (pc.getHeight() != height || pc.getWidth() != width) {
							LogUtil.debugLog("DevicePlayer##changedScreenWidthHeight reDraw start");
							GLRenderer.renderVideo(computePlayerId(ID),
									mScrollX, mScrollY, width, height);
							NativeMediaPlayer.drawFrame(view);
							pc.setHeight(height);
							pc.setWidth(width);
							configs.remove(ID);
							configs.put(ID, pc);
						}
					}
				}
			}

		});
	}

	public void resetScroll() {
		mScrollX = 0;
		mScrollY = 0;
	}

	/**
	 * Renders window ID at offset (x, y) with size (w, h), storing the size and the shared scroll
	 * offsets; there is no size comparison, so it always redraws.
	 */
	public void changedScreenXY(final int ID, final int x, final int y,
			final int w, final int h) {
		PlayerConfig config = configs.get(ID);
		String key;
		if (config.isDirect()) {
			key = config.getUrl();
		} else {
			key = config.getDeviceId() + config.getChannel();
		}
		playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

			@Override
			public void workContent() {
				if (playerViews.containsKey(ID)) {
					LogUtil.debugLog("DevicePlayer##changedScreenXY start x = %d, y = %d",
							x, y);
					PlayerConfig pc = configs.get(ID);
					if (pc != null) {
						GLPlayView view = (GLPlayView) playerViews.get(ID);
						pc.setWidth(w);
						pc.setHeight(h);
						mScrollX = x;
						mScrollY = y;
						GLRenderer
								.renderVideo(computePlayerId(ID), x, y, w, h);
						NativeMediaPlayer.drawFrame(view);
					}
				}
			}

		});
	}

	/**
	 * Same as the five-argument form, but keeps the stored width and height.
	 */
	public void changedScreenXY(final int ID, final int x, final int y) {
		PlayerConfig config = configs.get(ID);
		String key;
		if (config.isDirect()) {
			key = config.getUrl();
		} else {
			key = config.getDeviceId() + config.getChannel();
		}
		playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

			@Override
			public void workContent() {
				if (playerViews.containsKey(ID)) {
					LogUtil.debugLog("DevicePlayer##changedScreenXY start x = %d, y = %d",
							x, y);
					PlayerConfig pc = configs.get(ID);
					if (pc != null) {
						GLPlayView view = (GLPlayView) playerViews.get(ID);
						int width = pc.getWidth();
						int height = pc.getHeight();
						LogUtil.debugLog("DevicePlayer##changedScreenXY reDraw start width = %d, height = %d",
								width, height);
						mScrollX = x;
						mScrollY = y;
						GLRenderer.renderVideo(computePlayerId(ID), x, y,
								width, height);
						NativeMediaPlayer.drawFrame(view);
					}
				}
			}

		});
	}

	/**
	 * Applies the size and stream from config to an open window. A size change redraws at offset
	 * 0,0 right away on the calling thread. A stream change runs on a new thread with its own
	 * Looper and swaps streams in one exchange call. The result reaches the handler as message 0
	 * on failure or message 1 with the new stream, and case 1 then stores that stream.
	 */
	@Override
	public void changScreenParams(final int ID, final PlayerConfig config) {
		if (playerViews.containsKey(ID) && config != null) {
			PlayerConfig pc = configs.get(ID);
			if (pc != null) {
				GLPlayView view = (GLPlayView) playerViews.get(ID);
				int height = config.getHeight();
				int width = config.getWidth();
				if (pc.getHeight() != height || pc.getWidth() != width) {
					GLRenderer.renderVideo(computePlayerId(ID), 0, 0, width,
							height);
					NativeMediaPlayer.drawFrame(view);
					pc.setHeight(height);
					pc.setWidth(width);
					configs.remove(ID);
					configs.put(ID, pc);
				}
				if (pc.getStream() != config.getStream()) {

					new Thread(new Runnable() {

						@Override
						public void run() {
							Looper.prepare();
							Map<String,Object> params = new HashMap<String,Object>(); 
							
							params.put("cmd", "cmd_stop_live_video");
							params.put("device_id", config.getDeviceId());
							params.put("channel_id", config.getChannel());
							if (config.isLocalePlayer()) {
								params.put("dev_local_ip", config.getLocaleDeviceIp());
								params.put("dev_local_port", config.getLocaleDevicePost());
							}
							Map<String,Object> openJson = new HashMap<String,Object>(); 
							openJson.put("cmd", "cmd_play_live_video");
							openJson.put("device_id", config.getDeviceId());
							openJson.put("channel_id", config.getChannel());
							openJson.put("stream_id", config.getStream());
							openJson.put("dev_username", config.getLocalName());
							openJson.put("dev_passwd", config.getLocalPwd());
		
							int ret = 0;
							if (config.isLocalePlayer()) {
								openJson.put("dev_local_ip", config.getLocaleDeviceIp());
								openJson.put("dev_local_port", config.getLocaleDevicePost());
								ret = NativeMediaPlayer.JniLocalVideoStreamExchange(
										computePlayerId(ID), JniRequestUtils.getRequestToJni(params),JniRequestUtils.getRequestToJni(openJson));
							} else {
								ret = NativeMediaPlayer.JniVideoStreamExchange(
										computePlayerId(ID), JniRequestUtils.getRequestToJni(params),JniRequestUtils.getRequestToJni(openJson));
							}
							Message m = Message.obtain();
							m.arg1 = ID;
							if (ret < 0) {
								m.what = 0;
							} else {
								m.what = 1;
								m.arg2 = config.getStream();
							}
							handler.sendMessage(m);
							Looper.loop();
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Screenshot of a playing window: on the pool thread, the capture flags are put into
	 * StringCache first and drawFrame is called after them. Returns true once the task is queued.
	 */
	@Override
	public boolean takePhoto(int ID) {
		LogUtil.debugLog("DevicePlayer##takePhoto ID = %d", ID);
		if (isPlayings[computePlayerId(ID) - 1] == 1) {
			final GLPlayView gl = playerViews.get(ID);
			final PlayerConfig pc = configs.get(ID);
			if (gl != null && pc != null) {
				String key;
				if (pc.isDirect()) {
					key = pc.getUrl();
				} else {
					key = pc.getDeviceId() + pc.getChannel();
				}
				final int p = ID;
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {
					@Override
					public void workContent() {
						LogUtil.debugLog("DevicePlayer##takePhoto thread ID = %d",
										p);
						StringCache.getInstance().saveBusinessDate("cutPage",
								true);
						StringCache.getInstance().saveBusinessDate("cutWin",
								computePlayerId(p));
						StringCache.getInstance().saveBusinessDate("CutWidth",
								pc.getWidth());
						StringCache.getInstance().saveBusinessDate("CutHeight",
								pc.getHeight());
						NativeMediaPlayer.drawFrame(gl);
					}
				});
				return true;
			}
		}
		return false;
	}
	/**
	 * snapshot
	 * @param ID
	 */
	public void takePhotoDeviceBackground(int ID) {
		// Only sets the capture flags for a playing window and draws nothing itself. deviceName is
		// the device ID plus channel when the mode is 2001 or more, and just the device ID
		// otherwise.
		LogUtil.debugLog("DevicePlayer##takePhoto ID = %d", ID);
		if (isPlayings[computePlayerId(ID) - 1] == 1) {
			final GLPlayView gl = playerViews.get(ID);
			final PlayerConfig pc = configs.get(ID);
			if (gl != null && pc != null) {
				StringCache.getInstance().saveBusinessDate("cutDeviceBgAll",
						true);
				StringCache.getInstance().saveBusinessDate("cutWin",
						computePlayerId(ID));
				StringCache.getInstance().saveBusinessDate("CutWidth",
						pc.getWidth());
				StringCache.getInstance().saveBusinessDate("CutHeight",
						pc.getHeight());
				if(pc.getMode()>=2001){
					StringCache.getInstance().saveBusinessDate("deviceName", pc.getDeviceId()+pc.getChannel());
				}else{
					StringCache.getInstance().saveBusinessDate("deviceName", pc.getDeviceId());
				}
			}
		}
	}
	
	/**
	 * Same as the one-argument form, but uses the caller's name as deviceName; an empty name sets
	 * nothing.
	 */
	public void takePhotoDeviceBackground(int ID,String name) {
		LogUtil.debugLog("DevicePlayer##takePhoto ID = %d", ID);
		if (isPlayings[computePlayerId(ID) - 1] == 1) {
			final GLPlayView gl = playerViews.get(ID);
			final PlayerConfig pc = configs.get(ID);
			if (gl != null && pc != null && !TextUtils.isEmpty(name)) {
				StringCache.getInstance().saveBusinessDate("cutDeviceBgAll",
						true);
				StringCache.getInstance().saveBusinessDate("cutWin",
						computePlayerId(ID));
				StringCache.getInstance().saveBusinessDate("CutWidth",
						pc.getWidth());
				StringCache.getInstance().saveBusinessDate("CutHeight",
						pc.getHeight());
				StringCache.getInstance().saveBusinessDate("deviceName", name);
			}
		}
	}

	/**
	 * Starts an H264 recording of a playing window. The file name is thum_ plus getCurrentTime,
	 * with _CH and tMode + 1 appended when the mode is 2001 or more; for example, tMode 0 gives
	 * _CH1. The name enters recordings at once, so isRecording is true before the task runs. The
	 * task sets capture flags, draws one frame and starts native recording to H264 + name + .h264.
	 */
	@Override
	public boolean startRecord(final int ID) {
		if (isPlayings[computePlayerId(ID) - 1] == 1) {
			final GLPlayView view = playerViews.get(ID);
			final PlayerConfig pc = configs.get(ID);
			if (view != null && pc != null) {
				String fileName = "thum_" + getCurrentTime();
				if (pc.getMode() >= 2001) {
					fileName += ("_CH" + (pc.gettMode() + 1));
				}
				recordings.put(ID, fileName);
				LogUtil.debugLog("DevicePlayer##startRecord ID = %d,recodings = %s",
						ID, recordings.toString());
				String key;
				if (pc.isDirect()) {
					key = pc.getUrl();
				} else {
					key = pc.getDeviceId() + pc.getChannel();
				}
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

					@Override
					public void workContent() {
						LogUtil.debugLog("DevicePlayer##startRecord thread ID = %d",ID);

						StringCache.getInstance().saveBusinessDate("thumbName",recordings.get(ID));
						StringCache.getInstance().saveBusinessDate("thubmills",true);
						StringCache.getInstance().saveBusinessDate("cutWin",computePlayerId(ID));
						StringCache.getInstance().saveBusinessDate("VideoCutWidth",pc.getWidth());
						StringCache.getInstance().saveBusinessDate("VideoCutHeight",pc.getHeight());
						
						NativeMediaPlayer.drawFrame(view);
						NativeMediaPlayer.JniVideoPlayerStartRecord(computePlayerId(ID),H264+recordings.get(ID)+".h264");

					}
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the recording and converts the H264 file to mp4 on the pool. The recordings entry is
	 * removed inside the task, so isRecording stays true until it runs. A negative conversion
	 * result deletes the jpeg, the H264 file and the DAO image entry of that name.
	 */
	@Override
	public boolean stopRecord(final int ID) {
		if (recordings.containsKey(ID)) {
			LogUtil.debugLog("DevicePlayer##stopRecord ID = %d", ID);
			final int p = ID;
			// configs must hold ID, because its isDirect result picks the queue key.
			final PlayerConfig config = configs.get(ID);
			final String recordedName = recordings.get(ID);
			String key;
			if (config.isDirect()) {
				key = config.getUrl();
			} else {
				key = config.getDeviceId() + config.getChannel();
			}
			playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

				@Override
				public void workContent() {
					NativeMediaPlayer.JniVideoPlayerStopRecord(computePlayerId(ID));
					FileUtil.getDir(mp4Path);
					String name = recordedName;
					recordings.remove(p);
					int result = NativeMediaPlayer.JniToMp4File(H264 + name
							+ ".h264", mp4Path + name + ".mp4",computePlayerId(ID));
					LogUtil.debugLog( "DevicePlayer##stopRecord thread ID = %d,h264 = %s,mp4path = %s,result = %d",
									p, H264, mp4Path, result);
					if (result < 0) {
						File file = new File(imgPath + name + ".jpeg");
						File file2 = new File(H264 + name + ".h264");
						if (file.exists()) {
							file.delete();
						}
						if (file2.exists()) {
							file2.delete();
						}
						dao.deleteImage(name);
					}
				}

				// error() runs the same stop and conversion, so the recordings entry is removed
				// even when the task fails.
				@Override
				public void error() {
					super.error();
					workContent();
				}

			});
			return true;
		}
		return false;
	}

	public void rmConfig(int ID) {
		configs.remove(ID);
	}

	/**
	 * Local state is cleared at once: recording stopped, voice closed, view removed, player marked
	 * stopped, playback times and config range reset. The native close is then queued. With
	 * isShouldDelConfig, the config is removed only if it still names the same device and channel,
	 * because a new config may have been stored for the window in the meantime.
	 */
	public void closePlayer(final int ID, final boolean isShouldDelConfig) {
		System.out.println("playerId is 111111111111112222   ::::"+computePlayerId(ID) +" isPreView is ");
		resetScroll();
		// Recording and voice are stopped before the player is marked stopped, because closeVoice
		// acts only while isPlayings still holds 1.
		if (isRecording(ID)) {
			stopRecord(ID);
		}
		if (isOpeningVoice(ID)) {
			closeVoice(ID);
		}

		playerViews.remove(ID);
		isPlayings[computePlayerId(ID) - 1] = -1;
		playbackNowRecordTimes.remove(ID);
		LogUtil.debugLog("DevicePlayer##closePlayer close id = %d,compid = %d, playerviews = %s",
						ID, computePlayerId(ID), playerViews.toString());
		final PlayerConfig config = configs.get(ID);
		if (config != null) {
			/**
			 * 关闭当前播放移除当前画面数据源
			 */
			playbackRecordTimes
					.remove(config.getDeviceId() + config.getChannel());
			LogUtil.debugLog("555playbackRecordTimes##deviceid = %s , channel = %d",
					config.getDeviceId(), config.getChannel());
			config.setStartTime(0);
			config.setEndTime(0);
			LogUtil.debugLog("DevicePlayer##closePlayer run close id = %d,compid = %d, playerviews = %s",
							ID, computePlayerId(ID), playerViews.toString());
			String key;
			if (config.isDirect()) {
				key = config.getUrl();
			} else {
				key = config.getDeviceId() + config.getChannel();
			}
			playerThreadSingPool.offerRunnable(key,new WaitRunnable() {
				@Override
				public void workContent() {
					LogUtil.debugLog("DevicePlayer##closePlayer thread close id = %d,compid = %d,config = %s",
									ID,computePlayerId(ID), config.toString());
					Map<String,Object> params = new HashMap<String,Object>(); 
					// Playback configs stop the record stream; all others stop the live video.
					params.put("cmd", config.isPlayback() ? "cmd_stop_record_stream" : "cmd_stop_live_video");
					params.put("device_id", config.getDeviceId());
					params.put("channel_id", config.getChannel());
					params.put("stream_id", config.getStream()); 
					if (config.isLocalePlayer()) {
						params.put("dev_local_ip", config.getLocaleDeviceIp());
						params.put("dev_local_port", config.getLocaleDevicePost());
					}
					System.out.println("playerId is 11111111111111111111   ::::"+computePlayerId(ID));
					// Direct configs close with an empty request string.
					if (config.isDirect()) {
						NativeMediaPlayer.JniCloseVideoPlay(
								computePlayerId(ID), "");
					} else {
						if (config.isLocalePlayer()) {
							params.put("dev_local_ip", config.getLocaleDeviceIp());
							params.put("dev_local_port", config.getLocaleDevicePost());
							NativeMediaPlayer.JniCloseLocalVideoPlayer(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(params));
						} else {
							NativeMediaPlayer.JniCloseVideoPlay(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(params));
						}
					}
					if (isShouldDelConfig) {
						if (configs.get(ID) != null
								&& config
										.getDeviceId()
										.equals(configs.get(ID).getDeviceId())
								&& config.getChannel() == configs.get(ID)
										.getChannel()) {
							configs.remove(ID);
							playerViews.remove(ID);
							isPlayings[computePlayerId(ID) - 1] = -1;
						}
					}
				}

				@Override
				public void error() {
					// The error path sends the same close, and when asked it removes the config
					// without comparing device and channel.
					super.error();
					LogUtil.debugLog("DevicePlayer##closePlayer error thread close id = %d,compid = %d",
									ID, computePlayerId(ID));
					Map<String,Object> params = new HashMap<String,Object>(); 
					params.put("cmd", config.isPlayback() ? "cmd_stop_record_stream" : "cmd_stop_live_video");
					params.put("device_id", config.getDeviceId());
					params.put("channel_id", config.getChannel());
					params.put("stream_id", config.getStream()); 
					if (config.isLocalePlayer()) {
						params.put("dev_local_ip", config.getLocaleDeviceIp());
						params.put("dev_local_port", config.getLocaleDevicePost());
					}
					System.out.println("playerId is 11111111111111111111  error ::::"+computePlayerId(ID));
					if (config.isDirect()) {
						NativeMediaPlayer.JniCloseVideoPlay(
								computePlayerId(ID), "");
					} else {
						if (config.isLocalePlayer()) {
							params.put("dev_local_ip", config.getLocaleDeviceIp());
							params.put("dev_local_port", config.getLocaleDevicePost());
							NativeMediaPlayer.JniCloseLocalVideoPlayer(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(params));
						} else {
							NativeMediaPlayer.JniCloseVideoPlay(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(params));
						}
					}
					if (isShouldDelConfig) {
						configs.remove(ID);
					}
					playerViews.remove(ID);
					isPlayings[computePlayerId(ID) - 1] = -1;
				}

			}, ID);
		}
	}

	@Override
	public void closePlayer(int ID) {
		closePlayer(ID, false);
	}

	/**
	 * Drops the config, view and play state at once, without sending any native close.
	 */
	public void delResourse(Integer ID) {
		if (ID != null) {
			configs.remove(ID);
			playerViews.remove(ID);
			isPlayings[computePlayerId(ID) - 1] = -1;
		}
	}

	/**
	 * 用于保存全屏时对于选择播放器的保留
	 * @param IDS
	 */
	public void savePlayer(int IDS) {
		// Closes every window whose bit is not in IDS; for example, IDS = 5 keeps windows 1 and 4
		// and closes 2, 8, 16 and the rest.
		for (int m : mScreenList) {
			if ((m & IDS) == 0) {
				LogUtil.debugLog("DevicePlayer##savePlayer close ID = %d", m);
				closePlayer(m);
			}
		}
	}

	/**
	 * Closes each window whose bit is set in p.
	 */
	public void closePlayerPosition(int p) {
		for (int m : mScreenList) {
			if ((p & m) != 0) {
				closePlayer(m);
			}
		}
	}

	/**
	 * Sets closeAllStatus, which stops response and reconnect handling until requestPlayer finds a
	 * config. It then closes every window that has a view and clears the pool.
	 */
	@Override
	public void closeAll() {
		closeAllStatus = true;
		// Iterates a copy because closePlayer removes entries from playerViews.
		Map<Integer, GLPlayView> vs = new ConcurrentHashMap<Integer, GLPlayView>();
		vs.putAll(playerViews);
		System.out.println("11111111111111 close video player....... vs.keySet...");
		for (Integer i : vs.keySet()) {
			closePlayer(i);
		}
		playerThreadSingPool.clear();
	}

	/**
	 * Reopens a window that has a config but no view, always forcing stream 1.
	 */
	@Override
	public void reConnection(int ID) {
		if (!playerViews.containsKey(ID)) {
			if (configs.containsKey(ID)) {
				PlayerConfig config = configs.get(ID);
				if (config != null) {
					config.setStream(1);
					createPlayer(config, ID);
				}
			}
		}
	}

	/**
	 * Runs reConnection for every configured window; windows that still hold a view are skipped by
	 * it.
	 */
	public void reConnectionAll() {
		for (Integer i : configs.keySet()) {
			reConnection(i);
		}
	}

	/**
	 * Toggles recording depending on isRecording.
	 */
	public int actionRecord(int ID) {
		boolean isRecording = isRecording(ID);
		LogUtil.debugLog("DevicePlayer##actionRecord isRecording = "
				+ isRecording);
		if (isRecording) {
			boolean r = stopRecord(ID);
			LogUtil.debugLog("DevicePlayer##actionRecord stopRecord result = "
					+ r);
			if (r) {
				return STOP_RECORD;
			}
		} else {
			boolean r = startRecord(ID);
			LogUtil.debugLog("DevicePlayer##actionRecord startRecord result = "
					+ r);
			if (r) {
				return START_RECORD;
			}
		}
		return DEFAULT_RECORD;
	}

	@Override
	public boolean isRecording(int ID) {
		return recordings.containsKey(ID);
	}

	/**
	 * The ID is mapped through computePlayerId, so an ID that is not a window bit reads slot 1.
	 */
	public boolean isOpeningVoice(int ID) {
		LogUtil.debugLog("DevicePlayer##isOpeningVoice ID = %d , compute = %d,voice = %d",
				ID, computePlayerId(ID), voices[computePlayerId(ID) - 1]);
		return voices[computePlayerId(ID) - 1] == 1;
	}

	/**
	 * Closes voice on every window except saveID; closeVoice itself skips windows whose voice is
	 * not open.
	 */
	public void closeAllVoice(int saveID) {
		for (int id : mScreenList) {
			if (id == saveID)
				continue;
			closeVoice(id);
		}
	}

	/**
	 * Opens audio on a playing window after closing any other open one, so at most one voice slot
	 * holds 1. The flag is set when the task is queued, before the native call runs.
	 */
	@Override
	public boolean openVoice(final int ID) {
		if (isPlayings[computePlayerId(ID) - 1] == 1) {
			final PlayerConfig pc = configs.get(ID);
			if (pc != null) {
				for (int i = 0; i < voices.length; i++) {
					if (voices[i] == 1) {
						closeVoice(mScreenList[i]);
					}
				}
				LogUtil.debugLog( "deviceplayer##openVoice offserRunnable");
				String key;
				if (pc.isDirect()) {
					key = pc.getUrl();
				} else {
					key = pc.getDeviceId() + pc.getChannel();
				}
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {
					@Override
					public void workContent() {
						Map<String,Object> param = new HashMap<String,Object>(); 
						param.put("cmd", "cmd_play_live_audio");
						param.put("device_id", pc.getDeviceId());
						param.put("channel_id", pc.getChannel());
						param.put("stream_id", pc.getStream());
						if (pc.isLocalePlayer()) {
							param.put("dev_local_ip", pc.getLocaleDeviceIp());
							param.put("dev_local_port", pc.getLocaleDevicePost());
	
							NativeMediaPlayer.JniLocalOpenAudio(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(param));
						} else {
							NativeMediaPlayer.JniOpenAudio(computePlayerId(ID),
									JniRequestUtils.getRequestToJni(param));
	
							LogUtil.debugLog(
									"deviceplayer##openVoice thread cmd");
	
						}
					}
				});
				voices[computePlayerId(ID) - 1] = 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only when the window is playing and its voice flag is 1; the flag is cleared even when
	 * no config is found.
	 */
	@Override
	public boolean closeVoice(final int ID) {
		LogUtil.debugLog("deviceplayer##closeVoice");
		if (isPlayings[computePlayerId(ID) - 1] == 1
				&& voices[computePlayerId(ID) - 1] == 1) {
			final PlayerConfig config = configs.get(ID);
			if (config != null) {
				String key;
				if (config.isDirect()) {
					key = config.getUrl();
				} else {
					key = config.getDeviceId() + config.getChannel();
				}
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {
					@Override
					public void workContent() {
						Map<String,Object> params = new HashMap<String,Object>(); 

						params.put("cmd", "cmd_stop_live_audio");
						params.put("device_id", config.getDeviceId());
						params.put("channel_id", config.getChannel());
						params.put("stream_id", config.getStream()); 
						if (config.isLocalePlayer()) {
							params.put("dev_local_ip", config.getLocaleDeviceIp());
							params.put("dev_local_port", config.getLocaleDevicePost());
						}
						NativeMediaPlayer.JniCloseAudio(computePlayerId(ID), JniRequestUtils.getRequestToJni(params));
						LogUtil.debugLog("deviceplayer##closeVoice");
					}
				});
			}
			voices[computePlayerId(ID) - 1] = 0;
			return true;
		}
		return false;
	}

	/**
	 * Swaps a playing window to another stream; nothing happens when the stream is unchanged.
	 * Recording and voice are stopped first, then one exchange call closes the current stream and
	 * opens the new one. The handler gets message 0 on failure, or message 1 with the window ID
	 * and the new stream, which case 1 stores.
	 */
	public void changedStream(int ID, final int stream) {
		if (playerViews.containsKey(ID) && isPlayings[computePlayerId(ID) - 1] == 1) {
			LogUtil.debugLog("DevicePlayer##changedStream ID = %d, strream = %d",
					ID, stream);
			final PlayerConfig pc = configs.get(ID);
			if (pc != null && pc.getStream() != stream) {
				if (isRecording(ID)) {
					stopRecord(ID);
				}
				if (isOpeningVoice(ID)) {
					closeVoice(ID);
				}

				final int p = ID;
				String key;
				if (pc.isDirect()) {
					key = pc.getUrl();
				} else {
					key = pc.getDeviceId() + pc.getChannel();
				}
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

					@Override
					public void workContent() {
						Map<String,Object> jsonClose = new HashMap<String,Object>(); 
						jsonClose.put("cmd", "cmd_stop_live_video");
						jsonClose.put("device_id", pc.getDeviceId());
						jsonClose.put("channel_id", pc.getChannel());
						jsonClose.put("stream_id", pc.getStream());
						if (pc.isLocalePlayer()) {
							jsonClose.put("dev_local_ip", pc.getLocaleDeviceIp());
							jsonClose.put("dev_local_port", pc.getLocaleDevicePost());
						}
						
						Map<String,Object> jsonOpen = new HashMap<String,Object>(); 
						jsonOpen.put("cmd", "cmd_play_live_video");
						jsonOpen.put("device_id", pc.getDeviceId());
						jsonOpen.put("channel_id", pc.getChannel());
						jsonOpen.put("stream_id", stream);
						jsonOpen.put("dev_username", pc.getLocalName());
						jsonOpen.put("dev_passwd", pc.getLocalPwd());
						jsonClose.put("stream_id", pc.getStream()); 
						int ret = 0;
						if (pc.isLocalePlayer()) {
							jsonOpen.put("dev_local_ip", pc.getLocaleDeviceIp());
							jsonOpen.put("dev_local_port", pc.getLocaleDevicePost());
							ret = NativeMediaPlayer
									.JniLocalVideoStreamExchange(
											computePlayerId(p), JniRequestUtils.getRequestToJni(jsonClose), JniRequestUtils.getRequestToJni(jsonOpen));
						} else {
							ret = NativeMediaPlayer.JniVideoStreamExchange(
									computePlayerId(p), JniRequestUtils.getRequestToJni(jsonClose),JniRequestUtils.getRequestToJni(jsonOpen));
						}
						LogUtil.debugLog("DevicePlayer##changedStream change result = %d",
								ret);
						Message m = Message.obtain();
						m.arg1 = p;
						if (ret < 0) {
							m.what = 0;
						} else {
							m.what = 1;
							m.arg2 = stream;
						}
						handler.sendMessage(m);
					}
				});
			}
		}
	}

	/**
	 * Closes voice on every other window, then toggles this one. Returns CLOSE_VOICE_OK_MODE,
	 * OPEN_VOICE_OK_MODE, or DEFAULT_VOICE_MODE when neither call succeeds.
	 */
	public int voiceAction(int ID) {
		LogUtil.debugLog("deviceplayer##voiceAction ID = %d", ID);
		for (int id : mScreenList) {
			if (id == ID) {
				continue;
			} else if (voices[computePlayerId(id) - 1] == 1) {
				LogUtil.debugLog("deviceplayer##voiceAction close id = %d", id);
				closeVoice(id);
			}
		}
		if (voices[computePlayerId(ID) - 1] == 1) {
			if (closeVoice(ID)) {
				return CLOSE_VOICE_OK_MODE;
			}
		} else {
			if (openVoice(ID)) {
				return OPEN_VOICE_OK_MODE;
			}
		}
		return DEFAULT_VOICE_MODE;
	}

	/**
	 * Maps scaleType 0–5 with status 0 or 1 to a PTZ command number; for example, type 2 with
	 * status 1 gives 2, and any other combination sends nothing. Acts only for windows that have a
	 * view and are playing.
	 */
	@Override
	public void scale(int ID, int scaleType, int status) {
		if (playerViews.containsKey(ID) && isPlayings[computePlayerId(ID) - 1] == 1) {
			LogUtil.debugLog("DevicePlayer##scale ID = %d, scaleType = %d, status = %d",
					ID, scaleType, status);
			PlayerConfig config = configs.get(ID);
			if (config != null) {
				int cmd = -1;
				switch (scaleType) {
				case 0:
					if (status == 0) {
						cmd = 17;
					} else if (status == 1) {
						cmd = 18;
					}
					break;
				case 1:
					if (status == 0) {
						cmd = 19;
					} else if (status == 1) {
						cmd = 20;
					}
					break;
				case 2:
					if (status == 0) {
						cmd = 1;
					} else if (status == 1) {
						cmd = 2;
					}
					break;
				case 3:
					if (status == 0) {
						cmd = 3;
					} else if (status == 1) {
						cmd = 4;
					}
					break;
				case 4:
					if (status == 0) {
						cmd = 5;
					} else if (status == 1) {
						cmd = 6;
					}
					break;
				case 5:
					if (status == 0) {
						cmd = 7;
					} else if (status == 1) {
						cmd = 8;
					}
					break;
				default:
					break;
				}
				if (cmd != -1) {
					scaleCMD(cmd, ID);
				}
			}
		}
	}

	/**
	 * Sends cmd_ptz_control on the pool, addressed by device ID with the channel and the command
	 * in the request.
	 */
	private void scaleCMD(final int cmd, final int ID) {
		if (playerViews.containsKey(ID)) {
			final PlayerConfig config = configs.get(ID);
			if (config != null) {
				LogUtil.debugLog("DevicePlayer##scaleCMD cmd = %d, ID = %d",
						cmd, ID);
				String key;
				if (config.isDirect()) {
					key = config.getUrl();
				} else {
					key = config.getDeviceId() + config.getChannel();
				}
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

					@Override
					public void workContent() {
						Map<String,Object> params = new HashMap<String,Object>(); 
						params.put("cmd", "cmd_ptz_control");
						params.put("channel_id", config.getChannel());
						params.put("ptz_cmd", cmd);
						if (config.isLocalePlayer()) {
							params.put("dev_local_ip", config.getLocaleDeviceIp());
							params.put("dev_local_port", config.getLocaleDevicePost());
						}

						NativeMediaPlayer.JniPTZCmdControl(
								config.getDeviceId(), JniRequestUtils.getRequestToJni(params));
					}
				});
			}
		}
	}

	/**
	 * Toggles voice talk, with openTalkDeviceID recording the single window that has talk open. If
	 * ID is that window, talk is closed. Otherwise talk is opened there and the field is set to
	 * ID, or reset to -1 when the open was not queued.
	 */
	public int voiceTalkAction(int ID) {
		int r = DEFAULT_TALK_TAG;
		if (playerViews.containsKey(ID) && isPlayings[computePlayerId(ID) - 1] == 1) {
			PlayerConfig config = configs.get(ID);
			if (config != null) {
				if (openTalkDeviceID == ID) {
					r = closeTalk(ID);
					if (r == CLOSE_TALK_TAG) {
						openTalkDeviceID = -1;
					}
				} else {
					r = openTalk(ID);
					if (r == OPEN_TALK_TAG) {
						openTalkDeviceID = ID;
					} else {
						openTalkDeviceID = -1;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Closes talk on the recorded window, if there is one.
	 */
	public void closeTalk() {
		if (openTalkDeviceID != -1) {
			final int ID = openTalkDeviceID;
			closeTalk(ID);
		}
	}

	/**
	 * Returns OPEN_TALK_TAG as soon as the request is queued; the native return value is only
	 * logged.
	 */
	private int openTalk(final int ID) {
		if (playerViews.containsKey(ID) && isPlayings[computePlayerId(ID) - 1] == 1) {
			final PlayerConfig config = configs.get(ID);
			if (config != null) {
				openTalkDeviceID = ID;
				String key;
				if (config.isDirect()) {
					key = config.getUrl();
				} else {
					key = config.getDeviceId() + config.getChannel();
				}
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

					@Override
					public void workContent() {
						Map<String,Object> param = new HashMap<String,Object>(); 
						param.put("cmd", "cmd_start_voice_talk");
						param.put("device_id", config.getDeviceId());
						param.put("channel_id", config.getChannel());
						param.put("audioencodetype", EAudioEcodeType);
						param.put("samplerate", SampleRate);
						param.put("audiochannelnum", ChannelNum);
						param.put("audiobitwidth", BitWidth);
						param.put("stream_id", config.getStream()); 
						
						int ret = 0;
						LogUtil.debugLog("DevicePlayer##openTalk intent action down start "
								);
						if (config.isLocalePlayer()) {
							ret = NativeMediaPlayer.JniOpenLocalVoiceTalk(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(param));
						} else {
							ret = NativeMediaPlayer.JniOpenVoiceTalk(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(param));
						}
						LogUtil.debugLog("DevicePlayer##openTalk intent action down ret = "
										+ ret);
					}
				});
				return OPEN_TALK_TAG;
			}
		}
		return DEFAULT_TALK_TAG;
	}

	/**
	 * Resets openTalkDeviceID at once and queues cmd_stop_voice_talk; CLOSE_TALK_TAG means the
	 * request was queued.
	 */
	private int closeTalk(final int ID) {
		if (playerViews.containsKey(ID) && isPlayings[computePlayerId(ID) - 1] == 1) {
			final PlayerConfig config = configs.get(ID);
			if (config != null) {
				openTalkDeviceID = -1;
				String key;
				if (config.isDirect()) {
					key = config.getUrl();
				} else {
					key = config.getDeviceId() + config.getChannel();
				}
				playerThreadSingPool.offerRunnable(key, new WaitRunnable() {

					@Override
					public void workContent() {
						Map<String,Object> param = new HashMap<String,Object>(); 
						param.put("cmd", "cmd_stop_voice_talk");
						param.put("device_id", config.getDeviceId());
						param.put("channel_id", config.getChannel());
						param.put("stream_id", config.getStream()); 
						int ret = 0;
						LogUtil.debugLog("DevicePlayer##closeTalk intent action down start "
								);
						if (config.isLocalePlayer()) {
							ret = NativeMediaPlayer.JniCloseLocalVoiceTalk(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(param));
						} else {
							ret = NativeMediaPlayer.JniCloseVoiceTalk(
									computePlayerId(ID), JniRequestUtils.getRequestToJni(param));
						}
						LogUtil.debugLog("DevicePlayer##closeTalk intent action down ret = "
								+ ret);
					}
				});
				return CLOSE_TALK_TAG;
			}
		}
		return DEFAULT_TALK_TAG;
	}

	/**
	 * Runs closeAll first, then drops all views, configs, play flags and recordings and sets
	 * handler to null; handler stays null until setPreView(true) creates a new one.
	 */
	@Override
	public void clear() {
		closeAll();
		playerViews.clear();
		configs.clear();
		isPlayings = new int[16];
		recordings.clear();
		playerThreadSingPool.clear();
		handler = null;
	}

	/**
	 * Formats the current time as year-MM-DD!hh,mm,ss with zero padding. The month is shifted up
	 * from Calendar's 0-based value, and "!" separates date from time.
	 */
	public String getCurrentTime() {
		Calendar c = Calendar.getInstance();
		String time = c.get(Calendar.YEAR) + "-"
				+ formatTime(c.get(Calendar.MONTH) + 1) + "-"
				+ formatTime(c.get(Calendar.DAY_OF_MONTH)) + "!"
				+ formatTime(c.get(Calendar.HOUR_OF_DAY)) + ","
				+ formatTime(c.get(Calendar.MINUTE)) + ","
				+ formatTime(c.get(Calendar.SECOND));
		return time;
	}

	/**
	 * Pads values below 10 with a leading zero; for example, 7 gives 07 and 12 stays 12.
	 */
	private String formatTime(int t) {
		return t >= 10 ? t + "" : "0" + t;
	}

	/**
	 * Required by SurfaceHolder.Callback; none of the three callbacks acts on the surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Receives each status, reconnect, connection-type, stream-change and account-dialog Intent
	 * built in this class.
	 */
	public interface PlayStatusListener {
		public void action(Intent intent);
	}
	
	/**
	 * queryRecordTimeResult gets the converted segment list with the window ID; nowPlayTime gets
	 * each current-time update for a window.
	 */
	public interface PlaybackListener{
		public void queryRecordTimeResult(List<TVideoFile> times,int ID);
		public void nowPlayTime(int ID, Calendar mCalendar);
	}

}
