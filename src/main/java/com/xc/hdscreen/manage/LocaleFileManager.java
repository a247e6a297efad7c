/*
 * Builds and maintains a fixed tree of app directories on external storage, and compresses and
 * stores images in them. getPath(int) turns each of the eleven SD_CARD_* indices into a path made
 * of the external storage root, the app-name string resource and a sub-folder. It returns an empty
 * string until init has stored the Context, so init must run first. init creates every directory
 * and then trims the picture cache on a background thread, and the cache-clearing methods rebuild
 * the tree through initSDCard afterwards. The static helpers write JPEGs to paths the caller
 * chooses, either by stepping quality down or by decoding at a reduced sample size.
 */
package com.xc.hdscreen.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.utils.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LocaleFileManager implements IManager {
    private static final String TAG = "LocaleFileManager";
    /**
     * This is a string resource id, not a name; getPath resolves it through the stored Context, so
     * the top folder carries the app's label.
     */
    private final static int SDCardMainName = R.string.app_name;
    private static final String userPicListMainPath = "picList";//用户图片
    private static final String userIconSDCardName = "userPicCache";//用户图标
    private static final String deviceUpgradeDir = "upgradeDir";//设备升级目录
    private static final String appUpgradeDir = "androidUpgrade";//APP升级包目录
    private static final String deviceCachePath = "devicePicCache";//设备图片
    private static final String picCachePath = "picCache";//缓存图片
    private static final String postFilePath = "postfile";
    private static final String videoImgDir = "image";//视频截图存储路径
    /**
     * This path sits two levels below the app folder, and createSDCardPath uses mkdirs, so the
     * shared downloadFile parent is created as well.
     */
    private static final String downloadingDir = "downloadFile" + File.separator + "downing";//正在下载文件路径
    private static final String downloadokDir = "downloadFile" + File.separator + "downSuccess";//下载完成文件路径

    public static final String userIconName = "userIcon.jpeg";
    public static final String downloadFileName = "deviceUpgradeFile.FLS";


    /**
     * This is the number of indices that initSDCard walks. It must equal the highest SD_CARD_*
     * index plus one, so adding a directory means raising this count as well as adding a case to
     * getPath.
     */
    private static final int sumSDCard = 11;
    public static final int SD_CARD_MAIN_PATH = 0;
    public static final int SD_CARD_USER_ICON_PATH = 1;
    public static final int SD_CARD_USER_PIC_MAIN_PATH = 2;
    public static final int SD_CARD_PIC_CACHE_PATH = 3;
    public static final int SD_CARD_DEVICE_PIC_CACHE = 4;
    public static final int SD_CARD_UPGRADE_DIR = 5;
    public static final int SD_CARD_APP_UPGRADE_DIR = 6;
    public static final int SD_CARD_VIDEO_DIR = 7;
    public static final int SD_CARD_DOWNING_DIR = 8;
    public static final int SD_CARD_DOWNSUCCESS_DIR = 9;
    public static final int SD_CARD_POST_DIR = 10;
    /**
     * These are the what values sent to the optional Handler of compressImageByQuality; only the
     * success value is public.
     */
    public static final int CompressImgOK = 199;
    private static final int CompressImgError = 198;
    private static LocaleFileManager localeFileManager;
    /**
     * Held statically and set only by init; while it is null, every getPath(int) call returns an
     * empty string.
     */
    private static Context ctx;

    private LocaleFileManager() {
    }

    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls share one
     * object.
     */
    public static LocaleFileManager getInstance() {
        synchronized (LocaleFileManager.class) {
            if (localeFileManager == null) {
                localeFileManager = new LocaleFileManager();
            }
            return localeFileManager;
        }
    }

    /**
     * 质量压缩方法
     *
     * @param bitmap
     * @param imgPath
     * @param handler
     */
    public static void compressImageByQuality(final Bitmap bitmap, final String imgPath, final Handler handler) {
        // Each call starts a new thread, so the Handler message arrives after this method has
        // returned. The bitmap is read on that thread and must stay usable until then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                // Quality drops by 10 from 100 until length/1024 is 100 or less, that is, under
                // 103424 bytes. For example, if quality 100 gives 300 KB and 90 gives 95 KB, one
                // extra pass runs and the quality-90 bytes are written.
                while (baos.toByteArray().length / 1024 > 100) {    //循环判断如果压缩后图片是否大于100kb,大于继续压缩
                    // The reset is needed because compress appends to the stream; without it each
                    // pass would be added after the previous bytes.
                    baos.reset();//重置baos即清空baos
                    options -= 10;//每次都减少10
                    if (options < 0) {
                        options = 0;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中

                    // Quality 0 is the floor, so the loop stops there even if the output is still
                    // above the limit.
                    if (options == 0) {
                        break;
                    }
                }
                try {
                    // The file at imgPath is created or overwritten. Its parent directory must
                    // already exist, otherwise the error message is sent instead.
                    FileOutputStream fos = new FileOutputStream(new File(imgPath));
                    fos.write(baos.toByteArray());
                    fos.flush();
                    fos.close();
                    if (handler != null) {
                        handler.sendEmptyMessage(CompressImgOK);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.sendEmptyMessage(CompressImgError);
                    }
                }
            }
        }).start();

    }

    /**
     * Same compression as above, with no completion message.
     */
    public static void compressImageByQuality(final Bitmap bitmap, final String imgPath) {
        compressImageByQuality(bitmap, imgPath, null);
    }

    /**
     * Decodes imgPath once for its bounds only and picks an inSampleSize from the longer side and
     * px. It then decodes again at that size and writes a quality-50 JPEG to outPath, which may be
     * the same path as the input.
     */
    public static void compressImageByPixel(String imgPath, float px, String outPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight.
        newOpts.inJustDecodeBounds = true;        //只读边,不读内容
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, newOpts);

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = px;//目标最大高度
        float ww = px;//目标最大宽度
        int be = 1;        //be=1表示不缩放
        // A square image matches neither branch because w equals h, so be stays 1 before the
        // increment.
        if (w > h && w > ww) {        //如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {    //如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        // After this step the factor is never below 2, so even an image already smaller than px is
        // subsampled. For example, 3000x2000 with px 120 gives 3000/120 = 25, raised to 26; the
        // decoder rounds a sample size down to a power of two, so it uses 16 and decodes about 187
        // pixels wide.
        be++;        //这里一定要加1，否则压缩后图片总是比要求的稍大一点
        newOpts.inSampleSize = be;    //设置缩放比例
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;//按ARGB_8888格式解码
        newOpts.inPurgeable = true;// 同时设置才会有效
        newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
        bitmap = BitmapFactory.decodeFile(imgPath, newOpts);
        // A null decode, such as for a missing or non-image file, returns without writing outPath.
        if (bitmap == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);//质量压缩，质量为50，把压缩后的数据存放到baos中
        try {
            FileOutputStream fos = new FileOutputStream(new File(outPath));
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored user icon with the copy that compressImageByPixel scales down using a
     * target of 120.
     */
    public void compressIcon() {
        String icon = getPath(SD_CARD_USER_ICON_PATH) + File.separator + userIconName;
        compressImageByPixel(icon, 120F, icon);
    }

    /**
     * Uses the user icon name as the file name, which places the capture directly in the directory
     * for index name.
     */
    public void openSystemCamearTake(Activity activity, int requestCode, int name) {
        openSystemCamearTake(activity, requestCode, name, userIconName);
    }

    /**
     * Here name is an SD_CARD_* index and cd is the file name. The icon name goes straight into
     * that directory and any other name goes into a pai subfolder, created when missing; the
     * camera is then asked to write to that file.
     */
    public void openSystemCamearTake(Activity activity, int requestCode, int name, String cd) {
        File file = null;
        System.out.println("cs=======search_filename" + cd);
        if (cd.equals(userIconName)) {
            file = new File(LocaleFileManager.getInstance().getPath(name));//在SD卡中创建一个文件夹存放图片
        } else {
            file = new File(LocaleFileManager.getInstance().getPath(name) + "/pai");//在SD卡中创建一个文件夹存放图片
        }
        if (!file.exists()) {
            file.mkdirs();
        }

        File f = new File(file, cd);//创建一个文件保存图片
        // An existing file is only scheduled for deletion when the VM exits; it is not removed
        // here.
        if (f != null && f.exists())
            f.deleteOnExit();
        System.out.println("cs=======search_filenameUri.fromFile(f)" + Uri.fromFile(f));

        openSystemCamearTake(activity, requestCode, Uri.fromFile(f));
    }

    /**
     * Does nothing when either argument is null. Otherwise the capture result comes back to the
     * activity's onActivityResult under requestCode.
     */
    public void openSystemCamearTake(Activity activity, int requestCode, Uri uri) {
        if (activity != null && uri != null) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            activity.startActivityForResult(i, requestCode);
        }
    }

    private void delIcon() {
        File f = getIcon();
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Only builds the File object; the icon may not exist yet.
     */
    public File getIcon() {
        return new File(getPath(SD_CARD_USER_ICON_PATH), userIconName);
    }

    /**
     * Must be called before any path lookup. It stores the Context that getPath needs and creates
     * all eleven directories on the calling thread, then walks the cache size on a separate thread
     * so the caller is not held up by the recursion.
     */
    @Override
    public void init(Context ctx) {
        LocaleFileManager.ctx = ctx;
        initSDCard();
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkCacheSize();
            }
        }).start();
    }

    /**
     * Once the picture cache exceeds 52428800 bytes (50 x 1024 x 1024), deletes the whole folder.
     * initSDCard then runs because the cache folder itself was removed and must be recreated.
     */
    private void checkCacheSize() {
        String localePath = getPath(SD_CARD_PIC_CACHE_PATH);
        File cache = new File(localePath);
        if (cache != null && cache.exists()) {
            long l = computeDirSize(cache);
            if (l > 52428800) {//50M
                MyUtils.delFileOrDirectory(cache);
                initSDCard();
            }
        }
    }

    /**
     * 计算文件夹所有文件大小
     *
     * @param f
     * @return
     */
    private long computeDirSize(File f) {
        // Adds up file lengths recursively. Null, missing or non-directory input gives 0, and a
        // listFiles result of null adds nothing.
        long result = 0L;
        if (f != null && f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null)
                for (File fs : files) {
                    if (fs.isFile()) {
                        result += fs.length();
                    } else {
                        result += computeDirSize(fs);
                    }
                }
        }
        return result;
    }

    /**
     * 删除缓存图片目录、用户头像目录及设备图片缓存目录
     */
    public void delSDCache() {
        // All three folders are deleted whole, so the initSDCard at the end recreates them empty.
        File f1 = new File(getPath(SD_CARD_PIC_CACHE_PATH));
        File f2 = new File(getPath(SD_CARD_USER_ICON_PATH));
        File f3 = new File(getPath(SD_CARD_DEVICE_PIC_CACHE));
        if (f1.exists()) {
            MyUtils.delFileOrDirectory(f1);
        }
        if (f2.exists()) {
            MyUtils.delFileOrDirectory(f2);
        }
        if (f3.exists()) {
            MyUtils.delFileOrDirectory(f3);
        }
        initSDCard();
    }


    /**
     * Uses mkdir, so this only succeeds when the picList parent already exists, which initSDCard
     * provides.
     */
    private void createDevicePicPath(String name) {
        File f = new File(getPath(SD_CARD_USER_PIC_MAIN_PATH) + File.separator + name);
        if (!f.exists())
            f.mkdir();
    }

    /**
     * Indices 0 to sumSDCard-1 cover every case in getPath(int); mkdirs in createSDCardPath
     * creates any missing parents.
     */
    private void initSDCard() {
        for (int i = 0; i < sumSDCard; i++) {
            createSDCardPath(i);
        }
    }

    /**
     * Returns the per-device folder under picList, named after the mac with colons removed, and
     * creates it on every call; for example, AA:BB:CC becomes .../picList/AABBCC. Null or empty
     * input returns null.
     */
    public String getPath(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        String fileName = mac.replace(":", "");
        createDevicePicPath(fileName);
        String basePath = getPath(SD_CARD_USER_PIC_MAIN_PATH);
        String path = basePath + File.separator + fileName;
        return path;
    }

    /**
     * Unlike getPath, this returns a path relative to the storage root with no external-storage
     * prefix. ctx must already be set by init.
     */
    public String getAppUpgradeDir() {
        String name = ctx.getString(SDCardMainName) + File.separator + appUpgradeDir;
        return name;
    }

    /**
     * Builds the path for an SD_CARD_* index with no trailing separator. An unknown index yields
     * just the storage root with its trailing separator, and a missing Context yields an empty
     * string, which createSDCardPath skips.
     */
    public String getPath(int path) {
        if (ctx == null)
            return "";
        String name = getSDCardRootPath();
        switch (path) {
            case SD_CARD_MAIN_PATH:
                name += ctx.getString(SDCardMainName);
                break;
            case SD_CARD_USER_ICON_PATH:
                name += ctx.getString(SDCardMainName) + File.separator + userIconSDCardName;
                break;
            case SD_CARD_USER_PIC_MAIN_PATH:
                name += ctx.getString(SDCardMainName) + File.separator + userPicListMainPath;
                break;
            case SD_CARD_PIC_CACHE_PATH:
                name += ctx.getString(SDCardMainName) + File.separator + picCachePath;
                break;
            case SD_CARD_DEVICE_PIC_CACHE:
                name += ctx.getString(SDCardMainName) + File.separator + deviceCachePath;
                break;
            case SD_CARD_UPGRADE_DIR:
                name += ctx.getString(SDCardMainName) + File.separator + deviceUpgradeDir;
                break;
            case SD_CARD_APP_UPGRADE_DIR:
                name += ctx.getString(SDCardMainName) + File.separator + appUpgradeDir;
                break;
            case SD_CARD_VIDEO_DIR:
                name += ctx.getString(SDCardMainName) + File.separator + videoImgDir;
                break;
            case SD_CARD_DOWNING_DIR:
                name += ctx.getString(SDCardMainName) + File.separator + downloadingDir;
                break;
            case SD_CARD_DOWNSUCCESS_DIR:
                name += ctx.getString(SDCardMainName) + File.separator + downloadokDir;
                break;
            case SD_CARD_POST_DIR:
                name += ctx.getString(SDCardMainName) + File.separator + postFilePath;
                break;
        }
        return name;
    }

    public String getDevicePicCacheDir() {
        return getPath(SD_CARD_DEVICE_PIC_CACHE);
    }


    /**
     * Looks for the given name plus .jpg in the device picture cache and returns the File only
     * when it exists; otherwise it returns null.
     */
    public File isHas(String deviceMP4PicName) {
        if (TextUtils.isEmpty(deviceMP4PicName)) {
            return null;
        }
        String path = getDevicePicCacheDir();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File f = new File(path, deviceMP4PicName + ".jpg");
        if (!f.exists())
            f = null;
        return f;
    }

    /**
     * Writes a quality-50 JPEG under the name exactly as given, with no extension added. For isHas
     * to find it later, the name must end in .jpg.
     */
    public void savePic2DeviceCache(Bitmap bitmap, String name) {
        if (bitmap == null || TextUtils.isEmpty(name)) {
            return;
        }
        String path = getDevicePicCacheDir();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File f = new File(path, name);
        try {
            OutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the picture cache folder itself and does not recreate it; only init or delSDCache
     * rebuild it.
     */
    public void delPicCache() {
        MyUtils.delFileOrDirectory(new File(getPath(SD_CARD_PIC_CACHE_PATH)));
    }

    /**
     * Deletes one file by name from the picture cache; a missing file is ignored.
     */
    public void delPicCache(String name) {
        new File(getPath(SD_CARD_PIC_CACHE_PATH), name).delete();
    }

    /**
     * The result always ends with a separator, so getPath can append the app folder directly.
     */
    private String getSDCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * Creates the directory along with any missing parents; an empty path from getPath is skipped.
     */
    private void createSDCardPath(int path) {
        String name = getPath(path);
        if (!TextUtils.isEmpty(name)) {
            File card = new File(name);
            if (!card.exists()) {
                card.mkdirs();
            }
        }
    }


    /**
     * Deletes the whole app folder with every sub-folder, and nothing is recreated afterwards.
     */
    public void delAll() {
        delDir(SD_CARD_MAIN_PATH);
    }

    /**
     * A plain delete only succeeds for a file or an empty folder; otherwise the recursive overload
     * empties the folder first. Returns false when the path does not exist.
     */
    public boolean delDir(int path) {
        String name = getPath(path);
        File file = new File(name);
        if (file.exists()) {
            if (file.delete()) {
                return true;
            }
            return delDir(file);
        }
        return false;
    }

    /**
     * Each entry is first deleted directly; if that fails, it is treated as a folder and emptied
     * recursively. The return value only tells whether this folder itself was removed.
     */
    private boolean delDir(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.exists() || !f.delete()) {
                    delDir(f);
                }
            }
        }
        return file.delete();
    }


}
