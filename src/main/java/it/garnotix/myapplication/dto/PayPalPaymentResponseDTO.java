package it.garnotix.myapplication.dto;

/**
 * Result of a PayPal execution as the checkout page passes it on: status "OK" or an error code as
 * text ("105", "106", "108").
 */
public class PayPalPaymentResponseDTO {
    private String status;
    private WalletInfo walletInfo;
    private String devicePacketV1;
    private String devicePacketV2;

    public PayPalPaymentResponseDTO() {
    }

    public String getStatus() {
        return status;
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
}
