/*
 * Covers password recovery and the forced password change, against a backend reset before each
 * test that holds one confirmed user. recover drives the recovery screen and returns its dialog
 * text. type fills in the change-password form and returns the confirmation field, so a mismatch
 * error can be read from it. The main test chains these steps: the mailed temporary password logs
 * in and opens the change screen, and after the change only the new password logs in.
 */
package it.garnotix.myapplication.forgotten_password;

import static it.garnotix.myapplication.login.LoginTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.RequestsInFlight;
import it.garnotix.myapplication.login.EnterActivity;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void backend() throws Exception {
        // Runs before each test, so users, mails and tokens from earlier tests are gone before the
        // user is registered again.
        freshBackend();
        confirmedUser("anna@example.org", "segreta123");
    }

    /**
     * The answers to this test's requests arrive in this test; EnterActivity installs a process-wide
     * cookie store, later tests of the JVM start without it.
     */
    @After
    public void forgetCookies() {
        // Pending requests are awaited first, so no answer arrives after the cookie store is
        // cleared.
        RequestsInFlight.awaitAnswers();
        java.net.CookieHandler.setDefault(null);
    }

    /**
     * Recovery from the Enter screen mails a system-generated password; logging in
     * with it forces the change, and then only the new password logs in.
     */
    @Test
    public void recoveredPasswordMustBeChangedAndTheNewOneLogsIn() {
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        enter.findViewById(R.id.activity_enter_password_forgotten).performClick();
        Intent recoveryIntent = nextStarted(enter, PasswordRecoveryActivity.class);
        assertEquals(string(R.string.email_not_valid), recover(recoveryIntent, "nessuno@example.org"));
        assertEquals(string(R.string.link_forgotten_psw), recover(recoveryIntent, "anna@example.org"));
        String mail = lastMail("anna@example.org");
        // The temporary password is the mail's last word, everything after its final space.
        String temporary = mail.substring(mail.lastIndexOf(' ') + 1);

        // A system-generated password logs in but leads to ChangePasswordActivity instead of
        // MainActivity.
        Intent change = nextStarted(typeAndAccess("anna@example.org", temporary), ChangePasswordActivity.class);
        ChangePasswordActivity changePassword = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        TextView confirmField = type(changePassword, temporary, "nuova12345", "nuova54321");
        // When the new and repeated passwords differ, the error appears on the repeat field; the
        // matching retry below sends the change.
        assertEquals(string(R.string.password_confirm_error), confirmField.getError().toString());
        type(changePassword, temporary, "nuova12345", "nuova12345");
        assertEquals(string(R.string.profile_password_change_success), dialogMessage());
        confirmDialog();
        nextStarted(changePassword, MainActivity.class);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // The default is true, so the check fails both when the flag is still set and when it was
        // never written.
        assertFalse(prefs.getBoolean("PASSWORD_SYSTEM_GENERATED", true));

        // The temporary password no longer works once it has been replaced.
        typeAndAccess("anna@example.org", temporary);
        assertEquals(string(R.string.wrong_password), dialogMessage());
        nextStarted(typeAndAccess("anna@example.org", "nuova12345"), MainActivity.class);
    }

    /** A token the backend does not know (401): the password change ends with the must-login message. */
    @Test
    public void passwordChangeWithAnUnknownTokenAsksToLogInAgain() {
        // The token is written straight into preferences, so the change screen sends it without
        // any login.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putString("access_token", "expired").commit();
        ChangePasswordActivity changePassword = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(changePassword, "temporanea", "nuova12345", "nuova12345");
        assertEquals(string(R.string.mustLogin), dialogMessage());
    }

    /** Leaving the recovery screen shuts its speech engine down. */
    @Test
    public void recoveryScreenReleasesItsSpeechEngineWhenDestroyed() {
        // setup then destroy runs the whole lifecycle, and the last TextToSpeech created must be
        // the screen's own.
        Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    /** Sends the recovery for the address on a new screen; returns the dialog's message, confirming it. */
    private static String recover(Intent intent, String email) {
        // Clears earlier dialogs, so dialogMessage waits for this screen's dialog instead of
        // returning an old one.
        ShadowAlertDialog.reset();
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class, intent).setup().get();
        ((TextView) recovery.findViewById(R.id.activity_password_recovery_email_edit_txt)).setText(email);
        recovery.findViewById(R.id.activity_password_recovery_btn_access).performClick();
        String message = dialogMessage();
        confirmDialog();
        // A successful recovery must also move on to EnterActivity; for the error message this
        // step is not checked.
        if (message.equals(string(R.string.link_forgotten_psw))) {
            nextStarted(recovery, EnterActivity.class);
        }
        return message;
    }

    private static TextView type(ChangePasswordActivity screen, String temporary, String newPassword, String confirmation) {
        ((TextView) screen.findViewById(R.id.temporary_password_edit_txt)).setText(temporary);
        ((TextView) screen.findViewById(R.id.new_password_edit_txt)).setText(newPassword);
        TextView confirmField = screen.findViewById(R.id.repeat_new_password_edit_txt);
        confirmField.setText(confirmation);
        // Returns the repeat field, so callers can read any error that the tap set on it.
        screen.findViewById(R.id.activity_change_password_btn_send).performClick();
        return confirmField;
    }
}
