/*
 * Stand-in for com.stripe.android.view.PaymentAuthWebViewActivity, the 3-D Secure page of a
 * PaymentIntent that requires action. It plays the user at once and finishes with RESULT_OK and
 * the client secret: outcome SUCCEEDED when a test has set Stripe.standInPaid, else CANCELED.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentAuthWebViewActivity extends Activity {

    static final String EXTRA_CLIENT_SECRET = "com.stripe.android.standin.CLIENT_SECRET";
    static final String EXTRA_OUTCOME = "com.stripe.android.standin.OUTCOME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(EXTRA_CLIENT_SECRET, getIntent().getStringExtra(EXTRA_CLIENT_SECRET));
        result.putExtra(EXTRA_OUTCOME, Stripe.standInPaid ? PaymentIntentResult.SUCCEEDED : PaymentIntentResult.CANCELED);
        setResult(RESULT_OK, result);
        finish();
    }
}
