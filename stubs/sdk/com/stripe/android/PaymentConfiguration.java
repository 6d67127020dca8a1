/*
 * Stand-in for com.stripe.android.PaymentConfiguration (Stripe Android SDK): holds the
 * publishable key. As with the real SDK it must be initialised before a CustomerSession.
 */
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {

    private static volatile String publishableKey;

    private PaymentConfiguration() {
    }

    public static void init(Context context, String publishableKey) {
        PaymentConfiguration.publishableKey = publishableKey;
    }

    static String getPublishableKey() {
        return publishableKey;
    }
}
