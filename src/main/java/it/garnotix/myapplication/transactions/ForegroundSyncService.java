package it.garnotix.myapplication.transactions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

/**
 * Below Android 12, sends the unsent transactions once the app leaves the foreground (from 12 on
 * the WorkManager worker does it). It runs in the foreground with the sync notification until
 * MainActivity stops it at the next start.
 */
public class ForegroundSyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(TransactionsUtil.NOTIFICATION_ID, buildNotification());

        DBManager dbManager = DBManager.getInstance(getApplicationContext());
        dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(getApplicationContext()),
                Util.getBackupFileName(getApplicationContext()));
        new SendTransactionsManager(getApplicationContext(), dbManager, new SendTransactionsFromForegroundTaskFields()).executeNextTask();
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        String channelId = TransactionsUtil.getNotificationChannelId(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_notification_bar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(TransactionsUtil.getNotificationReadableDescription(this))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
