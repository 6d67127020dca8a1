package it.garnotix.myapplication.stripe;

import it.garnotix.self_db.model.StripeKoTransaction;

/**
 * Outcome of the wallet update for a Stripe payment that the app recorded as KO.
 */
public interface StripeUpdateWalletStatusKoTaskCallback {

    void stripeUpdateWalletStatusKoExecutedSuccessfully(String responseBody, StripeKoTransaction stripeKoTransaction);

    void stripeUpdateWalletStatusKoFailedWithHttpStatusCode(int httpStatusCode);

    void stripeUpdateWalletStatusKoFailedWithException(Exception e);
}
