/*
 * Plays the card recharge screen against the backend state and the Drop-in client. Each test sets
 * that client's payment outcome through the static DropInClient.standInPaid flag. open starts the
 * screen for a wallet id, and recharge also picks the first amount, taps recharge and answers the
 * Drop-in activity. Results are read back as local and backend balances and the wallet's stored
 * recharges. The After hook resets the static flag so a paid outcome does not carry into the next
 * test.
 */
package it.garnotix.myapplication.braintree;

import static it.garnotix.myapplication.summary.PaymentTestSupport.answer;
import static it.garnotix.myapplication.summary.PaymentTestSupport.balances;
import static it.garnotix.myapplication.summary.PaymentTestSupport.confirmDialog;
import static it.garnotix.myapplication.summary.PaymentTestSupport.http;
import static it.garnotix.myapplication.summary.PaymentTestSupport.startedForResult;
import static it.garnotix.myapplication.summary.PaymentTestSupport.storedRecharges;
import static it.garnotix.myapplication.summary.PaymentTestSupport.wallet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.braintreepayments.api.DropInActivity;
import com.braintreepayments.api.DropInClient;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.myapplication.summary.SummaryActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.backend.BackendState;

public class BraintreeActivityTest extends AppTestBase {

    @After
    public void unpaid() {
        DropInClient.standInPaid = false;
    }

    private BraintreeActivity open(int walletId) {
        // The wallet id travels in the accountId extra, the same key the screen passes on to the
        // summary.
        return Robolectric.buildActivity(BraintreeActivity.class, new Intent(app,
                BraintreeActivity.class).putExtra("accountId", walletId)).setup().get();
    }

    /** Picks 5.00, taps recharge and answers the Drop-in as the user plays it. */
    private BraintreeActivity recharge(int walletId) {
        BraintreeActivity screen = open(walletId);
        TextView first = screen.findViewById(R.id.first_amount_button);
        // The amount buttons are filled from the backend; waiting for a label starting with 5
        // keeps the click from landing before the sizes load.
        idleUntil("recharge sizes", () -> first.getText().toString().startsWith("5"));
        first.performClick();
        screen.findViewById(R.id.activity_braintree_recharge_button).performClick();
        // Delivers the Drop-in activity's result to the screen that started it for a result.
        answer(screen, startedForResult(screen), DropInActivity.class);
        return screen;
    }

    /** A paid card recharge credits the wallet at the backend and on the phone, then back to the summary. */
    @Test
    public void paidRechargeMovesTheBalance() throws Exception {
        int walletId = wallet(169);
        DropInClient.standInPaid = true;
        BraintreeActivity screen = recharge(walletId);
        assertEquals(screen.getString(R.string.walletRechargeDone), PaymentTestSupport.dialogMessage());
        // balances reads the local balance, then the backend's: 500 on both sides after a 5.00
        // recharge.
        assertEquals("500/500", balances(walletId));
        // Exactly one recharge is stored for the wallet.
        assertEquals(List.of("12:500"), storedRecharges(walletId));
        confirmDialog();
        Intent summary = shadowOf(screen).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(walletId, summary.getIntExtra("accountId", 0));
        // The screen finishes after starting the summary for the same wallet.
        assertTrue(screen.isFinishing());
    }

    /** A cancelled Drop-in leaves everything as it was; a recharge over the max charge is refused with its message. */
    @Test
    public void cancelledOrRefusedRechargeLeavesTheBalance() throws Exception {
        int walletId = wallet(169);
        BraintreeActivity screen = recharge(walletId);
        // After a cancelled Drop-in the button gets its listener back; the test waits for that
        // before tapping again.
        idleUntil("form unlocked", () -> screen.findViewById(R.id.activity_braintree_recharge_button).hasOnClickListeners());
        assertEquals("0/0", balances(walletId));

        // With 4800 already at the backend, another 500 goes over the maximum charge, so the paid
        // checkout is refused.
        BackendState.wallet(walletId).balance = 4800;
        DropInClient.standInPaid = true;
        screen.findViewById(R.id.activity_braintree_recharge_button).performClick();
        answer(screen, startedForResult(screen), DropInActivity.class);
        assertEquals(screen.getString(R.string.overflowRecharge), PaymentTestSupport.dialogMessage());
        // Only the backend changed, and only by the test's own write.
        assertEquals("0/4800", balances(walletId));
        assertTrue(storedRecharges(walletId).isEmpty());
    }

    /** A token the backend no longer knows asks to log in again, also after an amount tapped while the sizes load. */
    @Test
    public void expiredTokenAsksToLogInAgain() throws Exception {
        int walletId = wallet(169);
        // An access token the backend does not accept.
        prefs.edit().putString("access_token", "expired").commit();
        BraintreeActivity screen = open(walletId);
        // Tapped at once, before the recharge sizes have loaded.
        screen.findViewById(R.id.first_amount_button).performClick();
        assertEquals(screen.getString(R.string.mustLogin), PaymentTestSupport.dialogMessage());
    }

    /** A merchant that takes no card recharges says so. */
    @Test
    public void merchantWithoutCardRechargesSaysSo() throws Exception {
        // A wallet for merchant 777, which takes no card recharges.
        BraintreeActivity screen = open(wallet(777));
        assertEquals(screen.getString(R.string.merchantNotEnabled), PaymentTestSupport.dialogMessage());
    }

    /** The session ends at the backend just before the checkout: the screen hands over to the login flow, nothing is paid. */
    @Test
    public void checkoutAfterTheSessionEndedClosesTheScreen() throws Exception {
        int walletId = wallet(169);
        // This receiver logs the wallet's user out at the backend when the payment-methods
        // broadcast arrives, so the session ends between starting the checkout and paying.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    http("POST", "https://wallet.host.example/wallet/v3/accounts/" + BackendState.wallet(walletId).userId
                            + "/walletsLogout", "{\"mobileDetails\":{\"mobileUid\":\"" + prefs.getString("PREF_MOBILE_ID", "") + "\"}}");
                } catch (Exception e) {
                    // Wrapped because onReceive cannot throw a checked exception.
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("braintreeGetPaymentMethods"), Context.RECEIVER_NOT_EXPORTED);
        DropInClient.standInPaid = true;
        BraintreeActivity screen = recharge(walletId);
        idleUntil("screen closed", screen::isFinishing);
        // The screen broadcast the 400-or-401 error action that hands over to the login flow.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "HTTP_ERROR_400_OR_401".equals(i.getAction())));
        // No money moved on either side.
        assertEquals("0/0", balances(walletId));
    }
}
