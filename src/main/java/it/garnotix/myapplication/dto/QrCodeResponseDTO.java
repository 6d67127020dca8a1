package it.garnotix.myapplication.dto;

/**
 * Answer to a recharge QR code. An empty error means the code was redeemed; otherwise errorCode
 * tells why not.
 */
public class QrCodeResponseDTO {
    private String error;
    private int errorCode;
    private WalletInfo walletInfo;
    private String devicePacketV1;
    private String devicePacketV2;

    public QrCodeResponseDTO() {
    }

    public String getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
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
