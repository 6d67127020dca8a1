/*
 * Checks when the slide wizard is started and which preference flags it leaves. The login screen
 * starts the welcome wizard only while WIZARD_WAS_SHOWN is unset, and the wizard sets that flag as
 * soon as it is created, so later starts skip it. The wallet wizards instead write flags for the
 * main screen, and the number of pages depends on the HAS_LOYALTY_CARD extra.
 */
package it.garnotix.myapplication.wizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenSlidePagerActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the screens write to; each flag is read back from it after the wizard
     * is created.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

    @Test
    public void welcomeWizardShowsOnceAtTheFirstStart() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent started = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), started.getComponent().getClassName());
        // The wizard type travels as a serializable extra named WIZARD_TYPE.
        assertEquals(WizardType.WELCOME, started.getSerializableExtra("WIZARD_TYPE"));

        // Started with the login's own intent, so it receives the same extra.
        ScreenSlidePagerActivity wizard = Robolectric.buildActivity(ScreenSlidePagerActivity.class, started).setup().get();
        // The flag is already set on creation, before any page is seen, so leaving early still
        // counts as shown.
        assertTrue(prefs.getBoolean("WIZARD_WAS_SHOWN", false));
        // Next leads through the three pages, the last one closes the wizard
        for (int page = 0; page < 3; page++) {
            assertFalse(wizard.isFinishing());
            assertEquals(page, ((ViewPager2) wizard.findViewById(R.id.wizard_pager)).getCurrentItem());
            wizard.findViewById(R.id.wizard_next_button).performClick();
            // Page changes are posted, so the looper is idled before the next page index is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(wizard.isFinishing());

        // back on the login screen (and at every later start) the wizard is not started again
        login.pause().stop().restart().start().resume();
        // Both a restart of the same login activity and a brand-new one start no wizard, because
        // the flag stays true.
        assertFalse(isWizard(shadowOf(login.get()).getNextStartedActivity()));
        LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(isWizard(shadowOf(later).getNextStartedActivity()));
    }

    @Test
    public void walletWizardsLeaveTheirFlagForMain() {
        ScreenSlidePagerActivity wizard = wizard(new Intent(context, ScreenSlidePagerActivity.class)
                .putExtra("WIZARD_TYPE", WizardType.CREATE_WALLET));
        assertTrue(prefs.getBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false));
        // Skip closes the wizard at once, without paging through it.
        wizard.findViewById(R.id.wizard_skip_button).performClick();
        assertTrue(wizard.isFinishing());

        // a merchant with a loyalty card: its page follows, and Main is told to mention the card
        wizard = wizard(new Intent(context, ScreenSlidePagerActivity.class).putExtra("WIZARD_TYPE", WizardType.WALLET_CREATED)
                .putExtra("merchantName", "Caffe Roma").putExtra("HAS_LOYALTY_CARD", true));
        assertTrue(prefs.getBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false));
        // With a loyalty card the pager has two pages, and the first is titled with the merchant
        // name.
        assertEquals(2, ((ViewPager2) wizard.findViewById(R.id.wizard_pager)).getAdapter().getItemCount());
        assertTrue(((TextView) wizard.findViewById(R.id.wizard_page_title)).getText().toString().contains("Caffe Roma"));

        wizard = wizard(new Intent(context, ScreenSlidePagerActivity.class).putExtra("WIZARD_TYPE", WizardType.WALLET_CREATED)
                .putExtra("merchantName", "Caffe Roma").putExtra("HAS_LOYALTY_CARD", false));
        // The default here is true, so the assertion only passes if the flag was actually written
        // as false.
        assertFalse(prefs.getBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", true));
        assertEquals(1, ((ViewPager2) wizard.findViewById(R.id.wizard_pager)).getAdapter().getItemCount());
        // With a single page, the Next button already shows the done label.
        assertEquals(context.getString(R.string.wizard_done), ((TextView) wizard.findViewById(R.id.wizard_next_button)).getText().toString());
    }

    /**
     * Null-safe because getNextStartedActivity returns null when nothing was started.
     */
    private static boolean isWizard(Intent intent) {
        return intent != null && intent.getComponent() != null
                && ScreenSlidePagerActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Builds the wizard from the given intent and idles the looper so work posted during creation
     * is done before the checks.
     */
    private ScreenSlidePagerActivity wizard(Intent intent) {
        ScreenSlidePagerActivity wizard = Robolectric.buildActivity(ScreenSlidePagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }
}
