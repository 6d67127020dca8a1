/*
 * Handles Firebase Cloud Messaging traffic for the app: incoming messages are routed by the
 * numeric "type" entry in their data map to one handler per notification family. Each handler
 * turns the data map into a DTO through a Gson round trip, builds a FirebaseNotification, stores
 * it through DBManager and sends a local broadcast only when the store call returns true. A new
 * registration token is posted to the backend with the stored access token and user id using a
 * Volley request. The DBManager instance is opened in onCreate and closed in onDestroy, and every
 * handler depends on it being open.
 */
package it.garnotix.myapplication.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import it.garnotix.myapplication.dto.FirebaseBonusNotificationDTO;
import it.garnotix.myapplication.dto.FirebaseInfoMessageDTO;
import it.garnotix.myapplication.dto.FirebaseP2PNotificationDTO;
import it.garnotix.myapplication.dto.FirebasePromotionNotificationDTO;
import it.garnotix.myapplication.util.Constants;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "MyFirebaseMsgService";
    /**
     * Assigned in onCreate and closed in onDestroy; the handlers call it on each message, so it
     * must not be used outside that window.
     */
    private DBManager databaseManager;

    /**
     * The unread and unused values are both zero but fill different constructor arguments of
     * FirebaseNotification: the read flag and the used flag.
     */
    private static final int NOTIFICA_NON_LETTA = 0;
    private static final int NOTIFICA_NON_USATA = 0;
    private static final int NOTIFICA_USATA = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        databaseManager = DBManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        databaseManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(LOG_TAG, "onMessageReceived");
        Log.d(LOG_TAG, "From: " + remoteMessage.getFrom());

        // Messages with an empty data map or no "type" entry are ignored; a non-numeric type makes
        // Integer.valueOf throw, and nothing here catches it.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().get("type") != null) {
            int notificationType = Integer.valueOf(remoteMessage.getData().get("type"));

            switch (notificationType) {
                // Both bonus types go to the same handler, which keeps the incoming type value in
                // the stored row.
                case Constants.FIREBASE_TYPE_RICARICA_DA_GESTORE:
                case Constants.FIREBASE_TYPE_RIMBORSO_DA_GESTORE:
                    gestisciRicezioneBonus(remoteMessage);
                    break;
                case Constants.FIREBASE_TYPE_RICARICA_P2P:
                    gestisciRicezioneP2P(remoteMessage);
                    break;
                case Constants.FIREBASE_TYPE_PROMOZIONE_GIORNALIERA:
                case Constants.FIREBASE_TYPE_PROMOZIONE_SETTIMANALE:
                case Constants.FIREBASE_TYPE_PROMOZIONE_MENSILE:
                    gestisciRicezioneFreeDrinks(remoteMessage);
                    break;
                case Constants.FIREBASE_TYPE_INFO:
                    // notifica di info
                    gestisciMessaggioDiInfo(remoteMessage);
                    break;
                default:
                    // Any type outside the listed constants ends here instead of being dropped
                    // silently.
                    gestisciNotificaDiTipoSconosciuto(notificationType);
                    break;
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    }

    /** Sends the new FCM token to the backend for the logged-in user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Log.d(LOG_TAG, "sendRegistrationToServer");
        // SharedPreferences.getLong throws ClassCastException when "id" was stored with another
        // type, which is why the read is wrapped and the method returns early.
        SharedPreferences settings = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        String accessToken = Util.getStoredAccessToken(settings);
        long userId;
        try {
            userId = settings.getLong("id", 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: sendRegistrationToServer - " + e.getMessage());
            return;
        }

        // Zero is the default given to getLong, so it marks a missing user id; the token is sent
        // only when both the id and the access token are present.
        if (userId != 0 && !TextUtils.isEmpty(accessToken)) {
            sendFirebaseTokenTask(accessToken, token, userId);
        } else {
            Log.e(LOG_TAG, "Errore: userId is null or empty");
        }
    }

    private void sendFirebaseTokenTask(String accessToken, String token, long userId) {
        // A new request queue is created for every call rather than shared.
        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("userId", userId);
        jsonBody.addProperty("registrationToken", token);
        final String json = jsonBody.toString();

        // The request JSON argument is null because getBody supplies the body; the success and
        // error listeners are empty, so the server's answer and any failure are discarded.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.example/wallet/v1/accounts/notification/token",
                null,
                response -> {
                },
                error -> {
                }) {
            @Override
            public byte[] getBody() {
                // Serialises the body built above, holding userId and registrationToken, as UTF-8
                // bytes to match the declared content type.
                return json.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                // Only the Authorization header is set, carrying the stored access token in Bearer
                // form.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("Authorization", "Bearer " + accessToken);
                return parameters;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        queue.add(postRequest);
    }

    private void gestisciNotificaDiTipoSconosciuto(int notificationType) {
        // The broadcast carries no extras; the type number appears only in the log.
        Intent intent = new Intent("UNKNOWN_NOTIFICATION_RECEIVED");
        String error = "Ricevuta notifica di tipo sconosciuto: " + notificationType;
        Log.d(LOG_TAG, error);
        sendBroadcast(intent);
    }

    // Case 4, 5 e 6
    private void gestisciRicezioneFreeDrinks(RemoteMessage remoteMessage) {
        // Handles the three promotion types. Parse errors, missing fields and database exceptions
        // are all caught at the end, so a bad message stores nothing after the failing step.
        Log.d(LOG_TAG, "gestisciRicezioneFreeDrinks()");
        Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
        Log.d(LOG_TAG, "remoteMessage.getSentTime() " + remoteMessage.getSentTime());

        try {
            // The data map is serialised to JSON and read back as the DTO, so numeric fields come
            // through as strings and are parsed below.
            String jsonData = new Gson().toJson(remoteMessage.getData());
            FirebasePromotionNotificationDTO firebasePromotionNotificationDTO = new Gson().fromJson(jsonData, FirebasePromotionNotificationDTO.class);
            // Long.valueOf and Integer.valueOf throw on missing or non-numeric values, which ends
            // the handler through the catch.
            long walletId = Long.valueOf(firebasePromotionNotificationDTO.getWalletId());
            int type = Integer.valueOf(firebasePromotionNotificationDTO.getType());
            String defaultMessage = firebasePromotionNotificationDTO.getMessage();
            String creationDate = String.valueOf(remoteMessage.getSentTime());
            SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

            long endPromotion = Long.parseLong(firebasePromotionNotificationDTO.getEndPromotion());
            // The wallet id is cast to int for this lookup, so an id beyond int range would be
            // truncated.
            long endFreeDrinksNotificationPromotion = Util.getFreeDrinksExpirationTimeMilliseconds(sharedPreferences, (int) walletId);
            // Example: endPromotion 2000 against a stored value of 1500 gives 2000 > 1500, so the
            // row is unused; endPromotion 1500 or lower gives used, and the wallet's existing
            // social drinks notifications are marked used first.
            int used = endPromotion > endFreeDrinksNotificationPromotion ? NOTIFICA_NON_USATA : NOTIFICA_USATA;

            if (used == NOTIFICA_USATA) {
                databaseManager.setSocialDrinksNotificationsAsUsed((int) walletId);
            }

            int read = NOTIFICA_NON_LETTA;

            // Promotion rows carry no title, amount, merchant, recharge id or merchant id, so
            // those are empty strings or 0L.
            FirebaseNotification firebaseNotification = new FirebaseNotification("", defaultMessage, type, 0L,
                    read, used, "", walletId, creationDate, 0L, 0L);

            boolean result = databaseManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
            Log.d(LOG_TAG, "insertNotification result: " + result);

            // Only a stored promotion that is still unused reaches the UI; used ones are saved
            // silently.
            if (result && used == NOTIFICA_NON_USATA) {
                Intent intent = new Intent("PROMOTION_NOTIFICATION_RECEIVED");
                intent.putExtra("defaultMessage", defaultMessage);
                sendBroadcast(intent);
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    // Case 1 e 2
    private void gestisciRicezioneBonus(RemoteMessage remoteMessage) {
        // Handles recharge and refund bonuses from the merchant, catching any failure at the end
        // of the method.
        Log.d(LOG_TAG, "gestisciRicezioneBonus()");
        Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
        Log.d(LOG_TAG, "remoteMessage.getSentTime() " + remoteMessage.getSentTime());

        try {
            String jsonData = new Gson().toJson(remoteMessage.getData());
            FirebaseBonusNotificationDTO firebaseBonusNotificationDTO = new Gson().fromJson(jsonData, FirebaseBonusNotificationDTO.class);
            String defaultMessage = firebaseBonusNotificationDTO.getDefaultMessage();
            String merchantMessage = firebaseBonusNotificationDTO.getMerchantMessage();
            // Example: default "Bonus" and merchant text "Thanks" give "\"Thanks\"\n\nBonus";
            // equal texts give "Bonus" alone. A null default message throws here and is caught
            // below.
            String message = defaultMessage.equals(merchantMessage) ? defaultMessage : "\"" + merchantMessage + "\"" + "\n\n" + defaultMessage;
            Wallet wallet = databaseManager.findWalletById(firebaseBonusNotificationDTO.getWalletId());
            // If the wallet is not in the local database, the merchant id is stored as 0.
            Long merchantId = wallet != null ? wallet.getMerchantId().longValue() : 0L;

            FirebaseNotification firebaseNotification = new FirebaseNotification("", message, firebaseBonusNotificationDTO.getType(),
                    firebaseBonusNotificationDTO.getAmount(), NOTIFICA_NON_LETTA, NOTIFICA_NON_USATA,
                    firebaseBonusNotificationDTO.getMerchant(), firebaseBonusNotificationDTO.getWalletId(),
                    String.valueOf(remoteMessage.getSentTime()), firebaseBonusNotificationDTO.getRechargeId(), merchantId);

            // Bonus and P2P rows use the insert-or-mark-used call, while promotion and info rows
            // use a different insert.
            boolean result = databaseManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
            Log.d(LOG_TAG, "insertNotification result: " + result);

            if (result) {
                Intent intent = new Intent("FRONT_END_BONUS_NOTIFICATION_RECEIVED");
                // The broadcast carries only the default message, not the merged text saved in the
                // row.
                intent.putExtra("defaultMessage", defaultMessage);
                sendBroadcast(intent);
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    // Case 3
    private void gestisciRicezioneP2P(RemoteMessage remoteMessage) {
        // Only the parsing step is inside a try; the builder and database calls below are not, so
        // their exceptions leave onMessageReceived.
        Log.d(LOG_TAG, "gestisciRicezioneP2P()");
        Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
        Log.d(LOG_TAG, "remoteMessage.getSentTime() " + remoteMessage.getSentTime());

        FirebaseP2PNotificationDTO firebaseP2PNotificationDTO;
        try {
            String jsonData = new Gson().toJson(remoteMessage.getData());
            firebaseP2PNotificationDTO = new Gson().fromJson(jsonData, FirebaseP2PNotificationDTO.class);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
            return;
        }
        String message = firebaseP2PNotificationDTO.getMessage();

        // The builder fills the row from the P2P DTO and the sent time.
        FirebaseNotification firebaseNotification = new FirebaseNotificationsBuilder()
                .setDefaultP2PNotificationFrom(firebaseP2PNotificationDTO, String.valueOf(remoteMessage.getSentTime()))
                .build();

        boolean result = databaseManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
        Log.d(LOG_TAG, "insertNotification result: " + result);

        if (result) {
            Intent intent = new Intent("P2P_NOTIFICATION_RECEIVED");
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    // Case 10
    private void gestisciMessaggioDiInfo(RemoteMessage remoteMessage) {
        // Info messages need the notification block for their title; without it the method returns
        // and nothing is stored.
        Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());

        try {
            Log.d(LOG_TAG, "remoteMessage.getSentTime() " + remoteMessage.getSentTime());
            String jsonData = new Gson().toJson(remoteMessage.getData());
            FirebaseInfoMessageDTO firebaseInfoMessageDTO = new Gson().fromJson(jsonData, FirebaseInfoMessageDTO.class);

            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (notification == null) {
                return;
            }

            String title = notification.getTitle();
            // A missing title is stored as an empty string.
            title = title == null ? "" : title;
            // Info rows are saved with the used flag already set and with wallet, amount, recharge
            // id and merchant id all 0.
            FirebaseNotification firebaseNotification = new FirebaseNotification(title, firebaseInfoMessageDTO.getMessage(),
                    firebaseInfoMessageDTO.getType(), 0L, NOTIFICA_NON_LETTA, NOTIFICA_USATA, firebaseInfoMessageDTO.getMerchant(),
                    0L, String.valueOf(remoteMessage.getSentTime()), 0L, 0L);

            boolean result = databaseManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
            Log.d(LOG_TAG, "insertNotification result: " + result);

            if (result) {
                Intent intent = new Intent("INFO_NOTIFICATION_RECEIVED");
                intent.putExtra("message", firebaseInfoMessageDTO.getMessage());
                sendBroadcast(intent);
            }

        } catch (Exception e) {
            // Failures go to printStackTrace instead of the service's log tag, so they do not show
            // up under LOG_TAG.
            e.printStackTrace();
        }
    }
}
