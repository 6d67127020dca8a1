/*
 * Runs as a Worker that prepares the database singleton and its backup manager, posts a status
 * notification, and then queues on the main thread the creation of a SendTransactionsManager that
 * starts its next task. doWork reports success as soon as that work is queued, not when sending
 * finishes. Only a throwable raised before then makes the result a failure.
 */
package it.garnotix.myapplication.transactions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

import java.util.concurrent.Executor;

public class WorkManager extends Worker {
    private final Context context;
    /**
     * Assigned inside the Runnable on the main thread, while doWork itself runs on a background
     * thread.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    private static final String LOG_TAG = WorkManager.class.getName();
    private DBManager dbManager;

    public WorkManager(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        // Keeps the application context, not the one passed in, so the worker holds no
        // shorter-lived context.
        this.context = getApplicationContext();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            dbManager = DBManager.getInstance(getApplicationContext());
            // The backup manager is set up before any sending task can touch the database.
            dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(getApplicationContext()),
                    Util.getBackupFileName(getApplicationContext()));
            Log.d(LOG_TAG, "doWork Called");
            sendNotification(context);

            Executor mainExecutor = ContextCompat.getMainExecutor(getApplicationContext());

            // The Runnable runs later on the main thread. Exceptions thrown inside it are outside
            // this try and do not change the result.
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SendTransactionsFromForegroundTaskFields parametersToPass = new SendTransactionsFromForegroundTaskFields();
                    sendTransactionsManager = new SendTransactionsManager(getApplicationContext(), dbManager, parametersToPass);
                    sendTransactionsManager.executeNextTask();
                }
            });

            // Returned right after queuing, whatever the sending later produces.
            return Result.success();
        } catch (Throwable throwable) {
            Log.d(LOG_TAG, "Error Sending Notification" + throwable.getMessage());
            return Result.failure();
        }
    }

    static void sendNotification(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a channel must exist before posting to it. Creating it again with the same
        // id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(TransactionsUtil.getNotificationChannelId(context), name, importance);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(context, R.color.colorPrimary));
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);

        }
        // Reusing NOTIFICATION_ID and the shared channel id replaces any earlier notification from
        // this worker.
        notificationManager.notify(TransactionsUtil.NOTIFICATION_ID, new NotificationCompat.Builder(context, TransactionsUtil.getNotificationChannelId(context))
                .setSmallIcon(R.drawable.icon_notification_bar)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentText(TransactionsUtil.getNotificationReadableDescription(context))
                .setChannelId(TransactionsUtil.getNotificationChannelId(context))
                .build());
    }
}
