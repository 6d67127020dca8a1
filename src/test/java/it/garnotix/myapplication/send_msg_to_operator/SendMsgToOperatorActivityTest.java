/*
 * Each test logs in a new user, activates wallets with CENTRALE or ALPI, and drives
 * SendMsgToOperatorActivity. It then reads what BackendState.operatorMessages received. Two tests
 * reach the screen through ChooseMessageTypeActivity, whose spinner position becomes the message
 * type; the others build it directly with TYPE_OF_MESSAGE. Pictures come from apps registered
 * through HostApps: a camera that writes into the file the screen hands over, or a gallery that
 * returns a file URI. The attachment arrives as Base64 and is decoded with ImageIO to check its
 * size. With two wallets, sending opens OperatorChoiceFragment, and the chosen button decides
 * which wallet goes with the message.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.HostApps;
import it.garnotix.myapplication.R;
import standin.backend.BackendState;

/** A message to the operator, with a picture from the camera or the gallery app. */
public class SendMsgToOperatorActivityTest extends AppTestBase {

    @Before
    public void logIn() throws Exception {
        // Cleared before logging in, so each test's camera file is handed over without roots from
        // an earlier test.
        HostApps.forgetFileProviderRoots();
        registerAndLogIn("ada@example.org", "segreta12", "Ada", "Rossi");
    }

