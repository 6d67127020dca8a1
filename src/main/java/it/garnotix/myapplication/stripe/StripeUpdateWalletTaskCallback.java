package it.garnotix.myapplication.stripe;

import it.garnotix.self_db.model.StripePendingTransaction;

/**
 * Outcome of the wallet update for a Stripe payment left pending.
 */
public interface StripeUpdateWalletTaskCallback {

    void stripeUpdateWalletExecutedSuccessfully(String responseBody, StripePendingTransaction pendingTransaction);

    void stripeUpdateWalletFailedWithHttpStatusCode(int httpStatusCode);

    void stripeUpdateWalletFailedWithException(Exception e);
}
