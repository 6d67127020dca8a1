/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics, whose reports go to Google's
 * servers. There is nowhere to send them here: the collection switch is kept and logged.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String LOG_TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(LOG_TAG, "crash collection " + (collectionEnabled ? "enabled" : "disabled"));
    }
}
