/*
 * Runs the six registration screens under Robolectric. Each step is built from the intent its
 * predecessor started, so whatever earlier steps put into it reaches the later ones. Step 5 is
 * driven through its DatePickerDialog. Step 6 creates the account behind a dialog. After that,
 * BackendState must hold the user exactly as typed, and once the mail link is opened the same
 * credentials must reach MainActivity. freshBackend, idleUntil, nextStarted, openMailLink and
 * typeAndAccess come from LoginTestSupport.
 */
package it.garnotix.myapplication.registration;

import static it.garnotix.myapplication.login.LoginTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.RequestsInFlight;
import it.garnotix.myapplication.login.LoginActivity;
import standin.backend.BackendState;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void backend() throws Exception {
        // A new backend for each test, so the address used below is not taken yet.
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

    /** Steps 1 to 6, a too young birth date refused, the account created and then usable. */
    @Test
    public void registrationThroughTheSixStepsCreatesAnAccountThatLogsIn() throws Exception {
        // Step 1 starts from an empty intent, and each call returns the intent that the tapped
        // next button started.
        Intent intent = typeAndGoOn(RegisterActivityStep1.class, new Intent(), R.id.btn_avanti_step1, RegisterActivityStep2.class,
                R.id.activity_register_first_name_edit_txt, "Anna");
        intent = typeAndGoOn(RegisterActivityStep2.class, intent, R.id.btn_avanti_step2, RegisterActivityStep3.class,
                R.id.activity_register_last_name_edit_txt, "Rossi");
        intent = typeAndGoOn(RegisterActivityStep3.class, intent, R.id.btn_avanti_step3, RegisterActivityStep4.class,
                R.id.activity_register_email_edit_txt, "anna@example.org");
        // Step 4 fills two fields, password and its repeat, passed as consecutive id and text
        // pairs.
        intent = typeAndGoOn(RegisterActivityStep4.class, intent, R.id.btn_avanti_step4, RegisterActivityStep5.class,
                R.id.activity_register_password_edit_txt, "segreta123", R.id.activity_register_repeat_password_edit_txt, "segreta123");

        RegisterActivityStep5 step5 = Robolectric.buildActivity(RegisterActivityStep5.class, intent).setup().get();
        TextView date = step5.findViewById(R.id.activity_register_txtDate);
        // Ten years before the current year, which step 5 must refuse.
        int tooYoung = Calendar.getInstance().get(Calendar.YEAR) - 10;
        pickDate(step5, tooYoung, 5, 20);
        // The picker's month is zero-based: month 5 is shown as 6, so day 20 reads 20/6/ followed
        // by the year.
        assertEquals("20/6/" + tooYoung, date.getText().toString());
        step5.findViewById(R.id.btn_avanti_step5).performClick();
        assertEquals(step5.getString(R.string.user_too_young), date.getError().toString());
        // After the refusal no step 6 is started, and the date error is the only outcome.
        assertNull(shadowOf(step5).getNextStartedActivity());
        // Year 1990, month 1, day 1 becomes 1/2/1990, the BirthDate extra checked below.
        pickDate(step5, 1990, 1, 1);
        step5.findViewById(R.id.btn_avanti_step5).performClick();
        intent = nextStarted(step5, RegisterActivityStep6.class);
        assertEquals("1/2/1990", intent.getStringExtra("BirthDate"));

        // Clears alert dialogs recorded by earlier work, so the latest one below can only be the
        // one step 6 opens.
        ShadowAlertDialog.reset();
        RegisterActivityStep6 step6 = Robolectric.buildActivity(RegisterActivityStep6.class, intent).setup().get();
        step6.findViewById(R.id.female_choice).performClick();
        step6.findViewById(R.id.btn_create_profile).performClick();
        // The dialog appears only after the create request is answered, and its close button may
        // not be inflated yet, so both are waited for.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_close_dialog) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_close_dialog).performClick();
        nextStarted(step6, LoginActivity.class);

        BackendState.User user = BackendState.user("anna@example.org");
        // female_choice is stored as gender 1, and the password is kept as typed.
        assertEquals("Anna Rossi 1/2/1990 1 segreta123", user.firstName + " " + user.lastName + " " + user.birthDate + " " + user.gender + " " + user.password);
        // The address is confirmed first, then the same email and password must lead to
        // MainActivity.
        openMailLink("anna@example.org");
        nextStarted(typeAndAccess("anna@example.org", "segreta123"), MainActivity.class);
    }

    /** Types the values into the fields (id, text, id, text...), taps next, returns the next step's intent. */
    private static Intent typeAndGoOn(Class<? extends RegisterStepActivity> step, Intent intent, int next, Class<?> nextStep, Object... fields) {
        RegisterStepActivity activity = Robolectric.buildActivity(step, intent).setup().get();
        // fields alternates a view id and its text, so it needs an even count; an odd one fails at
        // fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        activity.findViewById(next).performClick();
        return nextStarted(activity, nextStep);
    }

    /** Taps the date field and sets the date in the picker, as the user does. */
    private static void pickDate(RegisterActivityStep5 step5, int year, int month, int day) {
        step5.findViewById(R.id.activity_register_txtDate).performClick();
        // The picker shows only after the click's work has run on the main looper, hence the wait
        // for a showing DatePickerDialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months here are zero-based, like Calendar's.
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work, so the field shows the chosen date before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
