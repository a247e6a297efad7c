/*
 * Sends the app's HTTP requests through OkHttpUtils and adds a Cookie header holding a language
 * code and, after login, a session id kept in StringCache under "cookie". Each constructor packs
 * its arguments into an HttpConfig, builds a RequestCall with createRequest and gives it a
 * 5-second connect timeout. If no cookie is cached, the config is queued in waitWorks and
 * requestCookie is called; its callback then replays the queue or fails each entry with code 216.
 * The static isGetCookieing flag is set while that fetch runs, and during it the constructors
 * report 216 instead of sending. Two constructors turn the outcome into an Action broadcast of a
 * numeric code.
 */
package com.xc.hdscreen.utils;

import android.content.Context;
import android.text.TextUtils;

import com.xc.hdscreen.base.Action;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFileBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPClient {

    private static final String TAG = "HTTPClient";
    private static final String apiURL = "https://as.service.example/account/getCookie";
    /**
     * Stays null: no method in this class assigns it.
     */
    private Response response;
    /**
     * Holds the last RequestCall built by a constructor or by requestCookie; cancelHTTP cancels
     * only that one.
     */
    private RequestCall call;

    private HttpConfig httpConfig;

    public final static int GET_METHOD = 0;

    public final static int POST_METHOD = 1;

    private final static int FORM_METHOD = 2;

    private final static int POST_FILE = 3;

    /**
     * Static and volatile, so every HTTPClient instance, on any thread, sees a cookie fetch
     * started by any other instance.
     */
    private static volatile boolean isGetCookieing = false;

    /**
     * Configs queued by this instance until its cookie fetch ends; the requestCookie callbacks
     * read this list.
     */
    private List<HttpConfig> waitWorks = new ArrayList<>();

    /**
     * get post 请求
     */
    public HTTPClient(final int method, final String url, final Map<String, String> params, final Callback requestCallback
            , final Object tag) {
        // While a cookie fetch is running, the request is not queued or sent; the caller only gets
        // onError with id 216 and null call and exception.
        if(isGetCookieing) {
            if(requestCallback != null) {
                requestCallback.onError(null, null, 216);
            }
        }else {
            httpConfig = new HttpConfig();
            httpConfig.setMethod(method);
            httpConfig.setUrl(url);
            httpConfig.setParams(params);
            httpConfig.setTag(tag);
            httpConfig.setRequestCallback(requestCallback);

            call = createRequest(httpConfig);
            System.out.println("HTTPClient###URL==== %s "+httpConfig.toString());
            if(call != null) {
                System.out.println("HTTPClient###URL=null=== %s "+httpConfig.toString());

                call.connTimeOut(5000L);

                // With no cached cookie, the request is queued and the RequestCall built above is
                // not executed; requestCookie builds a new one from the same config once the
                // cookie arrives.
                if(!hasCookie()) {
                    waitWorks.add(httpConfig);
                    requestCookie();
                }else {
                    // Without a callback, execute() runs the request synchronously on the calling
                    // thread and its Response is discarded; with a callback, it runs
                    // asynchronously.
                    if(requestCallback == null) {
                        try {
                            call.execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else {
                        call.execute(requestCallback);
                    }
                }
            }
        }
    }

    /**
     * 文件上传
     */
    public HTTPClient(String url, String key, File file, Callback requestCallback) {
        // An empty or null url makes this constructor do nothing, and the callback is never
        // called.
        if (!TextUtils.isEmpty(url)) {
            Map<String, File> params = new HashMap<>();
            // The file goes in under the caller's key; "filename" is also sent as a normal form
            // field holding the file's name.
            params.put(key, file);
            Map<String, String> param = new HashMap<>();
            param.put("filename", file.getName());

            HttpConfig config = new HttpConfig();
            config.setMethod(FORM_METHOD);
            config.setParams(param);
            config.setTag(null);
            config.setUrl(url);
            config.setFileKey(key);
            config.setParamsFile(params);
            config.setRequestCallback(requestCallback);

            call = createRequest(config);
            if(call != null) {
                call.connTimeOut(5000L);

                if(!hasCookie()) {
                    // The fetch flag is checked only when no cookie is cached, so a cached cookie
                    // lets this upload go out even while a fetch is running.
                    if(!isGetCookieing) {
                        waitWorks.add(config);
                        requestCookie();
                    }else if(requestCallback != null) {
                        requestCallback.onError(null, null, 216);
                    }
                }else {
                    if(requestCallback == null) {
                        try {
                            call.execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else {
                        call.execute(requestCallback);
                    }
                }
            }
        }
    }

    /**
     * 多文件上传请求
     */
    public HTTPClient(String url, Map<String, File> paramsFile, Map<String, String> params, Callback requestCallback,
                      String fileKey, Object tag) {
        if (!TextUtils.isEmpty(url)) {

            // Same as the first constructor: any running cookie fetch short-circuits to error 216
            // before a config is built.
            if(isGetCookieing) {
                if(requestCallback != null) {
                    requestCallback.onError(null, null, 216);
                }
            }else{
                HttpConfig config = new HttpConfig();
                config.setMethod(FORM_METHOD);
                config.setParams(params);
                config.setTag(tag);
                config.setUrl(url);
                config.setFileKey(fileKey);
                config.setParamsFile(paramsFile);
                config.setRequestCallback(requestCallback);

                call = createRequest(config);
                if(call != null) {
                    call.connTimeOut(5000L);

                    if(!hasCookie()) {
                        waitWorks.add(config);
                        requestCookie();
                    }else {
                        if(requestCallback == null) {
                            try {
                                call.execute();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else {
                            call.execute(requestCallback);
                        }
                    }
                }
            }
        }
    }

    /**
     * 文件上传请求，结果通过Action广播返回
     */
    public HTTPClient(String url, Map<String, File> paramsFile, Map<String, String> params, final Context ctx,
                      final String action, String fileKey
            , Object tag) {
        // Wraps the multi-file constructor; the result becomes a broadcast of action with a
        // numeric code instead of a callback.
        this(url, paramsFile, params, new StringCallback() {

            @Override
            public void onResponse(String response, int id) {
                LogUtil.debugLog("HTTPClient###addfile response====" + response);
                int code;
                try {
                    // optInt returns 0 when "code" is missing; a body that is not a JSON object
                    // throws and becomes 501, and the code is broadcast unchanged, so 0 stays 0
                    // here.
                    code = new JSONObject(response).optInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    code = 501;
                }
                Action.actionBroadcast(ctx, code, action);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.debugLog("HTTPClient###addfile error====" + (e != null ? e.getMessage() : "null"));
                // Transport failures, including the 216 errors reported during cookie fetching,
                // are broadcast as 601.
                Action.actionBroadcast(ctx, 601, action);
            }
        }, fileKey, tag);
    }

    /**
     * 普通请求，执行结果返回到Action广播
     */
    public HTTPClient(final Context ctx, String url, Map<String, String> params, final String action) {
        // Always a JSON POST with no tag; the body is built by getPostNameParam.
        this(POST_METHOD, url, params, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.debugLog("HTTPClient ##onResponse result = " + response);

                int code;
                try {
                    code = new JSONObject(response).optInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    code = 501;
                }
                // A server code of 0 is broadcast as 200 and others pass through: {"code":0} gives
                // 200, {"code":3} gives 3, and a non-JSON body gives 501.
                Action.actionBroadcast(ctx, code == 0 ? 200 : code, action);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.debugLog("httpclient#onerror error = " + (e == null ? "null" : e.getMessage()));
                Action.actionBroadcast(ctx, 601, action);
            }
        }, null);
    }

    private boolean hasCookie() {
        // Any non-empty cached value counts as a cookie; it is not checked for expiry or validity.
        LogUtil.debugLog("cookie set = %s", !TextUtils.isEmpty(StringCache.getInstance().queryCache("cookie", "")));
        return !TextUtils.isEmpty(StringCache.getInstance().queryCache("cookie", ""));
    }

    //请求cookie
    public void requestCookie() {
        // Set before the fetch is built, so constructors that run from here on report 216 until
        // one of the callbacks below clears it.
        isGetCookieing = true;

        HttpConfig config = new HttpConfig();
        config.setMethod(POST_METHOD);
        // This string equals apiURL, so createRequest sends only the language code in the Cookie
        // header, with no session id.
        config.setUrl("https://as.service.example/account/getCookie");
        config.setRequestCallback(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // The flag is cleared before queued callbacks are notified, so a request made from
                // inside onError is not blocked by it.
                isGetCookieing = false;

                for(HttpConfig hc : waitWorks) {
                    if (hc.getRequestCallback() != null) {
                        hc.getRequestCallback().onError(null, null, 216);
                    }
                }
            }

            @Override
            public void onResponse(String response, int id) {
                LogUtil.debugLog("getcookie response received");

                isGetCookieing = false;

                try {
                    JSONObject jobject = new JSONObject(response);
                    // getInt throws if "code" is missing and getString throws if "data" is
                    // missing; either exception lands in the catch below and fails the whole
                    // queue.
                    int code = jobject.getInt("code");
                    if(code == 0) {
                        String cookie = jobject.getString("data");
                        // The "data" string is stored as the cookie before the queue is replayed,
                        // so createRequest puts it into each rebuilt request's PHPSESSID.
                        boolean issave = StringCache.getInstance().addCache("cookie", cookie);
                        LogUtil.debugLog("getcookie save boolean = %s", issave);

                        for(HttpConfig hc : waitWorks) {
                            // Each queued request is rebuilt rather than reused, so its Cookie
                            // header is read after the new cookie has been saved.
                            RequestCall rcall = createRequest(hc);
                            if(rcall != null) {

                                rcall.connTimeOut(5000L);

                                if(hc.getRequestCallback() != null) {
                                    rcall.execute(hc.getRequestCallback());
                                }else {
                                    rcall.execute();
                                }
                            }
                        }
                        // Skips the failure loop below, which is reached only on a non-zero code
                        // or a parse error.
                        return;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // Each queued request that has a callback gets onError with id 216; those without
                // one are dropped silently.
                for(HttpConfig hc : waitWorks) {
                    if (hc.getRequestCallback() != null) {
                        hc.getRequestCallback().onError(null, null, 216);
                    }
                }
            }
        });

        // The fetch goes into the shared call field, so a cancelHTTP during the fetch cancels it
        // and not the queued request.
        call = createRequest(config);
        LogUtil.debugLog("HTTPClient###URL==== %s ", config);
        if(call != null) {
            call.execute(config.getRequestCallback());
        }
    }

    public void cancelHTTP() {
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * 自定义请求配置
     */
    private RequestCall createRequest(HttpConfig config) {
        // Returns null for a null config or a method value not handled below; every caller then
        // skips execution.
        RequestCall call = null;
        if (config == null) {
            return call;
        }
        String url = config.getUrl();
        Map<String, String> params = config.getParams();
        Object tag = config.getTag();

        if (config.getMethod() == GET_METHOD) {
            // The cookie endpoint gets only "language=xx"; every other url also gets ";PHPSESSID="
            // plus the cached cookie, which is empty if nothing is cached.
            GetBuilder getBuilder = OkHttpUtils.get().url(url).addHeader("Cookie", url.equals(apiURL)
                    ? "language=" + getSystemLanguage() : "language=" + getSystemLanguage() + ";PHPSESSID="
                    + StringCache.getInstance().queryCache("cookie", ""));

            if (params != null) {
                Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    // Null values become empty strings when added as query parameters.
                    if (entry.getValue() == null)
                        getBuilder.addParams(entry.getKey(), "");
                    else
                        getBuilder.addParams(entry.getKey(), entry.getValue());
                }
            }
            if (tag != null) {
                getBuilder.tag(tag);
            }
            call = getBuilder.build();

        } else if (config.getMethod() == POST_METHOD) {

            PostStringBuilder postBuilder = OkHttpUtils.postString().url(url).addHeader("Cookie", url.equals(apiURL)
                    ? "language=" + getSystemLanguage() : "language=" + getSystemLanguage() + ";PHPSESSID="
                    + StringCache.getInstance().queryCache("cookie", ""));

            if (tag != null) {
                postBuilder.tag(tag);
            }

            // The parameters are sent as a JSON body in the envelope that getPostNameParam builds,
            // not as form fields.
            call = postBuilder.content(getPostNameParam(params))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build();

            // getPostNameParam is called again here, so the logged requestNo can differ from the
            // one sent.
            LogUtil.debugLog("httprequest##params = %s", getPostNameParam(params));

        } else if (config.getMethod() == FORM_METHOD) {
            // A null file map is replaced with an empty one, so a form post with no files still
            // builds.
            Map<String, File> paramsFile = config.getParamsFile();
            String fileKey = config.getFileKey();
            if (paramsFile == null) {
                paramsFile = new HashMap<>();
            }
            PostFormBuilder build = OkHttpUtils.post().url(config.getUrl());

            if (tag != null) {
                build.tag(tag);
            }
            Set<Map.Entry<String, File>> fileEntities = paramsFile.entrySet();

            // config.getParams() is passed in as it is, including the "filename" entry added by
            // the single-file constructor.
            build.params(config.getParams()).addHeader("Cookie",
                    url.equals(apiURL)? "language="+getSystemLanguage() :
                            "language=" + getSystemLanguage() +";PHPSESSID="
                            +StringCache.getInstance().queryCache("cookie", ""));
            for (Map.Entry<String, File> e : fileEntities) {
                // A non-null fileKey replaces every map key, so all files are sent under that one
                // part name; with a null fileKey each file keeps its own map key.
                String key = (fileKey == null) ? e.getKey() : fileKey;

                build.addFile(key, e.getValue().getName(), e.getValue());
            }
            call = build.build();
        } else if (config.getMethod() == POST_FILE) {
            PostFileBuilder build = OkHttpUtils.postFile().url(config.getUrl());
            // Sends only the file stored under fileKey as the body; its Cookie header always
            // includes PHPSESSID, even for the cookie endpoint.
            build.file(config.getParamsFile().get(config.getFileKey())).addHeader("Cookie",
                    "language="+getSystemLanguage()+";PHPSESSID="
                    +StringCache.getInstance().queryCache("cookie", ""));
            call = build.build();
        }

        return call;
    }



    /**
     * Wraps the parameters in a JSON envelope and returns an empty string if building it throws.
     */
    private static String getPostNameParam(Map<String, String> params) {

        try {
            JSONObject jobject = new JSONObject();

            // requestNo is the current time in milliseconds as a string; liveTime and clientId are
            // fixed values.
            jobject.put("requestNo", "" + System.currentTimeMillis());
            jobject.put("liveTime", "30");
            jobject.put("clientId", 217);

            if (params != null) {
                Set<Map.Entry<String, String>> set = params.entrySet();
                Iterator<Map.Entry<String, String>> it = set.iterator();
                // An empty map gives "param":"", just as a null map does.
                if (!it.hasNext()) {
                    jobject.put("param", "");
                    return jobject.toString();
                }

                JSONObject job = new JSONObject();

                // a single parameter is sent as a bare value instead of an object
                boolean isSizeisOne = false;
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    job.put(entry.getKey(), entry.getValue());

                    // With one entry, param is its bare value and the object built in job is never
                    // used: {"id":"5"} gives "param":"5", while {"a":"1","b":"2"} gives
                    // "param":{"a":"1","b":"2"}.
                    if(set.size() == 1) {
                        isSizeisOne = true;
                        jobject.put("param", entry.getValue());
                    }
                }

                if(!isSizeisOne) {
                    jobject.put("param", job);
                }

            }else{
                jobject.put("param", "");
            }

            return jobject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 根据本地语言判断返回上传语言
     */
    public static String getSystemLanguage() {
        // 获取本地语系
        String local_language = Locale.getDefault().getLanguage();
        LogUtil.debugLog("HTTPClientlanguage=====lan=== %s ", local_language);
        // Maps the device language to the server's code: zh to cn, ru to py, pt to por, en and es
        // unchanged, and any other language to en.
        if (local_language.equals("zh")) {
            local_language = "cn";
        } else if (local_language.equals("ru")) {
            local_language = "py";
        } else if (local_language.equals("pt")) {
            local_language = "por";
        } else if (local_language.equals("en")) {
            local_language = "en";
        } else if (local_language.equals("es")) {
            local_language = "es";
        } else
            local_language = "en";

        return local_language;
    }

    /**
     * Inner, non-static class holding everything needed to build a request, so a queued request
     * can be rebuilt later by createRequest.
     */
    class HttpConfig {
        private int method;
        private String url;
        private Map<String, String> params;
        private Callback requestCallback;
        private Object tag;
        private Map<String, File> paramsFile;
        private String fileKey;

        public int getMethod() {
            return method;
        }

        public void setMethod(int method) {
            this.method = method;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public Callback getRequestCallback() {
            return requestCallback;
        }

        public void setRequestCallback(Callback requestCallback) {
            this.requestCallback = requestCallback;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public Map<String, File> getParamsFile() {
            return paramsFile;
        }

        public void setParamsFile(Map<String, File> paramsFile) {
            this.paramsFile = paramsFile;
        }

        public String getFileKey() {
            return fileKey;
        }

        public void setFileKey(String fileKey) {
            this.fileKey = fileKey;
        }

        @Override
        public String toString() {
            // Leaves out the callback, tag and file map, so the logged text shows only method,
            // url, params and fileKey.
            return "HttpConfig{" +
                    "method=" + method +
                    ", url='" + (url == null ? "null": url) + '\'' +
                    ", params=" + (params == null ? "null" :params )+
                    ", fileKey = "+(fileKey == null ? "null" : fileKey)+
                    '}';
        }
    }
}
