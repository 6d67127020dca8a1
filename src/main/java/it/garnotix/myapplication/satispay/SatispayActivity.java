/*
 * Drives a wallet top-up through the Satispay app: it loads the allowed recharge amounts for the
 * wallet's merchant, lets the user pick one and enter a phone number, asks the backend to create a
 * charge, opens Satispay to pay it, then fetches the wallet's new device packets and balance.
 * Control passes through Volley callbacks on the main thread: onCreate starts the amount and
 * approved-transaction requests, the recharge button leads through checkSatispayAppStatus to
 * satispayCheckoutTask, its success launches Satispay with startActivityForResult, and
 * onActivityResult starts the retrying balance request. The steps share state through fields,
 * chiefly currentWallet, selectedAmountWithDecimalPlaces, annotatedChargeId and accessToken. Each
 * created charge is saved as a pending row in the local database before Satispay opens, and that
 * row is removed once the wallet is refreshed or when the backend reports certain final errors.
 * Most failures end in a dialog whose button closes the activity.
 */
package it.garnotix.myapplication.satispay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hbb20.CountryCodePicker;
import com.satispay.satispayintent.SatispayIntent;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Relies on showAlertDialog from ActivityWithDialogs for most outcomes; nearly every dialog here
 * passes a listener that calls finish(), so dismissing an error leaves the screen.
 */
public class SatispayActivity extends ActivityWithDialogs {
    private static final String LOG_TAG = "SatispayActivity";

    /**
     * Assigned in onCreate from the app_stage boolean resource before any Satispay call reads it;
     * being static, the value is shared by every instance of this activity.
     */
    private static String SATISPAY_SCHEME = null;
    /**
     * Package name passed to SatispayIntent.getApiStatus and to the Play Store intent in
     * InstallSatispayAppListener; it is set from the same flag as SATISPAY_SCHEME.
     */
    private static String SATISPAY_PACKAGE = null;

    // Numero massimo di tentativi per il recupero del Pacchetto Satispay
    private final static int MAX_NUMBER_OF_ASYNC_TASK_ATTEMPTS = 3;

    // Delay di sicurezza (in millisecondi)
    private final static int SAFETY_SELFBLUE_DELAY_MILLISECONDS = 60000;

    // Identifica la richiesta di pagamento
    private final static int REQUEST_PAY_CHARGE_ID = 1;

    /**
     * currency is the label appended to the amount buttons; annotatedChargeId stays null until
     * checkout succeeds, then keys the pending database row, the Satispay intent and the balance
     * request body.
     */
    private String currency, annotatedChargeId = null;

    // Montante scelto
    private long selectedAmountWithDecimalPlaces;

    // Importi di ricarica consentiti
    private int[] recharge_sizes;

    // Access token per le API di vending
    private String accessToken;

    // Accesso al database locale
    private DBManager dbManager;

    // Caratteristiche del portafoglio selezionato per la ricarica
    private Wallet currentWallet;

    /**
     * Registered with phoneNumberEditText in onCreate, so its validity check and
     * getFullNumberWithPlus both read what the user typed there.
     */
    private CountryCodePicker countryCodePicker;

    private ProgressBar progressBar;

    private AppCompatEditText phoneNumberEditText;
    private AppCompatButton rechargeButton;
    private AppCompatButton firstAmountButton;
    private AppCompatButton secondAmountButton;
    private AppCompatButton thirdAmountButton;

