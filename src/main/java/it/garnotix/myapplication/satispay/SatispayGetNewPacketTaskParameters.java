package it.garnotix.myapplication.satispay;

/**
 * What a Satispay new-packet request is about: the charge id is kept exactly as given, so that
 * the pending row stored under it can be found and deleted. The token and the mobile uid are
 * taken by the callers' requests themselves.
 */
public class SatispayGetNewPacketTaskParameters {

    private final String annotatedChargeId;
    private final int walletId;
    private final long amount;

    public SatispayGetNewPacketTaskParameters(String accessToken, String annotatedChargeId, String mobileUid, int walletId, long amount) {
        this.annotatedChargeId = annotatedChargeId;
        this.walletId = walletId;
        this.amount = amount;
    }

    public String getAnnotatedChargeId() {
        return annotatedChargeId;
    }

    public int getWalletId() {
        return walletId;
    }

    public long getAmount() {
        return amount;
    }
}
