package it.garnotix.myapplication.transactions;

/**
 * A tapped free-drinks notification: the tapped wallet is sent (with any wallet holding an
 * invalid packet).
 */
public class TappedFreeDrinksNotificationFields extends SendTransactionsTaskFields {

    private final long accountId;

    public TappedFreeDrinksNotificationFields(long accountId) {
        super(SendTransactionsTaskAction.TAPPED_SOCIAL_DRINKS_NOTIFICATION);
        this.accountId = accountId;
    }

    public int getTappedNotificationWalletId() {
        return (int) accountId;
    }
}
