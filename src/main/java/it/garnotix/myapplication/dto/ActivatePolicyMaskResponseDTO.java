package it.garnotix.myapplication.dto;

/**
 * Answer to a policy (promotion) QR code: status "OK", "INVALID_MERCHANT", "EXPIRED_CODE" or
 * another failure, and the wallet's new access packets.
 */
public class ActivatePolicyMaskResponseDTO {
    private String status;
    private String devicePacketV1;
    private String devicePacketV2;

    public ActivatePolicyMaskResponseDTO() {
    }

    public String getStatus() {
        return status;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }
}
