/*
 * Small, centered confirmation dialog. The message comes from setAlertContent, the cancel text
 * dismisses it, and the confirm action comes from the caller through setSure. Back presses and
 * outside taps also close it.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

public class LogoutDialog extends Dialog {
    private TextView logout;
    private TextView cancel_logout;
    private TextView sure_logout;

    public LogoutDialog(@NonNull Context context) {
        super(context);
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog_layout);
        logout = (TextView) findViewById(R.id.logout);
        cancel_logout = (TextView) findViewById(R.id.logout_cancel);
        sure_logout = (TextView) findViewById(R.id.sure_logout);
        cancel_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; the caller gets no callback for a cancel.
                LogoutDialog.this.dismiss();
            }
        });
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER_VERTICAL);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Wrap-content size with a transparent background shows just the layout's own shape as the
        // dialog.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * The confirm listener does not dismiss the dialog itself, so the caller has to call dismiss
     * when it is done.
     */
    public void setSure(View.OnClickListener listener) {
        sure_logout.setOnClickListener(listener);
    }

    /**
     * Returns this for chaining; a null or empty message keeps the layout's default text.
     */
    public LogoutDialog setAlertContent(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            logout.setText(msg);
        }
        return this;
    }
}
