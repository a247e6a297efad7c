/*
 * Plays one video stream whose URL arrives in the "play_url" intent extra. start() refuses an
 * empty URL, and onCreate sets the FrameLayoutScreenView to a one-screen preview before play()
 * runs. play() wraps the URL in an EqupInfo and a ChooseItem and gives the view a one-item list to
 * play. Of the view's callbacks, only clickAddView does anything: it reconnects. onDestroy closes
 * the screens and turns off the flags that onCreate set.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.ui.player.FrameLayoutScreenView;

import java.util.ArrayList;
import java.util.List;

public class RemotePlayerActivity extends BaseActivity implements FrameLayoutScreenView.ChooseScreenChangedListener {
    private FrameLayoutScreenView scview;

    //播放视频流地址
    public static void start(Context context, String url) {
        // A null or empty URL returns here, so the activity is never started without a stream.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent starter = new Intent(context, RemotePlayerActivity.class);
        starter.putExtra("play_url", url);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_player);
        scview = findViewById(R.id.player);
        // Any screens already open are closed before the view is configured. play() is called only
        // after switchScreen(1), once the view is fully set up.
        scview.closeAll();
        scview.setChooseScreenChangedListener(this);
        scview.setAddImgResourceType(3);
        scview.setNativeHandler();
        scview.setShowNoSupportToast(false);
        scview.setPreView(true);
        scview.switchScreen(1);
        play();
    }

    private void play() {
        Intent i = getIntent();
        // Checked again because the activity may be launched by an intent that lacks the extra. In
        // that case nothing plays.
        if (i != null && i.hasExtra("play_url")) {
            String url = i.getStringExtra("play_url");
            if (!TextUtils.isEmpty(url)) {
                // The URL is stored as the device connect server, with a fixed device id and the
                // direct and remote-play flags set.
                EqupInfo info = new EqupInfo();
                info.setEqupId("9770924838170");
                info.setDeviceConnectServer(url);
                info.setDirect(true);
                info.setRemotePlay(true);

                ChooseItem c = new ChooseItem();
                c.setInfo(info);
                c.setDirect(true);
                // The list holds one item, matching the single screen chosen by switchScreen(1).
                List<ChooseItem> res = new ArrayList<>();
                res.add(c);
                scview.setContentDataAndPlay(res);
            }
        }
    }

    @Override
    public void chooseScreenChanged(int position) {
    }

    @Override
    public void screenNumberChanged(int num) {
    }

    @Override
    public void playFaild() {
    }

    @Override
    public void reConnectStatus(boolean canCon) {
    }

    @Override
    public void clickAddView(Intent intent, int screenPosition) {
        // Tapping the add view retries the connection instead of opening another screen.
        scview.reConnect();
    }

    @Override
    public void action(Intent intent) {
    }

    @Override
    public void page(int cpage, int num) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes every screen and resets the toast and preview flags that onCreate set.
        scview.closeAllScreen();
        scview.setShowNoSupportToast(false);
        scview.setPreView(false);
    }
}
