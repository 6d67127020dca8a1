package it.garnotix.myapplication.dto;

/**
 * Answer to a Satispay balance request. error is boxed and stays null when the server sends none.
 */
public class SatispayGetNewPacketResponseDTO {
    private String status;
    private Integer error;
    private WalletInfo walletInfo;
    private String devicePacketV1;
    private String devicePacketV2;

    public SatispayGetNewPacketResponseDTO() {
    }

    public String getStatus() {
        return status;
    }

    public Integer getError() {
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
}
