/*
 * Stand-in for com.stripe.android.Stripe (Stripe Android SDK), whose payment confirmation talks
 * to Stripe's servers. confirmPayment starts the authentication screen (PaymentAuthWebViewActivity,
 * request code PAYMENT_REQUEST_CODE) for a result, as the real SDK does for a PaymentIntent that
 * requires action; onPaymentResult turns that screen's result into a PaymentIntentResult with the
 * PaymentIntent (its id is the part of the client secret before "_secret_") and the outcome, on
 * the main thread. The app reports the outcome to its backend; the backend stand-in does the
 * money side.
 *
 * Test-only switch: standInPaid. While false (the default) the user cancels the authentication
 * (outcome CANCELED). Test code sets it to true to have the user complete it (outcome SUCCEEDED).
 * Main code never writes it.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;

public class Stripe {

    /** Test-only: set by test code alone. */
    public static volatile boolean standInPaid = false;

    public static final int PAYMENT_REQUEST_CODE = 50000;

    private final Context context;
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.context = context;
        this.publishableKey = publishableKey;
    }

    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams confirmPaymentIntentParams) {
        Intent intent = new Intent(activity, PaymentAuthWebViewActivity.class);
        intent.putExtra(PaymentAuthWebViewActivity.EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.getClientSecret());
        activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
    }

    /** False, without calling back, when requestCode is not a payment confirmation. */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        String clientSecret = data.getStringExtra(PaymentAuthWebViewActivity.EXTRA_CLIENT_SECRET);
        int outcome = data.getIntExtra(PaymentAuthWebViewActivity.EXTRA_OUTCOME, PaymentIntentResult.UNKNOWN);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (clientSecret == null) {
            mainHandler.post(() -> callback.onError(new IllegalArgumentException("The payment result has no client secret")));
        } else {
            PaymentIntentResult result = new PaymentIntentResult(new PaymentIntent(PaymentIntent.idOf(clientSecret)), outcome);
            mainHandler.post(() -> callback.onSuccess(result));
        }
        return true;
    }
}
