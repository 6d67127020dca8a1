/*
 * Stand-in for com.stripe.android.CustomerSession (Stripe Android SDK), which reads the Stripe
 * customer from Stripe's servers. The customer is the one named in the ephemeral key the app's
 * EphemeralKeyProvider fetches from the app's backend (JSON "associated_objects":
 * [{"type":"customer","id":...}], as Stripe's ephemeral keys are). The cards attached to each
 * customer, which Stripe's servers would keep, are kept here in memory for the process.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call to retrieveCustomerId asks the key provider for a fresh key and takes the customer id
 * from its associated_objects. The payment methods are held in a static in-memory map rather than
 * on Stripe's servers. That map lasts only as long as the process and is shared by every session.
 * attach, detach and paymentMethodsOf only change or copy that map.
 */
public class CustomerSession {

    static final String API_VERSION = "2020-03-02";

    private static CustomerSession instance;

    /** Stripe's side: the payment methods attached to each customer id. */
    private static final Map<String, List<PaymentMethod>> PAYMENT_METHODS = new HashMap<>();

    private final EphemeralKeyProvider keyProvider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CustomerSession(EphemeralKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public static synchronized void initCustomerSession(Context context, EphemeralKeyProvider keyProvider) {
        if (PaymentConfiguration.getPublishableKey() == null) {
            throw new IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().");
        }
        instance = new CustomerSession(keyProvider);
    }

    public static synchronized void endCustomerSession() {
        instance = null;
    }

    public static synchronized CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Attempted to get instance of CustomerSession without initialization.");
        }
        return instance;
    }

    interface CustomerIdCallback {
        void onCustomerId(String customerId);

        void onError(int errorCode, String errorMessage);
    }

    /** Asks the key provider for a key and answers, on the main thread, with its customer id. */
    void retrieveCustomerId(CustomerIdCallback callback) {
        keyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String stripeResponseJson) {
                String customerId = null;
                try {
                    JSONArray objects = new JSONObject(stripeResponseJson).getJSONArray("associated_objects");
                    for (int i = 0; i < objects.length() && customerId == null; i++) {
                        if ("customer".equals(objects.getJSONObject(i).optString("type"))) {
                            customerId = objects.getJSONObject(i).getString("id");
                        }
                    }
                } catch (JSONException e) {
                    customerId = null;
                }
                final String id = customerId;
                mainHandler.post(() -> {
                    if (id == null) {
                        callback.onError(400, "The ephemeral key names no customer");
                    } else {
                        callback.onCustomerId(id);
                    }
                });
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                mainHandler.post(() -> callback.onError(responseCode, message));
            }
        });
    }

    /** The customer's saved payment methods (the stand-in holds cards only), on the main thread. */
    public void getPaymentMethods(PaymentMethod.Type paymentMethodType, PaymentMethodsRetrievalListener listener) {
        retrieveCustomerId(new CustomerIdCallback() {
            @Override
            public void onCustomerId(String customerId) {
                // The paymentMethodType argument is ignored, and every stored method is returned;
                // Stripe's session asks its servers for methods of that type only.
                listener.onPaymentMethodsRetrieved(paymentMethodsOf(customerId));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage, null);
            }
        });
    }

    /** Removes a payment method from the customer and answers with it, on the main thread. */
    public void detachPaymentMethod(String paymentMethodId, PaymentMethodRetrievalListener listener) {
        retrieveCustomerId(new CustomerIdCallback() {
            @Override
            public void onCustomerId(String customerId) {
                PaymentMethod detached = detach(customerId, paymentMethodId);
                if (detached == null) {
                    listener.onError(404, "No such PaymentMethod: " + paymentMethodId, new StripeError("resource_missing"));
                } else {
                    listener.onPaymentMethodRetrieved(detached);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage, null);
            }
        });
    }

    public interface RetrievalListener {
        void onError(int errorCode, String errorMessage, StripeError stripeError);
    }

    public interface PaymentMethodsRetrievalListener extends RetrievalListener {
        void onPaymentMethodsRetrieved(List<PaymentMethod> paymentMethods);
    }

    public interface PaymentMethodRetrievalListener extends RetrievalListener {
        void onPaymentMethodRetrieved(PaymentMethod paymentMethod);
    }

    static synchronized PaymentMethod detach(String customerId, String paymentMethodId) {
        List<PaymentMethod> methods = PAYMENT_METHODS.get(customerId);
        if (methods != null) {
            for (PaymentMethod method : methods) {
                if (method.id.equals(paymentMethodId)) {
                    methods.remove(method);
                    return method;
                }
            }
        }
        return null;
    }

    static synchronized List<PaymentMethod> paymentMethodsOf(String customerId) {
        List<PaymentMethod> methods = PAYMENT_METHODS.get(customerId);
        return methods == null ? new ArrayList<>() : new ArrayList<>(methods);
    }

    static synchronized void attach(String customerId, PaymentMethod paymentMethod) {
        List<PaymentMethod> methods = PAYMENT_METHODS.get(customerId);
        if (methods == null) {
            methods = new ArrayList<>();
            PAYMENT_METHODS.put(customerId, methods);
        }
        methods.add(paymentMethod);
    }
}
