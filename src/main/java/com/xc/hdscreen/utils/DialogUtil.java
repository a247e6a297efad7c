/*
 * Static helpers that build simple alert dialogs, plus a progress dialog that is returned unshown,
 * from title and message strings.
 */
package com.xc.hdscreen.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

	public static void showDialogWithPositivBnt(String tip,
			String paramString, String bntName, Context paramContext) {
		// The positive button's listener does nothing; clicking the button still closes the
		// dialog, as AlertDialog buttons do by default.
		new AlertDialog.Builder(paramContext).setTitle(tip)
				.setMessage(paramString)
				.setPositiveButton(bntName, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
					}
				}).create().show();
	}

	/**
	 * Builds the same single-button dialog as showDialogWithPositivBnt; no negative button is
	 * added here.
	 */
	public static void showDialogWithPositivAndNavgBnt(String tip,
			String paramString, String bntName, Context paramContext) {
		new AlertDialog.Builder(paramContext).setTitle(tip)
				.setMessage(paramString)
				.setPositiveButton(bntName, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
					}
				}).create().show();
	}

	/**
	 * Returns the dialog without showing it, so the caller must call show() and later dismiss it.
	 */
	public static ProgressDialog showPrograssDialog(String paramString1,
			String paramString2, Context paramContext) {
		ProgressDialog localProgressDialog = new ProgressDialog(paramContext);
		localProgressDialog.setTitle(paramString1);
		localProgressDialog.setMessage(paramString2);
		return localProgressDialog;
	}
}
