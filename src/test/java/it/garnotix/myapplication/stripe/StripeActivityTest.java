/*
 * Tests StripeActivity: card handling, paid and cancelled 3-D Secure steps, recovery at the next
 * start, and an expired token. openWithCard builds the screen for a wallet and calls chooseCard.
 * chooseCard waits for the Stripe session, taps the payment method button and lets
 * PaymentMethodsActivity answer until VISA ENDING IN 4242 is shown. pay taps the second amount and
 * recharge and returns the 3-D Secure request. Stripe.standInPaid is static:
 * savedCardsAndPaidRecharge sets it before answering that step, cancelledRechargeLeavesTheBalance
 * leaves it false and gets a cancel, and @After resets it.
 */
package it.garnotix.myapplication.stripe;

import static it.garnotix.myapplication.summary.PaymentTestSupport.answer;
import static it.garnotix.myapplication.summary.PaymentTestSupport.balances;
import static it.garnotix.myapplication.summary.PaymentTestSupport.confirmDialog;
import static it.garnotix.myapplication.summary.PaymentTestSupport.startedForResult;
import static it.garnotix.myapplication.summary.PaymentTestSupport.storedRecharges;
import static it.garnotix.myapplication.summary.PaymentTestSupport.wallet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stripe.android.PaymentAuthWebViewActivity;
import com.stripe.android.PaymentMethodsActivity;
import com.stripe.android.Stripe;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.self_db.DBManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendState;

/**
 * AppTestBase supplies app, prefs, idleUntil and dialogMessage.
 */
public class StripeActivityTest extends AppTestBase {

    @After
    public void unpaid() {
        Stripe.standInPaid = false;
    }

    /** The screen once its Stripe session is up, with a card chosen in Stripe's picker (added the first time). */
    private StripeActivity openWithCard(int walletId) {
        StripeActivity screen = Robolectric.buildActivity(StripeActivity.class, new Intent(app,
                StripeActivity.class).putExtra("accountId", walletId)).setup().get();
        chooseCard(screen);
        return screen;
    }

    private void chooseCard(StripeActivity screen) {
        // The payment method button gets its listener only once the session has loaded.
        idleUntil("Stripe session", () -> screen.findViewById(R.id.activity_stripe_payment_method_button).hasOnClickListeners());
        screen.findViewById(R.id.activity_stripe_payment_method_button).performClick();
        answer(screen, startedForResult(screen), PaymentMethodsActivity.class);
        // The card counts as chosen only when the description shows that exact text.
        idleUntil("card chosen", () -> card(screen).equals("VISA ENDING IN 4242"));
    }

    private String card(StripeActivity screen) {
        return ((TextView) screen.findViewById(R.id.activity_stripe_payment_method_description)).getText().toString();
    }

    /** Picks 10.00 and taps recharge; returns the 3-D Secure screen Stripe starts. */
    private ShadowActivity.IntentForResult pay(StripeActivity screen) {
        TextView second = screen.findViewById(R.id.second_amount_button);
        // The second size must show 10 before it is tapped; 10.00 is the 1000 checked later in
        // balances.
        idleUntil("recharge sizes", () -> second.getText().toString().startsWith("10"));
        second.performClick();
        screen.findViewById(R.id.activity_store_recharge_button).performClick();
        return startedForResult(screen);
    }

