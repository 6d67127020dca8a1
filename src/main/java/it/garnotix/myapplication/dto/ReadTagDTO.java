package it.garnotix.myapplication.dto;

/**
 * What an NFC tag on a machine says: the merchant and the machine it belongs to.
 */
public class ReadTagDTO {
    private final int merchantId;
    private final int machineId;

    public ReadTagDTO(int merchantId, int machineId) {
        this.merchantId = merchantId;
        this.machineId = machineId;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getMachineId() {
        return machineId;
    }
}
