/*
 * Checks SidebarActivity alone and with MainActivity. Rows 1 to 3 open their own screens, while
 * rows 4 and 5 bring Main back to the front with the row number. The logout row is then played
 * through Main against the backend in the order a phone delivers lifecycle calls.
 */
package it.garnotix.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.notifications.PushTestBase;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.send_msg_to_operator.ChooseMessageTypeActivity;
import standin.backend.BackendState;

public class SidebarActivityTest extends PushTestBase {

    @Test
    public void sidebarItemsOpenTheirScreensAndHandSyncAndLogoutToMain() {
        // Indexed by row minus one; only rows 1 to 3 use it.
        Class<?>[] screens = {ProfileActivity.class, ChooseMessageTypeActivity.class, DisclaimerActivity.class};
        for (int position = 1; position <= 5; position++) {
            // A new sidebar for each row, since a click may finish it.
            SidebarActivity sidebar = Robolectric.buildActivity(SidebarActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = sidebar.findViewById(R.id.sidebar_recycler_view);
            // the items of MainActivity's sidebar, after the header
            assertEquals(6, list.getAdapter().getItemCount());
            android.view.View row = list.findViewHolderForAdapterPosition(position).itemView;
            // Row n shows entry n-1 of sidebar_items, since position 0 is the header.
            assertEquals(sidebar.getResources().getStringArray(R.array.sidebar_items)[position - 1],
                    ((TextView) row.findViewById(R.id.rowText)).getText().toString());
            row.findViewById(R.id.rowId).performClick();

            Intent started = shadowOf(sidebar).getNextStartedActivity();
            if (position <= 3) {
                assertEquals(screens[position - 1].getName(), started.getComponent().getClassName());
            } else {
                // Sync and Logout run in MainActivity, brought back to the front
                assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
                // CLEAR_TOP brings back the Main already in the task, and the row number tells it
                // which action to run.
                assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
                assertEquals(position, started.getIntExtra("SIDEBAR_POSITION", 0));
                assertTrue(sidebar.isFinishing());
            }
        }
    }

    @Test
    public void logoutFromTheSidebarRunsInMain() throws Exception {
        loggedInUser();
        int wallet = wallet(4097);
        startMain();
        // Main is stopped, as when the sidebar covers it.
        main.pause().stop();

        SidebarActivity sidebar = Robolectric.buildActivity(SidebarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) sidebar.findViewById(R.id.sidebar_recycler_view)).findViewHolderForAdapterPosition(5).itemView
                .findViewById(R.id.rowId).performClick();
        // a phone's order: onRestart and onStart (whose sync is still running), then the new intent, then onResume
        main.restart().newIntent(shadowOf(sidebar).getNextStartedActivity()).resume();

        // transactions sent, logged out at the backend, local data wiped, login screen
        idleUntil("Main finishing", () -> main.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(db().getAllWallets().isEmpty());
        assertNull(BackendState.user(email).boundDevice);
        // Logout also sent the wallet's transactions: exactly one logout packet reached the
        // backend.
        assertEquals(1, BackendState.wallet(wallet).logoutPackets.size());
    }
}
