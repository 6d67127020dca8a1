package it.garnotix.myapplication.braintree;

import static it.garnotix.myapplication.summary.PaymentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.braintreepayments.api.DropInActivity;
import com.braintreepayments.api.DropInClient;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.SummaryActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendState;

@RunWith(RobolectricTestRunner.class)
public class BraintreeActivityTest {

    @After
    public void unpaid() {
        DropInClient.standInPaid = false;
    }

    /** Picks 5.00, taps recharge and answers the Drop-in as the user plays it. */
    private static BraintreeActivity recharge(int walletId) {
        BraintreeActivity screen = Robolectric.buildActivity(BraintreeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BraintreeActivity.class).putExtra("accountId", walletId)).setup().get();
        TextView first = screen.findViewById(R.id.first_amount_button);
        idleUntil(() -> first.getText().toString().startsWith("5"));
        first.performClick();
        screen.findViewById(R.id.activity_braintree_recharge_button).performClick();
        answer(screen, startedForResult(screen), DropInActivity.class);
        return screen;
    }

    /** J18: a paid card recharge credits the wallet at the backend and on the phone, then back to the summary. */
    @Test
    public void paidRechargeMovesTheBalance() throws Exception {
        int walletId = wallet(169);
        DropInClient.standInPaid = true;
        BraintreeActivity screen = recharge(walletId);
        assertEquals(screen.getString(R.string.walletRechargeDone), dialogMessage());
        assertEquals("500/500", balances(walletId));
        assertEquals(List.of("12:500"), storedRecharges(walletId));
        confirmDialog();
        Intent summary = shadowOf(screen).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(walletId, summary.getIntExtra("accountId", 0));
        assertTrue(screen.isFinishing());
    }

    /** A cancelled Drop-in leaves everything as it was; a recharge over the max charge is refused with its message. */
    @Test
    public void cancelledOrRefusedRechargeLeavesTheBalance() throws Exception {
        int walletId = wallet(169);
        BraintreeActivity screen = recharge(walletId);
        idleUntil(() -> screen.findViewById(R.id.activity_braintree_recharge_button).hasOnClickListeners());
        assertEquals("0/0", balances(walletId));

        BackendState.wallet(walletId).balance = 4800;
        DropInClient.standInPaid = true;
        screen.findViewById(R.id.activity_braintree_recharge_button).performClick();
        answer(screen, startedForResult(screen), DropInActivity.class);
        assertEquals(screen.getString(R.string.overflowRecharge), dialogMessage());
        assertEquals("0/4800", balances(walletId));
        assertTrue(storedRecharges(walletId).isEmpty());
    }
}
