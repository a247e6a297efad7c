/*
 * Lists downloaded video files with a name and time parsed from each file name, and a thumbnail
 * taken from the video on a worker thread. In selection mode, taps toggle files in mChooseList,
 * and every change reports the selected and total counts to the optional listener. Outside
 * selection mode, a tap hands the video to another app through an ACTION_VIEW intent. chooseAll,
 * removeAllChoose and setCanChoose(false) change the selection in bulk and refresh the list.
 */
package com.xc.hdscreen.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ThreadPoolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadVideoAdapter extends BaseAdapter {

    private Context mContext;
    private List<File> dataFiles;
    private MediaMetadataRetriever mmr;
    /**
     * When false, rows show no selection marks and taps play the video.
     */
    private boolean mCanChoose = false;
    /**
     * Selected files, compared with File.equals, which compares paths. getChoose returns this same
     * live list.
     */
    private List<File> mChooseList = new ArrayList<>();

    private ChooseStatusListener listener;

    public void setChooseStatusListener(ChooseStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Leaving selection mode clears every selection and reports zero selected to the listener.
     */
    public void setCanChoose(boolean bool) {
        this.mCanChoose = bool;
        if (!mCanChoose) {
            removeAllChoose();
        }
    }

    /**
     * Only the file list is swapped. Existing selections stay in mChooseList and are matched by
     * path on later binds.
     */
    public void setDatas(List<File> changedFiles) {
        dataFiles = changedFiles;
        notifyDataSetChanged();
    }

    public DownloadVideoAdapter(Context context, List<File> dataFiles) {
        this.mContext = context;
        this.dataFiles = dataFiles;
    }

    public interface ChooseStatusListener {
        void chooseStatus(int choosedNum, int totalNum);
    }

    /**
     * Replaces the selection with every current file, so the listener then gets equal selected and
     * total counts.
     */
    public void chooseAll() {
        mChooseList.clear();
        mChooseList.addAll(dataFiles);
        dateChanged();
    }


    /**
     * Refreshes the rows, then reports the counts. It reads dataFiles.size(), so it assumes the
     * file list is set.
     */
    private void dateChanged() {
        this.notifyDataSetChanged();
        if (listener != null) {
            listener.chooseStatus(mChooseList.size(), dataFiles.size());
        }
    }

    public List<File> getChoose() {
        return mChooseList;
    }

    public void removeAllChoose() {
        mChooseList.clear();
        dateChanged();
    }

    @Override
    public int getCount() {
        return dataFiles == null ? 0 : dataFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return dataFiles.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (null == view) {
            viewHolder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_image_and_video, null);
            viewHolder.filevideoLl = (LinearLayout) view.findViewById(R.id.video_ll);
            viewHolder.fileImage = (ImageView) view.findViewById(R.id.grid_image);
            viewHolder.filePlay = (ImageView) view.findViewById(R.id.play_img);
            viewHolder.fileSelectImg = (ImageView) view.findViewById(R.id.select_img);
            viewHolder.fileName = (TextView) view.findViewById(R.id.image_name);
            viewHolder.fileTime = (TextView) view.findViewById(R.id.media_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final ViewHolder finalViewHolder = viewHolder;

        viewHolder.filevideoLl.setTag(position);
        viewHolder.filePlay.setVisibility(View.VISIBLE);
        // For a name like "A1#123.mp4", the row shows "A1", and "123" (the part between "#" and
        // the first ".") goes to FileUtil.timedate.
        viewHolder.fileName.setText(dataFiles.get(position).getName().split("#")[0]);
        viewHolder.fileTime.setText(FileUtil.timedate(dataFiles.get(position).getName().split("#")[1].split("[.]")[0]));

        // Thumbnails are extracted on a worker thread for every bind, including rebinds. A late
        // result is only shown if the holder still displays the same file.
        // The path is read at bind time, so a later list replacement does not affect the task.
        final String path = dataFiles.get(position).getPath();
        viewHolder.fileImage.setTag(path);
        // The task captures only the path, not the position, so it keeps extracting the same file
        // even if the list changes.
        ThreadPoolUtils.newCachedThreadPool(5).execute(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                // Takes the sync frame closest to time 0 as the thumbnail.
                final Bitmap bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // 显示图片
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(finalViewHolder.fileImage.getTag())) {
                            finalViewHolder.fileImage.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });

        // A selected file gets a tinted thumbnail and a visible check image. Every other case
        // clears both, since the row may be recycled from a selected one.
        if (mCanChoose) {
            if (isChoosed(dataFiles.get(position))) {
                viewHolder.fileImage.setColorFilter(ContextCompat.getColor(mContext, R.color.group_selector));
                viewHolder.fileSelectImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.fileSelectImg.setVisibility(View.GONE);
                viewHolder.fileImage.clearColorFilter();
            }
        } else {
            viewHolder.fileSelectImg.setVisibility(View.GONE);
            viewHolder.fileImage.clearColorFilter();
        }

        viewHolder.filevideoLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int p = (int) view.getTag();
                if (mCanChoose) {
                    // Toggles the tapped file in the selection, reports the new counts, then
                    // redraws so the tint and check image follow.
                    if (isChoosed(dataFiles.get(p))) {
                        mChooseList.remove(dataFiles.get(p));
                    } else {
                        mChooseList.add(dataFiles.get(p));
                    }
                    LogUtil.e("mChooseList", mChooseList.size() + "====" + dataFiles.size());
                    if (listener != null) {
                        listener.chooseStatus(mChooseList.size(), dataFiles.size());
                    }
                    notifyDataSetChanged();
                } else {
                    playVideo(p);
                }
            }
        });

        return view;
    }

    public void playVideo(int p) {
        // The path is rebuilt from the file name under /p2p/cloudvideo/ rather than taken from the
        // File. For example, "A1#123.mp4" opens <external storage>/p2p/cloudvideo/A1#123.mp4.
        String path = dataFiles.get(p).getName();
        String videoPath = Environment.getExternalStorageDirectory().getPath() + "/p2p/cloudvideo/" + path;
        LogUtil.e("ImageActivity", videoPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(videoPath)), "video/mp4");
        // NEW_TASK allows the viewer to be started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private boolean isChoosed(File file) {
        return mChooseList.contains(file);
    }

    private class ViewHolder {
        LinearLayout filevideoLl;
        ImageView fileImage;
        TextView fileName;
        ImageView fileSelectImg;
        TextView fileTime;
        ImageView filePlay;
    }
}
