/*
 * Starts PayPal's PaymentActivity for a cloud-storage amount and sorts the result the caller's
 * activity receives into DoResult callbacks; the service methods have nothing to do.
 */
package com.xc.hdscreen.utils.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

/**
 * PayPal checkout of a cloud-storage plan. The checkout screen returns its result to the calling
 * activity, which hands it to confirmPayResult; the payment id of a confirmed payment is then
 * checked by the app's server before the plan starts.
 */
public class PayPalHelper {

	/**
	 * The activity must not use this code for other requests, or confirmPayResult treats their
	 * results as a payment.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;
	private static PayPalHelper instance;

	/**
	 * The helper keeps no state beyond this instance.
	 */
	public static synchronized PayPalHelper getInstance() {
		if (instance == null) {
			instance = new PayPalHelper();
		}
		return instance;
	}

	/** The checkout runs in its own screen; no background service is kept for it. */
	public void startPayPalService(Context context) {
	}

	public void stopPayPalService(Context context) {
	}

	/** Opens the checkout for the amount; the user and device travel with the payment. */
	public void doPayPalPay(Context context, BigDecimal amount, String currency, String userId, String deviceId) {
		// The description names the device: deviceId A1 gives "Cloud storage A1".
		PayPalPayment payment = new PayPalPayment(amount, currency, "Cloud storage " + deviceId, userId + "#" + deviceId);
		// The context must be an Activity, since it is cast to one to start the checkout for a
		// result.
		Intent intent = new Intent(context, PaymentActivity.class).putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	/** Reports the checkout's result; results of other requests are ignored. */
	public void confirmPayResult(Activity activity, int requestCode, int resultCode, Intent data, DoResult doResult) {
		if (requestCode != REQUEST_CODE_PAYMENT) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			// An OK result without a confirmation extra, or with no data, is reported as a network
			// error.
			PaymentConfirmation confirmation = data == null ? null
					: (PaymentConfirmation) data.getSerializableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
			if (confirmation != null) {
				doResult.confirmSuccess(confirmation.getPaymentId());
			} else {
				doResult.confirmNetWorkError();
			}
		} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
			doResult.invalidPaymentConfiguration();
		} else {
			// Any other result code, such as RESULT_CANCELED, counts as the customer cancelling.
			doResult.customerCanceled();
		}
	}

	/**
	 * Callbacks of confirmPayResult; one of them runs for each result that has the payment request
	 * code.
	 */
	public interface DoResult {
		void confirmSuccess(String id);

		void confirmNetWorkError();

		void customerCanceled();

		void confirmFuturePayment();

		void invalidPaymentConfiguration();
	}
}
