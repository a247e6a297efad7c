/*
 * Shows one web page in a WebView: the page named by the "url" extra, or else a URL fetched with
 * ExGetWebUrlModel on a worker thread. The result is passed back to the main thread through
 * handler. The callback does nothing if the activity is finishing or its WebView has already been
 * destroyed; otherwise it dismisses the progress dialog and either loads the page or shows a
 * message when no URL came back. Back steps through the page history first. onDestroy destroys the
 * WebView and nulls the field that the callback checks.
 */
package com.xc.hdscreen.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.base.ExDeviceInfo;
import com.xc.hdscreen.base.ExGetWebUrlModel;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.ToastUtils;

/**
 * The traffic statistics web page (the menu's data statistics, as StatisticsFragment shows it):
 * the page URL is asked for on a worker thread, then loaded in the WebView. Given a "url" extra
 * (the cloud service terms), that page is loaded instead.
 */
public class WebviewActivity extends BaseActivity {

    /** showUrl is tried this many times until it gives a URL. */
    private static final int URL_TRIES = 10;

    private WebView webView;
    /**
     * The handler uses the main looper, so the posted callback may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        TitleView titleView = (TitleView) findViewById(R.id.webview_title);
        final String page = getIntent().getStringExtra("url");
        // The title depends only on whether the extra was given.
        titleView.setTitle(page == null ? R.string.data_sol : R.string.service);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webview_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Links open in this page, not in another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The dialog is dismissed only inside the posted callback; if the screen finishes first,
        // that callback returns before reaching the dismiss call.
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When a page extra is given, no request is made and the callback is posted almost
                // at once.
                final String url = page != null ? page : getUrl();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The worker may finish after the user has left or after onDestroy has
                        // run, which sets webView to null.
                        if (isFinishing() || webView == null) {
                            return;
                        }
                        dismissProgressDialog();
                        if (url == null) {
                            ToastUtils.ToastMessage(WebviewActivity.this, getString(R.string.intent_or_web));
                        } else {
                            webView.loadUrl(url);
                        }
                    }
                });
            }
        }).start();
    }

    /** Blocking; runs on the worker thread. */
    private String getUrl() {
        ExDeviceInfo info = new ExDeviceInfo();
        // The same request StatisticsFragment sends.
        info.appKey = "YOUR_APP_KEY";
        info.appSecret = "YOUR_APP_SECRET";
        info.gid = "3";
        info.org_serials = "9872222849958";
        info.dv_names = "9872222849958";
        String url = null;
        // The loop stops at the first non-null URL, after URL_TRIES attempts, or once the activity
        // is finishing; in that last case it returns null, and the callback then exits early.
        for (int i = 0; i < URL_TRIES && url == null && !isFinishing(); i++) {
            url = new ExGetWebUrlModel().showUrl(getApplicationContext(), info);
        }
        return url;
    }

    @Override
    public void onBackPressed() {
        // Back first walks back through the WebView's history, and the activity closes only when
        // none is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // The field is nulled so that a callback still queued in handler finds it null and
            // does nothing.
            webView = null;
        }
        super.onDestroy();
    }
}
