/*
 * Drives the wallet summary screen for a new user and wallet. Each test builds the wallet through
 * PaymentTestSupport.wallet, opens SummaryActivity on its id, taps buttons and checks the texts,
 * dialogs or started screens that follow. Dialog checks use PaymentTestSupport, which runs the
 * main looper until an alert is showing. confirmDialog clears the record of the last alert, so the
 * next wait sees only a newly shown one.
 */
package it.garnotix.myapplication.summary;

import static it.garnotix.myapplication.summary.PaymentTestSupport.confirmDialog;
import static it.garnotix.myapplication.summary.PaymentTestSupport.wallet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.satispay.SatispayActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SummaryActivityTest extends AppTestBase {

    private SummaryActivity open(int walletId) {
        // The wallet id goes in as the accountId extra, and setup() takes the screen through
        // create, start and resume, so its views are filled and clickable on return.
        return Robolectric.buildActivity(SummaryActivity.class, new Intent(app, SummaryActivity.class)
                .putExtra("accountId", walletId)).setup().get();
    }

    private String text(SummaryActivity summary, int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    /** The wallet, its max charge, and the merchant's payment methods offered on the card button. */
    @Test
    public void showsTheWalletAndOffersTheMerchantsPaymentMethods() throws Exception {
        int walletId = wallet(169);
        SummaryActivity summary = open(walletId);
        assertEquals("Caffè Centrale Srl", text(summary, R.id.txtMerchant));
        // A new wallet starts at zero; the expected text comes from the same formatter with two
        // decimals, so it follows the app's own formatting.
        assertEquals(Util.formatToStringAmount(0, 2, ""), text(summary, R.id.activity_summary_balance));
        // 5000 is the merchant's max charge in minor units, formatted with two decimals and shown
        // with the currency code.
        assertEquals(summary.getString(R.string.max_charge, Util.formatToStringAmount(5000, 2, ""), "EUR"), text(summary, R.id.summary_max_recharge_amount));

        summary.findViewById(R.id.btnCard).performClick();
        // The chooser may be added after the click returns, so the looper runs until the fragment
        // tagged paymentMethod exists before its dialog's views are read.
        idleUntil("payment methods", () -> summary.getSupportFragmentManager().findFragmentByTag("paymentMethod") != null);
        View chooser = ((DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("paymentMethod")).getDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.payment_method_braintree_button).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.payment_method_zeta_button).getVisibility());
        chooser.findViewById(R.id.payment_method_satispay_button).performClick();
        // This payment screen is started with a plain start, not for a result, so it is read from
        // the ordinary started-activity queue.
        Intent started = shadowOf(summary).getNextStartedActivity();
        assertEquals(SatispayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(walletId, started.getIntExtra("accountId", 0));
    }

    /** Card recharge and transfer wait for the purchases still to be sent. */
    @Test
    public void refusesRechargesWhileTransactionsAreUnsent() throws Exception {
        int walletId = wallet(777);
        // A stored, still unsent transaction for this wallet is what both buttons check before
        // they refuse.
        DBManager.getInstance(app).insertTransaction(
                new Transazione(-1, walletId, 1, 1, System.currentTimeMillis(), 777, 12, 0, 300, 9, 0, 0, "", "00", 0), walletId);
        SummaryActivity summary = open(walletId);
        summary.findViewById(R.id.btnCard).performClick();
        assertEquals(summary.getString(R.string.pending_transactions_message), PaymentTestSupport.dialogMessage());
        // Clears the record of the first alert and taps OK, so the next dialogMessage waits for
        // the transfer dialog instead of returning the first message again.
        confirmDialog();
        summary.findViewById(R.id.btnTransfer).performClick();
        assertEquals(summary.getString(R.string.pending_transactions_on_P2P_message), PaymentTestSupport.dialogMessage());
        // Neither refusal may start another screen.
        assertNull(shadowOf(summary).getNextStartedActivity());
    }

    /** A token the backend no longer knows: the loyalty card says the server failed, card recharge asks to log in again. */
    @Test
    public void expiredTokenEndsLoyaltyAndPaymentMethodRequests() throws Exception {
        int walletId = wallet(169);
        // The token is swapped after the wallet was made, so setup still succeeds and only the
        // screen's own requests carry a token the backend rejects.
        prefs.edit().putString("access_token", "expired").commit();
        SummaryActivity summary = open(walletId);
        summary.findViewById(R.id.btnLoyalty).performClick();
        idleUntil("toast", () -> toastText() != null);
        assertEquals(summary.getString(R.string.utils_error_connection_server), toastText());
        summary.findViewById(R.id.btnCard).performClick();
        // Unlike the loyalty path, the card path reports the rejected token as a dialog asking the
        // user to log in.
        assertEquals(summary.getString(R.string.mustLogin), PaymentTestSupport.dialogMessage());
    }
}
