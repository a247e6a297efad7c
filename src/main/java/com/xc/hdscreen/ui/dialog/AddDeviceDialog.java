/*
 * Full-screen dialog that offers several ways to add a device. The constructor inflates the layout
 * and keeps the option views, and callers then attach their own click handlers through the
 * setters. Only the view with id top dismisses the dialog by itself, so every other option does
 * nothing until a listener is set.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.xc.hdscreen.amiko.R;

public class AddDeviceDialog extends Dialog {
	private View serial;
	private View net;
	private View wifi;
	private View yaoyiyao;
	private View ipaddress;

	public AddDeviceDialog(@NonNull Context context) {
		super(context);
		// The no-title feature must be requested before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_dialog_layout);
		serial = findViewById(R.id.serial_add);
		net = findViewById(R.id.net_add);
		wifi = findViewById(R.id.wifi_add);
		yaoyiyao = findViewById(R.id.yaoyiyao);
		ipaddress = findViewById(R.id.ipaddress);
		findViewById(R.id.top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Back presses and outside touches do not close it; tapping the top view is the built-in
		// way out.
		setCancelable(false);
		Window win = this.getWindow();
		// A transparent window background and MATCH_PARENT width and height let the layout draw
		// the whole screen instead of the default dialog frame.
		win.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lay = win.getAttributes();
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;
		lay.gravity = Gravity.CENTER_VERTICAL;
		win.setAttributes(lay);
	}

	/**
	 * Each setter does nothing when its view was not found in the layout, so a missing id does not
	 * throw here.
	 */
	public void setSerialClickListener(View.OnClickListener l) {
		if (serial != null) {
			serial.setOnClickListener(l);
		}
	}

	public void setNetClickListener(View.OnClickListener l) {
		if (net != null) {
			net.setOnClickListener(l);
		}
	}

	public void setWifiClickListener(View.OnClickListener l) {
		if (wifi != null) {
			wifi.setOnClickListener(l);
			// The ap_add view gets the same listener as wifi, and only when the wifi view exists,
			// so one handler serves both taps.
			findViewById(R.id.ap_add).setOnClickListener(l);
		}
	}

	// 摇一摇listener
	public void setYaoyiyaoClickListener(View.OnClickListener l) {
		if (yaoyiyao != null) {
			yaoyiyao.setOnClickListener(l);
		}
	}

	// IP添加
	public void setIpaddressClickListener(View.OnClickListener l) {
		if (ipaddress != null) {
			ipaddress.setOnClickListener(l);
		}
	}
}
