package it.garnotix.myapplication.stripe;

/**
 * Implemented by StripeActivity: told when a Stripe synchronisation is over, so the screen can
 * start again from the recharge sizes.
 */
public interface StripeUtilCallback {
    void syncComplete();
}
