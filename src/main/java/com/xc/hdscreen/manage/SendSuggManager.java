/*
 * Uploads a picture and posts a feedback message to remote endpoints, and reports each outcome as
 * a broadcast carrying a numeric status. A lazily created shared instance holds the Context passed
 * to init, which every broadcast uses, so init must run before either send method. sendImage
 * resolves the path and compresses the image into a cache file on a background thread, then
 * uploads it; on success it deletes the compressed copy and broadcasts the returned URL.
 * SendSugMsg posts four text fields. Both broadcast 200 on code 0, 401 with the server's message
 * for other codes, and 601 on parse or network errors; sendImage also uses 701 for an unusable
 * path.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.LogUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSuggManager {
    private static SendSuggManager suggManager;
    private Context context;

    /**
     * Taking the class lock on every call means concurrent first calls still create only one
     * instance.
     */
    public static SendSuggManager getinstance() {
        synchronized (SendSuggManager.class) {
            if (suggManager == null) {
                suggManager = new SendSuggManager();
            }
            return suggManager;
        }
    }

    /**
     * Every broadcast below reads this field, and it stays null until init is called.
     */
    public void init(Context context) {
        this.context = context;
    }

    public void sendImage(final String imgPath) {
        // An empty or null path fails at once with status 701 on the caller's thread, and no
        // worker thread is started.
        if (TextUtils.isEmpty(imgPath)) {
            Action.actionBroadcast(context, 701, "com.longse.freeip.setPic");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(imgPath);
                if (!file.exists()) {
                    boolean iserror = true;
                    Uri uri = Uri.parse(imgPath);
                    if (null != uri) {
                        String path = uri.getPath();
                        if (null != path) {
                            LogUtil.debugLog("##SendSuggManager   sendImage  path = %s", path);
                            file = new File(path);
                            if (file.exists()) {
                                iserror = false;
                            }
                        }
                    }
                    // Status 701 is broadcast only when neither the raw string nor its URI path
                    // names an existing file.
                    if (iserror) {
                        LogUtil.debugLog("##SendSuggManager   sendImage  file is no exists");
                        Action.actionBroadcast(context, 701, "com.longse.freeip.setPic");
                        return;
                    }
                }
                // The compressed copy keeps the source file's name inside the picture cache
                // directory, so two sources with the same name share one cache file.
                String path = LocaleFileManager.getInstance().getPath(LocaleFileManager.SD_CARD_PIC_CACHE_PATH)
                        + File.separator + file.getName();

                // The compression result is not checked, so the upload goes ahead with whatever
                // file exists at path.
                LocaleFileManager.compressImageByPixel(file.getAbsolutePath(), 100F, path);
                File file1 = new File(path);
                final File delFile = file1;
                Map<String, File> paramsFile = new HashMap<>();
                paramsFile.put("imageFile", file1);

                Map<String, String> params = new HashMap<>();
                new HTTPClient("https://as.camcloud.example/account/setPic", paramsFile, params, new StringCallback() {
                    @Override
                    public void onResponse(String s, int i) {
                        LogUtil.debugLog("##SendSuggManager   sendImage  okok===" + s);
                        try {
                            JSONObject json = new JSONObject(s);
                            if (json != null) {
                                int code = json.optInt("code");
                                if (code == 0) {
                                    // The cached copy is removed only after a code 0 reply, so it
                                    // stays in the cache after a rejection or an error.
                                    if (delFile != null) {
                                        delFile.delete();
                                    }
                                    String imgUrl = json.optString("data");
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("responseDatakey", imgUrl);
                                    Action.actionBroadcast(context, 200, "com.longse.freeip.setPic", bundle);

                                } else {
                                    // getString throws when "msg" is absent, so such a reply ends
                                    // in the 601 broadcast instead of 401.
                                    String msg = json.getString("msg");
                                    Bundle b = new Bundle();
                                    b.putSerializable("responseDatakey", msg);
                                    Action.actionBroadcast(context, 401, "com.longse.freeip.setPic", b);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Action.actionBroadcast(context, 601, "com.longse.freeip.setPic");
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        if (e != null) {
                            LogUtil.debugLog("##SendSuggManager   sendImage error = %s", e.getMessage());
                        } else {
                            LogUtil.debugLog("##SendSuggManager   sendImage error = null" + i);
                        }
                        // A network failure sends 601 with no bundle, the same status a reply that
                        // cannot be parsed gets.
                        Action.actionBroadcast(context, 601, "com.longse.freeip.setPic");
                    }
                }, "imageFile", null);
            }
        }).start();
    }

    /**
     * Values are sent exactly as given, and info goes under the "email" key.
     */
    public void SendSugMsg(String message, String pic, String info, String phone) {
        Map<String, String> map = new HashMap<>();
        map.put("message", message);
        map.put("pic", pic);
        map.put("email", info);
        map.put("phone", phone);
        new HTTPClient(1, "https://www.camcloud.example/common/account/feedbackMessage", map, new StringCallback() {
            @Override
            public void onResponse(String string, int i) {
                LogUtil.debugLog("##SendSugMsg sendmsg  okok" + string);
                try {
                    JSONObject json = new JSONObject(string);
                    LogUtil.debugLog("##json===" + json);
                    if (json != null) {
                        int code = json.optInt("code");
                        if (code == 0) {
                            Action.actionBroadcast(context, 200, "com.longse.freeip.feedbackMessage");
                        } else {
                            // If "msg" is missing, the JSONException sends this down to the 601
                            // branch.
                            String msg = json.getString("msg");
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("responseDatakey", msg);
                            Action.actionBroadcast(context, 401, "com.longse.freeip.feedbackMessage", bundle);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Action.actionBroadcast(context, 601, "com.longse.freeip.feedbackMessage");
                }
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                // Transport errors are not logged here; they only broadcast 601 on the feedback
                // action.
                Action.actionBroadcast(context, 601, "com.longse.freeip.feedbackMessage");
            }
        }, null);
    }
}
