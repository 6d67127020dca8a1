/*
 * Stand-in for com.stripe.android.paymentsheet.PaymentSheet (Stripe Android SDK). The app only
 * declares fields of these types and never uses them, so they have no members.
 */
package com.stripe.android.paymentsheet;

public final class PaymentSheet {

    private PaymentSheet() {
    }

    public static final class CustomerConfiguration {
        private CustomerConfiguration() {
        }
    }
}
