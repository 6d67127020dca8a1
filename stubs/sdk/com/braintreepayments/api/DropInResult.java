/*
 * Stand-in for com.braintreepayments.api.DropInResult (Braintree Drop-in): what the Drop-in form
 * returns, the nonce of the payment method the user entered and its type.
 */
package com.braintreepayments.api;

import android.os.Parcel;
import android.os.Parcelable;

public class DropInResult implements Parcelable {

    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";
    public static final String EXTRA_ERROR = "com.braintreepayments.api.dropin.EXTRA_ERROR";

    private final PaymentMethodNonce paymentMethodNonce;
    private final DropInPaymentMethod paymentMethodType;

    DropInResult(PaymentMethodNonce paymentMethodNonce, DropInPaymentMethod paymentMethodType) {
        this.paymentMethodNonce = paymentMethodNonce;
        this.paymentMethodType = paymentMethodType;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public DropInPaymentMethod getPaymentMethodType() {
        return paymentMethodType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This stub parcels only the nonce string and the type name, whereas Braintree's
        // DropInResult also holds device data; a null field is written as a null string and read
        // back as null.
        dest.writeString(paymentMethodNonce == null ? null : paymentMethodNonce.getString());
        dest.writeString(paymentMethodType == null ? null : paymentMethodType.name());
    }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
        @Override
        public DropInResult createFromParcel(Parcel in) {
            String nonce = in.readString();
            String type = in.readString();
            return new DropInResult(nonce == null ? null : new PaymentMethodNonce(nonce),
                    type == null ? null : DropInPaymentMethod.valueOf(type));
        }

        @Override
        public DropInResult[] newArray(int size) {
            return new DropInResult[size];
        }
    };
}
