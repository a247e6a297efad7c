// Stand-in for okhttputils: one built request, run on a shared okhttp3 client; results reach the
// callback on the main looper.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    // Its default ProxySelector honours the JVM's http(s).proxyHost/proxyPort.
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;
    private long connTimeOut;
    private Call call;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    private Call newCall() {
        OkHttpClient client = CLIENT;
        if (connTimeOut > 0) {
            client = CLIENT.newBuilder().connectTimeout(connTimeOut, TimeUnit.MILLISECONDS).build();
        }
        call = client.newCall(request);
        return call;
    }

    public Response execute() throws IOException {
        return newCall().execute();
    }

    /**
     * Unlike okhttputils, whose RequestCall calls the callback's onBefore before the request goes
     * out and onAfter after onResponse or onError, this stub calls only onResponse or onError, and
     * always passes id 0 rather than the request's id.
     */
    public <T> void execute(final Callback<T> callback) {
        newCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                fail(callback, c, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (c.isCanceled()) {
                        fail(callback, c, new IOException("Canceled"));
                    } else if (!response.isSuccessful()) {
                        fail(callback, c, new IOException("HTTP " + response.code() + " " + response.message()));
                    } else if (callback != null) {
                        final T result = callback.parseNetworkResponse(response, 0);
                        onMain(() -> callback.onResponse(result, 0));
                    }
                } catch (Exception e) {
                    fail(callback, c, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    private static void fail(final Callback<?> callback, final Call c, final Exception e) {
        if (callback != null) {
            onMain(() -> callback.onError(c, e, 0));
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
