/*
 * Stand-in for com.braintreepayments.api.DropInClient (Braintree Drop-in), whose card form talks
 * to Braintree's servers. launchDropInForResult starts the stand-in Drop-in screen
 * (DropInActivity) for a result, as the real client does; that screen answers the way a user
 * would, and the caller gets the answer in onActivityResult under the same request code (under
 * Robolectric a run passes the started screen's result back to the caller).
 *
 * Test-only switch: standInPaid. While false (the default) the user cancels the Drop-in
 * (RESULT_CANCELED). Test code sets it to true to have the user enter a card: RESULT_OK with a
 * DropInResult holding a fresh payment-method nonce and the card type, which the app then posts to
 * the backend checkout (the backend stand-in does the money side). Main code never writes it.
 */
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public class DropInClient {

    /** Test-only: set by test code alone. */
    public static volatile boolean standInPaid = false;

    static final String EXTRA_AUTHORIZATION = "com.braintreepayments.api.standin.AUTHORIZATION";

    private final Context context;
    private final String authorization;
    private final DropInRequest dropInRequest;

    public DropInClient(Context context, String authorization, DropInRequest dropInRequest) {
        this.context = context;
        this.authorization = authorization;
        this.dropInRequest = dropInRequest;
    }

    public void launchDropInForResult(FragmentActivity activity, int requestCode) {
        Intent intent = new Intent(activity, DropInActivity.class);
        intent.putExtra(EXTRA_AUTHORIZATION, authorization);
        activity.startActivityForResult(intent, requestCode);
    }
}
