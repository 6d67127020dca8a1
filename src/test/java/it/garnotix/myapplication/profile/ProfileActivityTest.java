/*
 * Exercises the profile screen against the backend test double, with a user registered and logged
 * in before each test. The tests drive the screen through clicks, dialogs and a camera app
 * installed through HostApps, using `awaitDialog` and `click` to wait for a dialog's message and
 * press its positive button while running the main looper. They cover the photo capture and cancel
 * path, the password and e-mail changes, account deletion, and requests made after the backend has
 * dropped the session. Results are checked in the views, in shared preferences, in the local
 * database and in BackendState.
 */
package it.garnotix.myapplication.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.HostApps;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import standin.backend.BackendState;

/** The profile shows the user, takes a new photo, changes password and e-mail, deletes the account. */
public class ProfileActivityTest extends AppTestBase {

    private static final String EMAIL = "ada@example.org", PASSWORD = "segreta12";

    /**
     * Runs before every test, so each one starts with this user registered and logged in.
     */
    @Before
    public void logIn() throws Exception {
        HostApps.forgetFileProviderRoots();
        registerAndLogIn(EMAIL, PASSWORD, "Ada", "Rossi");
    }

    @Test
    public void profileShowsTheUserAndSavesANewPhoto() throws Exception {
        // The name and surname are shown together, separated by one space.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ada Rossi", text(profile, R.id.activity_profile_name_and_surname));
        assertEquals(EMAIL, text(profile, R.id.activity_profile_email));

        // the camera app of the phone; the camera permission is asked first (request code 4)
        HostApps.install(app, MediaStore.ACTION_IMAGE_CAPTURE, null);
        ImageView circle = profile.findViewById(R.id.profileCircleImageView);
        // The tap asks for the camera permission before the camera is started.
        circle.performClick();
        assertEquals(4, shadowOf(profile).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request but does not answer it. The test grants the
        // permission on the shadow application and then delivers the result to the activity
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The capture intent can only be picked up after the granted permission has started the
        // camera app.
        String photo = takePicture(profile, Activity.RESULT_OK);
        assertTrue(new File(photo).length() > 0);
        assertTrue(prefs.getBoolean("userPhotoUpdated", false));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.activity_profile_black_circle).getVisibility());
        assertNotNull(circle.getDrawable());

        // a capture cancelled in the camera app keeps the photo and drops its file
        circle.performClick();
        // A second capture hands the camera a new file; on cancel the app goes back to the earlier
        // photo and deletes that file.
        String dropped = takePicture(profile, Activity.RESULT_CANCELED);
        assertEquals(photo, prefs.getString("userPhoto", null));
        assertFalse(new File(dropped).exists());