    /**
     * Opened on the "myPreferences" file; the access token and the mobile UID sent to the backend
     * are both read from it.
     */
    private SharedPreferences preferences;
    /**
     * Created in onCreate after the wallet check and reused by the recharge click to record the
     * SATISPAY_SERVICE_USED flag.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the screen, loads the wallet named by the accountId extra, wires the amount buttons
     * and starts two requests; the controls stay locked until the recharge-amount request answers.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before Util.getStoredAccessToken below, which reads the token from this
        // preferences object.
        preferences = getSharedPreferences("myPreferences", MODE_PRIVATE);

        setContentView(R.layout.activity_satispay);

        rechargeButton = findViewById(R.id.activity_satispay_btn_recharge);

        progressBar = findViewById(R.id.activity_satispay_progress_bar);
        countryCodePicker = findViewById(R.id.activity_satispay_prefix_picker);
        phoneNumberEditText = findViewById(R.id.activity_satispay_insert_phone_number);

        firstAmountButton = findViewById(R.id.first_amount_button);
        secondAmountButton = findViewById(R.id.second_amount_button);
        thirdAmountButton = findViewById(R.id.third_amount_button);

        final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // Marks the wallets tab as current; choosing that tab again just closes this screen,
        // returning to whatever started it.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {

                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;

                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(this, NotificationListActivity.class));
                    break;

                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;

                case R.id.bottom_navigation_view_menu:
                    Intent sidebarIntent = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebarIntent);

                    break;
            }
            // Returning false tells the navigation view not to mark the tapped item as selected,
            // so the wallets tab stays highlighted while the other screens start on top.
            return false;
        });

        // After this the picker reads its number from the edit text, which is what
        // isValidFullNumber and getFullNumberWithPlus later rely on.
        countryCodePicker.registerCarrierNumberEditText(phoneNumberEditText);

        SatispayPhoneNumberValidityChangeListener satispayPhoneNumberValidityChangeListener = new SatispayPhoneNumberValidityChangeListener();
        // Arms or disarms the recharge button as the typed number becomes valid or invalid.
        countryCodePicker.setPhoneNumberValidityChangeListener(satispayPhoneNumberValidityChangeListener);

        // Locks input before anything is loaded; the amount buttons stay disabled until the
        // recharge-sizes callback unlocks them, so their listeners cannot read recharge_sizes
        // while it is still null.
        showProgressBarAndLockUserInterface();
        // dbManager is assigned before the null-wallet check, so onDestroy can close it even when
        // onCreate finishes early.
        dbManager = DBManager.getInstance(SatispayActivity.this);
        // A missing extra yields id 0, which is looked up like any other id.
        int accountId = getIntent().getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(accountId);

        if (currentWallet == null) {
            // With no wallet there is no merchant, currency or decimal count to work with, so the
            // screen is closed.
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            // In questo caso è sufficiente una finish()
            finish();
            return;
        }

        // The same token goes into the Authorization header of all four requests made by this
        // activity.
        accessToken = Util.getStoredAccessToken(preferences);
        sharedPreferencesEditor = preferences.edit();
        // The wallet id is stored under WALLET_ID_SATISPAY in the shared preferences file.
        sharedPreferencesEditor.putInt("WALLET_ID_SATISPAY", currentWallet.getId());
        sharedPreferencesEditor.apply();

        // Inizializzazione dei pulsanti di scelta dell'importo con i dati dal back end
        firstAmountButton.setOnClickListener(view -> {
            secondAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_shade_background));
            thirdAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_shade_background));
            firstAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_background_orange_border));
            // Converts the chosen whole amount to minor units: with recharge_sizes[0] = 5 and 2
            // decimal places, 5 * 10^2 = 500.0, cast to 500. Math.pow returns a double, so the
            // cast truncates any fraction.
            selectedAmountWithDecimalPlaces = (long) (recharge_sizes[0] * Math
                    .pow(10, currentWallet.getDecimalPlaces()));
        });

        // Same highlight-and-convert step for the second amount, using index 1: for example 10
        // with 2 decimal places gives 1000.
        secondAmountButton.setOnClickListener(view -> {
            firstAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_shade_background));
            thirdAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_shade_background));
            secondAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_background_orange_border));
            selectedAmountWithDecimalPlaces = (long) (recharge_sizes[1] * Math
                    .pow(10, currentWallet.getDecimalPlaces()));
        });

        // Same step for the third amount, using index 2; each amount listener resets the other two
        // buttons so only one shows the orange border.
        thirdAmountButton.setOnClickListener(view -> {
            firstAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_shade_background));
            secondAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_shade_background));
            thirdAmountButton.setBackgroundDrawable(AppCompatResources
                    .getDrawable(SatispayActivity.this, R.drawable.button_background_orange_border));
            selectedAmountWithDecimalPlaces = (long) (recharge_sizes[2] * Math
                    .pow(10, currentWallet.getDecimalPlaces()));
        });

        final AppCompatTextView merchantTextView = findViewById(R.id.activity_satispay_merchant);

        // The merchant label shows the wallet's own name.
        merchantTextView.setText(currentWallet.getName());

        // Sostituiamo LAV con il simbolo della tazza
        if (currentWallet.getCurrency().equals("LAV")) {
            currency = "☕";
        } else currency = currentWallet.getCurrencyCode();

        // Determino le costanti utilizzando il boolean presente in "bools.xml"
        SATISPAY_SCHEME = getResources().getBoolean(R.bool.app_stage) ? "satispay-stag" : "satispay";
        // Both constants come from the same app_stage flag, so the URI scheme and the package name
        // always point at the same Satispay build, staging or production.
        SATISPAY_PACKAGE = getResources().getBoolean(R.bool.app_stage) ? "com.satispay.customer.staging.debug" : "com.satispay.customer";

        // Task asincrona per il recupero degli importi di ricarica
        String satispayRechargeSizesURL = String.format("https://api.payments.example/braintree/v1/satispay/recharges/merchant/%s", currentWallet.getMerchantId());

        // Its success or error callback is what unlocks the controls locked at the start of
        // onCreate.
        satispayRechargeSizesTask(accessToken, satispayRechargeSizesURL);

        // Task asincrona per il recupero dello stato della ricarica
        getRechargeStatus();
    }

    /**
     * Releases the database opened through DBManager.getInstance in onCreate.
     */
    @Override
    protected void onDestroy() {
        dbManager.closeDB(SatispayActivity.this);
        super.onDestroy();
    }

    /**
     * Valid only as a full number including the country prefix chosen in the picker.
     */
    private boolean isPhoneNumberValid() {
        return countryCodePicker.isValidFullNumber();
    }

