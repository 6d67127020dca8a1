package it.garnotix.self_db.model;

/**
 * A Stripe payment whose credit the backend has not yet confirmed; sent again at each sync.
 * rechargeAmount is in whole currency units; timestamp is 0 for rows made from the backend's list.
 */
public class StripePendingTransaction {
    // The constructor's id argument is the row id: callers pass 0 for a new row, the table assigns it.
    private final int userId;
    private final int walletId;
    private final String paymentId;
    private final String paymentStatus;
    private final int rechargeAmount;
    private final long timestamp;

    public StripePendingTransaction(int id, int userId, int walletId, String paymentId, String paymentStatus,
                                    int rechargeAmount, long timestamp) {
        this.userId = userId;
        this.walletId = walletId;
        this.paymentId = paymentId;
        this.paymentStatus = paymentStatus;
        this.rechargeAmount = rechargeAmount;
        this.timestamp = timestamp;
    }

    public int getUserId() {
        return userId;
    }

    public int getWalletId() {
        return walletId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public int getRechargeAmount() {
        return rechargeAmount;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
