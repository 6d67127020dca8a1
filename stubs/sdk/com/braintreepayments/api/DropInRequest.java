/*
 * Stand-in for com.braintreepayments.api.DropInRequest (Braintree Drop-in): the options of one
 * Drop-in session, kept as given.
 */
package com.braintreepayments.api;

public class DropInRequest {

    private ThreeDSecureRequest threeDSecureRequest;
    private boolean vaultManagerEnabled;

    public DropInRequest() {
    }

    public void setThreeDSecureRequest(ThreeDSecureRequest threeDSecureRequest) {
        this.threeDSecureRequest = threeDSecureRequest;
    }

    public void setVaultManagerEnabled(boolean vaultManagerEnabled) {
        this.vaultManagerEnabled = vaultManagerEnabled;
    }
}
