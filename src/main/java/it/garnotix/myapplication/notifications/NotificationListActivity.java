package it.garnotix.myapplication.notifications;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.p2p_send.P2PErrorType;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.util.Constants;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen that lists the stored notifications and lets the user act on those not yet used. It also
 * redeems P2P recharges through the server and receives the results through the P2PBonusRedeemer
 * callbacks below.
 */
public class NotificationListActivity extends ActivityWithDialogs implements P2PBonusRedeemer {

    private static final String LOG_TAG = "NotifListActivity";

    private Handler uiHandler;
    private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();

    private DBManager dbManager;
    private String accessToken;

    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    private ConstraintLayout noNotificationsContainer;
    private AppCompatTextView noNotificationsDisclaimer;
    private BroadcastReceiver firebaseBroadcastReceiver;

    private Long rechargeId;

    public NotificationListActivity() {
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        // ottengo l'istanza del DBManager
        dbManager = DBManager.getInstance(this);

        // Recupero l'access token memorizzato
        SharedPreferences sp = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(sp);

        // Registro il broadcast receiver che aggiorna la lista quando arriva una notifica
        firebaseBroadcastReceiver = new NotificationListFirebaseBR();
        // From API 33 the receiver is registered with an explicit export flag. onDestroy passes
        // the same flag when unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Util.safelyRegisterBroadcastReceiverOverTiramisu(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter(), Context.RECEIVER_EXPORTED);
        else
            Util.safelyRegisterBroadcastReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter());

        noNotificationsContainer = findViewById(R.id.no_notifications_container);
        noNotificationsDisclaimer = findViewById(R.id.no_notifications_disclaimer);
        // This must run after the two empty-state views are looked up: the adapter constructor
        // hides them when there is at least one notification.
        updateRecyclerView();

