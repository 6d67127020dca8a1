/*
 * Stand-in for com.braintreepayments.api.PaymentMethodNonce (Braintree): the one-time reference
 * to a payment method that the merchant's server charges.
 */
package com.braintreepayments.api;

public class PaymentMethodNonce {

    private final String string;

    PaymentMethodNonce(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
