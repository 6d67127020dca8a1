package it.garnotix.self_db.model;

/**
 * A Satispay payment the backend lists as paid but not yet credited to the wallet; sent at each sync
 * until the backend credits it. amount is as the backend lists it.
 */
public class SatispayKoTransaction {
    // The constructor's id argument is the row id: callers pass 0 for a new row, the table assigns it.
    private final int accountId;
    private final String paymentId;
    private final int amount;
    private final String lastModified;

    public SatispayKoTransaction(int id, int accountId, String paymentId, int amount, String lastModified) {
        this.accountId = accountId;
        this.paymentId = paymentId;
        this.amount = amount;
        this.lastModified = lastModified;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public int getAmount() {
        return amount;
    }

    public String getLastModified() {
        return lastModified;
    }
}
