/*
 * Stand-in for com.stripe.android.view.PaymentMethodsActivity, Stripe's card picker. It plays the
 * user at once and finishes: the user chooses the card attached last to the customer or, when the
 * customer has none, adds a Visa card ending 4242, which is attached to the customer; like Stripe's
 * test card of that kind its payments need the 3-D Secure step (its id says "threeDSecure"), so
 * the outcome is the user's at PaymentAuthWebViewActivity. Result:
 * RESULT_OK with the chosen payment method id; RESULT_CANCELED when no customer is known yet.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.stripe.android.model.CardBrand;
import com.stripe.android.model.PaymentMethod;

import java.security.SecureRandom;
import java.util.List;

public class PaymentMethodsActivity extends Activity {

    static final String EXTRA_CUSTOMER_ID = "com.stripe.android.standin.CUSTOMER_ID";
    static final String EXTRA_PAYMENT_METHOD_ID = "com.stripe.android.standin.PAYMENT_METHOD_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String customerId = getIntent().getStringExtra(EXTRA_CUSTOMER_ID);
        if (customerId == null) {
            setResult(RESULT_CANCELED);
        } else {
            List<PaymentMethod> methods = CustomerSession.paymentMethodsOf(customerId);
            PaymentMethod chosen;
            if (methods.isEmpty()) {
                chosen = new PaymentMethod(newId(), new PaymentMethod.Card(CardBrand.Visa, "4242"));
                CustomerSession.attach(customerId, chosen);
            } else {
                chosen = methods.get(methods.size() - 1);
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT_METHOD_ID, chosen.id));
        }
        finish();
    }

    private static String newId() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder("pm_threeDSecure_");
        for (int i = 0; i < 24; i++) {
            id.append(letters.charAt(random.nextInt(letters.length())));
        }
        return id.toString();
    }
}
