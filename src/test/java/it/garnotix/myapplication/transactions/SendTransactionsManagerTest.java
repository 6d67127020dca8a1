/*
 * Runs SendTransactionsManager against BackendStandIn under Robolectric and checks, per queue
 * action, which wallets are uploaded, in what order, what the backend then holds and which
 * callbacks reach the calling screen. setUp registers and confirms a new user by mail, logs in
 * through the OAuth form, binds this phone's id and activates two wallets of merchant 169. Tests
 * then store machine replies in the phone database, call run with an action's fields and compare
 * the Screen's recorded events with an expected list.
 */
package it.garnotix.myapplication.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.RequestsInFlight;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.login.LogoutTaskResponder;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;
import standin.backend.BackendStandIn;
import standin.backend.BackendState;

/**
 * The upload queue against the backend stand-in: which wallets each action sends, in which order,
 * and what the screen that started it hears.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTransactionsManagerTest {

    /**
     * The mobile id bound to the user in setUp; when PREF_MOBILE_ID holds a different value, the
     * backend answers 409.
     */
    private static final String UID = "phone-1";
    /**
     * A packet that does not fit the 40-byte reply layout; the logout test expects it sent after
     * the valid ones, and holding one makes a wallet go with a tapped free-drinks notification.
     */
    private static final String BAD_PACKET = "0BAD";

    private Application app;
    private DBManager db;
    private String email;
    /**
     * Backend account ids of the two wallets activated in setUp, at locations 5 and 6.
     */
    private int w1, w2;

    /** The screen that runs the queue: it writes down every callback it gets. */
    public static class Screen extends ActivityWithDialogs implements SendTransactionsManagerResponder, LogoutTaskResponder {
        /**
         * Kept in arrival order; tests compare the whole list, so an extra, missing or reordered
         * callback fails them.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Set only by callbacks that end the queue: terminated, a failure, or a failed logout. run
         * stops waiting once it is true. A successful logout does not set it, so that path ends on
         * terminated.
         */
        boolean ended;

        private void end(String event) { events.add(event); ended = true; }
        @Override public void onTaskQueueStarted(SendTransactionsTaskAction a) { events.add("started"); }
        @Override public void onTaskQueueTerminated(SendTransactionsTaskAction a) { end("terminated"); }
        /**
         * The action is written through its toString, which the assertions expect to be the
         * constant name, e.g. status 404 SEND_TRANSACTIONS_BEFORE_LOGOUT.
         */
        @Override public void onTaskFailedWithHttpStatusCode(int code, SendTransactionsTaskAction a) { end("status " + code + " " + a); }
        /**
         * The alert flag is kept because the tests expect it false for the sync request and true
         * for the payment recovery request.
         */
        @Override public void onTaskFailedWithException(Exception e, boolean alert, SendTransactionsTaskAction a) { end("exception " + alert + " " + a); }
        @Override public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO d, SendTransactionsTaskFields f) {
            events.add("wallet " + d.getWalletInfo().getAccountNumber());
        }
        @Override public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO d) {
            events.add("backup " + d.getWalletInfo().getAccountNumber());
        }
        @Override public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO d, StripePendingTransaction t) {
            // Pending and failed records both log their payment id, so the event order shows which
            // list is sent first.
            events.add("stripe " + t.getPaymentId());
        }
        @Override public void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO d, StripeKoTransaction t) {
            events.add("stripe " + t.getPaymentId());
        }
        @Override public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO d, SatispayGetNewPacketTaskParameters p) {
            events.add("satispay " + p.getAnnotatedChargeId());
        }
        @Override public void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO d, SatispayKoTransaction t) {
            events.add("satispay " + t.getPaymentId());
        }
        /**
         * Start and success are not recorded; on success the queue's own terminated callback
         * closes the run.
         */
        @Override public void logoutStarted() { }
        @Override public void logoutSucceeded(String body) { }
        @Override public void logoutFailedWithHttpStatusCode(int code) { end("logout failed " + code); }
        @Override public void logoutFailedWithException(Exception e) { end("logout failed"); }
    }

    @Before
    public void setUp() throws Exception {
        // Brings the backend up if an earlier test left it stopped; every request below needs it.
        BackendStandIn.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        db = DBManager.getInstance(app);
        // a user with two wallets of merchant 169 (locations 5 and 6), logged in on this phone
        email = "user" + System.nanoTime() + "@example.org";
        // A unique email per run gives each test its own user on the backend.
        http("POST", "/uaa/user/registration", "{\"firstName\":\"Ada\",\"lastName\":\"Rossi\",\"email\":\"" + email
                + "\",\"password\":\"segreta12\",\"matchingPassword\":\"segreta12\",\"birthDate\":\"3/7/1990\",\"gender\":1}", null);
        // The backend keeps the mails it sends; the first one to this address holds the
        // confirmation link.
        Matcher link = Pattern.compile("https://\\S*confirm\\?token=[0-9a-f]+").matcher(BackendState.mails(email).get(0).body);
        assertTrue(link.find());
        // The link is cut down to a path because http() prefixes its own base URL.
        http("GET", link.group().replace("https://vending.example", ""), null, null);
        String token = login(email, "segreta12");
        // These are the values the app reads to act as this logged-in user on this phone, so they
        // must be written before any queue runs.
        prefs().edit().putString("access_token", token).putString("PREF_MOBILE_ID", UID)
                .putLong("id", BackendState.user(email).id).putString("email", email).commit();
        // Binds this phone's mobile id to the user; tests later read it back as boundDevice.
        http("POST", "/wallet/v8/userInfoWithWallets", "{\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}", token);
        // Machine ids 0x1001 and 0x1003 are 4097 and 4099; machineReply writes 4097 into every
        // reply whatever the wallet.
        w1 = activate(token, 5, 0x1001);
        w2 = activate(token, 6, 0x1003);
    }

    /** The answers to this test's requests (the background worker's too) arrive in this test, not in the next one. */
    @After
    public void awaitAnswers() {
        RequestsInFlight.awaitAnswers();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    private static String http(String method, String path, String body, String token) throws Exception {
        // Every call goes to the vending host. login uses its own connections because it has to
        // read a cookie and a 302.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://vending.service.example" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Error statuses are read from the error stream, so the body comes back instead of an
        // exception; the status itself is not returned.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The OAuth page: CSRF field and session cookie, then the form post whose 302 carries the token. */
    private static String login(String user, String password) throws Exception {
        HttpsURLConnection page = (HttpsURLConnection) new URL("https://wallet.host.example/uaa/oauth/authorize?client_id=c"
                + "&redirect_uri=appservercallback://walletapp&scope=UAPP&response_type=token").openConnection();
        // Only the name=value part is kept and sent with the form post, alongside the CSRF value
        // taken from the same page.
        String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
        Matcher csrf = Pattern.compile("value=\"([0-9a-f]+)\"").matcher(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(csrf.find());
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://wallet.host.example/uaa/login").openConnection();
        // Redirects are not followed, so the 302's Location, the callback URL holding
        // access_token, can be read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setRequestProperty("Cookie", cookie);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The email is URL-encoded for the form body, so its @ becomes %40; the other fields
            // hold only characters that need no encoding.
            out.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password + "&_csrf=" + csrf.group(1)
                    + "&client_id=c&sender=mobile").getBytes(StandardCharsets.UTF_8));
        }
        // Matches up to the next &, so only the token value is kept.
        Matcher token = Pattern.compile("access_token=([^&]+)").matcher(post.getHeaderField("Location"));
        assertTrue(token.find());
        return token.group(1);
    }

    /** Activates a wallet at a machine of merchant 169 and stores it on the phone as the app does. */
    private int activate(String token, int location, int machine) throws Exception {
        // 00A9 is merchant 169 in hex; location 5 becomes 05 and machine 0x1001 becomes 1001.
        JsonObject r = JsonParser.parseString(http("POST", "/wallet/v7/accounts", String.format("{\"merchantId\":\"00A9\",\"locationCode\":\"%02X\","
                + "\"policyMask\":\"00\",\"machineId\":\"%04X\",\"mobileDetails\":{\"mobileUid\":\"" + UID + "\"}}", location, machine), token)).getAsJsonObject();
        // The backend's account id serves as the phone's wallet id and as the first field of every
        // machine reply.
        int id = r.getAsJsonObject("account").get("id").getAsInt();
        // the wallet of location 6 is stored without its 63-byte packet (the default packet)
        db.insertWallet(new Wallet(id, "Caffè Centrale", 0, 169, location, "", r.get("devicePacketV1").getAsString(),
                location == 5 ? r.get("devicePacketV2").getAsString() : null, "EUR", 2L, "IT", 1L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
        return id;
    }

    /** A machine reply in the 40-byte layout: type 1 purchase, 2 coins. */
    private void machineReply(int wallet, int type, int transactionId, int price) {
        // Locations follow the wallets made in setUp; any other wallet, such as 9999 in
        // queueStopsAtTheFirstFailure, gets 7.
        int location = wallet == w1 ? 5 : wallet == w2 ? 6 : 7;
        // 80 hex digits, 40 bytes: wallet 3, 0x80|type 1, transaction id 3, four zero bytes,
        // merchant 169, 12, price and machine 4097 at 2 each, location 1, then 20 zero bytes.
        // Coins of 500 give type byte 82 and price 01F4.
        String packet = String.format("%06X%02X%06X00000000%04X%04X%04X%04X%02X%040X", wallet, 0x80 | type, transactionId, 169, 12, price, 4097, location, 0);
        store(wallet, location, packet);
    }

    private void store(int wallet, int location, String packet) {
        // The row's other fields are fixed, so only the packet differs between stored replies.
        db.insertTransaction(new Transazione(-1, wallet, 1, 1, System.currentTimeMillis(), 169, 12, 0, 4097, location, 0, 0, "", packet, 0), wallet);
    }

    private Screen run(SendTransactionsTaskFields fields) throws InterruptedException {
        // A fresh screen per run keeps one run's events out of the next.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The queue's answers arrive on the main looper, which nothing runs until the loop below
        // idles it.
        new SendTransactionsManager(screen, db, fields).executeNextTask();
        long deadline = System.currentTimeMillis() + 20000;
        // Gives up after 20 seconds without failing; a timeout shows as a missing ending event in
        // the caller's assertion.
        while (!screen.ended && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return screen;
    }

    private List<String> events(String... events) {
        return List.of(events);
    }

    @Test
    public void logoutSendsEveryWalletInvalidPacketsLastThenThePaymentsThenLogsOut() throws Exception {
        // w1 gets coins of 500, an invalid packet and a 120 purchase; the backend should end at
        // 500 - 120 = 380.
        machineReply(w1, 2, 1, 500);
        store(w1, 5, BAD_PACKET);
        machineReply(w1, 1, 2, 120);
        // Pending and failed payment records of both kinds, split over the two wallets, so the
        // events show them sent after all wallets, by kind, pending before failed.
        db.insertSatispayKoTransaction(new SatispayKoTransaction(0, w1, "sat-ko", 500, "2024-01-01T10:00:00.000+0000"));
        db.insertSatispayPendingTransaction(w2, "sat-pending", 500);
        db.insertStripeKoTransaction(new StripeKoTransaction(0, w1, "pi-ko", 500, "2024-01-01T10:00:00.000+0000"));
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 1, w2, "pi-pending", "succeeded", 5, 0));

        Screen screen = run(new SendTransactionsBeforeLogoutFields());

        // w2 has no transactions but only the default packet, so it is sent too, and first
        assertEquals(events("started", "wallet " + w2, "wallet " + w1, "stripe pi-pending", "stripe pi-ko",
                "satispay sat-pending", "satispay sat-ko", "terminated"), screen.events);
        assertEquals(380, BackendState.wallet(w1).balance);
        assertEquals(1, BackendState.wallet(w1).logoutPackets.size());
        // After the queue the logout has unbound the phone, wiped the stored wallets and token and
        // sent the user to LoginActivity.
        assertNull(BackendState.user(email).boundDevice);
        assertTrue(db.getAllWallets().isEmpty());
        assertNull(prefs().getString("access_token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The goodbye toast uses a custom layout, so its text is read from its own view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text);
        assertEquals(app.getString(R.string.cheers, app.getString(R.string.app_name)), toast.getText().toString());
    }

    @Test
    public void queueStopsAtTheFirstFailure() throws Exception {
        machineReply(w1, 2, 1, 500);
        // A wallet only the phone knows: the backend has no account 9999, so uploading its reply
        // gets 404.
        db.insertWallet(new Wallet(9999, "Not mine", 0, 169, 7, "", null, null, "EUR", 2L, "IT", 1L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
        machineReply(9999, 2, 1, 100);

        Screen screen = run(new SendTransactionsBeforeLogoutFields());

        // The failure ends the queue: no terminated event and nothing sent after it.
        assertEquals(events("started", "wallet " + w1, "wallet " + w2, "status 404 SEND_TRANSACTIONS_BEFORE_LOGOUT"), screen.events);
        // the logout after it is not sent
        assertEquals(UID, BackendState.user(email).boundDevice);
        // Nothing is wiped, the unknown wallet included.
        assertEquals(3, db.getAllWallets().size());
    }

    @Test
    public void eachActionSendsItsWallets() throws Exception {
        // Opening the app sends every wallet, even with nothing stored.
        assertEquals(events("started", "wallet " + w1, "wallet " + w2, "terminated"), run(new SyncOnAppOpeningFields()).events);
        // from the connection screen and in the background only wallets with transactions go
        assertEquals(events("terminated"), run(new SendTransactionsFromMainFields()).events);
        machineReply(w2, 2, 1, 300);
        assertEquals(events("started", "wallet " + w2, "terminated"), run(new SendTransactionsFromForegroundTaskFields()).events);
        // Credited from w2's coins reply of 300.
        assertEquals(300, BackendState.wallet(w2).balance);
        // a tapped notification sends its wallet, and any wallet holding an invalid packet
        assertEquals(events("started", "wallet " + w1, "terminated"), run(new TappedBonusNotificationFields(w1, 5001)).events);
        // w2 now holds an invalid packet, which adds it to the next notification run.
        store(w2, 6, BAD_PACKET);
        assertEquals(events("started", "wallet " + w1, "wallet " + w2, "terminated"), run(new TappedFreeDrinksNotificationFields(w1)).events);

        // the backup goes first, for the first wallet it holds replies of; the same replies are not counted twice
        db.initializeBackupManager("TestApp", "backup.json");
        machineReply(w1, 2, 1, 700);
        assertEquals(events("started", "backup " + w1, "wallet " + w1, "wallet " + w2, "terminated"),
                run(new SendBackupTransactionsTaskFields()).events);
        assertEquals(700, BackendState.wallet(w1).balance);
    }

    @Test
    public void failuresReachTheScreen() throws Exception {
        machineReply(w1, 2, 1, 500);
        db.insertSatispayPendingTransaction(w2, "charge-1", 500);
        prefs().edit().putString("PREF_MOBILE_ID", "another-phone").commit();
        // The stored mobile id no longer matches the bound one, so the backend answers 409 and the
        // queue stops before the payment record.
        assertEquals(events("started", "status 409 SYNC_ON_APP_OPENING"), run(new SyncOnAppOpeningFields()).events);

        Logger registry = Logger.getLogger("standin.backend.server");
        try {
            // Closing and removing the handlers on this logger takes the backend offline, as the
            // exception events that follow show.
            for (Handler server : registry.getHandlers()) {
                server.close();
                registry.removeHandler(server);
            }
            assertEquals(events("started", "exception false SYNC_ON_APP_OPENING"), run(new SyncOnAppOpeningFields()).events);
            // With no replies left, the Main action's only request is the recovery of pending
            // payment charge-1.
            db.deleteAllTransactions();
            // the Satispay recovery request: its failure ends the queue too
            assertEquals(events("started", "exception true SEND_TRANSACTIONS_FROM_MAIN"), run(new SendTransactionsFromMainFields()).events);
        } finally {
            // Runs even if an assertion failed, so later steps and tests have a backend.
            BackendStandIn.ensureStarted();
        }
        // With no wallets the logout request goes alone; PREF_MOBILE_ID is still another-phone, so
        // it gets 409.
        db.deleteAllWallets();
        // the logout request alone (no wallets): its failure goes to the screen's logout callbacks
        assertEquals(events("started", "logout failed 409"), run(new SendTransactionsBeforeLogoutFields()).events);
        // The refused logout leaves the user bound.
        assertNotNull(BackendState.user(email).boundDevice);
        // a stale token: the backend's 401 reaches the screen at once
        prefs().edit().putString("access_token", "expired").commit();
        assertEquals(events("started", "logout failed 401"), run(new SendTransactionsBeforeLogoutFields()).events);
    }

    @Test
    public void backgroundWorkerUploadsTheTransactions() throws Exception {
        machineReply(w1, 2, 1, 500);
        machineReply(w1, 1, 2, 150);
        // Runs the androidx startup provider under the app's authority, so WorkManager is
        // initialised before a request is enqueued.
        Robolectric.setupContentProvider(InitializationProvider.class, "it.garnotix.myapplication.androidx-startup");

        // WorkManager.class is this package's worker; the fully qualified androidx WorkManager
        // schedules it.
        androidx.work.WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(WorkManager.class).build());

        long deadline = System.currentTimeMillis() + 20000;
        // Polls the backend rather than a callback: 500 coins minus the 150 purchase is 350. A
        // timeout fails the assertion below.
        while (BackendState.wallet(w1).balance != 350 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(350, BackendState.wallet(w1).balance);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The worker's notification channel is named after the app plus BackgroundTransactions and
        // uses the primary colour as its light.
        assertEquals(app.getColor(R.color.colorPrimary), notifications.getNotificationChannel(app.getString(R.string.app_name) + "BackgroundTransactions").getLightColor());
        assertEquals(app.getString(R.string.send_transactions), shadowOf(notifications).getNotification(TransactionsUtil.NOTIFICATION_ID).extras.getString("android.text"));
    }
}
