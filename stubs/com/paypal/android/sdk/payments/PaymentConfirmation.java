// Stand-in for the PayPal Android SDK: the proof of a completed payment, whose id the app's
// server checks.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PaymentConfirmation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String paymentId;

    PaymentConfirmation(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
