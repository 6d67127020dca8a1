/*
 * Stand-in for com.stripe.android.PaymentIntentResult (Stripe Android SDK): a PaymentIntent and
 * the outcome of its confirmation (values as in the real StripeIntentResult.Outcome).
 */
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

public class PaymentIntentResult {

    public static final int UNKNOWN = 0;
    public static final int SUCCEEDED = 1;
    public static final int CANCELED = 3;

    private final PaymentIntent intent;
    private final int outcome;

    PaymentIntentResult(PaymentIntent intent, int outcome) {
        this.intent = intent;
        this.outcome = outcome;
    }

    public PaymentIntent getIntent() {
        return intent;
    }

    public int getOutcome() {
        return outcome;
    }
}
