/*
 * Stand-in for com.stripe.android.model.CardBrand (Stripe Android SDK); the stand-in card picker
 * only adds Visa cards.
 */
package com.stripe.android.model;

public enum CardBrand {
    Visa("Visa");

    private final String displayName;

    CardBrand(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
