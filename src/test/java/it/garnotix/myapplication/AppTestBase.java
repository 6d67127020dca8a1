package it.garnotix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.garnotix.ble.core.BLEChannel;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;
import standin.backend.BackendStandIn;
import standin.backend.BackendState;
import standin.devices.GattLink;
import standin.devices.Ntag213StandIn;
import standin.devices.PhoneBluetooth;
import standin.devices.VendingMachineStandIn;

/**
 * Shared start of the tests that run the app against its stand-ins: the backend stand-in is up and
 * back to its seed, the phone's Bluetooth is on with the app's permissions granted, WorkManager is
 * ready, and {@link #registerAndLogIn} gives a confirmed user logged in on this phone with the
 * preferences the login screen leaves (token, profile, mobile id). Machines of the seed's merchants
 * come from {@link #machine}. Volley answers and BLE callbacks arrive on the main looper: wait for them with
 * {@link #idleUntil}; each test ends once the answers to its screens' requests have arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GattLink.ClientShadow.class, GattLink.ServerShadow.class, Ntag213StandIn.RealTagTechnology.class})
public abstract class AppTestBase {

    /** Seed merchant 169 (EUR, 2 decimals, scale 1, max charge 50.00): locations 5 and 6. */
    protected static final int CENTRALE = 169;
    /** Seed merchant 4660 (CHF, scale factor 5, per-cent promotion). */
    protected static final int ALPI = 4660;
    /** Seed merchant 777 (LAV, 0 decimals). */
    protected static final int LAGO = 777;
    /** Prices of the stand-in machines: key id (the app's key 0 sends id 1) to price in minor units. */
    protected static final Map<Integer, Integer> PRICES = Map.of(1, 120, 2, 80, 3, 250);

    protected Application app;
    protected SharedPreferences prefs;
    /** The logged-in user's token and this phone's mobile id (set by registerAndLogIn). */
    protected String accessToken, mobileId;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostApps.checkActivities(app);
        // a screen of an earlier test may have left the process-wide BLE channel of its own application
        java.lang.reflect.Field channel = BLEChannel.class.getDeclaredField("sharedInstance");
        channel.setAccessible(true);
        channel.set(null, null);
        BackendStandIn.ensureStarted();
        BackendState.reset();
        PhoneBluetooth.switchOn(app);
        shadowOf(app).grantPermissions(PermissionsUtil.getAllNecessaryPermissionsBySdk());
        DeviceManager.getInstance().deleteAllDevices();
        prefs = app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // WorkManager's start-up provider does not run under Robolectric: a fresh instance per test.
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /** The answers to the requests of this test's screens arrive in this test, not in the next one. */
    @After
    public void awaitAnswers() {
        RequestsInFlight.awaitAnswers();
    }

    /**
     * Registers the user at the backend, opens the confirmation link of its mail, logs in with the
     * login form (CSRF page, then the token in the redirect) and fetches userInfoWithWallets with
     * this phone's mobile id, which binds the account to the phone. Returns the user id.
     */
    protected long registerAndLogIn(String email, String password, String firstName, String lastName) throws Exception {
        JsonObject registration = new JsonObject();
        registration.addProperty("firstName", firstName);
        registration.addProperty("lastName", lastName);
        registration.addProperty("email", email);
        registration.addProperty("password", password);
        registration.addProperty("matchingPassword", password);
        registration.addProperty("birthDate", "1990-01-01");
        http("POST", "https://service.example/uaa/user/registration", "application/json", registration.toString(), null, null);
        Matcher link = Pattern.compile("https://\\S+/uaa/user/confirm\\?token=\\S+").matcher(BackendState.mails(email).get(0).body);
        assertTrue("confirmation link", link.find());
        http("GET", link.group(), null, null, null, null);

        String redirect = "walletservercallback://walletapp.example";
        HttpURLConnection page = http("GET", "https://service.example/uaa/oauth/authorize?client_id=app&response_type=token&redirect_uri="
                + URLEncoder.encode(redirect, "UTF-8"), null, null, null, null);
        String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
        Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(read(page));
        assertTrue("CSRF token", csrf.find());
        HttpURLConnection login = http("POST", "https://service.example/uaa/login", "application/x-www-form-urlencoded",
                "_csrf=" + csrf.group(1) + "&username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"), null, cookie);
        assertEquals(302, login.getResponseCode());
        Matcher token = Pattern.compile("access_token=([^&]+)").matcher(login.getHeaderField("Location"));
        assertTrue("token in the redirect", token.find());

        accessToken = token.group(1);
        mobileId = UUID.randomUUID().toString();
        JsonObject profile = JsonParser.parseString(userInfoWithWallets()).getAsJsonObject().getAsJsonObject("userInfo").getAsJsonObject("userProfile");
        long userId = profile.get("userId").getAsLong();
        prefs.edit().putString("access_token", accessToken).putLong("id", userId).putString("email", email).putString("userName", email)
                .putString("firstName", firstName).putString("lastName", lastName).putString("PREF_MOBILE_ID", mobileId).commit();
        return userId;
    }

    /** The backend's userInfoWithWallets answer for the logged-in user on this phone (as the login fetches it). */
    protected String userInfoWithWallets() throws Exception {
        JsonObject details = new JsonObject();
        JsonObject mobileDetails = new JsonObject();
        mobileDetails.addProperty("mobileUid", mobileId);
        details.add("mobileDetails", mobileDetails);
        return read(http("POST", "https://wallet.host.example/wallet/v8/userInfoWithWallets", "application/json", details.toString(), accessToken, null));
    }

    /**
     * Activates a wallet of the logged-in user at a machine of the seed with the activation request
     * MainActivity sends, and stores it on the phone with the merchant's data; returns its id.
     */
    protected int activateWallet(int merchantId, int locationCode, int machineId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("merchantId", String.format("%04X", merchantId));
        body.addProperty("locationCode", String.format("%02X", locationCode));
        body.addProperty("policyMask", "00");
        body.addProperty("machineId", String.format("%04X", machineId));
        JsonObject mobileDetails = new JsonObject();
        mobileDetails.addProperty("mobileUid", mobileId);
        body.add("mobileDetails", mobileDetails);
        JsonObject answer = JsonParser.parseString(read(http("POST", "https://wallet.host.example/wallet/v7/accounts", "application/json",
                body.toString(), accessToken, null))).getAsJsonObject();
        JsonObject merchant = answer.getAsJsonObject("merchantInfo");
        int walletId = answer.getAsJsonObject("account").get("id").getAsInt();
        DBManager.getInstance(app).insertWallet(new Wallet(walletId, merchant.get("companyName").getAsString(), 0, merchantId, locationCode, "",
                answer.get("devicePacketV1").getAsString(), null, merchant.get("currency").getAsString(), merchant.get("decimalPlaces").getAsLong(),
                merchant.get("country").getAsString(), prefs.getLong("id", 0), merchant.get("scaleFactor").getAsInt(), 0, 0, 0, 0, 0, 0, 0, 0,
                merchant.get("maxCharge").getAsInt()));
        return walletId;
    }

    private static HttpURLConnection http(String method, String url, String contentType, String body, String bearer, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        connection.getResponseCode();
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A powered-on machine stand-in; a different address for each machine of a test. */
    protected VendingMachineStandIn machine(String address, int merchantId, int locationCode, int machineId) {
        return new VendingMachineStandIn(app, address, merchantId, locationCode, machineId, PRICES).powerOn();
    }

    /** Runs the main looper (with short real pauses for the stand-ins' threads) until the condition holds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The message of the newest dialog that is showing, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The text of the newest toast (the app draws every toast with custom_toast), or null. */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : String.valueOf(((TextView) toast.getView().findViewById(R.id.custom_toast_text)).getText());
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the newest dialog. */
    protected static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
