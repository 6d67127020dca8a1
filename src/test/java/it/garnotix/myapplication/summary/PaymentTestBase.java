package it.garnotix.myapplication.summary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendState;

/**
 * Shared by the payment tests: a user logged in on this phone with one wallet (activated at the
 * backend stand-in, stored on the phone), dialogs, and the stand-in screens run for a result.
 */
public abstract class PaymentTestBase extends AppTestBase {
    private ActivityController<MainActivity> main;

    /** The app's next start: MainActivity (stopped after the test, so its BLE channel is let go). */
    protected void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopMain() {
        if (main != null) main.pause().stop().destroy();
    }

    /** A new user with a wallet at the first machine of the merchant; returns the wallet's id. */
    protected int wallet(int merchantId) throws Exception {
        long userId = registerAndLogIn("pay" + System.nanoTime() + "@example.org", "segreta12", "Ada", "Rossi");
        BackendState.Machine machine = BackendState.seed().machines.stream().filter(x -> x.merchantId == merchantId).findFirst().get();
        BackendState.Merchant m = BackendState.seed().merchants.stream().filter(x -> x.id == merchantId).findFirst().get();
        JsonObject r = JsonParser.parseString(http("POST", "https://api.example/wallet/v7/accounts", String.format("{\"merchantId\":\"%04X\","
                + "\"locationCode\":\"%02X\",\"policyMask\":\"00\",\"machineId\":\"%04X\",\"mobileDetails\":{\"mobileUid\":\"%s\"}}",
                merchantId, machine.locationCode, machine.id, mobileId))).getAsJsonObject();
        int id = r.getAsJsonObject("account").get("id").getAsInt();
        DBManager.getInstance(app).insertWallet(new Wallet(id, m.companyName, 0, merchantId, machine.locationCode, "",
                r.get("devicePacketV1").getAsString(), r.get("devicePacketV2").getAsString(), m.currency, (long) m.decimalPlaces, m.country,
                userId, m.scaleFactor, 0, 0, 0, 0, 0, 0, 0, 0, m.maxCharge));
        return id;
    }

    /** A request with the user's token (as a page or the user's browser makes it); the body, or the Location of a 302. */
    protected String http(String method, String url, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() == 302) return c.getHeaderField("Location");
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static void idleUntil(BooleanSupplier condition) {
        idleUntil("the screen's next state", condition);
    }

    /** Waits for a dialog on screen and returns its message. */
    protected static String dialog() {
        idleUntil("a dialog", () -> dialogMessage() != null);
        return dialogMessage();
    }

    protected static void confirmDialog() {
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Waits for the caller to start a screen for a result (a payment stand-in, another app). */
    protected static ShadowActivity.IntentForResult startedForResult(Activity caller) {
        idleUntil("a screen started for a result", () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    /** Runs the started screen as the user plays it; with the caller, hands its result back. */
    protected static Activity answer(Activity caller, ShadowActivity.IntentForResult started, Class<? extends Activity> screen) {
        Activity shown = Robolectric.buildActivity(screen, new Intent(started.intent)).setup().get();
        if (caller != null) shadowOf(caller).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        return shown;
    }

    /** Type and amount of each recharge stored on the phone for the wallet, e.g. "12:500". */
    protected List<String> storedRecharges(int walletId) {
        DBManager db = DBManager.getInstance(app);
        Wallet w = db.findWalletById(walletId);
        List<String> out = new ArrayList<>();
        for (TransazioneTemp t : db.getAllTempTransactionsByLocAndMid(w.getLocationCode(), w.getMerchantId()))
            out.add(t.getTransaction_type() + ":" + t.getItemPrice());
        return out;
    }

    /** The wallet's balance on the phone and at the backend (minor units), e.g. "500/500". */
    protected String balances(int walletId) {
        return DBManager.getInstance(app).findWalletById(walletId).getBalance() + "/" + BackendState.wallet(walletId).balance;
    }
}
