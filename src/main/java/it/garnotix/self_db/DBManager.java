package it.garnotix.self_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.garnotix.self_db.backup_on_file.BackupOnFileManager;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.SatispayPendingTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

/**
 * The app's local data, one SQLite database shared by the whole process.
 * <ul>
 * <li>wallets: the user's wallets with their access packets, balance and loyalty card;</li>
 * <li>transactions: machine replies not yet acknowledged by the backend (the last one of a
 * location and merchant holds the running balance and the packet to present next);</li>
 * <li>temp_transactions: the history shown by the transaction list;</li>
 * <li>notifications, generic_messages, p2p_records;</li>
 * <li>stripe_pending, stripe_ko, satispay_pending, satispay_ko: payments to be reported to the
 * backend at the next sync.</li>
 * </ul>
 * Every call opens the database if needed, so closeDB from one screen does not break another.
 */
public class DBManager {
    private static final String LOG_TAG = "DBManager";

    private static final String DB_NAME = "self_db";
    private static final int DB_VERSION = 1;

    /** Stored when a wallet comes without a 63-byte packet; SendTransactionsManager syncs such wallets before logout. */
    private static final String DEFAULT_PACKET_63_BYTES = "Default packet 63 bytes";
    private static final int FIDELITY_CARD_ACTIVE = 1;
    /** Notification types of the free-drinks promotions (MyFirebaseMessagingService cases 4, 5, 6). */
    private static final String SOCIAL_DRINKS_TYPES = "(4, 5, 6)";
    private static final int TEMP_TRANSACTIONS_TO_RETAIN = 20;

    private static final String WALLETS = "wallets";
    private static final String TRANSACTIONS = "transactions";
    private static final String TEMP_TRANSACTIONS = "temp_transactions";
    private static final String NOTIFICATIONS = "notifications";
    private static final String GENERIC_MESSAGES = "generic_messages";
    private static final String P2P_RECORDS = "p2p_records";
    private static final String STRIPE_PENDING = "stripe_pending";
    private static final String STRIPE_KO = "stripe_ko";
    private static final String SATISPAY_PENDING = "satispay_pending";
    private static final String SATISPAY_KO = "satispay_ko";

    private static final String TRANSACTION_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, accountId INTEGER, "
            + "transactionType INTEGER, transactionId INTEGER, timestamp INTEGER, merchantId INTEGER, itemId INTEGER, "
            + "itemPrice INTEGER, machineId INTEGER, locationCode INTEGER, discount INTEGER, balance INTEGER, "
            + "encryptedHashCode TEXT, packet TEXT, policy INTEGER";
    private static final String KO_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, accountId INTEGER, "
            + "paymentId TEXT UNIQUE, amount INTEGER, lastModified TEXT";

    private static DBManager instance;

    private final Context context;
    private final DBHelper dbHelper;
    private BackupOnFileManager backupManager;

    private DBManager(Context context) {
        this.context = context;
        this.dbHelper = new DBHelper(context);
    }

