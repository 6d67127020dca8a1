package it.garnotix.myapplication.firebase;

import android.os.Bundle;

import it.garnotix.myapplication.dto.FirebaseP2PNotificationDTO;
import it.garnotix.myapplication.util.Constants;
import it.garnotix.self_db.model.FirebaseNotification;

/**
 * Builds the FirebaseNotification to store for a push message, either from its data (the DTO the
 * service parsed) or from the extras of the launch intent when the user taps a push shown by the
 * system (LoginActivity). The extras hold the same data keys as the message, plus its sent time
 * under "google.sent_time". A missing or non-numeric value throws.
 */
public class FirebaseNotificationsBuilder {

    private static final int NOTIFICA_NON_LETTA = 0;
    private static final int NOTIFICA_NON_USATA = 0;
    private static final int NOTIFICA_USATA = 1;

    private String title = "";
    private String message;
    private int type;
    private Long amount = 0L;
    private int read = NOTIFICA_NON_LETTA;
    private int used = NOTIFICA_NON_USATA;
    private String merchantName = "";
    private Long walletId = 0L;
    private String timestamp;
    private Long rechargeId = 0L;
    private Long merchantId = 0L;

    public FirebaseNotificationsBuilder() {
    }

    // Tipo 1 e 2: il messaggio del gestore, se diverso, precede quello di default
    public FirebaseNotificationsBuilder setDefaultBonusNotificationFrom(Bundle bundle) {
        String defaultMessage = bundle.getString("defaultMessage");
        String merchantMessage = bundle.getString("merchantMessage");
        message = defaultMessage.equals(merchantMessage) ? defaultMessage : "\"" + merchantMessage + "\"" + "\n\n" + defaultMessage;
        type = Integer.parseInt(bundle.getString("type"));
        amount = Long.valueOf(bundle.getString("amount"));
        merchantName = bundle.getString("merchant");
        walletId = Long.valueOf(bundle.getString("walletId"));
        rechargeId = Long.valueOf(bundle.getString("rechargeId"));
        timestamp = sentTimeOf(bundle);
        return this;
    }

    // Tipo 3
    public FirebaseNotificationsBuilder setDefaultP2PNotificationFrom(Bundle bundle) {
        message = bundle.getString("message");
        type = Constants.FIREBASE_TYPE_RICARICA_P2P;
        amount = Long.valueOf(bundle.getString("amount"));
        merchantName = bundle.getString("merchant");
        rechargeId = Long.valueOf(bundle.getString("rechargeId"));
        merchantId = Long.valueOf(bundle.getString("merchantId"));
        timestamp = sentTimeOf(bundle);
        return this;
    }

    // Tipo 3: la ricarica P2P non e' ancora legata a un wallet, lo sceglie chi la riscatta
    public FirebaseNotificationsBuilder setDefaultP2PNotificationFrom(FirebaseP2PNotificationDTO dto, String sentTime) {
        message = dto.getMessage();
        type = Constants.FIREBASE_TYPE_RICARICA_P2P;
        amount = dto.getAmount();
        merchantName = dto.getMerchant();
        rechargeId = dto.getRechargeId();
        merchantId = dto.getMerchantId();
        timestamp = sentTime;
        return this;
    }

    // Tipo 4, 5 e 6: senza le preferenze la scadenza non si confronta, la notifica resta da usare
    public FirebaseNotificationsBuilder setDefaultPromotionNotificationFrom(Bundle bundle, int type) {
        message = bundle.getString("message");
        this.type = type;
        walletId = Long.valueOf(bundle.getString("walletId"));
        timestamp = sentTimeOf(bundle);
        return this;
    }

    // Tipo 10: il titolo sta nella parte notification, che non arriva negli extra
    public FirebaseNotificationsBuilder setDefaultInfoNotificationFrom(Bundle bundle) {
        message = bundle.getString("message");
        type = Integer.parseInt(bundle.getString("type"));
        merchantName = bundle.getString("merchant");
        used = NOTIFICA_USATA;
        timestamp = sentTimeOf(bundle);
        return this;
    }

    public FirebaseNotification build() {
        return new FirebaseNotification(title, message, type, amount, read, used, merchantName, walletId, timestamp, rechargeId, merchantId);
    }

    // The list parses the timestamp as a number of milliseconds.
    private static String sentTimeOf(Bundle bundle) {
        Object sentTime = bundle.get("google.sent_time");
        if (sentTime == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return String.valueOf(Long.parseLong(String.valueOf(sentTime)));
    }
}
