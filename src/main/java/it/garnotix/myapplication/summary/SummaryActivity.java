/*
 * Shows one wallet's summary, loaded from the local database by the "accountId" intent extra, and
 * routes from it to recharge, QR code, transfer, loyalty, promotion and transaction screens.
 * onCreate fills in the balance and progress bar, wires the buttons and registers two broadcast
 * receivers, which onDestroy unregisters before closing the database. A card recharge fetches the
 * wallet's payment-method codes with Volley, keeps the supported ones and either launches the only
 * one left or shows a picker fragment that calls back through the listener methods. QR recharge
 * results arrive as broadcasts: success refreshes the wallet and stores a transaction, and
 * failures are rebroadcast under other actions.
 */
package it.garnotix.myapplication.summary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.braintree.BraintreeActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.dto.QrCodeResponseDTO;
import it.garnotix.myapplication.fragment.PaymentMethodFragment;
import it.garnotix.myapplication.loyalty_card.LoyaltyCardActivity;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.p2p_send.SendP2PActivity;
import it.garnotix.myapplication.paypal.PayPalActivity;
import it.garnotix.myapplication.promotions.PromotionsActivity;
import it.garnotix.myapplication.qrcode.QrCodeActivity;
import it.garnotix.myapplication.satispay.SatispayActivity;
import it.garnotix.myapplication.stripe.StripeActivity;
import it.garnotix.myapplication.transactions.TransactionListActivity;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.myapplication.zeta.ZetaActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the payment-method listener so the picker fragment can call the launch methods back;
 * the same methods are also called directly by handlePaymentMethodsEnabledAndSupported when
 * exactly one supported method is left.
 */
public class SummaryActivity extends ActivityWithDialogs implements PaymentMethodFragment.PaymentMethodInteractionListener {

    private static final String LOG_TAG = "SummaryActivity";
    /**
     * Scale of the progress bar values: the primary progress is always set to this value, and the
     * secondary progress is the balance mapped onto the range 0 to this value.
     */
    private static final int MAX_VALUE_FIRST_PROGRESS = 75;
    /**
     * Set in onCreate and reloaded from the database in onRestart; the button listeners, the
     * loyalty error message and the balance text all read it.
     */
    private Wallet currentWallet;
    /**
     * Read once in onCreate and used for the payment-methods request; the loyalty flow reads the
     * token from preferences again instead of using this field.
     */
    private String accessToken;
    private DBManager dbManager;
    /**
     * Recreated on every gifts tap and shared with ChosenWalletForGiftsListener, which dismisses
     * it after a wallet row is chosen.
     */
    private AlertDialog chooseWalletAlertDialogGift;
    /**
     * Payment-method codes the app can launch; server codes are matched by exact, case-sensitive
     * string equality, so "paypal" would not match "PAYPAL".
     */
    private static final ArrayList<String> SUPPORTED_PAYMENT_METHODS = new ArrayList<>(Arrays.asList(
            "BRAINTREE", "PAYPAL", "SATISPAY", "STRIPE", "ZETA"
    ));

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // true mentre una richiesta di permessi runtime per il QR code attende il risultato
    private boolean thereIsAPendingRuntimePermissionRequest = false;
    /**
     * Wallet id from the launching intent; also read by HandlePaymentMethodsListener when the user
     * confirms the payment-method dialog.
     */
    private int walletId;
    /**
     * Finishes this screen when the card-payment flow broadcasts a result; registered in onCreate,
     * unregistered in onDestroy.
     */
    private BroadcastReceiver summaryActivityBrReceiver;
    /**
     * Handles the QR code task results; registered and unregistered together with
     * summaryActivityBrReceiver.
     */
    private BroadcastReceiver qrCodeTaskBrReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        // The same DBManager is used by every method here and by the inner receivers; it is closed
        // in onDestroy.
        this.dbManager = DBManager.getInstance(this);

