/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService. There are no push servers
 * here: a run delivers a push by creating the app's service (e.g. Robolectric.buildService) and
 * handing it a RemoteMessage through onMessageReceived, or a new token through onNewToken. Both
 * callbacks do nothing here; the app's subclass overrides them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
