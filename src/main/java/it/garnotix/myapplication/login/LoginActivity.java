/*
 * Runs the login screen. On start it shows a welcome wizard or checks the runtime permissions,
 * then enables the enter and register buttons. Enter goes straight to MainActivity when an access
 * token is stored and no password change is forced. Otherwise login uses either an embedded
 * WebView flow on Android M and older, whose callback URL carries the token and user name, or
 * starts EnterActivity. With a token, userInfoWithWalletTask saves the profile and wallets, may
 * resend backup transactions through SendTransactionsManager, then registers the Firebase token
 * and ends in loginCompleted. webViewStatus, the preferences and dbManager are shared by all these
 * steps, and internetConnectivityMonitor exists only after the permission check has passed.
 */
package it.garnotix.myapplication.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.firebase.FirebaseBroadcastReceiver;
import it.garnotix.myapplication.firebase.FirebaseNotificationsBuilder;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.forgotten_password.ChangePasswordActivity;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.registration.RegisterActivityStep1;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.transactions.SendBackupTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.transactions.TransactionsUtil;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as SendTransactionsManagerResponder to receive the results of backup transaction sends and
 * payment checks, and as GetMerchantEmailCallback to finish the account-recovery path that follows
 * an HTTP 409 on the user-info request.
 */
public class LoginActivity extends ActivityWithDialogs implements SendTransactionsManagerResponder, GetMerchantEmailCallback {

    private static final String LOG_TAG = "LoginActivity";

    /**
     * Sent with the permission request; onRequestPermissionsResult acts only on this value and
     * logs any other code as an error.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * All three endpoints are called with "Bearer " plus an access token. The user-info endpoint
     * returns the profile and wallet list parsed in userInfoWithWalletTask; the token endpoint
     * takes the Firebase token; the merchant endpoint returns the address used for account
     * recovery.
     */
    private static final String USER_WALLETS_SERVICE_URL = "https://vending.backend.example/wallet/v8/userInfoWithWallets";
    private static final String FIREBASE_TOKEN_SERVICE_URL = "https://vending.backend.example/wallet/v1/accounts/notification/token";
    private static final String MERCHANT_EMAIL_SERVICE_URL = "https://vending.backend.example/wallet/v3/merchant/email";

