package it.garnotix.myapplication.notifications;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;

import it.garnotix.myapplication.firebase.MyFirebaseMessagingService;
import it.garnotix.self_db.DBManager;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.self_db.model.Wallet;
import standin.backend.BackendStandIn;
import standin.backend.BackendState;
import standin.devices.PhoneBluetooth;

/**
 * Shared by the push tests: a user logged in on this phone (made at the backend stand-in with its
 * own endpoints), wallets activated at the stand-in's machines and stored on the phone, the pushes
 * the stand-in sent handed to the app's messaging service, and waiting for Volley answers.
 */
public final class PushTestSupport {
    public static final String UID = "push-phone-1";
    public static String email;
    static String token;

    private PushTestSupport() {
    }

    /** A new confirmed user, logged in on this phone (the stand-in back to its seed). */
    public static void loggedInUser() throws Exception {
        BackendStandIn.ensureStarted();
        BackendState.reset();
        token = null;
        email = "push" + System.nanoTime() + "@example.org";
        http("POST", "https://service.example/uaa/user/registration", "{\"firstName\":\"Ada\",\"lastName\":\"Rossi\",\"email\":\"" + email
                + "\",\"password\":\"segreta12\",\"matchingPassword\":\"segreta12\",\"birthDate\":\"3/7/1990\",\"gender\":1}");
        Matcher link = Pattern.compile("https://\\S*confirm\\?token=[0-9a-f]+").matcher(BackendState.mails(email).get(0).body);
        assertTrue(link.find());
        http("GET", link.group(), null);
        HttpsURLConnection page = (HttpsURLConnection) new URL("https://wallet.host.example/uaa/oauth/authorize?client_id=c"
                + "&redirect_uri=appservercallback://walletapp&scope=UAPP&response_type=token").openConnection();
        String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
        Matcher csrf = Pattern.compile("value=\"([0-9a-f]+)\"").matcher(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(csrf.find());
        HttpsURLConnection login = connection("POST", "https://wallet.host.example/uaa/login");
        login.setRequestProperty("Cookie", cookie);
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(email, "UTF-8") + "&password=segreta12&_csrf=" + csrf.group(1)
                    + "&client_id=c&sender=mobile").getBytes(StandardCharsets.UTF_8));
        }
        Matcher found = Pattern.compile("access_token=([^&]+)").matcher(login.getHeaderField("Location"));
        assertTrue(found.find());
        token = found.group(1);
        RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putString("access_token", token).putLong("id", BackendState.user(email).id).putString("PREF_MOBILE_ID", UID)
                .putString("firstName", "Ada").putString("lastName", "Rossi").commit();
        http("POST", "https://wallet.host.example/wallet/v8/userInfoWithWallets", "{\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}");
    }

    /** The user's wallet at the machine, activated at the stand-in and stored on the phone; its id. */
    public static int wallet(int machineId) throws Exception {
        BackendState.Machine machine = null;
        for (BackendState.Machine m : BackendState.seed().machines) if (m.id == machineId) machine = m;
        BackendState.Merchant merchant = null;
        for (BackendState.Merchant m : BackendState.seed().merchants) if (m.id == machine.merchantId) merchant = m;
        JsonObject r = JsonParser.parseString(http("POST", "https://api.example/wallet/v7/accounts", String.format("{\"merchantId\":\"%04X\","
                + "\"locationCode\":\"%02X\",\"policyMask\":\"00\",\"machineId\":\"%04X\",\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}",
                machine.merchantId, machine.locationCode, machine.id))).getAsJsonObject();
        int id = r.getAsJsonObject("account").get("id").getAsInt();
        db().insertWallet(new Wallet(id, merchant.companyName, 0, merchant.id, machine.locationCode, "",
                r.get("devicePacketV1").getAsString(), r.get("devicePacketV2").getAsString(), merchant.currency, merchant.decimalPlaces,
                merchant.country, 0L, merchant.scaleFactor, 0, 0, 0, 0, 0, 0, 0, 0, merchant.maxCharge));
        return id;
    }

    /** Hands the last push the stand-in sent to the app's messaging service, as the platform does. */
    public static void deliverLastPush() {
        List<BackendState.Push> pushes = BackendState.pushes();
        BackendState.Push push = pushes.get(pushes.size() - 1);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : push.data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /** The wallet synced by another run of the app (as on another phone): waiting recharges are credited there. */
    public static void syncedElsewhere(int walletId) throws Exception {
        http("POST", "https://api.example/wallet/v8/accounts/" + walletId + "/requests", "{\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}");
    }

    private static ActivityController<MainActivity> main;

    /** MainActivity started as after the login, once its start sync has shown the devices. */
    public static ActivityController<MainActivity> startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.getAllNecessaryPermissionsBySdk());
        PhoneBluetooth.switchOn(RuntimeEnvironment.getApplication());
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().setExecutor(Runnable::run).build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager per test JVM
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.activity_main_frame_layout_for_fragment) != null);
        ShadowAlertDialog.reset();
        return main;
    }

    /** Stops MainActivity, which hands back the app-wide BLE channel (call after each test that started it). */
    public static void stopMain() {
        if (main != null) main.pause().stop().destroy();
        main = null;
    }

    /** The notification list as the bottom bar opens it, laid out. */
    public static NotificationListActivity openList() {
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Taps the row of the list whose message contains the text; returns the row. */
    public static View tapRow(NotificationListActivity list, String text) {
        RecyclerView rows = list.findViewById(R.id.notification_list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.notificationMessage)).getText().toString().contains(text)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return row;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** Waits for an alert dialog with the message and taps its positive button. */
    public static void confirm(String message) {
        idleUntil(() -> dialog(message) != null);
        AlertDialog dialog = dialog(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    public static DBManager db() {
        return DBManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there). */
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

    private static HttpsURLConnection connection(String method, String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        return c;
    }

    /** A request with the user's token; the answer's body. */
    public static String http(String method, String url, String body) throws Exception {
        HttpsURLConnection c = connection(method, url);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