        // inizializzo l'internet connectivity monitor
        this.internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        // implementazione del footer di navigazione
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_notifications); // riportasi graficamente l'activity attuale nella bottom navigation view
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home -> startActivity(new Intent(this, MainActivity.class));
                case R.id.bottom_navigation_view_wallets -> makeActionDependingOnNumberOfActiveWallets();
                case R.id.bottom_navigation_view_gifts -> makeActionDependingOnNumberOfActiveWalletsForGifts();
                case R.id.bottom_navigation_view_menu -> {
                    Intent intent = new Intent(this, SidebarActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                }
            }
            // Returning false leaves the selected item unchanged, so Notifications stays
            // highlighted while another screen opens.
            return false;
        });
    }

    @Override
    protected void onDestroy() {

        // deregistro il broadcast receiver che aggiorna la lista quando arriva una notifica
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, firebaseBroadcastReceiver, Context.RECEIVER_EXPORTED);
        else
            Util.safelyUnregisterBroadcastReceiver(this, firebaseBroadcastReceiver);

        // The receiver is unregistered first, so a late broadcast cannot rebuild the list against
        // a closed DB.
        dbManager.closeDB(this);
        multipleProgressDialogManager.destroyTransactionsProgressDialog();
        super.onDestroy();
    }

    //region Metodi di aggiornamento UI

    private void updateRecyclerView(){
        // The whole list is reloaded from the DB and a new adapter replaces the old one on every
        // call. Any row state changed during binding only shows after the next call.
        List<FirebaseNotification> firebaseNotificationList = dbManager.findAllNotifications();

        RecyclerView view = findViewById(R.id.notification_list);
        if(view == null){
            return;
        }

        // ottengo i wallet da passare all'adapter della RecyclerView
        List<Wallet> allWallets = dbManager.getAllWallets();

        NotificationListActivityRecyclerViewAdapter adapter = new NotificationListActivityRecyclerViewAdapter(firebaseNotificationList, allWallets);
        view.setAdapter(adapter);
        view.setLayoutManager(new LinearLayoutManager(this));
    }

    //endregion

    //region Metodi che inoltrano la notifica tramite broadcast
    private void syncFromNotifications(FirebaseNotification firebaseNotification){

        Long walletId = firebaseNotification.getWalletId();
        Long rechargeId = firebaseNotification.getRechargeId();

        // Passing a Long object selects putExtra(String, Serializable), so a null wallet or
        // recharge id is stored as null rather than unboxed.
        Intent intent = new Intent("SYNC_NOTIFICATION");
        intent.putExtra("accountId", walletId);
        intent.putExtra("TAPPED_NOTIFICATION_RECHARGE_ID", rechargeId);
        // The screen closes right after the broadcast; the sync itself is left to whoever receives
        // this action.
        sendBroadcast(intent);

        // termino questa activity
        finish();
    }

    private void syncFromFreeDrinksNotification(FirebaseNotification firebaseNotification){
        Long walletId = firebaseNotification.getWalletId();

        Intent intent = new Intent("SYNC_PROMOTION_NOTIFICATION");
        intent.putExtra("accountId", walletId);
        sendBroadcast(intent);

        // termino questa activity
        finish();
    }

    //endregion

    //region Logica e metodi per le fasi successive al riscatto di un bonus tramite notifica

    // metodo utile per quando il riscatto del bonus notificato non va a buon fine
    private void updateViewAndSetNotificationCompletedWithError(String errMessage, P2PDTO dto){
        // ricarico la notifica da aggiornare
        FirebaseNotification firebaseNotificationToUpdate = dbManager.findNotificationByRechargeId(dto.getId());
        if (firebaseNotificationToUpdate == null) {
            Log.e(LOG_TAG, "Error: ricarica utilizzata ma non nel DB");
            return;
        }

        // The error text replaces the message, so the row itself shows why the redeem failed. With
        // used set to 1 the row loses its tap action and arrow.
        firebaseNotificationToUpdate.setMerchantMessage(errMessage);
        firebaseNotificationToUpdate.setRead(0);
        firebaseNotificationToUpdate.setUsed(1);
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotificationToUpdate);

        updateRecyclerView();
    }

    // apre il riepilogo del wallet, oppure fa scegliere tra due wallet
    private void makeActionDependingOnNumberOfActiveWallets() {
        final List<Wallet> allWallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Only 0, 1 or 2 wallets are handled. With more than two, no branch matches and nothing
        // happens.
        switch (allWallets.size()) {
            case 0 -> showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
            case 1 -> WalletChoiceUtil.goToSummaryActivity(this, allWallets.get(0).getId());
            // Each wallet tile opens that wallet's summary and closes this screen.
            case 2 -> {
                final View layout = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(layout);
                alertDialog.show();

                final ConstraintLayout layoutWallet1 = layout.findViewById(R.id.layoutWallet1);
                final ConstraintLayout layoutWallet2 = layout.findViewById(R.id.layoutWallet2);
                final AppCompatTextView wallet1Merchant = layout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                final AppCompatTextView wallet1Credit = layout.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                final AppCompatTextView wallet2Merchant = layout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                final AppCompatTextView wallet2Credit = layout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet w1 = allWallets.get(0);
                wallet1Merchant.setText(w1.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, Util.formatToStringAmount(w1.getBalance(), w1.getDecimalPlaces(), w1.getCurrency(), w1.getScaleFactor()));

                Wallet w2 = allWallets.get(1);
                wallet2Merchant.setText(w2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, Util.formatToStringAmount(w2.getBalance(), w2.getDecimalPlaces(), w2.getCurrency(), w2.getScaleFactor()));

                layoutWallet1.setOnClickListener(new NotificationListActivity.ChosenWalletListener(w1.getId()));
                layoutWallet2.setOnClickListener(new NotificationListActivity.ChosenWalletListener(w2.getId()));
            }
        }
    }

    // apre la sezione regali del wallet, oppure fa scegliere tra due wallet
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        final List<Wallet> allWallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        switch (allWallets.size()) {
            case 0 -> showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
            case 1 -> WalletChoiceUtil.goToGiftActivity(this, allWallets.get(0).getId());
            // Same choice as makeActionDependingOnNumberOfActiveWallets, but each tile leads to
            // the gift screen.
            case 2 -> {
                final View layout = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(layout);
                alertDialog.show();

                final ConstraintLayout layoutWallet1 = layout.findViewById(R.id.layoutWallet1);
                final ConstraintLayout layoutWallet2 = layout.findViewById(R.id.layoutWallet2);
                final AppCompatTextView wallet1Merchant = layout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                final AppCompatTextView wallet1Credit = layout.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                final AppCompatTextView wallet2Merchant = layout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                final AppCompatTextView wallet2Credit = layout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet w1 = allWallets.get(0);
                wallet1Merchant.setText(w1.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, Util.formatToStringAmount(w1.getBalance(), w1.getDecimalPlaces(), w1.getCurrency(), w1.getScaleFactor()));

                Wallet w2 = allWallets.get(1);
                wallet2Merchant.setText(w2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, Util.formatToStringAmount(w2.getBalance(), w2.getDecimalPlaces(), w2.getCurrency(), w2.getScaleFactor()));

                layoutWallet1.setOnClickListener(new NotificationListActivity.ChosenWalletForGiftsListener(w1.getId()));
                layoutWallet2.setOnClickListener(new NotificationListActivity.ChosenWalletForGiftsListener(w2.getId()));
            }
        }
    }

    private void p2PRedeemTask(String accessToken, String walletId, String rechargeId) {
        // a queue for this request alone, stopped once it has answered
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());

        // For example, walletId "12" and rechargeId "345" give a path ending in
        // /receive/12/recharge/345.
        String url = String.format("https://vending.example/wallet/v3/accounts/p2p/receive/%1$s/recharge/%2$s", walletId, rechargeId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    // The progress dialog is hidden before parsing, so it goes away on every
                    // successful HTTP response.
                    hideProgressDialog();
                    // The JSONObject is turned back into JSON text so Gson can map it onto P2PDTO.
                    // A null result ends the handling silently.
                    P2PDTO dto = new Gson().fromJson(String.valueOf(response), P2PDTO.class);
                    if (dto != null) {
                        String status = dto.getStatus();

                        // salvataggio dei risultati
                        if (status == null || status.equals(P2PErrorType.OK.getCode())) {
                            // task completato
                            String notifyMessage = saveResults(dto);
                            // If saveResults returns null, the list is not refreshed and no dialog
                            // is shown, even though some DB writes may already have happened.
                            if (notifyMessage != null)
                                P2PRedeemTaskCompletedWithResult(notifyMessage);
                        } else {
                            // il server ha restituito un errore applicativo
                            dto.setId(Long.valueOf(rechargeId)); // inserisco anche l'id ricarica
                            P2PRedeemTaskFailedWithError(dto);
                        }
                    }
                }, error -> {
            // A networkResponse means the server answered with an HTTP status. Without one the
            // request never got a reply, for example on a timeout.
            if (error.networkResponse != null) {
                P2PRedeemTaskFailedWithHttpStatusCode(error.networkResponse.statusCode);
            } else {
                P2PRedeemTaskFailedWithException(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + accessToken);
                // Sends the bare ISO 639 language code of the default locale, such as "it" for
                // Italian.
                String currentLang = Locale.getDefault().getLanguage();
                params.put("Accept-Language", currentLang);
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt waits up to 40000 ms, that is 40 s.
                return 40000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 40000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // no retries: hand the error to the error listener
                throw error;
            }
        });

        queue.add(jsonObjectRequest);
    }

    // overridden methods dall'interfaccia P2PBonusRedeemer

    @Override
    public void redeemP2PBonusFor(String walletId, String rechargeId) {
        Log.i(LOG_TAG, "walletId: " + walletId + "rechargeId: " + rechargeId);
        // mostro la progress dialog
        showProgressDialog(getString(R.string.getBToken));

        // The token used is the one read in onCreate. A token stored later is only picked up when
        // the activity is created again.
        p2PRedeemTask(accessToken, walletId, rechargeId);
    }

    /*
    In questi casi viene mostrato un toast di errore e non si provvede a cambiare nessun dato nel DB
    */
    @Override
    public void P2PRedeemTaskFailedWithException(Exception exception) {
        hideProgressDialog();
        Log.e(LOG_TAG, "Errore: P2PRedeemTask fallito con eccezione: " + exception.getMessage());
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
    }

    @Override
    public void P2PRedeemTaskFailedWithHttpStatusCode(int statusCode) {
        Log.d(LOG_TAG, "P2PRedeemTask fallito con http status code" + statusCode);
        hideProgressDialog();
        // For 409, 400 and 401 the Util helpers take over completely, and no toast is shown here.
        switch (statusCode) {
            case 409:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                return;
            case 401:
            case 400:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                return;
            case 500:
                ToastManager.showCustomToast(getString(R.string.internalServerError), this);
                break;
            default:
                ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                break;
        }
    }

    /*
    Per alcuni errori noti va aggiornato lo stato della notifica col messaggio d'errore;
    in ogni caso viene mostrato un toast all'utente.
     */
    @Override
    public void P2PRedeemTaskFailedWithError(P2PDTO dto) {

        hideProgressDialog();

        // Ricavo il tipo di errore per scegliere il messaggio del Toast
        P2PErrorType errorCode;
        try {
            errorCode = P2PErrorType.valueOf(dto.getStatus());
        } catch (IllegalArgumentException e) {
            // a status this app does not know keeps the generic text below, as OK does
            errorCode = P2PErrorType.OK;
        }
        // Print of the error message
        String errMessage = getString(R.string.p2p_receive_failed_prefix);
        // Error types not listed here keep only the generic prefix as the toast text and leave the
        // notification untouched.
        switch (errorCode) {
            case RECEIVER_NOT_FOUND:
            case WALLET_NOT_FOUND: {
                String base = getString(R.string.p2p_wallet_not_found_suffix);
                errMessage = String.format(errMessage + ":\n%1$s", base);
                // in questo caso devo provvedere ad aggiornare lo stato della notifica (used, read) e mostrare all'utente la ragione per cui non è riuscito a riscattare la ricarica
                updateViewAndSetNotificationCompletedWithError(errMessage, dto);
                break;
            }
            case RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT: {
                String base = getString(R.string.p2p_wallet_not_found_on_this_merchant_suffix);
                errMessage = String.format(errMessage + ":\n%1$s", base);
                // in questo caso devo provvedere ad aggiornare lo stato della notifica (used, read) e mostrare all'utente la ragione per cui non è riuscito a riscattare la ricarica
                updateViewAndSetNotificationCompletedWithError(errMessage, dto);
                break;
            }
            // Only a toast is shown here: the notification stays unused, so the redeem can be
            // tried again.
            case RECEIVER_WALLET_CANNOT_BE_RECHARGED: {
                errMessage = getString(R.string.recharge_exceeds_limit);
                break;
            }
            case PENDING_RECHARGE_NOT_FOUND:
                errMessage = getString(R.string.firebase_recharge_used);
                updateViewAndSetNotificationCompletedWithError(errMessage, dto);
                break;
        }
        ToastManager.showCustomToast(errMessage, this);
    }

    @Override
    public void P2PRedeemTaskCompletedWithResult(String message) {

        hideProgressDialog();

        // aggiornare tutta la UI della lista delle notifiche
        updateRecyclerView();

        if (message != null) {
            showAlertDialog(message, getString(android.R.string.ok), null);
        }
    }

    /**
     * Aggiorna il wallet, salva la transazione temporanea e la notifica del P2P riscattato.
     *
     * @param p2P: risposta del server al riscatto
     * @return il messaggio da mostrare, oppure null se il wallet non è nel DB
     */
    @Nullable
    private String saveResults(P2PDTO p2P) {

        // Without a DB nothing is saved and the caller shows no result.
        if (dbManager == null) {
            return null;
        }

        // Dati dell'account
        String devicePacketV1 = p2P.getDevicePacketV1();
        String devicePacketV2 = p2P.getDevicePacketV2();

        WalletInfo walletInfo = p2P.getWalletInfo();
        // The account number is narrowed to int for refreshWallet and Transazione, so it must fit
        // in an int.
        long accountNumber = walletInfo.getAccountNumber();
        int credit = walletInfo.getBalance();

        // aggiornamento del wallet
        dbManager.refreshWallet((int) accountNumber, devicePacketV1, devicePacketV2, credit, 0);

        // read date of operation
        Long ts = p2P.getCreationDate();
        // The server's creation date is preferred; if it is missing, the device time in
        // milliseconds is used. The same value becomes the notification timestamp that the list
        // parses with Long.parseLong.
        if (ts == null) ts = System.currentTimeMillis();

        // e creo una transazione "fake" con i dati provenienti dal server
        Transazione t = new Transazione(-1,
                (int) accountNumber,
                SelfBlueTransactionType.RICEZIONE_CREDITO_P2P.getValue(),
                0,
                ts,
                walletInfo.getMerchantId(),
                0,
                p2P.getAmount(),
                0L,
                walletInfo.getLocationCode(),
                0,
                credit,
                "",
                devicePacketV2,
                0L);

        // salvo la transazione associata a questo accredito derivante dal riscatto del P2P
        long transazioneTmpId = dbManager.insertTempTransaction(t);

        // The complementary record links the recharge id to the temporary transaction. It is
        // written only when the insert gave back a real row id, since -1 marks a failed insert.
        if (transazioneTmpId != -1) {
            P2PBonusComplementaryRecord notified = new P2PBonusComplementaryRecord(p2P.getId(), transazioneTmpId, p2P.getSenderEmail());
            dbManager.insertP2PBonusComplementaryRecord(notified);
        }

        // Ottengo il wallet in cui abbiamo riscattato la notifica (il cui balance è stato appena aggiornato) al fine di calcolare la stringa da stampare a schermo
        Wallet w = dbManager.findWalletById(accountNumber);
        if (w == null) {
            return null;
        }

        rechargeId = p2P.getId();
        Long amount = p2P.getAmount();
        String formatAmount = Util.formatToStringAmount(amount.intValue(), w.getDecimalPlaces(), w.getCurrency());
        String message = String.format(getString(R.string.recharge_received), formatAmount);

        int read = 0;
        int used = 1;
        // Type 3 is the type the adapter routes to P2PClickListener. used=1 removes any further
        // tap action. read=0 makes the first binding paint the row in the primary colour and then
        // mark it read.
        FirebaseNotification notification = new FirebaseNotification("", message, Constants.FIREBASE_TYPE_RICARICA_P2P, amount, read, used, w.getName(), accountNumber, String.valueOf(ts), rechargeId, w.getMerchantId());
        // inserisco la notifica nella tabella del DB adibita al logging delle notifiche
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(notification);

        return message;
    }

    //endregion

    //region Classes

    // classe adibita al ridisegnamento della RecyclerView qualora arrivi una nuova notifica
    private class NotificationListFirebaseBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;
            updateRecyclerView();
        }
    }

    /**
     * Binds each stored notification to a row and picks the tap action from its type and used
     * flag.
     */
    private class NotificationListActivityRecyclerViewAdapter extends RecyclerView.Adapter<NotificationListActivityRecyclerViewAdapter.ViewHolder> {

        /** Any tag used by logging statements in methods of an inner class of the outer class in
         * which it's defined
         */
        private static final String LOG_TAG = "NotificListRecycVwAdapt";
        private final List<FirebaseNotification> firebaseNotifications;
        private final List<Wallet> allWallets;

        private final int readNotificationColor;
        private final int primaryColor;

        NotificationListActivityRecyclerViewAdapter(List<FirebaseNotification> firebaseNotifications, List<Wallet> allWallets) {

            this.firebaseNotifications = firebaseNotifications;
            // The empty-state views are only hidden here, never shown, so they stay visible only
            // while no adapter has had a non-empty list.
            if(firebaseNotifications.size() != 0){
                // pongo i disclaimer in stile "No content available" invisibili
                noNotificationsContainer.setVisibility(View.GONE);
                noNotificationsDisclaimer.setVisibility(View.GONE);
            }
            this.allWallets = allWallets;

            readNotificationColor = ContextCompat.getColor(getApplicationContext(), R.color.defaultTextColor);
            primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.primaryColor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FirebaseNotification firebaseNotification = firebaseNotifications.get(position);
            // The timestamp must be a numeric string, like the value saveResults stores; any other
            // text makes parseLong throw NumberFormatException.
            String notificationTitle = Util.convertToReadableTime(Long.parseLong(firebaseNotification.getTimestamp())) + ": " +
                    firebaseNotification.getTitle();

            holder.notificationTitleTW.setText(notificationTitle);
            holder.notificationMessageTW.setText(firebaseNotification.getMerchantMessage());

            // Colours are set in both branches because recycled holders would otherwise keep the
            // colours of a previous row.
            if (firebaseNotification.getRead() == 1 && firebaseNotification.getUsed() == 1) {
                // la notifica è stata letta e non saranno permesse più azioni di alcun genere su di essa
                holder.notificationTitleTW.setTextColor(readNotificationColor);
                holder.notificationMessageTW.setTextColor(readNotificationColor);

                // mi occupo anche dell'hiperlink color (nel caso in cui c'è)
                holder.notificationMessageTW.setLinkTextColor(primaryColor);

                // cambio il colore dell'icona associata al View.OnClickListener
                holder.imgView.getDrawable().mutate().setTint(readNotificationColor);

            } else {
                // la notifica non è ancora stata letta oppure non è ancora stata usata
                holder.notificationTitleTW.setTextColor(primaryColor);
                holder.notificationMessageTW.setTextColor(primaryColor);

                // cambio il colore dell'icona associata al View.OnClickListener
                holder.imgView.getDrawable().mutate().setTint(primaryColor);

                // setto la notifica come letta
                dbManager.setNotificationReadState(firebaseNotification.getRechargeId(), true);
            }

            // le notifiche possono avere quattro stati:
            // - non letta, non usata;
            // - letta, non usata;
            // - non letta, usata;
            // - letta, usata.

            // in tutti i casi in cui una notifica è usata faccio scomparire l'ImageView associata
            // e setto l'OnClickListener nullo
            if (firebaseNotification.getUsed() == 1) {
                // INVISIBLE keeps the arrow's space so the row layout does not shift. The listener
                // is cleared because a recycled holder may still hold one from another row.
                holder.imgView.setVisibility(View.INVISIBLE);
                holder.mView.setOnClickListener(null);
            }
            else {
                // a questo punto si può essere solo nei casi letta & non usata o non letta & non usata
                holder.imgView.setVisibility(View.VISIBLE);
                // let's set the proper onClick listeners

                switch (firebaseNotification.getType()) {
                    case Constants.FIREBASE_TYPE_RICARICA_DA_GESTORE:
                    case Constants.FIREBASE_TYPE_RIMBORSO_DA_GESTORE:
                        holder.mView.setOnClickListener(new BonusNotificationClickListener(firebaseNotification));
                        break;
                    case Constants.FIREBASE_TYPE_RICARICA_P2P:
                        holder.mView.setOnClickListener(new P2PClickListener(firebaseNotification, allWallets));
                        break;
                    case Constants.FIREBASE_TYPE_PROMOZIONE_GIORNALIERA:
                    case Constants.FIREBASE_TYPE_PROMOZIONE_SETTIMANALE:
                    case Constants.FIREBASE_TYPE_PROMOZIONE_MENSILE:
                        holder.mView.setOnClickListener(new FreeDrinksClickListener(firebaseNotification));
                        break;
                    default:
                        holder.mView.setOnClickListener(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return firebaseNotifications.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            // rispettivamente viene mostrato il titolo della notifica ed in seguito il messaggio che accompagna la notifica
            final AppCompatTextView notificationTitleTW;
            final AppCompatTextView notificationMessageTW;
            // immagine da mostrare solo quando questa notifica può essere toccata e utilizzata
            final AppCompatImageView imgView;

            ViewHolder(View view) {
                super(view);
                mView = view;
                notificationTitleTW = view.findViewById(R.id.notificationTitle);
                notificationMessageTW = view.findViewById(R.id.notificationMessage);
                imgView = view.findViewById(R.id.imgArrow);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + notificationMessageTW.getText() + "'";
            }
        }

        /**
         * Asks for confirmation, then hands the notification to syncFromNotifications, which
         * broadcasts and closes this screen.
         */
        private class BonusNotificationClickListener implements View.OnClickListener {

            private final FirebaseNotification currentNotification;

            BonusNotificationClickListener(FirebaseNotification firebaseNotification) {
                currentNotification = firebaseNotification;
            }

            @Override
            public void onClick(View v) {

                if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                    ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
                    return;
                } else {
                    // warn the user about what we are going to do
                    showAlertDialog(currentNotification.getMerchantMessage(), getString(R.string.redeem_notify), (di, which) -> {
                        di.dismiss(); // chiudo prima la dialog di avviso
                        Log.d(LOG_TAG, currentNotification.toString());
                        syncFromNotifications(currentNotification);
                    });
                }
            }
        }

        /**
         * Any transaction found for this location and merchant pair counts as pending.
         */
        boolean walletHasPendingTransactions(Long locationCode, Long merchantId) {
            return dbManager.findLastTransactionByLocAndMid(locationCode, merchantId) != null;
        }

        /**
         * Redeems a P2P recharge into a wallet of the same merchant. There must be exactly one or
         * two such wallets and none of them may have a pending transaction.
         */
        private class P2PClickListener implements View.OnClickListener {

            private final FirebaseNotification currentNotification;
            private final List<Wallet> allWallets;

            P2PClickListener(FirebaseNotification firebaseNotification, List<Wallet> allWallets) {
                currentNotification = firebaseNotification;
                this.allWallets = allWallets;
            }

            @Override
            public void onClick(View v) {

                if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                    ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
                    return;
                }

                // riduco la lista dei wallet da prendere in considerazione ai soli wallet associati al giusto merchant identity code
                List<Wallet> toBeRechargedWalletList = new ArrayList<>();
                for (Wallet w : allWallets) {
                    // Wallet merchant ids are compared with equals, so they must not be null.
                    if (w.getMerchantId().equals(currentNotification.getMerchantId())) {
                        toBeRechargedWalletList.add(w);
                    }
                }

                // se tra i wallet disponibili associati a merchant identity code vi è almeno un wallet che ha transazioni pendenti il riscatto dell'operazione non potrà essere eseguito
                for (Wallet w : toBeRechargedWalletList) {

                    // se a questo wallet è associata una transazione pendente
                    if (walletHasPendingTransactions(w.getLocationCode(), w.getMerchantId())) {
                        // A single pending transaction on any matching wallet blocks the redeem
                        // and closes this screen once the dialog is confirmed.
                        showAlertDialog(getString(R.string.pending_transactions_message), getString(android.R.string.ok), (di, which) -> {
                            di.dismiss();
                            finish();
                        });
                        return;
                    }

                }

                switch (toBeRechargedWalletList.size()) {
                    case 0:
                        // Error: this p2p must always be associated to a wallet in this device
                        Log.i(LOG_TAG, "L'utente ha provato a riscattare una ricarica P2P ma ha zero wallet");
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, NotificationListActivity.this);
                        break;
                    case 1:
                        final String message = getString(R.string.redeem_notify);
                        final Wallet selectedWallet = toBeRechargedWalletList.get(0);
                        showAlertDialog(currentNotification.getMerchantMessage(), message, (di, which) -> {
                            Log.d(LOG_TAG, currentNotification.toString());
                            // The ids travel as strings because they become path segments of the
                            // redeem URL.
                            redeemP2PBonusFor(String.valueOf(selectedWallet.getId()), String.valueOf(currentNotification.getRechargeId()));
                            di.dismiss();
                        });
                        break;
                    case 2:
                        DialogFragment walletChoiceDialog = new WalletChoiceFragment();
                        Bundle args = new Bundle();
                        // The fragment gets the recharge id plus the two wallet ids and their
                        // labels, stored at matching indices.
                        args.putString("P2P_TAPPED_RECHARGE_ID", String.valueOf(currentNotification.getRechargeId()));

                        List<String> walletIds = new ArrayList<>();
                        List<String> walletFriendlyNames = new ArrayList<>();
                        for (Wallet w : toBeRechargedWalletList) {
                            int walletId = w.getId();
                            walletIds.add(String.valueOf(walletId));
                            String walletLabel = getString(R.string.wallet_number, walletId) + ": " + Util.formatToStringAmount(w.getBalance(), w.getDecimalPlaces(), w.getCurrency());
                            walletFriendlyNames.add(walletLabel);
                        }
                        // With exactly two entries, toArray fills the given two-slot array.
                        args.putStringArray("P2P_SELECTABLE_WALLETS_IDS", walletIds.toArray(new String[2]));
                        args.putStringArray("P2P_SELECTABLE_WALLETS_STRINGS", walletFriendlyNames.toArray(new String[2]));

                        walletChoiceDialog.setArguments(args);
                        walletChoiceDialog.show(getSupportFragmentManager(), "walletChoiceDialog");
                        break;
                    default:
                        // Error: this scenario occurs when there are more than two wallets registered for the same merchant in this device
                        Log.i(LOG_TAG, "L'utente ha provato a riscattare una ricarica P2P ma si ritrova più di due wallet");
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, NotificationListActivity.this);
                }
            }
        }

        /**
         * Asks for confirmation, then hands the notification to syncFromFreeDrinksNotification,
         * which broadcasts and closes this screen.
         */
        private class FreeDrinksClickListener implements View.OnClickListener {

            private FirebaseNotification currentNotification;

            FreeDrinksClickListener(FirebaseNotification firebaseNotification) {
                currentNotification = firebaseNotification;
            }

            @Override
            public void onClick(View v) {
                if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                    ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
                    return;
                } else {
                    // warn the user about what we are going to do
                    showAlertDialog(currentNotification.getMerchantMessage(), getString(R.string.redeem_notify), (di, which) -> {
                        di.dismiss(); // chiudo prima la dialog di avviso
                        Log.d(LOG_TAG, currentNotification.toString());
                        syncFromFreeDrinksNotification(currentNotification);
                    });
                }
            }
        }
    }


    /**
     * Tile listener of the two-wallet dialog: opens the chosen wallet's summary and closes this
     * screen.
     */
    private class ChosenWalletListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // disabilito questo listener per evitare doppi tap
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(NotificationListActivity.this, walletId);
            finish();
        }
    }
    /**
     * Same as ChosenWalletListener, but it opens the chosen wallet's gift screen.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // disabilito questo listener per evitare doppi tap
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(NotificationListActivity.this, walletId);
            finish();
        }
    }
    //endregion
}
