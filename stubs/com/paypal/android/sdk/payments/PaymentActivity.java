// Stand-in for the PayPal Android SDK checkout screen. PayPal is not here, so no payment can be
// made: the checkout ends at once as cancelled by the customer (RESULT_CANCELED), or as invalid
// when the payment extra is missing or unusable. Only a test may make the next checkout end paid,
// through approveNextPaymentForTest; the app never calls it.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.paymentDetails";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static String approvedPaymentId;

    /** Test hook only: the next checkout completes as paid, confirmed with this payment id. */
    public static synchronized void approveNextPaymentForTest(String paymentId) {
        approvedPaymentId = paymentId;
    }

    private static synchronized String takeApprovedPaymentId() {
        String id = approvedPaymentId;
        approvedPaymentId = null;
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object payment = getIntent().getSerializableExtra(EXTRA_PAYMENT);
        if (!(payment instanceof PayPalPayment) || !((PayPalPayment) payment).isProcessable()) {
            setResult(RESULT_EXTRAS_INVALID);
        } else {
            String paymentId = takeApprovedPaymentId();
            if (paymentId == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(paymentId)));
            }
        }
        finish();
    }
}
