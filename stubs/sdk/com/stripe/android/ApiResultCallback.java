/*
 * Stand-in for com.stripe.android.ApiResultCallback (Stripe Android SDK): the answer of an
 * asynchronous Stripe call, delivered on the main thread.
 */
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
