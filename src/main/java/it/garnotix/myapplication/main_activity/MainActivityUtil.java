package it.garnotix.myapplication.main_activity;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One-time set-up of MainActivity's preferences.
 */
public class MainActivityUtil {

    private MainActivityUtil() {
    }

    /**
     * On the first run ever, stores a random id of this installation under PREF_UNIQUE_ID, which
     * the requests send as appInstanceId. Later runs keep it; a logout does not remove it.
     */
    public static void initAppInstanceId(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        if (sharedPreferences.getString("PREF_UNIQUE_ID", null) != null) return;
        editor.putString("PREF_UNIQUE_ID", UUID.randomUUID().toString());
        editor.apply();
    }
}
