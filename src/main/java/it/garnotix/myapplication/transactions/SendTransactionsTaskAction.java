package it.garnotix.myapplication.transactions;

/**
 * Why a SendTransactionsManager queue is built: it decides which wallets are sent and what the
 * responder does when the queue ends.
 */
public enum SendTransactionsTaskAction {
    SEND_BACKUP_TRANSACTIONS,
    SEND_TRANSACTIONS_BEFORE_LOGOUT,
    TAPPED_BONUS_NOTIFICATION,
    TAPPED_SOCIAL_DRINKS_NOTIFICATION,
    PERCENT_PROMOTION_DEACTIVATION,
    PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION,
    INVALID_PACKET_FOUND,
    SEND_TRANSACTIONS_FROM_SYNC_BUTTON,
    SYNC_ON_APP_OPENING,
    SEND_TRANSACTIONS_FROM_MAIN,
    // background upload (WorkManager / ForegroundSyncService): only wallets with transactions are sent
    SEND_TRANSACTIONS_FROM_FOREGROUND_TASK
}
