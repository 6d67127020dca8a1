package it.garnotix.self_db.model;

/**
 * A Satispay charge opened before the Satispay app was started and not yet credited by the
 * backend. rechargeAmount is in minor units.
 */
public class SatispayPendingTransaction {
    private final String chargeId;
    private final long rechargeAmount;

    public SatispayPendingTransaction(String chargeId, long rechargeAmount) {
        this.chargeId = chargeId;
        this.rechargeAmount = rechargeAmount;
    }

    public String getChargeId() {
        return chargeId;
    }

    public long getRechargeAmount() {
        return rechargeAmount;
    }
}
