/*
 * Binds a list of cloud video records to rows that show the device id and the formatted creation
 * time. Tapping a row opens the cloud video player for that record. Tapping the download icon
 * saves the record's video URL under /p2p/cloudvideo/ on external storage. All rows share one
 * progress popup, created on the first download that needs it and reused afterwards; it is shown
 * on the first progress callback and dismissed on success, failure or cancel. The fileName field
 * holds the file of the latest download click and is read again by deleteVideoFile. Download
 * callbacks cast the context to Activity to reach the UI thread, so the adapter must be built with
 * an Activity.
 */
package com.xc.hdscreen.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.CloudVideoBean;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.ui.activity.CloudVideoPlayActivity;
import com.xc.hdscreen.ui.dialog.DownLoadPopupWindow;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.DownloadUtil;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.List;

public class CloudVideoAdapter extends BaseAdapter {
    private Context context;
    private List<CloudVideoBean> datas;
    /**
     * Public field, null until the first download click that passes the already-downloaded check.
     * It is then reused for every later download from any row.
     */
    public DownLoadPopupWindow mDownLoadPopupWindow;
    private TitleView mTitleView;
    /**
     * File name for the most recent download click, in the form deviceId#createTime.mp4. Each
     * click overwrites it, and the cancel path reads it through deleteVideoFile.
     */
    private String fileName;

