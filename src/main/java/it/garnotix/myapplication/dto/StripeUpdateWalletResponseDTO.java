package it.garnotix.myapplication.dto;

/**
 * Answer to a Stripe balance update. error is primitive, so an absent code reads as 0.
 */
public class StripeUpdateWalletResponseDTO {
    private String status;
    private int error;
    private WalletInfo walletInfo;
    private String devicePacketV1;
    private String devicePacketV2;
    private int maxCharge;

    public StripeUpdateWalletResponseDTO() {
    }

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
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
