package it.garnotix.myapplication.dto;

/**
 * A recharge code: its uuid is redeemed at the backend, amount is in the wallet's minor units.
 */
public class RechargeQrCodeDTO extends ValidQrCodeDTO {
    private String uuid;
    private int amount;

    public RechargeQrCodeDTO() {
    }

    public String getUuid() {
        return uuid;
    }

    public int getAmount() {
        return amount;
    }
}
