/*
 * Stand-in for com.stripe.android.EphemeralKeyUpdateListener (Stripe Android SDK): where an
 * EphemeralKeyProvider hands back the raw ephemeral key JSON, or the failure.
 */
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
