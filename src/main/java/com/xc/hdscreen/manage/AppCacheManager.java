/*
 * Singleton store for app-wide settings, kept in one private SharedPreferences file, plus a local
 * image cache for the cached on-travel message. init must supply a context first; until then getSP
 * leaves sp null, so writes are dropped and reads return their defaults. Several getters read only
 * once: getPai, isStartFirst and isCanUpgrade reset their value after reading, so a second call
 * returns the reset value. cacheOnTravelImg writes a bitmap into the cache directory and rewrites
 * the stored message so it points at the local file instead of the remote URL.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.xc.hdscreen.db.DBUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AppCacheManager implements IManager {
    public static final String defAccount = "defaultAccount";
    public static final String defPassword = "12345678";
    private static final String APP_CONTENT_SHAREDPREFERENCES_STR = "app_application_content_sp";
    private static AppCacheManager manager;

    private Context ctx;
    private SharedPreferences sp;
    private DBUtils dbUtil = DBUtils.getInstance();

    private static final String SessionSPKey = "contextSessionKey";
    private static final String startFirstKey = "startfirstkey";
    private static final String loginRemarkTag = "login_is_ok";

    private AppCacheManager() {
    }

    public static AppCacheManager getInstance() {
        synchronized (AppCacheManager.class) {
            if (manager == null) {
                manager = new AppCacheManager();
            }
            return manager;
        }
    }

    public void init(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Type codes for saveUpgrade and isCanUpgrade; both ignore any other value.
     */
    public static final int OnTravel_ID = 0;
    public static final int PhotoListUpdate_ID = 1;

    public void saveOnTravelMSG(String messageJSON) {
        // An empty or null message never replaces the cached one.
        if (!TextUtils.isEmpty(messageJSON)) {
            putAppStringSP("communitymsg", messageJSON);
        }
    }

    public String getOnTravelMsgCache() {
        return getAppStringSP("communitymsg", "");
    }

    /**
     * Deletes the whole directory that cacheOnTravelImg fills, built from getPath(3) plus
     * "ontrcache/ontravel".
     */
    public void delOntravelPicCache() {
        String cacheDirStr = LocaleFileManager.getInstance().getPath(3)
                + File.separator
                + "ontrcache"
                + File.separator + "ontravel";
        File cacheDir = new File(cacheDirStr);
        if (cacheDir.exists()) {
            MyUtils.delFileOrDirectory(cacheDir);
        }
    }

    /**
     * 把图片缓存到本地，并把消息缓存中的图片地址换成本地文件地址
     *
     * @param imgUrl
     * @param bmp
     */
    public void cacheOnTravelImg(String imgUrl, Bitmap bmp) {

        if (TextUtils.isEmpty(imgUrl) || bmp == null || bmp.isRecycled()) {
            return;
        }

        // A URL starting with "file" already points at a local copy, such as one this method
        // stored earlier.
        if (imgUrl.startsWith("file")) {
            //已经缓存完成，不用再缓存
            return;
        }

        String pushServerName = imgUrl.replace("/", "\\/");

        LogUtil.debugLog("appcachemanager##cacheImg start url = " + pushServerName);

        String cacheDirStr = LocaleFileManager.getInstance().getPath(3)
                + File.separator
                + "ontrcache"
                + File.separator + "ontravel";
        File cacheDir = new File(cacheDirStr);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        String cacheJSON = getOnTravelMsgCache();

        LogUtil.debugLog("appcachemanager##cacheImg cacheJSON = " + cacheJSON);

        // With no cached message there is nothing to rewrite, so no file is written.
        if (TextUtils.isEmpty(cacheJSON)) {
            return;
        }

        // Splitting the escaped URL on "/" still works because each "\/" keeps its slash:
        // "https:\/\/h\/a\/b.jpg" splits into pieces whose last is "b.jpg", used as the file name.
        String[] temp = pushServerName.split("/");
        String picName = null;
        if (temp != null) {
            picName = temp[temp.length - 1];
            LogUtil.debugLog("appcachemanager##cacheImg picName = " + picName);
        }

        // The image is saved only if the current message really contains that URL, so images the
        // message does not reference are never cached.
        if (!cacheJSON.contains(pushServerName) ||
                TextUtils.isEmpty(picName)) {
            return;
        }

        // A file with the same name in the directory is overwritten, even if it came from another
        // host.
        File f = new File(cacheDirStr, picName);
        OutputStream out;
        try {
            out = new FileOutputStream(f);
            if (out != null) {
                // Always written as JPEG at quality 100, whatever the source format.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                Uri uri = Uri.fromFile(f);
                String newMSG = cacheJSON.replace(pushServerName, uri.toString());
                saveOnTravelMSG(newMSG);
                LogUtil.debugLog("appcachemanager##cacheImg end");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void savePai(String fileName) {
        putAppStringSP("pai_file", fileName);
    }

    /**
     * Reads once: the stored name is cleared to "" after reading, so the next call returns ""
     * until savePai runs again.
     */
    public String getPai() {
        String result = getAppStringSP("pai_file", "");
        putAppStringSP("pai_file", "");
        return result;
    }

    /**
     * Writes through commit, so the value is on disk when the call returns; an unknown type writes
     * nothing.
     */
    public void saveUpgrade(int type, boolean b) {
        getSP();
        switch (type) {
            case PhotoListUpdate_ID:
                sp.edit().putBoolean("photolist_upgrade_list", b).commit();
                break;
            case OnTravel_ID:
                sp.edit().putBoolean("ontravel_upgrade_list", b).commit();
                break;
        }
    }

    /**
     * Reads a flag once: it returns the stored value and then resets it to false, so each
     * saveUpgrade(type, true) yields true at most once.
     */
    public boolean isCanUpgrade(int type) {
        getSP();
        boolean b = false;
        if (sp == null) {
            return b;
        }

        switch (type) {
            case PhotoListUpdate_ID:
                b = sp.getBoolean("photolist_upgrade_list", false);
                saveUpgrade(type, false);
                break;
            case OnTravel_ID:
                b = sp.getBoolean("ontravel_upgrade_list", false);
                saveUpgrade(type, false);
                break;
            default:
                break;
        }
        return b;
    }

    /**
     * 获得session
     *
     * @return
     */
    public String getSession() {
        return getAppStringSP(SessionSPKey, "");
    }

    /**
     * Opens the preferences file the first time it is needed after init; every accessor calls it
     * first.
     */
    private void getSP() {
        if (ctx != null) {
            if (sp == null) {
                sp = ctx.getSharedPreferences(APP_CONTENT_SHAREDPREFERENCES_STR, Context.MODE_PRIVATE);
            }
        }
    }

    private void saveStartFirst(boolean isStart) {
        putAppBooleanSP(startFirstKey, isStart);
    }

    /**
     * Returns true on the first call while the key is unset, since the default is true, and then
     * stores false so later calls return false.
     */
    public boolean isStartFirst() {
        boolean result = getAppBooleanSP(startFirstKey, true);
        if (result) {
            saveStartFirst(false);
        }
        return result;
    }

    /**
     * 保存session的操作
     *
     * @param session
     */
    public synchronized void saveSession(String session) {
        putAppStringSP(SessionSPKey, session);
    }

    /**
     * The put methods silently do nothing while no context has been set.
     */
    public void putAppStringSP(String key, String value) {
        getSP();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key, value);
            ed.commit();
        }
    }

    public void putAppIntSP(String key, int value) {
        getSP();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(key, value);
            ed.commit();
        }
    }

    public void putAppBooleanSP(String key, boolean value) {
        getSP();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(key, value);
            ed.commit();
        }
    }

    /**
     * The get methods return defValue while no context is set or when the key is absent.
     */
    public String getAppStringSP(String key, String defValue) {
        getSP();
        String result = defValue;
        if (sp != null) {
            result = sp.getString(key, defValue);
        }
        return result;
    }

    public int getAppIntSP(String key, int defValue) {
        getSP();
        int result = defValue;
        if (sp != null) {
            result = sp.getInt(key, defValue);
        }
        return result;
    }

    public boolean getAppBooleanSP(String key, boolean defValue) {
        getSP();
        boolean result = defValue;
        if (sp != null) {
            result = sp.getBoolean(key, defValue);
        }
        return result;
    }

    /**
     * Read from the database helper, not from the preferences file.
     */
    public String getAccount() {
        return dbUtil.getAccount();
    }
}
