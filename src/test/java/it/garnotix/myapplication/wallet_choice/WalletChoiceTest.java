/*
 * Walks the sidebar's bottom navigation with zero, one and two stored wallets and checks where
 * each tap leads. With none, a dialog tells the user a wallet is needed and nothing starts. With
 * one, the wallets and gifts items open the summary and promotions screens for it directly; with
 * two, a chooser dialog picks the wallet. Each opened screen gets the wallet id in the accountId
 * extra and the screen that started it finishes. Wallets are added between steps, so the order of
 * the steps matters.
 */
package it.garnotix.myapplication.wallet_choice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.promotions.PromotionsActivity;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

@RunWith(RobolectricTestRunner.class)
public class WalletChoiceTest {

    /**
     * The same database singleton the activities read, so the wallets inserted here are the ones
     * the screens count.
     */
    private final DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void walletScreensDependOnTheNumberOfWallets() {
        // no wallet: the user is told to get one
        SidebarActivity sidebar = tap(R.id.bottom_navigation_view_wallets);
        assertEquals(sidebar.getString(R.string.you_need_a_wallet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(sidebar).getNextStartedActivity());

        // one wallet: its summary, or its gifts
        db.insertWallet(wallet(101, "Caffe Roma", 1));
        assertOpened(tap(R.id.bottom_navigation_view_wallets), SummaryActivity.class, 101);
        assertOpened(tap(R.id.bottom_navigation_view_gifts), PromotionsActivity.class, 101);

        // two wallets: the user picks one
        db.insertWallet(wallet(102, "Bar Sport", 2));
        // Clears recorded dialogs so the latest dialog below is the chooser, not the earlier
        // no-wallet message.
        ShadowAlertDialog.reset();
        sidebar = tap(R.id.bottom_navigation_view_gifts);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the second slot opens wallet 102, and the gifts target of the tap is kept.
        chooser.findViewById(R.id.layoutWallet2).performClick();
        assertOpened(sidebar, PromotionsActivity.class, 102);

        // The standalone chooser shows both merchants in insertion order and opens the summary for
        // the picked wallet.
        WalletChoiceActivity choice = Robolectric.buildActivity(WalletChoiceActivity.class).setup().get();
        assertEquals("Caffe Roma", ((TextView) choice.findViewById(R.id.activity_wallet_choice_wallet_1_merchant)).getText().toString());
        assertEquals("Bar Sport", ((TextView) choice.findViewById(R.id.activity_wallet_choice_wallet_2_merchant)).getText().toString());
        choice.findViewById(R.id.layoutWallet2).performClick();
        assertOpened(choice, SummaryActivity.class, 102);
    }

    /**
     * Builds a fresh sidebar for each tap and idles the main looper so posted navigation or
     * dialogs have happened before the checks.
     */
    private static SidebarActivity tap(int item) {
        SidebarActivity sidebar = Robolectric.buildActivity(SidebarActivity.class).setup().get();
        ((BottomNavigationView) sidebar.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
        return sidebar;
    }

    /**
     * getNextStartedActivity consumes the intent, so each call checks one start. A missing extra
     * reads as 0, which no wallet here uses.
     */
    private static void assertOpened(android.app.Activity from, Class<?> screen, int walletId) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(walletId, started.getIntExtra("accountId", 0));
        assertTrue(from.isFinishing());
    }

    private static Wallet wallet(int id, String name, long merchantId) {
        return new Wallet(id, name, 250, merchantId, 1, "2024-01-01", "", "", "EUR", 2L, "IT", 7L, 1,
                0, 0, 0, 0, 0, 0, 0, 0, 1000);
    }
}
