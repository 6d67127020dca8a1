/*
 * Routes each broadcast by its action to a protected callback. Bonus and promotion callbacks show
 * the "defaultMessage" extra, P2P and info callbacks show "message", and the unknown callback only
 * logs. A subclass overrides single callbacks and keeps the dispatch.
 */
package it.garnotix.myapplication.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.garnotix.myapplication.util.ToastManager;

/**
 * Receives the broadcasts of MyFirebaseMessagingService (filter: FirebaseUtil) and shows the text
 * of the message that has just been stored. Screens that need more extend it and call the
 * callbacks from their own onReceive.
 */
public class FirebaseBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "FirebaseBroadcastRec";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action is dropped. Any action other than these five matches no case
        // and does nothing.
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "FRONT_END_BONUS_NOTIFICATION_RECEIVED":
                bonusNotificationReceived(context, intent);
                break;
            case "PROMOTION_NOTIFICATION_RECEIVED":
                promotionNotificationReceived(context, intent);
                break;
            case "P2P_NOTIFICATION_RECEIVED":
                p2pNotificationReceived(context, intent);
                break;
            case "INFO_NOTIFICATION_RECEIVED":
                infoNotificationReceived(context, intent);
                break;
            case "UNKNOWN_NOTIFICATION_RECEIVED":
                unknownNotificationReceived(context);
                break;
        }
    }

    /**
     * Bonus and promotion both read "defaultMessage", not "message". An intent that lacks that key
     * shows nothing.
     */
    protected void bonusNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent.getStringExtra("defaultMessage"));
    }

    protected void promotionNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent.getStringExtra("defaultMessage"));
    }

    protected void p2pNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent.getStringExtra("message"));
    }

    protected void infoNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent.getStringExtra("message"));
    }

    protected void unknownNotificationReceived(Context context) {
        // il messaggio non e' stato salvato: non c'e' nulla da mostrare
        Log.d(LOG_TAG, "Ricevuta notifica di tipo sconosciuto");
    }

    /**
     * Null or empty text shows no toast, so a callback never shows a blank toast.
     */
    private void showMessage(Context context, String message) {
        if (message != null && !message.isEmpty()) {
            ToastManager.showCustomToast(message, context);
        }
    }
}
