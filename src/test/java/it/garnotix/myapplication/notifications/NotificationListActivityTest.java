/*
 * Exercises the notification list end to end through PushTestBase. The backend records a push,
 * deliverLastPush hands it to the messaging service, and the service stores it in the local
 * database. Tapping its row then opens confirmation dialogs, and their outcome is checked both in
 * the local wallet and in BackendState. Operator bonuses and free drinks are completed through the
 * running MainActivity, while P2P credits are redeemed from the list, with a wallet chooser when
 * two wallets share the merchant. State builds up within each test, so later steps depend on the
 * balances and used flags that earlier steps left.
 */
package it.garnotix.myapplication.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.model.FirebaseNotification;
import standin.backend.BackendState;

public class NotificationListActivityTest extends PushTestBase {

    @Test
    public void pushesAreListedAndTappingABonusSyncsItIntoTheWalletThroughMain() throws Exception {
        // Each test registers a fresh user whose e-mail carries System.nanoTime, so wallets and
        // pushes do not mix between tests.
        loggedInUser();
        int wallet = wallet(4097);
        // Main must be running before the pushes arrive, because the badge and the syncs checked
        // below happen in Main.
        MainActivity main = startMain();
        // a wallet activated since Main's last sync, at a merchant with free drinks
        int drinksWallet = wallet(300);

        long bonus = BackendState.operatorRecharge(wallet, 250, false, "Buona pausa");
        deliverLastPush();
        long drinksEnd = BackendState.freeDrinksPush(drinksWallet);
        deliverLastPush();
        // Lets the work the service posted reach Main before the badge is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Main's bottom bar counts the unread messages; reading them in the list clears the count
        assertEquals(2, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view))
                .getBadge(R.id.bottom_navigation_view_notifications).getNumber());
        NotificationListActivity list = openList();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.notification_list)).getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.no_notifications_container).getVisibility());
        // Opening the list marks both messages as read in the database, which brings the unread
        // count to 0.
        assertEquals(0, db().countUnreadNotifications());

        // the bonus: the list closes and Main syncs it into the wallet
        String message = db().findNotificationByRechargeId(bonus).getMerchantMessage();
        tapRow(list, "Buona pausa");
        // The first dialog shows the stored merchant message. Confirming it closes the list, and
        // Main's sync then shows the amount dialog for 250 at 2 decimal places in EUR.
        confirm(message);
        assertTrue(list.isFinishing());
        confirm(app.getString(R.string.recharge_received, Util.formatToStringAmount(250, 2, "EUR")));
        assertEquals(250, db().findWalletById(wallet).getBalance());
        assertEquals(250, BackendState.wallet(wallet).balance);
        assertEquals(1, db().findNotificationByRechargeId(bonus).getUsed());

        // the free drinks: Main activates them for the period the backend reports
        list = openList();
        tapRow(list, "consumazioni gratuite");
        // The expected text is the message of the newest push, the free-drinks one, since no push
        // was recorded after it.
        confirm(BackendState.pushes().get(BackendState.pushes().size() - 1).data.get("message"));
        // Main stores the end of the period per wallet under SOCIAL_DRINKS_EXPIRATION_TIME_
        // followed by the wallet id. The wait ends when that value equals the end the backend
        // returned.
        idleUntil("free drinks activated", () -> app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getLong("SOCIAL_DRINKS_EXPIRATION_TIME_" + drinksWallet, 0) == drinksEnd);
        // Every notification of type 4 must be marked used once the activation is done.
        for (FirebaseNotification n : db().findAllNotifications()) if (n.getType() == 4) assertEquals(1, n.getUsed());

        // a bonus already credited by a sync elsewhere: its message
        long refund = BackendState.operatorRecharge(wallet, 80, true, "Rimborso caffe");
        deliverLastPush();
        // Crediting the refund through another sync means the tap finds it already used. The
        // backend balance is 250 + 80 = 330 and is not credited twice.
        syncedElsewhere(wallet);
        list = openList();
        tapRow(list, "Rimborso caffe");
        confirm(db().findNotificationByRechargeId(refund).getMerchantMessage());
        confirm(app.getString(R.string.firebase_refund_used));
        assertEquals(330, BackendState.wallet(wallet).balance);
    }

    @Test
    public void redeemingAP2PCreditCreditsTheWalletChosen() throws Exception {
        loggedInUser();
        int first = wallet(4097);
        long credit = BackendState.p2pCredit(first, 300, "anna@example.org", "Offro io");
        deliverLastPush();
        NotificationListActivity list = openList();
        tapRow(list, "Offro io");
        confirm(db().findNotificationByRechargeId(credit).getMerchantMessage());
        confirm(app.getString(R.string.recharge_received, Util.formatToStringAmount(300, 2, "EUR")));
        assertEquals(300, db().findWalletById(first).getBalance());
        assertEquals(300, BackendState.wallet(first).balance);
        RecyclerView rows = list.findViewById(R.id.notification_list);
        // After the redeem, the arrow of the only row is hidden but keeps its space, because it is
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgArrow).getVisibility());

        // two wallets of the credit's merchant: the user picks one
        int second = wallet(4099);
        BackendState.p2pCredit(first, 200, "anna@example.org", "Per il pranzo");
        deliverLastPush();
        list = openList();
        tapRow(list, "Per il pranzo");
        chooseWallet(second);
        confirm(app.getString(R.string.recharge_received, Util.formatToStringAmount(200, 2, "EUR")));
        assertEquals(200, db().findWalletById(second).getBalance());
        assertEquals(200, BackendState.wallet(second).balance);
        // The first wallet still holds its 300, because the 200 went only to the wallet the user
        // picked.
        assertEquals(300, BackendState.wallet(first).balance);

        // a credit already redeemed elsewhere: the row says so
        long gone = BackendState.p2pCredit(first, 100, "anna@example.org", "Ancora uno");
        deliverLastPush();
        // Redeems the credit directly on the backend first, so the app's later attempt finds it
        // already taken.
        post("https://vending.example/wallet/v3/accounts/p2p/receive/" + first + "/recharge/" + gone, "");
        list = openList();
        tapRow(list, "Ancora uno");
        chooseWallet(second);
        // No amount dialog appears in this case. The row is marked used, its message becomes the
        // already-used text, and the second wallet stays at 200.
        idleUntil("row used", () -> db().findNotificationByRechargeId(gone).getUsed() == 1);
        assertEquals(app.getString(R.string.firebase_recharge_used), db().findNotificationByRechargeId(gone).getMerchantMessage());
        assertEquals(200, BackendState.wallet(second).balance);
    }

    /** Redeeming with a stale token: the backend's 401 ends the wait with the log-in message. */
    @Test
    public void redeemWithAStaleTokenAsksToLogInAgain() throws Exception {
        loggedInUser();
        long credit = BackendState.p2pCredit(wallet(4097), 300, "anna@example.org", "Offro io");
        deliverLastPush();
        // The token is replaced after the push has been stored, so only the redeem request carries
        // it; commit makes the change synchronous.
        prefs.edit().putString("access_token", "expired").commit();
        NotificationListActivity list = openList();
        tapRow(list, "Offro io");
        confirm(db().findNotificationByRechargeId(credit).getMerchantMessage());
        // This wait ends on the log-in dialog's message instead of on a credit.
        idleUntil("log-in message", () -> app.getString(R.string.mustLogin).equals(dialogMessage()));
    }

    /** In the wallet chooser of a P2P credit, taps the button of the wallet. */
    private static void chooseWallet(int walletId) {
        // The chooser can appear after asynchronous work, so the test waits until the latest
        // dialog is a showing AlertDialog.
        idleUntil("wallet chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.wallet_choice_first_button, R.id.wallet_choice_second_button}) {
            android.widget.Button button = chooser.findViewById(id);
            // A button matches when its label starts with the wallet_number text for that id
            // followed by a colon; the rest of the label is ignored.
            if (button.getText().toString().startsWith(RuntimeEnvironment.getApplication().getString(R.string.wallet_number, walletId) + ":")) {
                button.performClick();
                return;
            }
        }
        // Reached when neither of the two buttons names the wallet.
        throw new AssertionError("no button for wallet " + walletId);
    }
}
