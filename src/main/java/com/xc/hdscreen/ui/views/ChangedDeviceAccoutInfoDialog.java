/*
 * Dialog that collects an account and a password for a device. The constructor inflates the
 * layout, binds the views, wires the cancel button to dismiss, and sizes the window to wrap its
 * content, centered on a transparent background. The caller sets the complete button's listener
 * and reads both inputs back. The caller can also keep a device id in that button's tag and an int
 * ID on the dialog. clear resets both fields and the tag.
 */
package com.xc.hdscreen.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

public class ChangedDeviceAccoutInfoDialog extends Dialog {
    private TextView titleTextView;

    private EditText accountEditText;

    private EditText passwordEditText;

    private TextView cancel;

    private TextView complete;

    private int ID;

    public ChangedDeviceAccoutInfoDialog(Context context) {
        super(context);
        // This must come before setContentView, because Android throws if a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.changed_device_password_dialog_layout);
        // The title view is looked up with an id from com.facebook.R, not from the app's own R
        // class.
        titleTextView = (TextView) findViewById(com.facebook.R.id.title);
        accountEditText = (EditText) findViewById(R.id.account);
        passwordEditText = (EditText) findViewById(R.id.password);
        cancel = (TextView) findViewById(R.id.cancel);
        complete = (TextView) findViewById(R.id.complete);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The window attributes are edited in place. WRAP_CONTENT lets the dialog take the width
        // of its layout instead of the default dialog width.
        Window win = this.getWindow();
        WindowManager.LayoutParams win1 = win.getAttributes();
        win1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        win1.gravity = Gravity.CENTER;
        win.setBackgroundDrawableResource(android.R.color.transparent); // 设置透明背景
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * A null or empty title is ignored, so the layout's current title text stays.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title))
            titleTextView.setText(title);
    }

    /**
     * The device id rides on the complete button's tag, so the listener passed to
     * setCompleteOnClickListener can read it from the clicked view. An empty id leaves any earlier
     * tag in place.
     */
    public void setDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId))
            complete.setTag(deviceId);
    }

    public String getInputAccount() {
        return accountEditText.getText().toString();
    }

    public void requestInputAccountFocus() {
        accountEditText.requestFocus();
    }

    public void requestInputPasswordFocus() {
        passwordEditText.requestFocus();
    }

    public String getInputPassword() {
        return passwordEditText.getText().toString();
    }

    public void setCompleteOnClickListener(View.OnClickListener onClickListener) {
        complete.setOnClickListener(onClickListener);
    }

    /**
     * The tag is reset to an empty string, not null, so code reading it after clear sees an empty
     * id.
     */
    public void clear() {
        accountEditText.setText("");
        passwordEditText.setText("");
        complete.setTag("");
    }
}
