package it.garnotix.myapplication.login;

/**
 * Implemented by the login screens, to receive the merchant e-mail address fetched after a 409
 * (account logged in elsewhere).
 */
public interface GetMerchantEmailCallback {

    void merchantEmailRetrieved(String merchantEmail);

    void merchantEmailTaskFailed();
}
