/*
 * Shows a web page in a WebView under a title bar whose left button opens the MainActivity menu.
 * onCreateView builds the view and configures the WebView. It then starts a worker thread that
 * asks ExGetWebUrlModel for a URL, trying up to ten times. The worker stores the result in the
 * shared url field and sends STARTLOAD to a Handler bound to the thread that created the view,
 * which loads that URL. onAttach must run first, because the worker reads mContext.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.base.ExDeviceInfo;
import com.xc.hdscreen.base.ExGetWebUrlModel;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.views.TitleView;

public class StatisticsFragment extends BaseFragment{
    /**
     * Message code that tells MyHandler the url field is ready to be loaded.
     */
    public static final int STARTLOAD = 20170720;
    private WebView mWebView;
    private MyHandler handler;
    /**
     * Written by the worker thread through getUrl and read by MyHandler after STARTLOAD arrives;
     * stays null until showUrl returns a value.
     */
    private String url = null;
    /**
     * Set in onAttach; the cast throws ClassCastException if the fragment is attached to any
     * activity other than MainActivity.
     */
    private MainActivity mContext;
    private TitleView vrTitle;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (MainActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_webviewshow,null);
        vrTitle = (TitleView) v.findViewById(R.id.data_title);
        vrTitle.setTitle(R.string.data_sol);
        vrTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        vrTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac =  getActivity();
                // getActivity() returns null once the fragment is detached, so this check keeps a
                // late click from crashing.
                if(null != ac && ac instanceof MainActivity) {
                    MainActivity main = (MainActivity) ac;
                    main.openMenu();
                }
            }
        });

        // initWdget must run before initWebView, which reads mWebView, and before the worker
        // starts, which sends through handler.
        initWdget(v);
        initWebView();
        // The lookup runs on its own thread so onCreateView returns the view without waiting for
        // it; the Handler carries the result back to the creating thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                url = getUrl();
                Message m = new Message();
                m.what = STARTLOAD;
                handler.sendMessage(m);
            }
        }).start();
        return v;
    }

    private void initWdget(View v){
        mWebView = (WebView) v.findViewById(R.id.web);
        // Looper.myLooper() here is the looper of the thread running onCreateView, the main thread
        // for fragment callbacks, so handleMessage may touch the WebView.
        handler = new MyHandler(Looper.myLooper());
    }

    /**
     * Builds the device description passed to showUrl; every call returns a new object with the
     * same fixed field values.
     */
    private ExDeviceInfo getDeviceInfo(){
        ExDeviceInfo info = new ExDeviceInfo();
        info.appKey = "YOUR_APP_KEY";
        info.appSecret = "YOUR_APP_SECRET";
        info.gid = "3";
        info.org_serials = "9872222849958";
        info.dv_names    = "9872222849958";
        return info;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initWebView(){
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Cached content is used only while it is still valid per the HTTP cache headers;
        // otherwise the page is fetched from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 20 = 20,971,520 bytes, that is 20 MiB.
        mWebView.getSettings().setAppCacheMaxSize(1024*1024*20);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);//在当前的webview中跳转到新的url
                return true;
            }
        });
    }


    /**
     * Calls showUrl up to ten times and stops at the first non-null result; if every attempt
     * yields null, null is returned. Example: null, null, then a URL ends the loop with runCount =
     * 3.
     */
    private String getUrl(){
        final ExDeviceInfo deviceInfo = getDeviceInfo();
        int runCount = 0;
        do {
            // run() is called directly rather than on a new thread, so showUrl executes
            // synchronously on the caller's thread and url is set before the loop condition is
            // tested.
            new Runnable() {
                @Override
                public void run() {
                    url = new ExGetWebUrlModel().showUrl(mContext.getApplicationContext(),deviceInfo);
                }
            }.run();
            runCount++;
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 20);
        }while (null == url && runCount < 10);
        return url;
    }

    //Handler
    class MyHandler extends Handler {
        private MyHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STARTLOAD:
                    // url is read on the handler's thread; the worker assigned it before sending
                    // the message.
                    mWebView.loadUrl(url);
                    break;
                default:
                    break;
            }
        }
    }
}
