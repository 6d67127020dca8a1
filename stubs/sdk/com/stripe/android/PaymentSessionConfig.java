/*
 * Stand-in for com.stripe.android.PaymentSessionConfig (Stripe Android SDK): what a PaymentSession
 * collects, kept as given.
 */
package com.stripe.android;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.BillingAddressFields;

import java.util.List;

/**
 * Carries the settings a payment session collects: the chained Builder stores each value as given
 * and build() copies them into the immutable config. Both shipping flags start true unless set
 * otherwise.
 */
public class PaymentSessionConfig {

    private final boolean shippingInfoRequired;
    private final boolean shippingMethodsRequired;
    private final BillingAddressFields billingAddressFields;
    private final List<PaymentMethod.Type> paymentMethodTypes;

    private PaymentSessionConfig(Builder builder) {
        shippingInfoRequired = builder.shippingInfoRequired;
        shippingMethodsRequired = builder.shippingMethodsRequired;
        billingAddressFields = builder.billingAddressFields;
        paymentMethodTypes = builder.paymentMethodTypes;
    }

    boolean isShippingInfoRequired() {
        return shippingInfoRequired;
    }

    boolean isShippingMethodRequired() {
        return shippingMethodsRequired;
    }

    public static class Builder {
        private boolean shippingInfoRequired = true;
        private boolean shippingMethodsRequired = true;
        private BillingAddressFields billingAddressFields;
        private List<PaymentMethod.Type> paymentMethodTypes;

        public Builder() {
        }

        public Builder setShippingInfoRequired(boolean shippingInfoRequired) {
            this.shippingInfoRequired = shippingInfoRequired;
            return this;
        }

        public Builder setShippingMethodsRequired(boolean shippingMethodsRequired) {
            this.shippingMethodsRequired = shippingMethodsRequired;
            return this;
        }

        public Builder setBillingAddressFields(BillingAddressFields billingAddressFields) {
            this.billingAddressFields = billingAddressFields;
            return this;
        }

        public Builder setPaymentMethodTypes(List<PaymentMethod.Type> paymentMethodTypes) {
            this.paymentMethodTypes = paymentMethodTypes;
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(this);
        }
    }
}
