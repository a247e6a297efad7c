/*
 * Turns the server's order JSON into a WeChat PayReq, sends it through an API object made for the
 * order's app id, and reports success, cancel or error to the caller's listener.
 */
package com.xc.hdscreen.utils.facebook;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.xc.hdscreen.amiko.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat Pay of an order the app's server made. The order JSON carries WeChat's fields appid,
 * partnerid, prepayid, noncestr, timestamp, package and sign; the server checks the order again
 * after a success.
 */
public class JPay {

	private static JPay instance;
	private final Activity activity;

	private JPay(Activity activity) {
		this.activity = activity;
	}

	public static synchronized JPay getIntance(Activity activity) {
		// A call from another activity replaces the instance, so the API and strings are always
		// tied to the latest caller.
		if (instance == null || instance.activity != activity) {
			instance = new JPay(activity);
		}
		return instance;
	}

	public void toPay(String payJson, final JPayListener listener) {
		PayReq req = new PayReq();
		try {
			JSONObject order = new JSONObject(payJson);
			// optString gives an empty string for a missing field, so only text that is not JSON
			// makes the request null.
			req.appId = order.optString("appid");
			req.partnerId = order.optString("partnerid");
			req.prepayId = order.optString("prepayid");
			req.nonceStr = order.optString("noncestr");
			req.timeStamp = order.optString("timestamp");
			req.packageValue = order.optString("package");
			req.sign = order.optString("sign");
		} catch (JSONException e) {
			req = null;
		}
		IWXAPI api = req == null ? null : IWXAPI.createWXAPI(activity, req.appId);
		// Short-circuits: nothing is sent when the order could not be read.
		boolean sent = api != null && api.sendReq(req, new IWXAPIEventHandler() {
			@Override
			public void onResp(BaseResp resp) {
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					listener.onPaySuccess();
				} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					listener.onPayCancel();
				} else {
					listener.onPayError(resp.errCode, resp.errStr);
				}
			}
		});
		// Unreadable JSON and a refused send both end here as ERR_COMM with the pay_failure text.
		if (!sent) {
			listener.onPayError(BaseResp.ErrCode.ERR_COMM, activity.getString(R.string.pay_failure));
		}
	}

	public interface JPayListener {
		void onPaySuccess();

		void onPayError(int error_code, String message);

		void onPayCancel();
	}
}
