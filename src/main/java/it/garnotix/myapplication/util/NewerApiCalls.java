/*
 * Static one-line wrappers that each forward to a single framework call and return its result
 * unchanged. They cover notification channels, blend-mode colour filters, the message and trace of
 * a RecoverableSecurityException, the flag-taking registerReceiver on three activities, and
 * startForegroundService. None of them checks Build.VERSION, so callers must reach them only on
 * systems that have these APIs.
 */
package it.garnotix.myapplication.util;

import android.app.NotificationChannel;
import android.app.RecoverableSecurityException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.braintree.BraintreeActivity;
import it.garnotix.myapplication.qrcode.QrCodeActivity;
import it.garnotix.myapplication.registration.RegisterActivityStep5;

// Outlined calls to APIs newer than the minimum SDK
public final class NewerApiCalls {
    /**
     * Building the channel object does not register it. It still has to be passed to
     * NotificationManager.createNotificationChannel before notifications can use it.
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static BlendModeColorFilter createBlendModeColorFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }

    public static String getExceptionMessage(RecoverableSecurityException e) {
        return e.getMessage();
    }

    public static void printExceptionStackTrace(RecoverableSecurityException e) {
        e.printStackTrace();
    }

    /**
     * Passes flags straight to the three-argument registerReceiver. The three register wrappers
     * differ only in the activity type they accept.
     */
    public static Intent registerRegisterStep5Receiver(RegisterActivityStep5 context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerQrCodeReceiver(QrCodeActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static ComponentName startForegroundService(MainActivity context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static Intent registerBraintreeReceiver(BraintreeActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * Both bodies are empty, so calling either has no effect.
     */
    public static void noOp() {}
    public static void noOpSecond() {}
}
