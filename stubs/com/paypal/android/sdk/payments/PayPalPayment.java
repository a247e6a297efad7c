// Stand-in for the PayPal Android SDK: what the app asks the customer to pay.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String custom;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String custom) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.custom = custom;
    }

    /** A payment PayPal would take: a positive amount in a currency. */
    boolean isProcessable() {
        return amount != null && amount.signum() > 0 && currencyCode != null && !currencyCode.isEmpty();
    }

    boolean isFor(BigDecimal amount, String currency) {
        return this.amount.compareTo(amount) == 0 && currencyCode.equals(currency);
    }

    @Override
    public String toString() {
        return shortDescription + " " + amount + " " + currencyCode + " (" + custom + ")";
    }
}