    public static synchronized DBManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One manager per application: a new Application (a new process) gets a new one.
        if (instance == null || instance.context != applicationContext) {
            if (instance != null) {
                instance.dbHelper.close();
            }
            instance = new DBManager(applicationContext);
        }
        return instance;
    }

    /**
     * Closes the connection; the next call of any screen reopens it, so screens that live at the
     * same time can each close on destroy.
     */
    public void closeDB(Context context) {
        dbHelper.close();
    }

    private SQLiteDatabase db() {
        return dbHelper.getWritableDatabase();
    }

    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    //region Backup on file

    /**
     * The backup file is {app-specific external files dir (or files dir)}/{safeAppName}/{backupFileName}.
     * Until this is called the backup is off: nothing is written and nothing is pending.
     */
    public synchronized void initializeBackupManager(String safeAppName, String backupFileName) {
        File baseFolder = context.getExternalFilesDir(null);
        if (baseFolder == null) {
            baseFolder = context.getFilesDir();
        }
        backupManager = new BackupOnFileManager(new File(new File(baseFolder, safeAppName), backupFileName));
    }

    public synchronized CachedTransactionDTO[] getBackupAccessPackets(int walletId) {
        return backupManager == null ? null : backupManager.getTransactions(walletId);
    }

    public synchronized boolean isThereAPendingBackupTransaction() {
        return backupManager != null && backupManager.containsTransactions();
    }

    //endregion

    //region Wallets

    public void insertWallet(Wallet wallet) {
        ContentValues values = new ContentValues();
        values.put("id", wallet.getId());
        values.put("name", wallet.getName());
        values.put("balance", wallet.getBalance());
        values.put("merchantId", wallet.getMerchantId());
        values.put("locationCode", wallet.getLocationCode());
        values.put("createdAt", wallet.getCreatedAt());
        values.put("accessPacket40bytes", wallet.getAccessPacket40bytes());
        values.put("accessPacket63bytes", wallet.getAccessPacket63bytes() != null ? wallet.getAccessPacket63bytes() : DEFAULT_PACKET_63_BYTES);
        values.put("currency", wallet.getCurrency());
        values.put("decimalPlaces", wallet.getDecimalPlaces());
        values.put("country", wallet.getCountry());
        values.put("userId", wallet.getUserId());
        values.put("scaleFactor", wallet.getScaleFactor());
        values.put("fcCollectionType", wallet.getFcCollectionType());
        values.put("fcRechargeRule", wallet.getFcRechargeRule());
        values.put("fcCollectionRule", wallet.getFcCollectionRule());
        values.put("fcCurrencyUnit", wallet.getFcCurrencyUnit());
        values.put("fcPoints", wallet.getFcPoints());
        values.put("fcThreshold", wallet.getFcThreshold());
        values.put("fcReward", wallet.getFcReward());
        values.put("fcStatus", wallet.getFcStatus());
        values.put("maxCharge", wallet.getMaxCharge());
        // Each login stores the wallets again: the row of the same id is replaced.
        db().insertWithOnConflict(WALLETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Wallet> getAllWallets() {
        return queryWallets(null, null);
    }

    public Wallet findWalletById(long id) {
        List<Wallet> wallets = queryWallets("id = ?", args(id));
        return wallets.isEmpty() ? null : wallets.get(0);
    }

    public Wallet findWalletByLocAndMid(long locationCode, long merchantId) {
        List<Wallet> wallets = queryWallets("locationCode = ? AND merchantId = ?", args(locationCode, merchantId));
        return wallets.isEmpty() ? null : wallets.get(0);
    }

    private List<Wallet> queryWallets(String selection, String[] selectionArgs) {
        List<Wallet> wallets = new ArrayList<>();
        try (Cursor c = db().query(WALLETS, null, selection, selectionArgs, null, null, "id")) {
            while (c.moveToNext()) {
                wallets.add(new Wallet(
                        c.getInt(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("name")),
                        c.getInt(c.getColumnIndexOrThrow("balance")),
                        c.getLong(c.getColumnIndexOrThrow("merchantId")),
                        c.getLong(c.getColumnIndexOrThrow("locationCode")),
                        c.getString(c.getColumnIndexOrThrow("createdAt")),
                        c.getString(c.getColumnIndexOrThrow("accessPacket40bytes")),
                        c.getString(c.getColumnIndexOrThrow("accessPacket63bytes")),
                        c.getString(c.getColumnIndexOrThrow("currency")),
                        c.getLong(c.getColumnIndexOrThrow("decimalPlaces")),
                        c.getString(c.getColumnIndexOrThrow("country")),
                        c.isNull(c.getColumnIndexOrThrow("userId")) ? null : c.getLong(c.getColumnIndexOrThrow("userId")),
                        c.getInt(c.getColumnIndexOrThrow("scaleFactor")),
                        c.getInt(c.getColumnIndexOrThrow("fcCollectionType")),
                        c.getInt(c.getColumnIndexOrThrow("fcRechargeRule")),
                        c.getInt(c.getColumnIndexOrThrow("fcCollectionRule")),
                        c.getInt(c.getColumnIndexOrThrow("fcCurrencyUnit")),
                        c.getInt(c.getColumnIndexOrThrow("fcPoints")),
                        c.getInt(c.getColumnIndexOrThrow("fcThreshold")),
                        c.getInt(c.getColumnIndexOrThrow("fcReward")),
                        c.getInt(c.getColumnIndexOrThrow("fcStatus")),
                        c.getInt(c.getColumnIndexOrThrow("maxCharge"))));
            }
        }
        return wallets;
    }

    /**
     * Stores the backend's packets and balance. maxCharge 0 keeps the stored max charge: only the
     * sync response carries the real value (MainActivity), every payment recovery and recharge
     * screen passes 0, and SummaryActivity divides by the stored max charge.
     */
    public void refreshWallet(int accountId, String devicePacketV1, String devicePacketV2, int balance, int maxCharge) {
        ContentValues values = new ContentValues();
        values.put("accessPacket40bytes", devicePacketV1);
        values.put("accessPacket63bytes", devicePacketV2 != null ? devicePacketV2 : DEFAULT_PACKET_63_BYTES);
        values.put("balance", balance);
        if (maxCharge != 0) {
            values.put("maxCharge", maxCharge);
        }
        db().update(WALLETS, values, "id = ?", args(accountId));
    }

    public void refreshWalletFidelityCard(int accountId, int collectionType, int rechargeRule, int collectionRule,
                                          int currencyUnit, int points, int threshold, int reward, int status) {
        ContentValues values = new ContentValues();
        values.put("fcCollectionType", collectionType);
        values.put("fcRechargeRule", rechargeRule);
        values.put("fcCollectionRule", collectionRule);
        values.put("fcCurrencyUnit", currencyUnit);
        values.put("fcPoints", points);
        values.put("fcThreshold", threshold);
        values.put("fcReward", reward);
        values.put("fcStatus", status);
        db().update(WALLETS, values, "id = ?", args(accountId));
    }

    /** The stored card is not active and the backend's is. */
    public boolean walletFidelityCardNewlyActivated(long walletId, int newStatus) {
        Wallet wallet = findWalletById(walletId);
        return wallet != null && wallet.getFcStatus() != FIDELITY_CARD_ACTIVE && newStatus == FIDELITY_CARD_ACTIVE;
    }

    /** The stored card is active and the backend's is not. */
    public boolean walletFidelityCardJustDeactivated(long walletId, int newStatus) {
        Wallet wallet = findWalletById(walletId);
        return wallet != null && wallet.getFcStatus() == FIDELITY_CARD_ACTIVE && newStatus != FIDELITY_CARD_ACTIVE;
    }

    /**
     * The stored card is active (MainActivity asks this after activation and deactivation) and one
     * of its rules differs from the backend's; a card that is off has nothing to announce.
     */
    public boolean walletFidelityCardJustModified(long walletId, int collectionType, int rechargeRule, int collectionRule,
                                                  int currencyUnit, int points, int threshold, int reward) {
        Wallet wallet = findWalletById(walletId);
        return wallet != null && wallet.getFcStatus() == FIDELITY_CARD_ACTIVE
                && (wallet.getFcCollectionType() != collectionType || wallet.getFcRechargeRule() != rechargeRule
                || wallet.getFcCollectionRule() != collectionRule || wallet.getFcCurrencyUnit() != currencyUnit
                || wallet.getFcPoints() != points || wallet.getFcThreshold() != threshold || wallet.getFcReward() != reward);
    }

    public void deleteAllWallets() {
        db().delete(WALLETS, null, null);
    }

    //endregion

    //region Transactions to send

    private static ContentValues transactionValues(Transazione t) {
        ContentValues values = new ContentValues();
        values.put("accountId", t.getAccountId());
        values.put("transactionType", t.getTransactionType());
        values.put("transactionId", t.getTransactionId());
        values.put("timestamp", t.getTimestamp());
        values.put("merchantId", t.getMerchantId());
        values.put("itemId", t.getItemId());
        values.put("itemPrice", t.getItemPrice());
        values.put("machineId", t.getMachineId());
        values.put("locationCode", t.getLocationCode());
        values.put("discount", t.getDiscount());
        values.put("balance", t.getBalance());
        values.put("encryptedHashCode", t.getEncryptedHashCode());
        values.put("packet", t.getPacket());
        values.put("policy", t.getPolicy());
        return values;
    }

    /** Stores a machine reply until the backend acknowledges it, and copies it to the backup file. */
    public void insertTransaction(Transazione transazione, int walletId) {
        synchronized (this) {
            if (backupManager != null) {
                backupManager.addTransaction(walletId, new CachedTransactionDTO(transazione.getPacket(), transazione.getTimestamp()));
            }
        }
        if (db().insert(TRANSACTIONS, null, transactionValues(transazione)) == -1) {
            Log.e(LOG_TAG, "Errore: transazione non salvata: " + transazione.getPacket());
        }
    }

    /** Oldest first: the order the machine produced them, which is the upload order. */
    public List<Transazione> getAllTransactionsByLocationCodeAndMerchantId(Long locationCode, Long merchantId) {
        return queryTransactions("locationCode = ? AND merchantId = ?", args(locationCode, merchantId), "_id", null);
    }

    /** The newest reply of that location and merchant: its balance and packet are the current ones. */
    public Transazione findLastTransactionByLocAndMid(long locationCode, long merchantId) {
        List<Transazione> last = queryTransactions("locationCode = ? AND merchantId = ?", args(locationCode, merchantId), "_id DESC", "1");
        return last.isEmpty() ? null : last.get(0);
    }

    private List<Transazione> queryTransactions(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<Transazione> transactions = new ArrayList<>();
        try (Cursor c = db().query(TRANSACTIONS, null, selection, selectionArgs, null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                transactions.add(new Transazione(
                        c.getInt(c.getColumnIndexOrThrow("_id")),
                        c.getInt(c.getColumnIndexOrThrow("accountId")),
                        c.getInt(c.getColumnIndexOrThrow("transactionType")),
                        c.getInt(c.getColumnIndexOrThrow("transactionId")),
                        c.getLong(c.getColumnIndexOrThrow("timestamp")),
                        c.getLong(c.getColumnIndexOrThrow("merchantId")),
                        c.getInt(c.getColumnIndexOrThrow("itemId")),
                        c.getLong(c.getColumnIndexOrThrow("itemPrice")),
                        c.getLong(c.getColumnIndexOrThrow("machineId")),
                        c.getLong(c.getColumnIndexOrThrow("locationCode")),
                        c.getInt(c.getColumnIndexOrThrow("discount")),
                        c.getInt(c.getColumnIndexOrThrow("balance")),
                        c.getString(c.getColumnIndexOrThrow("encryptedHashCode")),
                        c.getString(c.getColumnIndexOrThrow("packet")),
                        c.getLong(c.getColumnIndexOrThrow("policy"))));
            }
        }
        return transactions;
    }

    public boolean containsTransactions() {
        return DatabaseUtils.queryNumEntries(db(), TRANSACTIONS) > 0;
    }

    public boolean containsTransactionWithPacket(String packet) {
        return packet != null && DatabaseUtils.queryNumEntries(db(), TRANSACTIONS, "packet = ?", args(packet)) > 0;
    }

    /** After the backend acknowledged the wallet's transactions: also clears the wallet's backup. */
    public void deleteAllTransactionsByLocationCodeAndMerchantId(int accountId, int locationCode, int merchantId) {
        db().delete(TRANSACTIONS, "locationCode = ? AND merchantId = ?", args(locationCode, merchantId));
        synchronized (this) {
            if (backupManager != null) {
                backupManager.removeTransactions(accountId);
            }
        }
    }

    /** Local wipe: the backup file keeps the unacknowledged replies for the next login. */
    public void deleteAllTransactions() {
        db().delete(TRANSACTIONS, null, null);
    }

    //endregion

    //region History

    /** Returns the new row id, -1 if it could not be stored. */
    public long insertTempTransaction(Transazione transazione) {
        return db().insert(TEMP_TRANSACTIONS, null, transactionValues(transazione));
    }

    /** Newest first. */
    public List<TransazioneTemp> getAllTempTransactionsByLocAndMid(Long locationCode, Long merchantId) {
        List<TransazioneTemp> transactions = new ArrayList<>();
        try (Cursor c = db().query(TEMP_TRANSACTIONS, new String[]{"_id", "transactionType", "itemPrice", "timestamp"},
                "locationCode = ? AND merchantId = ?", args(locationCode, merchantId), null, null, "timestamp DESC, _id DESC")) {
            while (c.moveToNext()) {
                transactions.add(new TransazioneTemp(c.getLong(0), c.getInt(1), c.getLong(2), c.getLong(3)));
            }
        }
        return transactions;
    }

    /** Keeps the 20 newest rows of the whole history (all wallets). */
    public void retainLastTwentyTempTransactions() {
        db().delete(TEMP_TRANSACTIONS, "_id NOT IN (SELECT _id FROM " + TEMP_TRANSACTIONS
                + " ORDER BY timestamp DESC, _id DESC LIMIT ?)", args(TEMP_TRANSACTIONS_TO_RETAIN));
    }

    public void deleteAllTempTransactions() {
        db().delete(TEMP_TRANSACTIONS, null, null);
    }

    public void insertP2PBonusComplementaryRecord(P2PBonusComplementaryRecord record) {
        ContentValues values = new ContentValues();
        values.put("p2pId", record.getP2pId());
        values.put("tempTransactionId", record.getTempTransactionId());
        values.put("email", record.getEmail());
        db().insert(P2P_RECORDS, null, values);
    }

    /** The other user's e-mail of a P2P history row, null if none. */
    public String findAssociatedMailByTransactionRecordId(long tempTransactionId) {
        try (Cursor c = db().query(P2P_RECORDS, new String[]{"email"}, "tempTransactionId = ?", args(tempTransactionId),
                null, null, "_id DESC", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    //endregion

    //region Notifications

    private static ContentValues notificationValues(FirebaseNotification n) {
        ContentValues values = new ContentValues();
        values.put("title", n.getTitle());
        values.put("merchantMessage", n.getMerchantMessage());
        values.put("type", n.getType());
        values.put("amount", n.getAmount());
        values.put("read", n.getRead());
        values.put("used", n.getUsed());
        values.put("merchantName", n.getMerchantName());
        values.put("walletId", n.getWalletId());
        values.put("timestamp", n.getTimestamp());
        values.put("rechargeId", n.getRechargeId());
        values.put("merchantId", n.getMerchantId());
        return values;
    }

    /** Newest first. */
    public List<FirebaseNotification> findAllNotifications() {
        return queryNotifications(null, null, null);
    }

    public FirebaseNotification findNotificationByRechargeId(Long rechargeId) {
        if (rechargeId == null) {
            return null;
        }
        List<FirebaseNotification> found = queryNotifications("rechargeId = ?", args(rechargeId), "1");
        return found.isEmpty() ? null : found.get(0);
    }

    private List<FirebaseNotification> queryNotifications(String selection, String[] selectionArgs, String limit) {
        List<FirebaseNotification> notifications = new ArrayList<>();
        try (Cursor c = db().query(NOTIFICATIONS, null, selection, selectionArgs, null, null,
                "CAST(timestamp AS INTEGER) DESC, _id DESC", limit)) {
            while (c.moveToNext()) {
                notifications.add(new FirebaseNotification(
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("merchantMessage")),
                        c.getInt(c.getColumnIndexOrThrow("type")),
                        nullableLong(c, "amount"),
                        c.getInt(c.getColumnIndexOrThrow("read")),
                        c.getInt(c.getColumnIndexOrThrow("used")),
                        c.getString(c.getColumnIndexOrThrow("merchantName")),
                        nullableLong(c, "walletId"),
                        c.getString(c.getColumnIndexOrThrow("timestamp")),
                        nullableLong(c, "rechargeId"),
                        nullableLong(c, "merchantId")));
            }
        }
        return notifications;
    }

    private static Long nullableLong(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getLong(index);
    }

    /**
     * A recharge notification is kept once per recharge id: a known id gets the new content
     * (message, read/used flags, time), an unknown one is inserted. Returns whether it was stored.
     * Without a recharge id (null or 0, info and promotions) the notification is always inserted.
     */
    public boolean insertUnknownNotificationOrUpdateNotificationAsUsed(FirebaseNotification notification) {
        Long rechargeId = notification.getRechargeId();
        if (rechargeId != null && rechargeId != 0 && findNotificationByRechargeId(rechargeId) != null) {
            return db().update(NOTIFICATIONS, notificationValues(notification), "rechargeId = ?", args(rechargeId)) > 0;
        }
        return db().insert(NOTIFICATIONS, null, notificationValues(notification)) != -1;
    }

    /** Info and free-drinks notifications (recharge id 0): each one is a new row. */
    public boolean insertUnknownInfoOrSocialDrinksNotificationInDb(FirebaseNotification notification) {
        return db().insert(NOTIFICATIONS, null, notificationValues(notification)) != -1;
    }

    public void setSocialDrinksNotificationsAsUsed(int walletId) {
        ContentValues values = new ContentValues();
        values.put("used", 1);
        db().update(NOTIFICATIONS, values, "walletId = ? AND type IN " + SOCIAL_DRINKS_TYPES, args(walletId));
    }

    public void setNotificationReadState(Long rechargeId, boolean read) {
        ContentValues values = new ContentValues();
        values.put("read", read ? 1 : 0);
        if (rechargeId == null) {
            db().update(NOTIFICATIONS, values, "rechargeId IS NULL", null);
        } else {
            db().update(NOTIFICATIONS, values, "rechargeId = ?", args(rechargeId));
        }
    }

    public int countUnreadNotifications() {
        return (int) DatabaseUtils.queryNumEntries(db(), NOTIFICATIONS, "read = 0");
    }

    public void deleteAllNotifications() {
        db().delete(NOTIFICATIONS, null, null);
    }

    //endregion

    //region Generic messages (shown once)

    public boolean existsGenericMessageById(int id) {
        return DatabaseUtils.queryNumEntries(db(), GENERIC_MESSAGES, "id = ?", args(id)) > 0;
    }

    public void insertGenericMessage(int id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        db().insertWithOnConflict(GENERIC_MESSAGES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteAllGenericMessages() {
        db().delete(GENERIC_MESSAGES, null, null);
    }

    //endregion

    //region Stripe

    /** One row per payment id: storing a known payment again replaces it with the newer status. */
    public void insertStripePendingTransaction(StripePendingTransaction transaction) {
        ContentValues values = new ContentValues();
        values.put("userId", transaction.getUserId());
        values.put("walletId", transaction.getWalletId());
        values.put("paymentId", transaction.getPaymentId());
        values.put("paymentStatus", transaction.getPaymentStatus());
        values.put("rechargeAmount", transaction.getRechargeAmount());
        values.put("timestamp", transaction.getTimestamp());
        db().insertWithOnConflict(STRIPE_PENDING, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<StripePendingTransaction> findAllStripePendingTransactions(int walletId) {
        return queryStripePending(walletId, "_id", null);
    }

    /** The one stored last for the wallet, null if none. */
    public StripePendingTransaction findLastStripePendingTransaction(int walletId) {
        List<StripePendingTransaction> last = queryStripePending(walletId, "_id DESC", "1");
        return last.isEmpty() ? null : last.get(0);
    }

    private List<StripePendingTransaction> queryStripePending(int walletId, String orderBy, String limit) {
        List<StripePendingTransaction> transactions = new ArrayList<>();
        try (Cursor c = db().query(STRIPE_PENDING, null, "walletId = ?", args(walletId), null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                transactions.add(new StripePendingTransaction(
                        c.getInt(c.getColumnIndexOrThrow("_id")),
                        c.getInt(c.getColumnIndexOrThrow("userId")),
                        c.getInt(c.getColumnIndexOrThrow("walletId")),
                        c.getString(c.getColumnIndexOrThrow("paymentId")),
                        c.getString(c.getColumnIndexOrThrow("paymentStatus")),
                        c.getInt(c.getColumnIndexOrThrow("rechargeAmount")),
                        c.getLong(c.getColumnIndexOrThrow("timestamp"))));
            }
        }
        return transactions;
    }

    /** Sets the status of the wallet's pending payment with that payment (intent) id. */
    public void updateStripeTransactionByRechargeId(String paymentId, String status, int walletId) {
        ContentValues values = new ContentValues();
        values.put("paymentStatus", status);
        db().update(STRIPE_PENDING, values, "paymentId = ? AND walletId = ?", args(paymentId, walletId));
    }

    public void updateLastStripeTransaction(String status, int walletId) {
        ContentValues values = new ContentValues();
        values.put("paymentStatus", status);
        db().update(STRIPE_PENDING, values, "_id = (SELECT MAX(_id) FROM " + STRIPE_PENDING + " WHERE walletId = ?)", args(walletId));
    }

    public void deleteStripePendingTransactionByPaymentId(String paymentId, int walletId) {
        db().delete(STRIPE_PENDING, "paymentId = ? AND walletId = ?", args(paymentId, walletId));
    }

    /** Throws android.database.SQLException if the payment id is already stored. */
    public void insertStripeKoTransaction(StripeKoTransaction transaction) {
        db().insertOrThrow(STRIPE_KO, null, koValues(transaction.getAccountId(), transaction.getPaymentId(),
                transaction.getAmount(), transaction.getLastModified()));
    }

    public List<StripeKoTransaction> findAllStripeKoTransactions(int walletId) {
        List<StripeKoTransaction> transactions = new ArrayList<>();
        try (Cursor c = queryKo(STRIPE_KO, walletId)) {
            while (c.moveToNext()) {
                transactions.add(new StripeKoTransaction(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3), c.getString(4)));
            }
        }
        return transactions;
    }

    public void deleteStripeKoTransactionByPaymentId(String paymentId, int accountId) {
        db().delete(STRIPE_KO, "paymentId = ? AND accountId = ?", args(paymentId, accountId));
    }

    private static ContentValues koValues(int accountId, String paymentId, int amount, String lastModified) {
        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        values.put("paymentId", paymentId);
        values.put("amount", amount);
        values.put("lastModified", lastModified);
        return values;
    }

    private Cursor queryKo(String table, int accountId) {
        return db().query(table, new String[]{"_id", "accountId", "paymentId", "amount", "lastModified"},
                "accountId = ?", args(accountId), null, null, "_id");
    }

    //endregion

    //region Satispay

    public void insertSatispayPendingTransaction(int walletId, String chargeId, long rechargeAmount) {
        ContentValues values = new ContentValues();
        values.put("walletId", walletId);
        values.put("chargeId", chargeId);
        values.put("rechargeAmount", rechargeAmount);
        if (db().insert(SATISPAY_PENDING, null, values) == -1) {
            Log.e(LOG_TAG, "Errore: transazione Satispay pendente non salvata: " + chargeId);
        }
    }

    public List<SatispayPendingTransaction> findAllSatispayPendingTransactions(int walletId) {
        List<SatispayPendingTransaction> transactions = new ArrayList<>();
        try (Cursor c = db().query(SATISPAY_PENDING, new String[]{"chargeId", "rechargeAmount"}, "walletId = ?",
                args(walletId), null, null, "_id")) {
            while (c.moveToNext()) {
                transactions.add(new SatispayPendingTransaction(c.getString(0), c.getLong(1)));
            }
        }
        return transactions;
    }

    public void deleteSatispayPendingTransactionByPaymentId(String chargeId, int walletId) {
        db().delete(SATISPAY_PENDING, "chargeId = ? AND walletId = ?", args(chargeId, walletId));
    }

    /** Throws android.database.SQLException if the payment id is already stored. */
    public void insertSatispayKoTransaction(SatispayKoTransaction transaction) {
        db().insertOrThrow(SATISPAY_KO, null, koValues(transaction.getAccountId(), transaction.getPaymentId(),
                transaction.getAmount(), transaction.getLastModified()));
    }

    public List<SatispayKoTransaction> findAllSatispayKoTransactions(int walletId) {
        List<SatispayKoTransaction> transactions = new ArrayList<>();
        try (Cursor c = queryKo(SATISPAY_KO, walletId)) {
            while (c.moveToNext()) {
                transactions.add(new SatispayKoTransaction(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3), c.getString(4)));
            }
        }
        return transactions;
    }

    public void deleteSatispayKoTransactionByPaymentId(String paymentId, int accountId) {
        db().delete(SATISPAY_KO, "paymentId = ? AND accountId = ?", args(paymentId, accountId));
    }

    //endregion

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + WALLETS + " (id INTEGER PRIMARY KEY, name TEXT, balance INTEGER, "
                    + "merchantId INTEGER, locationCode INTEGER, createdAt TEXT, accessPacket40bytes TEXT, "
                    + "accessPacket63bytes TEXT, currency TEXT, decimalPlaces INTEGER, country TEXT, userId INTEGER, "
                    + "scaleFactor INTEGER, fcCollectionType INTEGER, fcRechargeRule INTEGER, fcCollectionRule INTEGER, "
                    + "fcCurrencyUnit INTEGER, fcPoints INTEGER, fcThreshold INTEGER, fcReward INTEGER, fcStatus INTEGER, "
                    + "maxCharge INTEGER)");
            // AUTOINCREMENT: ids are never reused, since they go to the backend (mobileTransactionId)
            // and p2p_records point at history rows.
            db.execSQL("CREATE TABLE " + TRANSACTIONS + " (" + TRANSACTION_COLUMNS + ")");
            db.execSQL("CREATE TABLE " + TEMP_TRANSACTIONS + " (" + TRANSACTION_COLUMNS + ")");
            db.execSQL("CREATE TABLE " + NOTIFICATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "merchantMessage TEXT, type INTEGER, amount INTEGER, read INTEGER, used INTEGER, merchantName TEXT, "
                    + "walletId INTEGER, timestamp TEXT, rechargeId INTEGER, merchantId INTEGER)");
            db.execSQL("CREATE TABLE " + GENERIC_MESSAGES + " (id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE " + P2P_RECORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, p2pId INTEGER, "
                    + "tempTransactionId INTEGER, email TEXT)");
            db.execSQL("CREATE TABLE " + STRIPE_PENDING + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, "
                    + "walletId INTEGER, paymentId TEXT UNIQUE, paymentStatus TEXT, rechargeAmount INTEGER, timestamp INTEGER)");
            db.execSQL("CREATE TABLE " + STRIPE_KO + " (" + KO_COLUMNS + ")");
            db.execSQL("CREATE TABLE " + SATISPAY_PENDING + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, walletId INTEGER, "
                    + "chargeId TEXT, rechargeAmount INTEGER)");
            db.execSQL("CREATE TABLE " + SATISPAY_KO + " (" + KO_COLUMNS + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // First version of the schema: nothing to migrate.
        }
    }
}
