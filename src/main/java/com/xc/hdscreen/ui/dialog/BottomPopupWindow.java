/*
 * Full-screen pop-up that reports a found device. setShakeDeviceText fills the message from a
 * string resource, and setShakeHasDeviceClickListener wires the tappable area.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

public class BottomPopupWindow extends PopupWindow {
	private static final String TAG = "BottomPopupWindow";

	private View shakeHasDevice;
	private TextView shakeDeviceNumber;
	/**
	 * Kept so that setShakeDeviceText can resolve its format string.
	 */
	private Context ctx;

	public BottomPopupWindow(Activity context) {
		super(context);

		ctx = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.bottom_pop, null);

		// 摇到设备popupwindow
		shakeHasDevice = mView.findViewById(R.id.shake_has_device);
		shakeDeviceNumber = (TextView) mView
				.findViewById(R.id.shake_device_number);

		setContentView(mView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		// Outside touches do not dismiss it, so the caller closes it, for example from the click
		// listener.
		setOutsideTouchable(false);
		setAnimationStyle(R.style.Animation);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
	}

	public void setShakeHasDeviceClickListener(View.OnClickListener l) {
		if (shakeHasDevice != null) {
			shakeHasDevice.setOnClickListener(l);
		}
	}

	public void setShakeDeviceText(String deviceNumber) {
		if (shakeDeviceNumber != null) {
			// shake_found_device is used as a format string, and deviceNumber fills its
			// placeholder; passing "3" yields the resource text with 3 in that spot.
			shakeDeviceNumber.setText(String.format(
					ctx.getString(R.string.shake_found_device), deviceNumber));
		}
	}

}
