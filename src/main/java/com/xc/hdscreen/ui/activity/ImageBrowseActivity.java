/*
 * Full-screen pager over the image paths passed in the intent, with a page counter and a delete
 * button. The current index is kept in position by onPageSelected and notifyData, and the delete
 * click reads it to pick the file. deleteImage removes that JPEG, its same-named .mp4 and .h264
 * files and its DAO row. A delayed message then makes MyHandler drop the entry and rebuild the
 * pager, or finish when no entries remain.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.adapter.ViewPageAdapter;
import com.xc.hdscreen.ui.views.ViewPagerFixed;
import com.xc.hdscreen.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageBrowseActivity extends BaseActivity implements ViewPager.OnPageChangeListener {


    private ViewPageAdapter adapter;
    private ViewPagerFixed viewPager;
    /**
     * Path list taken from the "images" extra; the handler removes deleted entries from it to
     * update the pager.
     */
    private List<String> images = null;
    private List<String> selected = new ArrayList<>();

    private TextView hint;

    /**
     * Index of the page shown, used by the delete click and by the handler after a delete.
     */
    private int position;

    private DAO dao;

    private MyHandler handler;

    /**
     * Bound in initView to the looper of the thread running onCreate, so list and pager changes
     * happen there.
     */
    class MyHandler extends Handler {
        private MyHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2019:
                    selected.clear();
                    // Deleting the only image leaves nothing to show, so the screen closes.
                    if (images.size() == 1) {
                        images.remove(0);//这里只需要处理UI
                        finish();
                    } else {
                        // position is the page from onPageSelected or notifyData, the same index that
                        // the delete click read.
                        images.remove(position);//这里只需要处理UI
                        // For example, with 5 pages and index 3 deleted, 4 remain and index 2 is
                        // shown with hint 3/4. Deleting index 0 of 3 keeps index 0 and shows 1/2.
                        if (images.size() != 0 && position != 0) {
                            notifyData(images, position - 1);
                        } else if (images.size() != 0 && position == 0) {
                            notifyData(images, position);
                        } else {
                            finish();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_browse);

        initView();
    }

    private void initView() {

        dao = new DAO(this);
        handler = new MyHandler(Looper.myLooper());
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        hint = (TextView) findViewById(R.id.hint);
        Intent intent = getIntent();
        images = intent.getStringArrayListExtra("images");
        position = intent.getIntExtra("position", 0);
        // A position of -2 hides the counter and the delete button, so the pager is view-only.
        if (position == -2) {
            hint.setVisibility(View.INVISIBLE);
            findViewById(R.id.delete).setVisibility(View.INVISIBLE);
        } else {
            hint.setVisibility(View.VISIBLE);
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
        }
        setImageBrowse(images, position);

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e("delete_picture===", String.valueOf(position));
                selected.clear();
                // With a single image, index 0 is used whatever position holds.
                if (images.size() != 1) {
                    selected.add(images.get(position));
                } else {
                    selected.add(images.get(0));
                }

                deleteImage();
            }
        });
    }

    /**
     * Builds the pager only once; later calls return early while an adapter exists, so refreshes
     * must go through notifyData. A null or empty list leaves the pager without an adapter.
     */
    public void setImageBrowse(List<String> images, int startP) {
        if (adapter != null) {
            return;
        }

        if (images != null && images.size() != 0) {
            adapter = new ViewPageAdapter(this, images);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(startP);
            viewPager.setOnPageChangeListener(this);
            hint.setText((startP + 1) + "/" + images.size());
        }
    }

    /**
     * Always replaces the adapter and selects startP. It also syncs position and the 1-based
     * n/total hint.
     */
    public void notifyData(List<String> images, int startP) {
            adapter = new ViewPageAdapter(this, images);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(startP);
            viewPager.setOnPageChangeListener(this);
            position = startP;
            hint.setText((startP + 1) + "/" + images.size());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int selectP) {
        position = selectP;
        hint.setText((selectP + 1) + "/" + images.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Works on selected[0] only. For .../X.jpeg it deletes .../p2p/video/X.mp4 and
     * .../p2p/h264/X.h264 when they exist, and removes the DAO record keyed X.
     */
    public void deleteImage() {
        String filaName = selected.get(0).substring(selected.get(0).lastIndexOf("/") + 1, selected.get(0).length());
        File file = new File(selected.get(0));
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

        dao.deleteImage(selected.get(0).substring(selected.get(0).lastIndexOf("/") + 1, selected.get(0).length()).split(".jpeg")[0]);

        // After about 50 ms, the 2019 message makes MyHandler remove the entry and move the pager.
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
