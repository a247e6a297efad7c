/*
 * Reads the edit type and the current value from the starting intent and fills the input with that
 * value. On save, an empty value is refused, an unchanged one closes the screen without a request,
 * and any other value is sent as a nickname or real-name request through UserControllerManager.
 * Replies come back as broadcasts through getActions and action. A success code patches the cached
 * UserInfo and asks for a user info reload, whose broadcast then closes the screen. A failure code
 * only hides the progress dialog and shows a message. The field value links save and action, so
 * the cache gets exactly the text that was sent.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.manage.UserControllerManager;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the user's nickname (type 0) or real name (type 1), saves it on the server, then reloads
 * the user info and closes.
 */
public class UserMsg_SettingActivity extends BaseActivity {

    /**
     * Any type other than this one is treated as the real name, both for the title and hint and
     * for the request sent.
     */
    private static final int TYPE_NICKNAME = 0;
    /**
     * These three actions are returned by getActions. The first two carry the reply to a set
     * request, and the third carries the reply to the user info reload.
     */
    private static final String ACTION_NICKNAME = "com.longse.freeip.setnicknameaction";
    private static final String ACTION_REALNAME = "com.longse.freeip.setrealnameaction";
    private static final String ACTION_USERINFO = "com.longse.freeip.getuserinfoaction";

    private int type;
    /**
     * This is the value shown on entry; a save whose trimmed text equals it closes without a
     * request.
     */
    private String current;
    /**
     * This is the text of the last save. action reads it to write the same text into the cached
     * UserInfo once the reply succeeds.
     */
    private String value;
    /** True once this screen asked for the user info refresh. */
    private boolean refreshing;
    private EditText input;
    private UserControllerManager userControllerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(R.color.bg_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_msg_setting);
        userControllerManager = UserControllerManager.getInstance();
        Intent i = getIntent();
        // The type defaults to the nickname when the extra is missing.
        type = i.getIntExtra("type", TYPE_NICKNAME);
        current = i.getStringExtra("current");

        TitleView titleView = (TitleView) findViewById(R.id.usermsg_title);
        titleView.setTitle(type == TYPE_NICKNAME ? R.string.usermsg_nickname : R.string.usermsg_realname);
        titleView.setTitleRightText(R.string.save);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        input = (EditText) findViewById(R.id.usermsg_input);
        input.setHint(type == TYPE_NICKNAME ? R.string.usermsg_nickname : R.string.usermsg_realname);
        if (!TextUtils.isEmpty(current)) {
            input.setText(current);
            // This puts the cursor after the text that was filled in.
            input.setSelection(current.length());
        }
    }

    private void save() {
        // The text is trimmed, so input made only of spaces counts as empty.
        value = input.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            ToastUtils.ToastMessage(this, getString(R.string.input_empty));
            input.requestFocus();
        } else if (value.equals(current)) {
            finish();
        } else {
            // The dialog stays up until a reply broadcast arrives; on success it stays up through
            // the reload as well.
            showProgressDialog();
            if (type == TYPE_NICKNAME) {
                userControllerManager.setNickNameAction(value);
            } else {
                userControllerManager.setRealNameAction(value);
            }
        }
    }

    @Override
    public List<String> getActions() {
        List<String> list = new ArrayList<>();
        list.add(ACTION_NICKNAME);
        list.add(ACTION_REALNAME);
        list.add(ACTION_USERINFO);
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver receiver) {
        // The code is -1 when the extra is absent, which falls to the default case and is ignored.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        if (ACTION_USERINFO.equals(action)) {
            // Only the refresh this screen asked for closes it.
            if (refreshing) {
                dismissProgressDialog();
                finish();
            }
            return;
        }
        switch (result) {
            case 200:
                // The cached info shows the new value even if the refresh below fails.
                UserInfo info = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
                if (info != null) {
                    if (type == TYPE_NICKNAME) {
                        info.setSubName(value);
                    } else {
                        info.setRealName(value);
                    }
                    // The object is saved back under the same key, so later readers of the cache
                    // get the new name.
                    StringCache.getInstance().saveBusinessDate("userInfo", info);
                }
                ToastUtils.ToastMessage(this, getString(R.string.change_info_success));
                // This marks the coming ACTION_USERINFO broadcast as this screen's own; a user
                // info broadcast that arrives while this is false leaves the screen open.
                refreshing = true;
                userControllerManager.getUserInfoaction();
                break;
            case 401:
                dismissProgressDialog();
                // The server's message is read from a bundle stored under the same key as the
                // message inside it.
                Bundle bundle = intent.getBundleExtra("responseDatakey");
                if (bundle != null) {
                    ToastUtils.ToastMessage(this, bundle.getString("responseDatakey"));
                }
                break;
            case 601:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            // Other codes change nothing, and the progress dialog stays showing.
            default:
                break;
        }
    }
}
