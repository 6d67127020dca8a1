/*
 * Stand-in for com.stripe.android.PaymentSession (Stripe Android SDK). init() reads the customer
 * through the CustomerSession (the app's ephemeral key) and reports the session data, with the
 * card attached last to the customer as the selected payment method (none: null). The card
 * picker is a screen started for a result (PaymentMethodsActivity, request code
 * PAYMENT_METHOD_REQUEST) whose result the app passes back through handlePaymentData. Listener
 * calls come on the main thread.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.stripe.android.model.PaymentMethod;

import java.util.List;

public class PaymentSession {

    public static final int PAYMENT_METHOD_REQUEST = 6000;

    private final ComponentActivity activity;
    private final PaymentSessionConfig config;
    private PaymentSessionListener listener;
    private PaymentSessionData data;
    private String customerId;

    public PaymentSession(ComponentActivity activity, PaymentSessionConfig config) {
        this.activity = activity;
        this.config = config;
        this.data = new PaymentSessionData(config, null);
    }

    public void init(PaymentSessionListener listener) {
        this.listener = listener;
        listener.onCommunicatingStateChanged(true);
        CustomerSession.getInstance().retrieveCustomerId(new CustomerSession.CustomerIdCallback() {
            @Override
            public void onCustomerId(String id) {
                customerId = id;
                List<PaymentMethod> methods = CustomerSession.paymentMethodsOf(id);
                data = new PaymentSessionData(config, methods.isEmpty() ? null : methods.get(methods.size() - 1));
                listener.onCommunicatingStateChanged(false);
                listener.onPaymentSessionDataChanged(data);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onCommunicatingStateChanged(false);
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    public void presentPaymentMethodSelection(String selectedPaymentMethodId) {
        Intent intent = new Intent(activity, PaymentMethodsActivity.class);
        intent.putExtra(PaymentMethodsActivity.EXTRA_CUSTOMER_ID, customerId);
        activity.startActivityForResult(intent, PAYMENT_METHOD_REQUEST);
    }

    /** True when the result was the card picker's and a card was chosen. */
    public boolean handlePaymentData(int requestCode, int resultCode, Intent intent) {
        if (requestCode != PAYMENT_METHOD_REQUEST || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String paymentMethodId = intent.getStringExtra(PaymentMethodsActivity.EXTRA_PAYMENT_METHOD_ID);
            for (PaymentMethod method : CustomerSession.paymentMethodsOf(customerId)) {
                if (method.id.equals(paymentMethodId)) {
                    data = new PaymentSessionData(config, method);
                    listener.onPaymentSessionDataChanged(data);
                    return true;
                }
            }
        }
        // picker cancelled: the session keeps its data and reports it again
        listener.onPaymentSessionDataChanged(data);
        return false;
    }

    /** The payment is over; the stand-in session holds nothing more to clear. */
    public void onCompleted() {
    }

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onPaymentSessionDataChanged(PaymentSessionData data);

        void onError(int errorCode, String errorMessage);
    }
}
