/*
 * Stand-in for com.stripe.android.view.BillingAddressFields (Stripe Android SDK): which billing
 * fields the card form asks for.
 */
package com.stripe.android.view;

public enum BillingAddressFields {
    PostalCode
}
