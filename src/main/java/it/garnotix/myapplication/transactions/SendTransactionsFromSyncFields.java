package it.garnotix.myapplication.transactions;

public class SendTransactionsFromSyncFields extends SendTransactionsTaskFields {

    public SendTransactionsFromSyncFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_SYNC_BUTTON);
    }
}