        // A missing extra yields 0, which is then looked up like any other id.
        walletId = getIntent().getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(walletId);
        // Without a wallet none of the fields below can be filled, so the screen shows an error
        // toast and closes; the early return keeps the receivers unregistered and the buttons
        // unwired.
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }
        // Token stored in the private "myPreferences" file; it is sent as a Bearer token in the
        // HTTP requests below.
        accessToken = Util.getStoredAccessToken(getSharedPreferences("myPreferences", MODE_PRIVATE));
        // The last transaction is matched by the wallet's location code and merchant id, not by
        // its id, and may be null when none is stored.
        Transazione lastTransaction = this.dbManager.findLastTransactionByLocAndMid(currentWallet.getLocationCode(), currentWallet.getMerchantId());
        final ProgressBar progressBar = findViewById(R.id.wallet_summary_indicator);
        // The progress bar uses the wallet's stored balance even when the text below shows the
        // last transaction's balance instead.
        int balanceBeforeRecharge = currentWallet.getBalance();
        int maxCharge = currentWallet.getMaxCharge();
        // secondary progress proporzionale al rapporto balance / maxCharge, su una scala di MAX_VALUE_FIRST_PROGRESS

        int secondaryProgressBeforeRecharge = balanceBeforeRecharge * MAX_VALUE_FIRST_PROGRESS / maxCharge;
        progressBar.setProgress(MAX_VALUE_FIRST_PROGRESS);
        progressBar.setSecondaryProgress(secondaryProgressBeforeRecharge);

        final AppCompatTextView activity_summary_balance = findViewById(R.id.activity_summary_balance);

        // The displayed balance prefers the balance recorded by the most recent local transaction,
        // which can differ from the wallet row.
        int balance;
        // Se c'e' una transazione records per il wallet in questione, prendo il balance da quella
        if (lastTransaction != null) {
            balance = lastTransaction.getBalance();
        }
        else {
            // Altrimenti uso il balance del wallet sul DB
            balance = currentWallet.getBalance();
        }
        final AppCompatTextView currencyAmountBalance = findViewById(R.id.currency_amount_balance);
        // The currency is shown in its own view, so the amounts below are formatted with an empty
        // currency string.
        currencyAmountBalance.setText(currentWallet.getCurrency());

        // Amounts are integers scaled by the wallet's decimal places and converted to text by
        // Util.formatToStringAmount.
        activity_summary_balance.setText(Util.formatToStringAmount(balance, currentWallet.getDecimalPlaces(), ""));
        ((AppCompatTextView) findViewById(R.id.summary_max_recharge_amount)).setText(getString(R.string.max_charge, Util.formatToStringAmount(maxCharge, currentWallet.getDecimalPlaces(), ""),
                currentWallet.getCurrency()));
        final AppCompatTextView txtMerchant = findViewById(R.id.txtMerchant);
        txtMerchant.setText(currentWallet.getName());
        final AppCompatImageButton btnLoyalty = findViewById(R.id.btnLoyalty);
        final AppCompatImageButton btnPromo = findViewById(R.id.btnPromo);
        final AppCompatImageButton btnCard = findViewById(R.id.btnCard);
        final AppCompatImageButton btnTransactions = findViewById(R.id.btnTransactions);
        final AppCompatImageButton btnQr = findViewById(R.id.btnQr);
        final AppCompatImageButton btnTransfer = findViewById(R.id.btnTransfer);

        // Both receivers are created before registration so onDestroy can unregister the same
        // instances; from API 33 the registration passes RECEIVER_NOT_EXPORTED.
        this.summaryActivityBrReceiver = new SummaryActivityBrReceiver();
        this.qrCodeTaskBrReceiver = new QrCodeActivityBrReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Util.safelyRegisterBroadcastReceiverOverTiramisu(this, summaryActivityBrReceiver, getSummaryActivityIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            Util.safelyRegisterBroadcastReceiver(this, summaryActivityBrReceiver, getSummaryActivityIntentFilter());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Util.safelyRegisterBroadcastReceiverOverTiramisu(this, qrCodeTaskBrReceiver, getQrCodeTaskIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            Util.safelyRegisterBroadcastReceiver(this, qrCodeTaskBrReceiver, getQrCodeTaskIntentFilter());
        }
        // Snapshot taken once in onCreate: the card, QR and transfer listeners capture it, so it
        // is not recomputed when the screen returns from another activity. It is true only when
        // the database holds no transactions.
        final boolean everyTransactionFinished = !this.dbManager.containsTransactions();
        // The transaction list is never gated; requireNonNull throws if the launching intent
        // carried no extras.
        btnTransactions.setOnClickListener(view -> {
            final Intent transactionListActivityIntent = new Intent(SummaryActivity.this, TransactionListActivity.class);
            transactionListActivityIntent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
            startActivity(transactionListActivityIntent);
        });
        // With no stored transactions, the progress dialog stays up until paymentMethodsListTask's
        // response or error listener hides it.
        btnCard.setOnClickListener(view -> {
            if (everyTransactionFinished) {
                showProgressDialog();
                paymentMethodsListTask(accessToken, walletId);
            } else {
                showPendingTransactionsDialog();
            }
        });
        // The camera feature is checked before permissions, so a device without any camera gets a
        // toast and never a permission request.
        btnQr.setOnClickListener(view -> {
            if (everyTransactionFinished) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    ToastManager.showCenteredCustomToast(R.string.no_camera_available, SummaryActivity.this);
                } else {
                    safelyLaunchQrCodeActivity();
                }
            } else {
                showPendingTransactionsDialog();
            }
        });
        // Transfers use their own pending-transactions message rather than
        // showPendingTransactionsDialog.
        btnTransfer.setOnClickListener(view -> {
            if (everyTransactionFinished) {
                final Intent sendP2PActivityIntent = new Intent(SummaryActivity.this, SendP2PActivity.class);
                sendP2PActivityIntent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
                startActivity(sendP2PActivityIntent);
            } else {
                showAlertDialog(getString(R.string.pending_transactions_on_P2P_message), getString(android.R.string.ok), null);
            }
        });
        // Loyalty details are fetched for the wallet's own id as loaded from the database.
        btnLoyalty.setOnClickListener(view -> getLoyaltyPointsDetails(currentWallet.getId()));
        btnPromo.setOnClickListener(view -> {
            final Intent promotionsActivityIntent = new Intent(SummaryActivity.this, PromotionsActivity.class);
            promotionsActivityIntent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
            startActivity(promotionsActivityIntent);
        });

        final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        // This screen belongs to the wallets tab, so that item is preselected and its case below
        // does nothing.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Returning false leaves the selection on the wallets item even after another tab launches
        // its screen.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch(item.getItemId()) {
                case R.id.bottom_navigation_view_menu:
                    final Intent sidebarActivityIntent = new Intent(SummaryActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebarActivityIntent);
                    break;
                case R.id.bottom_navigation_view_home:
                    final Intent homeActivityIntent = new Intent(SummaryActivity.this, MainActivity.class);
                    startActivity(homeActivityIntent);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    final Intent notificationActivityIntent = new Intent(SummaryActivity.this, NotificationListActivity.class);
                    startActivity(notificationActivityIntent);
                    break;
                case R.id.bottom_navigation_view_wallets:
                    break;
                // Last case of the switch, so it needs no break.
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
            }
            return false;
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the wallet because another screen, such as a recharge, may have changed it;
        // unlike onCreate this shows the wallet's stored balance, not the last transaction's.
        this.currentWallet = this.dbManager.findWalletById(this.currentWallet.getId());
        final AppCompatTextView activity_summary_balance = findViewById(R.id.activity_summary_balance);
        try {
            activity_summary_balance.setText(Util.formatToStringAmount(this.currentWallet.getBalance(), currentWallet.getDecimalPlaces(), ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistration follows the same API-level split and export flag as the registration in
        // onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, summaryActivityBrReceiver, Context.RECEIVER_NOT_EXPORTED);
            Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, qrCodeTaskBrReceiver, Context.RECEIVER_NOT_EXPORTED);
        } else {
            Util.safelyUnregisterBroadcastReceiver(this, summaryActivityBrReceiver);
            Util.safelyUnregisterBroadcastReceiver(this, qrCodeTaskBrReceiver);
        }
        // Chiusura connessione al database
        dbManager.closeDB(this);
        // super.onDestroy runs last, after the receivers and database are released.
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResults));
        // Cleared before handling the result so that the retries below are not blocked by the
        // guard at the start of safelyLaunchQrCodeActivity.
        thereIsAPendingRuntimePermissionRequest = false;
        switch (requestCode) {
            // request code usato da safelyLaunchQrCodeActivity()
            case 6:
                // The outcome number comes from PermissionsUtil; outcomes 1 and 4 retry the
                // launch, which checks the permissions again and asks again if any is still
                // missing, while 2 and 3 show different denial messages.
                switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
                    case 1:
                        safelyLaunchQrCodeActivity();
                        break;
                    case 2:
                        showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults),
                                getString(android.R.string.ok), null);
                        break;
                    case 3:
                        showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults),
                                getString(android.R.string.ok), null);
                        break;
                    // Logged as a cancelled request; the launch is retried so the permission
                    // dialog appears again.
                    case 4:
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Permissions request code: " + requestCode);
                        safelyLaunchQrCodeActivity();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Fetches the payment-method codes enabled for the wallet and decides which payment screen to
     * open; both listeners hide the progress dialog shown by the card button.
     */
    private void paymentMethodsListTask(final String accessToken, final int walletId) {


        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = String.format(Locale.getDefault(), "https://vending.service.example/braintree/v2/payment/type/%s", walletId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {

                    // we have a success
                    Log.d(LOG_TAG, "PaymentMethodsListTask avvenuto con successo: " + response);
                    hideProgressDialog();

                    // The "paymentMethods" array is copied element by element into a String array;
                    // a missing key or a non-string element raises JSONException.
                    String[] paymentMethods = null;
                    try {
                        JSONArray jsonarray = response.getJSONArray("paymentMethods");
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            list.add(jsonarray.getString(i));
                        }
                        paymentMethods = list.toArray(new String[0]);
                    } catch (JSONException e) {
                        // Parsing failures are rethrown unchecked from the response listener
                        // rather than shown to the user.
                        throw new RuntimeException(e);
                    }

                    // Prints each code to standard output with no separator, for debugging only.
                    for (String paymentMethodEnabledForCurrentWallet : paymentMethods) {
                        System.out.print(paymentMethodEnabledForCurrentWallet);
                    }

                    // An empty list shows the "merchant not enabled" dialog; the filtering below
                    // then yields an empty array of equal length, so
                    // handlePaymentMethodsEnabledAndSupported returns at once.
                    if (paymentMethods.length == 0) {
                        showAlertDialog(getString(R.string.merchantNotEnabled),
                                getString(android.R.string.ok), null);
                    }
                    // Example: ["PAYPAL", "CASH"] becomes ["PAYPAL"]; the lengths differ, so the
                    // user first sees the "new payment method available" dialog and its OK button
                    // dispatches the filtered list.
                    final String[] paymentMethodsEnabledForCurrentWalletAndSupported = extractPaymentMethodsEnabledAndSupported(paymentMethods);
                    if (paymentMethodsEnabledForCurrentWalletAndSupported.length != paymentMethods.length) {
                        showAlertDialog(getString(R.string.new_payment_method_available),
                                getString(android.R.string.ok), new HandlePaymentMethodsListener(0, paymentMethodsEnabledForCurrentWalletAndSupported));
                    } else {
                        // maxCharge is passed as 0 on this path and on the dialog path alike.
                        handlePaymentMethodsEnabledAndSupported(0, walletId, paymentMethodsEnabledForCurrentWalletAndSupported);
                    }
                }, error -> {
            Log.e(LOG_TAG, "PaymentMethodsListTask fallito: " + error.getMessage());
            hideProgressDialog();

            // A networkResponse is present only when the server answered; its status code chooses
            // the message.
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    // 400 and 401 are both handled by Util.showAlertFor401DeleteTokenAndExit,
                    // which takes the database manager.
                    case 400:
                    case 401:
                        Util.showAlertFor401DeleteTokenAndExit(SummaryActivity.this, dbManager);
                        break;
                    case 500:
                        ToastManager.showCustomToast(getString(R.string.internalServerError), SummaryActivity.this);
                        break;
                    default:
                        ToastManager.showCustomToast(getString(R.string.unexpected_error), SummaryActivity.this);
                        Log.e(LOG_TAG, "Errore: PaymentMethodsListTask ritorna http status code IMPREVISTO " + error.networkResponse.statusCode);
                }
            } else {
                // Without a response, a NoConnectionError gets the connection message and any
                // other error the generic one.
                showAlertDialog(error instanceof NoConnectionError ? getString(R.string.utils_error_connection_server) : getString(R.string.unexpected_error),
                        getString(android.R.string.ok), null);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Custom policy: a 40000 ms timeout, and retry rethrows, so the first failure goes
        // straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        // Volley delivers both listeners on the main thread, so they can touch views and dialogs
        // directly.
        queue.add(jsonObjectRequest);
    }

    /**
     * Shows the progress dialog, which either listener of loyaltyPointsTask hides, then starts the
     * request with a token read fresh from preferences.
     */
    private void getLoyaltyPointsDetails(final long accountId) {
        showProgressDialog();
        final String accessToken = Util.getStoredAccessToken(getSharedPreferences("myPreferences", MODE_PRIVATE));
        loyaltyPointsTask(accessToken, accountId);
    }

    /**
     * Launches the QrCodeActivity, first requesting the required runtime permissions if they are missing.
     * Does nothing while a runtime permission request is pending.
     */
    private void safelyLaunchQrCodeActivity() {
        // Prevents a second permission request while the system dialog from the first is still
        // open, for example after repeated taps.
        if (thereIsAPendingRuntimePermissionRequest) {
            return;
        }
        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS)) {
            // Set before requesting so the guard above holds until onRequestPermissionsResult
            // clears it; 6 is the request code that method switches on.
            thereIsAPendingRuntimePermissionRequest = true;
            ActivityCompat.requestPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS, 6);
        } else {
            final Intent qrCodeActivityIntent = new Intent(SummaryActivity.this, QrCodeActivity.class);
            // The QR screen needs this activity's extras; without them the screen is closed after
            // logging.
            if (getIntent().getExtras() != null) {
                qrCodeActivityIntent.putExtras(getIntent().getExtras());
                startActivity(qrCodeActivityIntent);
            } else {
                Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
                finish();
            }
        }
    }

    /**
     * Requests the wallet's loyalty card status and opens the loyalty card screen when it is
     * active; any failure ends in a generic connection toast.
     */
    private void loyaltyPointsTask(final String accessToken, final long accountId) {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = String.format(Locale.getDefault(), "https://vending.service.example/wallet/v5/accounts/%s/fidelity-card", accountId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {

                    // we have a success
                    Log.d(LOG_TAG, "LoyaltyPointsTask eseguito con successo: " + response);
                    hideProgressDialog();

                    LoyaltyPointsResponseDTO loyaltyPointsStatusResponse;
                    try {
                        // The response is converted back to a string and deserialized with Gson;
                        // any exception shows the unexpected-error toast and stops.
                        loyaltyPointsStatusResponse = new Gson().fromJson(String.valueOf(response), LoyaltyPointsResponseDTO.class);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error deserializing results: " + e.getMessage());
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                        return;
                    }
                    // Only status 1 opens the loyalty card screen; any other value shows a dialog
                    // naming the wallet's merchant.
                    if (loyaltyPointsStatusResponse.getStatus() != 1) {
                        showAlertDialog(getString(R.string.operator_has_not_activated_loyalty_card, currentWallet.getName()),
                                getString(android.R.string.ok), null);
                    } else {
                        // launch Loyalty card activity
                        final Intent intent = new Intent(SummaryActivity.this, LoyaltyCardActivity.class);
                        final Bundle extras = getIntent().getExtras();
                        if (getIntent().getExtras() != null) {
                            // The raw response JSON is added under "LOYALTY_CARD_DATA" to a copy
                            // of this activity's extras, so the activity's own intent is left
                            // unchanged.
                            extras.putString("LOYALTY_CARD_DATA", String.valueOf(response));
                            intent.putExtras(extras);
                            startActivity(intent);
                        } else {
                            Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
                            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                        }
                    }
                }, error -> {
            // The error is not inspected: timeouts, HTTP errors and missing connections all
            // produce the same connection toast.
            Log.d(LOG_TAG, "LoyaltyPointsTask fallito: " + error);
            hideProgressDialog();
            ToastManager.showCustomToast(R.string.utils_error_connection_server, SummaryActivity.this);
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + accessToken);
                // Sends the language code of the device's default locale, for example "it", so the
                // server can localise its texts.
                params.put("Accept-Language", Locale.getDefault().getLanguage());
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(jsonObjectRequest);
    }

    /**
     * Keeps the server's order and duplicates: ["STRIPE", "CASH", "STRIPE"] gives ["STRIPE",
     * "STRIPE"], and an empty input gives an empty array.
     */
    String[] extractPaymentMethodsEnabledAndSupported(final String[] paymentMethods) {
        final List<String> paymentMethodsEnabledForCurrentWalletAndSupported = new ArrayList<>();
        for (String paymentMethodEnabledForCurrentWallet : paymentMethods) {
            if (SUPPORTED_PAYMENT_METHODS.contains(paymentMethodEnabledForCurrentWallet)) {
                paymentMethodsEnabledForCurrentWalletAndSupported.add(paymentMethodEnabledForCurrentWallet);
            }
        }
        // Sized array conversion; an empty list yields an empty array, never null.
        return paymentMethodsEnabledForCurrentWalletAndSupported.toArray(new String[paymentMethodsEnabledForCurrentWalletAndSupported.size()]);
    }

    /**
     * Dispatches on how many supported methods remain: none does nothing, one launches its screen
     * directly, two or more open the picker fragment.
     */
    private void handlePaymentMethodsEnabledAndSupported(final int maxCharge, final int accountId, final String[] paymentMethodsEnabledForCurrentWalletAndSupported) {
        switch (paymentMethodsEnabledForCurrentWalletAndSupported.length) {
            case 0:
                return;
            case 1:
                // The codes here match SUPPORTED_PAYMENT_METHODS, so after filtering the default
                // branch is only reached if that list gains a code without a case here.
                switch (paymentMethodsEnabledForCurrentWalletAndSupported[0]) {
                    case "PAYPAL":
                        launchPayPalActivity(maxCharge);
                        break;
                    case "STRIPE":
                        // Goes through safelyLaunchStripeActivity, which checks the extras and a
                        // developer setting before launching.
                        safelyLaunchStripeActivity();
                        break;
                    case "SATISPAY":
                        launchSatispayActivity();
                        break;
                    case "ZETA":
                        launchZetaActivity();
                        break;
                    case "BRAINTREE":
                        launchBrainTreeActivity(accountId);
                        break;
                    default:
                        break;
                }
                break;
            default:
                // The fragment shows the codes and calls the listener methods of this activity for
                // the user's choice.
                showPaymentMethodsFragment(maxCharge, paymentMethodsEnabledForCurrentWalletAndSupported);
                break;
        }
    }

    /**
     * Passes maxCharge and the codes to the fragment as arguments under "maxCharge" and
     * "paymentMethods", then adds it as a dialog with the tag "paymentMethod".
     */
    private void showPaymentMethodsFragment(final int maxCharge, final String[] paymentMethods) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final DialogFragment dialog = new PaymentMethodFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("maxCharge", maxCharge);
        bundle.putStringArray("paymentMethods", paymentMethods);
        dialog.setArguments(bundle);
        ft.add(dialog, "paymentMethod");
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit raises when the
        // HTTP response arrives after the activity's state was saved; in that case the dialog can
        // be lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * Reached only through safelyLaunchStripeActivity, which has already returned when the extras
     * are null.
     */
    private void launchStripeActivity() {
        final Intent stripeActivityIntent = new Intent(SummaryActivity.this, StripeActivity.class);
        stripeActivityIntent.putExtras(getIntent().getExtras());
        startActivity(stripeActivityIntent);
    }

    /**
     * Copies this activity's extras and overrides "accountId" with the given id before starting
     * the card-payment screen; without extras it only logs.
     */
    @Override
    public void launchBrainTreeActivity(final int accountId) {
        if (getIntent().getExtras() != null) {
            final Intent brainTreeActivityIntent = new Intent(SummaryActivity.this, BraintreeActivity.class);
            // getExtras() restituisce una copia: la modifica va fatta sulla copia passata all'intent
            final Bundle extras = getIntent().getExtras();
            extras.putInt("accountId", accountId);
            brainTreeActivityIntent.putExtras(extras);
            startActivity(brainTreeActivityIntent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    /**
     * Copies this activity's extras and adds "maxCharge" before starting the screen; without
     * extras it only logs.
     */
    @Override
    public void launchPayPalActivity(final int maxCharge) {
        if (getIntent().getExtras() != null) {
            final Intent payPalActivityIntent = new Intent(SummaryActivity.this, PayPalActivity.class);
            // getExtras() restituisce una copia: la modifica va fatta sulla copia passata all'intent
            final Bundle extras = getIntent().getExtras();
            extras.putInt("maxCharge", maxCharge);
            payPalActivityIntent.putExtras(extras);
            startActivity(payPalActivityIntent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    /**
     * Forwards this activity's extras unchanged; without extras it only logs.
     */
    @Override
    public void launchSatispayActivity() {
        if (getIntent().getExtras() != null) {
            final Intent startSatispayIntent = new Intent(SummaryActivity.this, SatispayActivity.class);
            startSatispayIntent.putExtras(getIntent().getExtras());
            startActivity(startSatispayIntent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    /**
     * Checks the extras first, then the developer setting tested by
     * Util.isFinishActivitiesOptionEnabled; while it is on, the screen is not launched and a
     * dialog offers to open the developer options instead.
     */
    @Override
    public void safelyLaunchStripeActivity() {
        if (getIntent().getExtras() == null) {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
            return;
        }
        if (Util.isFinishActivitiesOptionEnabled(SummaryActivity.this)) {
            showAlertDialog(getString(R.string.disable_developer_options),
                    getString(android.R.string.ok), getString(android.R.string.cancel),
                    (dialog, id) -> Util.showDeveloperOptionsScreen(SummaryActivity.this),
                    null);
        } else {
            launchStripeActivity();
        }
    }

    /**
     * Forwards this activity's extras unchanged; without extras it only logs.
     */
    @Override
    public void launchZetaActivity() {
        if (getIntent().getExtras() != null) {
            final Intent zetaActivityIntent = new Intent(SummaryActivity.this, ZetaActivity.class);
            zetaActivityIntent.putExtras(getIntent().getExtras());
            startActivity(zetaActivityIntent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    /**
     * Actions handled by SummaryActivityBrReceiver; each one closes this screen.
     */
    private IntentFilter getSummaryActivityIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        for (final String action : Arrays.asList(
                "BraintreeOK",
                "BRAINTREE_TASK_STATUS_400_401",
                "BRAINTREE_TASK_STATUS_409")) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * Actions handled by QrCodeActivityBrReceiver; qrCodeRechargeFailed itself broadcasts two of
     * them, QR_CODE_TASK_STATUS_409 and QR_CODE_TASK_STATUS_UNEXPECTED.
     */
    private IntentFilter getQrCodeTaskIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        for (final String action : Arrays.asList(
                "qrCodeOk",
                "QR_CODE_TASK_STATUS_400_401",
                "QR_CODE_TASK_STATUS_409",
                "QR_CODE_TASK_STATUS_500",
                "QR_CODE_TASK_STATUS_UNEXPECTED")) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * Shared by the card and QR buttons when the database still holds transactions.
     */
    private void showPendingTransactionsDialog() {
        showAlertDialog(getString(R.string.pending_transactions_message),
                getString(android.R.string.ok), null);
    }

    private void showToastForUnexpectedErrorInTheApp() {
        Log.i(LOG_TAG, "showToastForUnexpectedErrorInTheApp()");
        ToastManager.showCustomToast(R.string.unexpected_exception, SummaryActivity.this);
    }

    /**
     * Chooses the gift flow from the number of wallets in the database: none shows a dialog, one
     * opens the gift screen directly, two show a chooser dialog with one row per wallet.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> allWallets = dbManager.getAllWallets();
        // Created before the switch so ChosenWalletForGiftsListener can dismiss it through the
        // field.
        chooseWalletAlertDialogGift = new AlertDialog.Builder(SummaryActivity.this).create();
        switch (allWallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet),
                        getString(android.R.string.ok), null);
                return;
            // The dialog is shown first, then its inflated rows are filled with each wallet's name
            // and formatted balance and given a listener that carries that wallet's id.
            case 2:
                final View layout2Button = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                chooseWalletAlertDialogGift.setView(layout2Button);
                chooseWalletAlertDialogGift.show();
                final ConstraintLayout layoutWallet1 = layout2Button.findViewById(R.id.layoutWallet1);
                final ConstraintLayout layoutWallet2 = layout2Button.findViewById(R.id.layoutWallet2);
                final AppCompatTextView activity_wallet_choice_wallet_1_merchant = layout2Button.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                final AppCompatTextView activity_wallet_choice_wallet_1_credit = layout2Button.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                final AppCompatTextView activity_wallet_choice_wallet_2_merchant = layout2Button.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                final AppCompatTextView activity_wallet_choice_wallet_2_credit = layout2Button.findViewById(R.id.activity_wallet_choice_wallet_2_credit);
                final Wallet wallet1 = allWallets.get(0);
                activity_wallet_choice_wallet_1_merchant.setText(wallet1.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(activity_wallet_choice_wallet_1_credit, Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor()));
                final Wallet wallet2 = allWallets.get(1);
                activity_wallet_choice_wallet_2_merchant.setText(wallet2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(activity_wallet_choice_wallet_2_credit, Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor()));
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));
                break;
            // With a single wallet no chooser is needed and this screen stays open.
            case 1:
                WalletChoiceUtil.goToGiftActivity(SummaryActivity.this, allWallets.get(0).getId());
        }
    }

    /**
     * Any of the three card-payment result actions closes this screen, success and failure alike;
     * an intent without an action only shows a toast.
     */
    private class SummaryActivityBrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                showToastForUnexpectedErrorInTheApp();
                return;
            }
            switch (action) {
                case "BraintreeOK":
                case "BRAINTREE_TASK_STATUS_400_401":
                case "BRAINTREE_TASK_STATUS_409":
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes QR task results: success is handled here, while errors are rebroadcast under the
     * actions that other receivers listen for, with the original extras copied over.
     */
    private class QrCodeActivityBrReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Unlike SummaryActivityBrReceiver, a missing action also closes the screen.
            if (action == null) {
                showToastForUnexpectedErrorInTheApp();
                finish();
                return;
            }

            switch (action) {
                case "qrCodeOk":
                    caseQRCodeOk(context, intent);
                    break;
                // Authorization errors are rebroadcast as "HTTP_ERROR_400_OR_401" and this screen
                // closes.
                case "QR_CODE_TASK_STATUS_400_401":
                    final Intent http400Or401BroadcastIntent = new Intent("HTTP_ERROR_400_OR_401");
                    http400Or401BroadcastIntent.putExtras(intent);
                    context.sendBroadcast(http400Or401BroadcastIntent);
                    finish();
                    break;
                // Conflicts are rebroadcast as "409Flux" and this screen closes.
                case "QR_CODE_TASK_STATUS_409":
                    final Intent conflictFlowBroadcastIntent = new Intent("409Flux");
                    conflictFlowBroadcastIntent.putExtras(intent);
                    context.sendBroadcast(conflictFlowBroadcastIntent);
                    finish();
                    break;
                // Server errors are rebroadcast as "server_error"; this screen stays open.
                case "QR_CODE_TASK_STATUS_500":
                    final Intent server500BroadcastIntent = new Intent("server_error");
                    server500BroadcastIntent.putExtras(intent);
                    context.sendBroadcast(server500BroadcastIntent);
                    break;
                // Reached by QR_CODE_TASK_STATUS_UNEXPECTED, the only registered action without
                // its own case; it is rebroadcast and the screen stays open.
                default:
                    final Intent unexpectedStatusCodeBroadcastIntent = new Intent("http_status_code_unexpected");
                    unexpectedStatusCodeBroadcastIntent.putExtras(intent);
                    context.sendBroadcast(unexpectedStatusCodeBroadcastIntent);
                    break;
            }
        }

        /**
         * Reads the JSON body from the "response_body" extra; an empty error string counts as a
         * redeemed code, anything else is handled by qrCodeRechargeFailed with the response's
         * error code.
         */
        void caseQRCodeOk(Context context, Intent intent) {
            Log.i(LOG_TAG, "caseQRCodeOk");
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                showToastForUnexpectedErrorInTheApp();
                return;
            }
            final String responseBody = extras.getString("response_body");
            Log.i(LOG_TAG, "responseBody: " + responseBody);

            final QrCodeResponseDTO qrCodeResponseDTO;
            try {
                // Malformed JSON shows the generic toast and stops before any database change.
                qrCodeResponseDTO = new Gson().fromJson(responseBody, QrCodeResponseDTO.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                showToastForUnexpectedErrorInTheApp();
                return;
            }

            if (qrCodeResponseDTO.getError().isEmpty()) {
                // A missing "SELECTED_QR_CODE_AMOUNT" extra is read as 0 by Bundle.getLong.
                qrCodeRedeemed(qrCodeResponseDTO, extras.getLong("SELECTED_QR_CODE_AMOUNT"));
            } else {
                qrCodeRechargeFailed(context, intent, qrCodeResponseDTO.getErrorCode());
            }
        }

        /**
         * Applies a redeemed QR code to the wallet named by the response's account number, which
         * may differ from currentWallet, then confirms to the user.
         */
        void qrCodeRedeemed(QrCodeResponseDTO qrCodeResponseDTO, long selectedQRCodeAmount) {
            final int accountId = qrCodeResponseDTO.getWalletInfo().getAccountNumber();
            final int balance = qrCodeResponseDTO.getWalletInfo().getBalance();
            final String devicePacketV1 = qrCodeResponseDTO.getDevicePacketV1();
            final String devicePacketV2 = qrCodeResponseDTO.getDevicePacketV2();

            // The local wallet supplies merchant id, location code and decimal places; if it is
            // not stored, nothing is changed.
            final Wallet wallet = dbManager.findWalletById(accountId);
            if (wallet == null) {
                showToastForUnexpectedErrorInTheApp();
                return;
            }

            final int lastMaxCharge = 0;
            // Stores the response's device packets and balance on the wallet, passing 0 as the
            // last max charge.
            dbManager.refreshWallet(accountId, devicePacketV1, devicePacketV2, balance, lastMaxCharge);

            final long currentTimeMillis = System.currentTimeMillis();
            Log.i(LOG_TAG, "salvo cosi myItemPrice: " + selectedQRCodeAmount);
            // Builds a QR recharge transaction stamped with the current time, holding the selected
            // amount, the new balance and the second device packet; it is saved through
            // insertTempTransaction.
            Transazione transazione = new Transazione(
                    -1,
                    accountId,
                    SelfBlueTransactionType.RICARICA_QRCODE.getValue(),
                    0,
                    currentTimeMillis,
                    wallet.getMerchantId(),
                    0,
                    selectedQRCodeAmount,
                    0L,
                    wallet.getLocationCode(),
                    0,
                    balance,
                    "",
                    devicePacketV2,
                    0L);
            dbManager.insertTempTransaction(transazione);


            showAlertDialog(getString(R.string.walletRechargeDone),
                    getString(android.R.string.ok), null);
            // The balance text is refreshed directly because onRestart does not run while this
            // screen stays in the foreground.
            final String formattedValue = Util.formatToStringAmount(balance, wallet.getDecimalPlaces(), "");
            ((AppCompatTextView) findViewById(R.id.activity_summary_balance)).setText(formattedValue);
        }

        /**
         * Maps the server's error code: 201 gets a dialog, 202 to 205 a toast each, 206 is
         * rebroadcast as a QR_CODE_TASK_STATUS_409 action and closes the screen, any other code is
         * rebroadcast as unexpected.
         */
        void qrCodeRechargeFailed(Context context, Intent intent, int errorCode) {
            switch (errorCode) {
                case 201:
                    showAlertDialog(getString(R.string.used_recharge),
                            getString(android.R.string.ok), null);
                    break;
                case 202:
                    ToastManager.showCustomToast(R.string.exceeds_limit, SummaryActivity.this);
                    break;
                case 203:
                    ToastManager.showCustomToast(R.string.expired_recharge, SummaryActivity.this);
                    break;
                case 204:
                    ToastManager.showCustomToast(R.string.invalid_recharge, SummaryActivity.this);
                    break;
                case 205:
                    ToastManager.showCustomToast(R.string.wrong_merchant, SummaryActivity.this);
                    break;
                // The rebroadcast action is one QrCodeActivityBrReceiver is registered for, so
                // while registered it would pass it on as "409Flux".
                case 206:
                    final Intent broadcastIntent = new Intent("QR_CODE_TASK_STATUS_409");
                    broadcastIntent.putExtras(intent);
                    context.sendBroadcast(broadcastIntent);
                    finish();
                    break;
                default:
                    final Intent unexpectedBroadcastIntent = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                    unexpectedBroadcastIntent.putExtras(intent);
                    context.sendBroadcast(unexpectedBroadcastIntent);
            }
        }
    }

    /**
     * OK button of the "new payment method available" dialog; it keeps the filtered codes and
     * maxCharge until the user confirms.
     */
    private class HandlePaymentMethodsListener implements DialogInterface.OnClickListener {
        private final String[] paymentMethodsEnabledForCurrentWalletAndSupported;
        private final int maxCharge;

        HandlePaymentMethodsListener(final int maxCharge, final String[] paymentMethodsEnabledForCurrentWalletAndSupported) {
            this.paymentMethodsEnabledForCurrentWalletAndSupported = paymentMethodsEnabledForCurrentWalletAndSupported;
            this.maxCharge = maxCharge;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Uses the activity's walletId field; with an empty filtered list, for example when
            // the server sent only unsupported codes, this does nothing.
            handlePaymentMethodsEnabledAndSupported(maxCharge, walletId, paymentMethodsEnabledForCurrentWalletAndSupported);
        }
    }

    /**
     * Click listener for one wallet row in the gifts chooser; its walletId field shadows the
     * activity's field of the same name.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(final int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            // Removing the listener first makes a second tap on the same row do nothing, so the
            // gift screen is not started twice.
            view.setOnClickListener(null);
            chooseWalletAlertDialogGift.dismiss();
            WalletChoiceUtil.goToGiftActivity(SummaryActivity.this, walletId);
            // Unlike the single-wallet path, choosing from the dialog also closes this screen.
            finish();
        }
    }
}
