package it.garnotix.myapplication.transactions;

import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;

/**
 * Implemented by the context given to SendTransactionsManager to receive the results of its
 * queue. The queue ends with onTaskQueueTerminated, or with one of the onTaskFailed callbacks.
 */
public interface SendTransactionsManagerResponder {

    void onTaskQueueStarted(SendTransactionsTaskAction action);

    void onTaskQueueTerminated(SendTransactionsTaskAction action);

    void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction action);

    /**
     * alertDataLostAndExit is true for the backup, Stripe and Satispay requests, false for the
     * transaction uploads.
     */
    void onTaskFailedWithException(Exception e, boolean alertDataLostAndExit, SendTransactionsTaskAction action);

    void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponse, SendTransactionsTaskFields sendTransactionsTaskFields);

    /**
     * The dto is null when the server answers with an empty body.
     */
    void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponse);

    void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO updateWalletResponse, StripePendingTransaction stripePendingTransaction);

    void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO updateWalletResponse, StripeKoTransaction stripeKoTransaction);

    void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO satispayGetNewPacketResponse, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters);

    void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO satispayGetNewPacketResponse, SatispayKoTransaction satispayKoTransaction);
}
