/*
 * Hosts a playback fragment, a preview fragment and a VR fragment for one device passed in the
 * "info" extra. onCreate finishes at once if the extra is missing. Otherwise it shows the VR
 * fragment when the device type is "IPC_5", or clears four StringCache keys and shows the preview
 * fragment. showFg passes the device to whichever fragment it shows. onDestroy clears the same
 * four keys again.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.ui.fragment.PanoramicVRFragment;
import com.xc.hdscreen.ui.fragment.PlaybackFragment;
import com.xc.hdscreen.ui.fragment.PrewVideoFragment;
import com.xc.hdscreen.utils.StringCache;

/**
 * SN登录，回放和预览公用一个sn登录界面
 */

public class SNLoginActivity extends BaseActivity {
    public final static String PLAY_BACK_FRAGMENT_TAG = "play_back_fg_tag";
    public final static String PREVIEW_FRAGMENT_TAG = "preview_fg_tag";
    public final static String VR_FRAGMENT_TAG = "vr_fg_tag";

    private EqupInfo info;
    public static void startSNLoginActivity(Context ctx, EqupInfo info){
        // A null context or device returns silently and starts nothing.
        if(ctx == null || info == null)
            return;
        Intent i = new Intent(ctx,SNLoginActivity.class);
        i.putExtra("info",info);
        ctx.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snlogin);
        Intent i = getIntent();
        if(i != null && i.hasExtra("info")){
            info = (EqupInfo) i.getSerializableExtra("info");
        }
        // Finishing here means no fragment is ever shown without a device.
        if(info == null){
            finish();
        }else{
            setFragmentSwitchMode(1);
            if("IPC_5".equals(info.getDeviceDetatilType())){
                showFg(VR_FRAGMENT_TAG);
            }else{
                // Screen position, screen count and page are set to -1 and "configsplay" is
                // cleared, so the preview starts without values left in the cache.
                StringCache.getInstance().saveBusinessDate("mScreenPosition", -1);
                StringCache.getInstance().saveBusinessDate("mscreenNum", -1);
                StringCache.getInstance().saveBusinessDate("mpage", -1);
                StringCache.getInstance().saveBusinessDate("configsplay",null);
                showFg(PREVIEW_FRAGMENT_TAG);
            }
        }
    }

    /**
     * Every fragment receives the same device under "sndevice". The key must be one of the three
     * tags registered in addFragment.
     */
    public void showFg(String key) {

        Bundle args = new Bundle();
        args.putSerializable("sndevice",info);
        showFragment(key,args);
    }

    @Override
    public boolean hasFragment() {
        return true;
    }

    @Override
    public void addFragment() {
        super.addFragment();
        // These three tags are the only keys that showFg can show.
        addFragment(PLAY_BACK_FRAGMENT_TAG, PlaybackFragment.class);
        addFragment(PREVIEW_FRAGMENT_TAG, PrewVideoFragment.class);
        addFragment(VR_FRAGMENT_TAG, PanoramicVRFragment.class);
    }

    @Override
    public int getFramentLayoutID(String key) {
        // All three fragments use the same content_fg container, whatever the key.
        return R.id.content_fg;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same reset as in onCreate, so these cached values do not outlive this activity.
        StringCache.getInstance().saveBusinessDate("mScreenPosition", -1);
        StringCache.getInstance().saveBusinessDate("mscreenNum", -1);
        StringCache.getInstance().saveBusinessDate("mpage", -1);
        StringCache.getInstance().saveBusinessDate("configsplay",null);
    }
}
