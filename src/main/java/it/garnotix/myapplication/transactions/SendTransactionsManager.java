/*
 * Builds an ordered queue of HTTP requests at construction that sync the local wallets with the
 * server, then sends those requests one at a time. The constructor reads wallets and stored
 * payment records from DBManager and user data from shared preferences. It turns each item into a
 * JSON POST and stores it in an insertion-ordered map, whose single iterator is the state the
 * queue shares. Each call to executeNextTask sends the next request. A success callback parses the
 * body with Gson, hands the DTO to the context when it is a SendTransactionsManagerResponder, and
 * posts executeNextTask to the main thread. A failure callback only reports, so the chain stops at
 * the first failed request.
 */
package it.garnotix.myapplication.transactions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LogoutResponseDTO;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.login.LogoutTaskResponder;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketForKoTaskResponder;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskResponder;
import it.garnotix.myapplication.stripe.StripeUpdateWalletStatusKoTaskCallback;
import it.garnotix.myapplication.stripe.StripeUpdateWalletTaskCallback;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.SatispayPendingTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Implements the callback interfaces itself, so the listener of every request built in the
 * constructor points back at this instance. From ActivityWithDialogs, only showAlertDialog is used
 * here, in the logout error path.
 */
public class SendTransactionsManager extends ActivityWithDialogs implements SendTransactionsObserver, StripeUpdateWalletTaskCallback,
        SatispayGetNewPacketTaskResponder, StripeUpdateWalletStatusKoTaskCallback, SatispayGetNewPacketForKoTaskResponder {

    private static final String LOG_TAG = "SendTransactionsManager";

    /**
     * Held weakly for the responder callbacks. Once it is cleared, get() returns null, each
     * instanceof check fails and that report is skipped. Success callbacks still advance the queue
     * in that case.
     */
    private final WeakReference<Context> contextWeakReference;

    /**
     * Owns the send-transactions progress dialog, which the logout failure and non-OK paths
     * dismiss before showing their message.
     */
    private final MultipleProgressDialogManager multipleProgressDialogManager;

    /**
     * A new Volley queue for each manager. executeNextTask adds a single request per call, and
     * success callbacks call it again only after a response, so one chain started once keeps its
     * requests sequential.
     */
    private final RequestQueue requestQueue;

    /**
     * Single-pass cursor over the request map, created as the constructor's last step. The map is
     * never modified afterwards, so the iterator stays valid. Once it is exhausted, this manager
     * has nothing left to send and cannot be rewound.
     */
    private final Iterator<Map.Entry<Request<String>, String>> iterator;

    /**
     * Bound to the main looper. Success callbacks post executeNextTask through it, so the next
     * request starts only after the current callback and the responder notification have returned.
     */
    private final Handler uiHandler;

    /**
     * Makes onTaskQueueStarted fire at most once, on the first call that actually finds a request
     * to send.
     */
    private boolean queueStarted;

    /**
     * The action this run was built for. It decides which requests the constructor collects, and
     * it goes back with every start, end and failure report to the responder.
     */
    private final SendTransactionsTaskAction action;

    /**
     * Does all database reads, preference reads and JSON building up front on the calling thread,
     * and sends nothing; the first executeNextTask starts the traffic. The request order is: at
     * most one backup recovery, one transactions request per qualifying wallet, pending Stripe
     * records, KO Stripe records, pending Satispay records, KO Satispay records and, before
     * logout, the logout request last.
     */
    public SendTransactionsManager(Context context, DBManager dbManager,
                                   SendTransactionsTaskFields sendTransactionsTaskFields)  {
        multipleProgressDialogManager = new MultipleProgressDialogManager();
        uiHandler = new Handler(Looper.getMainLooper());
        queueStarted = false;

        contextWeakReference = new WeakReference<>(context);

        action = sendTransactionsTaskFields.getAction();
        requestQueue = Volley.newRequestQueue(context);
        // Source of the names, email, user id, access token and mobile uid read below. A missing
        // string comes back as null, and Gson's addProperty then writes a JSON null for that
        // field; a missing id comes back as 0.
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

        // Wallets without a corrupted transaction come first, so every later loop, and therefore
        // the request queue, handles healthy wallets before the ones holding invalid packets.
        // Example: A (ok), B (corrupted), C (ok) become A, C, B.
        LinkedHashSet<Wallet> wallets = sortWallets(dbManager.getAllWallets(), dbManager);

        // Each key is a request and each value a label. LinkedHashMap keeps insertion order, which
        // is the order executeNextTask sends them in. Each put uses a freshly built request as its
        // key.
        LinkedHashMap<Request<String>, String> requests = new LinkedHashMap<>();

        // backup access packets

        if (sendTransactionsTaskFields.getAction().equals(SendTransactionsTaskAction.SEND_BACKUP_TRANSACTIONS)) {
            // Walks the wallets in sorted order and stops at the first one that holds backup
            // packets, so backups of later wallets wait for another run even when they have
            // packets.
            for (Wallet wallet : wallets) {
                CachedTransactionDTO[] backupAccessPackets = dbManager.getBackupAccessPackets(wallet.getId());
                // A null or empty backup array means this wallet has nothing to recover, and the
                // loop moves on to the next wallet.
                if(backupAccessPackets != null && backupAccessPackets.length > 0) {
                    Log.d(LOG_TAG, "BackupTransaction contains " + backupAccessPackets.length + " transactions for walletId " + wallet.getId());

                    // Every payload carries the device and app details built from preferences
                    // alongside the request array, in the same shape as the transactions requests
                    // below.
                    JsonObject jobject = new JsonObject();
                    final JsonObject mobileDetailsObject = Util.createMobileDetailsObjectNode(sharedPreferences);
                    final JsonObject appDetailsObject = Util.createAppDetailsObjectNode(sharedPreferences);
                    jobject.add("mobileDetails", mobileDetailsObject);
                    jobject.add("appDetails", appDetailsObject);

                    final JsonArray selfBlueRequestsArray = new JsonArray();

                    // Read once per wallet rather than once per packet; a missing value ends up as
                    // a JSON null field in every element.
                    final String firstName = sharedPreferences.getString("firstName", null);
                    final String lastName = sharedPreferences.getString("lastName", null);

                    final String email = sharedPreferences.getString("email", null);

                    for(CachedTransactionDTO cachedTransactionDTO : backupAccessPackets) {
                        JsonObject singleSelfBlueRequestObject = new JsonObject();
                        // Backup packets have no local transaction id, so 0 is sent. The balance
                        // is the wallet's current balance, repeated for every packet rather than
                        // stored per packet, and the timestamp comes from the cached entry.
                        singleSelfBlueRequestObject.addProperty("mobileTransactionId", 0);
                        singleSelfBlueRequestObject.addProperty("mobileBalance", wallet.getBalance());
                        singleSelfBlueRequestObject.addProperty("devicePacket", cachedTransactionDTO.getAccessPacket());
                        singleSelfBlueRequestObject.addProperty("mobileTimestampCreated", cachedTransactionDTO.getTimeStamp());
                        singleSelfBlueRequestObject.addProperty("accountId", wallet.getId());
                        singleSelfBlueRequestObject.addProperty("name", firstName);
                        singleSelfBlueRequestObject.addProperty("surname", lastName);
                        singleSelfBlueRequestObject.addProperty("email", email);
                        singleSelfBlueRequestObject.addProperty("locationId", wallet.getLocationCode());
                        singleSelfBlueRequestObject.addProperty("merchantId", wallet.getMerchantId());
                        selfBlueRequestsArray.add(singleSelfBlueRequestObject);
                    }

                    jobject.add("selfBlueRequests", selfBlueRequestsArray);

                    String transactionsToSend = jobject.toString();
                    // The recovery endpoint takes the wallet id in the path, and each element
                    // repeats it as accountId together with the wallet's location code and
                    // merchant id.
                    String path = String.format("https://vending.service.example/wallet/v3/accounts/transactions/recovery/%s", wallet.getId());

                    Log.d(LOG_TAG, "transactionsToSend: " + transactionsToSend + " on path: " + path);

                    String accessToken = Util.getStoredAccessToken(sharedPreferences);
                    // Success goes to sendBackupTransactionsTaskSuccessful, which advances the
                    // queue. A Volley error that carries an HTTP response reports its status code;
                    // one without a response, such as a timeout or no connection, reports the
                    // exception itself.
                    requests.put(new SendTransactionsRequest(Request.Method.POST, path, accessToken,
                            this::sendBackupTransactionsTaskSuccessful,
                            error -> {
                                if (error.networkResponse != null) {
                                    sendBackupTransactionsTaskFailedWithHttpStatusCode(error.networkResponse.statusCode);
                                } else {
                                    sendBackupTransactionsTaskFailedWithException(error);
                                }
                            }, transactionsToSend), "Send backup transactions");

                    // ATTENZIONE: si colleziona al più una sola richiesta di backup
                    break;
                }
            }
        }

        // Second pass over the same sorted wallets, building at most one transactions request per
        // wallet. Transactions are fetched by the wallet's location code and merchant id, not by
        // its id.
        for (Wallet wallet : wallets) {
            List<Transazione> transactionsList = dbManager.getAllTransactionsByLocationCodeAndMerchantId
                    (wallet.getLocationCode(), wallet.getMerchantId());

            // Which wallets qualify depends on the action. The default branch needs local
            // transactions, except before logout. The notification cases need the tapped wallet or
            // a corrupted one. The promotion, invalid-packet and sync cases always send.
            switch (sendTransactionsTaskFields.getAction()) {
                case SEND_TRANSACTIONS_BEFORE_LOGOUT:
                default:
                    // per le azioni non elencate invio solo se ci sono transazioni; prima del logout anche col pacchetto di default
                    if (transactionsList.size() > 0 || (action.equals(SendTransactionsTaskAction.SEND_TRANSACTIONS_BEFORE_LOGOUT) && walletHasDefaultExtendedAccessPacket(wallet))) {
                        Long locationCode = wallet.getLocationCode();
                        Long merchantId = wallet.getMerchantId();
                        JsonObject jobject = new JsonObject();
                        final JsonObject mobileDetailsObject = Util.createMobileDetailsObjectNode(sharedPreferences);
                        final JsonObject appDetailsObject = Util.createAppDetailsObjectNode(sharedPreferences);
                        jobject.add("mobileDetails", mobileDetailsObject);
                        jobject.add("appDetails", appDetailsObject);

                        final JsonArray selfBlueRequestsArray = new JsonArray();

                        // On the logout path this guard can be false, and the request then goes
                        // out with an empty array and without reading the name fields.
                        if (!transactionsList.isEmpty()) {
                            final String firstName = sharedPreferences.getString("firstName", null);
                            final String lastName = sharedPreferences.getString("lastName", null);
                            final String email = sharedPreferences.getString("email", null);

                            for (Transazione transazione : transactionsList) {
                                JsonObject singleSelfBlueRequestObject = new JsonObject();
                                // Here mobileTransactionId is the local row id, unlike the 0 sent
                                // for backup packets, and the balance is taken from each
                                // transaction rather than from the wallet.
                                singleSelfBlueRequestObject.addProperty("mobileTransactionId", transazione.getId());
                                singleSelfBlueRequestObject.addProperty("mobileBalance", transazione.getBalance());
                                singleSelfBlueRequestObject.addProperty("devicePacket", transazione.getPacket());
                                singleSelfBlueRequestObject.addProperty("mobileTimestampCreated", transazione.getTimestamp());
                                singleSelfBlueRequestObject.addProperty("accountId", transazione.getAccountId());
                                singleSelfBlueRequestObject.addProperty("name", firstName);
                                singleSelfBlueRequestObject.addProperty("surname", lastName);
                                singleSelfBlueRequestObject.addProperty("email", email);
                                singleSelfBlueRequestObject.addProperty("locationId", locationCode);
                                singleSelfBlueRequestObject.addProperty("merchantId", merchantId);
                                selfBlueRequestsArray.add(singleSelfBlueRequestObject);
                            }
                        }
                        jobject.add("selfBlueRequests", selfBlueRequestsArray);

                        String transactionsToSend = jobject.toString();
                        String accessToken = Util.getStoredAccessToken(sharedPreferences);
                        // Same endpoint and payload shape as the branch for the sync actions
                        // below; only the condition for sending differs.
                        String path = String.format("https://vending.service.example/wallet/v8/accounts/%s/requests", wallet.getId());
                        // The success lambda passes the original task fields to the responder
                        // together with the parsed response, so the handler knows which action
                        // produced it.
                        requests.put(new SendTransactionsRequest(Request.Method.POST, path, accessToken,
                                (responseBody) -> sendTransactionsTaskSuccessful(responseBody, sendTransactionsTaskFields),
                                error -> {
                                    if (error.networkResponse != null) {
                                        sendTransactionsTaskFailedWithHttpStatusCode(error.networkResponse.statusCode);
                                    } else {
                                        sendTransactionsTaskFailedWithException(error);
                                    }
                                }, transactionsToSend), "Send transactions");
                    }

                    break;

                case TAPPED_BONUS_NOTIFICATION:
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    // proseguo solo se la notifica riguarda questo wallet o se questo wallet contiene almeno una transazione corrotta
                    int tappedNotificationWalletId = action == SendTransactionsTaskAction.TAPPED_BONUS_NOTIFICATION
                            ? ((TappedBonusNotificationFields) sendTransactionsTaskFields).getTappedNotificationWalletId()
                            : ((TappedFreeDrinksNotificationFields) sendTransactionsTaskFields).getTappedNotificationWalletId();
                    // The fields are cast to the notification type that matches action, so the
                    // caller must pass that subclass or the cast throws. Example: with tapped id 7
                    // and wallets 7 and 9, where 9 is clean, wallet 7 falls through and is sent
                    // and wallet 9 is skipped.
                    if (tappedNotificationWalletId != wallet.getId() && !walletHasACorruptedTransaction(wallet, dbManager)) {
                        break;
                    }
                    // ATTENZIONE: cado nel task seguente
                case PERCENT_PROMOTION_DEACTIVATION:
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                case INVALID_PACKET_FOUND:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                // These actions send for every wallet that reaches them, even one with no local
                // transactions, which goes out as an empty selfBlueRequests array. The braces
                // scope the local variables of this block.
                case SYNC_ON_APP_OPENING: {
                    Long locationCode = wallet.getLocationCode();
                    Long merchantId = wallet.getMerchantId();
                    JsonObject jobject = new JsonObject();
                    final JsonObject mobileDetailsObject = Util.createMobileDetailsObjectNode(sharedPreferences);
                    final JsonObject appDetailsObject = Util.createAppDetailsObjectNode(sharedPreferences);
                    jobject.add("mobileDetails", mobileDetailsObject);
                    jobject.add("appDetails", appDetailsObject);

                    final JsonArray selfBlueRequestsArray = new JsonArray();

                    if (!transactionsList.isEmpty()) {
                        final String firstName = sharedPreferences.getString("firstName", null);
                        final String lastName = sharedPreferences.getString("lastName", null);
                        final String email = sharedPreferences.getString("email", null);

                        for (Transazione transazione : transactionsList) {
                            JsonObject singleSelfBlueRequestObject = new JsonObject();
                            singleSelfBlueRequestObject.addProperty("mobileTransactionId", transazione.getId());
                            singleSelfBlueRequestObject.addProperty("mobileBalance", transazione.getBalance());
                            singleSelfBlueRequestObject.addProperty("devicePacket", transazione.getPacket());
                            singleSelfBlueRequestObject.addProperty("mobileTimestampCreated", transazione.getTimestamp());
                            singleSelfBlueRequestObject.addProperty("accountId", transazione.getAccountId());
                            singleSelfBlueRequestObject.addProperty("name", firstName);
                            singleSelfBlueRequestObject.addProperty("surname", lastName);
                            singleSelfBlueRequestObject.addProperty("email", email);
                            singleSelfBlueRequestObject.addProperty("locationId", locationCode);
                            singleSelfBlueRequestObject.addProperty("merchantId", merchantId);
                            selfBlueRequestsArray.add(singleSelfBlueRequestObject);
                        }
                    }
                    jobject.add("selfBlueRequests", selfBlueRequestsArray);

                    String transactionsToSend = jobject.toString();
                    String accessToken = Util.getStoredAccessToken(sharedPreferences);
                    String path = String.format("https://vending.service.example/wallet/v8/accounts/%s/requests", wallet.getId());
                    // Wired to the same success and failure methods as the default branch, so the
                    // responder cannot tell from the callback which branch built the request.
                    requests.put(new SendTransactionsRequest(Request.Method.POST, path, accessToken,
                            (responseBody) -> sendTransactionsTaskSuccessful(responseBody, sendTransactionsTaskFields),
                            error -> {
                                if (error.networkResponse != null) {
                                    sendTransactionsTaskFailedWithHttpStatusCode(error.networkResponse.statusCode);
                                } else {
                                    sendTransactionsTaskFailedWithException(error);
                                }
                            }, transactionsToSend), "Send transactions");

                    break;
                }
            }
        }

        // Pending Stripe payments: one request per stored record per wallet, all sent to the same
        // balance endpoint with the status stored on each record.
        for (Wallet wallet : wallets) {            // pending transactions
            List<StripePendingTransaction> stripePendingTransactionList = dbManager.findAllStripePendingTransactions(wallet.getId());
            // The token and mobile uid are read once per wallet, although neither depends on the
            // wallet.
            String accessToken = Util.getStoredAccessToken(sharedPreferences);
            String mobileUid =  Util.getStoredMobileUid(sharedPreferences);

            for(StripePendingTransaction stripePendingTransaction : stripePendingTransactionList) {
                JsonObject jobject = new JsonObject();
                jobject.addProperty("accountId", wallet.getId());
                jobject.addProperty("paymentId", stripePendingTransaction.getPaymentId());
                jobject.addProperty("paymentStatus", stripePendingTransaction.getPaymentStatus());
                jobject.addProperty("mobileUid", mobileUid);

                String json = jobject.toString();
                // The success lambda captures the record, so the responder receives it together
                // with the parsed response and can match the two.
                requests.put(new SendTransactionsRequest(
                        Request.Method.POST,
                        "https://vending.service.example/braintree/v1/stripe/balance",
                        accessToken,
                        responseBody -> stripeUpdateWalletExecutedSuccessfully(responseBody, stripePendingTransaction),
                        error -> {
                            if (error.networkResponse != null) {
                                stripeUpdateWalletFailedWithHttpStatusCode(error.networkResponse.statusCode);
                            } else {
                                stripeUpdateWalletFailedWithException(error);
                            }
                        },
                        json), "Stripe Pending Transaction");
            }

        }

        // KO Stripe records go to the same endpoint as pending ones, but send the fixed status OK
        // instead of a stored status.
        for (Wallet wallet : wallets) {            // ko transactions
            List<StripeKoTransaction> stripeKoTransactionList = dbManager.findAllStripeKoTransactions(wallet.getId());
            String accessToken = Util.getStoredAccessToken(sharedPreferences);
            String mobileUid =  Util.getStoredMobileUid(sharedPreferences);

            for(StripeKoTransaction stripeKoTransaction : stripeKoTransactionList) {
                JsonObject jobject = new JsonObject();
                jobject.addProperty("accountId", wallet.getId());
                jobject.addProperty("paymentId", stripeKoTransaction.getPaymentId());
                jobject.addProperty("paymentStatus", "OK");
                jobject.addProperty("mobileUid", mobileUid);

                String json = jobject.toString();
                requests.put(new SendTransactionsRequest(
                        Request.Method.POST,
                        "https://vending.service.example/braintree/v1/stripe/balance",
                        accessToken,
                        responseBody -> stripeUpdateWalletStatusKoExecutedSuccessfully(responseBody, stripeKoTransaction),
                        error -> {
                            if (error.networkResponse != null) {
                                stripeUpdateWalletStatusKoFailedWithHttpStatusCode(error.networkResponse.statusCode);
                            } else {
                                stripeUpdateWalletStatusKoFailedWithException(error);
                            }
                        },
                        json), "Stripe Pending KO Transaction");
            }
        }

        // For pending Satispay records the parameters object is built first and the JSON is filled
        // from its getters. The same object is handed to the success callback, with attempt number
        // 0.
        for (Wallet wallet : wallets) {            // satispay pending transactions
            List<SatispayPendingTransaction> satispayPendingTransactionList = dbManager.findAllSatispayPendingTransactions(wallet.getId());
            String accessToken = Util.getStoredAccessToken(sharedPreferences);
            String mobileUid =  Util.getStoredMobileUid(sharedPreferences);

            for(SatispayPendingTransaction satispayPendingTransaction : satispayPendingTransactionList) {
                SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters = new SatispayGetNewPacketTaskParameters(
                        accessToken,
                        satispayPendingTransaction.getChargeId(),
                        mobileUid,
                        wallet.getId(),
                        satispayPendingTransaction.getRechargeAmount());

                JsonObject jobject = new JsonObject();
                jobject.addProperty("accountId", satispayGetNewPacketTaskParameters.getWalletId());
                // The charge id sent is the one returned by getAnnotatedChargeId, not the raw
                // charge id passed to the constructor.
                jobject.addProperty("chargeId", satispayGetNewPacketTaskParameters.getAnnotatedChargeId());
                jobject.addProperty("mobileUid",  Util.getStoredMobileUid(sharedPreferences));
                String json = jobject.toString();

                requests.put(new SendTransactionsRequest(
                        Request.Method.POST,
                        "https://vending.service.example/braintree/v3/satispay/balance",
                        accessToken,
                        responseBody -> satispayGetNewPacketExecuted(responseBody, satispayGetNewPacketTaskParameters, 0),
                        error -> {
                            if (error.networkResponse != null) {
                                satispayGetNewPacketStatusCode(error.networkResponse.statusCode);
                            } else {
                                satispayGetNewPacketException(error);
                            }
                        },
                        json), "Satispay pending transactions");                                    }
        }

        // KO Satispay records reuse the same parameter type and endpoint, with the record's
        // payment id as the charge id and its amount as the recharge amount. The success callback
        // receives the KO record itself, not the parameters.
        for (Wallet wallet : wallets) {            // satispay ko transactions
            List<SatispayKoTransaction> satispayKoTransactionList = dbManager.findAllSatispayKoTransactions(wallet.getId());
            String accessToken = Util.getStoredAccessToken(sharedPreferences);
            String mobileUid =  Util.getStoredMobileUid(sharedPreferences);

            for(SatispayKoTransaction satispayKoTransaction : satispayKoTransactionList) {

                SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters = new SatispayGetNewPacketTaskParameters(
                        accessToken,
                        satispayKoTransaction.getPaymentId(),
                        mobileUid,
                        wallet.getId(),
                        satispayKoTransaction.getAmount());

                JsonObject jobject = new JsonObject();
                jobject.addProperty("accountId", satispayGetNewPacketTaskParameters.getWalletId());
                jobject.addProperty("chargeId", satispayGetNewPacketTaskParameters.getAnnotatedChargeId());
                jobject.addProperty("mobileUid",  Util.getStoredMobileUid(sharedPreferences));
                String json = jobject.toString();

                requests.put(new SendTransactionsRequest(
                        Request.Method.POST,
                        "https://vending.service.example/braintree/v3/satispay/balance",
                        accessToken,
                        responseBody -> satispayGetNewPacketForKoExecuted(responseBody, satispayKoTransaction, 0),
                        error -> {
                            if (error.networkResponse != null) {
                                satispayGetNewPacketForKoStatusCode(error.networkResponse.statusCode);
                            } else {
                                satispayGetNewPacketForKoException(error);
                            }
                        },
                        json), "Satispay Pending KO Transactions");                                    }
        }

        // Added last, so the logout request goes out only after every earlier request has
        // succeeded, because a failure stops the chain.
        if (sendTransactionsTaskFields.getAction() == SendTransactionsTaskAction.SEND_TRANSACTIONS_BEFORE_LOGOUT) {
            // Both the path and the userId use the stored id, which defaults to 0 when it is
            // missing.
            String path = String.format("https://vending.service.example/wallet/v3/accounts/%s/walletsLogout", sharedPreferences.getLong("id", 0));
            String accessToken = Util.getStoredAccessToken(sharedPreferences);
            Long userId = sharedPreferences.getLong("id", 0);
            JsonObject jobject = new JsonObject();
            jobject.addProperty("userId", userId );
            final JsonObject mobileDetailsObject = Util.createMobileDetailsObjectNode(sharedPreferences);
            JsonObject appDetailsObject = Util.createAppDetailsObjectNode(sharedPreferences);
            JsonArray logOutPacketsArray = new JsonArray();
            jobject.add("mobileDetails", mobileDetailsObject);
            jobject.add("appDetails", appDetailsObject);
            // Reads the wallets again without sorting. Every wallet contributes its stored 63-byte
            // packet, whatever its type, to walletLogOutPackets.
            List<Wallet> walletArrayList = dbManager.getAllWallets();
            for (Wallet wallet : walletArrayList) {
                String accessPacket63 = wallet.getAccessPacket63bytes();
                JsonObject logOutPacketsObj = new JsonObject();
                logOutPacketsObj.addProperty("accountId", wallet.getId());
                logOutPacketsObj.addProperty("devicePacket", accessPacket63);
                logOutPacketsArray.add(logOutPacketsObj);
            }
            jobject.add("walletLogOutPackets", logOutPacketsArray);

            String json = jobject.toString();
            // Unlike the other handlers, these lambdas use the constructor's context parameter
            // directly rather than the weak reference.
            requests.put(new SendTransactionsRequest(Request.Method.POST, path, accessToken,
                    responseBody -> {
                        Log.d(LOG_TAG, "LogoutTask succeeded: responseBody = " + responseBody);
                        LogoutResponseDTO logoutResponseDTO;
                        // If Gson cannot map the body, the failure goes to the context when it is
                        // a LogoutTaskResponder. Otherwise both progress dialogs are closed and a
                        // generic error toast is shown.
                        try {
                            logoutResponseDTO = new Gson().fromJson(responseBody, LogoutResponseDTO.class);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Errore: fallito mapping della response");
                            if (context instanceof LogoutTaskResponder) {
                                ((LogoutTaskResponder) context).logoutFailedWithException(e);
                                return;
                            }
                            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                            ((ActivityWithDialogs) context).hideProgressDialog();
                            ToastManager.showCustomToast(context.getString(R.string.unexpected_error), context);
                            return;
                        }
                        String result = logoutResponseDTO.getResult();
                        // Only the literal result OK counts as success; a null or any other value
                        // takes the error branch.
                        if (result != null && result.equals("OK")) {
                            ToastManager.showCustomToast(String.format(context.getString(R.string.cheers), context.getString(R.string.app_name)), context);
                            // Local data is wiped before the end of the queue is reported and
                            // before login opens.
                            Util.resetApplicationData(context, dbManager);
                            // The logout request is the last entry, so this call finds the
                            // iterator empty and only reports onTaskQueueTerminated to a responder
                            // context.
                            executeNextTask(); // queste chiamate PRIMA di startActivity(intent) !
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                        } else {
                            Log.e(LOG_TAG, "Response inaspettata: result = " + result);
                            if (context instanceof LogoutTaskResponder) {
                                ((LogoutTaskResponder) context).logoutFailedWithException(new Exception("Response inaspettata: result = " + result));
                                return;
                            }
                            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                            ((ActivityWithDialogs) context).hideProgressDialog();
                            ToastManager.showCustomToast(context.getString(R.string.unexpected_error), context);
                        }
                    },
                    error -> {
                        // A screen that logs out handles the failure itself and ends its queue.
                        if (context instanceof LogoutTaskResponder) {
                            if (error.networkResponse != null) ((LogoutTaskResponder) context).logoutFailedWithHttpStatusCode(error.networkResponse.statusCode);
                            else ((LogoutTaskResponder) context).logoutFailedWithException(error);
                            return;
                        }
                        // Outside a LogoutTaskResponder, the code below casts the context to
                        // ActivityWithDialogs, and for 400/401 to Activity, so it must be such an
                        // activity or the cast throws.
                        if (error.networkResponse != null) {
                            Log.d(LOG_TAG, "logoutFailedWithHttpStatusCode = " + error.networkResponse.statusCode);
                            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                            switch (error.networkResponse.statusCode) {
                                // 400 and 401 both ask the user to log in again. Only after OK is
                                // pressed is data reset with the 400 variant, login opened and the
                                // whole task affinity finished.
                                case 400:
                                case 401:
                                    ((ActivityWithDialogs) context).hideProgressDialog();
                                    showAlertDialog(context, context.getString(R.string.mustLogin), context.getString(android.R.string.ok), (dialog, which) -> {
                                        dialog.dismiss();
                                        Util.resetApplicationDataFor400(context, dbManager);
                                        context.startActivity(new Intent(context, LoginActivity.class));
                                        ((Activity) context).finishAffinity();
                                    });
                                    break;
                                case 403: //utente disabilitato
                                    ((ActivityWithDialogs) context).hideProgressDialog();
                                    // 403 and 409 use listeners that reset all data, open login
                                    // and finish only the current activity.
                                    showAlertDialog(context, String.format(context.getString(R.string.error_user_disabled)), context.getString(android.R.string.ok), new Error403NewFluxListener());
                                    break;
                                case 409:
                                    ((ActivityWithDialogs) context).hideProgressDialog();
                                    showAlertDialog(context, String.format(context.getString(R.string.logged_in_elsewhere), context.getString(R.string.app_name)), context.getString(android.R.string.ok), new Error409NewFluxListener());
                                    break;
                                case 500:
                                    ((ActivityWithDialogs) context).hideProgressDialog();
                                    ToastManager.showCustomToast(context.getString(R.string.internalServerError), context);
                                    break;
                                // Any other status, including other 4xx and 5xx codes, gets a
                                // logged error and the generic error toast.
                                default:
                                    Log.e(LOG_TAG, "Errore: statusCode IMPREVISTO: " + error.networkResponse.statusCode);
                                    ((ActivityWithDialogs) context).hideProgressDialog();
                                    ToastManager.showCustomToast(context.getString(R.string.unexpected_error), context);
                                    break;
                            }
                        } else {
                            Log.e(LOG_TAG, "Errore: task fallisce per eccezione: " + error.getMessage());
                            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                            // A NoConnectionError gets a connection-specific message; every other
                            // exception gets the generic one.
                            if (error instanceof NoConnectionError) {
                                ToastManager.showCustomToast(context.getString(R.string.utils_error_connection_server), context);
                            } else {
                                ((ActivityWithDialogs) context).hideProgressDialog();
                                ToastManager.showCustomToast(context.getString(R.string.unexpected_error), context);
                            }
                        }
                    },
                    json), "Logout Request");
        }

        // Created last so that it sees every request put above; nothing is sent until
        // executeNextTask is called.
        iterator = requests.entrySet().iterator();
    }

    /**
     * Synchronized so that two calls cannot pull the same entry or both fire onTaskQueueStarted.
     * If the map is empty, the very first call reports onTaskQueueTerminated without any start
     * report.
     */
    public synchronized void executeNextTask() {
        if (iterator.hasNext()) {
            if (!queueStarted) {
                queueStarted = true;
                // The start is reported before the first request is queued, so the responder hears
                // it before any response can arrive.
                if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
                    ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskQueueStarted(action);
                }
            }
            Map.Entry<Request<String>, String> entry = iterator.next();
            // Each request gets a policy with a 60000 ms timeout and no retries, so the first
            // timeout or failure goes straight to that request's error listener.
            entry.getKey().setRetryPolicy(new DefaultRetryPolicy() {
                @Override
                public int getCurrentRetryCount() {
                    return 60000;
                }

                @Override
                public int getCurrentTimeout() {
                    return 60000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    // no retries: hand the error to the error listener
                    throw error;
                }
            });

            // Volley sends the request asynchronously and this method returns at once; the next
            // call comes from this request's success callback.
            requestQueue.add(entry.getKey());
        } else {
            // Reached on the call after the last request succeeds, or on any call with nothing
            // left to send. Later calls report termination again.
            if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
                ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskQueueTerminated(action);
            }
        }
    }

    /**
     * Two passes over the same list, each calling walletHasACorruptedTransaction, so every
     * wallet's transactions are loaded twice. The two conditions exclude each other, so each
     * wallet is added exactly once and keeps its relative order within its group.
     */
    private LinkedHashSet<Wallet> sortWallets(List<Wallet> allWallets, DBManager dbManager) {
        // il set va scorso con forEach o con l'iterator per assicurare il rispetto dell'insertion order

        LinkedHashSet<Wallet> orderedSet = new LinkedHashSet<>();
        // inserisco per primi i wallet senza transazioni problematiche dentro
        for (Wallet wallet : allWallets) {
            if (!walletHasACorruptedTransaction(wallet, dbManager)) {
                orderedSet.add(wallet);
            }
        }
        // ora inserisco i wallet che contengono transazioni problematiche
        for (Wallet wallet : allWallets) {
            if (walletHasACorruptedTransaction(wallet, dbManager)) {
                orderedSet.add(wallet);
            }
        }

        return orderedSet;
    }

    /**
     * A wallet counts as corrupted as soon as one of its transactions has a packet type other than
     * LENGTH_40_BYTES or LENGTH_63_BYTES; a wallet with no transactions never does. Example:
     * packet types 40, 63 and DEFAULT_PACKET_63_BYTES return true at the third.
     */
    private boolean walletHasACorruptedTransaction(Wallet wallet, DBManager dbManager) {
        List<Transazione> transactionsList = dbManager.getAllTransactionsByLocationCodeAndMerchantId
                (wallet.getLocationCode(), wallet.getMerchantId());
        if (transactionsList.size() > 0) {
            // mi fermo al primo access packet non valido
            for (Transazione transazione : transactionsList) {
                AccessPacketType accessPacketType = AccessPacketParserBuilder.getPacketType(transazione.getPacket());
                switch (accessPacketType) {
                    case LENGTH_40_BYTES:
                    case LENGTH_63_BYTES:
                        // This break leaves only the switch; the loop goes on to the next
                        // transaction.
                        break;
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the wallet's stored 63-byte packet parses as the default packet type. The
     * constructor uses it only to let the logout action send a wallet that has no transactions.
     */
    private boolean walletHasDefaultExtendedAccessPacket(Wallet wallet) {
        AccessPacketType type = AccessPacketParserBuilder.getPacketType(wallet.getAccessPacket63bytes());
        return type.equals(AccessPacketType.DEFAULT_PACKET_63_BYTES);
    }

    @Override
    public void sendBackupTransactionsTaskSuccessful(String responseBody) {
        Log.d(LOG_TAG, "sendBackupTransactionsTaskSuccessful");
        TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO;
        try {
            transactionsResponseWithRechargeListDTO = new Gson().fromJson(responseBody, TransactionsResponseWithRechargeListDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            sendBackupTransactionsTaskFailedWithException(e);
            return;
        }
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onBackupTransactionsResponseDataAvailable(transactionsResponseWithRechargeListDTO);
        }
        // Posted rather than called directly, so the next request starts on a later turn of the
        // main thread, after this callback returns.
        uiHandler.post(this::executeNextTask);
    }

    @Override
    public void sendBackupTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "sendBackupTransactionsTaskFailedWithHttpStatusCode: " + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, action);
        }
    }

    @Override
    public void sendBackupTransactionsTaskFailedWithException(Exception e) {
        Log.d(LOG_TAG, "sendBackupTransactionsTaskFailedWithException: " + e.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(e, true, action);
        }
    }

    @Override
    public void sendTransactionsTaskSuccessful(String responseBody, SendTransactionsTaskFields sendTransactionsTaskFields) {
        Log.d(LOG_TAG, "sendTransactionsTaskSuccessful()");
        TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO;
        try {
            transactionsResponseWithRechargeListDTO = new Gson().fromJson(responseBody, TransactionsResponseWithRechargeListDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping");
            sendTransactionsTaskFailedWithException(e);
            return;
        }
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTransactionsResponseDataAvailable(transactionsResponseWithRechargeListDTO, sendTransactionsTaskFields);
        }
        uiHandler.post(this::executeNextTask);
    }

    @Override
    public void sendTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "sendTransactionsTaskFailedWithHttpStatusCode" + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, action);
        }
    }

    @Override
    public void sendTransactionsTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "sendTransactionsTaskFailedWithException: " + e.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(e, false, action);
        }
    }

    @Override
    public void stripeUpdateWalletExecutedSuccessfully(String responseBody, StripePendingTransaction pendingTransaction) {
        Log.d(LOG_TAG, "stripeUpdateWalletExecutedSuccessfully");
        StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO;
        try {
            stripeUpdateWalletResponseDTO = new Gson().fromJson(responseBody, StripeUpdateWalletResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            stripeUpdateWalletFailedWithException(e);
            return;
        }
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onStripePendingTransactionsResponseAvailable(stripeUpdateWalletResponseDTO, pendingTransaction);
        }
        uiHandler.post(() -> {
            executeNextTask();
        });
    }

    @Override
    public void stripeUpdateWalletFailedWithHttpStatusCode(int httpStatusCode) {
        // Shares the generic status report with all other request types, so the responder sees
        // only the code and the action.
        Log.d(LOG_TAG, "stripeUpdateWalletFailedWithHttpStatusCode: " + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, action);
        }
    }

    @Override
    public void stripeUpdateWalletFailedWithException(Exception e) {
        Log.d(LOG_TAG, "stripeUpdateWalletFailedWithException: " + e.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(e, true, action);
        }
    }

    @Override
    public void stripeUpdateWalletStatusKoExecutedSuccessfully(String responseBody, StripeKoTransaction stripeKoTransaction) {
        Log.d(LOG_TAG, "stripeUpdateWalletStatusKoExecutedSuccessfully");
        StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO;
        try {
            stripeUpdateWalletResponseDTO = new Gson().fromJson(responseBody, StripeUpdateWalletResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            stripeUpdateWalletStatusKoFailedWithException(e);
            return;
        }
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onStripeStatusKoTransactionsResponseAvailable(stripeUpdateWalletResponseDTO, stripeKoTransaction);
        }
        uiHandler.post(() -> {
            executeNextTask();
        });
    }

    @Override
    public void stripeUpdateWalletStatusKoFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "stripeUpdateWalletStatusKoFailedWithHttpStatusCode: " + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, action);
        }
    }

    @Override
    public void stripeUpdateWalletStatusKoFailedWithException(Exception e) {
        Log.d(LOG_TAG, "stripeUpdateWalletStatusKoFailedWithException: " + e.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(e, true, action);
        }
    }

    @Override
    public void satispayGetNewPacketException(Exception e) {
        Log.d(LOG_TAG, "satispayGetNewPacketException: " + e.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(e, true, action);
        }
    }

    @Override
    public void satispayGetNewPacketForKoException(Exception e) {
        Log.d(LOG_TAG, "satispayGetNewPacketException: " + e.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder)contextWeakReference.get()).onTaskFailedWithException(e, true, action);
        }
    }

    @Override
    public void satispayGetNewPacketExecuted(String responseBody, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters, int attemptNumber) {
        Log.d(LOG_TAG, "satispayGetNewPacketExecuted");
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO;
            try {
                // A TypeToken is used here while the other handlers pass the class; for this
                // non-generic DTO, both map the same way.
                satispayGetNewPacketResponseDTO = new Gson().fromJson(responseBody, new TypeToken<SatispayGetNewPacketResponseDTO>() {
                }.getType());
            } catch (Exception e) {
                satispayGetNewPacketForKoException(e);
                return;
            }
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onSatispayGetNewPacketResponseAvailable(satispayGetNewPacketResponseDTO, satispayGetNewPacketTaskParameters);
        }
        uiHandler.post(() -> {
            executeNextTask();
        });
    }

    @Override
    public void satispayGetNewPacketForKoExecuted(String responseBody, SatispayKoTransaction satispayKoTransaction, int attemptNumber) {
        Log.d(LOG_TAG, "satispayGetNewPacketForKoExecuted");
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO;
            try {
                satispayGetNewPacketResponseDTO = new Gson().fromJson(responseBody, new TypeToken<SatispayGetNewPacketResponseDTO>() {
                }.getType());
            } catch (Exception e) {
                satispayGetNewPacketForKoException(e);
                return;
            }
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onSatispayGetKoTransactionResponseAvailable(satispayGetNewPacketResponseDTO, satispayKoTransaction);
        }
        uiHandler.post(() -> {
            executeNextTask();
        });
    }

    @Override
    public void satispayGetNewPacketForKoStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "satispayGetNewPacketStatusCode: " + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder)contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, action);
        }
    }

    @Override
    public void satispayGetNewPacketStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "satispayGetNewPacketStatusCode: " + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, action);
        }
    }

    @Override
    public void satispayGetNewPacketStarted() {
        /* nope */
    }

    /**
     * Used for 403: fully resets app data, opens login and finishes the calling activity.
     */
    public class Error403NewFluxListener implements DialogInterface.OnClickListener {
        /**
         * Looks up the DBManager singleton from the weakly held context. Every step here
         * dereferences that context, so it must still be available when the dialog is clicked.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            DBManager dbManager = DBManager.getInstance(contextWeakReference.get());
            Util.resetApplicationData(contextWeakReference.get(), dbManager);
            Intent intent = new Intent(contextWeakReference.get(), LoginActivity.class);
            contextWeakReference.get().startActivity(intent);
            ((Activity) contextWeakReference.get()).finish();
        }
    }

    /**
     * Performs the same steps as the 403 listener; it is attached to the alert shown for status
     * 409.
     */
    private class Error409NewFluxListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            DBManager dbManager = DBManager.getInstance(contextWeakReference.get());
            Util.resetApplicationData(contextWeakReference.get(), dbManager);
            Intent intent = new Intent(contextWeakReference.get(), LoginActivity.class);
            contextWeakReference.get().startActivity(intent);
            ((Activity) contextWeakReference.get()).finish();
        }
    }

}
