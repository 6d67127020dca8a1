package it.garnotix.myapplication.summary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.BackendStandIn;
import standin.backend.BackendState;

/**
 * Shared by the wallet-screen tests: a user logged in on this phone with one wallet (made at the
 * backend stand-in, stored on the phone), Volley answers, dialogs, and the stand-in screens run for
 * a result.
 */
public final class PaymentTestSupport {
    static final String UID = "pay-phone-1";
    static String token;
    private static String cookie;

    /** A new user with a wallet at the first machine of the merchant (169, 4660 or 777); returns its id. */
    public static int wallet(int merchantId) throws Exception {
        BackendStandIn.ensureStarted();
        ShadowAlertDialog.reset();
        String email = "pay" + System.nanoTime() + "@example.org";
        token = null;
        cookie = null;
        http("POST", "https://service.example/uaa/user/registration", "{\"firstName\":\"Ada\",\"lastName\":\"Rossi\",\"email\":\"" + email
                + "\",\"password\":\"segreta12\",\"matchingPassword\":\"segreta12\",\"birthDate\":\"3/7/1990\",\"gender\":1}");
        http("GET", find("(https://\\S*confirm\\?token=[0-9a-f]+)", BackendState.mails(email).get(0).body), null);
        // the OAuth page (CSRF field, session cookie), then the form post whose 302 carries the token
        String csrf = find("value=\"([0-9a-f]+)\"", http("GET", "https://wallet.host.example/uaa/oauth/authorize?client_id=c"
                + "&redirect_uri=appservercallback://walletapp&scope=UAPP&response_type=token", null));
        token = find("access_token=([^&]+)", http("POST", "https://wallet.host.example/uaa/login", "username=" + email
                + "&password=segreta12&_csrf=" + csrf + "&client_id=c&sender=mobile"));
        RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putString("access_token", token).putString("PREF_MOBILE_ID", UID).commit();
        http("POST", "https://wallet.host.example/wallet/v8/userInfoWithWallets", "{\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}");
        BackendState.Machine machine = BackendState.seed().machines.stream().filter(x -> x.merchantId == merchantId).findFirst().get();
        BackendState.Merchant m = BackendState.seed().merchants.stream().filter(x -> x.id == merchantId).findFirst().get();
        JsonObject r = JsonParser.parseString(http("POST", "https://api.example/wallet/v7/accounts", String.format("{\"merchantId\":\"%04X\","
                + "\"locationCode\":\"%02X\",\"policyMask\":\"00\",\"machineId\":\"%04X\",\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}",
                merchantId, machine.locationCode, machine.id))).getAsJsonObject();
        int id = r.getAsJsonObject("account").get("id").getAsInt();
        DBManager.getInstance(RuntimeEnvironment.getApplication()).insertWallet(new Wallet(id, m.companyName, 0, merchantId, machine.locationCode,
                "", r.get("devicePacketV1").getAsString(), r.get("devicePacketV2").getAsString(), m.currency, (long) m.decimalPlaces, m.country,
                BackendState.user(email).id, m.scaleFactor, 0, 0, 0, 0, 0, 0, 0, 0, m.maxCharge));
        return id;
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** A request with the user's token and the session cookie; the answer's body, or its Location on a 302. */
    public static String http(String method, String url, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", body != null && body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getHeaderField("Set-Cookie") != null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        if (c.getResponseCode() == 302) return c.getHeaderField("Location");
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (Volley answers arrive there) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** Waits for an alert dialog on screen and returns its message. */
    public static String dialogMessage() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps OK on the dialog on screen. */
    public static void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the caller to start a screen for a result (a payment stand-in, another app). */
    public static ShadowActivity.IntentForResult startedForResult(Activity caller) {
        idleUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    /** Runs the started screen as the user plays it; with the caller, hands its result back. */
    public static Activity answer(Activity caller, ShadowActivity.IntentForResult started, Class<? extends Activity> screen) {
        Activity shown = Robolectric.buildActivity(screen, new Intent(started.intent)).setup().get();
        if (caller != null) shadowOf(caller).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        return shown;
    }

    /** Type and amount of each recharge stored on the phone for the wallet, e.g. "12:500". */
    public static List<String> storedRecharges(int walletId) {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        Wallet w = db.findWalletById(walletId);
        List<String> out = new ArrayList<>();
        for (TransazioneTemp t : db.getAllTempTransactionsByLocAndMid(w.getLocationCode(), w.getMerchantId()))
            out.add(t.getTransaction_type() + ":" + t.getItemPrice());
        return out;
    }

    /** The wallet's balance on the phone and at the backend (minor units), e.g. "500/500". */
    public static String balances(int walletId) {
        return DBManager.getInstance(RuntimeEnvironment.getApplication()).findWalletById(walletId).getBalance() + "/" + BackendState.wallet(walletId).balance;
    }
}
