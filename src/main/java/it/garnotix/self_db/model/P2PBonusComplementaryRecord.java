package it.garnotix.self_db.model;

/**
 * Links a P2P transfer (the backend's id) to its row in the transaction history and to the other
 * user's e-mail, which the history shows.
 */
public class P2PBonusComplementaryRecord {
    private final Long p2pId;
    private final long tempTransactionId;
    private final String email;

    public P2PBonusComplementaryRecord(Long p2pId, long tempTransactionId, String email) {
        this.p2pId = p2pId;
        this.tempTransactionId = tempTransactionId;
        this.email = email;
    }

    public Long getP2pId() {
        return p2pId;
    }

    public long getTempTransactionId() {
        return tempTransactionId;
    }

    public String getEmail() {
        return email;
    }
}
