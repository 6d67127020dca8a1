package it.garnotix.myapplication.dto;

/**
 * The client token for the Drop-in, or the error code when status is not "OK".
 */
public class BraintreeGetTokenResponseDTO {
    private String status;
    private int error;
    private String token;

    public BraintreeGetTokenResponseDTO() {
    }

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public String getToken() {
        return token;
    }
}
