/*
 * Lists snapshot images and video thumbnails stored on the device and lets the user select and
 * delete them. On each resume the adapter is cleared and ImageScanner runs. Its callback keeps
 * only entries whose JPEG exists under p2p/image on external storage, sorts them with
 * ImageLatestSortComprator, drops duplicate video thumbnails and passes the list to updataView.
 * updataView builds a fresh AlbumListAdapter, fills it on a worker thread and lets MyHandler
 * redraw on the UI looper. Deleting removes each chosen JPEG with its matching .mp4 and .h264
 * files and its DAO row; a delayed handler message then leaves edit mode and rescans.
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
import com.xc.hdscreen.bean.GridItem;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.image.ImageLatestSortComprator;
import com.xc.hdscreen.image.ImageScanner;
import com.xc.hdscreen.ui.adapter.AlbumListAdapter;
import com.xc.hdscreen.ui.views.DynamicListView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also acts as the adapter's ChooseStatusListener, so the select-all label and isSelectAll follow
 * the selection count that the adapter reports.
 */
public class ImageActivity extends BaseActivity implements View.OnClickListener,
        AlbumListAdapter.ChooseStatusListener {

    private TitleView imageTitle;

    private DynamicListView albumLv;

    private AlbumListAdapter mListAdapter;

    private TextView seleceAll;

    private TextView deleteBtn;

    private LinearLayout imageBottomLl;

    private LinearLayout noImgAndVideo;

    /**
     * Created once in initView and reused by every rescan, both from onResume and after a delete.
     */
    private ImageScanner mScanner;

    /**
     * Cleared and refilled on each scan, then handed to the adapter's setData by updataView.
     */
    private List<GridItem> imageAndVideoList;

    private DAO dao;

    private MyHandler handler;

    /**
     * Handles messages on the looper given to it; initView passes the looper of the thread running
     * onCreate, so both cases change views on the UI thread.
     */
    class MyHandler extends Handler {
        private MyHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by updataView's worker thread once setData returns; it ends the progress
                // dialog that updataView opened and redraws the list.
                case 201782:
                    dismissProgressDialog();
                    mListAdapter.notifyDataSetChanged();
                    break;
                // Sent by deleteImage after its short sleep. It empties the consumed paths, leaves
                // edit mode and rescans; the rescan builds a new adapter whenever items remain.
                case 2019:
                    selected.clear();
                    imageTitle.setTitleRightText(R.string.edit);
                    imageBottomLl.setVisibility(View.GONE);
                    isCanEditorImg = false;
                    scanImageCallBack();

                    break;
            }
        }
    }


    private boolean isCanEditorImg = false;

    private boolean isSelectAll = false;

    /**
     * Only a loop flag for the thumbnail duplicate check in scanImageCallBack; it is reset before
     * each thumbnail is checked.
     */
    private boolean hasSameVideo = false;

    /**
     * Paths queued for deleteImage; filled by the delete click and emptied only when message 2019
     * arrives.
     */
    private List<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        initView();
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so files added or removed elsewhere appear. On the
        // first resume mMListAdapter is still null because only updataView creates it.
        super.onResume();
        if (mListAdapter != null) {
            mListAdapter.clear();
        }

        scanImageCallBack();
    }


    private void initView() {
        imageTitle = (TitleView) findViewById(R.id.image_title);
        albumLv = (DynamicListView) findViewById(R.id.album_lv);
        seleceAll = (TextView) findViewById(R.id.selece_all);
        deleteBtn = (TextView) findViewById(R.id.delete_btn);
        imageBottomLl = (LinearLayout) findViewById(R.id.image_bottom_ll);
        noImgAndVideo = (LinearLayout) findViewById(R.id.no_img_and_video);
        seleceAll.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        imageTitle.setTitle(R.string.img_manager);
        imageTitle.setTitleRightText(R.string.edit);
        imageTitle
                .setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        imageTitle
                .setRightTextOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles edit mode. Leaving it restores the edit label and hides the
                        // select/delete bar; entering it shows cancel and the bar. Both branches
                        // flip isCanEditorImg and pass it to the adapter. updataView hides this
                        // text when there are no items.
                        if (isCanEditorImg) {
                            imageTitle.setTitleRightText(R.string.edit);
                            imageBottomLl.setVisibility(View.GONE);
                            isCanEditorImg = isCanEditorImg ? false : true;
                            mListAdapter.setCanChoose(isCanEditorImg);

                        } else {
                            imageTitle.setTitleRightText(R.string.cancel);
                            imageBottomLl.setVisibility(View.VISIBLE);
                            isCanEditorImg = isCanEditorImg ? false : true;
                            mListAdapter.setCanChoose(isCanEditorImg);
                        }
                    }
                });


        dao = new DAO(this);
        // For an activity, onCreate runs on the main thread, so this is the main looper.
        handler = new MyHandler(Looper.myLooper());
        imageAndVideoList = new ArrayList<>();
        mScanner = new ImageScanner(this, "all", "default");
    }


    /**
     * 扫描图片回调
     */
    private void scanImageCallBack() {
        // The callback receives the scanned ImageInfo list and rebuilds imageAndVideoList from it.
        mScanner.scanImages(new ImageScanner.ScanCompleteCallBack() {
            @Override
            public void scanComplete(List<ImageInfo> arrayList) {
                imageAndVideoList.clear();
                System.out.println("111111111111111111111111111::" + arrayList.size());
                Collections.sort(arrayList, new ImageLatestSortComprator());
                if (arrayList.size() > 0) {
                    for (int i = 0; i < arrayList.size(); i++) {
                        // The JPEG path comes from getTime alone: time T gives <external
                        // storage>/p2p/image/T.jpeg. An entry without that file is skipped.
                        String path = Environment.getExternalStorageDirectory().getPath() + "/p2p/image/" + arrayList.get(i).getTime() + ".jpeg";
                        File f = new File(path);
                        if (f != null && f.isFile() && f.exists()) {
                            StringCache.getInstance().saveBusinessDate(path, false);
                            // getTime is split on '!'. The part after it, with commas turned into
                            // colons, is the detail time; the part before it is split on '_' and
                            // its second field is used. For A_B!C,D this gives B and C:D. A time
                            // string without '!' or '_' throws ArrayIndexOutOfBoundsException
                            // here.
                            String detailTime = arrayList.get(i).getTime().split("!")[1].replace(",", ":");
                            if (path.substring(path.lastIndexOf("/") + 1, path.length()).startsWith("thum")) {//视频的缩略图
                                GridItem mGridItem = new GridItem(path, arrayList.get(i).getTime().split("!")[0].split("_")[1], arrayList.get(i).getTag(), arrayList.get(i).getdName(), detailTime);
                                hasSameVideo = false;
                                // A thumbnail is skipped when an item already in the list has the
                                // same dName and detailTime, so several thumbnails of one
                                // recording show once. Plain images are added without this check.
                                for (GridItem item : imageAndVideoList) {
                                    if (item.getdName().equals(mGridItem.getdName()) && item.getDetailTime().equals(mGridItem.getDetailTime())) {
                                        hasSameVideo = true;
                                    }
                                }
                                if (!hasSameVideo) {
                                    imageAndVideoList.add(mGridItem);
                                }

                            } else {
                                GridItem mGridItem = new GridItem(path, arrayList.get(i).getTime().split("!")[0].split("_")[1], arrayList.get(i).getTag(), arrayList.get(i).getdName(), detailTime);
                                LogUtil.e("mGridItemmGridItem", mGridItem.toString());
                                imageAndVideoList.add(mGridItem);
                            }
                        }
                    }
                }
                // Called even when nothing was found, so the empty-state view replaces the list.
                updataView();
                LogUtil.e("ImageDetailList.size()", String.valueOf(imageAndVideoList.size()));
            }
        });
    }

    /**
     * 更新界面
     */
    private void updataView() {
        if (imageAndVideoList.size() == 0) {
            albumLv.setVisibility(View.GONE);
            imageTitle.setRightTextVisibility(View.INVISIBLE);
            noImgAndVideo.setVisibility(View.VISIBLE);
        } else {
            albumLv.setVisibility(View.VISIBLE);
            imageTitle.setRightTextVisibility(View.VISIBLE);
            noImgAndVideo.setVisibility(View.GONE);
            // Each refresh creates a new adapter and attaches it, replacing the previous one.
            mListAdapter = new AlbumListAdapter(this);
            mListAdapter.setChooseStatusListener(this);
            albumLv.setAdapter(mListAdapter);
            // The dialog stays open until message 201782 is handled.
            showProgressDialog();

            // setData runs off the UI thread; message 201782 brings control back to the handler's
            // looper for the redraw.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.setData(imageAndVideoList);
                    Message m = new Message();
                    m.what = 201782;
                    handler.sendMessage(m);
                }
            }).start();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn://删除
                List<GridItem> chooseList = mListAdapter.getChoose();
                // A null or empty choice only shows a prompt; nothing is deleted.
                if (chooseList == null || (chooseList != null && chooseList.size() == 0)) {// 请选择要删除的相册
                    ToastUtils.ToastMessage(this, getString(R.string.select_photos));
                    return;
                }
                // Paths are appended to selected, and deleteImage walks the whole list.
                for (GridItem item : chooseList) {
                    selected.add(item.getPath());
                }
                LogUtil.e("selected======sizer", String.valueOf(selected.size()));
                deleteImage();
                break;
            case R.id.selece_all:

                if (mListAdapter != null) {
                    // isSelectAll is changed only in chooseStatus, so the choice between chooseAll
                    // and removeAllChoose follows the last counts the adapter reported.
                    if (!isSelectAll) {
                        seleceAll.setText(R.string.select_null);
                        mListAdapter.chooseAll();
                    } else {
                        seleceAll.setText(R.string.select_all);
                        mListAdapter.removeAllChoose();
                    }
                }

                break;
        }
    }

    /**
     * For a selected path .../p2p/image/X.jpeg, it deletes that file, .../p2p/video/X.mp4 and
     * .../p2p/h264/X.h264 when each exists, and removes the DAO record keyed X. The results of
     * delete() are not checked.
     */
    public void deleteImage() {
        for (int i = 0; i < selected.size(); i++) {
            String filaName = selected.get(i).substring(selected.get(i).lastIndexOf("/") + 1, selected.get(i).length());
            File file = new File(selected.get(i));
            File file2 = new File(Environment.getExternalStorageDirectory().getPath() + "/p2p/video/" + filaName.split(".jpeg")[0] + ".mp4");
            File file3 = new File(Environment.getExternalStorageDirectory().getPath() + "/p2p/h264/" + filaName.split(".jpeg")[0] + ".h264");
            if (file.exists()) {
                file.delete();
            }
            if (file2.exists()) {
                file2.delete();
            }
            if (file3.exists()) {
                file3.delete();
            }

            dao.deleteImage(selected.get(i).substring(selected.get(i).lastIndexOf("/") + 1, selected.get(i).length()).split(".jpeg")[0]);
        }

        // The refresh is posted from a separate thread after about 50 ms instead of running
        // directly; the handler then clears selected and rescans.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message m = new Message();
                m.what = 2019;
                handler.sendMessage(m);
            }
        }).start();
    }


    @Override
    public void chooseStatus(int chooseNum, int count) {
        if (chooseNum == count) {
            seleceAll.setText(R.string.select_null);
            isSelectAll = true;
        } else {
            seleceAll.setText(R.string.select_all);
            isSelectAll = false;
        }
    }
}
