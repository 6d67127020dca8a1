/*
 * Drives the loyalty card screens against the backend that AppTestBase provides. One test reaches
 * the card from the summary screen and follows its two buttons to the program rules and to the
 * rewards list. The other builds the card from an intent extra with a zero threshold and checks
 * the rewards screen's error path after the access token is replaced. The open helper links the
 * screens by taking the intent each tap started and building that activity, so every step depends
 * on the previous one having started exactly the expected class.
 */
package it.garnotix.myapplication.loyalty_card;

import static it.garnotix.myapplication.qrcode.QrTestSupport.credit;
import static it.garnotix.myapplication.qrcode.QrTestSupport.mobileUid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.Util;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoyaltyCardActivityTest extends AppTestBase {

    /** Taps the button and opens the screen it starts. */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        // The click may start the next screen only after asynchronous work, hence the wait. peek
        // leaves the intent queued so that getNextStartedActivity can take it on the next line.
        idleUntil("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails when the button started a screen other than the one asked for.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The card's points and threshold, its rules, and the rewards the backend gave. */
    @Test
    public void showsPointsRulesAndRewards() throws Exception {
        // merchant 777: 1 point per 5 LAV recharged, 3 LAV reward at 4 points
        int walletId = PaymentTestSupport.wallet(777);
        // At 1 point per 5 LAV, 25 LAV gives 5 points; one 3 LAV reward at 4 points uses up 4 of
        // them, which leaves the 1 point asserted below.
        credit(walletId, 25);
        // Sends the wallet's requests with this phone's mobile uid, as a sync would, so that the
        // recharge and its points are on the backend before the summary screen loads.
        PaymentTestSupport.http("POST", "https://vending.service.example/wallet/v8/accounts/" + walletId + "/requests",
                "{\"mobileDetails\":{\"mobileUid\":\"" + mobileUid() + "\"},\"selfBlueRequests\":[]}");

        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("accountId", walletId)).setup().get();
        LoyaltyCardActivity card = open(summary, R.id.btnLoyalty, LoyaltyCardActivity.class);
        // The total carries a leading slash and the pt suffix, so the pair reads 1 and / 4 pt.
        assertEquals(List.of("1", "/ 4 pt"), List.of(text(card, R.id.txtUpdatedLoyaltyPoints), text(card, R.id.txtTotalLoyaltyPoints)));

        LoyaltyProgramActivity program = open(card, R.id.btn_loyalty_program, LoyaltyProgramActivity.class);
        // The expected texts are built from the same format resources with the values 1, 4 and 3
        // LAV at 0 decimals, so the check does not depend on the wording in the resources.
        assertEquals(List.of(card.getString(R.string.loyalty_program_points, 1), card.getString(R.string.loyalty_program_threshold, 4),
                card.getString(R.string.loyalty_program_reward, Util.formatToStringAmount(3, 0, "LAV"))),
                List.of(text(program, R.id.activity_loyalty_program_points), text(program, R.id.activity_loyalty_program_threshold),
                        text(program, R.id.activity_loyalty_program_reward)));

        LoyaltyCardRechargesListActivity rewards = open(card, R.id.btn_awards_won, LoyaltyCardRechargesListActivity.class);
        RecyclerView list = rewards.findViewById(R.id.loyalty_operations_list);
        // The list fills only after its request answers, so the test waits for exactly one row,
        // the single reward.
        idleUntil("rewards list", () -> list.getChildCount() == 1);
        assertEquals(Util.formatToStringAmount(3, 0, "LAV"), ((TextView) list.getChildAt(0).findViewById(R.id.loyalty_reward_won)).getText().toString());
    }

    /** A card whose threshold is 0 opens; its rewards list with a stale token stops waiting and says so. */
    @Test
    public void cardWithoutThresholdOpensAndRewardsFailureIsShown() throws Exception {
        int walletId = PaymentTestSupport.wallet(777);
        LoyaltyCardActivity card = Robolectric.buildActivity(LoyaltyCardActivity.class, new Intent(app, LoyaltyCardActivity.class)
                .putExtra("accountId", walletId).putExtra("LOYALTY_CARD_DATA", "{\"status\":1,\"walletPoints\":2,\"threshold\":0}")).setup().get();
        // A threshold of 0 from the extra still renders as / 0 pt next to the 2 points.
        assertEquals(List.of("2", "/ 0 pt"), List.of(text(card, R.id.txtUpdatedLoyaltyPoints), text(card, R.id.txtTotalLoyaltyPoints)));

        // commit writes synchronously, so the replaced token is already in place when the rewards
        // screen makes its request.
        prefs.edit().putString("access_token", "expired").commit();
        open(card, R.id.btn_awards_won, LoyaltyCardRechargesListActivity.class);
        // The failure appears as the generic unexpected-error toast. Afterwards the most recent
        // dialog must be closed, which is how the test sees the wait end.
        idleUntil("error message", () -> card.getString(R.string.unexpected_error).equals(toastText()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
