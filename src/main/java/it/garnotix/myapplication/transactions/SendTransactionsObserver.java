package it.garnotix.myapplication.transactions;

/**
 * Outcomes of the backup and transaction upload requests of a SendTransactionsManager queue.
 */
public interface SendTransactionsObserver {

    void sendBackupTransactionsTaskSuccessful(String responseBody);

    void sendBackupTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode);

    void sendBackupTransactionsTaskFailedWithException(Exception e);

    void sendTransactionsTaskSuccessful(String responseBody, SendTransactionsTaskFields sendTransactionsTaskFields);

    void sendTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode);

    void sendTransactionsTaskFailedWithException(Exception e);
}
