/*
 * Tests SatispayActivity when the charge is accepted or declined, when the result is delivered
 * late or never, and when the token has expired. recharge drives the screen from amount and phone
 * number to the intent it starts for a result. It lets SatispayAppActivity answer, records that
 * answer in BackendState and, if asked, returns the result to the screen. Tests that expect an
 * accepted charge set the static SatispayIntent.standInPaid first, and @After resets it so later
 * tests start unpaid. started and satispay keep the last request and its answering activity, so
 * chargeCreditedMeanwhileEndsTheScreen can deliver the result after MainActivity has recovered the
 * charge.
 */
package it.garnotix.myapplication.satispay;

import static it.garnotix.myapplication.summary.PaymentTestSupport.answer;
import static it.garnotix.myapplication.summary.PaymentTestSupport.balances;
import static it.garnotix.myapplication.summary.PaymentTestSupport.startedForResult;
import static it.garnotix.myapplication.summary.PaymentTestSupport.storedRecharges;
import static it.garnotix.myapplication.summary.PaymentTestSupport.wallet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.satispay.satispayintent.SatispayAppActivity;
import com.satispay.satispayintent.SatispayIntent;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.self_db.DBManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendState;

/**
 * AppTestBase supplies app, prefs, idleUntil, dialogMessage and pressDialogButton.
 */
public class SatispayActivityTest extends AppTestBase {

    /** The Satispay app is installed on the phone. */
    @Before
    public void installSatispay() {
        ComponentName satispay = new ComponentName("com.satispay.customer", SatispayAppActivity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(satispay);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("satispay");
        // An activity in package com.satispay.customer now answers VIEW intents with the satispay
        // scheme, so the screen finds the app it hands the charge to.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(satispay, filter);
    }

    @After
    public void unpaid() {
        SatispayIntent.standInPaid = false;
    }

    /**
     * Last request the screen started for a result; recharge overwrites it on each call.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Activity that answered that request; its result code and intent are returned to the screen
     * now or later.
     */
    private Activity satispay;

    /** Phone number, 2.00, recharge; the user answers in the Satispay app, which tells Satispay's servers (the backend). */
    private SatispayActivity recharge(int walletId, boolean backToTheApp) {
        SatispayActivity screen = Robolectric.buildActivity(SatispayActivity.class, new Intent(app,
                SatispayActivity.class).putExtra("accountId", walletId)).setup().get();
        TextView first = screen.findViewById(R.id.first_amount_button);
        // The amount buttons are filled asynchronously; the first must show 2 and be enabled
        // before it is tapped.
        idleUntil("recharge sizes", () -> first.getText().toString().startsWith("2") && first.isEnabled());
        ((CountryCodePicker) screen.findViewById(R.id.activity_satispay_prefix_picker)).setCountryForNameCode("IT");
        ((TextView) screen.findViewById(R.id.activity_satispay_insert_phone_number)).setText("3471234567");
        // The recharge button gets its listener only once the IT prefix and the number form a
        // valid phone number.
        idleUntil("valid phone number", () -> screen.findViewById(R.id.activity_satispay_btn_recharge).hasOnClickListeners());
        first.performClick();
        screen.findViewById(R.id.activity_satispay_btn_recharge).performClick();
        started = startedForResult(screen);
        // Runs SatispayAppActivity on the request and keeps it, so its result can be handed back
        // now or later.
        satispay = answer(null, started, SatispayAppActivity.class);
        // The charge id travels as the token query parameter of the started URI.
        String chargeId = started.intent.getData().getQueryParameter("token");
        // BackendState learns the answer recorded under this charge id before the screen sees any
        // result.
        BackendState.pay(chargeId, SatispayAppActivity.ANSWERED_CHARGES.get(chargeId));
        // With backToTheApp false the screen never receives the result, as if the app had gone
        // away.
        if (backToTheApp) shadowOf(screen).receiveResult(started.intent, shadowOf(satispay).getResultCode(), shadowOf(satispay).getResultIntent());
        return screen;
    }

    /** The user accepts the charge: the wallet is credited at the backend and on the phone. */
    @Test
    public void acceptedChargeMovesTheBalance() throws Exception {
        int walletId = wallet(169);
        SatispayIntent.standInPaid = true;
        SatispayActivity screen = recharge(walletId, true);
        assertEquals(screen.getString(R.string.walletRechargeDone), PaymentTestSupport.dialogMessage());
        // 2.00 is 200, and both numbers from balances show it.
        assertEquals("200/200", balances(walletId));
        assertEquals(List.of("18:200"), storedRecharges(walletId));
        assertTrue(DBManager.getInstance(screen).findAllSatispayPendingTransactions(walletId).isEmpty());
    }

    /** The user declines: nothing moves, the pending charge is dropped and the form is back. */
    @Test
    public void declinedChargeLeavesTheBalance() throws Exception {
        int walletId = wallet(169);
        SatispayActivity screen = recharge(walletId, true);
        // The pending charge is dropped only after the result is processed, hence the wait instead
        // of an assertion.
        idleUntil("pending charge dropped", () -> DBManager.getInstance(screen).findAllSatispayPendingTransactions(walletId).isEmpty());
        assertTrue(screen.findViewById(R.id.activity_satispay_btn_recharge).hasOnClickListeners());
        assertEquals("0/0", balances(walletId));
    }

    /** The app is gone before Satispay hands back: the next start credits the accepted charge. */
    @Test
    public void acceptedChargeIsRecoveredAtTheNextStart() throws Exception {
        int walletId = wallet(169);
        SatispayIntent.standInPaid = true;
        recharge(walletId, false);
        // No result ever reaches SatispayActivity, so only starting MainActivity can bring the
        // balance to 200/200.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("recovered charge", () -> balances(walletId).equals("200/200"));
        // Takes MainActivity through destroy so it does not outlive the test.
        main.pause().stop().destroy();
    }

    /** The charge was credited meanwhile (the next start recovered it) when Satispay hands back: the screen says so and ends. */
    @Test
    public void chargeCreditedMeanwhileEndsTheScreen() throws Exception {
        int walletId = wallet(169);
        SatispayIntent.standInPaid = true;
        SatispayActivity screen = recharge(walletId, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("recovered charge", () -> balances(walletId).equals("200/200"));
        main.pause().stop().destroy();
        // The result arrives only now, for a charge that has already been credited.
        shadowOf(screen).receiveResult(started.intent, shadowOf(satispay).getResultCode(), shadowOf(satispay).getResultIntent());
        idleUntil("dialog", () -> screen.getString(R.string.firebase_recharge_used).equals(dialogMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog finishes the screen.
        assertTrue(screen.isFinishing());
    }

    /** A token the backend no longer takes: the screen asks to log in again instead of waiting forever. */
    @Test
    public void expiredTokenAsksToLogIn() throws Exception {
        int walletId = wallet(169);
        // Written before the screen starts, so its first backend request already carries the
        // rejected token.
        prefs.edit().putString("access_token", "expired").commit();
        SatispayActivity screen = Robolectric.buildActivity(SatispayActivity.class, new Intent(app,
                SatispayActivity.class).putExtra("accountId", walletId)).setup().get();
        idleUntil("login dialog", () -> screen.getString(R.string.mustLogin).equals(dialogMessage()));
    }
}
