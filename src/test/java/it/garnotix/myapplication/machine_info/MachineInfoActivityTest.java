/*
 * Opens the machine info screen for a machine in the backend seed and for an id the backend does
 * not know. Each time it polls until the progress bar is no longer visible and returns the details
 * text. For the seeded machine it checks the name, operator and description with no markup left;
 * for the unknown id it checks the not-available message.
 */
package it.garnotix.myapplication.machine_info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.garnotix.myapplication.R;
import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class MachineInfoActivityTest {

    @Test
    public void showsTheMachinePageOfTheBackend() {
        // This class uses the plain runner instead of AppTestBase, so it starts the backend
        // itself.
        BackendStandIn.ensureStarted();
        TextView details = open(4099);
        String shown = details.getText().toString();
        // name, operator and description of machine 4099 in the seed, without the page's markup
        assertTrue(shown, shown.contains("Bevande mensa") && shown.contains("Caffè Centrale Srl") && shown.contains("Bevande fredde e acqua."));
        // No '<' anywhere in the text shows that the page's tags were not copied through as text.
        assertFalse(shown, shown.contains("<"));

        // a machine the backend does not know
        assertEquals(details.getContext().getString(R.string.machine_info_not_available), open(12345).getText().toString());
    }

    private static TextView open(int machineId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MachineInfoActivity.class).putExtra("machineId", machineId);
        MachineInfoActivity activity = Robolectric.buildActivity(MachineInfoActivity.class, intent).setup().get();
        // The id label is already set once setup() returns, before loading finishes.
        assertEquals(activity.getString(R.string.machine_info_machine_label, machineId),
                ((TextView) activity.findViewById(R.id.machine_info_machine_id)).getText().toString());
        View progress = activity.findViewById(R.id.machine_info_progress_bar);
        // Polls every 20 ms for at most 20 seconds. Sleeping gives the request real time to
        // complete, and idling runs whatever it posts back to the main thread.
        long deadline = System.currentTimeMillis() + 20000;
        while (progress.getVisibility() == View.VISIBLE) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return activity.findViewById(R.id.machine_info_details);
    }
}
