package it.garnotix.myapplication.dto;

/**
 * One payment method the merchant accepts, named as the Drop-in names its method types.
 */
public class Payment {
    private String paymentMethodType;

    public Payment() {
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }
}
