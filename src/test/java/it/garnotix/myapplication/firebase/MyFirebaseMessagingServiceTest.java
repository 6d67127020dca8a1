/*
 * Sends pushes to MyFirebaseMessagingService through onMessageReceived, and sends the same data to
 * LoginActivity as extras of a launcher intent. It then reads back what each path stored in the
 * local database and which broadcasts were sent. byType indexes the stored notifications by type,
 * so each check reads one row per type. A value in shared preferences, set before a push, decides
 * whether a free-drinks promotion is stored as used.
 */
package it.garnotix.myapplication.firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());

    /** A push as the platform hands it over: its data, sent time and notification title, if any. */
    public static RemoteMessage push(long sentTime, String title, String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments come as key, value pairs and i steps by two, so an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // These keys are put after the data, so they overwrite any pair with the same key;
        // RemoteMessage reads its sent time and notification title from them.
        bundle.putLong("google.sent_time", sentTime);
        if (title != null) bundle.putString("gcm.notification.title", title);
        return new RemoteMessage(bundle);
    }

    @Test
    public void eachPushTypeIsStoredAndBroadcast() {
        // Pushes that carry a walletId but no merchantId are checked for merchant id 169, and the
        // only source of 169 in this test is wallet 101.
        db.insertWallet(new Wallet(101, "Caffe Roma", 0, 169, 5, "", "", "", "EUR", 2L, "IT", 7L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1000));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // One hour (3 600 000 ms) from now, so the type 5 promotion has not ended yet.
        long end = System.currentTimeMillis() + 3600_000;
        service.onMessageReceived(push(1000, null, "type", "1", "walletId", "101", "rechargeId", "5001", "amount", "150",
                "merchant", "Caffe Roma", "defaultMessage", "Ricarica di 1,50", "merchantMessage", "Buona pausa"));
        service.onMessageReceived(push(2000, null, "type", "3", "message", "Anna ti ha inviato 2,00", "rechargeId", "5002",
                "amount", "200", "merchant", "Caffe Roma", "merchantId", "169"));
        service.onMessageReceived(push(3000, null, "type", "5", "walletId", "101", "message", "2 consumazioni gratuite",
                "endPromotion", String.valueOf(end)));
        service.onMessageReceived(push(4000, "Avviso", "type", "10", "message", "Chiuso sabato", "merchant", "Caffe Roma"));
        // An unrecognized type is broadcast as unknown but is not stored, so five pushes leave
        // four rows in the database.
        service.onMessageReceived(push(5000, null, "type", "42"));

        List<String> actions = new ArrayList<>();
        // Robolectric records the sent broadcasts in order, so the list must follow the order of
        // the pushes above.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) actions.add(i.getAction());
        assertEquals(List.of("FRONT_END_BONUS_NOTIFICATION_RECEIVED", "P2P_NOTIFICATION_RECEIVED", "PROMOTION_NOTIFICATION_RECEIVED",
                "INFO_NOTIFICATION_RECEIVED", "UNKNOWN_NOTIFICATION_RECEIVED"), actions);
        assertEquals("Ricarica di 1,50", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra("defaultMessage"));
        assertEquals("Chiuso sabato", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(3).getStringExtra("message"));

        Map<Integer, FirebaseNotification> stored = byType();
        assertEquals(4, stored.size());
        FirebaseNotification bonus = stored.get(1);
        // The stored merchant message is the merchant's text in quotes, a blank line, then the
        // default message, so "Buona pausa" and "Ricarica di 1,50" give the string below.
        assertEquals("\"Buona pausa\"\n\nRicarica di 1,50", bonus.getMerchantMessage());
        assertEquals(List.of(150L, 101L, 5001L, 169L), List.of(bonus.getAmount(), bonus.getWalletId(), bonus.getRechargeId(), bonus.getMerchantId()));
        // The timestamp is the push's sent time as a string, 1000 here, not the time it was
        // received.
        assertEquals("1000", bonus.getTimestamp());
        FirebaseNotification p2p = stored.get(3);
        assertEquals(List.of(200L, 5002L, 169L), List.of(p2p.getAmount(), p2p.getRechargeId(), p2p.getMerchantId()));
        // Type 3 and type 5 rows are stored with used 0, while the type 10 row below gets 1.
        assertEquals(0, p2p.getUsed());
        assertEquals(Long.valueOf(101), stored.get(5).getWalletId());
        assertEquals(0, stored.get(5).getUsed());
        assertEquals("Avviso", stored.get(10).getTitle());
        assertEquals(1, stored.get(10).getUsed());
    }

    @Test
    public void freeDrinksEndingWithinTheActivatedPeriodAreStoredAsUsed() {
        // Marks the promotion of wallet 101 as activated up to this instant, through the
        // preference key that ends in the wallet id.
        long activatedUntil = System.currentTimeMillis() + 3600_000;
        RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putLong("SOCIAL_DRINKS_EXPIRATION_TIME_101", activatedUntil).commit();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push(1000, null, "type", "4", "walletId", "101", "message", "2 consumazioni gratuite",
                "endPromotion", String.valueOf(activatedUntil)));
        // An end time equal to the stored activation time is stored as used and sends no
        // broadcast.
        assertEquals(1, byType().get(4).getUsed());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        // With an end one day (86 400 000 ms) past the activation, the second push is broadcast as
        // a promotion.
        service.onMessageReceived(push(2000, null, "type", "4", "walletId", "101", "message", "Nuove consumazioni",
                "endPromotion", String.valueOf(activatedUntil + 86400_000)));
        assertEquals("PROMOTION_NOTIFICATION_RECEIVED", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pushesTappedInTheSystemTrayAreStoredByLogin() {
        db.insertWallet(new Wallet(101, "Caffe Roma", 0, 169, 5, "", "", "", "EUR", 2L, "IT", 7L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1000));
        // Each row holds the data of one push, given to LoginActivity as launcher extras the way a
        // tap in the system tray opens the app.
        String[][] taps = {
                {"type", "2", "walletId", "101", "rechargeId", "5001", "amount", "90", "merchant", "Caffe Roma", "defaultMessage", "Rimborso", "merchantMessage", "Rimborso"},
                {"type", "3", "message", "Anna ti ha inviato 2,00", "rechargeId", "5002", "amount", "200", "merchant", "Caffe Roma", "merchantId", "169"},
                {"type", "6", "walletId", "101", "message", "Consumazioni", "endPromotion", "1"},
                {"type", "10", "message", "Chiuso sabato", "merchant", "Caffe Roma"}};
        for (String[] data : taps) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (int i = 0; i < data.length; i += 2) launch.putExtra(data[i], data[i + 1]);
            launch.putExtra("google.sent_time", 7000L);
            Robolectric.buildActivity(LoginActivity.class, launch).create();
        }
        Map<Integer, FirebaseNotification> stored = byType();
        // Unlike the received bonus push, the tapped type 2 push stores its merchant message as
        // given, with no quotes or default text added.
        assertEquals("Rimborso", stored.get(2).getMerchantMessage());
        assertEquals(List.of(90L, 101L, 5001L, 169L), List.of(stored.get(2).getAmount(), stored.get(2).getWalletId(),
                stored.get(2).getRechargeId(), stored.get(2).getMerchantId()));
        assertEquals(List.of(200L, 5002L, 169L), List.of(stored.get(3).getAmount(), stored.get(3).getRechargeId(), stored.get(3).getMerchantId()));
        // The type 6 data has no merchantId, and 169 matches the merchant id of wallet 101.
        assertEquals(Long.valueOf(169), stored.get(6).getMerchantId());
        assertEquals("Chiuso sabato", stored.get(10).getMerchantMessage());
        for (FirebaseNotification n : stored.values()) assertEquals("7000", n.getTimestamp());
    }

    private Map<Integer, FirebaseNotification> byType() {
        Map<Integer, FirebaseNotification> out = new HashMap<>();
        // A later row of the same type replaces an earlier one, so each type maps to the last
        // matching row that findAllNotifications returns.
        for (FirebaseNotification n : db.findAllNotifications()) out.put(n.getType(), n);
        return out;
    }
}
