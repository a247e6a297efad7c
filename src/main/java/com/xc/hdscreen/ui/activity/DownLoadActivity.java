/*
 * Lists the video files in the external storage folder p2p/cloudvideo in a grid, newest first, and
 * lets the user pick and delete them. The title's right text toggles an edit mode that shows the
 * bottom bar and lets the adapter accept choices. The adapter reports selection counts through
 * chooseStatus, which keeps the select-all label and flag in step. Deleting removes the files at
 * once, then a worker thread waits half a second per file and posts a message to MyHandler.
 * MyHandler leaves edit mode and reloads the list through initData.
 */
package com.xc.hdscreen.ui.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.adapter.DownloadVideoAdapter;
import com.xc.hdscreen.ui.views.MyGridView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 下载的视频
 */

public class DownLoadActivity extends BaseActivity implements View.OnClickListener, DownloadVideoAdapter.ChooseStatusListener {


    private TitleView mDownloadTitle;   //标题
    private MyGridView mDownloadVideoGv;//下载视频网格视图
    private TextView mNoDownloadTip;  //无下载视频
    private TextView mSeleceAll;//全选
    private TextView mDeleteBtn;//删除
    private DownloadVideoAdapter downloadVideoAdapter;//自定义适配器
    private LinearLayout mDownloadBottom;//底部编辑栏
    private List<File> downloadFiles;
    /**
     * Records whether every item is chosen. It is written only in chooseStatus and read by the
     * select-all button to choose between selecting all and clearing.
     */
    private boolean isSelectAll = false;//是否全选
    /**
     * Holds what the next tap on the title's right text does: true enters edit mode, false leaves
     * it. It is passed to setCanChoose before being flipped, so the adapter gets true on entering
     * and false on leaving.
     */
    private boolean editing = true;//编辑  true 编辑 false 取消


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load);
        // initView must run first because it looks up the views that initData shows or hides and
        // creates the handler used after a delete.
        initView();
        initData();
    }

    private void initView() {

        mDownloadTitle = (TitleView) findViewById(R.id.download_title);
        mDownloadVideoGv = (MyGridView) findViewById(R.id.download_video_gv);
        mNoDownloadTip = (TextView) findViewById(R.id.no_download_tip);
        mSeleceAll = (TextView) findViewById(R.id.selece_all);
        mDeleteBtn = (TextView) findViewById(R.id.delete_btn);
        mDownloadBottom = (LinearLayout) findViewById(R.id.download_bottom);
        mDownloadTitle.setTitle(R.string.download);
        mDownloadTitle.setTitleRightText(R.string.edit);
        mDownloadTitle.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editing) {
                    mDownloadTitle.setTitleRightText(R.string.cancel);
                    mDownloadBottom.setVisibility(View.VISIBLE);
                    downloadVideoAdapter.setCanChoose(editing);
                    editing = false;
                } else {
                    mDownloadTitle.setTitleRightText(R.string.edit);
                    mDownloadBottom.setVisibility(View.GONE);
                    downloadVideoAdapter.setCanChoose(editing);
                    editing = true;
                }
            }
        });
        mDownloadTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mDeleteBtn.setOnClickListener(this);
        mSeleceAll.setOnClickListener(this);
        // Bound to the looper of the thread running onCreate, the main thread, so handleMessage
        // may change views.
        handler = new MyHandler(Looper.myLooper());

    }

    private MyHandler handler;

    private void initData() {
        // Rereads the folder on every call, so running initData again after a delete shows only
        // the files that remain.
        downloadFiles = FileUtil.getLinkedFiles(Environment.getExternalStorageDirectory() + "/p2p/cloudvideo/");
        LogUtil.e("DownloadActivity==downloadFiles", downloadFiles.size() + "");
        // With no files, the edit action is hidden and the empty tip replaces the grid.
        if (downloadFiles == null || downloadFiles.size() < 1) {
            mDownloadTitle.setRightTextVisibility(View.GONE);
            mNoDownloadTip.setVisibility(View.VISIBLE);
            mDownloadVideoGv.setVisibility(View.GONE);
        } else {
            Collections.sort(downloadFiles, new FileComparator());
            // The adapter is built and attached once; later reloads only hand it the new sorted
            // list.
            if (downloadVideoAdapter == null) {
                mDownloadVideoGv.setVisibility(View.VISIBLE);
                downloadVideoAdapter = new DownloadVideoAdapter(this, downloadFiles);
                downloadVideoAdapter.setChooseStatusListener(this);
                mNoDownloadTip.setVisibility(View.GONE);
                mDownloadTitle.setRightTextVisibility(View.VISIBLE);
                mDownloadVideoGv.setAdapter(downloadVideoAdapter);
            } else {
                downloadVideoAdapter.setDatas(downloadFiles);
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()
                ) {

            case R.id.delete_btn://删除
                final List<File> chooseList = downloadVideoAdapter.getChoose();
                if (chooseList != null && chooseList.size() != 0) {
                    // Only files still on disk are dropped from the backing list and deleted; the
                    // grid itself is refreshed later by initData.
                    for (File file : chooseList) {
                        //删除
                        if (file.exists()) {
                            downloadFiles.remove(file);
                            file.delete();
                        }
                    }
                    // The dialog covers a pause of 500 ms per chosen file before the reload
                    // message is posted, so 3 files give 1500 ms.
                    showProgressDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(chooseList.size() * 500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // sendMessage queues this on the main looper, so the reload and view
                            // changes in MyHandler run on the UI thread.
                            Message m = new Message();
                            m.what = 20180227;
                            handler.sendMessage(m);

                        }
                    }).start();

                } else {
                    ToastUtils.ToastMessage(this, getString(R.string.select_videos));
                }
                break;
            case R.id.selece_all://全选

                if (downloadVideoAdapter != null) {
                    // Only the label is switched here; isSelectAll is left for chooseStatus to
                    // set.
                    if (!isSelectAll) {
                        mSeleceAll.setText(R.string.select_null);
                        downloadVideoAdapter.chooseAll();
                    } else {
                        mSeleceAll.setText(R.string.select_all);
                        downloadVideoAdapter.removeAllChoose();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void chooseStatus(int chooseNum, int count) {
        // Equal counts mean everything is chosen, as with 4 of 4, so the button then offers
        // clearing. With no items, 0 of 0 also counts as all chosen.
        if (chooseNum == count) {
            mSeleceAll.setText(R.string.select_null);
            isSelectAll = true;
        } else {
            mSeleceAll.setText(R.string.select_all);
            isSelectAll = false;
        }
    }

    class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Matches the code posted by the delete worker thread in onClick.
                case 20180227:
                    dismissProgressDialog();
                    mDownloadTitle.setTitleRightText(R.string.edit);
                    mDownloadBottom.setVisibility(View.GONE);
                    // editing is set to false only so that setCanChoose receives false and
                    // switches choosing off. It is then reset to true so the next tap on the right
                    // text enters edit mode again, matching the Edit label set above.
                    editing = false;
                    downloadVideoAdapter.setCanChoose(editing);
                    editing = true;
                    initData();

                    break;
                default:

                    break;
            }

        }
    }

    class FileComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {
            // Newest first. Equal timestamps compare as equal.
            long l = lhs.lastModified(), r = rhs.lastModified();
            // For lhs 200 and rhs 100 the result is -1, so lhs sorts first. Comparing instead of
            // subtracting keeps large long differences from overflowing an int.
            return (l < r) ? 1 : ((l == r) ? 0 : -1);
        }

    }
}
