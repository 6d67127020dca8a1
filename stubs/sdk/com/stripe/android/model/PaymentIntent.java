/*
 * Stand-in for com.stripe.android.model.PaymentIntent (Stripe Android SDK): the PaymentIntent a
 * confirmation was about, known by its id.
 */
package com.stripe.android.model;

public class PaymentIntent {

    private final String id;

    public PaymentIntent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** A client secret is "<PaymentIntent id>_secret_<secret>". */
    public static String idOf(String clientSecret) {
        int end = clientSecret.indexOf("_secret_");
        return end > 0 ? clientSecret.substring(0, end) : null;
    }
}
