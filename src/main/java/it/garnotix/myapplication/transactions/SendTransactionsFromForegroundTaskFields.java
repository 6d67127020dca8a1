package it.garnotix.myapplication.transactions;

public class SendTransactionsFromForegroundTaskFields extends SendTransactionsTaskFields {

    public SendTransactionsFromForegroundTaskFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_FOREGROUND_TASK);
    }
}
