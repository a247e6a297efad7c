/*
 * Plays one cloud recording, passed as a CloudVideoBean extra, in a VideoView and lets the user
 * download it to external storage. startCouldVideoPlayActivity packs the bean into the intent.
 * onCreate finishes at once when it is missing; otherwise it wires the title buttons and streams
 * the bean's video URL. The download button checks for an existing file, then hands the URL to
 * DownloadUtil, whose callbacks show, update and close a DownLoadPopupWindow on the UI thread.
 * fileName and the popup are shared by that button, deleteVideoFile, both back handlers and the
 * completion listener, which keeps the screen open while the popup is showing.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.CloudVideoBean;
import com.xc.hdscreen.ui.dialog.DownLoadPopupWindow;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.DensityUtils;
import com.xc.hdscreen.utils.DownloadUtil;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.ToastUtils;

public class CloudVideoPlayActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {
    private VideoView videoView;
    private RelativeLayout videoRl;
    private CloudVideoBean mCouldVideoBean;
    private Context context;
    /**
     * Created on the first download tap and reused; null means no download has been started.
     */
    private DownLoadPopupWindow mDownLoadPopupWindow;
    /**
     * File name of the current download, set on each download tap; deleteVideoFile cancels by this
     * name.
     */
    private String  fileName;



    public static void startCouldVideoPlayActivity(Context ctx, CloudVideoBean cloudVideoBean) {
        // A null context does nothing.
        if (ctx != null) {
            Intent intent = new Intent(ctx, CloudVideoPlayActivity.class);
            intent.putExtra("cloudVideoBean", cloudVideoBean);
            ctx.startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_could_video_play);
        context = this;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("cloudVideoBean")) {
            mCouldVideoBean = (CloudVideoBean) intent.getSerializableExtra("cloudVideoBean");
        }
        // Without a bean there is nothing to play, so no views are wired.
        if (mCouldVideoBean == null  ) {
            finish();
            return;
        }else {
            initView();
            initData();

        }

    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.mp4_play_title);
        titleView.setTitle(mCouldVideoBean.getDevice_id());
        titleView.setRightImg(R.drawable.download);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoRl = (RelativeLayout) findViewById(R.id.video_rl);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unfinished download is cancelled before the screen closes.
                if (mDownLoadPopupWindow != null && mDownLoadPopupWindow.isShowing()) {
                    deleteVideoFile();
                }
                finish();
            }
        });

        titleView.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String url = mCouldVideoBean.getVideo_url();
                if (TextUtils.isEmpty(url)){
                    return;
                }
                // Device id and create time, joined by '#', name the file, so a recording always
                // maps to the same name and the check below can find an earlier download.
                fileName = mCouldVideoBean.getDevice_id() + "#"+ mCouldVideoBean.getCreate_time() + ".mp4";
                if (FileUtil.checkLinkedFiles(Environment.getExternalStorageDirectory()+ "/p2p/cloudvideo/", fileName)){
                    ToastUtils.ToastMessage(context, context.getString(R.string.video_was_downloaded));
                    return;
                }
                // One popup serves every download on this screen.
                if (mDownLoadPopupWindow == null){
                    mDownLoadPopupWindow = new DownLoadPopupWindow(CloudVideoPlayActivity.this);
                }
                String time = FileUtil.timedate(mCouldVideoBean.getCreate_time());
                mDownLoadPopupWindow.setfileTitle(time);
                mDownLoadPopupWindow.setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteVideoFile();
                    }
                });
                // Each callback below does its view work through runOnUiThread before touching the
                // popup.
                DownloadUtil.initDownloadUtil().download(url, fileName, "/p2p/cloudvideo/", new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDownLoadPopupWindow.dismiss();
                            }
                        });

                    }
                    @Override
                    public void onDownloading(final int progress ,final long sum ,final long total) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The popup appears on the first progress report, centred over the
                                // video, not when the button is tapped.
                                if (mDownLoadPopupWindow != null && !mDownLoadPopupWindow.isShowing()) {
                                    mDownLoadPopupWindow.showAtLocation(videoView, Gravity.CENTER, 0, 0);
                                }
                                mDownLoadPopupWindow.setProgressBar(progress);
                                // Byte counts become readable size strings for the done-of-total
                                // text.
                                String mSum = Formatter.formatFileSize(context, sum);
                                String mTotal = Formatter.formatFileSize(context, total);
                                mDownLoadPopupWindow.setfileLengthText(mSum, mTotal);
                            }
                        });

                    }
                    @Override
                    public void onDownloadFailed(final boolean showToast) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The unfinished file is cancelled only when showToast is set; the
                                // popup closes in both cases.
                                if (showToast) {
                                    Toast.makeText(context, context.getString(R.string.system_error), Toast.LENGTH_SHORT).show();
                                    DownloadUtil.initDownloadUtil().cancelDownloadFile(fileName);
                                }
                                mDownLoadPopupWindow.dismiss();
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * 删除已下载未完成视频文件
     */
    private void deleteVideoFile() {
        // Callers reach this only through the popup's own cancel button or after checking that the
        // popup is showing, so the popup is non-null here.
        DownloadUtil.initDownloadUtil().cancelDownloadFile(fileName);
        mDownLoadPopupWindow.dismiss();

    }

    private void initData() {

        showProgressDialog();
        final String videoUrl2 = mCouldVideoBean.getVideo_url();

        // A null url is treated as an empty one; playback failures reach onError, which only
        // hides the progress dialog.
        Uri uri = Uri.parse(videoUrl2 == null ? "" : videoUrl2);
        MediaController mediaController = new MediaController(this);   //videoView与mediaController建立关联
        videoView.setMediaController(mediaController);
        // onPrepared closes the progress dialog opened above.
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                dismissProgressDialog();
                // Returning false reports the error as not handled, so VideoView's own error
                // handling still runs.
                return false;
            }
        });
        // VideoView holds a start request until the source is prepared, so start can follow
        // setVideoURI directly.
        videoView.setVideoURI(uri);
        videoView.start();

    }

    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Leaves the screen when playback ends, but stays while a download popup is showing.
            if (mDownLoadPopupWindow ==null || !mDownLoadPopupWindow.isShowing()){
                finish();
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape makes the video and its container fill the screen and hides the status bar;
        // portrait gives them a 240 dp strip and shows the bar again.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setVideoScreenSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            setVideoScreenSize(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 240));
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @Override
    public void onPrepared( MediaPlayer mediaPlayer ) {
        dismissProgressDialog();
    }

    private void setVideoScreenSize( int width, int height ) {
        // The same size goes to the VideoView and its RelativeLayout container so both change
        // together; setLayoutParams is what triggers the new layout.
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams(); //取控件当前的布局参数
        layoutParams.width = width;
        layoutParams.height = height;
        videoView.setLayoutParams(layoutParams); //使设置好的布局参数应用到控件
        ViewGroup.LayoutParams videoLayoutLayoutParams = videoRl.getLayoutParams(); //取控件当前的布局参数
        videoLayoutLayoutParams.width = width;
        videoLayoutLayoutParams.height = height;
        videoRl.setLayoutParams(videoLayoutLayoutParams); //使设置好的布局参数应用到控件
    }
    @Override
    public void onBackPressed() {
        // Back cancels a running download and keeps the screen open; a second Back then leaves.
        if (mDownLoadPopupWindow !=null && mDownLoadPopupWindow.isShowing()){
            deleteVideoFile();
        }else {
            super.onBackPressed();
        }
    }

}
