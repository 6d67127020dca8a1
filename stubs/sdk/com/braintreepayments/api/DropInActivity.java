/*
 * Stand-in for com.braintreepayments.api.DropInActivity, the Drop-in card form. It plays the user
 * at once and finishes: without a client token it fails as the real form does (result
 * RESULT_FIRST_USER with an exception under DropInResult.EXTRA_ERROR); otherwise, while
 * DropInClient.standInPaid is false the user cancels (RESULT_CANCELED), and when a test has set it
 * the user enters a Visa card: RESULT_OK with a DropInResult (new nonce, DropInPaymentMethod.VISA)
 * under DropInResult.EXTRA_DROP_IN_RESULT.
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class DropInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String authorization = getIntent().getStringExtra(DropInClient.EXTRA_AUTHORIZATION);
        if (authorization == null || authorization.isEmpty()) {
            Intent error = new Intent();
            error.putExtra(DropInResult.EXTRA_ERROR, new Exception("Tokenization Key or Client Token was invalid."));
            setResult(RESULT_FIRST_USER, error);
        } else if (DropInClient.standInPaid) {
            Intent data = new Intent();
            data.putExtra(DropInResult.EXTRA_DROP_IN_RESULT,
                    new DropInResult(new PaymentMethodNonce(UUID.randomUUID().toString()), DropInPaymentMethod.VISA));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
