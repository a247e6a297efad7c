// Stand-in for the PayPal Android SDK checkout screen. PayPal is not here, so no payment can be
// made: the checkout ends at once as cancelled by the customer (RESULT_CANCELED), or as invalid
// when the payment extra is missing or unusable. Only a test may make the next checkout end paid,
// through approveNextPaymentForTest; the app never calls it. What a checkout here completed is
// what PayPal confirms to the merchant's server (isCompleted, asked by the replacement server).
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.paymentDetails";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static String approvedPaymentId;
    private static final Map<String, PayPalPayment> completed = new HashMap<>();

    /** Test hook only: the next checkout completes as paid, confirmed with this payment id. */
    public static synchronized void approveNextPaymentForTest(String paymentId) {
        approvedPaymentId = paymentId;
    }

    /** Whether a checkout here completed the payment of that id, for that amount and currency. */
    public static synchronized boolean isCompleted(String paymentId, BigDecimal amount, String currency) {
        PayPalPayment p = completed.get(paymentId);
        return p != null && p.isFor(amount, currency);
    }

    /** The approved id, now recorded as the completed payment; null when none was approved. */
    private static synchronized String takeApprovedPaymentId(PayPalPayment payment) {
        String id = approvedPaymentId;
        approvedPaymentId = null;
        if (id != null) {
            completed.put(id, payment);
        }
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the payment extra is read; the PayPalConfiguration extra that the SDK's checkout
        // reads from this intent is neither required nor looked at.
        Object payment = getIntent().getSerializableExtra(EXTRA_PAYMENT);
        if (!(payment instanceof PayPalPayment) || !((PayPalPayment) payment).isProcessable()) {
            setResult(RESULT_EXTRAS_INVALID);
        } else {
            String paymentId = takeApprovedPaymentId((PayPalPayment) payment);
            if (paymentId == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(paymentId)));
            }
        }
        finish();
    }
}
