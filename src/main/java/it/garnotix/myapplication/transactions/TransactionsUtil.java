/*
 * Reconciles a server list of recharges for one wallet with the local database, saving or updating
 * notification records, recording temporary transactions for used recharges and, when asked,
 * showing dialogs on an activity. manageRechargeResponseList is the entry point: it finds the
 * wallet, then sends each used recharge to manageUsedResponse, the tapped unused one to
 * showDialogForUnusedTappedNotification, and other unused ones without a stored notification to
 * saveUnknownNotification. After the loop, a tapped notification whose recharge id is missing from
 * the response goes to manageBonusAlreadyRedeemed. The synchronized static methods share the class
 * lock, so two runs of the entry point never overlap. The channel id and description used by the
 * background worker's notification also come from here.
 */
package it.garnotix.myapplication.transactions;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class TransactionsUtil {
    /**
     * Fixed id for the worker's notification, so each new post replaces the previous one instead
     * of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String LOG_TAG = "TransactionsUtil";

    static String getNotificationChannelId(Context context ){
        // Built from the localized app name; creating the channel and building the notification
        // must use this same value, as the worker does.
        return context.getString(R.string.app_name) + "BackgroundTransactions";
    }

    static String getNotificationReadableDescription(Context context ){
        return context.getString(R.string.send_transactions);
    }

    /**
     * A rechargeId of 0 means no notification was tapped. For example, with rechargeId 5 and a
     * response listing unused ids 3 and 5, id 5 shows the pending dialog and id 3 is saved if it
     * has no stored notification. If the response listed only 3 and a notification for 5 were
     * stored, 5 would be handled as already redeemed.
     */
    public static synchronized void manageRechargeResponseList(Context context, DBManager dbManager, TransactionsResponseWithRechargeListDTO transactionsResponse, long rechargeId, boolean shouldDisplayInUI) {
        // The response's account number is the wallet key. If it is not found, nothing is stored
        // and, at most, a toast is shown.
        Wallet wallet = dbManager.findWalletById(transactionsResponse.getWalletInfo().getAccountNumber());

        if (wallet == null) {
            Log.i(LOG_TAG, "Error: wallet not found on manageRechargeResponseList");
            // The toast needs both an activity context and the UI flag. Otherwise the failure is
            // only logged.
            if (context instanceof AppCompatActivity && shouldDisplayInUI)
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, (AppCompatActivity) context);
            return;
        }

        List<RechargeResponse> rechargeResponseList = transactionsResponse.getRechargeResponseList();
        Set<Long> rechargeIdSet = new HashSet<>();

        // Looked up before the loop, so the final check sees the record as it was before any
        // insert or update made by the loop.
        FirebaseNotification tappedNotificationIfAny = rechargeId != 0
                ? dbManager.findNotificationByRechargeId(rechargeId)
                : null;

        for (RechargeResponse r : rechargeResponseList) {
            // add it anyway
            Long currentLoopRechargeId = r.getRechargeId();
            // Every id is added, used or not, so the final check fires only when the tapped id is
            // absent from the response.
            rechargeIdSet.add(currentLoopRechargeId);
            if (r.isUsed()) {
                manageUsedResponse(context, dbManager, transactionsResponse, r, currentLoopRechargeId, wallet, shouldDisplayInUI);
            }
            // recharge hasn't already been used on the device
            else {
                // tapped notification recharge and not already redeemed on this or other device
                if (Objects.equals(rechargeId, currentLoopRechargeId)) {
                    // For the tapped unused recharge nothing is saved; only the pending dialog is
                    // shown.
                    if (context instanceof ActivityWithDialogs && shouldDisplayInUI) {
                        String formattedAmount = Util.formatToStringAmount(r.getAmount(), wallet.getDecimalPlaces(), wallet.getCurrency());
                        int type = r.getType();
                        showDialogForUnusedTappedNotification((ActivityWithDialogs) context, formattedAmount, type);
                    }
                }
                // other recharges not used and not tapped
                else {
                    // notification not already displayed in notifications page
                    FirebaseNotification notificationIfPresent = dbManager.findNotificationByRechargeId(currentLoopRechargeId);
                    // Skipping ids that already have a stored notification keeps repeated runs
                    // from adding duplicate entries.
                    if (notificationIfPresent == null) {
                        saveUnknownNotification(context, dbManager, r, currentLoopRechargeId, wallet);
                    }
                }
            }
        }

        // the notification tapped is already redeemed
        if (tappedNotificationIfAny != null && !rechargeIdSet.contains(rechargeId ) ) {
            // The tapped notification exists locally but the server no longer lists its recharge,
            // so it is treated as redeemed elsewhere.
            manageBonusAlreadyRedeemed(context, dbManager, tappedNotificationIfAny, shouldDisplayInUI);
        }
    }

    /**
     * Only types 1, 2 and 4 have any effect. Types 1 and 2 first store a notification (both flag
     * arguments set to 1) and stop if that fails. Type 4 skips that step. All three then show a
     * dialog and insert a temporary transaction.
     */
    private static synchronized void manageUsedResponse(Context context, DBManager dbManager, TransactionsResponseWithRechargeListDTO transactionsResponse, RechargeResponse r, Long currentLoopRechargeId, Wallet wallet, boolean shouldDisplayInUI) {
        int type = r.getType();
        String notificationTitle = "";
        String firebaseMessageId = "";
        // Every path that reaches its use has set it in the switch.
        int selfBlueTransactionType = 0;
        // formatted amount
        String formattedAmount = Util.formatToStringAmount(r.getAmount(), wallet.getDecimalPlaces(), wallet.getCurrency());

        switch (type) {
            case 1:
                notificationTitle = context.getString(R.string.recharge_received, formattedAmount);
                selfBlueTransactionType = SelfBlueTransactionType.RICARICA_DA_GESTORE.getValue();
                break;
            case 2:
                notificationTitle = context.getString(R.string.refund_received, formattedAmount);
                selfBlueTransactionType = SelfBlueTransactionType.RIMBORSO_DA_GESTORE.getValue();
                break;
            case 4:
                notificationTitle = context.getString(R.string.points_threshold_reached, wallet.getName(), formattedAmount);
                selfBlueTransactionType = SelfBlueTransactionType.RICARICA_OMAGGIO.getValue();
                break;
            default:
                // Unknown types leave no trace: no dialog, no notification and no transaction.
                return;
        }

        // only for recharge and refund: stop if the notification could not be saved as used
        FirebaseNotification firebaseNotification;

        WalletInfo walletInfo = transactionsResponse.getWalletInfo();
        long now = System.currentTimeMillis();

        // The account number and merchant id come from the response's wallet info, not from the
        // local wallet.
        if (type == 1 || type == 2) {
            firebaseNotification = new FirebaseNotification(firebaseMessageId, notificationTitle, type, Long.valueOf(r.getAmount()), 1, 1,
                    wallet.getName(), (long) walletInfo.getAccountNumber(), String.valueOf(now),
                    currentLoopRechargeId, (long) walletInfo.getMerchantId());

            // A false result stops here, before the dialog and the temporary transaction.
            if (!dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification))
                return;
        }

        // alert dialog before doing anything else
        if (context instanceof ActivityWithDialogs && shouldDisplayInUI) {
            ((ActivityWithDialogs) context).showAlertDialog(notificationTitle, context.getString(android.R.string.ok), null);
        }

        // Uses the same timestamp as the notification above, and the response's balance and device
        // packet.
        Transazione transazione = new Transazione(-1, walletInfo.getAccountNumber(), selfBlueTransactionType, 0,
                now,
                walletInfo.getMerchantId(),
                0,
                r.getAmount(),
                0,
                walletInfo.getLocationCode()
                , 0,
                walletInfo.getBalance(),
                "", transactionsResponse.getDevicePacketV2(), 0);

        // This runs after the dialog request, which only queues the dialog, so the insert is not
        // held up by it.
        dbManager.insertTempTransaction(transazione);
    }

    /**
     * Only types 1 and 2 have a pending message; any other type shows nothing.
     */
    private static synchronized void showDialogForUnusedTappedNotification(ActivityWithDialogs context, String formattedAmount, int type) {
        String message;

        switch (type) {
            case 1:
                message = context.getString(R.string.recharge_pending_prefix, formattedAmount);
                break;
            case 2:
                message = context.getString(R.string.refund_pending_prefix, formattedAmount);
                break;
            default:
                return;
        }

        context.showAlertDialog(message, context.getString(android.R.string.ok), null);
    }

    /**
     * Unlike the used path, this stores both flag arguments as 0 and takes the wallet id and
     * merchant from the local wallet.
     */
    public static void saveUnknownNotification(Context context, DBManager dbManager, RechargeResponse rechargeResponse, Long currentLoopRechargeId, Wallet wallet) {
        String message;
        String formattedAmount = Util.formatToStringAmount(rechargeResponse.getAmount(), wallet.getDecimalPlaces(), wallet.getCurrency());
        int type = rechargeResponse.getType();
        long now = System.currentTimeMillis();

        switch (type) {
            case 1:
                message = context.getString(R.string.recharge_pending_prefix, formattedAmount);
                break;
            case 2:
                message = context.getString(R.string.refund_pending_prefix, formattedAmount);
                break;
            case 3:
                message = context.getString(R.string.p2p_pending, formattedAmount, rechargeResponse.getEmailSender());
                Long propertyCreationDate = rechargeResponse.getCreationDate();

                // For type 3 the server's creation date replaces the current time. If it is null,
                // the time taken at method start stays.
                if (propertyCreationDate != null) {
                    now = propertyCreationDate;
                }

                break;
            case 4:
                // Type 4 shows its dialog whenever the context supports dialogs, since this method
                // has no UI flag. It saves no record.
                if (context instanceof ActivityWithDialogs) {
                    String bonusReachedCheckProfile = context.getString(R.string.loyalty_points_threshold_reached);
                    ((ActivityWithDialogs) context).showAlertDialog(bonusReachedCheckProfile, context.getString(android.R.string.ok), null);
                }
                return;
            default:
                return;
        }


        FirebaseNotification notification = new FirebaseNotification("", message, type,
                Long.valueOf(rechargeResponse.getAmount()), 0, 0, wallet.getName(), Long.valueOf(wallet.getId()), String.valueOf(now),
                currentLoopRechargeId, wallet.getMerchantId());

        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(notification);
    }

    /**
     * Marks the tapped notification's recharge as used by storing a copy of it. Types other than 1
     * and 2 keep an empty text but are still saved, and the dialog is still requested.
     */
    public static synchronized void manageBonusAlreadyRedeemed(Context context, DBManager dbManager, FirebaseNotification fcmNotification, boolean shouldDisplayInUI) {
        // if it has already been redeemed on this or other device, show dialog
        int type = fcmNotification.getType();
        String textToDisplay = "";

        switch (type) {
            case 1:
                textToDisplay = context.getString(R.string.firebase_recharge_used);
                break;
            case 2:
                textToDisplay = context.getString(R.string.firebase_refund_used);
                break;
            default:
                break;
        }


        // Copies the stored notification's amount, merchant, wallet and ids, with a fresh
        // timestamp and flag arguments 0 and 1.
        FirebaseNotification firebaseNotificationMatchedToBeSaved = new FirebaseNotification(
                "",
                textToDisplay,
                type,
                fcmNotification.getAmount(),
                0,
                1,
                fcmNotification.getMerchantName(),
                fcmNotification.getWalletId(),
                String.valueOf(System.currentTimeMillis()),
                fcmNotification.getRechargeId(),
                fcmNotification.getMerchantId()
        );

        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotificationMatchedToBeSaved);

        if (context instanceof ActivityWithDialogs && shouldDisplayInUI) {
            ((ActivityWithDialogs) context).showAlertDialog(textToDisplay, context.getString(android.R.string.ok), null);
        }
    }
}
