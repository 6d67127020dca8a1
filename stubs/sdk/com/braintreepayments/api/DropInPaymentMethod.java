/*
 * Stand-in for com.braintreepayments.api.DropInPaymentMethod (Braintree Drop-in): the type of the
 * payment method the user chose; the stand-in form only takes Visa cards.
 */
package com.braintreepayments.api;

public enum DropInPaymentMethod {
    VISA
}
