package it.garnotix.myapplication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.garnotix.myapplication.HostApps;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import standin.backend.BackendStandIn;
import standin.backend.BackendState;

/**
 * Shared by the tests of login, registration and passwords: the backend stand-in, waiting for
 * Volley answers, the dialog on screen, typing into EnterActivity, and users and wallets made at
 * the stand-in over https the way the app's other screens make them.
 */
public final class LoginTestSupport {

    private LoginTestSupport() {
    }

    /** The stand-in, back to its seed: no users; an activity that the phone lacks does not start. */
    public static void freshBackend() throws Exception {
        HostApps.checkActivities(RuntimeEnvironment.getApplication());
        BackendStandIn.ensureStarted();
        BackendState.reset();
    }

    /** Runs the main looper, where Volley answers arrive, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another one, checks its class and returns the intent. */
    public static Intent nextStarted(Activity activity, Class<?> expected) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for an alert dialog and returns its message. */
    public static String dialogMessage() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps OK on the dialog on screen. */
    public static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** A new EnterActivity with the two fields typed and Access tapped. */
    public static EnterActivity typeAndAccess(String email, String password) {
        ShadowAlertDialog.reset();
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        ((TextView) enter.findViewById(R.id.activity_enter_email_edit_txt)).setText(email);
        ((TextView) enter.findViewById(R.id.activity_enter_psw_edit_txt)).setText(password);
        enter.findViewById(R.id.activity_enter_btn_access).performClick();
        return enter;
    }

    /** Registered (the body RegisterActivityStep6 sends) and confirmed through the mailed link. */
    public static void confirmedUser(String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("firstName", "Anna");
        body.addProperty("lastName", "Rossi");
        body.addProperty("email", email);
        body.addProperty("userName", email);
        body.addProperty("password", password);
        body.addProperty("matchingPassword", password);
        body.addProperty("birthDate", "1/2/1990");
        body.addProperty("gender", 1);
        assertEquals(200, post("https://wallet-api.example/uaa/user/registration", body, null));
        openMailLink(email);
    }

    /** Opens the link of the last mail sent to the address, as its owner would. */
    public static void openMailLink(String email) throws Exception {
        List<BackendState.Mail> mails = BackendState.mails(email);
        String text = mails.get(mails.size() - 1).body;
        try (InputStream in = new URL(text.substring(text.indexOf("https://"))).openStream()) {
            in.readAllBytes();
        }
    }

    /** The last mail sent to the address. */
    public static String lastMail(String email) {
        List<BackendState.Mail> mails = BackendState.mails(email);
        return mails.get(mails.size() - 1).body;
    }

    /**
     * A wallet at a machine of the seed's first merchant for the logged-in user, activated with
     * the body and device details MainActivity sends.
     */
    public static void activateWallet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        BackendState.Merchant merchant = BackendState.seed().merchants.get(0);
        JsonObject body = new JsonObject();
        body.addProperty("merchantId", Integer.toHexString(merchant.id));
        body.addProperty("locationCode", Integer.toHexString(merchant.locations.get(0).code));
        body.addProperty("policyMask", "0");
        body.addProperty("machineId", "1");
        body.add("mobileDetails", Util.createMobileDetailsObjectNode(prefs));
        assertEquals(201, post("https://api.example/wallet/v7/accounts", body, Util.getStoredAccessToken(prefs)));
    }

    private static int post(String url, JsonObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }
}