    private WebView oauthWebView;
    /**
     * Obtained once in onCreate and shared by every preference write in this class and by the Util
     * helpers it is passed to; changes become visible only after apply() runs on it.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;

    private BroadcastReceiver firebaseBroadcastReceiver;
    /**
     * Both flags are reread from preferences each time the buttons are enabled; if either is true,
     * the enter button opens ChangePasswordActivity instead of logging in.
     */
    private boolean isForceResetPassword;
    private boolean isPswSystemGenerated;
    /**
     * Created only in safelyPerformPreliminaryOperations once all permissions are held. login and
     * sendBackupTransactions call it without a null check, so neither may run before that point.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    /**
     * Tracks the WebView login: OPENING while cookies are removed, CANCELABLE while the login page
     * is shown, NOT_CANCELABLE once the callback URL has arrived, CLOSING during teardown and
     * INVISIBLE otherwise. onBackPressed and RemoveCookiesCallback both branch on this value.
     */
    private WebViewStatus webViewStatus = WebViewStatus.INVISIBLE;
    private DBManager dbManager;
    /**
     * Bound to the main looper; used to post the creation of the send manager and the Firebase
     * failure toast onto the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first backup send. While it is non-null, sendBackupTransactions does nothing;
     * onTaskFailedWithHttpStatusCode sets it back to null so that a later login attempt can build
     * a new one.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    /**
     * True while a system permission dialog is pending, so repeated calls to
     * safelyPerformPreliminaryOperations do not issue a second request; onRequestPermissionsResult
     * clears it before handling the outcome.
     */
    private boolean thereIsAPendingRuntimePermissionRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);
        dbManager = DBManager.getInstance(this);

        // Extras are present when the activity is launched from a notification tap. They are
        // stored before the layout is built, so the notification is kept even when this instance
        // finishes at the end of onCreate.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            savePendingFirebaseNotificationsFrom(extra);
        }

        setContentView(R.layout.activity_login);
        oauthWebView = findViewById(R.id.activity_login_web_view);
        progressBar = findViewById(R.id.activity_login_progress_bar);
        // Private preference file that holds the access token, the user profile, the password
        // flags and the wizard state read throughout this class.
        sharedPreferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        firebaseBroadcastReceiver = new FirebaseBroadcastReceiver();

        // From Tiramisu on, a receiver registered at runtime must state whether other apps may
        // send to it. This one is registered as exported, and onDestroy unregisters it through the
        // matching helper with the same flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Util.safelyRegisterBroadcastReceiverOverTiramisu(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            Util.safelyRegisterBroadcastReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter());
        }

        // Se l'activity non e' la radice del task ed e' stata rilanciata dal launcher
        // mentre c'e' un pagamento Zeta in sospeso, si chiude questa istanza
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                // The flag is read from the preference file opened above, so this check has to
                // stay after sharedPreferences is assigned.
                boolean thereIsAPendingZetaPayment = sharedPreferences.getBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false);
                if (thereIsAPendingZetaPayment) {
                    // Finishing here closes only this duplicate instance. Setup above has already
                    // run, so onDestroy still finds the receiver to unregister and the database to
                    // close.
                    finish();
                }
            }
        }
    }

    /**
     * Runs on every return to the screen, so the wizard check and the permission check repeat each
     * time. The wizard keeps appearing until LoginUtil reports from preferences that it is no
     * longer needed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (LoginUtil.wizardNeedsToBeShown(sharedPreferences)) {
            Intent startWizard = new Intent(this, ScreenSlidePagerActivity.class);
            startWizard.putExtra("WIZARD_TYPE", WizardType.WELCOME);
            startActivity(startWizard);
        } else {
            // Asks for missing permissions or, when all are held, prepares the device id, the
            // backup manager and the connectivity monitor, then enables the buttons.
            safelyPerformPreliminaryOperations();

            if (getResources().getBoolean(R.bool.app_stage)) {
                findViewById(R.id.activity_login_app_stage_view).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Releases resources in the reverse order of onCreate. The WebView is blanked, the Firebase
     * receiver is unregistered with the same exported flag used to register it, and the database
     * is closed before the superclass call.
     */
    @Override
    protected void onDestroy() {
        clearAndHideWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, firebaseBroadcastReceiver, Context.RECEIVER_EXPORTED);
        } else {
            Util.safelyUnregisterBroadcastReceiver(this, firebaseBroadcastReceiver);
        }
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * Above M the method does nothing, so Back neither closes the activity nor affects the login.
     * At M and below, the OPENING, NOT_CANCELABLE and CLOSING states also ignore Back, so a token
     * exchange or a teardown already under way is not cut short.
     */
    @Override
    public void onBackPressed() {
        // il tasto Back viene gestito solo fino a Marshmallow: chiude la WebView se e' cancellabile
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            switch (webViewStatus) {
                case CANCELABLE:
                    clearAndHideWebView();
                    break;
                case INVISIBLE:
                    super.onBackPressed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When the activity is already running, a new notification intent arrives here instead of in
     * onCreate and is stored the same way; getIntent() keeps returning the original intent because
     * setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        if (extra != null) {
            savePendingFirebaseNotificationsFrom(extra);
        }
    }

    /**
     * The pending flag is cleared first because outcomes 1, 2 and 4 call
     * safelyPerformPreliminaryOperations, which would return at once while the flag is still set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResults));

        thereIsAPendingRuntimePermissionRequest = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:


                switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
                    // permessi concessi
                    case 1:
                        safelyPerformPreliminaryOperations();
                        break;
                    // permessi negati definitivamente
                    case 3:
                        // Permanently denied permissions cannot be requested again from this
                        // screen, so dismissing the dialog closes the activity.
                        showAlertDialog(
                                PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults),
                                getString(android.R.string.ok),
                                (dialogInterface, i) -> finish()
                        );
                        break;
                    // permessi negati
                    case 2:
                        // After a plain denial, OK runs the check again, which asks for the
                        // still-missing permissions once more.
                        showAlertDialog(
                                PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults),
                                getString(android.R.string.ok),
                                (dialogInterface, i) -> safelyPerformPreliminaryOperations()
                        );
                        break;
                    // richiesta annullata
                    case 4:
                        // A cancelled request is handled like a grant: the check runs again and
                        // asks anew if any permission is still missing.
                        safelyPerformPreliminaryOperations();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                        break;
                }
                break;
            default:
                Log.e(LOG_TAG, "Errore: in onRequestPermissionsResult arriva un request code non previsto");
                break;
        }
    }

    /**
     * Posts the device and app details with the stored bearer token. On success, the profile goes
     * to preferences and each wallet to the database, and the flow continues with backup
     * transactions or Firebase registration. Each error path resets local data and, directly or
     * after the merchant email request, reopens the login buttons.
     */
    private void userInfoWithWalletTask() {

        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObject jsonBody = new JsonObject();

        // Read once and captured by getHeaders and by the 409 branch, so both keep this value
        // whatever the later reset calls do to preferences.
        final String accessToken = Util.getStoredAccessToken(sharedPreferences);

        jsonBody.add("mobileDetails", Util.createMobileDetailsObjectNode(sharedPreferences));
        jsonBody.add("appDetails", Util.createAppDetailsObjectNode(sharedPreferences));
        jsonBody.addProperty("source", "speak");

        // Built once here and returned by the getBody override, because the constructor receives a
        // null JSONObject and so sends no body of its own.
        final String finalRequestBody = jsonBody.toString();

        JsonObjectRequest postRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        USER_WALLETS_SERVICE_URL,
                        null,
                        jsonObject -> {
                            Log.d(LOG_TAG, "UserInfoTask avvenuto con successo: " + jsonObject);
                            try {
                                for (int i = 0; i < jsonObject.length(); i++) {
                                    Log.d(LOG_TAG, jsonObject.getString("userInfo"));
                                }

                                // A missing key or a wrong type throws JSONException, which is
                                // rethrown as RuntimeException from the listener, so
                                // hideProgressDialog at the end is never reached in that case.
                                JSONObject userProfile = jsonObject.getJSONObject("userInfo").getJSONObject("userProfile");
                                Long userId = userProfile.getLong("userId");
                                Log.i(LOG_TAG, "UserInfoSucceeded. UserId: " + userId);

                                // The profile is saved before the wallets. "id" later gates
                                // registerFirebaseTokenToServer, and the two password flags decide
                                // what the enter button does.
                                sharedPreferencesEditor.putLong("id", userProfile.getLong("userId"));
                                sharedPreferencesEditor.putString("userName", userProfile.getString("userName"));
                                sharedPreferencesEditor.putString("email", userProfile.getString("email"));
                                sharedPreferencesEditor.putString("firstName", userProfile.getString("firstName"));
                                sharedPreferencesEditor.putString("lastName", userProfile.getString("lastName"));
                                sharedPreferencesEditor.putString("user_gender", userProfile.getString("gender"));
                                sharedPreferencesEditor.putBoolean("PASSWORD_SYSTEM_GENERATED", userProfile.getBoolean("isPwdSystemGenerated"));
                                sharedPreferencesEditor.putBoolean("FORCE_RESET_PASSWORD", userProfile.getBoolean("forceResetPassword"));

                                sharedPreferencesEditor.apply();

                                // Each wallet is inserted as soon as it is parsed, so a parse
                                // failure partway through leaves the wallets before it in the
                                // database.
                                JSONArray wallets = jsonObject.getJSONArray("wallets");
                                for (int j = 0; j < wallets.length(); j++) {
                                    Wallet wallet = new Wallet(
                                            wallets.getJSONObject(j).getInt("accountId"),
                                            wallets.getJSONObject(j).getJSONObject("merchantInfo").getString("companyName"),
                                            wallets.getJSONObject(j).getInt("balance"),
                                            wallets.getJSONObject(j).getLong("merchantId"),
                                            wallets.getJSONObject(j).getLong("locationCode"),
                                            wallets.getJSONObject(j).getString("createdAt"),
                                            wallets.getJSONObject(j).getString("devicePacketV1"),
                                            wallets.getJSONObject(j).getString("devicePacketV2"),
                                            wallets.getJSONObject(j).getJSONObject("merchantInfo").getString("currency"),//currency
                                            wallets.getJSONObject(j).getJSONObject("merchantInfo").getLong("decimalPlaces"),//decimal_places
                                            wallets.getJSONObject(j).getJSONObject("merchantInfo").getString("country"), //country
                                            userId,
                                            wallets.getJSONObject(j).getJSONObject("merchantInfo").getInt("scaleFactor"),
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            wallets.getJSONObject(j).getJSONObject("merchantInfo").getInt("maxCharge")//max charge
                                    );
                                    dbManager.insertWallet(wallet);
                                    Log.i(LOG_TAG, "Inserito nel DB wallet con merchant id: " + wallets.getJSONObject(j).getLong("merchantId") + " e location code: " + wallets.getJSONObject(j).getLong("locationCode"));


                                    // The promotion expiry is keyed by wallet.getId(), which is
                                    // read after insertWallet has run on the object.
                                    int walletId = wallet.getId();
                                    // org.json returns a JSON null from getString as the text
                                    // "null", so that string, not a Java null, marks a wallet
                                    // without a promotion. Otherwise the value is multiplied by
                                    // 1000 before it is stored; for example, 60 becomes 60000.
                                    if (wallets.getJSONObject(j).getString("endPromotion").equals("null")) {
                                        Util.storeSocialDrinksExpirationTime(sharedPreferencesEditor, walletId, null);
                                    } else {
                                        Long endPromotion = wallets.getJSONObject(j).getLong("endPromotion");
                                        Util.storeSocialDrinksExpirationTime(sharedPreferencesEditor, walletId, endPromotion * 1000);

                                        // Se e' presente un pacchetto con promozione si informa l'uso con un toast
                                        String merchantName = wallets.getJSONObject(j).getJSONObject("merchantInfo").getString(
                                                "companyName"
                                        );
                                        String devicePacketV2 = wallets.getJSONObject(j).getString(
                                                "devicePacketV2"
                                        );

                                        // The toast appears only when the V2 packet parses (the
                                        // builder result is checked for null) and reports a
                                        // free-drinks promotion; the promotion counter is placed
                                        // in the message.
                                        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(devicePacketV2).build();
                                        if (accessPacketParser != null && accessPacketParser.hasFreeDrinksPromotion()) {
                                            ToastManager.showCustomToast(getString(
                                                            R.string.free_drinks_on_sync,
                                                            merchantName,
                                                            String.valueOf(accessPacketParser.getPromotionCounter())),
                                                    LoginActivity.this);

                                        }

                                    }


                                }
                                // Pending backup transactions are sent first. Their queue ends in
                                // onTaskQueueTerminated, which then asks for the Firebase token,
                                // so both branches reach getFirebaseToken.
                                if (dbManager.isThereAPendingBackupTransaction()) {
                                    sendBackupTransactions();
                                } else {
                                    getFirebaseToken();
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }

                            hideProgressDialog();
                        },
                        error -> {
                            Log.e(LOG_TAG, "userInfoFailedWithException:" + error.getMessage());

                            // With an HTTP response, the status code picks the cleanup. Without
                            // one, the failure happened at the transport level and only the error
                            // class picks the message.
                            if (error.networkResponse != null) {
                                Log.e(LOG_TAG, "userInfoFailedWithHttpStatusCode: " + error.networkResponse.statusCode);
                                switch (error.networkResponse.statusCode) {
                                    // Leads to the account-recovery dialog. The merchant email
                                    // comes from the server when the
                                    // runtime_merchant_email_required resource is true; otherwise
                                    // it comes from the default string resource.
                                    case 409:
                                        Util.resetApplicationData(this, dbManager);

                                        if (getResources().getBoolean(R.bool.runtime_merchant_email_required)) {
                                            getMerchantEmailTask(accessToken);
                                        } else {
                                            clearAndHideWebView();
                                            recoverAccount(getString(R.string.default_merchant_email));
                                        }
                                        break;
                                    case 500: //internal server error
                                        Util.resetApplicationData(this, dbManager);
                                        clearAndHideWebView();
                                        ToastManager.showCustomToast(R.string.internalServerError, this);
                                        break;
                                    // 400 and 401 use the separate resetApplicationDataFor400 and
                                    // ask the user to log in again; every other status uses
                                    // resetApplicationData.
                                    case 400:
                                    case 401:
                                        Util.resetApplicationDataFor400(this, dbManager);
                                        clearAndHideWebView();
                                        ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                                        break;
                                    default:
                                        Util.resetApplicationData(this, dbManager);
                                        clearAndHideWebView();
                                        ToastManager.showCustomToast(R.string.login_failed, this);

                                        break;
                                }
                            } else {
                                Log.e(LOG_TAG, "userInfoFailedWithException:" + error.getMessage());
                                Util.resetApplicationData(this, dbManager);
                                clearAndHideWebView();
                                // Only NoConnectionError gets the server-connection message; other
                                // transport failures, such as a Volley timeout, show the generic
                                // login failure.
                                if (error instanceof NoConnectionError) {
                                    ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
                                } else {
                                    ToastManager.showCustomToast(R.string.login_failed, this);
                                }

                            }
                        }) {
                    @Override
                    public byte[] getBody() {
                        return finalRequestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + accessToken);
                        return headers;
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
        // Volley timeouts are in milliseconds, so the single attempt may wait 40000 ms before the
        // error listener receives the failure.
        postRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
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

        queue.add(postRequest);
    }

    /**
     * Applies a successful recharge. The wallet takes the new packets and the server balance, a
     * temporary transaction records the amount from the task parameters, and the pending entry for
     * this charge is deleted.
     */
    private void satispayGetNewPacketTaskSuccessful(String devicePacketV1, String devicePacketV2, WalletInfo walletInfo, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        int accountNumber = walletInfo.getAccountNumber();
        int balance = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long locationId = walletInfo.getLocationCode();

        dbManager.refreshWallet(accountNumber, devicePacketV1, devicePacketV2, balance, 0);//0=isPrepaid

        Date today = new Date();

        // The id -1 and the zero fields are passed as they are; the timestamp is the device clock
        // in milliseconds at the moment the response is handled.
        Transazione trans = new Transazione(
                -1,
                accountNumber,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,//isPrepaid
                today.getTime(),
                merchantId,
                0,
                satispayGetNewPacketTaskParameters.getAmount(),
                0L,
                locationId,
                0,//pending
                balance,
                "",
                devicePacketV2,
                0L
        );
        dbManager.insertTempTransaction(trans);
        // On success, the pending entry is matched by charge id and the account number from the
        // response; the error paths match it by the wallet id from the parameters instead.
        dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), walletInfo.getAccountNumber());
        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
    }

    /**
     * Codes 103 and 115 only show a dialog and keep the pending entry. 108 wipes local data
     * through the 409 alert. All other codes, including unknown ones, delete the pending entry
     * before showing their dialog.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {

        // Switching on an Integer unboxes it, so a null error code throws NullPointerException at
        // this point.
        switch (errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit), getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found), getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.firebase_recharge_used), getString(android.R.string.ok), null);
                break;
            case 117://annullato
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_canceled), getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
        }
    }

    /**
     * Only starts the flow: the status becomes OPENING and the login form is hidden. The login
     * page is loaded later by RemoveCookiesCallback, once every cookie has been removed, so it
     * opens without cookies from an earlier session.
     */
    private void showWebViewAndLoadUrl() {
        webViewStatus = WebViewStatus.OPENING;
        findViewById(R.id.activity_login_content).setVisibility(View.GONE);
        CookieManager.getInstance().removeAllCookies(new RemoveCookiesCallback());
    }

    /**
     * The client is detached before stopLoading and the blank load, so these calls do not reach
     * onWebViewPageStarted or manageErrorCode. The status ends as INVISIBLE and the buttons work
     * again, which makes this the common exit of the login failure paths.
     */
    private void clearAndHideWebView() {
        webViewStatus = WebViewStatus.CLOSING;
        oauthWebView.setWebViewClient(null);
        oauthWebView.getSettings().setJavaScriptEnabled(false);
        oauthWebView.stopLoading();
        oauthWebView.loadUrl("about:blank");
        oauthWebView.setVisibility(View.GONE);
        findViewById(R.id.activity_login_content).setVisibility(View.VISIBLE);
        webViewStatus = WebViewStatus.INVISIBLE;
        hideProgressBarAndEnableLoginButtons();
    }

    /**
     * The flags are reread because userInfoWithWalletTask may have just changed them. The
     * listeners are set again on each call because showProgressBarAndDisableLoginButtons removes
     * them.
     */
    private void hideProgressBarAndEnableLoginButtons() {

        isForceResetPassword = sharedPreferences.getBoolean("FORCE_RESET_PASSWORD", false);
        isPswSystemGenerated = sharedPreferences.getBoolean("PASSWORD_SYSTEM_GENERATED", false);

        progressBar.setVisibility(View.INVISIBLE);

        findViewById(R.id.activity_login_btn_enter).setOnClickListener(v -> {

            final String storedAccessToken = Util.getStoredAccessToken(sharedPreferences);

            // A forced or system-generated password takes priority over both the login and the
            // stored token.
            if (isPswSystemGenerated || isForceResetPassword) {
                Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                startActivity(intent);

            } else if (TextUtils.isEmpty(storedAccessToken)) {
                // With no token, a fresh login starts.
                login();
            } else {
                // With a stored token, the network is skipped and MainActivity opens at once.
                showProgressBarAndDisableLoginButtons();
                loginCompleted();
            }
        });

        findViewById(R.id.activity_login_btn_register).setOnClickListener(
                v -> startActivity(new Intent(this, RegisterActivityStep1.class))
        );
    }

    /**
     * The listeners are removed rather than the views disabled, so taps do nothing until
     * hideProgressBarAndEnableLoginButtons sets the listeners again.
     */
    private void showProgressBarAndDisableLoginButtons() {
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.activity_login_btn_enter).setOnClickListener(null);
        findViewById(R.id.activity_login_btn_register).setOnClickListener(null);
    }

    /**
     * Depends on internetConnectivityMonitor, so it can only run after the permission check. At M
     * and below the WebView flow is used; above M, EnterActivity handles the login.
     */
    private void login() {
        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                showWebViewAndLoadUrl();
            } else { //se parte nativo
                Intent intent = new Intent(LoginActivity.this, EnterActivity.class);
                startActivity(intent);
            }
        } else {
            ToastManager.showCustomToast(R.string.no_networks_available, this);
        }
    }

    /**
     * Each page start shows the progress bar. When the URL begins with the callback URI, the
     * WebView is detached and stopped before the token is parsed, and the status becomes
     * NOT_CANCELABLE so Back cannot abort the exchange.
     */
    private void onWebViewPageStarted(String url) {
        showProgressBarAndDisableLoginButtons();
        if (url.startsWith(LoginUtil.getCallbackUri(this))) {
            webViewStatus = WebViewStatus.NOT_CANCELABLE;
            oauthWebView.setWebViewClient(null);
            oauthWebView.stopLoading();
            oauthWebView.getSettings().setJavaScriptEnabled(false);
            extractAndStoreAccessToken(url);
        }
    }

    /**
     * For ordinary pages the buttons come back once loading ends; for the callback URI the view is
     * switched to a blank page.
     */
    private void onWebViewPageFinished(String url) {
        if (!url.startsWith(LoginUtil.getCallbackUri(this))) {
            hideProgressBarAndEnableLoginButtons();
        } else {
            oauthWebView.loadUrl("about:blank");
        }
    }

    /**
     * Errors on the callback URL do not count as failures, because the token is read from the URL
     * itself in onWebViewPageStarted. Other errors close the WebView and show a connection message
     * for a host-lookup failure or the generic login failure otherwise.
     */
    private void manageErrorCode(String failingUrl, int errorCode, String description) {
        if (!failingUrl.startsWith(LoginUtil.getCallbackUri(this))) {
            clearAndHideWebView();
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
            } else {
                ToastManager.showCustomToast(R.string.login_failed, this);
            }
            Log.e(LOG_TAG, "Errore: login fallito con error code " + errorCode + ". " + description);
        } else {
            oauthWebView.loadUrl("about:blank");
        }
    }

    /**
     * Runs when CookieManager has finished removing cookies. Only the OPENING state continues, so
     * if the flow was closed in the meantime the page is never loaded. The Boolean, which tells
     * whether any cookie was removed, is ignored.
     */
    private class RemoveCookiesCallback implements ValueCallback<Boolean> {

        @Override
        public void onReceiveValue(Boolean value) {
            switch (webViewStatus) {
                case OPENING:
                    oauthWebView.setVisibility(View.VISIBLE);
                    // JavaScript and the no-cache mode are enabled only for the login page;
                    // clearAndHideWebView turns JavaScript off again. The status becomes
                    // CANCELABLE before loadUrl, so Back works while the page is loading.
                    oauthWebView.setWebViewClient(new PreMarshmallowLoginWebViewClient());
                    oauthWebView.getSettings().setJavaScriptEnabled(true);
                    oauthWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webViewStatus = WebViewStatus.CANCELABLE;
                    oauthWebView.loadUrl(LoginUtil.buildOauthUrl(LoginActivity.this));
                    break;

                case CANCELABLE:
                case NOT_CANCELABLE:
                case CLOSING:
                case INVISIBLE:
                default:
                    break;
            }
        }
    }

    /**
     * Forwards page events to the shared handlers. Its onReceivedError uses the request-based
     * overload introduced in Android M and reads the error code and description from
     * WebResourceError.
     */
    private class MarshmallowLoginWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            onWebViewPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LoginActivity.this.onWebViewPageFinished(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            manageErrorCode(request.getUrl().toString(), error.getErrorCode(), error.getDescription().toString());
        }
    }

    /**
     * Installed by RemoveCookiesCallback. It overrides the deprecated onReceivedError overload
     * that takes an int code and the failing URL, which is the one older releases call; hence the
     * warning suppression.
     */
    @SuppressWarnings("deprecation")
    private class PreMarshmallowLoginWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            onWebViewPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onWebViewPageFinished(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            manageErrorCode(failingUrl, errorCode, description);
        }
    }

    /**
     * Takes the token between "access_token=" and "&token_type", and the user name between
     * "userName=" and "&userRole". Each start marker must be found after index 0 and its end
     * marker after the start. For example,
     * "cb#access_token=t1&token_type=x&userName=u1&userRole=y" yields the token "t1" and the user
     * "u1".
     */
    private void extractAndStoreAccessToken(String url) {
        int accessTokenFromIndex = url.indexOf("access_token=");
        int accessTokenToIndex = url.indexOf("&token_type");

        int userNameFromIndex = url.indexOf("userName=");
        int userNameToIndex = url.indexOf("&userRole");

        if (accessTokenFromIndex > 0 && accessTokenToIndex > accessTokenFromIndex &&
                userNameFromIndex > 0 && userNameToIndex > userNameFromIndex) {

            final String accessToken = url.substring(accessTokenFromIndex + "access_token=".length(), accessTokenToIndex);
            // "userName".length() + 1 skips the same 9 characters as "userName=".
            String newUserName = url.substring(userNameFromIndex + "userName".length() + 1, userNameToIndex);

            String userNameShared = sharedPreferences.getString("userName", null);

            // With no stored user, all local data is reset before the new token is saved. For the
            // same user, resetApplicationDataFor400 is used instead. A different user is refused
            // with a dialog naming the stored user, and nothing is saved.
            if (TextUtils.isEmpty(userNameShared)) {

                Util.resetApplicationData(this, dbManager);

                // apply updates the in-memory preferences immediately, so userInfoWithWalletTask
                // sees the new token when it reads it back through Util.getStoredAccessToken.
                sharedPreferencesEditor.putString("access_token", accessToken);
                sharedPreferencesEditor.apply();
                userInfoWithWalletTask();

            } else {

                if (userNameShared.equals(newUserName)) {

                    Util.resetApplicationDataFor400(this, dbManager);
                    sharedPreferencesEditor.putString("access_token", accessToken);
                    sharedPreferencesEditor.apply();
                    userInfoWithWalletTask();

                } else {
                    // The progress bar is hidden here by hand because the button listeners stay
                    // removed until the dialog's OK runs clearAndHideWebView.
                    progressBar.setVisibility(View.INVISIBLE);
                    showAlertDialog(
                            getString(R.string.login_user_mismatch_error, userNameShared),
                            getString(android.R.string.ok),
                            (dialogInterface, i) -> {
                                clearAndHideWebView();
                            }
                    );

                }
            }
        } else {
            // A callback URL without the expected markers ends as a failed login.
            ToastManager.showCustomToast(R.string.login_failed, this);
            clearAndHideWebView();
        }
    }

    /**
     * Does nothing if a manager already exists. Otherwise a connection is required: offline, local
     * data is reset and the login form returns; online, the manager is built and started on the
     * main thread, and its callbacks below continue the flow.
     */
    private void sendBackupTransactions() {
        Log.i(LOG_TAG, "sendBackupTransactions");
        final SendTransactionsTaskFields sendTransactionsTaskFields = new SendBackupTransactionsTaskFields();
        if (sendTransactionsManager == null) {
            if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                uiHandler.post(() -> {
                    sendTransactionsManager = new SendTransactionsManager(this, dbManager, sendTransactionsTaskFields);
                    sendTransactionsManager.executeNextTask();
                });
            } else {
                ToastManager.showCustomToast(R.string.no_networks_available, this);
                Util.resetApplicationData(this, dbManager);
                clearAndHideWebView();
            }
        }
    }

    /**
     * Finishing removes this screen from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void loginCompleted() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Called from onStart and from the permission results; the flag prevents a second request
     * while a dialog is showing. With every permission held, it sets up the unique device id, the
     * backup manager and the connectivity monitor before the buttons become usable.
     */
    private void safelyPerformPreliminaryOperations() {
        if (thereIsAPendingRuntimePermissionRequest) {
            return;
        }


        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.getAllNecessaryPermissionsBySdk())) {
            thereIsAPendingRuntimePermissionRequest = true;

            ActivityCompat.requestPermissions(this, PermissionsUtil.getAllNecessaryPermissionsBySdk(), PERMISSIONS_REQUEST_CODE);
        } else {
            LoginUtil.initUniqueMobileId(this, sharedPreferences, sharedPreferencesEditor);
            dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(this), Util.getBackupFileName(this));
            internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
            hideProgressBarAndEnableLoginButtons();
        }
    }

    /**
     * "type" arrives as numeric text: 1 and 2 go to saveFrontEndBonusNotification, 3 to
     * saveP2PNotification, 4 to 6 to saveFreeDrinksNotification with the type passed along, 10 to
     * saveInfoNotification, and any other number is ignored. Integer.parseInt throws
     * NumberFormatException on non-numeric text, and nothing here catches it.
     */
    private void savePendingFirebaseNotificationsFrom(Bundle extra) {
        String type = extra.getString("type");

        if (type != null) {
            switch (Integer.parseInt(type)) {
                case 1:
                case 2:
                    saveFrontEndBonusNotification(extra);
                    break;
                case 3:
                    saveP2PNotification(extra);
                    break;
                case 4:
                case 5:
                case 6:
                    saveFreeDrinksNotification(extra, Integer.parseInt(type));
                    break;
                case 10:
                    saveInfoNotification(extra);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the builder throws, the failure is logged, an unexpected-error toast is shown and nothing
     * is stored. Otherwise the merchant id comes from the local wallet, or is 0 when the wallet id
     * is not yet in the database.
     */
    private void saveFreeDrinksNotification(Bundle extra, int typeOfFreeDrinksNotification) {
        FirebaseNotification firebaseNotification;
        try {
            firebaseNotification = new FirebaseNotificationsBuilder()
                    .setDefaultPromotionNotificationFrom(
                            extra,
                            typeOfFreeDrinksNotification
                    ).build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveFreeDrinksNotification:" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        Wallet wallet = dbManager.findWalletById(firebaseNotification.getWalletId());
        firebaseNotification.setMerchantId((wallet != null) ? wallet.getMerchantId() : 0);
        dbManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
    }

    /**
     * Same lookup as for free drinks, but the notification is stored with
     * insertUnknownNotificationOrUpdateNotificationAsUsed.
     */
    private void saveFrontEndBonusNotification(Bundle extra) {
        FirebaseNotification firebaseNotification;
        try {
            firebaseNotification = new FirebaseNotificationsBuilder().setDefaultBonusNotificationFrom(extra).build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveFrontEndBonusNotification" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        Wallet wallet = dbManager.findWalletById(firebaseNotification.getWalletId());
        firebaseNotification.setMerchantId((wallet != null) ? wallet.getMerchantId() : 0);
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
    }


    /**
     * Info notifications are stored without a merchant id lookup.
     */
    private void saveInfoNotification(Bundle extra) {
        FirebaseNotification firebaseNotification;
        try {
            firebaseNotification = new FirebaseNotificationsBuilder().setDefaultInfoNotificationFrom(extra).build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveInfoNotification" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        dbManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
    }


    /**
     * P2P notifications skip the merchant lookup and use the same insert as bonus notifications.
     */
    private void saveP2PNotification(Bundle extra) {
        FirebaseNotification firebaseNotification;
        try {
            firebaseNotification = new FirebaseNotificationsBuilder().setDefaultP2PNotificationFrom(extra).build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveP2PNotification" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
    }

    /**
     * Asks Firebase for the device token asynchronously. A token is sent to the server, while a
     * null result or a failed task goes to getFirebaseTokenFailed, so every outcome ends in
     * loginCompleted.
     */
    private void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                if (token != null) {
                    registerFirebaseTokenToServer(token);
                    Log.d(LOG_TAG, "Il token è pari a : " + token);
                } else {
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase: task.getResult = null");
                    getFirebaseTokenFailed();
                }
            } else {
                Exception e = task.getException();

                if (e != null) {
                    String message = e.getMessage();
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase\n" + ((message == null) ? "exception message == null" : message));
                } else {
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase");
                }
                getFirebaseTokenFailed();

            }
        });
    }

    /**
     * The body carries the user id and the token. Success and failure both open MainActivity;
     * failure only adds a toast through getFirebaseTokenFailed.
     */
    private void sendFirebaseTokenTask(final String accessToken, final String firebaseToken, long userId) {

        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("userId", userId);
        jsonBody.addProperty("registrationToken", firebaseToken);
        final String finalRequestBody = jsonBody.toString();

        JsonObjectRequest postRequest = new JsonObjectRequest(
                Request.Method.POST,
                FIREBASE_TOKEN_SERVICE_URL,
                null,
                response -> loginCompleted(),
                error -> getFirebaseTokenFailed()) {

            @Override
            public byte[] getBody() {
                return finalRequestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Same policy as the user-info request: up to 40000 ms for the single attempt.
        postRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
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

        queue.add(postRequest);
    }


    /**
     * Quando recupero il token Firebase, lo invio al server.
     *
     * @param token token Firebase da registrare
     */
    private void registerFirebaseTokenToServer(String token) {
        Log.i(LOG_TAG, "registerFirebaseTokenToServer");
        final String accessToken = Util.getStoredAccessToken(sharedPreferences);
        // A missing "id" reads as 0, which, like an empty token, skips the request and counts as a
        // failure.
        long userId = sharedPreferences.getLong("id", 0);
        if (userId == 0 || TextUtils.isEmpty(accessToken)) {
            getFirebaseTokenFailed();
        } else {
            sendFirebaseTokenTask(accessToken, token, userId);
        }
    }

    /**
     * Login completes whether or not registration worked; a failure only shows a toast, posted
     * through uiHandler.
     */
    private void getFirebaseTokenFailed() {
        uiHandler.post(() -> {
            ToastManager.showCustomToast(R.string.firebase_registration_failed, this);
        });
        loginCompleted();
    }


    /**
     * The dialog joins the logged-in-elsewhere message with a postfix naming merchantEmail. OK
     * opens an email to that address with the recovery subject and an empty body.
     */
    private void recoverAccount(String merchantEmail) {
        showAlertDialog(
                getString(R.string.logged_in_elsewhere, getString(R.string.app_name)) + ".\n" +
                        getString(R.string.logged_in_elsewhere_postfix, merchantEmail),
                getString(android.R.string.ok),
                (dialogInterface, i) -> Util.sendEmail(
                        this,
                        merchantEmail,
                        getString(R.string.email_subject_for_account_recovery),
                        ""
                )
        );
    }

    /**
     * The status "OK" applies the new packets; any other status passes the numeric error to
     * satispayGetNewPacketTaskExecutedWithErrorCode. Calling equals on getStatus throws if the
     * status is null.
     */
    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO responseDTO, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {

        if (responseDTO.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(responseDTO.getDevicePacketV1(), responseDTO.getDevicePacketV2(), responseDTO.getWalletInfo(), satispayGetNewPacketTaskParameters);
        } else {
            Integer errorCode = responseDTO.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, satispayGetNewPacketTaskParameters);
        }
    }

    /**
     * The pending entry is deleted on success and on every error except 103 and 108, which leave
     * it stored. The wallet is refreshed and a recharge transaction recorded only on success.
     */
    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO responseDTO, StripePendingTransaction stripePendingTransaction) {
        if (responseDTO.getStatus().equals("OK")) {
            dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());
        } else {
            switch (responseDTO.getError()) {
                case 103:
                case 108:
                    //Non si fa niente
                    break;
                default:
                    dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());
                    break;
            }
        }
        if (responseDTO.getStatus().equals("OK")) {
            int accountNumber = responseDTO.getWalletInfo().getAccountNumber();
            int balance = responseDTO.getWalletInfo().getBalance();
            long merchantId = responseDTO.getWalletInfo().getMerchantId();
            long locationId = responseDTO.getWalletInfo().getLocationCode();

            dbManager.refreshWallet(accountNumber,
                    responseDTO.getDevicePacketV1(),
                    responseDTO.getDevicePacketV2(),
                    balance,
                    0);//0 = isPrepaid
            Date today = new Date();
            // The pending amount is scaled by 10^2 and truncated to long, so 5.5 becomes 550 and
            // 5.555 becomes 555.
            Transazione trans = new Transazione(
                    -1,
                    accountNumber,
                    SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                    0,//isPrepaid
                    today.getTime(),
                    merchantId,
                    0,
                    (long) (stripePendingTransaction.getRechargeAmount() * (Math.pow(10, 2))),//rechargeAmount in cents
                    0L,
                    locationId,
                    0,
                    balance,
                    "",
                    responseDTO.getDevicePacketV2(),
                    0L);
            dbManager.insertTempTransaction(trans);
            showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
        }
    }

    /**
     * Left empty: results for ko transactions need no handling on this screen.
     */
    @Override
    public void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO responseDTO, SatispayKoTransaction satispayKoTransaction) {

    }

    @Override
    public void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO responseDTO, StripeKoTransaction stripeKoTransaction) {

    }

    /**
     * Left empty: the start of the queue needs no visible change here.
     */
    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction sendTransactionsTaskAction) {

    }

    /**
     * Only logs at error level; backup results reach this screen through
     * onBackupTransactionsResponseDataAvailable.
     */
    @Override
    public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO, SendTransactionsTaskFields field) {
        Log.e(LOG_TAG, "Errore: LoginActivity invia transazioni!");
    }

    /**
     * For each backup response, the stored transactions for that account, location and merchant
     * are deleted, and the wallet takes the server's packets and balance. Any returned recharges
     * are then passed to TransactionsUtil with 0L and false.
     */
    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO backupTransactionsResponseDTO) {

        int accountId = backupTransactionsResponseDTO.getWalletInfo().getAccountNumber();
        int locationId = backupTransactionsResponseDTO.getWalletInfo().getLocationCode();
        int merchantId = backupTransactionsResponseDTO.getWalletInfo().getMerchantId();

        Log.i(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + locationId + "->" + merchantId);
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(accountId, locationId, merchantId);

        String devicePacketV1 = backupTransactionsResponseDTO.getDevicePacketV1();
        String devicePacketV2 = backupTransactionsResponseDTO.getDevicePacketV2();
        int balance = backupTransactionsResponseDTO.getWalletInfo().getBalance();

        dbManager.refreshWallet(accountId, devicePacketV1, devicePacketV2, balance, 0); //isPrepaid=0


        List<RechargeResponse> rechargeList = backupTransactionsResponseDTO.getRechargeResponseList();

        if (rechargeList != null && !rechargeList.isEmpty()) {
            TransactionsUtil.manageRechargeResponseList(
                    this,
                    dbManager,
                    backupTransactionsResponseDTO,
                    0L,
                    false
            );
        }
    }

    /**
     * The manager is set to null so that a later sendBackupTransactions can build a new one. Every
     * status resets local data: 400 and 401 through resetApplicationDataFor400, the others through
     * resetApplicationData. 403 shows the disabled-user dialog; 409 shows the logged-in-elsewhere
     * dialog without the recovery email.
     */
    @Override
    public void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction sendTransactionsTaskAction) {

        Log.e(LOG_TAG, "onTaskFailedWithHttpStatusCode: " + httpStatusCode);
        clearAndHideWebView();
        sendTransactionsManager = null;

        switch (httpStatusCode) {
            case 400:
            case 401:
                Util.resetApplicationDataFor400(this, dbManager);
                ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                break;
            case 403:
                Util.resetApplicationData(this, dbManager);
                showAlertDialog(
                        getString(R.string.error_user_disabled),
                        getString(android.R.string.ok),
                        null
                );
                break;
            case 409:
                Util.resetApplicationData(this, dbManager);
                showAlertDialog(
                        getString(R.string.logged_in_elsewhere, getString(R.string.app_name)),
                        getString(android.R.string.ok),
                        null
                );
                break;
            case 500:
                Util.resetApplicationData(this, dbManager);
                ToastManager.showCustomToast(R.string.internalServerError, this);
                break;
            default:
                Util.resetApplicationData(this, dbManager);
                ToastManager.showCustomToast(R.string.login_failed, this);
                break;
        }
    }

    /**
     * Follows the transport-error branch of userInfoWithWalletTask: full reset, WebView closed,
     * and the connection message only for NoConnectionError.
     */
    @Override
    public void onTaskFailedWithException(Exception exception, boolean needToShowNetworkSnackBarAutomatically, SendTransactionsTaskAction sendTransactionsTaskAction) {
        Log.e(LOG_TAG, "onTaskFailedWithException:" + exception.getMessage());
        Util.resetApplicationData(this, dbManager);
        clearAndHideWebView();
        if (exception instanceof NoConnectionError) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    /**
     * When the backup queue ends, the normal flow resumes with Firebase registration.
     */
    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction lastExecutedTask) {
        Log.i(LOG_TAG, "onTaskQueueTerminated");
        getFirebaseToken();

    }

    /**
     * Sends a GET with only the bearer header. A reply without "email" throws JSONException, which
     * is rethrown, so neither merchantEmailRetrieved nor merchantEmailTaskFailed runs in that
     * case.
     */
    public void getMerchantEmailTask(final String accessToken) {
        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObjectRequest getRequest =
                new JsonObjectRequest(
                        Request.Method.GET,
                        MERCHANT_EMAIL_SERVICE_URL,
                        null,
                        jsonObject -> {
                            Log.d(LOG_TAG, "GetMerchantEmailTask avvenuto con successo");
                            try {
                                String merchantEmail = jsonObject.getString("email");
                                merchantEmailRetrieved(merchantEmail);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }

                        },
                        error -> {
                            Log.e(LOG_TAG, "GetMerchantEmailTask avvenuto con errore: " + error.getMessage());
                            merchantEmailTaskFailed();
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + accessToken);
                        return headers;
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
        // Same policy as the other two requests: up to 40000 ms for the single attempt.
        getRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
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
        queue.add(getRequest);
    }

    /**
     * Both outcomes close the WebView and show the recovery dialog; the failure path falls back to
     * the default merchant email resource.
     */
    @Override
    public void merchantEmailRetrieved(String merchantEmail) {
        clearAndHideWebView();
        recoverAccount(merchantEmail);
    }

    @Override
    public void merchantEmailTaskFailed() {
        clearAndHideWebView();
        recoverAccount(getString(R.string.default_merchant_email));
    }
}