    /**
     * The context is cast to Activity when a download starts, so anything else fails only once a
     * download icon is tapped.
     */
    public CloudVideoAdapter(Context context, List<CloudVideoBean> datas, TitleView mTitleView) {
        this.context = context;
        this.datas = datas;
        this.mTitleView = mTitleView;
        LogUtil.e("CloudVideoAdapter==datas", String.valueOf(datas));
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the CloudVideoBean at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates and looks up the child views only for a new row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_cloud_video, null);
            holder.videoItem = (LinearLayout) convertView.findViewById(R.id.video_item);
            holder.videoBg = (ImageView) convertView.findViewById(R.id.video_bg);
            holder.videoPlay = (ImageView) convertView.findViewById(R.id.play_bt);
            holder.deviceId = (TextView) convertView.findViewById(R.id.device_id);
            holder.videoTime = (TextView) convertView.findViewById(R.id.video_time);
            holder.downloadVideo = (ImageView) convertView.findViewById(R.id.download_video_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Click handlers read the position from these tags when the click happens, so every bind
        // must refresh them for the recycled row.
        holder.videoBg.setTag(position);
        holder.videoItem.setTag(position);
        holder.downloadVideo.setTag(position);
        holder.deviceId.setText(datas.get(position).getDevice_id());
        LogUtil.e("CloudVideoAdapter===getCreateTime", datas.get(position).getCreate_time());
        LogUtil.e("CloudVideoAdapter===getCreate_time", FileUtil.timedate(datas.get(position).getCreate_time()));
        holder.videoTime.setText(FileUtil.timedate(datas.get(position).getCreate_time()));
        // Same holder as above, held in a final local so the anonymous listeners below can capture
        // it.
        final ViewHolder finalViewHolder = holder;
        holder.videoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = (Integer) v.getTag();
                EqupInfo equInfo = new EqupInfo();
                equInfo.setEqupId(datas.get(p).getDevice_id());
                LogUtil.e("holderdeviceImggetPath==datas.get(p)", "" + datas.get(p).getVideo_url());
                equInfo.setDeviceConnectServer(datas.get(p).getVideo_url());
                equInfo.setDirect(true);
                equInfo.setRemotePlay(true);

                // Opens the player with the record at the tapped position, looked up again from
                // datas when the click happens.
                CloudVideoPlayActivity.startCouldVideoPlayActivity(context, datas.get(p));
            }
        });

        holder.downloadVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon stays disabled while the click is handled. It is enabled again on an
                // empty URL, on an existing file, on cancel, and in each download callback.
                finalViewHolder.downloadVideo.setEnabled(false);
                final int p = (int) view.getTag();
                final String url = datas.get(p).getVideo_url();
                if (TextUtils.isEmpty(url)) {
                    finalViewHolder.downloadVideo.setEnabled(true);
                } else {
                    // For example, device "A1" with create time "123" gives "A1#123.mp4".
                    // DownloadVideoAdapter splits names on "#" and "." to recover these two parts.
                    fileName = datas.get(p).getDevice_id()+"#" +datas.get(p).getCreate_time() + ".mp4";
                    // If a file with this name already exists in the download folder, the user
                    // gets a toast and nothing is downloaded.
                    if (FileUtil.checkLinkedFiles(Environment.getExternalStorageDirectory() + "/p2p/cloudvideo/", fileName)) {
                        ToastUtils.ToastMessage(context, context.getString(R.string.video_was_downloaded));
                        finalViewHolder.downloadVideo.setEnabled(true);
                        return;
                    }
                    if (mDownLoadPopupWindow == null) {
                        mDownLoadPopupWindow = new DownLoadPopupWindow((Activity) context);
                    }
                    // The popup title is the formatted creation time of the record being
                    // downloaded.
                    mDownLoadPopupWindow.setfileTitle(FileUtil.timedate(datas.get(p).getCreate_time()));
                    // Cancel enables the icon again, then cancels and deletes through the fileName
                    // field, that is, the latest click's file.
                    mDownLoadPopupWindow.setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finalViewHolder.downloadVideo.setEnabled(true);
                            deleteVideoFile();
                        }
                    });
                    // Captures this click's file name, because the fileName field may be
                    // overwritten by a later click before this download fails.
                    final String name = fileName;
                    DownloadUtil.initDownloadUtil().download(url, fileName, "/p2p/cloudvideo/", new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalViewHolder.downloadVideo.setEnabled(true);
                                    mDownLoadPopupWindow.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onDownloading(final int progress, final long sum, final long total) {
                            // 下载进度监听
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalViewHolder.downloadVideo.setEnabled(true);
                                    // The popup only appears once progress is reported, not when
                                    // the icon is tapped. It is centred over the title view.
                                    if (mDownLoadPopupWindow != null && !mDownLoadPopupWindow.isShowing()) {
                                        mDownLoadPopupWindow.showAtLocation(mTitleView, Gravity.CENTER, 0, 0);
                                    }
                                    mDownLoadPopupWindow.setProgressBar(progress);
                                    // Byte counts become readable sizes, for example 1572864 bytes
                                    // shows as about "1.50 MB", depending on locale and platform
                                    // version.
                                    String mSum = Formatter.formatFileSize(context, sum);
                                    String mTotal = Formatter.formatFileSize(context, total);
                                    mDownLoadPopupWindow.setfileLengthText(mSum, mTotal);
                                }
                            });
                        }

                        @Override
                        public void onDownloadFailed(final boolean showToast) {
                            // 下载异常
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalViewHolder.downloadVideo.setEnabled(true);
                                    // Only failures flagged with showToast cancel the transfer and
                                    // delete its partial file. Other failures just close the popup.
                                    if (showToast) {
                                        Toast.makeText(context, context.getString(R.string.system_error), Toast.LENGTH_SHORT).show();
                                        DownloadUtil.initDownloadUtil().cancelDownloadFile(name);
                                    }
                                    mDownLoadPopupWindow.dismiss();
                                }
                            });
                        }
                    });
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        LinearLayout videoItem;
        ImageView videoBg;
        ImageView videoPlay;
        TextView deviceId;
        TextView videoTime;
        ImageView downloadVideo;
    }

    /**
     * Cancels the download of the most recent file name and deletes its partial file.
     */
    public void deleteVideoFile() {
        // Dismisses the shared popup after cancelling, so the cancel button also closes it.
        DownloadUtil.initDownloadUtil().cancelDownloadFile(fileName);
        mDownLoadPopupWindow.dismiss();
    }

}