    @Test
    public void messageWithTitleTextAndCameraPhotoReachesTheBackend() throws Exception {
        // A single wallet, so sending needs no operator choice.
        int wallet = activateWallet(CENTRALE, 5, 4097);
        ChooseMessageTypeActivity choose = Robolectric.buildActivity(ChooseMessageTypeActivity.class).setup().get();
        ((EditText) choose.findViewById(R.id.activity_phone_number_edit_text)).setText("333 1234567");
        // Position 1 of the spinner arrives at the backend as message type 1.
        select(choose, R.id.activity_choose_message_type_spinner, 1);
        SendMsgToOperatorActivity send = Robolectric.buildActivity(SendMsgToOperatorActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        type(send, "Distributore 4097", "Non eroga il caffè");

        // the camera app of the phone writes its picture into the file the app hands over
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // Installs an app answering ACTION_IMAGE_CAPTURE, so the camera button has something to
        // start.
        HostApps.install(app, MediaStore.ACTION_IMAGE_CAPTURE, null);
        send.findViewById(R.id.send_msg_to_operator_use_camera_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Writes a 3000 by 2000 picture wherever the capture intent points, as the camera app
        // would.
        HostApps.takePicture(app, capture.intent, 3000, 2000);
        // RESULT_OK with no data, so the screen has to read the picture from the file it handed
        // over.
        shadowOf(send).receiveResult(capture.intent, Activity.RESULT_OK, null);

        send.findViewById(R.id.send_msg_to_operator_button).performClick();
        // Both the stored message and the success dialog are awaited, since the send completes
        // asynchronously.
        idleUntil("the message and the success dialog", () -> !BackendState.operatorMessages().isEmpty()
                && app.getString(R.string.send_msg_to_operator_success).equals(dialogMessage()));
        BackendState.OperatorMessage m = BackendState.operatorMessages().get(0);
        assertEquals(wallet, m.walletId);
        assertEquals(1, m.type);
        assertEquals("Distributore 4097", m.title);
        assertEquals("Non eroga il caffè", m.description);
        assertEquals("333 1234567", m.phone);
        // scaled to 1024 pixels on the longer side, sent as JPEG
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.attachment)));
        // Scaled by 1024/3000: the width 3000 becomes 1024 and the height 2000 becomes 2000 × 1024
        // / 3000 = 682.67, which ends as 683.
        assertEquals(1024, image.getWidth());
        assertEquals(683, image.getHeight());
    }

    @Test
    public void withTwoOperatorsTheDialogChoosesTheWalletForAGalleryPicture() throws Exception {
        activateWallet(CENTRALE, 5, 4097);
        int second = activateWallet(ALPI, 7, 66);
        ChooseMessageTypeActivity choose = Robolectric.buildActivity(ChooseMessageTypeActivity.class).setup().get();
        // the message type is chosen, the operator is not
        select(choose, R.id.activity_choose_message_type_spinner, 4);
        SendMsgToOperatorActivity send = Robolectric.buildActivity(SendMsgToOperatorActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        type(send, "Grazie", "Ottimo servizio");

        IntentFilter gallery = new IntentFilter(Intent.ACTION_PICK);
        gallery.addDataScheme("content");
        // A gallery app answering ACTION_PICK for content URIs, so the gallery button has an app
        // to start.
        HostApps.installApp(app, "com.example.gallery", gallery);
        send.findViewById(R.id.send_msg_to_operator_pick_from_gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(app.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The result carries a file URI to a 400 by 300 PNG in the cache directory.
        shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        send.findViewById(R.id.send_msg_to_operator_button).performClick();
        // The operator dialog is added only once the main looper runs the click's work.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment operators = (DialogFragment) send.getSupportFragmentManager().findFragmentByTag("OperatorChoiceFragment");
        assertNotNull(operators);
        Button secondOperator = operators.getDialog().findViewById(R.id.operator_choice_second_button);
        assertEquals("Vending Alpi SA", secondOperator.getText().toString());
        // Choosing the second operator sends the message with the ALPI wallet.
        secondOperator.performClick();
        idleUntil("the message", () -> !BackendState.operatorMessages().isEmpty());
        BackendState.OperatorMessage m = BackendState.operatorMessages().get(0);
        assertEquals(second, m.walletId);
        assertEquals(4, m.type);
        // 400 pixels wide is below 1024, so the width stays 400.
        assertEquals(400, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.attachment))).getWidth());
    }

    @Test
    public void aBlankTitleIsNotSent() throws Exception {
        activateWallet(CENTRALE, 5, 4097);
        SendMsgToOperatorActivity send = Robolectric.buildActivity(SendMsgToOperatorActivity.class,
                new Intent(app, SendMsgToOperatorActivity.class).putExtra("TYPE_OF_MESSAGE", 2)).setup().get();
        EditText title = send.findViewById(R.id.send_msg_to_operator_title_edit_text);
        View button = send.findViewById(R.id.send_msg_to_operator_button);
        type(send, "", "Il distributore è guasto");
        // An empty title keeps the button disabled.
        assertFalse(button.isEnabled());
        // only spaces enable the button, the send refuses them and puts the keyboard on the title
        type(send, "   ", "Il distributore è guasto");
        assertTrue(button.isEnabled());
        // Tapping with a blank title sends nothing; the screen focuses the title and shows the
        // keyboard.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title.hasFocus());
        assertTrue(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertTrue(BackendState.operatorMessages().isEmpty());
    }

    @Test
    public void aRefusedTokenEndsTheSendWithTheLoginMessage() throws Exception {
        activateWallet(CENTRALE, 5, 4097);
        // Written before the screen starts, so the send uses the rejected token.
        prefs.edit().putString("access_token", "expired").commit();
        SendMsgToOperatorActivity send = Robolectric.buildActivity(SendMsgToOperatorActivity.class,
                new Intent(app, SendMsgToOperatorActivity.class).putExtra("TYPE_OF_MESSAGE", 2)).setup().get();
        type(send, "Distributore 4097", "Il distributore è guasto");
        send.findViewById(R.id.send_msg_to_operator_button).performClick();
        idleUntil("the login message", () -> app.getString(R.string.mustLogin).equals(dialogMessage()));
    }

    @Test
    public void theOperatorChoiceWithoutArgumentsClosesQuietly() {
        SendMsgToOperatorActivity send = Robolectric.buildActivity(SendMsgToOperatorActivity.class,
                new Intent(app, SendMsgToOperatorActivity.class).putExtra("TYPE_OF_MESSAGE", 2)).setup().get();
        // Shown with no arguments, the fragment must remove itself once the main looper has run.
        new OperatorChoiceFragment().show(send.getSupportFragmentManager(), "OperatorChoiceFragment");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(send.getSupportFragmentManager().findFragmentByTag("OperatorChoiceFragment"));
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // The spinner's selection is handled on the main looper, so idling lets its work run, such
        // as starting the next screen, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, String title, String body) {
        ((EditText) activity.findViewById(R.id.send_msg_to_operator_title_edit_text)).setText(title);
        ((EditText) activity.findViewById(R.id.send_msg_to_operator_body_edit_text)).setText(body);
    }
}
