/*
 * Exercises DBManager, the singleton database layer, on a Robolectric application. It covers
 * wallets, pending machine transactions, the display history, notifications, fidelity-card change
 * detection, pending and KO payment rows, and the backup file. The helpers below build rows that
 * vary only in the fields the checks look at, and most lookups go by wallet id or by location code
 * and merchant id. The last test shows the order the code needs: the backup manager must be
 * initialised before transactions are inserted for them to reach the file, and only the delete by
 * wallet, location and merchant clears their backup.
 */
package it.garnotix.self_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.SQLException;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * Three distinct packets of equal length, so rows can be told apart by their packet.
     */
    private static final String PACKET_A = "A".repeat(126);
    private static final String PACKET_B = "B".repeat(126);
    private static final String PACKET_C = "C".repeat(126);

    private Application app;
    private DBManager db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = DBManager.getInstance(app);
    }

    /**
     * Builds a wallet whose packets carry its id. fcStatus, fcPoints and maxCharge are the varied
     * parameters, and the other card fields stay 1, 2, 3, 100, 50 and 5.
     */
    private static Wallet wallet(int id, long merchantId, long locationCode, int balance, int fcStatus, int fcPoints, int maxCharge) {
        return new Wallet(id, "Merchant " + id, balance, merchantId, locationCode, "2024-01-01", "V1-" + id, "V2-" + id,
                "EUR", 2L, "IT", 7L, 1, 1, 2, 3, 100, fcPoints, 50, 5, fcStatus, maxCharge);
    }

    /**
     * Id -1 leaves the key to the database. Every row has item price 150; balance, packet,
     * timestamp and type are what the tests vary.
     */
    private static Transazione transaction(int accountId, long merchantId, long locationCode, int balance, String packet, long timestamp, int type) {
        return new Transazione(-1, accountId, type, 9, timestamp, merchantId, 4, 150L, 33L, locationCode, 0, balance, "hash", packet, 0L);
    }

    /**
     * The timestamp is stored as text, the amount is always 500 and the merchant is always 169.
     */
    private static FirebaseNotification notification(String message, int type, int read, int used, long walletId, long timestamp, long rechargeId) {
        return new FirebaseNotification("", message, type, 500L, read, used, "Merchant", walletId, String.valueOf(timestamp), rechargeId, 169L);
    }

    @Test
    public void walletsAreFoundByIdOrByLocationAndMerchantAndRefreshKeepsMaxChargeOnZero() {
        db.insertWallet(wallet(12, 169, 3, 1000, 0, 10, 2000));
        db.insertWallet(wallet(7, 170, 3, 500, 0, 10, 3000));
        // a new login stores the wallet again: replaced, not duplicated
        db.insertWallet(wallet(12, 169, 3, 1200, 0, 10, 2000));

        List<Wallet> wallets = db.getAllWallets();
        assertEquals(2, wallets.size());
        assertEquals(7, wallets.get(0).getId());
        // Location code comes first, then merchant id, so location 4 below matches nothing.
        Wallet found = db.findWalletByLocAndMid(3, 169);
        assertEquals(12, found.getId());
        assertEquals(1200, found.getBalance());
        assertEquals(Integer.valueOf(2), found.getDecimalPlaces());
        assertEquals(Long.valueOf(169), found.getMerchantId());
        assertEquals(Long.valueOf(7), found.getUserId());
        assertNull(db.findWalletByLocAndMid(4, 169));
        assertNull(db.findWalletById(99));

        // payment recoveries pass maxCharge 0: balance and packets change, the max charge stays
        db.refreshWallet(12, "N1", "N2", 800, 0);
        Wallet refreshed = db.findWalletById(12L);
        assertEquals(800, refreshed.getBalance());
        assertEquals("N1", refreshed.getAccessPacket40bytes());
        assertEquals("N2", refreshed.getAccessPacket63bytes());
        assertEquals(2000, refreshed.getMaxCharge());
        // the sync passes the backend's max charge
        db.refreshWallet(12, "N1", "N2", 800, 2500);
        assertEquals(2500, db.findWalletById(12).getMaxCharge());
        // no 63-byte packet from the backend: the default sentinel the logout sync looks for
        db.refreshWallet(7, "N1", null, 500, 0);
        assertEquals("Default packet 63 bytes", db.findWalletById(7).getAccessPacket63bytes());

        // closing from one screen does not break the next call of another
        db.closeDB(app);
        assertEquals(2, db.getAllWallets().size());
        assertSame(db, DBManager.getInstance(app));
    }

    @Test
    public void lastTransactionOfAMachineGivesRunningBalanceAndNextPacketUntilTheSyncDeletesThem() {
        assertFalse(db.containsTransactions());
        assertNull(db.findLastTransactionByLocAndMid(3, 169));

        // Inserted out of order: merchant 169 gets timestamps 1000 and 2000, with merchant 170's
        // row at 3000 in between.
        db.insertTransaction(transaction(12, 169, 3, 850, PACKET_A, 1_000, 1), 12);
        db.insertTransaction(transaction(7, 170, 3, 400, PACKET_C, 3_000, 1), 7);
        db.insertTransaction(transaction(12, 169, 3, 700, PACKET_B, 2_000, 1), 12);

        // For merchant 169 the last row is the one at 2000 with balance 700 and PACKET_B; it is
        // also the last one inserted for that merchant.
        Transazione last = db.findLastTransactionByLocAndMid(3L, 169L);
        assertEquals(700, last.getBalance());
        assertEquals(PACKET_B, last.getPacket());
        assertEquals(12, last.getAccountId());
        assertEquals(400, db.findLastTransactionByLocAndMid(3, 170).getBalance());

        // The rows to send come oldest first: PACKET_A at 1000, then the row at 2000.
        List<Transazione> toSend = db.getAllTransactionsByLocationCodeAndMerchantId(3L, 169L);
        assertEquals(2, toSend.size());
        assertEquals(PACKET_A, toSend.get(0).getPacket());
        assertEquals(2_000, toSend.get(1).getTimestamp());
        // Both rows were built with id -1, yet the database gave them distinct ids.
        assertNotEquals(toSend.get(0).getId(), toSend.get(1).getId());

        assertTrue(db.containsTransactions());
        assertTrue(db.containsTransactionWithPacket(PACKET_B));
        // A packet of the same length that was never stored.
        assertFalse(db.containsTransactionWithPacket(PACKET_A.replace('A', 'D')));

        // the backend acknowledged merchant 169: only its transactions go
        db.deleteAllTransactionsByLocationCodeAndMerchantId(12, 3, 169);
        assertNull(db.findLastTransactionByLocAndMid(3, 169));
        assertTrue(db.getAllTransactionsByLocationCodeAndMerchantId(3L, 169L).isEmpty());
        assertEquals(1, db.getAllTransactionsByLocationCodeAndMerchantId(3L, 170L).size());
    }

    @Test
    public void historyIsNewestFirstPerWalletKeepsTheTwentyNewestAndLinksP2PMails() {
        // Fifteen rows per wallet, interleaved: wallet 12 at 10000 to 10014, wallet 7 at 20000 to
        // 20014.
        for (int i = 0; i < 15; i++) {
            db.insertTempTransaction(transaction(12, 169, 3, 1000 - i, PACKET_A, 10_000 + i, 1));
            db.insertTempTransaction(transaction(7, 170, 3, 500 - i, PACKET_C, 20_000 + i, 1));
        }
        // The row treated as P2P is the newest of all at 30000, and its returned row id is what
        // links the mail record.
        long p2pRowId = db.insertTempTransaction(transaction(12, 169, 3, 600, PACKET_B, 30_000, 0x10));
        assertTrue(p2pRowId > 0);
        db.insertP2PBonusComplementaryRecord(new P2PBonusComplementaryRecord(55L, p2pRowId, "friend@example.com"));

        List<TransazioneTemp> history = db.getAllTempTransactionsByLocAndMid(3L, 169L);
        // 15 loop rows plus the P2P row, newest first: the P2P row at index 0, then the row at
        // 10014.
        assertEquals(16, history.size());
        assertEquals(p2pRowId, history.get(0).getId());
        assertEquals(0x10, history.get(0).getTransaction_type());
        assertEquals(150L, history.get(0).getItemPrice());
        assertEquals(10_014, history.get(1).getTimestamp());
        assertEquals("friend@example.com", db.findAssociatedMailByTransactionRecordId(p2pRowId));
        // A row with no linked record gives null.
        assertNull(db.findAssociatedMailByTransactionRecordId(history.get(1).getId()));

        // 31 rows in all: the 20 newest stay (15 of wallet 7, the P2P row and 4 of wallet 12)
        db.retainLastTwentyTempTransactions();
        assertEquals(15, db.getAllTempTransactionsByLocAndMid(3L, 170L).size());
        history = db.getAllTempTransactionsByLocAndMid(3L, 169L);
        // What wallet 12 keeps, newest first: 30000, 10014, 10013, 10012, 10011, so the last index
        // holds 10011.
        assertEquals(5, history.size());
        assertEquals(10_011, history.get(4).getTimestamp());
        // ids are not reused after the prune
        assertTrue(db.insertTempTransaction(transaction(12, 169, 3, 1, PACKET_A, 40_000, 1)) > p2pRowId);
    }

    @Test
    public void notificationsKeepOneRowPerRechargeAndTrackReadAndUsedFlags() {
        // Recharge notifications go through the insert-or-update method keyed by recharge id; info
        // and free-drink ones go through the other insert.
        assertTrue(db.insertUnknownNotificationOrUpdateNotificationAsUsed(notification("pending 5", 1, 0, 0, 12, 1_000, 900)));
        assertTrue(db.insertUnknownNotificationOrUpdateNotificationAsUsed(notification("p2p 3", 3, 0, 0, 12, 2_000, 901)));
        assertTrue(db.insertUnknownInfoOrSocialDrinksNotificationInDb(notification("info", 10, 0, 1, 0, 3_000, 0)));
        assertTrue(db.insertUnknownInfoOrSocialDrinksNotificationInDb(notification("drinks", 4, 0, 0, 12, 4_000, 0)));
        assertTrue(db.insertUnknownInfoOrSocialDrinksNotificationInDb(notification("drinks other", 5, 0, 0, 7, 5_000, 0)));
        // All five were stored with read 0, including the info one, even though it is marked as
        // used.
        assertEquals(5, db.countUnreadNotifications());

        // the sync reports recharge 900 used: the same row is updated
        assertTrue(db.insertUnknownNotificationOrUpdateNotificationAsUsed(notification("received 5", 1, 1, 1, 12, 6_000, 900)));
        List<FirebaseNotification> all = db.findAllNotifications();
        assertEquals(5, all.size());
        assertEquals("received 5", all.get(0).getMerchantMessage());
        FirebaseNotification recharge = db.findNotificationByRechargeId(900L);
        assertEquals(1, recharge.getUsed());
        assertEquals(Long.valueOf(12), recharge.getWalletId());
        assertEquals(Long.valueOf(500), recharge.getAmount());
        assertEquals("6000", recharge.getTimestamp());
        assertNull(db.findNotificationByRechargeId(902L));
        // The updated row is now read, so the unread count drops by one.
        assertEquals(4, db.countUnreadNotifications());

        // a failed redeem: the loaded row is changed and stored back
        FirebaseNotification p2p = db.findNotificationByRechargeId(901L);
        p2p.setMerchantMessage("error");
        p2p.setUsed(1);
        // Storing the loaded object again takes the update path because its recharge id already
        // exists.
        db.insertUnknownNotificationOrUpdateNotificationAsUsed(p2p);
        assertEquals("error", db.findNotificationByRechargeId(901L).getMerchantMessage());
        assertEquals(1, db.findNotificationByRechargeId(901L).getUsed());

        db.setNotificationReadState(901L, true);
        assertEquals(1, db.findNotificationByRechargeId(901L).getRead());
        // Marking 901 as read drops the unread count from four to three.
        assertEquals(3, db.countUnreadNotifications());

        // free drinks of wallet 12 used: not those of wallet 7, not the other types
        db.setSocialDrinksNotificationsAsUsed(12);
        // Only the two drink messages are checked; the loop ignores the others.
        for (FirebaseNotification n : db.findAllNotifications()) {
            if (n.getMerchantMessage().equals("drinks")) assertEquals(1, n.getUsed());
            if (n.getMerchantMessage().equals("drinks other")) assertEquals(0, n.getUsed());
        }

        assertFalse(db.existsGenericMessageById(4));
        db.insertGenericMessage(4);
        // A second insert of the same id raises no error.
        db.insertGenericMessage(4);
        assertTrue(db.existsGenericMessageById(4));
    }

    @Test
    public void fidelityCardActivationDeactivationAndRuleChangesAreDetectedAgainstTheStoredCard() {
        // The stored card starts off (status 0) with 10 points.
        db.insertWallet(wallet(12, 169, 3, 1000, 0, 10, 2000));
        // Status 1 against a stored 0 counts as newly activated; 0 against 0 counts as neither an
        // activation nor a deactivation.
        assertTrue(db.walletFidelityCardNewlyActivated(12, 1));
        assertFalse(db.walletFidelityCardNewlyActivated(12, 0));
        assertFalse(db.walletFidelityCardJustDeactivated(12, 0));
        // a card that is off has no rules to announce
        assertFalse(db.walletFidelityCardJustModified(12, 1, 2, 3, 100, 20, 50, 5));
        // An unknown wallet gives false rather than failing.
        assertFalse(db.walletFidelityCardNewlyActivated(99, 1));

        // Stores the card as on, with the same values the wallet helper uses and 10 points.
        db.refreshWalletFidelityCard(12, 1, 2, 3, 100, 10, 50, 5, 1);
        assertFalse(db.walletFidelityCardNewlyActivated(12, 1));
        // Identical values are no change, while changing 10 to 20 or 50 to 60 is.
        assertFalse(db.walletFidelityCardJustModified(12, 1, 2, 3, 100, 10, 50, 5));
        assertTrue(db.walletFidelityCardJustModified(12, 1, 2, 3, 100, 20, 50, 5));
        assertTrue(db.walletFidelityCardJustModified(12, 1, 2, 3, 100, 10, 60, 5));
        // Status 0 against a stored 1 counts as a deactivation.
        assertTrue(db.walletFidelityCardJustDeactivated(12, 0));
    }

    @Test
    public void pendingAndKoPaymentRowsArePerWalletAndPaymentId() {
        // Rows are kept per wallet (the third argument), so wallet 13 has its own pi_3 row.
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 7, 12, "pi_1", "requires_action", 10, 1_000));
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 7, 12, "pi_2", "succeeded", 20, 2_000));
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 7, 13, "pi_3", "succeeded", 30, 0));
        // pi_1 is updated by payment id, then the last row of wallet 12, pi_2, is set to failed.
        db.updateStripeTransactionByRechargeId("pi_1", "succeeded", 12);
        db.updateLastStripeTransaction("failed", 12);
        List<StripePendingTransaction> stripe = db.findAllStripePendingTransactions(12);
        assertEquals(2, stripe.size());
        assertEquals("succeeded", stripe.get(0).getPaymentStatus());
        assertEquals("failed", stripe.get(1).getPaymentStatus());
        // The last row of wallet 12 is pi_2 with amount 20.
        assertEquals(20, db.findLastStripePendingTransaction(12).getRechargeAmount());
        assertEquals("succeeded", db.findLastStripePendingTransaction(13).getPaymentStatus());
        // the backend's list stores a known payment again with its status
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 7, 12, "pi_2", "succeeded", 20, 0));
        assertEquals(2, db.findAllStripePendingTransactions(12).size());
        assertEquals("pi_2", db.findLastStripePendingTransaction(12).getPaymentId());
        db.deleteStripePendingTransactionByPaymentId("pi_1", 12);
        // pi_3 belongs to wallet 13, so deleting it under wallet 12 removes nothing.
        db.deleteStripePendingTransactionByPaymentId("pi_3", 12);
        assertEquals(1, db.findAllStripePendingTransactions(12).size());
        assertEquals(1, db.findAllStripePendingTransactions(13).size());
        // A wallet with no rows gives null.
        assertNull(db.findLastStripePendingTransaction(14));

        db.insertStripeKoTransaction(new StripeKoTransaction(0, 12, "pi_9", 1500, "2024-05-01T10:00:00.000+0200"));
        // A second identical KO row is rejected with android.database.SQLException.
        try {
            db.insertStripeKoTransaction(new StripeKoTransaction(0, 12, "pi_9", 1500, "2024-05-01T10:00:00.000+0200"));
            fail("a KO payment is stored once");
        } catch (SQLException expected) {
        }
        StripeKoTransaction ko = db.findAllStripeKoTransactions(12).get(0);
        assertEquals(1500, ko.getAmount());
        assertEquals("2024-05-01T10:00:00.000+0200", ko.getLastModified());
        db.deleteStripeKoTransactionByPaymentId("pi_9", 12);
        assertTrue(db.findAllStripeKoTransactions(12).isEmpty());

        // Charge rows take a wallet id, a charge id and an amount, and are listed and deleted per
        // wallet.
        db.insertSatispayPendingTransaction(12, "ch_1", 2500L);
        db.insertSatispayPendingTransaction(13, "ch_2", 500L);
        assertEquals("ch_1", db.findAllSatispayPendingTransactions(12).get(0).getChargeId());
        assertEquals(2500L, db.findAllSatispayPendingTransactions(12).get(0).getRechargeAmount());
        db.deleteSatispayPendingTransactionByPaymentId("ch_1", 12);
        assertTrue(db.findAllSatispayPendingTransactions(12).isEmpty());
        assertEquals(1, db.findAllSatispayPendingTransactions(13).size());

        db.insertSatispayKoTransaction(new SatispayKoTransaction(0, 12, "ch_9", 700, "2024-05-01T10:00:00.000+0200"));
        try {
            // Rejected again even though the last-modified text differs, so the clash does not
            // depend on that field.
            db.insertSatispayKoTransaction(new SatispayKoTransaction(0, 12, "ch_9", 700, "x"));
            fail("a KO payment is stored once");
        } catch (SQLException expected) {
        }
        assertEquals(12, db.findAllSatispayKoTransactions(12).get(0).getAccountId());
        db.deleteSatispayKoTransactionByPaymentId("ch_9", 12);
        assertTrue(db.findAllSatispayKoTransactions(12).isEmpty());
    }

    @Test
    public void backupFileKeepsMachineRepliesThroughTheLogoutWipeUntilTheBackendAcknowledges() {
        // not initialised (EnterActivity may ask first): nothing pending, nothing written
        db.insertTransaction(transaction(12, 169, 3, 850, PACKET_A, 1_000, 1), 12);
        assertNull(db.getBackupAccessPackets(12));
        assertFalse(db.isThereAPendingBackupTransaction());
        // Removes that row so that only the rows inserted after initialisation remain.
        db.deleteAllTransactions();

        // A folder name and a file name, matching the path built below.
        db.initializeBackupManager("SpeakSTAGE", "backup.json");
        db.insertWallet(wallet(12, 169, 3, 1000, 0, 10, 2000));
        db.insertTempTransaction(transaction(12, 169, 3, 850, PACKET_A, 1_000, 1));
        db.insertTransaction(transaction(12, 169, 3, 850, PACKET_A, 1_000, 1), 12);
        db.insertTransaction(transaction(12, 169, 3, 700, PACKET_B, 2_000, 1), 12);
        db.insertTransaction(transaction(7, 170, 3, 400, PACKET_C, 3_000, 1), 7);
        db.insertUnknownInfoOrSocialDrinksNotificationInDb(notification("info", 10, 0, 1, 0, 3_000, 0));
        db.insertGenericMessage(4);
        db.insertSatispayPendingTransaction(12, "ch_1", 2500L);
        // Uses the external files directory when there is one, otherwise the internal one.
        File base = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        File file = new File(new File(base, "SpeakSTAGE"), "backup.json");
        // Three machine transactions have been inserted by now, so the file holds data.
        assertTrue(file.length() > 0);

        // logout / forced reset: what Util.resetApplicationData deletes
        db.deleteAllWallets();
        db.deleteAllTempTransactions();
        db.deleteAllNotifications();
        db.deleteAllTransactions();
        db.deleteAllGenericMessages();
        assertTrue(db.getAllWallets().isEmpty());
        assertTrue(db.getAllTempTransactionsByLocAndMid(3L, 169L).isEmpty());
        assertTrue(db.findAllNotifications().isEmpty());
        assertFalse(db.containsTransactions());
        assertFalse(db.existsGenericMessageById(4));
        // The charge rows are not among the deletes, so they survive the wipe.
        assertEquals(1, db.findAllSatispayPendingTransactions(12).size());

        // the next login (a new backup manager over the same file) finds and sends them
        db.initializeBackupManager("SpeakSTAGE", "backup.json");
        assertTrue(db.isThereAPendingBackupTransaction());
        CachedTransactionDTO[] backup = db.getBackupAccessPackets(12);
        // Wallet 12's two replies, oldest first: PACKET_A, then the one at 2000; wallet 7's reply
        // is kept separately.
        assertEquals(2, backup.length);
        assertEquals(PACKET_A, backup[0].getAccessPacket());
        assertEquals(2_000, backup[1].getTimeStamp());
        // Once initialised, a wallet with no backups gets an empty array, not null.
        assertEquals(0, db.getBackupAccessPackets(13).length);

        // the recovery answer for wallet 12 clears its backup; wallet 7's stays
        db.deleteAllTransactionsByLocationCodeAndMerchantId(12, 3, 169);
        assertEquals(0, db.getBackupAccessPackets(12).length);
        // Wallet 7's entry stays pending until its own delete.
        assertTrue(db.isThereAPendingBackupTransaction());
        db.deleteAllTransactionsByLocationCodeAndMerchantId(7, 3, 170);
        assertFalse(db.isThereAPendingBackupTransaction());
    }
}
