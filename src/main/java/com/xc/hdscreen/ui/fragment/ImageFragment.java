/*
 * Lists locally saved snapshot images and recording thumbnails, and lets the user select and
 * delete them. A scan through ImageScanner starts on resume and on show. Its callback keeps only
 * entries whose .jpeg exists under the external-storage p2p/image folder, builds imageAndVideoList
 * and calls updataView. updataView fills a new AlbumListAdapter on a worker thread and hands it to
 * the list through MyHandler on the main looper. Edit mode, toggled by the title's right text,
 * shows the select-all and delete bar. Deleting removes the files and database rows, then a
 * delayed message leaves edit mode and rescans.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.GridItem;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.image.ImageLatestSortComprator;
import com.xc.hdscreen.image.ImageScanner;
import com.xc.hdscreen.ui.activity.MainActivity;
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

public class ImageFragment extends BaseFragment implements View.OnClickListener, AlbumListAdapter.ChooseStatusListener {

    /**
     * Paths gathered by the delete button; entries accumulate here until the delete-done message
     * clears them.
     */
    private List<String> selected = new ArrayList<>();
    /**
     * True while edit mode is on: the bottom bar is visible and the adapter allows choosing.
     */
    private boolean isCanEditorImg = false;
    /**
     * Mirrors the adapter's last chooseStatus report and decides whether the select-all button
     * chooses everything or clears the choice.
     */
    private boolean isSelectAll = false;
    private TextView seleceAll;
    private TextView deleteBtn;
    private DAO dao;
    private MyHandler handler;
    private AlbumListAdapter mListAdapter;
    private TitleView imageTitle;
    private DynamicListView albumLv;
    private LinearLayout imageBottomLl,noImgAndVideo;
    private ImageScanner mScanner;
    private List<GridItem> imageAndVideoList;
    /**
     * Scratch flag for the duplicate-thumbnail check in the scan callback; it is reset for each
     * thumbnail before its loop.
     */
    private boolean hasSameVideo = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_layout, null);
        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        scanImageCallBack();
    }

    @Override
    public void onShow() {
        super.onShow();
        // The menu only hides and shows this fragment, so a return through it rescans here.
        scanImageCallBack();
    }

    private void initView(View v) {
        imageTitle = (TitleView) v.findViewById(R.id.image_title);
        albumLv = (DynamicListView) v.findViewById(R.id.album_lv);
        seleceAll = (TextView) v.findViewById(R.id.selece_all);
        deleteBtn = (TextView) v.findViewById(R.id.delete_btn);
        imageBottomLl = (LinearLayout)v.findViewById(R.id.image_bottom_ll);
        noImgAndVideo = (LinearLayout)v.findViewById(R.id.no_img_and_video);
        seleceAll.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        imageTitle.setTitle(R.string.img_manager);
        imageTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        imageTitle.setTitleRightText(R.string.edit);
        imageTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac = getActivity();
                if (ac == null) {
                    return;
                }
                if (ac != null && ac instanceof MainActivity) {
                    MainActivity main = (MainActivity) ac;
                    main.openMenu();
                }
            }
        });
        imageTitle.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isCanEditorImg){
                    imageTitle.setTitleRightText(R.string.edit);
                    imageBottomLl.setVisibility(View.GONE);
                    // Flips true to false here, just as the else branch flips false to true, so
                    // both branches end with the adapter matching the flag.
                    isCanEditorImg =(isCanEditorImg ? false : true);
                    mListAdapter.setCanChoose(isCanEditorImg);
                }else{
                    imageTitle.setTitleRightText(R.string.cancel);
                    imageBottomLl.setVisibility(View.VISIBLE);
                    isCanEditorImg =(isCanEditorImg ? false : true);
                    mListAdapter.setCanChoose(isCanEditorImg);
                }
            }
        });
        dao = new DAO(getActivity());
        // initView runs from onCreateView on the main thread, so this handler delivers to the UI
        // thread; the worker threads below rely on that to touch views.
        handler = new MyHandler(Looper.myLooper());
        imageAndVideoList = new ArrayList<GridItem>();
        mScanner = new ImageScanner(getActivity(),"all","default");
    }

    private void updataView(){
        // With nothing found, the list and the edit text are hidden and the empty-state view is
        // shown; no adapter is built, so mListAdapter keeps whatever it held before.
        if (imageAndVideoList.size() == 0) {
            albumLv.setVisibility(View.GONE);
            imageTitle.setRightTextVisibility(View.INVISIBLE);
            noImgAndVideo.setVisibility(View.VISIBLE);
        } else {
            albumLv.setVisibility(View.VISIBLE);
            imageTitle.setRightTextVisibility(View.VISIBLE);
            noImgAndVideo.setVisibility(View.GONE);
            // A fresh adapter is built on every rescan, so earlier choices are not carried over.
            mListAdapter = new AlbumListAdapter(getActivity());
            mListAdapter.setChooseStatusListener(this);
            showProgressDialog();
            // setData runs off the UI thread; the list only receives the adapter when message
            // 201782 is handled, which also dismisses the progress dialog.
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

    /**刷新全选*/
    @Override
    public void chooseStatus(int chooseNum,int count) {
        // Called by the adapter with the chosen and total counts. For example, 3 of 3 switches the
        // button to select-none, and 2 of 3 switches it back to select-all; 0 of 0 also counts as
        // all chosen.
        if (chooseNum == count) {
            seleceAll.setText(R.string.select_null);
            isSelectAll = true;
        }else{
            seleceAll.setText(R.string.select_all);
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
                case 201782:
                    dismissProgressDialog();
                    mListAdapter.notifyDataSetChanged();
                    albumLv.setAdapter(mListAdapter);
                    break;
                // Posted by deleteImage after deletion: leaves edit mode, clears the collected
                // paths so a later delete starts empty, and rescans to rebuild the list.
                case 2019:
                    selected.clear();
                    imageTitle.setTitleRightText(R.string.edit);
                    imageBottomLl.setVisibility(View.GONE);
                    isCanEditorImg = false;
                    scanImageCallBack();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.selece_all:
                // Does nothing until a non-empty scan has built an adapter.
                if(mListAdapter != null){
                    if (!isSelectAll) {
                        seleceAll.setText(R.string.select_null);
                        mListAdapter.chooseAll();
                    } else {
                        seleceAll.setText(R.string.select_all);
                        mListAdapter.removeAllChoose();
                    }
                }
                break;
            case R.id.delete_btn:
                List<GridItem> chooseList = mListAdapter.getChoose();
                if(chooseList == null || chooseList.size() == 0){
                    ToastUtils.ToastMessage(getActivity(), getString(R.string.select_photos));
                    break;
                }
                // Paths are appended to selected, and deleteImage then walks the whole list.
                for(GridItem item:chooseList){
                    selected.add(item.getPath());
                }
                LogUtil.e("selected======sizer",String.valueOf(selected.size()));
                deleteImage();
                break;
        }
    }

   private void scanImageCallBack(){
       mScanner.scanImages(new ImageScanner.ScanCompleteCallBack(){
           @Override
           public void scanComplete(List<ImageInfo> cursor) {
               // The list is rebuilt from scratch on each scan result.
               imageAndVideoList.clear();
               System.out.println("111111111111111111111111111::"+cursor.size());
               // Sorting happens before filtering, so imageAndVideoList keeps the comparator's
               // order.
               Collections.sort(cursor,new ImageLatestSortComprator());
               if (cursor.size() > 0) {
                   for (int i = 0; i < cursor.size(); i++) {
                       // The file looked for is named after the entry's time string; entries whose
                       // .jpeg is missing are skipped.
                       String path = Environment.getExternalStorageDirectory().getPath()+"/p2p/image/"+cursor.get(i).getTime()+".jpeg";
                       File f = new File(path);
                       if (f != null && f.isFile() && f.exists()) {
                           StringCache.getInstance().saveBusinessDate(path,false);
                           // The time string must contain '!' and its first part must contain '_'.
                           // For example, a time 'a_b!c,d' yields detail time 'c:d' and 'b' as the
                           // second GridItem argument.
                           String detailTime = cursor.get(i).getTime().split("!")[1].replace(",", ":");        //时间格式
                           // File names starting with 'thum' are thumbnails, and only the first
                           // one per device name and detail time is kept; every other image is
                           // added.
                           if (path.substring(path.lastIndexOf("/") + 1, path.length()).startsWith("thum")) {
                               GridItem mGridItem = new GridItem(path, cursor.get(i).getTime().split("!")[0].split("_")[1],cursor.get(i).getTag(), cursor.get(i).getdName(),detailTime);
                               hasSameVideo = false;
                               for(GridItem item:imageAndVideoList){
                                   if(item.getdName().equals(mGridItem.getdName()) && item.getDetailTime().equals(mGridItem.getDetailTime())){
                                       hasSameVideo =true;
                                   }
                               }
                               if(!hasSameVideo){
                                   imageAndVideoList.add(mGridItem);
                               }
                           } else {
                               GridItem mGridItem = new GridItem(path, cursor.get(i).getTime().split("!")[0].split("_")[1],cursor.get(i).getTag(), cursor.get(i).getdName(),detailTime);
                               LogUtil.e("mGridItemmGridItem",mGridItem.toString());
                               imageAndVideoList.add(mGridItem);
                           }
                       }
                   }
               }
               updataView();
           }
       });
    }
    /**删除本地图片*/
    public void deleteImage(){
        // For a selected path ending in /p2p/image/X.jpeg, the image, /p2p/video/X.mp4 and
        // /p2p/h264/X.h264 are deleted when present, and the DAO record keyed by X is removed.
        for (int i = 0; i < selected.size(); i++) {
            String filaName = selected.get(i).substring(selected.get(i).lastIndexOf("/")+1,selected.get(i).length());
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
            dao.deleteImage(selected.get(i).substring(selected.get(i).lastIndexOf("/")+1,selected.get(i).length()).split(".jpeg")[0]);
        }
        // The reset and rescan are posted from a worker thread after a 50 ms pause, so they run
        // later on the UI thread through message 2019.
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
}
