/*
 * Holds the IntentFilter of the five actions that FirebaseBroadcastReceiver switches on. An action
 * added here also needs a case there, or it arrives and is ignored.
 */
package it.garnotix.myapplication.firebase;

import android.content.IntentFilter;

/**
 * The actions that MyFirebaseMessagingService broadcasts after storing a push message.
 */
public class FirebaseUtil {

    /**
     * Only static use: no instances.
     */
    private FirebaseUtil() {
    }

    public static IntentFilter getFirebaseIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FRONT_END_BONUS_NOTIFICATION_RECEIVED");
        intentFilter.addAction("PROMOTION_NOTIFICATION_RECEIVED");
        intentFilter.addAction("P2P_NOTIFICATION_RECEIVED");
        intentFilter.addAction("INFO_NOTIFICATION_RECEIVED");
        intentFilter.addAction("UNKNOWN_NOTIFICATION_RECEIVED");
        return intentFilter;
    }
}
