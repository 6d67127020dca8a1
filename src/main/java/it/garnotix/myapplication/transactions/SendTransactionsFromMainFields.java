package it.garnotix.myapplication.transactions;

public class SendTransactionsFromMainFields extends SendTransactionsTaskFields {

    public SendTransactionsFromMainFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_MAIN);
    }
}
