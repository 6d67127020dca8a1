/*
 * Feeds TransactionsUtil.manageRechargeResponseList with backend responses built from JSON and
 * checks what it leaves in the notification and history tables. Each response carries a walletInfo
 * block whose account number, merchant id and location code point at the stored wallet, plus a
 * recharge list. The wallet from setUp is what lets the responses match, and a response for
 * another account number leaves everything as it was. The second test also checks the message
 * dialogs shown on an activity for a tapped recharge id, idling the main looper so that posted
 * dialogs appear.
 */
package it.garnotix.myapplication.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The reconciliation of the backend's recharge list with the stored notifications and history.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsUtilTest {

    /**
     * Shared by setUp, the JSON responses and the history queries, which look rows up by location
     * code and merchant id.
     */
    private static final int WALLET_ID = 7;
    private static final long MERCHANT_ID = 169;
    private static final long LOCATION_CODE = 4242;

    private Application app;
    private DBManager db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = DBManager.getInstance(app);
        db.insertWallet(new Wallet(WALLET_ID, "Bar Sport", 1000, MERCHANT_ID, LOCATION_CODE, "2024-01-01", "V1", "V2",
                "EUR", 2L, "IT", 1L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
    }

    /**
     * Builds the response through Gson from a JSON string. rechargeList is spliced in as the body
     * of the array, so an empty string gives an empty list and several recharges must be joined
     * with commas.
     */
    private static TransactionsResponseWithRechargeListDTO response(int walletId, String rechargeList) {
        return new Gson().fromJson("{\"walletInfo\":{\"accountNumber\":" + walletId + ",\"balance\":1850,\"merchantId\":" + MERCHANT_ID
                + ",\"locationCode\":" + LOCATION_CODE + "},\"devicePacketV2\":\"NEW-V2\",\"rechargeResponseList\":[" + rechargeList + "]}",
                TransactionsResponseWithRechargeListDTO.class);
    }

    /**
     * One recharge object. Type and used decide how it is handled, and every recharge shares the
     * same creation date and sender address.
     */
    private static String recharge(int type, int amount, boolean used, long rechargeId) {
        return "{\"type\":" + type + ",\"amount\":" + amount + ",\"used\":" + used + ",\"rechargeId\":" + rechargeId
                + ",\"creationDate\":1700000000000,\"emailSender\":\"friend@example.org\"}";
    }

    private String amount(int minorUnits) {
        return Util.formatToStringAmount(minorUnits, 2, "EUR");
    }

    @Test
    public void usedRechargesGoToTheHistoryAndUnusedOnesBecomeUnreadNotifications() {
        // A stored notification for recharge 16 (amount 50, read, unused), so the unused recharge
        // 16 in the list below counts as already known.
        db.insertUnknownNotificationOrUpdateNotificationAsUsed(new FirebaseNotification("", "already listed", 1, 50L, 1, 0,
                "Bar Sport", (long) WALLET_ID, "1", 16L, MERCHANT_ID));

        // Three used recharges of types 1, 2 and 4, then three unused ones of types 1, 3 and 1.
        TransactionsUtil.manageRechargeResponseList(app, db, response(WALLET_ID, String.join(",",
                recharge(1, 500, true, 11), recharge(2, 200, true, 12), recharge(4, 100, true, 13),
                recharge(1, 300, false, 14), recharge(3, 250, false, 15), recharge(1, 50, false, 16))), 0, false);

        // used recharge and refund: notification stored as read and used, with the matching text
        FirebaseNotification recharge = db.findNotificationByRechargeId(11L);
        assertEquals(app.getString(R.string.recharge_received, amount(500)), recharge.getMerchantMessage());
        assertEquals(1, recharge.getRead());
        assertEquals(1, recharge.getUsed());
        assertEquals(app.getString(R.string.refund_received, amount(200)), db.findNotificationByRechargeId(12L).getMerchantMessage());
        // loyalty bonus: no notification, but a history row like the other two
        assertNull(db.findNotificationByRechargeId(13L));
        // Each of the three used recharges becomes a history row for this location and merchant;
        // the three unused ones add none.
        List<TransazioneTemp> history = db.getAllTempTransactionsByLocAndMid(LOCATION_CODE, MERCHANT_ID);
        assertEquals(3, history.size());
        int[] types = new int[3];
        long total = 0;
        for (int i = 0; i < 3; i++) {
            // Index 2 - i reads the history in reverse order, which matches the list order 11, 12,
            // 13, so types 1, 2 and 4 line up with the three checked transaction types.
            types[i] = history.get(2 - i).getTransaction_type();
            total += history.get(i).getItemPrice();
        }
        assertEquals(SelfBlueTransactionType.RICARICA_DA_GESTORE.getValue(), types[0]);
        assertEquals(SelfBlueTransactionType.RIMBORSO_DA_GESTORE.getValue(), types[1]);
        assertEquals(SelfBlueTransactionType.RICARICA_OMAGGIO.getValue(), types[2]);
        // 500 + 200 + 100 = 800; the unused 300, 250 and 50 are not in the history.
        assertEquals(800, total);

        // unused and unknown: saved unread and unused; a P2P credit keeps its creation date
        FirebaseNotification pending = db.findNotificationByRechargeId(14L);
        assertEquals(app.getString(R.string.recharge_pending_prefix, amount(300)), pending.getMerchantMessage());
        assertEquals(0, pending.getRead());
        assertEquals(0, pending.getUsed());
        FirebaseNotification p2p = db.findNotificationByRechargeId(15L);
        assertEquals(app.getString(R.string.p2p_pending, amount(250), "friend@example.org"), p2p.getMerchantMessage());
        // The timestamp is the recharge's creationDate as text, not the time it was stored.
        assertEquals("1700000000000", p2p.getTimestamp());
        // unused and already stored: left as it is
        assertEquals("already listed", db.findNotificationByRechargeId(16L).getMerchantMessage());

        // a response for a wallet this phone does not hold changes nothing
        TransactionsUtil.manageRechargeResponseList(app, db, response(99, recharge(1, 900, true, 17)), 0, false);
        // Account 99 has no stored wallet, so recharge 17 is neither stored as a notification nor
        // added to the three history rows.
        assertNull(db.findNotificationByRechargeId(17L));
        assertEquals(3, db.getAllTempTransactionsByLocAndMid(LOCATION_CODE, MERCHANT_ID).size());
    }

    @Test
    public void aTappedRechargeMissingFromTheListIsShownAsAlreadyUsed() {
        // An activity is passed instead of the application so the dialog has something to appear
        // on.
        ActivityWithDialogs activity = Robolectric.buildActivity(ActivityWithDialogs.class).setup().get();
        db.insertUnknownNotificationOrUpdateNotificationAsUsed(new FirebaseNotification("", "pending recharge", 1, 500L, 0, 0,
                "Bar Sport", (long) WALLET_ID, "1", 21L, MERCHANT_ID));
        db.insertUnknownNotificationOrUpdateNotificationAsUsed(new FirebaseNotification("", "pending refund", 2, 200L, 0, 0,
                "Bar Sport", (long) WALLET_ID, "1", 22L, MERCHANT_ID));

        // Tapped id 21 with an empty list: the stored pending notification is rewritten as used
        // with the recharge-used text, and the same text is expected in a dialog.
        TransactionsUtil.manageRechargeResponseList(activity, db, response(WALLET_ID, ""), 21L, true);
        // The dialog is shown through the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        String rechargeUsed = app.getString(R.string.firebase_recharge_used);
        assertEquals(rechargeUsed, db.findNotificationByRechargeId(21L).getMerchantMessage());
        assertEquals(1, db.findNotificationByRechargeId(21L).getUsed());
        assertEquals(rechargeUsed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Same empty list for refund 22 with false: its text becomes the refund-used one, and no
        // dialog is checked.
        TransactionsUtil.manageRechargeResponseList(activity, db, response(WALLET_ID, ""), 22L, false);
        assertEquals(app.getString(R.string.firebase_refund_used), db.findNotificationByRechargeId(22L).getMerchantMessage());

        // tapped and still unused at the backend: only the pending message, nothing stored
        TransactionsUtil.manageRechargeResponseList(activity, db, response(WALLET_ID, recharge(1, 700, false, 23)), 23L, true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.recharge_pending_prefix, amount(700)), shadowOf(dialog).getMessage().toString());
        // Nothing is stored for 23 because it was only tapped, and the history stays empty because
        // no recharge was used.
        assertNull(db.findNotificationByRechargeId(23L));
        assertTrue(db.getAllTempTransactionsByLocAndMid(LOCATION_CODE, MERCHANT_ID).isEmpty());
    }
}
