/*
 * Dialog that only shows process_dialog_layout, using the emptry_dialog style unless a theme id is
 * passed.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.xc.hdscreen.amiko.R;

public class ProcessDialog extends Dialog {

	public ProcessDialog(Context context) {
		this(context, R.style.emptry_dialog);
	}

	public ProcessDialog(Context context, int themeResId) {
		super(context, themeResId);
		setContentView(R.layout.process_dialog_layout);
	}
}
