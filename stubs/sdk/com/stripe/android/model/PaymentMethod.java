/*
 * Stand-in for com.stripe.android.model.PaymentMethod (Stripe Android SDK): a saved card, with
 * its id, brand and last four digits.
 */
package com.stripe.android.model;

public class PaymentMethod {

    public final String id;
    public final Card card;

    public PaymentMethod(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public enum Type {
        Card
    }

    public static class Card {
        public final CardBrand brand;
        public final String last4;

        public Card(CardBrand brand, String last4) {
            this.brand = brand;
            this.last4 = last4;
        }
    }
}
