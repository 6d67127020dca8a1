/*
 * Lets the user top up a stored wallet through a PayPal checkout page shown in a WebView. onCreate
 * loads the wallet, access token and mobile uid, then fetches three recharge amounts from the
 * server and shows them on three buttons. Choosing an amount arms the recharge button. Pressing it
 * locks the UI, clears WebView state and loads the checkout page, into which onPageFinished
 * injects a script built from the wallet, device, token and scaled amount. The page reports create
 * and execute results back through WebAppInterface; a successful execution updates the local
 * wallet and stores a temporary transaction. Most outcomes end in a dialog whose OK button
 * finishes the activity.
 */
package it.garnotix.myapplication.paypal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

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
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.PayPalPaymentResponseDTO;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PayPalActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "PayPalActivity";
    /**
     * Name under which WebAppInterface is exposed to page scripts; it is also handed to the
     * injected script as a parameter, so both uses stay in step.
     */
    private static final String webViewInterfaceName = "AndroidTest";
    
    private WebView webView;
    private ProgressBar progressBar;
    private AppCompatButton rechargeButton;
    private AppCompatButton firstAmountButton;
    private AppCompatButton secondAmountButton;
    private AppCompatButton thirdAmountButton;
    private AppCompatSpinner rechargeSizesSpinner;

    private String accessToken;
    private Wallet currentWallet;
    private DBManager dbManager;
    private String mobileUid;

    /**
     * Display currency: the wallet's currency code, or a cup symbol for "LAV" wallets. Its only
     * use is the amount button labels.
     */
    private String currency;

    /**
     * Recharge amounts from the server, read by index 0 to 2. Null until the sizes request
     * succeeds with error 0, and the amount buttons check for that.
     */
    private int[] recharge_sizes;

    /**
     * Whole-unit amount chosen with one of the three buttons; 0 means nothing is chosen and keeps
     * the recharge button inactive.
     */
    private int selected_amount;
    /**
     * selected_amount scaled by the wallet's decimal places. Null until the recharge button is
     * first armed; read by the injected script parameters and by the stored transaction.
     */
    private Integer selectedAmountWithDecimalPlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paypal);

        webView = findViewById(R.id.activity_paypal_web_view);
        progressBar = findViewById(R.id.activity_paypal_progress_bar);
        rechargeButton = findViewById(R.id.activity_paypal_recharge_button);
        firstAmountButton = findViewById(R.id.first_amount_button);
        secondAmountButton = findViewById(R.id.second_amount_button);
        thirdAmountButton = findViewById(R.id.third_amount_button);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Returning false means the tapped item is not shown as selected. The wallets item only
        // closes this screen, going back to whatever started it.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(PayPalActivity.this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu:
                    final Intent sidebarIntent = new Intent(PayPalActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebarIntent);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(PayPalActivity.this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;
            }
            return false;
        });

        dbManager = DBManager.getInstance(this);

        // recupero del wallet corrente dal db per mezzo del parametro in ingresso
        final int accountNumber = getIntent().getIntExtra("accountId", 0);
        // The wallet id comes from the "accountId" extra (0 if absent). Without a wallet nothing
        // below can work, so the screen closes before any network call or listener setup.
        if ((currentWallet = dbManager.findWalletById(accountNumber)) == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountNumber));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        // recupero di access token e mobile uid dalle shared pref
        final SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(sharedPreferences);
        mobileUid = Util.getStoredMobileUid(sharedPreferences);

        // setting della label del merchant
        final AppCompatTextView merchantName = findViewById(R.id.activity_paypal_merchant);
        merchantName.setText(currentWallet.getName());

        // settaggio della currency (caso speciale per il token)
        if (currentWallet.getCurrency().equals("LAV"))
            currency = "☕";
        else
            currency = currentWallet.getCurrencyCode();

        // retrieve del recharge size
        final String fetchRechargeSizeURL = String.format("https://payments.example/braintree/v1/paypal/recharges/merchant/%s",
                String.valueOf(currentWallet.getMerchantId()));
        // Sent before the button listeners are set. Its callbacks run later on the main thread, so
        // the listeners are in place by the time the sizes arrive.
        payPalRechargeSizesTask(accessToken, fetchRechargeSizeURL);

        // anonymous class per selezionare il primo amount
        firstAmountButton.setOnClickListener((l) -> {
            // Each amount button resets the other two to the plain background and outlines itself,
            // so only one ever looks selected. If the sizes have not loaded, selected_amount stays
            // as it was (0 at first), and the unlock below keeps recharge inactive.
            secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_shade_background));
            thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_shade_background));
            firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_background_orange_border));
            if (PayPalActivity.this.recharge_sizes != null)
                PayPalActivity.this.selected_amount = PayPalActivity.this.recharge_sizes[0];
            safelyUnlockUserInterface();
        });

        // anonymous class per selezionare il secondo amount
        secondAmountButton.setOnClickListener((l) -> {
            firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_shade_background));
            thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_shade_background));
            secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_background_orange_border));
            if (PayPalActivity.this.recharge_sizes != null)
                PayPalActivity.this.selected_amount = PayPalActivity.this.recharge_sizes[1];
            safelyUnlockUserInterface();
        });

        // anonymous class per selezionare il terzo amount
        thirdAmountButton.setOnClickListener((l) -> {
            firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_shade_background));
            secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_shade_background));
            thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(PayPalActivity.this, R.drawable.button_background_orange_border));
            if (PayPalActivity.this.recharge_sizes != null)
                PayPalActivity.this.selected_amount = PayPalActivity.this.recharge_sizes[2];
            safelyUnlockUserInterface();
        });
    }

    @Override
    protected void onDestroy() {
        // Nulled so that createPayment and the WebView client, which check for null, do nothing
        // once the activity is being destroyed.
        webView = null;
        super.onDestroy();
    }

    /**
     * Shown while a payment starts. The recharge button is turned off by dropping its listener,
     * since it is never disabled with setEnabled.
     */
    private void lockUserInterface() {
        progressBar.setVisibility(View.VISIBLE);
        firstAmountButton.setEnabled(false);
        secondAmountButton.setEnabled(false);
        thirdAmountButton.setEnabled(false);
        deactivateRechargeButton();
    }

    /**
     * Re-enables the amount buttons and hides the progress bar. The recharge button becomes active
     * only if an amount is chosen, so calling this after the sizes load does not arm it.
     */
    private void safelyUnlockUserInterface() {
        safelyActivateRechargeButton();
        firstAmountButton.setEnabled(true);
        secondAmountButton.setEnabled(true);
        thirdAmountButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void safelyActivateRechargeButton() {
        if (selected_amount == 0)
            deactivateRechargeButton();
        else {
            // calcolo dell'amount comprensivo delle cifre decimali del wallet
            selectedAmountWithDecimalPlaces = (int) (selected_amount * Math.pow(10, currentWallet.getDecimalPlaces()));
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.finalButtonTextColor));
            // A new StartTransactionListener replaces any earlier one, so repeated arming never
            // stacks listeners.
            rechargeButton.setOnClickListener(new StartTransactionListener());
        }
    }

    private void deactivateRechargeButton() {
        // The button stays enabled but inert: grey text and no click listener.
        rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
        rechargeButton.setOnClickListener(null);
    }

    /**
     * On any item selection, reapplies the unlock rule. The selected position is not read, so
     * selected_amount is unchanged.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            safelyUnlockUserInterface();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    // inizia la transazione del recharge
    private class StartTransactionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Locking first stops the amount from changing or a second payment starting while the
            // checkout page loads.
            lockUserInterface();
            createPayment();
        }
    }

    // inizializzazione del webview e caricamento della pagina di checkout
    private void createPayment() {

        if (webView == null)
            return;

        // Cache, history and all cookies are dropped before every checkout, so each attempt starts
        // without state left by an earlier PayPal session.
        deletePayPalCredentialsFromWebView(webView);

        // nasconde il main constraint e mostra il web view
        final ConstraintLayout payPalMainConstraintLayout = findViewById(R.id.activity_paypal_main_constraint_layout);
        // The main layout is hidden, and nothing here shows it again; every result path ends in a
        // dialog that finishes the activity.
        payPalMainConstraintLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        // handling della web page
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript must be on for the checkout script, while access from file URLs stays off for
        // pages loaded here.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // The interface and client are registered before loadUrl so the page can call
        // WebAppInterface and onPageFinished fires for this load.
        webView.addJavascriptInterface(new WebAppInterface(), webViewInterfaceName);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl("https://payments.example/uaa/paypal/checkout");
    }

    // al termine del caricamento aggiunge il javascript alla web page paypal, di fatto inizia la finestra PayPal
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page, including any navigation inside the WebView. Only the
            // checkout URL gets the script, and nothing is injected once the activity is
            // destroyed.
            if (webView == null || !url.startsWith("https://payments.example/uaa/paypal/checkout"))
                return;
            final String payPalEnvironment = getString(R.string.paypal_environment);
            final String locale = Util.getLocale(PayPalActivity.this).toString();
            final String walletId = String.valueOf(currentWallet.getId());
            final String deviceID = mobileUid;
            // String of the scaled amount, for example "1000" for 10 units with 2 decimals.
            final String amount = String.valueOf(selectedAmountWithDecimalPlaces);

            final String interfaceName = webViewInterfaceName;
            final String accessToken = PayPalActivity.this.accessToken;
            final String createPayV1URL = "https://payments.example/braintree/v1/paypal/payment/create";
            final String executePayV3URL = "https://payments.example/braintree/v3/paypal/payment/execute";

            // Passed by position, so the order here must match what PayPalUtil.getJavascript
            // expects: environment, locale, wallet id, device id, amount, token, interface name,
            // create URL, execute URL.
            final String[] paypalParams = new String[] {
                    payPalEnvironment, locale, walletId, deviceID, amount, accessToken,
                    interfaceName, createPayV1URL, executePayV3URL
            };

            String js = PayPalUtil.getJavascript(paypalParams);
            webView.evaluateJavascript(js, null);
        }
    }

    private void deletePayPalCredentialsFromWebView(WebView webView) {
        // rimuovo cache
        webView.clearCache(true);
        // rimuovo storico
        webView.clearHistory();
        // rimuovo cookie
        CookieManager.getInstance().removeAllCookies(null);
        // removeAllCookies with a null callback runs asynchronously; flush pushes the cookie
        // store's current state to persistent storage.
        CookieManager.getInstance().flush();
    }

    /**
     * Methods are reachable from page JavaScript only because of the JavascriptInterface
     * annotation. The create pair reports the first server step and the execute pair the second.
     * Each error callback gets the non-200 HTTP status as a string and ends in a finishing dialog.
     */
    public class WebAppInterface {

        // GESTIONE CREAZIONE PAYMENT

        // gestione dello status della create payment (http status code = 200 OK)
        @JavascriptInterface
        public void responseCreatePayment(final String status) {
            handlePaymentCreationOutcome(status);
        }

        // sulla webview, la javascript interface method passa una stringa
        @JavascriptInterface
        public void errorCreatePayment(final String status) {
            Log.e(LOG_TAG, "Errore: creazione pagamento ritorna http status code diverso da 200: " + status);
            showAlertDialog(getString(R.string.internalServerError),
                    getString(android.R.string.ok), (dialog, buttonID) -> finish());
        }

        // GESTIONE ESECUZIONE PAYMENT

        // gestione della response della execute payment
        @JavascriptInterface
        public void responseExecutePayment(final String payloadString) {

            final Gson gson = new Gson();
            PayPalPaymentResponseDTO executeResp = new PayPalPaymentResponseDTO();
            try {
                // The preset empty DTO is replaced here. If the payload is not valid JSON for the
                // DTO, the user sees a mapping error and execution handling is skipped.
                executeResp = gson.fromJson(payloadString, PayPalPaymentResponseDTO.class);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Errore: fallito mapping della response dell'esecuzione del pagamento");
                showAlertDialog(getString(R.string.utils_mapping_exception),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                return;
            }
            handlePaymentExecutionOutcome(executeResp);
        }

        @JavascriptInterface
        public void errorExecutePayment(final String status) {
            Log.e(LOG_TAG, "Errore: esecuzione pagamento ritorna http status code diverso da 200: " + status);
            showAlertDialog(getString(R.string.internalServerError),
                    getString(android.R.string.ok), (dialog, buttonID) -> finish());
        }
    }

    private void handlePaymentCreationOutcome(final String status) {

        Log.d(LOG_TAG, "Creazione del pagamento ritorna status " + (status));
        // "OK" deliberately does nothing, so the checkout page stays on screen and the flow
        // continues inside it. 103, 105 and 106 map to specific dialogs, 108 goes to the shared
        // delete-data-and-exit alert, and anything else gets a generic error. Each shown dialog
        // closes the activity.
        switch (status) {
            case "OK":
                break;
            case "103":
                showAlertDialog(getString(R.string.overflowRecharge),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
            case "105":
                showAlertDialog(getString(R.string.merchantNotEnabled),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
            case "106":
                showAlertDialog(getString(R.string.walletNotFound),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
            case "108":
                Util.showAlertFor409DeleteDataAndExit(PayPalActivity.this, dbManager);
                break;
            default:
                Log.e(LOG_TAG, "Errore: creazione del pagamento ritorna status IMPREVISTO " + (status));
                showAlertDialog(getString(R.string.unexpected_error),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
        }
    }

    private void handlePaymentExecutionOutcome(final PayPalPaymentResponseDTO response) {

        Log.d(LOG_TAG, "Esecuzione del pagamento ritorna status " + (response.getStatus()));
        // Same codes as creation except 103, which here falls to the default generic error.
        switch (response.getStatus()) {
            case "OK":
                // The local wallet is refreshed first with the server's account number, device
                // packets and balance. The lookup below then reads the updated row, and its
                // merchant and location codes go into the transaction.
                dbManager.refreshWallet(
                        response.getWalletInfo().getAccountNumber(),
                        response.getDevicePacketV1(),
                        response.getDevicePacketV2(),
                        response.getWalletInfo().getBalance(), 0
                );
                Date now = new Date();
                final Wallet wallet = dbManager.findWalletById(response.getWalletInfo().getAccountNumber());
                if (wallet == null) {
                    Log.e(LOG_TAG, "Errore: wallet = null");
                    showAlertDialog(getString(R.string.walletNotFound),
                            getString(android.R.string.ok), (dialog, buttonID) -> finish());
                    return;
                }
                // Records the recharge as a PayPal top-up stamped with the current time. Its
                // amount is selectedAmountWithDecimalPlaces, for example 1000 for 10 units at 2
                // decimals, and it carries the server's new balance and the second device packet.
                Transazione transazione = new Transazione(-1,
                        response.getWalletInfo().getAccountNumber(),
                        SelfBlueTransactionType.RICARICA_PAYPAL.getValue(),
                        0,
                        now.getTime(),
                        wallet.getMerchantId(),
                        0,
                        selectedAmountWithDecimalPlaces.intValue(),
                        0L,
                        wallet.getLocationCode(),
                        0,
                        response.getWalletInfo().getBalance(),
                        "",
                        response.getDevicePacketV2(),
                        0L);
                // Stored through insertTempTransaction before the success dialog, so the record
                // exists whether or not the user presses OK.
                dbManager.insertTempTransaction(transazione);

                showAlertDialog(getString(R.string.walletRechargeDone),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
            case "105":
                showAlertDialog(getString(R.string.merchantNotEnabled),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
            case "106":
                showAlertDialog(getString(R.string.walletNotFound),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
            case "108":
                Util.showAlertFor409DeleteDataAndExit(PayPalActivity.this, dbManager);
                break;
            default:
                Log.e(LOG_TAG, "Errore: esecuzione del pagamento ritorna status IMPREVISTO" + (response.getStatus()));
                showAlertDialog(getString(R.string.unexpected_error),
                        getString(android.R.string.ok), (dialog, buttonID) -> finish());
                break;
        }
    }

    // PAY PAL RECHARGE SIZES TASK

    private void payPalRechargeSizesTask(final String accessToken, final String url) {

        // A new request queue is created on each call; here that happens once per onCreate.
        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    Log.d(LOG_TAG, "RechargeSizesTask eseguito con successo " + response);
                    // Unlocking before parsing re-enables the amount buttons whatever the payload
                    // holds. Recharge stays inactive because selected_amount is still 0.
                    safelyUnlockUserInterface();

                    RechargeSizesResponseDTO rechargeSizesResponseDTO = new RechargeSizesResponseDTO();
                    try {
                        // All three fields must be present: a missing or mistyped "recharges",
                        // "error" or "status" raises JSONException, shows an error and closes the
                        // screen.
                        rechargeSizesResponseDTO.setRecharges(PaymentActivitiesUtil.JSonArray2IntArray(response.getJSONArray("recharges")));
                        rechargeSizesResponseDTO.setError(response.getInt("error"));
                        rechargeSizesResponseDTO.setStatus(response.getString("status"));
                    } catch (JSONException e) {
                        Util.asyncTaskExecutedWithException(PayPalActivity.this, e,
                                (dialog, buttonID) -> finish());
                        return;
                    }

                    PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeSizesResponseDTO);
                    // On a nonzero error, recharge_sizes stays null, so the amount buttons keep
                    // their layout labels and never set an amount.
                    if (rechargeSizesResponseDTO.getError() != 0)
                        return;

                    // The response must hold at least three sizes; entries 0, 1 and 2 map to the
                    // first, second and third buttons.
                    recharge_sizes = rechargeSizesResponseDTO.getRecharges();
                    final int firstAmount = recharge_sizes[0];
                    final int secondAmount = recharge_sizes[1];
                    final int thirdAmount = recharge_sizes[2];

                    // Label is the number followed by the formatted symbol, for example 10
                    // followed by the currency symbol.
                    firstAmountButton.setText(firstAmount + Util.formatToCurrencySymbol(currency));
                    secondAmountButton.setText(secondAmount + Util.formatToCurrencySymbol(currency));
                    thirdAmountButton.setText(thirdAmount + Util.formatToCurrencySymbol(currency));
                },
                error -> {
                    // A network response means the server answered with an error HTTP status,
                    // which the shared helper handles. Without one, for example on a timeout or no
                    // connection, a generic exception dialog closes the screen.
                    if (error.networkResponse != null) {
                        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + error.networkResponse.statusCode);
                        safelyUnlockUserInterface();
                        PaymentActivitiesUtil.preliminaryTaskStatusCode(PayPalActivity.this, dbManager, error.networkResponse.statusCode);
                    } else {
                        Log.e(LOG_TAG,"Errore: rechargeSizesTask fallito con eccezione: " + error.getMessage());
                        safelyUnlockUserInterface();
                        Util.asyncTaskExecutedWithException(PayPalActivity.this, error,
                                (dialog, buttonID) -> finish());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                // Token read from shared preferences in onCreate, sent as a bearer credential.
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };

        // Each attempt waits up to 40 seconds. Volley calls retry after a timeout or auth failure,
        // and rethrowing ends the request there, so one attempt is made and the reported retry
        // count never leads to another.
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
}
