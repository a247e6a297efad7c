/*
 * Text-entry screen that either returns a typed name or applies it to a device or channel. Callers
 * start it through one of the static starters with a mode, and onCreate reads the extras into the
 * title, hint, prefilled text, mode, device and channel. On commit the trimmed text must be
 * non-empty and at most 64 characters. Input mode returns it at once. The two change modes send
 * the new name through DeviceControllerManager and wait for a broadcast, which action() turns into
 * the activity result.
 */
package com.xc.hdscreen.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.ui.views.TitleView;

import java.util.ArrayList;
import java.util.List;

public class InputSomethingTextActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which the entered text comes back in the result intent.
     */
    public static final String RESULT_KEY = "input_something";

    /**
     * Mode values passed as startMode; they are only compared for equality in onClick and action.
     */
    public static final int CHANGE_DEVICE_NAME_MODE = 0x0096;
    public static final int INPUT_DEVICE_NAME_MODE = 0x00D5;
    public static final int CHANGE_CHANNEL_NAME_MODE = 0x0193;

    private EditText input;
    /**
     * Shown as the field's hint and reused as the message for empty input.
     */
    private String hint;
    /**
     * Prefilled text. In the change modes, committing it unchanged closes the screen without
     * sending a request.
     */
    private String defStr;

    private String deviceId;
    private String channel;

    /**
     * Used when the intent carries no startMode extra.
     */
    private int startMode = INPUT_DEVICE_NAME_MODE;

    /**
     * A null title, hint or defStr becomes an empty string, which onCreate then skips. A null ctx
     * starts nothing. requestCode comes back to the caller's onActivityResult.
     */
    public static void startInputSomethingTextActivityForResult(Activity ctx, String title, String hint, String defStr, int startMode, int requestCode) {
        if (ctx != null) {
            if (title == null) title = "";
            if (hint == null) hint = "";
            if (defStr == null) defStr = "";
            Intent i = new Intent(ctx, InputSomethingTextActivity.class);
            i.putExtra("title", title);
            i.putExtra("hint", hint);
            i.putExtra("defStr", defStr);
            i.putExtra("startMode", startMode);
            ctx.startActivityForResult(i, requestCode);
        }
    }

    /**
     * Same as above, plus the deviceId extra, which the change modes pass to
     * DeviceControllerManager.
     */
    public static void startInputSomethingTextActivityForResult(Activity ctx, String title, String hint, String defStr, int startMode, int requestCode, String deviceId) {
        if (ctx != null) {
            if (title == null) title = "";
            if (hint == null) hint = "";
            if (defStr == null) defStr = "";
            Intent i = new Intent(ctx, InputSomethingTextActivity.class);
            i.putExtra("title", title);
            i.putExtra("hint", hint);
            i.putExtra("defStr", defStr);
            i.putExtra("startMode", startMode);
            i.putExtra("deviceId", deviceId);
            ctx.startActivityForResult(i, requestCode);
        }
    }

    /**
     * Also carries channel, which CHANGE_CHANNEL_NAME_MODE sends with the rename and echoes back
     * in its result.
     */
    public static void startInputSomethingTextActivityForResult(Activity ctx, String title, String hint, String defStr, int startMode, int requestCode,
                                                                String deviceId, String channel) {
        if (ctx != null) {
            if (title == null) title = "";
            if (hint == null) hint = "";
            if (defStr == null) defStr = "";
            Intent i = new Intent(ctx, InputSomethingTextActivity.class);
            i.putExtra("title", title);
            i.putExtra("hint", hint);
            i.putExtra("defStr", defStr);
            i.putExtra("startMode", startMode);
            i.putExtra("deviceId", deviceId);
            i.putExtra("channel", channel);
            ctx.startActivityForResult(i, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_something_text);

        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        input = (EditText) findViewById(R.id.input);
        findViewById(R.id.commit).setOnClickListener(this);

        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra("title")) {
                String title = i.getStringExtra("title");
                if (!TextUtils.isEmpty(title)) {
                    titleView.setTitle(title);
                }
            }
            if (i.hasExtra("hint")) {
                hint = i.getStringExtra("hint");
                if (!TextUtils.isEmpty(hint)) {
                    input.setHint(hint);
                }
            }
            if (i.hasExtra("defStr")) {
                defStr = i.getStringExtra("defStr");
                if (!TextUtils.isEmpty(defStr)) {
                    input.setText(defStr);
                    // Puts the cursor at the end of the prefilled text.
                    input.setSelection(defStr.length());
                }
            }
            if (i.hasExtra("startMode")) {
                startMode = i.getIntExtra("startMode", INPUT_DEVICE_NAME_MODE);
            }
            if (i.hasExtra("deviceId")) {
                deviceId = i.getStringExtra("deviceId");
            }
            if (i.hasExtra("channel")) {
                channel = i.getStringExtra("channel");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                // The value is trimmed, so input made only of spaces counts as empty; for example,
                // "  Cam1 " is used as "Cam1".
                String value = input.getText().toString().trim();
                if (TextUtils.isEmpty(value)) {
                    if (!TextUtils.isEmpty(hint)) {
                        Toast.makeText(InputSomethingTextActivity.this,
                                hint, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(InputSomethingTextActivity.this,
                                R.string.input_empty, Toast.LENGTH_SHORT).show();
                    }
                    input.requestFocus();
                    return;
                }
                // The limit applies to the trimmed length: 64 characters pass, 65 show the length
                // toast.
                if (value.length() > 64) {
                    Toast.makeText(InputSomethingTextActivity.this,
                            R.string.params_max_length, Toast.LENGTH_SHORT).show();
                    input.requestFocus();
                    return;
                }

                // Input mode needs no device call and returns RESULT_OK with the text straight
                // away.
                if (startMode == INPUT_DEVICE_NAME_MODE) {
                    Intent i = new Intent();
                    i.putExtra(RESULT_KEY, value);
                    setResult(RESULT_OK, i);
                    finish();
                } else if (startMode == CHANGE_DEVICE_NAME_MODE) {
                    // When the text equals defStr, no request is sent and the screen closes with
                    // no result set.
                    if (value.equals(defStr)) {
                        finish();
                        return;
                    }
                    // The progress dialog stays open until action() receives a broadcast.
                    showProgressDialog();
                    DeviceControllerManager.getInstance().setDeviceNameAction(deviceId, value);
                } else if (startMode == CHANGE_CHANNEL_NAME_MODE) {
                    if (value.equals(defStr)) {
                        finish();
                        return;
                    }
                    showProgressDialog();
                    DeviceControllerManager.getInstance().changeChannelName(deviceId, channel, value);
                }

                break;
        }
    }

    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.setdevice");
        actions.add("com.longse.freeip.changeChannelNameaction");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        dismissProgressDialog();
        // Any result other than 200, including the default -1 when the extra is missing, keeps the
        // screen open with its text so the user can try again; the progress dialog is already
        // dismissed.
        int result = intent.getIntExtra("com.longse.freeipresultKey", -1);
        intent.getIntExtra(action, -1);

        if (result != 200) {// 设置失败
            return;
        }
        if ("com.longse.freeip.setdevice".equals(action)) {// 设备名称这些
            // The device-name broadcast finishes the screen only in CHANGE_DEVICE_NAME_MODE.
            if (startMode == CHANGE_DEVICE_NAME_MODE) {
                Intent i = new Intent();
                i.putExtra(RESULT_KEY, input.getText().toString().trim());
                setResult(RESULT_OK, i);
                finish();
            }
        } else if ("com.longse.freeip.changeChannelNameaction".equals(action)) {
            // The channel broadcast is handled in any mode. It returns the text together with the
            // channel and calls GroupManager.getGroupDevice before finishing.
            Intent i = new Intent();
            i.putExtra(RESULT_KEY, input.getText().toString().trim());
            i.putExtra("channel", channel);
            setResult(RESULT_OK, i);
            GroupManager.getInstance().getGroupDevice(0, 0, 1);
            finish();
        }
    }
}