        // the next visit loads the saved photo
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A fresh screen loads the saved photo asynchronously, so the test polls until the circle
        // behind it is shown.
        idleUntil("the saved photo", () -> again.findViewById(R.id.activity_profile_black_circle).getVisibility() == View.VISIBLE);
    }

    @Test
    public void passwordChange() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The password fields sit in a container that stays hidden until this button is pressed.
        profile.findViewById(R.id.activity_profile_button_change_password).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.change_password_container).getVisibility());
        EditText confirm = profile.findViewById(R.id.activity_profile_input_confirm_password);

        // A confirmation that differs from the new password is caught on the form: an error
        // appears on the confirm field and no dialog is shown.
        savePassword(profile, PASSWORD, "nuovapass1", "nuovapass2");
        assertEquals(app.getString(R.string.password_confirm_error), String.valueOf(confirm.getError()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A wrong old password brings a dialog, and the screen stays open so the user can try
        // again.
        savePassword(profile, "sbagliata1", "nuovapass1", "nuovapass1");
        click(awaitDialog(R.string.profile_error_invalid_old_password));
        assertFalse(profile.isFinishing());

        savePassword(profile, PASSWORD, "nuovapass1", "nuovapass1");
        // On success the backend holds the new password, and confirming the dialog closes the
        // screen.
        click(awaitDialog(R.string.profile_password_change_success));
        assertEquals("nuovapass1", BackendState.user(EMAIL).password);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void emailChangeConfirmedWithTheCodeForcesANewLogin() throws Exception {
        // A wallet is activated first so the test can check later that the e-mail change clears
        // the local wallets.
        activateWallet(CENTRALE, 5, 4097);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.activity_profile_button_change_email).performClick();
        // The code dialog appears only after this first confirmation, and its digit fields show up
        // asynchronously.
        click(awaitDialog(R.string.do_you_want_to_change_email_address));
        idleUntil("the code dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.digit_1_field) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<BackendState.Mail> mails = BackendState.mails(EMAIL);
        // The six-digit code is taken from the last mail sent to the current address.
        Matcher code = Pattern.compile("(\\d{6})").matcher(mails.get(mails.size() - 1).body);
        assertTrue(code.find());
        String newEmail = "nuova.ada@example.org";

        // The wrong code is chosen to differ from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        typeEmailAndCode(dialog, newEmail, code.group(1).equals("000000") ? "111111" : "000000");
        click(awaitDialog(R.string.wrong_code));
        // After a wrong code the digit fields are cleared, so the first one is empty.
        assertEquals("", ((EditText) dialog.findViewById(R.id.digit_1_field)).getText().toString());

        typeEmailAndCode(dialog, newEmail, code.group(1));
        click(awaitDialog(R.string.link_to_new_email_address));
        // the pending transactions go, then the logout: the user logs in again with the new address
        idleUntil("the login screen", () -> {
            Intent next = shadowOf(profile).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The backend still stores the user under the old address, with the new one held as
        // pending until it is confirmed.
        assertEquals(newEmail, BackendState.user(EMAIL).pendingEmail);
        assertNull(BackendState.user(EMAIL).boundDevice);
        assertNull(prefs.getString("access_token", null));
        assertTrue(DBManager.getInstance(app).getAllWallets().isEmpty());
    }

    @Test
    public void accountDeletionIsRefusedWhileTransactionsAreUnsent() throws Exception {
        int wallet = activateWallet(CENTRALE, 5, 4097);
        DBManager db = DBManager.getInstance(app);
        // One stored transaction for the wallet is enough to block deletion.
        db.insertTransaction(new Transazione(-1, wallet, 1, 1, System.currentTimeMillis(), 169, 12, 120, 4097, 5, 0, 0, "", "00", 0), wallet);
        ProfileActivity refused = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        refused.findViewById(R.id.activity_profile_button_eliminate_account).performClick();
        // Confirming the sync-needed dialog closes the screen, and the user still exists at the
        // backend.
        click(awaitDialog(R.string.profile_error_sync_needed));
        assertTrue(refused.isFinishing());
        assertNotNull(BackendState.user(EMAIL));

        // With no transactions left, the deletion can go ahead.
        db.deleteAllTransactions();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.activity_profile_button_eliminate_account).performClick();
        // The first warning shows the app name in upper case.
        click(awaitDialog(String.format(app.getString(R.string.profile_delete_warning), app.getString(R.string.app_name).toUpperCase())));
        AlertDialog walletWarning = ShadowAlertDialog.getLatestAlertDialog();
        // A second warning names the wallets that will be lost, including this wallet's id.
        assertTrue(shadowOf(walletWarning).getMessage().toString().contains(String.valueOf(wallet)));
        click(walletWarning);
        click(awaitDialog(R.string.profile_delete_account_success));
        // Deletion removes the user at the backend, empties the local wallets and starts the login
        // screen.
        assertNull(BackendState.user(EMAIL));
        assertTrue(db.getAllWallets().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    /** Requests with a token the backend no longer knows (401) end with a message instead of being resent forever. */
    @Test
    public void requestsOfAnEndedSessionShowAnError() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.activity_profile_button_change_email).performClick();
        click(awaitDialog(R.string.do_you_want_to_change_email_address));
        idleUntil("the code dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.digit_1_field) != null);
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The code dialog is opened before the reset, so the code is submitted with a token the
        // backend no longer accepts.
        BackendState.reset(); // the backend forgets the user and its token
        typeEmailAndCode(codeDialog, "nuova.ada@example.org", "123456");
        // The code check does not end in the login message; it ends in the generic error.
        awaitDialog(R.string.unexpected_error);

        profile.findViewById(R.id.activity_profile_button_change_password).performClick();
        savePassword(profile, PASSWORD, "nuovapass1", "nuovapass1");
        // The password change answers a refused token with the login message.
        awaitDialog(R.string.mustLogin);

        profile.findViewById(R.id.activity_profile_button_change_email).performClick();
        click(awaitDialog(R.string.do_you_want_to_change_email_address));
        // The e-mail change request also ends in the generic error, as the code check did.
        awaitDialog(R.string.unexpected_error);

        profile.findViewById(R.id.activity_profile_button_eliminate_account).performClick();
        click(awaitDialog(String.format(app.getString(R.string.profile_delete_warning), app.getString(R.string.app_name).toUpperCase())));
        // Deletion ends in the login message, as the password change did.
        awaitDialog(R.string.mustLogin);
    }

    /** The camera app answers the started intent; returns the file the app handed it. */
    private String takePicture(ProfileActivity profile, int resultCode) throws Exception {
        // This is the capture intent the camera permission or the photo tap started.
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Only a successful capture writes a picture, 1600 by 1200, to the target the intent
        // names.
        if (resultCode == Activity.RESULT_OK) HostApps.takePicture(app, capture.intent, 1600, 1200);
        // The path is read before the result is delivered, because a cancel puts the previous
        // photo back in the preference. Reading it afterwards would return the old file, not the
        // one handed to the camera.
        String path = prefs.getString("userPhoto", null);
        shadowOf(profile).receiveResult(capture.intent, resultCode, null);
        return path;
    }

    private static void savePassword(ProfileActivity profile, String old, String next, String confirm) {
        ((EditText) profile.findViewById(R.id.activity_profile_input_old_password)).setText(old);
        ((EditText) profile.findViewById(R.id.activity_profile_input_new_password)).setText(next);
        ((EditText) profile.findViewById(R.id.activity_profile_input_confirm_password)).setText(confirm);
        profile.findViewById(R.id.activity_profile_button_save).performClick();
    }

    private static void typeEmailAndCode(AlertDialog dialog, String email, String code) {
        ((EditText) dialog.findViewById(R.id.new_email_address_field)).setText(email);
        int[] digits = {R.id.digit_1_field, R.id.digit_2_field, R.id.digit_3_field, R.id.digit_4_field, R.id.digit_5_field, R.id.digit_6_field};
        // Each of the six fields takes one character of the code, so the code has to be at least
        // six characters long.
        for (int i = 0; i < 6; i++) ((EditText) dialog.findViewById(digits[i])).setText(code.substring(i, i + 1));
        dialog.findViewById(R.id.save_button_change_email).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog dialog) {
        // The idle after the click runs what the click posted, such as the next request or dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves the string resource and waits for a dialog with exactly that text.
     */
    private AlertDialog awaitDialog(int message) {
        return awaitDialog(app.getString(message));
    }

    private static AlertDialog awaitDialog(String message) {
        // Polls until the latest dialog shows the message, then returns that dialog so the caller
        // can press it.
        idleUntil(message, () -> message.equals(dialogMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
