package it.garnotix.myapplication.transactions;

public class SendBackupTransactionsTaskFields extends SendTransactionsTaskFields {

    public SendBackupTransactionsTaskFields() {
        super(SendTransactionsTaskAction.SEND_BACKUP_TRANSACTIONS);
    }
}
