package it.garnotix.myapplication.dto;

/**
 * Result of a card checkout: on "OK" the recharged wallet, its new access packets and max charge;
 * otherwise the error code and message.
 */
public class BraintreeMakePaymentResponseDTO {
    private String status;
    private int error;
    private String errorMessage;
    private WalletInfo walletInfo;
    private String devicePacketV1;
    private String devicePacketV2;
    private int maxCharge;

    public BraintreeMakePaymentResponseDTO() {
    }

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public int getMaxCharge() {
        return maxCharge;
    }
}
