package it.garnotix.myapplication.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.firebase.MyFirebaseMessagingService;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;
import standin.backend.BackendState;

/**
 * Shared by the push tests: wallets of the logged-in user activated at the stand-in's machines and
 * stored on the phone, the pushes the stand-in sent handed to the app's messaging service, Main
 * running behind the other screens, the notification list and its dialogs.
 */
public abstract class PushTestBase extends AppTestBase {

    protected String email;
    protected ActivityController<MainActivity> main;

    protected void loggedInUser() throws Exception {
        email = "ada" + System.nanoTime() + "@example.org";
        registerAndLogIn(email, "segreta12", "Ada", "Rossi");
    }

    /** The user's wallet at the machine, activated at the stand-in (as the app asks) and stored on the phone; its id. */
    protected int wallet(int machineId) throws Exception {
        BackendState.Machine machine = null;
        for (BackendState.Machine m : BackendState.seed().machines) if (m.id == machineId) machine = m;
        BackendState.Merchant merchant = null;
        for (BackendState.Merchant m : BackendState.seed().merchants) if (m.id == machine.merchantId) merchant = m;
        JsonObject r = JsonParser.parseString(post("https://api.example/wallet/v7/accounts", String.format("{\"merchantId\":\"%04X\","
                + "\"locationCode\":\"%02X\",\"policyMask\":\"00\",\"machineId\":\"%04X\",\"mobileDetails\":{\"mobileUid\":\"" + mobileId + "\"}}",
                machine.merchantId, machine.locationCode, machine.id))).getAsJsonObject();
        int id = r.getAsJsonObject("account").get("id").getAsInt();
        db().insertWallet(new Wallet(id, merchant.companyName, 0, merchant.id, machine.locationCode, "",
                r.get("devicePacketV1").getAsString(), r.get("devicePacketV2").getAsString(), merchant.currency, merchant.decimalPlaces,
                merchant.country, 0L, merchant.scaleFactor, 0, 0, 0, 0, 0, 0, 0, 0, merchant.maxCharge));
        return id;
    }

    /** The wallet synced by another run of the app: waiting recharges are credited there. */
    protected void syncedElsewhere(int walletId) throws Exception {
        post("https://api.example/wallet/v8/accounts/" + walletId + "/requests", "{\"mobileDetails\":{\"mobileUid\":\"" + mobileId + "\"}}");
    }

    /** A POST with the user's token; the answer's body. */
    protected String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Hands the last push the stand-in sent to the app's messaging service, as the platform does. */
    protected static void deliverLastPush() {
        List<BackendState.Push> pushes = BackendState.pushes();
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : pushes.get(pushes.size() - 1).data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** MainActivity as after the login, once its start sync has shown the devices. */
    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("start sync", () -> main.get().getSupportFragmentManager().findFragmentById(R.id.activity_main_frame_layout_for_fragment) != null);
        return main.get();
    }

    @After
    public void leaveMain() {
        // onStop hands back the app-wide BLE channel for the next test
        if (main == null) return;
        if (main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) main.pause().stop();
        main.destroy();
    }

    /** The notification list as the bottom bar opens it, laid out. */
    protected static NotificationListActivity openList() {
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Taps the row of the list whose message contains the text. */
    protected static void tapRow(NotificationListActivity list, String text) {
        RecyclerView rows = list.findViewById(R.id.notification_list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.notificationMessage)).getText().toString().contains(text)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** Waits for an alert dialog with the message (among those on screen) and taps its positive button. */
    protected static void confirm(String message) {
        idleUntil(message, () -> dialog(message) != null);
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    protected DBManager db() {
        return DBManager.getInstance(app);
    }
}
