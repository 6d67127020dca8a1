/*
 * Stand-in for com.stripe.android.PaymentSessionData (Stripe Android SDK): the state of a payment
 * session. The stand-in never collects shipping data, so a session that asks for it is never
 * ready to charge.
 */
package com.stripe.android;

import com.stripe.android.model.PaymentMethod;

public class PaymentSessionData {

    private final PaymentSessionConfig config;
    private final PaymentMethod paymentMethod;

    PaymentSessionData(PaymentSessionConfig config, PaymentMethod paymentMethod) {
        this.config = config;
        this.paymentMethod = paymentMethod;
    }

    public boolean isPaymentReadyToCharge() {
        return paymentMethod != null && !config.isShippingInfoRequired() && !config.isShippingMethodRequired();
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
