package it.garnotix.myapplication.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Network state: connectivity, and the Wi-Fi and mobile data switches with their listeners.
 */
public class NetworkUtils {

    /** getWifiStatus: Wi-Fi switched on. */
    public static final int WIFI_ENABLED = 11;
    /** getWifiStatus: Wi-Fi switched off (or no Wi-Fi). */
    public static final int WIFI_DISABLED = 10;
    /** getMobileDataStatus: mobile data switched on. */
    public static final int MOBILE_DATA_ENABLED = 1;
    /** getMobileDataStatus: mobile data switched off. */
    public static final int MOBILE_DATA_DISABLED = 0;

    public static int getWifiStatus(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled() ? WIFI_ENABLED : WIFI_DISABLED;
    }

    public static int getMobileDataStatus(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", MOBILE_DATA_DISABLED) == 1
                ? MOBILE_DATA_ENABLED : MOBILE_DATA_DISABLED;
    }

    public static IntentFilter getWifiIntentFilter() {
        return new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    /**
     * Tells whether the phone has a network connection now.
     */
    public static class InternetConnectivityMonitor {

        private final ConnectivityManager connectivityManager;

        public InternetConnectivityMonitor(Context context) {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        public boolean phoneIsConnectedToInternet() {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    /**
     * Registered with getWifiIntentFilter: calls wifiSwitchedOff when Wi-Fi is switched off.
     */
    public abstract static class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
                wifiSwitchedOff();
            }
        }

        public abstract void wifiSwitchedOff();
    }

    /**
     * Registered on the "mobile_data" setting: calls mobileDataSwitchedOff when it goes off.
     */
    public abstract static class MobileDataSettingsObserver extends ContentObserver {

        private final Context context;

        public MobileDataSettingsObserver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (getMobileDataStatus(context) != MOBILE_DATA_ENABLED) {
                mobileDataSwitchedOff();
            }
        }

        public abstract void mobileDataSwitchedOff();
    }
}
