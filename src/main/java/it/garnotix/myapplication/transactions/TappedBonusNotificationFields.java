package it.garnotix.myapplication.transactions;

/**
 * A tapped bonus notification: the tapped wallet is sent (with any wallet holding an invalid
 * packet) and the recharge id is reconciled against the server's recharge list.
 */
public class TappedBonusNotificationFields extends SendTransactionsTaskFields {

    private final long accountId;
    private final long rechargeId;

    public TappedBonusNotificationFields(long accountId, long rechargeId) {
        super(SendTransactionsTaskAction.TAPPED_BONUS_NOTIFICATION);
        this.accountId = accountId;
        this.rechargeId = rechargeId;
    }

    public int getTappedNotificationWalletId() {
        return (int) accountId;
    }

    public long getTappedNotificationRechargeId() {
        return rechargeId;
    }
}
