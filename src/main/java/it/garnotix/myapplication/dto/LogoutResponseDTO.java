package it.garnotix.myapplication.dto;

/**
 * Answer to a wallets logout: result "OK" on success.
 */
public class LogoutResponseDTO {
    private String result;

    public LogoutResponseDTO() {
    }

    public String getResult() {
        return result;
    }
}
