/*
 * Settings screen that shows the cached summer-time choice, switches push messages on or off, and
 * opens the feedback, version-check and summer-time screens. onCreate finds the views and wires
 * the click listeners once. onResume reloads the cached values each time the screen comes to the
 * front. The push switch reads its current state from JPushHelper, stores the new state in
 * StringCache under "jpushswitch", and starts push with the user id of the UserInfo that initData
 * loaded.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.jpush.JPushHelper;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SettingActivity";
    private ImageView msgCheck;//消息检测
    private RelativeLayout suggest;//意见反馈
    private RelativeLayout versionLook;//版本查询
    private RelativeLayout sumSet;//夏令时设置
    private LinearLayout activitySetting;
    private TitleView settingTitle;//标题栏
    private TextView summerTime, summShow;
    private UserInfo userInfo;
    /**
     * With intervalTime, this sets a minimum gap in milliseconds between accepted push-switch
     * clicks. For example, a click accepted at 10000 ms followed by one at 11500 ms gives 10000 +
     * 2000 > 11500, so the second click only shows a toast.
     */
    private static final int TIME_INTERVAL = 2000;//避免点击之间的时间间隔过短
    /**
     * Starts at 0, so the first click always passes the check, because 0 + 2000 is below any
     * current clock time.
     */
    private long intervalTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is loaded here rather than in onCreate, so the summer-time text and the push icon
        // are refreshed whenever the user returns from another screen.
        initData();

    }

    private void initView() {
        settingTitle = (TitleView) findViewById(R.id.setting_title);
        msgCheck = (ImageView) findViewById(R.id.msg_check);
        suggest = (RelativeLayout) findViewById(R.id.suggest);
        versionLook = (RelativeLayout) findViewById(R.id.version_look);
        sumSet = (RelativeLayout) findViewById(R.id.sum_set);
        activitySetting = (LinearLayout) findViewById(R.id.activity_setting);
        summerTime = (TextView) findViewById(R.id.summer_time);
        summShow = (TextView) findViewById(R.id.summ_show);
        //基本控件的事件
        settingTitle.setTitle(R.string.main_setting);
        settingTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sumSet.setOnClickListener(this);
        msgCheck.setOnClickListener(this);
        suggest.setOnClickListener(this);
        versionLook.setOnClickListener(this);
    }

    private void initData(){
        // Falls back to "0" when nothing has been cached under "itemchoose".
        String ss = StringCache.getInstance().queryCache("itemchoose","0");
        summShow.setText(ss);
        // The user read here is what openJpush later passes to startJPush, so this must run before
        // the switch is tapped.
        userInfo = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
        // The icon follows JPushHelper's live state: icon_you_nor when push is open, icon_zuo_nor
        // when it is closed.
        msgCheck.setBackgroundResource(JPushHelper.getInstance().isOpen() ? R.drawable.icon_you_nor: R.drawable.icon_zuo_nor);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.msg_check://消息提醒开关控制键
                if (intervalTime + TIME_INTERVAL > System.currentTimeMillis()) {
                    ToastUtils.ToastMessage(this,getString(R.string.noti_click));
                } else {
                    openJpush();
                    // The timestamp is updated only on accepted clicks, so rejected clicks do not
                    // extend the waiting time.
                    intervalTime = System.currentTimeMillis();
                }
                break;
            case R.id.suggest://意见反馈
                Action.startSuggestionActivity(SettingActivity.this);
                break;
            case R.id.sum_set://夏令时设置
                // Before the summer-time screen starts, the value shown now is put into
                // StringCache under "str".
                StringCache.getInstance().addCache("str", summShow.getText().toString());
                Intent i = new Intent(this, SummerTimeSetActivity.class);
                startActivity(i);
                break;
            case R.id.version_look://版本查询
                Action.startCheckVersionActivity(this);
                break;
        }
    }
    /**
     * Flips push to the opposite of what JPushHelper.isOpen() reports. The cached "jpushswitch"
     * flag ("0" off, "1" on), the push service and the icon are all updated together, so they stay
     * in step with each other.
     */
    private void openJpush() {
        LogUtil.e(TAG, "isOpen" + JPushHelper.getInstance().isOpen());
        if (JPushHelper.getInstance().isOpen()) {
            StringCache.getInstance().addCache("jpushswitch","0");
            JPushHelper.getInstance().stopJPush();
            msgCheck.setBackgroundResource(R.drawable.icon_zuo_nor);
        } else {
            StringCache.getInstance().addCache("jpushswitch","1");
            // Uses the id from the userInfo that initData loaded in onResume.
            JPushHelper.getInstance().startJPush(userInfo.getUserId());
            msgCheck.setBackgroundResource(R.drawable.icon_you_nor);
        }
    }
}
