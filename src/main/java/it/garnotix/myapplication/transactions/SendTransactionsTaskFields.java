package it.garnotix.myapplication.transactions;

/**
 * What a SendTransactionsManager is asked to do. Each subclass fixes its action; the tapped
 * notification subclasses also carry the tapped wallet.
 */
public abstract class SendTransactionsTaskFields {

    private final SendTransactionsTaskAction action;

    protected SendTransactionsTaskFields(SendTransactionsTaskAction action) {
        this.action = action;
    }

    public SendTransactionsTaskAction getAction() {
        return action;
    }
}
