/*
 * Tests the login screens end to end against a backend reset before each test. It covers the
 * first-start wizard and permission request, login with e-mail and password including wallet and
 * push-token sync, the error dialogs, and a user disabled partway through the login. Helpers from
 * LoginTestSupport create users, type into EnterActivity and wait on the main looper for answers.
 * After each test, pending requests are awaited before the process-wide cookie handler is cleared.
 */
package it.garnotix.myapplication.login;

import static it.garnotix.myapplication.login.LoginTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.firebase.messaging.FirebaseMessaging;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.RequestsInFlight;
import it.garnotix.myapplication.registration.RegisterActivityStep1;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;
import standin.backend.BackendState;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void backend() throws Exception {
        freshBackend();
    }

    /**
     * The answers to this test's requests arrive in this test; EnterActivity installs a process-wide
     * cookie store, later tests of the JVM start without it.
     */
    @After
    public void forgetCookies() {
        RequestsInFlight.awaitAnswers();
        java.net.CookieHandler.setDefault(null);
    }

    /** The welcome wizard once, then the permissions, then Enter and Register work. */
    @Test
    public void firstStartShowsTheWizardOnceThenEnterAndRegister() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        LoginActivity login = controller.get();
        Intent wizard = nextStarted(login, ScreenSlidePagerActivity.class);
        assertEquals(WizardType.WELCOME, wizard.getSerializableExtra("WIZARD_TYPE"));
        // Skipping ends the wizard; the lifecycle replay below stands for coming back to the login
        // screen.
        Robolectric.buildActivity(ScreenSlidePagerActivity.class, wizard).setup().get()
                .findViewById(R.id.wizard_skip_button).performClick();

        controller.pause().stop().restart().start().resume();
        // After the wizard, the screen asks for the permissions that PermissionsUtil lists for
        // this SDK, in that same order.
        String[] permissions = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(PermissionsUtil.getAllNecessaryPermissionsBySdk()), Arrays.asList(permissions));
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are also granted in the shadow application, so checks of the granted
        // state agree with the result passed below.
        shadowOf(app).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Passes request code 1 with every permission granted; any activity this result starts is
        // cleared next, so the Enter and Register clicks are checked on their own.
        login.onRequestPermissionsResult(1, permissions, granted);
        shadowOf(login).clearNextStartedActivities();

        login.findViewById(R.id.activity_login_btn_enter).performClick();
        nextStarted(login, EnterActivity.class);
        login.findViewById(R.id.activity_login_btn_register).performClick();
        nextStarted(login, RegisterActivityStep1.class);

        // Coming back a second time starts nothing, so the wizard is shown only once.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** E-mail and password reach MainActivity with the wallets stored and the push token sent. */
    @Test
    public void emailAndPasswordLogInStoresWalletsAndPushToken() throws Exception {
        confirmedUser("anna@example.org", "segreta123");
        // The first login finds no wallets yet; activateWallet then creates one at the backend.
        nextStarted(typeAndAccess("anna@example.org", "segreta123"), MainActivity.class);
        activateWallet();

        // Logging in again must fetch that wallet: one row, with the backend's id and the company
        // name of the seed's first merchant.
        nextStarted(typeAndAccess("anna@example.org", "segreta123"), MainActivity.class);
        List<Wallet> wallets = DBManager.getInstance(RuntimeEnvironment.getApplication()).getAllWallets();
        BackendState.Wallet atBackend = BackendState.wallets("anna@example.org").get(0);
        assertEquals(1, wallets.size());
        assertEquals(atBackend.id, wallets.get(0).getId());
        assertEquals(BackendState.seed().merchants.get(0).companyName, wallets.get(0).getName());
        // The token sent to the backend must equal the one that FirebaseMessaging hands out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), BackendState.user("anna@example.org").pushToken);
    }

    /** Login errors: empty field, wrong password, unknown, unconfirmed and disabled users. */
    @Test
    public void loginMistakesGetTheirDialogs() throws Exception {
        confirmedUser("anna@example.org", "segreta123");
        // Each typeAndAccess resets the dialog shadow, so every dialogMessage reads the dialog of
        // that one attempt.
        typeAndAccess("anna@example.org", "");
        assertEquals(string(R.string.enter_user_password_to_login), dialogMessage());
        typeAndAccess("anna@example.org", "sbagliata1");
        assertEquals(string(R.string.wrong_password), dialogMessage());
        typeAndAccess("nessuno@example.org", "segreta123");
        assertEquals(string(R.string.user_not_existing), dialogMessage());
        // The backend's user is changed in place between attempts, so no new registration is
        // needed.
        BackendState.user("anna@example.org").confirmed = false;
        typeAndAccess("anna@example.org", "segreta123");
        assertEquals(string(R.string.user_not_confirmed_in_registration), dialogMessage());
        BackendState.user("anna@example.org").confirmed = true;
        BackendState.user("anna@example.org").enabled = false;
        typeAndAccess("anna@example.org", "segreta123");
        assertEquals(string(R.string.error_user_disabled), dialogMessage());
        // the reason asked with an address that holds a URL's reserved character
        confirmedUser("anna&marco@example.org", "segreta123");
        typeAndAccess("anna&marco@example.org", "sbagliata1");
        // Getting wrong password instead of unknown user shows that the address with & reached the
        // backend and matched the registered user.
        assertEquals(string(R.string.wrong_password), dialogMessage());
    }

    /** Login error: the account disabled while the app logs in; the refused user info ends the login. */
    @Test
    public void userInfoRefusedEndsTheLogin() throws Exception {
        confirmedUser("anna@example.org", "segreta123");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        EnterActivity enter = typeAndAccess("anna@example.org", "segreta123");
        // the stand-in answers nothing while its lock is held: the user is disabled once the token is stored
        long deadline = System.currentTimeMillis() + 20000;
        // Each turn idles the looper while holding the BackendState lock, so the backend cannot
        // answer partway through. enabled stays true until the access token is stored, then is set
        // to false before the next answer.
        for (boolean stored = false; !stored; Thread.sleep(20)) {
            // The loop fails after 20 s if no token is ever stored.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            synchronized (BackendState.class) {
                shadowOf(Looper.getMainLooper()).idle();
                stored = prefs.contains("access_token");
                BackendState.user("anna@example.org").enabled = !stored;
            }
        }
        // The progress bar turning INVISIBLE marks the end of the login attempt.
        idleUntil(() -> enter.findViewById(R.id.activity_enter_progress_bar).getVisibility() == View.INVISIBLE);
        // The first toast shown uses a custom layout, so its text is read from custom_toast_text.
        TextView toast = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(0).getView().findViewById(R.id.custom_toast_text);
        assertEquals(string(R.string.login_failed), toast.getText().toString());
    }
}
