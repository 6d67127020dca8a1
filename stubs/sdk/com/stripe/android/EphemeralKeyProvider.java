/*
 * Stand-in for com.stripe.android.EphemeralKeyProvider (Stripe Android SDK): the app's source of
 * the ephemeral key (from its backend) that gives the SDK access to the Stripe customer.
 */
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