    /** A saved card is deleted in the saved-cards screen; a card chosen and paid credits the wallet. */
    @Test
    public void savedCardsAndPaidRecharge() throws Exception {
        int walletId = wallet(169);
        StripeActivity screen = openWithCard(walletId);
        screen.findViewById(R.id.activity_stripe_delete_payment_method_button).performClick();
        ShadowActivity.IntentForResult cardsScreen = startedForResult(screen);
        // The delete button opens StripeCardsActivity for a result, which answer runs without
        // handing anything back yet.
        StripeCardsActivity cards = (StripeCardsActivity) answer(null, cardsScreen, StripeCardsActivity.class);
        RecyclerView list = cards.findViewById(R.id.activity_stripe_cards_list);
        idleUntil("saved cards", () -> list.getChildCount() == 1);
        assertEquals("VISA ENDING IN 4242", ((TextView) list.getChildAt(0).findViewById(R.id.stripe_card_item_description)).getText().toString());
        list.getChildAt(0).findViewById(R.id.stripe_card_item_delete_button).performClick();
        // Deleting the only card shows the empty view, and the activity sets RESULT_OK.
        idleUntil("card deleted", () -> cards.findViewById(R.id.activity_stripe_cards_empty).getVisibility() == View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        // Handed back with no data; the screen reloads its session, which empties the card
        // description.
        shadowOf(screen).receiveResult(cardsScreen.intent, shadowOf(cards).getResultCode(), null);
        idleUntil("session reloaded", () -> card(screen).isEmpty());

        // After the deletion the card has to be chosen again through PaymentMethodsActivity.
        chooseCard(screen);
        // Set only after the card is chosen, right before the 3-D Secure answer.
        Stripe.standInPaid = true;
        answer(screen, pay(screen), PaymentAuthWebViewActivity.class);
        assertEquals(screen.getString(R.string.walletRechargeDone), PaymentTestSupport.dialogMessage());
        // Both numbers from balances show 1000, and no Stripe transaction stays pending.
        assertEquals("1000/1000", balances(walletId));
        assertEquals(List.of("12:1000"), storedRecharges(walletId));
        assertTrue(DBManager.getInstance(screen).findAllStripePendingTransactions(walletId).isEmpty());
    }

    /** A cancelled 3-D Secure step leaves the balance and says so; the screen stays for another try. */
    @Test
    public void cancelledRechargeLeavesTheBalance() throws Exception {
        int walletId = wallet(169);
        StripeActivity screen = openWithCard(walletId);
        // With standInPaid false, the 3-D Secure answer is a cancellation.
        answer(screen, pay(screen), PaymentAuthWebViewActivity.class);
        assertEquals(screen.getString(R.string.recharge_canceled_warning), PaymentTestSupport.dialogMessage());
        confirmDialog();
        // After the dialog is confirmed, the recharge button has its listener again, ready for
        // another try.
        assertTrue(screen.findViewById(R.id.activity_store_recharge_button).hasOnClickListeners());
        assertEquals("0/0", balances(walletId));
        assertTrue(DBManager.getInstance(screen).findAllStripePendingTransactions(walletId).isEmpty());
    }

    /** The app is gone during the 3-D Secure step the user then passes: the next start credits the payment. */
    @Test
    public void pendingPaymentIsRecoveredAtTheNextStart() throws Exception {
        int walletId = wallet(169);
        StripeActivity screen = openWithCard(walletId);
        pay(screen);
        // pay saved a pending transaction; its payment id is marked paid at the backend, and no
        // result reaches the screen.
        BackendState.pay(DBManager.getInstance(screen).findLastStripePendingTransaction(walletId).getPaymentId(), true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Only starting MainActivity can move the balance to 1000/1000, since the screen never
        // hears back.
        idleUntil("recovered payment", () -> balances(walletId).equals("1000/1000"));
        // Takes MainActivity through destroy so it does not outlive the test.
        main.pause().stop().destroy();
    }

    /** A token the backend no longer takes: the screen asks to log in again instead of waiting forever. */
    @Test
    public void expiredTokenAsksToLogIn() throws Exception {
        int walletId = wallet(169);
        // Written before the screen starts, so its session request already carries the rejected
        // token.
        prefs.edit().putString("access_token", "expired").commit();
        StripeActivity screen = Robolectric.buildActivity(StripeActivity.class, new Intent(app,
                StripeActivity.class).putExtra("accountId", walletId)).setup().get();
        idleUntil("login dialog", () -> screen.getString(R.string.mustLogin).equals(dialogMessage()));
    }
}
