package it.garnotix.myapplication.transactions;

public class SendTransactionsBeforeLogoutFields extends SendTransactionsTaskFields {

    public SendTransactionsBeforeLogoutFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_BEFORE_LOGOUT);
    }
}