    /**
     * The button is armed by color and click listener rather than setEnabled, so
     * deactivateRechargeButton removing the listener is what stops clicks.
     */
    private void activateRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.finalButtonTextColor));
            rechargeButton.setOnClickListener(view -> {
                // No checkout until one of the three amounts is chosen.
                if (selectedAmountWithDecimalPlaces == 0) return;
                // The flag is saved before any check, so it is set even if the Satispay app turns
                // out to be missing.
                sharedPreferencesEditor.putBoolean("SATISPAY_SERVICE_USED", true);
                sharedPreferencesEditor.apply();
                // Locks amounts and phone number for the rest of the flow; onActivityResult later
                // reads the same selected amount and wallet for the balance request.
                showProgressBarAndLockUserInterface();
                // Checkout only starts from here after the installation and API checks pass.
                checkSatispayAppStatus(); // Avvio della procedura Satispay
            });
        }
    }

    /**
     * Removing the listener, not only the color, is what keeps the button inert.
     */
    private void deactivateRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
            rechargeButton.setOnClickListener(null);
        }
    }

    /**
     * Used before each network step so the amount and phone number cannot change mid-flow.
     */
    private void showProgressBarAndLockUserInterface() {
        progressBar.setVisibility(View.VISIBLE);
        phoneNumberEditText.setEnabled(false);
        countryCodePicker.setEnabled(false);
        firstAmountButton.setEnabled(false);
        secondAmountButton.setEnabled(false);
        thirdAmountButton.setEnabled(false);

        // Needed because the recharge button is not covered by the setEnabled calls above.
        deactivateRechargeButton();
    }

    /**
     * Only hides the bar; the controls stay locked until unlockUserInterface runs.
     */
    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reached from the recharge-sizes callbacks and from balance error code 117.
     */
    private void unlockUserInterface() {
        phoneNumberEditText.setEnabled(true);
        countryCodePicker.setEnabled(true);
        firstAmountButton.setEnabled(true);
        secondAmountButton.setEnabled(true);
        thirdAmountButton.setEnabled(true);

        // The recharge button is re-armed only when the current number is valid; otherwise the
        // validity listener arms it once the number becomes valid.
        if (isPhoneNumberValid())
            activateRechargeButton();
    }

    // Recupera le transazioni Satispay approvate per il wallet corrente
    private void getRechargeStatus() {
        // The wallet id becomes the last path segment of the approved-transactions request.
        getSatispayRechargeStatusTask(accessToken, currentWallet.getId());
    }

    /**
     * Negated so callers read as the failure case; checks whether the scheme chosen in onCreate
     * can be handled.
     */
    private boolean isNotSatispayAppInstalled() {
        return !SatispayIntent.isSatispayAvailable(this, SATISPAY_SCHEME);
    }

    /**
     * OK sends the user to the Play Store through InstallSatispayAppListener; Cancel closes this
     * screen.
     */
    private void requireSatispayAppInstallation() {
        showAlertDialog(getString(R.string.satispay_require_app_installation),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                new InstallSatispayAppListener(),
                (dialogInterface, i) -> finish()
        );
    }

    // Verifica che l'app Satispay sia installata e accetti le richieste prima di avviare il checkout
    private void checkSatispayAppStatus() {
        // If the app is missing, the flow stops at the install prompt and no charge is requested
        // from the backend.
        if (isNotSatispayAppInstalled()) {
            Log.e(LOG_TAG, "SatispayIntent.isSatispayAvailable(this, " + SATISPAY_SCHEME + ") --> false");

            requireSatispayAppInstallation();

        } else {
            Log.i(LOG_TAG, "SatispayIntent.isSatispayAvailable(this, " + SATISPAY_SCHEME + ") --> true");

            try {
                // First probe: asks Satispay whether it accepts a plain open-app request.
                Uri uri = SatispayIntent.uriForOpenApp(SATISPAY_SCHEME);
                Log.i(LOG_TAG, "SatispayIntent.ApiStatus apiStatus = SatispayIntent.getApiStatus(this, " +
                        SATISPAY_PACKAGE + ", " + uri + ");");
                SatispayIntent.ApiStatus apiStatus = SatispayIntent.getApiStatus(this, SATISPAY_PACKAGE, uri);

                if (apiStatus.isValidRequest()) {
                    Log.i(LOG_TAG, "apiStatus.isValidRequest() -> true");

                    // Second probe: a pay-charge URI with this fixed id is checked before the
                    // backend is asked to create a real charge, so the backend is only called when
                    // both probes report a valid request.
                    String paymentId = "TEST_API";
                    uri = SatispayIntent.uriForPayChargeId(SATISPAY_SCHEME, "generic", paymentId);
                    Log.i(LOG_TAG, "SatispayIntent.getApiStatus(this, " + SATISPAY_PACKAGE + ", " + uri + ");");
                    apiStatus = SatispayIntent.getApiStatus(this, SATISPAY_PACKAGE, uri);

                    if (apiStatus.isValidRequest()) {
                        Log.i(LOG_TAG, "apiStatus.isValidRequest() -> true");
                        executeSatispayCheckout();

                    } else {
                        Log.e(LOG_TAG, "apiStatus.isValidRequest() -> false");
                        // Either probe failing routes the library's status code to the same
                        // handler used after a payment returns.
                        handleIntentErrorCode(apiStatus.getCode());
                    }

                } else {
                    Log.e(LOG_TAG, "apiStatus.isValidRequest() -> false");
                    handleIntentErrorCode(apiStatus.getCode());
                }

            } catch (UnsupportedOperationException exception) {
                // If the status query throws UnsupportedOperationException, a generic error dialog
                // closes the screen.
                exception.printStackTrace();

                showAlertDialog(
                        getString(R.string.unexpected_error),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish()
                );
            }
        }
    }

    /**
     * Collects the last values needed for checkout; the amount and wallet come from fields that
     * stay fixed while the UI is locked.
     */
    private void executeSatispayCheckout() {

        String mobileUid = Util.getStoredMobileUid(preferences);
        // The number is sent with a leading plus and the picker's country code.
        String phoneNumber = countryCodePicker.getFullNumberWithPlus();

        // Task asincrona per la creazione della richiesta di pagamento; in caso di successo si apre l'app Satispay
        satispayCheckoutTask(accessToken, phoneNumber, mobileUid, currentWallet.getId(), selectedAmountWithDecimalPlaces);
    }

    /**
     * POSTs the checkout request; a status of "OK" carries a chargeId, any other status carries a
     * numeric error code.
     */
    private void satispayCheckoutTask(String accessToken, String phoneNumber, String mobileUid, long walletId, long requiredAmount) {

        // Each call builds a new Volley queue; the request runs asynchronously and its callbacks
        // arrive on the main thread.
        RequestQueue queue = Volley.newRequestQueue(this);

        String url = "https://api.payments.example/braintree/v1/satispay/checkout";

        // The body holds accountId, amount in minor units, the full phone number and the mobile
        // UID.
        final JsonObject postData = new JsonObject();
        postData.addProperty("accountId", walletId);
        postData.addProperty("amount", requiredAmount);
        postData.addProperty("phoneNumber", phoneNumber);
        postData.addProperty("mobileUid", mobileUid);

        String requestBody = postData.toString();

        // The JSON body argument is null because the body is supplied by the getBody override
        // below as UTF-8 bytes of requestBody.
        JsonObjectRequest satispayCheckoutTask = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    hideProgressBar();

                    try {
                        // A response lacking status, chargeId or error raises JSONException, which
                        // is rethrown below as an unchecked RuntimeException.
                        if (response.getString("status").equals("OK")) {
                            Log.d(LOG_TAG, "SatispayCheckoutTask ritorna status OK");
                            // Success path: the charge id leads to the pending row and the
                            // Satispay intent.
                            satispayCheckoutTaskSucceeded(response.getString("chargeId"));
                        } else {
                            hideProgressBar();

                            Log.d(LOG_TAG, "SatispayCheckoutTask ritorna error code " + response.getInt("error"));
                            // The backend error code picks the dialog shown in
                            // satispayCheckoutTaskFailedWithErrorCode.
                            satispayCheckoutTaskFailedWithErrorCode(response.getInt("error"));
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                error -> {
                    // A network response means the server answered with an HTTP error status;
                    // without one the failure happened before any status arrived, such as a
                    // timeout or no connection.
                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            // 400 and 401 are both handled as an invalid session by the shared
                            // token-deletion alert.
                            case 400:
                            case 401:
                                hideProgressBar();
                                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                                break;

                            case 500:
                                hideProgressBar();
                                // Todo Aggiungere funzione di repeat di richieste in caso di internal server error? Da decidere
                                showAlertDialog(getString(R.string.internalServerError),
                                        getString(android.R.string.ok),
                                        (dialogInterface, i) -> finish()
                                );
                                break;

                            default:
                                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask fallito con http status code " +
                                        "IMPREVISTO " + error.networkResponse.statusCode);
                                hideProgressBar();
                                showAlertDialog(
                                        getString(R.string.unexpected_error),
                                        getString(android.R.string.ok),
                                        (dialogInterface, i) -> finish()
                                );
                                break;
                        }

                    } else {
                        // Exceptions without an HTTP status go to the common handler, whose
                        // listener closes this screen.
                        Log.e(LOG_TAG, "Errore: SatispayCheckoutTask fallito con eccezione " + error.getMessage());
                        hideProgressBar();
                        Util.asyncTaskExecutedWithException(this, error, (dialogInterface, i) -> finish());
                    }
                }) {

            @Override
            public byte[] getBody() {
                // Sends the prebuilt JSON string as the request body.
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Bearer token plus the device language, which lets the backend localize its
                // response.
                params.put("Authorization", "Bearer " + accessToken);
                params.put("Accept-Language", Locale.getDefault().getLanguage());
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Declares the JSON body so the server parses it as JSON.
                return "application/json; charset=utf-8";
            }
        };

        // Allows 40 seconds per request; retry rethrows the error, so Volley makes a single
        // attempt and passes any failure to the error listener.
        satispayCheckoutTask.setRetryPolicy(new RetryPolicy() {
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
        // Adding to the queue is what starts the request.
        queue.add(satispayCheckoutTask); // Esecuzione della chiamata asincrona
    }

    /**
     * Receives the backend charge id, records it locally and hands the payment to the Satispay
     * app.
     */
    private void satispayCheckoutTaskSucceeded(String chargeId) {
        Log.i(LOG_TAG, "Abbiamo ottenuto il chargeId dal nostro back end");
        // Kept in a field because onActivityResult, the balance request and the pending-row
        // deletions all need it later.
        this.annotatedChargeId = chargeId;

        // Salva la transazione in attesa prima di aprire l'app Satispay
        dbManager.insertSatispayPendingTransaction(
                currentWallet.getId(),
                annotatedChargeId,
                selectedAmountWithDecimalPlaces
        );

        Log.i(LOG_TAG, "Intent intent = SatispayIntent.payChargeId(" + SATISPAY_SCHEME + ", \"generic\", chargeId);");
        // Builds the intent that opens Satispay on this charge.
        Intent intent = SatispayIntent.payChargeId(SATISPAY_SCHEME, "generic", annotatedChargeId);

        // Confirms some app can handle the intent before starting it.
        if (SatispayIntent.isIntentSafe(this, intent)) {
            Log.i(LOG_TAG, "SatispayIntent.isIntentSafe(this, intent) -> true");
            Log.i(LOG_TAG, "startActivityForResult(intent, chargeId);");
            // The result comes back to onActivityResult with this request code.
            startActivityForResult(intent, REQUEST_PAY_CHARGE_ID);

        } else {
            Log.e(LOG_TAG, "SatispayIntent.isIntentSafe(this, intent) -> false");
            // No handler for the intent is treated as a failed payment with an unknown reason.
            paymentFailedForUnknownReason();
        }

    }

    /**
     * Handles Satispay's answer; a valid status means the payment flow returned normally and the
     * backend is asked for the updated wallet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(LOG_TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");

        if (requestCode == REQUEST_PAY_CHARGE_ID) {
            Log.i(LOG_TAG, "SatispayIntent.ApiStatus apiStatus = SatispayIntent.ApiStatus.from(" +
                    resultCode + ", data)");
            // Turns the activity result code and data into the same ApiStatus type used by the
            // pre-checkout probes.
            SatispayIntent.ApiStatus apiStatus = SatispayIntent.ApiStatus.from(resultCode, data);

            if (apiStatus.isValidRequest()) {
                Log.i(LOG_TAG, "apiStatus.isValidRequest() --> true");

                // Reopens the preferences before reading the mobile UID for the balance request.
                preferences = getSharedPreferences("myPreferences", MODE_PRIVATE);

                SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters;
                String mobileUid = Util.getStoredMobileUid(preferences);
                // Built from the fields set at checkout; they stay unchanged because the controls
                // have been locked since the recharge click.
                satispayGetNewPacketTaskParameters = new SatispayGetNewPacketTaskParameters(
                        accessToken,
                        annotatedChargeId,
                        mobileUid,
                        currentWallet.getId(),
                        selectedAmountWithDecimalPlaces
                );

                // Starts at attempt 0; launchSatispayGetNewPacketTask sends the request numbered
                // attempt + 1.
                launchSatispayGetNewPacketTask(0, satispayGetNewPacketTaskParameters);
            } else {
                Log.e(LOG_TAG, "apiStatus.isValidRequest() --> false");
                handleIntentErrorCode(apiStatus.getCode());
            }

        } else {
            // Any other request code is only logged.
            Log.e(LOG_TAG, "Errore in onActivityResult(): requestCode NON PREVISTO: " + requestCode);
        }
    }

    // Esegue un numero limitato di tentativi per il recupero del nuovo Pacchetto Satispay
    private void launchSatispayGetNewPacketTask(int attempt, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        // The UI is relocked on every attempt, including the retries triggered by error 115.
        showProgressBarAndLockUserInterface();

        // Trace: launch(0) sends request 1; each error 115 calls back with the same count, so
        // launch(1), launch(2) and launch(3) send requests 2, 3 and 4; launch(4) fails 4 <= 3 and
        // stops. Up to four requests go out, with no delay between them.
        if (attempt <= MAX_NUMBER_OF_ASYNC_TASK_ATTEMPTS) {
            Log.d(LOG_TAG, "launchSatispayGetNewPacketTask(): tentativo " + (attempt + 1));
            satispayGetNewPacketTask(satispayGetNewPacketTaskParameters, attempt + 1);

        } else {
            Log.d(LOG_TAG, "launchSatispayGetNewPacketTask(): raggiunto numero massimo di tentativi");
            hideProgressBar();

            // After the last attempt the user gets the dialog for the unresolved state, and the
            // pending row stays in the database.
            showAlertDialog(getString(R.string.satispay_115_affaire),
                    getString(android.R.string.ok),
                    (dialogInterface, i) -> finish());
        }
    }

    /**
     * Maps checkout error codes to dialogs; no pending row exists yet at this point, so none is
     * deleted.
     */
    private void satispayCheckoutTaskFailedWithErrorCode(Integer errorCode) {
        switch (errorCode) {
            case 103:
                // errore -> importo di ricarica oltre il limite
                showAlertDialog(getString(R.string.overflowRecharge),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 105:
                // errore -> Merchant not enabled
                showAlertDialog(getString(R.string.merchantNotEnabled),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 106:
                // errore -> Account not found
                showAlertDialog(getString(R.string.walletNotFound),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            // Code 108 goes to the shared alert that deletes local data and exits.
            case 108:
                // Accesso effettuato da altro utente
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;

            case 111:
                // errore -> Satispay payment id creation error
                showAlertDialog(getString(R.string.satispay_payment_creation_error),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 114:
                // errore -> Phone number not found
                showAlertDialog(getString(R.string.satispay_phone_number_not_found),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            // Unknown codes are logged with their value and shown as an unexpected error.
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;
        }
    }

    /**
     * Reached both from the pre-checkout probes and after Satispay returns; each branch either
     * shows a closing dialog or the install prompt.
     */
    private void handleIntentErrorCode(int code) {
        Log.i(LOG_TAG, "apiStatus.getCode() = " + code);
        // Possibili casi: -1, 0, 400, 403, 429
        hideProgressBar();

        // Besides the named library constant, the cases are plain numeric status codes returned by
        // the Satispay library.
        switch (code) {
            // Installation is checked again, because the app could have been removed since the first
            // check.
            case SatispayIntent.RESULT_ERROR_SCHEME_NOT_FOUND:
                // Schema non trovato: si verifica di nuovo se l'app è installata
                if (isNotSatispayAppInstalled())
                    requireSatispayAppInstallation();
                else {
                    // The scheme was not found even though the app is installed, so this falls
                    // back to the generic payment failure.
                    Log.e(LOG_TAG, "Errore in handleIntentErrorCode(): caso SatispayIntent.RESULT_ERROR_SCHEME_NOT_FOUND anche se l'app Satispay è installata");
                    paymentFailedForUnknownReason();
                }
                break;

            // Code 0 is shown as a possibly outdated Satispay app.
            case 0:
                showAlertDialog(getString(R.string.satispay_app_might_be_outdated),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 400:
                // The supplied data are not sane and has been rejected
                showAlertDialog(getString(R.string.satispay_check_inserted_data),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 403:
                // L'utente potrebbe non aver effettuato l'accesso all'app Satispay
                showAlertDialog(getString(R.string.satispay_user_might_not_be_logged),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 429:
                // Rate limiting exceeded
                showAlertDialog(getString(R.string.satispay_too_many_requests),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            // Any unlisted code is logged and reported as a failure with an unknown reason.
            default:
                Log.e(LOG_TAG, "Errore in handleIntentErrorCode(): caso IMPREVISTO " + code);
                paymentFailedForUnknownReason();
                break;
        }
    }

    /**
     * Shared end point for failures without a specific message; it hides the bar before showing
     * the closing dialog.
     */
    private void paymentFailedForUnknownReason() {
        hideProgressBar();
        showAlertDialog(getString(R.string.satispay_payment_failed_unknown_reason),
                getString(android.R.string.ok),
                (dialogInterface, i) -> finish());
    }

    /**
     * Applies the backend's new wallet state locally, records the recharge, then clears the
     * pending charge.
     */
    private void satispayGetNewPacketTaskSuccessful(String devicePacketV1, String devicePacketV2, WalletInfo walletInfo) {

        // Dati dalle info del wallet
        int walletId = walletInfo.getAccountNumber();
        // The balance is taken from the server response, not computed from the previous balance
        // plus the amount.
        int balance = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long locationCode = walletInfo.getLocationCode();

        // Stores both device packet versions and the new balance on the wallet whose id came back
        // in the response.
        dbManager.refreshWallet(walletId, devicePacketV1, devicePacketV2, balance, 0);
        // The transaction timestamp is the device clock in milliseconds at the moment the response
        // is handled.
        Date rightNow = new Date();

        // Typed RICARICA_SATISPAY; the amount is the same minor-unit value sent at checkout and
        // the stored balance is the one just written to the wallet.
        Transazione transaction = new Transazione(
                -1,
                walletId,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                rightNow.getTime(),
                merchantId,
                0,
                selectedAmountWithDecimalPlaces, // Importo della ricarica
                0L,
                locationCode,
                0,
                balance,
                "",
                devicePacketV2,
                0L
        );

        // Inserimento della transazione temporanea nel DB
        dbManager.insertTempTransaction(transaction);

        // Dopo aver aggiornato il portafoglio e la sua transazione temporanea, possiamo eliminare il record salvato inizialmente
        dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());

        // Confirms the recharge; OK closes the screen.
        showAlertDialog(getString(R.string.walletRechargeDone),
                getString(android.R.string.ok),
                (dialogInterface, i) -> finish());
    }


    /**
     * Maps balance error codes; only 115 leads to another attempt, and only 117 leaves the screen
     * open.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters, int attempt) {
        switch (errorCode) {
            // Like 108 and 115, this code leaves the pending row in the database; codes 112, 113,
            // 116, 117 and the default delete it.
            case 103:
                // errore -> importo di ricarica oltre il limite
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 108:
                // Accesso effettuato da altro utente
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;

            case 112:
                // errore di pagamento Satispay
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                showAlertDialog(getString(R.string.satispay_payment_error),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            case 113:
                // Ricarica non trovata
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;

            // Retries with the same attempt count, so launchSatispayGetNewPacketTask's bound check
            // ends the loop.
            case 115:
                // Si riprova con la stessa chiamata
                launchSatispayGetNewPacketTask(attempt, satispayGetNewPacketTaskParameters);
                break;

            case 116:
                // Ricarica duplicata
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                // A duplicate recharge still deletes the pending row before the dialog.
                Log.e(LOG_TAG, "Errore: ricarica duplicata");
                showAlertDialog(getString(R.string.firebase_recharge_used),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;
            // The pending row is deleted and the controls unlocked, so the user can pick an amount
            // and try again on the same screen.
            case 117:
                // Si elimina la transazione in attesa e si sblocca l'interfaccia
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                // Unlocking also re-arms the recharge button if the phone number is still valid.
                unlockUserInterface();
                hideProgressBar();
                break;

            default:
                // Unknown codes delete the pending row and are shown as a Satispay payment error.
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);

                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                showAlertDialog(getString(R.string.satispay_payment_error),
                        getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;
        }
    }


    /**
     * Handles the OK button of the install prompt: it opens the Satispay store page and closes
     * this screen.
     */
    private class InstallSatispayAppListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            showProgressBarAndLockUserInterface();
            // SATISPAY_PACKAGE selects the staging or production store listing, matching the
            // scheme checked earlier.
            Intent playStoreIntent = SatispayIntent.openPlayStore(SatispayActivity.this, SATISPAY_PACKAGE);
            startActivity(playStoreIntent);

            // The screen closes right after opening the store, so the user starts over after
            // installing.
            finish();
        }
    }

    /**
     * Keeps the recharge button in step with the phone field as the user types.
     */
    private class SatispayPhoneNumberValidityChangeListener implements CountryCodePicker.PhoneNumberValidityChangeListener {
        @Override
        public void onValidityChanged(boolean isValidNumber) {
            if (isValidNumber)
                activateRechargeButton();
            else
                deactivateRechargeButton();
        }
    }

    /**
     * POSTs the charge id to get the wallet's new packets and balance; attempt is carried through
     * so error 115 can retry within the limit.
     */
    private void satispayGetNewPacketTask(SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters, int attempt) {

        RequestQueue queue = Volley.newRequestQueue(this);

        // Each call builds a new queue; retries from error 115 each get their own.
        String url = "https://api.payments.example/braintree/v3/satispay/balance";

        final JsonObject postData = new JsonObject();
        postData.addProperty("accountId", satispayGetNewPacketTaskParameters.getWalletId());
        // The charge id is read from the field rather than from the parameters object.
        postData.addProperty("chargeId", annotatedChargeId);
        // The mobile UID is read again from the preferences file for each attempt.
        postData.addProperty("mobileUid", Util.getStoredMobileUid(preferences));

        String requestBody = postData.toString();

        JsonObjectRequest satispayGetNewPacketTask = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO;

                    try {
                        // Parses the JSONObject's string form into the response DTO with Gson; a
                        // parse failure shows the exception dialog and stops here.
                        Gson gson = new Gson();
                        satispayGetNewPacketResponseDTO = gson
                                .fromJson(String.valueOf(response), new TypeToken<SatispayGetNewPacketResponseDTO>() {
                                }.getType());

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Errore: SatispayGetNewPacketTask fallito con eccezione " + e.getMessage());
                        hideProgressBar();
                        Util.asyncTaskExecutedWithException(this, e, (dialogInterface, i) -> finish());
                        return;
                    }

                    // Status "OK" carries both device packets and the wallet info used by
                    // satispayGetNewPacketTaskSuccessful.
                    if (satispayGetNewPacketResponseDTO.getStatus().equals("OK")) {
                        Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
                        satispayGetNewPacketTaskSuccessful(
                                satispayGetNewPacketResponseDTO.getDevicePacketV1(),
                                satispayGetNewPacketResponseDTO.getDevicePacketV2(),
                                satispayGetNewPacketResponseDTO.getWalletInfo()
                        );

                    } else {
                        // The error code and the current attempt go to the mapping method, which
                        // may retry.
                        Integer returnedError = satispayGetNewPacketResponseDTO.getError();
                        Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code " + returnedError);
                        satispayGetNewPacketTaskExecutedWithErrorCode(returnedError, satispayGetNewPacketTaskParameters, attempt);
                    }
                },
                error -> {
                    if (error.networkResponse != null) {
                        Log.i(LOG_TAG, "SatispayGetNewPacketTask ritorna http status code " +
                                error.networkResponse.statusCode);
                        // The progress bar is hidden for every HTTP status before the switch
                        // chooses the dialog.
                        hideProgressBar();

                        switch (error.networkResponse.statusCode) {
                            case 400:
                            case 401:
                                // 400 and 401 end in the token-deletion alert, leaving the pending
                                // row in place.
                                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                                break;

                            case 500:
                                // Todo Aggiungere funzione di repeat di richieste in caso di internal server error? Da decidere
                                showAlertDialog(getString(R.string.internalServerError),
                                        getString(android.R.string.ok),
                                        (dialogInterface, i) -> finish());
                                break;

                            default:
                                Log.e(LOG_TAG, "Errore: SatispayGetNewPacketTask ritorna http status code " +
                                        "IMPREVISTO " + error.networkResponse.statusCode);
                                showAlertDialog(getString(R.string.unexpected_error),
                                        getString(android.R.string.ok),
                                        (dialogInterface, i) -> finish());
                                break;
                        }

                    } else {
                        // Without an HTTP status the error goes to the common exception dialog,
                        // which closes the screen.
                        Log.e(LOG_TAG, "Errore: SatispayGetNewPacketTask fallito con eccezione " + error.getMessage());
                        hideProgressBar();
                        Util.asyncTaskExecutedWithException(this, error, (dialogInterface, i) -> finish());
                    }
                }) {

            @Override
            public byte[] getBody() {
                // Body is the JSON string built above, encoded as UTF-8.
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Same headers as the checkout request: bearer token and device language.
                params.put("Authorization", "Bearer " + accessToken);
                params.put("Accept-Language", Locale.getDefault().getLanguage());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };

        // 40 second timeout and no automatic retries; the only repeats come from error 115.
        satispayGetNewPacketTask.setRetryPolicy(new RetryPolicy() {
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

        queue.add(satispayGetNewPacketTask); // Esecuzione della chiamata asincrona
    }

    /**
     * GETs the recharge amounts allowed for the wallet's merchant and labels the three amount
     * buttons.
     */
    private void satispayRechargeSizesTask(String accessToken, String satispayRechargeSizesURL) {

        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObjectRequest rechargeSizesTask = new JsonObjectRequest(Request.Method.GET, satispayRechargeSizesURL, null,
                response -> {
                    Log.d(LOG_TAG, "RechargeSizesTask eseguito con successo " + response);
                    // Unlocks before parsing; both steps run in the same main-thread callback, so
                    // no click can land between them.
                    unlockUserInterface();

                    RechargeSizesResponseDTO rechargeSizesResponseDTO = new RechargeSizesResponseDTO();

                    try {
                        // Converts the JSON array of amounts to an int array for the DTO.
                        rechargeSizesResponseDTO.setRecharges(PaymentActivitiesUtil.JSonArray2IntArray(response.getJSONArray("recharges")));

                        rechargeSizesResponseDTO.setError(response.getInt("error"));
                        rechargeSizesResponseDTO.setStatus(response.getString("status"));

                    } catch (JSONException e) {
                        // A response without recharges, error or status raises JSONException,
                        // rethrown as RuntimeException.
                        throw new RuntimeException(e);
                    }

                    // The shared helper receives the whole DTO before the amounts are read below.
                    PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeSizesResponseDTO);
                    // The buttons read indexes 0, 1 and 2, so the response must carry at least
                    // three amounts.
                    recharge_sizes = rechargeSizesResponseDTO.getRecharges();

                    int firstButtonAmount = recharge_sizes[0];
                    int secondButtonAmount = recharge_sizes[1];
                    int thirdButtonAmount = recharge_sizes[2];

                    // Labels show the whole amount followed by the currency symbol; the minor-unit
                    // conversion happens only when a button is pressed.
                    firstAmountButton.setText(firstButtonAmount + Util.formatToCurrencySymbol(currency));
                    secondAmountButton.setText(secondButtonAmount + Util.formatToCurrencySymbol(currency));
                    thirdAmountButton.setText(thirdButtonAmount + Util.formatToCurrencySymbol(currency));
                },
                error -> {
                    if (error.networkResponse != null) {
                        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " +
                                error.networkResponse.statusCode);
                        unlockUserInterface();
                        // The shared helper chooses the reaction to the HTTP status.
                        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, error.networkResponse.statusCode);
                    } else {
                        Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con eccezione: " + error.getMessage());
                        unlockUserInterface();
                        // Connection-level failures show the common exception dialog, which closes
                        // the screen.
                        Util.asyncTaskExecutedWithException(this, error, (dialogInterface, i) -> finish());
                    }

                }) {

            @Override
            public Map<String, String> getHeaders() {
                // Only the bearer token is sent; this GET has no body or language header.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };

        // Same 40 second, single-attempt policy as the other requests.
        rechargeSizesTask.setRetryPolicy(new RetryPolicy() {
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

        queue.add(rechargeSizesTask); // Esecuzione della chiamata asincrona
    }

    /**
     * GETs the approved Satispay transactions for the wallet; this request's callbacks are what
     * hide the progress bar shown at the start of onCreate.
     */
    private void getSatispayRechargeStatusTask(String accessToken, int accountId) {
        RequestQueue queue = Volley.newRequestQueue(this);
        // The account id is formatted into the last path segment.
        String urlParametrica = String.format("https://api.payments.example/braintree/v1/satispay/transactions/approved/%s", accountId);

        JsonObjectRequest getSatispayRechargeStatusTask = new JsonObjectRequest(Request.Method.GET, urlParametrica, null,
                response -> {
                    Log.d(LOG_TAG, "GetSatispayRechargeStatusTask eseguito con successo");
                    // Hidden on success before parsing, so the bar disappears even if parsing
                    // later throws.
                    hideProgressBar();
                    List<SatispayKoTransaction> satispayKoTransactions = null;

                    try {
                        JSONArray callResponse = response.getJSONArray("transactions");

                        // Both branches leave a non-null list; it is empty when the array has no
                        // entries.
                        if (callResponse.length() != 0) {
                            satispayKoTransactions = new ArrayList<>();
                            for (int i = 0; i < callResponse.length(); i++) {
                                // Each entry keeps accountId, paymentId, amount and lastModified
                                // from the response; the first argument is always 0.
                                satispayKoTransactions.add(new SatispayKoTransaction(0,
                                        callResponse.getJSONObject(i).getInt("accountId"),
                                        callResponse.getJSONObject(i).getString("paymentId"),
                                        callResponse.getJSONObject(i).getInt("amount"),
                                        callResponse.getJSONObject(i).getString("lastModified")));
                            }
                        } else satispayKoTransactions = new ArrayList<>();

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // The list stays local to this callback; only an empty result is noted in the
                    // log.
                    if (satispayKoTransactions == null || satispayKoTransactions.isEmpty())
                        Log.e(LOG_TAG, "Errore: in GetSatispayRechargeStatusTask response.getSatispayTransactions() è null o vuoto");
                },
                error -> {
                    // Failures here are only logged and the bar hidden; no dialog appears and the
                    // screen stays usable.
                    if (error.networkResponse != null) {
                        Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con httpStatusCode: " + error.networkResponse.statusCode);
                        hideProgressBar();
                    } else {
                        Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con eccezione: " + error.getMessage());
                        hideProgressBar();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        };

        // 40 second timeout; the error is rethrown from retry, so there is one attempt.
        getSatispayRechargeStatusTask.setRetryPolicy(new RetryPolicy() {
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

        // Runs alongside the recharge-sizes request started just before it in onCreate.
        queue.add(getSatispayRechargeStatusTask);
    }
}
