/*
 * Loads image records from the database on a background thread and hands the list to a callback on
 * the main thread. The tag given at construction picks the query: "all" fetches every image, and
 * any other tag fetches the images for the cached user name and the given device. The user name is
 * read once, in the constructor, so a change of login after that needs a new scanner.
 */
package com.xc.hdscreen.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.utils.StringCache;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private String tag;
    private String deviceId;

    private DAO dao;

    private List<ImageInfo> infos = null;

    public interface ScanCompleteCallBack {
        void scanComplete(List<ImageInfo> images);
    }

    private String currentUser;

    public ImageScanner(Context context, String tag, String deviceId) {
        this.currentUser = StringCache.getInstance().queryCache("user_name", "");
        this.tag = tag;
        this.deviceId = deviceId;
        this.dao = new DAO(context);
    }

    public void scanImages(final ScanCompleteCallBack callback) {


        // The Handler is bound to the main looper, so scanComplete runs on the UI thread whichever
        // thread called scanImages.
        final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                callback.scanComplete((List<ImageInfo>) msg.obj);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // infos is a field that each scan overwrites; the message carries the list this
                // run fetched.
                infos = new ArrayList<>();
                if (tag.equals("all")) {
                    //全部，不区分设备和用户名
                    infos = dao.selectAllImage();
                } else {
                    // 当前设备当前用户的照片
                    infos = dao.selectVideoImage(currentUser, deviceId);
                }

                // The list travels in msg.obj and is cast back in handleMessage.
                Message msg = mHandler.obtainMessage();
                msg.obj = infos;
                mHandler.sendMessage(msg);
            }
        }).start();

    }


}
