/*
 * Tracks a file download, shows its progress as a notification and reports the outcome by
 * broadcast. The constructor registers a receiver for a private cancel action, and tapping the
 * notification fires that action. The receiver then cancels httpClient, deletes the partial file
 * named by dir and fileName, and unregisters. NotificationFileCallback builds the notification on
 * its first progress callback and updates it on each later one. On error or response it broadcasts
 * 601 or 0 with the caller's action through Action.actionBroadcast and unregisters the receiver.
 * For one specific action it also launches the APK installer.
 */
package com.xc.hdscreen.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

public class DownloadHelp {
	/**
	 * This action string is shared by the registered IntentFilter, the notification's
	 * PendingIntent and the receiver's check, so all three must match.
	 */
	private static final String cancleListener = "downloadhelp.cancledownload";
	public HTTPClient httpClient;
	private Context ctx;
	private DownloadCancleListener cancleListenerReceiver;
	private String dir;
	private String fileName;

	public DownloadHelp(Context ctx) {
		this.ctx = ctx;
		// 注册
		IntentFilter filter = new IntentFilter(cancleListener);
		cancleListenerReceiver = new DownloadCancleListener();

		// With a null context no receiver is registered, and unregister later skips the context as
		// well.
		if (ctx != null) {
			ctx.registerReceiver(cancleListenerReceiver, filter);
		}
	}

	/**
	 * 关闭客户端，并删除该文件
	 */
	public void closeDownloadClient(Context con) {
		// Nothing happens unless httpClient has been set. The file is deleted only when
		// downloadFile has recorded both dir and fileName.
		if (httpClient != null) {
			httpClient.cancelHTTP();
			Toast.makeText(con, R.string.down_fail, Toast.LENGTH_SHORT).show();
			if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName))
				return;
			File f = new File(dir, fileName);
			if (f != null && f.exists())
				f.delete();
		}
	}

	/**
	 * Records dir and fileName so that closeDownloadClient can find the partial file; the url is
	 * logged.
	 */
	public void downloadFile(String url, String dir, String fileName,
			String action, int n) {
		LogUtil.debugLog("DownloadHelp##downloadFile url = " + url);
		this.dir = dir;
		this.fileName = fileName;
	}
	
	/**
	 * 取消广播接收者
	 */
	private void unregister() {
		// Unregistering twice would throw, so the receiver is cleared after the first call.
		if (ctx != null && cancleListenerReceiver != null) {
			ctx.unregisterReceiver(cancleListenerReceiver);
			cancleListenerReceiver = null;
		}
	}

	/**
	 * Download callback bound to one notification id. Its own ctx field is separate from the outer
	 * context that registered the receiver.
	 */
	class NotificationFileCallback extends FileCallBack {
		private static final String androidUpgradeFileName = "androidUpgradeFile.apk";
		private NotificationCompat.Builder builder;
		private NotificationManagerCompat notificationManagerCompat;
		private int fileLength = 0;
		private final int id;
		private final String action;
		private final Context ctx;
		private String fileName;
		private final String dir;

		public NotificationFileCallback(String dir, String fileName,
				String action, Context ctx, int id) {
			super(dir, fileName);
			this.dir = dir;
			this.id = id;
			this.action = action;
			this.ctx = ctx;
			this.fileName = fileName;
		}

		@Override
		public void inProgress(float progress, long total, int requestId) {
			// 首次回调时创建通知
			if (builder == null) {
				Toast.makeText(ctx, R.string.downloading, Toast.LENGTH_SHORT).show();
				Intent i = new Intent(cancleListener);
				// Tapping the notification broadcasts the cancel action, which
				// DownloadCancleListener turns into a cancel.
				PendingIntent p = PendingIntent.getBroadcast(ctx, 0, i, 0);
				notificationManagerCompat = NotificationManagerCompat.from(ctx);
				builder = new NotificationCompat.Builder(ctx);
				builder.setContentTitle(fileName)
						.setContentText(fileName + " " + ctx.getString(R.string.downloading))
						.setSmallIcon(R.drawable.logo).setAutoCancel(true)
						.setOngoing(true).setContentIntent(p);
				LogUtil.debugLog("downloadhelp#callback inprogress start");
			}
			// progress is a fraction of 100; for 0.473 this gives (int) 47.3 = 47, because the
			// cast truncates toward zero.
			int percent = (int) (100.0F * progress);
			LogUtil.debugLog("downloadhelp#callback inprogress arg0 * 100 = " + percent);
			builder.setProgress(100, percent, false);
			notificationManagerCompat.notify(id, builder.build());
		}

		@Override
		public void onError(Call call, Exception e, int requestId) {
			LogUtil.debugLog("downloadhelp#callback onerror = " + e.getMessage());
			if (ctx != null) {
				// 601 is the failure code, the same value onResponse sends when the file is
				// missing.
				Action.actionBroadcast(ctx, 601, action);
			}
			// If no progress callback ever arrived, no notification exists, so only the broadcast
			// and unregister take place.
			if (builder != null) {
				builder.setProgress(0, 0, false).setContentText(ctx.getString(R.string.down_fail));
				notificationManagerCompat.notify(id, builder.build());
				// The final text is posted and then the notification is removed immediately.
				notificationManagerCompat.cancel(id);
			}
			unregister();
		}

		@Override
		public void onResponse(File file, int requestId) {
			unregister();
			int result;
			// Result 0 means the file is on disk; a null or missing file is reported as 601.
			if (file != null && file.exists()) {
				result = 0;
			} else {
				result = 601;
			}
			if (ctx != null) {
				Action.actionBroadcast(ctx, result, action);
			}
			if (builder != null) {
				Toast.makeText(ctx, R.string.down_ok, Toast.LENGTH_SHORT).show();
				builder.setProgress(0, 0, false).setContentText(ctx.getString(R.string.down_ok));
				notificationManagerCompat.notify(id, builder.build());
				notificationManagerCompat.cancel(id);
			}
			// Only this action leads to installing the download as an APK, and installAPK checks
			// again that dir/fileName exists.
			if (action.equals("com.longse.freeip.getapkurlAction")) {
				installAPK();
			}
		}

		private void installAPK() {
			File f = new File(dir, fileName);
			if (f.exists()) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// A file Uri with the package-archive MIME type opens the system installer.
				// FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an Activity.
				i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			}
		}
	}

	class DownloadCancleListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Cancels the client and removes the partial file, then unregisters, so a repeated
			// cancel broadcast is no longer delivered.
			if (action != null && action.equals(cancleListener)) {
				closeDownloadClient(context);
				unregister();
			}
		}
	}
}
