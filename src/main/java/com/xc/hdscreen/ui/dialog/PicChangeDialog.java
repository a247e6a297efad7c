/*
 * Full-width dialog anchored at the bottom, with two actions supplied by the caller and a cancel
 * view that only dismisses. Neither action closes the dialog, so the handlers have to dismiss it
 * themselves.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

public class PicChangeDialog extends Dialog {
	private TextView camera;
	private TextView piture;

	public PicChangeDialog(Context context) {
		super(context);
		// Must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.icon_change);
		camera = (TextView) findViewById(R.id.icon_camera);
		piture = (TextView) findViewById(R.id.choose_picture);
		findViewById(R.id.icon_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PicChangeDialog.this.dismiss();
			}
		});
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		// Bottom gravity with match-parent width and wrap-content height pins the dialog as a
		// sheet along the bottom edge.
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	public void setCameraClick(View.OnClickListener listener) {
		camera.setOnClickListener(listener);
	}

	public void setPitureClick(View.OnClickListener listener) {
		piture.setOnClickListener(listener);
	}
}
