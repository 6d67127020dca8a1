/*
 * Stand-in for com.stripe.android.model.ConfirmPaymentIntentParams (Stripe Android SDK): which
 * PaymentIntent to confirm (by client secret) with which payment method.
 */
package com.stripe.android.model;

public class ConfirmPaymentIntentParams {

    private final String paymentMethodId;
    private final String clientSecret;

    private ConfirmPaymentIntentParams(String paymentMethodId, String clientSecret) {
        this.paymentMethodId = paymentMethodId;
        this.clientSecret = clientSecret;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams(paymentMethodId, clientSecret);
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
