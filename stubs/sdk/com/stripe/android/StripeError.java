/*
 * Stand-in for com.stripe.android.StripeError (Stripe Android SDK): the error object of a failed
 * Stripe API call, known here by its code.
 */
package com.stripe.android;

public class StripeError {

    public final String code;

    public StripeError(String code) {
        this.code = code;
    }
}
