/*
 * Downloads a URL with OkHttp into a directory under external storage, streaming the body to a
 * file. It reports progress, success or failure to an OnDownloadListener on OkHttp's callback
 * thread. One shared instance holds the latest Call, the last save path and a toast flag.
 * cancelDownloadFile cancels that Call, clears the flag so the failure that follows is reported
 * without a toast, and deletes the file. Because this state belongs to the shared instance, a new
 * download replaces the Call and the flag of an earlier one.
 */
package com.xc.hdscreen.utils;

import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 通用下载类
 */
public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    /**
     * Created lazily on the first initDownloadUtil call; the null check and the assignment are not
     * synchronized.
     */
    private static DownloadUtil downloadUtil;
    private final okhttp3.OkHttpClient okHttpClient;
    private String savePath;// 存放到外部路径
    private boolean mShowToast = true;
    /**
     * Only the latest Call is kept, so cancelDownloadFile cancels the most recent download.
     */
    private Call mCall;

    private DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    public static DownloadUtil initDownloadUtil() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * @param url      下载连接
     * @param fileName 下载的文件名
     * @param saveDir  存储下载文件的SDCard目录
     * @param listener 下载监听
     */
    public void download(String url, String fileName, final String saveDir, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        mCall = call;
        // Reset for each download, so a cancel of an earlier download does not silence this one's
        // failure toast.
        mShowToast = true;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "onFailure" + e.toString());
                listener.onDownloadFailed(mShowToast); //failuer
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a non-2xx response the body is closed to release the connection, and then
                // the failure is reported.
                if (!response.isSuccessful()) {
                    LogUtil.e(TAG, "onResponse code " + response.code());
                    response.close();
                    listener.onDownloadFailed(mShowToast);
                    return;
                }
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                savePath = isExistDir(saveDir);
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // The name is the part after the last '/', so either a bare file name or a
                    // full URL works.
                    File file = new File(savePath, getNameFromUrl(fileName));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // With sum 1024 and total 4096 this gives 25. When the length is unknown,
                        // contentLength returns -1 and the value comes out negative.
                        int progress = (int) (sum * 1.0f / total * 100);
                        //下载中
                        listener.onDownloading(progress, sum, total);
                    }
                    fos.flush();
                    //下载完成
                    listener.onDownloadSuccess();
                } catch (Exception e) {
                    LogUtil.e(TAG, "onResponse" + e.toString());
                    // Any exception from opening, reading or writing lands here, including a read
                    // that fails after a cancel; after a cancel, mShowToast is false.
                    listener.onDownloadFailed(mShowToast);
                } finally {
                    // Each stream is closed in its own try, so an error while closing one still
                    // lets the other close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress, long downloadByteSize, long totalByteSize);

        void onDownloadFailed(boolean showToast);
    }


    /**
     * The failure that the cancel causes is reported without a toast.
     */
    public void cancelDownloadFile(String fileName) {
        if (mCall != null) {
            mCall.cancel();
            mShowToast = false;
        }
        // The path is built the same way as in download, and the file is deleted whether it
        // finished or not.
        File file = new File(savePath + File.separator + getNameFromUrl(fileName));
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    private String isExistDir(String saveDir) throws IOException {
        // 下载位置
        File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
        // mkdirs returns false both when the directory already exists and when creation fails. The
        // second call's result is ignored, so a directory that could not be made only surfaces
        // later, when FileOutputStream fails.
        if (!downloadFile.mkdirs()) {
            downloadFile.mkdirs();
        }
        String savePath = downloadFile.getAbsolutePath();
        return savePath;
    }

    @NonNull
    private String getNameFromUrl(String url) {
        // lastIndexOf returns -1 when there is no '/', so the whole string is kept; "a/b.apk"
        // gives "b.apk".
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
