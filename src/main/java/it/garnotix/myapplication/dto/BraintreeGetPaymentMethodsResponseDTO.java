package it.garnotix.myapplication.dto;

import java.util.List;

/**
 * The payment methods the wallet's merchant accepts. error 0 means success.
 */
public class BraintreeGetPaymentMethodsResponseDTO {
    private String status;
    private int error;
    private List<Payment> payments;

    public BraintreeGetPaymentMethodsResponseDTO() {
    }

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public List<Payment> getPayments() {
        return payments;
    }
}
