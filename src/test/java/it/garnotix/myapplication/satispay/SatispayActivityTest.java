package it.garnotix.myapplication.satispay;

import static it.garnotix.myapplication.summary.PaymentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.satispay.satispayintent.SatispayAppActivity;
import com.satispay.satispayintent.SatispayIntent;

import it.garnotix.myapplication.R;
import it.garnotix.self_db.DBManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendState;

@RunWith(RobolectricTestRunner.class)
public class SatispayActivityTest {

    /** The Satispay app is installed on the phone. */
    @Before
    public void installSatispay() {
        ComponentName app = new ComponentName("com.satispay.customer", SatispayAppActivity.class.getName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("satispay");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @After
    public void unpaid() {
        SatispayIntent.standInPaid = false;
    }

    /** Phone number, 2.00, recharge; the user answers in the Satispay app, which tells Satispay's servers (the backend). */
    private static SatispayActivity recharge(int walletId, boolean backToTheApp) {
        SatispayActivity screen = Robolectric.buildActivity(SatispayActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SatispayActivity.class).putExtra("accountId", walletId)).setup().get();
        TextView first = screen.findViewById(R.id.first_amount_button);
        idleUntil(() -> first.getText().toString().startsWith("2") && first.isEnabled());
        ((CountryCodePicker) screen.findViewById(R.id.activity_satispay_prefix_picker)).setCountryForNameCode("IT");
        ((TextView) screen.findViewById(R.id.activity_satispay_insert_phone_number)).setText("3471234567");
        idleUntil(() -> screen.findViewById(R.id.activity_satispay_btn_recharge).hasOnClickListeners());
        first.performClick();
        screen.findViewById(R.id.activity_satispay_btn_recharge).performClick();
        ShadowActivity.IntentForResult started = startedForResult(screen);
        Activity satispay = answer(null, started, SatispayAppActivity.class);
        String chargeId = started.intent.getData().getQueryParameter("token");
        BackendState.pay(chargeId, SatispayAppActivity.ANSWERED_CHARGES.get(chargeId));
        if (backToTheApp) shadowOf(screen).receiveResult(started.intent, shadowOf(satispay).getResultCode(), shadowOf(satispay).getResultIntent());
        return screen;
    }

    /** J21: the user accepts the charge: the wallet is credited at the backend and on the phone. */
    @Test
    public void acceptedChargeMovesTheBalance() throws Exception {
        int walletId = wallet(169);
        SatispayIntent.standInPaid = true;
        SatispayActivity screen = recharge(walletId, true);
        assertEquals(screen.getString(R.string.walletRechargeDone), dialogMessage());
        assertEquals("200/200", balances(walletId));
        assertEquals(List.of("18:200"), storedRecharges(walletId));
        assertTrue(DBManager.getInstance(screen).findAllSatispayPendingTransactions(walletId).isEmpty());
    }

    /** The user declines: nothing moves, the pending charge is dropped and the form is back. */
    @Test
    public void declinedChargeLeavesTheBalance() throws Exception {
        int walletId = wallet(169);
        SatispayActivity screen = recharge(walletId, true);
        idleUntil(() -> DBManager.getInstance(screen).findAllSatispayPendingTransactions(walletId).isEmpty());
        assertTrue(screen.findViewById(R.id.activity_satispay_btn_recharge).hasOnClickListeners());
        assertEquals("0/0", balances(walletId));
    }

    /** The app is gone before Satispay hands back: the next start credits the accepted charge. */
    @Test
    public void acceptedChargeIsRecoveredAtTheNextStart() throws Exception {
        int walletId = wallet(169);
        SatispayIntent.standInPaid = true;
        recharge(walletId, false);
        startMain();
        idleUntil(() -> balances(walletId).equals("200/200"));
    }
}
