/*
 * Stand-in for com.braintreepayments.api.ThreeDSecureRequest (Braintree Drop-in): the 3-D Secure
 * options of a Drop-in request, kept as given.
 */
package com.braintreepayments.api;

public class ThreeDSecureRequest {

    private String versionRequested;
    private String amount;

    public ThreeDSecureRequest() {
    }

    public void setVersionRequested(String versionRequested) {
        this.versionRequested = versionRequested;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
