/*
 * Lets the user top up a stored wallet with one of three amounts fetched from a server, finishes
 * the payment in an embedded WebView and records the result locally. onCreate loads the wallet
 * named by the intent's accountId and requests the recharge sizes. Tapping a size arms the
 * recharge button, whose listener posts a checkout request. A successful checkout sets a
 * pending-payment flag, opens the WebView at the returned URL and blocks Back, while
 * ZetaWebViewClient watches for the success or failure page; on success a balance request updates
 * the wallet and inserts a temporary transaction. All three requests follow one Volley pattern: a
 * queue made for a single request, a bearer-token header, a 40-second timeout and no retries.
 */
package it.garnotix.myapplication.zeta;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Screen state lives in the fields below and is touched only on the main thread, because Volley
 * delivers its responses there and WebViewClient callbacks also run on the UI thread.
 */
public class ZetaActivity extends ActivityWithDialogs {
    private static final String LOG_TAG = "ZetaActivity";
    /**
     * Placeholder that SelectedRechargeAmountListener compares against selectedAmountString to
     * tell whether any amount has been picked yet.
     */
    private static final String NO_AMOUNT_SELECTED = "- - -";

    private AppCompatButton firstAmountButton, secondAmountButton, thirdAmountButton;
    /**
     * While false, onBackPressed shows a warning toast instead of leaving. It is true from
     * onCreate and turns false only when the payment WebView is shown. It becomes true again on
     * the failure page and when the balance request fails.
     */
    private boolean backButtonEnabled;
    /**
     * selectedAmountString holds the chosen size as plain decimal text in major units, such as
     * "10". currency is the symbol or code appended to each amount button's label.
     */
    private String selectedAmountString, currency;
    private ProgressBar progressBar;
    /**
     * Filled only by the recharge sizes response. The three amount buttons read indexes 0, 1 and
     * 2, so the array must hold at least three entries before any of them is tapped.
     */
    private int[] recharge_sizes;
    /**
     * Amount in minor units, computed from selectedAmountString just before the temporary
     * transaction is written.
     */
    private int selected_amount;
    private Wallet currentWallet;
    private final ToastManager toastManager = new ToastManager();
    /**
     * Read once in onCreate from shared preferences and sent as the bearer token by every request
     * this screen makes.
     */
    private String accessToken;
    private DBManager dbManager;
    private AppCompatButton rechargeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zeta);

        // prima faccio hide alla progress bar,
        // poi istanzio i riferimenti agli oggetti della pagina
        // che mi servono nella async task
        // e poi in caso di successo/fallimento della task li setto...
        progressBar = findViewById(R.id.activity_zeta_progress_bar);
        // Set to GONE here, while hideProgressBar later uses INVISIBLE, which keeps the bar's
        // layout space reserved.
        progressBar.setVisibility(View.GONE);

        final AppCompatTextView txtLegend = findViewById(R.id.activity_zeta_txtLegend);
        // quantita' ricevute
        firstAmountButton = findViewById(R.id.first_amount_button);
        secondAmountButton = findViewById(R.id.second_amount_button);
        thirdAmountButton = findViewById(R.id.third_amount_button);

        // nascondo la legenda
        txtLegend.setVisibility(View.INVISIBLE);
        rechargeButton = findViewById(R.id.activity_zeta_btn_recharge);

        // gestisco gli eventi in basso
        BottomNavigationView navView = findViewById(R.id.bottom_navigation_view);
        navView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        navView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Returning false leaves the highlighted item unchanged, so Wallets stays selected after
        // other screens are started. Choosing Wallets again only closes this screen.
        navView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home -> {
                    startActivity(new Intent(ZetaActivity.this, MainActivity.class));
                    break;
                }
                case R.id.bottom_navigation_view_menu -> {
                    Intent intent = new Intent(ZetaActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(intent);
                    break;
                }
                case R.id.bottom_navigation_view_notifications -> {
                    startActivity(new Intent(ZetaActivity.this, NotificationListActivity.class));
                    break;
                }
                case R.id.bottom_navigation_view_wallets -> finish();
            }
            return false;
        });
        // Back starts out allowed; only hideMainLayoutShowWebViewAndDisableBackButton turns it
        // off.
        backButtonEnabled = true;

        // Obtained before the wallet lookup and closed in onDestroy, which also runs when the
        // wallet is missing and the screen finishes at once.
        dbManager = DBManager.getInstance(this);

        // prendo dall'intent il wallet id, lo uso per tirare fuori
        // il wallet da mostrare a schermo su cui ricaricare il credito.
        Intent intent = getIntent();
        // A missing extra yields 0. The lookup result chooses between the normal path and the
        // error branch that closes the screen without making any request.
        int accountId = intent.getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(accountId);
        if (currentWallet != null) {
            // setto l'access token che verrà utilizzato nelle varie async task
            final SharedPreferences settings = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
            // The same token is passed explicitly to each request method and read by their header
            // overrides.
            this.accessToken = Util.getStoredAccessToken(settings);

            // quando il bottone relativo alla quantita' selezionata viene cliccato
            // modifco il colore di sfondo a quello con la cornice arancione,
            // mentre gli altri due li modifico a quelli normali
            // setto il "selectedAmountString" con l'amount recuperato dal server e abilito la ricarica
            firstAmountButton.setOnClickListener(view -> {
                secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_shade_background));
                thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_shade_background));
                firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_background_orange_border));
                // Index 0 belongs to the first button. A size of 10 makes selectedAmountString
                // "10", which zetaBalanceTaskSucceeded later parses back as a long.
                selectedAmountString = String.valueOf(recharge_sizes[0]);
                enableRechargeButton();
            });
            secondAmountButton.setOnClickListener(view -> {
                firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_shade_background));
                thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_shade_background));
                secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_background_orange_border));
                // Same swap as the first button: the other two go back to the shaded background,
                // so only one button carries the orange border at a time.
                selectedAmountString = String.valueOf(recharge_sizes[1]);
                enableRechargeButton();
            });
            thirdAmountButton.setOnClickListener(view -> {
                firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_shade_background));
                secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_shade_background));
                thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(ZetaActivity.this, R.drawable.button_background_orange_border));
                // Each tap re-arms the recharge button, so any of the three sizes can be chosen
                // again after a failed payment.
                selectedAmountString = String.valueOf(recharge_sizes[2]);
                enableRechargeButton();
            });

            final AppCompatTextView merchant = findViewById(R.id.activity_zeta_merchant);
            // The wallet's name fills the merchant label at the top of the screen.
            merchant.setText(currentWallet.getName());
            // Wallets whose currency is "LAV" show a fixed symbol instead of their currency code.
            // The value affects only the amount button labels.
            if (currentWallet.getCurrency().equals("LAV")) {
                currency = "\u2615";
            } else {
                currency = currentWallet.getCurrencyCode();
            }

            // esegua una task per prelevare i quantity associati al merchant di questo wallet
            showProgressBar();
            // The sizes URL is built from the wallet's merchant id. The progress bar shown just
            // before stays visible until the GET answers, whether it succeeds or fails.
            String zetaHttpUri = String.format("https://api.example/braintree/v1/recharges/merchant/%s", String.valueOf(currentWallet.getMerchantId()));
            zetaRechargeSizesTask(accessToken, zetaHttpUri);
        } else {
            // %d formats the int accountId. The screen closes right after the toast, so no request
            // is sent.
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the pending-payment flag set in zetaCheckoutTaskSucceeded, whether or not a
        // payment was started. The database is closed before the superclass teardown runs.
        SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false);
        editor.apply();
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is refused only while backButtonEnabled is false, which means the payment WebView
        // is up or the balance request that follows success is still running.
        if (backButtonEnabled) {
            super.onBackPressed();
        } else {
            toastManager.showNonOverlappingCustomToast(R.string.zeta_ongoing_payment_warning, this);
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void enableRechargeSizesButtons() {
        firstAmountButton.setEnabled(true);
        secondAmountButton.setEnabled(true);
        thirdAmountButton.setEnabled(true);
    }

    private void disableRechargeSizesButtons() {
        firstAmountButton.setEnabled(false);
        secondAmountButton.setEnabled(false);
        thirdAmountButton.setEnabled(false);
    }

    /**
     * Arming the button means recolouring its text and attaching a fresh RechargeButtonListener.
     * The view's enabled flag is never changed, so disableRechargeButton removes the listener to
     * make taps do nothing.
     */
    private void enableRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(ZetaActivity.this, R.color.finalButtonTextColor));
            rechargeButton.setOnClickListener(new RechargeButtonListener());
        }
    }

    private void disableRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(ZetaActivity.this, R.color.textColorDisabledButton));
            rechargeButton.setOnClickListener(null);
        }
    }

    /**
     * Locks every amount button and the recharge button and shows progress before posting
     * checkout. Because the listener is removed, a second tap cannot start a second checkout while
     * the first is pending.
     */
    private class RechargeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            disableRechargeSizesButtons();
            disableRechargeButton();
            showProgressBar();

            // avvio il checkout zeta con l'importo selezionato
            SharedPreferences mainSettings = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
            String storedMobileUid = Util.getStoredMobileUid(mainSettings);
            // selectedAmountString was set by the amount button tapped last. The wallet id travels
            // as accountId in the JSON body.
            zetaCheckoutTask(accessToken, selectedAmountString, storedMobileUid, currentWallet.getId());
        }
    }

    /**
     * Undoes the first step of hideMainLayoutShowWebViewAndDisableBackButton but leaves
     * backButtonEnabled alone, so each caller decides whether Back is allowed again.
     */
    private void showMainLayoutAndHideWebView() {
        // ridò visibilità agli altri componenti della pagina e nascondo il webView
        ConstraintLayout mainConstraintLayout = findViewById(R.id.activity_zeta_main_constraint_layout);
        WebView zetaWebView = findViewById(R.id.activity_zeta_web_view);
        mainConstraintLayout.setVisibility(View.VISIBLE);
        zetaWebView.setVisibility(View.GONE);
    }

    /**
     * Returns the WebView so the caller can attach its client and load the payment URL after the
     * layout swap.
     */
    private WebView hideMainLayoutShowWebViewAndDisableBackButton() {
        // permetto all'utente di accedere al sito zeta, e quindi:
        // 1) nascondo tutti gli altri componenti della pagina
        //    e attraverso il webView faccio vedere all'utente il sito zeta
        // 2) disabilito il bottone back, così che l'utente non
        //    ritorna indietro con il back durante il pagamento

        ConstraintLayout mainConstraintLayout = findViewById(R.id.activity_zeta_main_constraint_layout);
        WebView zetaWebView = findViewById(R.id.activity_zeta_web_view);
        mainConstraintLayout.setVisibility(View.GONE);
        zetaWebView.setVisibility(View.VISIBLE);
        backButtonEnabled = false;
        return zetaWebView;
    }

    /**
     * Used after the failure page. It re-enables the amount buttons, but the recharge button stays
     * disarmed until an amount is tapped again, because its listener was removed when checkout
     * started.
     */
    private class DismissDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            enableRechargeSizesButtons();
        }
    }

    /**
     * Carries the transactionId from the checkout response so the balance request refers to the
     * same payment.
     */
    private class ZetaWebViewClient extends WebViewClient {
        private final String transactionId;

        ZetaWebViewClient(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.i(LOG_TAG, "onPageFinished: " + url);

            // se la url contiene la stringa di "success",
            // vuol dire che e' andato tutto ok:
            // prosegue chiedendo al server il nuovo saldo e i device packet
            if (url.contains("https://api.example/uaa/zeta/success")) {
                // Matching uses contains, so URLs with extra query text still match. Pages that
                // match neither branch are ignored, so the user can browse the payment site
                // freely. On success the main layout returns, but the amount buttons stay disabled
                // and Back stays blocked while the balance request runs.
                showMainLayoutAndHideWebView();
                disableRechargeSizesButtons();
                showProgressBar();
                String storedMobileUid = Util.getStoredMobileUid(getSharedPreferences("myPreferences", Context.MODE_PRIVATE));
                zetaBalanceTask(accessToken, transactionId, storedMobileUid, currentWallet.getId());
            } else if (url.contains("https://api.example/uaa/zeta/failure")) {
                // faccio visibili gli altri componenti della pagina
                showMainLayoutAndHideWebView();
                // Back is allowed again only on this branch, because the user stays on this screen
                // and may pick a new amount.
                hideProgressBar();
                // e riabilito il bottone back
                backButtonEnabled = true;
                // se la url contiene la stringa di "failure"
                // non faccio altro che mostrare un messaggio d' errore all'utente
                showAlertDialog(getString(R.string.satispay_115_affaire), getString(android.R.string.ok), new DismissDialogListener());
            }
        }
    }

    /**
     * Arms or disarms the recharge button based only on selectedAmountString; the position and id
     * given by the adapter are ignored.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // se l'utente non ha ancora selezionato nulla nella lista
            if (selectedAmountString.equals(NO_AMOUNT_SELECTED)) {
                disableRechargeButton();
            } else {
                enableRechargeButton();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }


    private void zetaCheckoutTask(String accessToken, String amount, String mobileUid, int accountId) {
        // A new request queue is created for every call to this method and stopped once its request has finished.
        final RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // The body is built as a Gson JsonObject and turned into a string once. getBody below
        // sends its UTF-8 bytes in place of the null JSONObject given to the constructor.
        // accountId is sent as a string, not a number.
        final JsonObject requestJson = new JsonObject();
        requestJson.addProperty("accountId", String.valueOf(accountId));
        requestJson.addProperty("amount", amount);
        requestJson.addProperty("mobileUid", mobileUid);
        final String requestBody = requestJson.toString();
        final JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://api.example/braintree/v1/zeta/checkout", null,
                response -> {
                    try {
                        // A missing field makes getString or getInt throw JSONException, which is
                        // rethrown unchecked and never shown to the user. Any status other than
                        // "OK" is treated as a failure carrying an integer error field.
                        String status = response.getString("status");
                        if (status.equals("OK")) {
                            Log.d(LOG_TAG, "ZetaCheckoutTask ritorna status OK");
                            // Both redirectUserTo and transactionId are required. The progress bar
                            // is not hidden here because the WebView replaces the main layout.
                            zetaCheckoutTaskSucceeded(response.getString("redirectUserTo"), response.getString("transactionId"));
                        } else {
                            hideProgressBar();
                            Log.d(LOG_TAG, "ZetaCheckoutTask ritorna error code " + response.getInt("error"));
                            zetaCheckoutTaskFailedWithErrorCode(response.getInt("error"));
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                error -> {
                    // Volley sets networkResponse only when the server answered with an HTTP
                    // status. Without it the failure came from transport, such as a timeout or no
                    // connection, and goes to the generic exception dialog that closes the screen.
                    if (error.networkResponse != null) {
                        Log.d(LOG_TAG, "ZetaCheckoutTask fallito con http status code" + error.networkResponse.statusCode);
                        switch (error.networkResponse.statusCode) {
                            // 400 and 401 fall through to one Util handler, and 409 has its own.
                            // The other statuses show a dialog whose OK button finishes the
                            // activity, so the user must reopen the screen to try again.
                            case 400:
                            case 401: {
                                hideProgressBar();
                                Util.showAlertFor401DeleteTokenAndExit(ZetaActivity.this, dbManager);
                                break;
                            }
                            case 409: {
                                hideProgressBar();
                                Util.showAlertFor409DeleteDataAndExit(ZetaActivity.this, dbManager);
                                break;
                            }
                            case 500: {
                                hideProgressBar();
                                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                                break;
                            }
                            default: {
                                Log.e(LOG_TAG, "Errore: ZetaCheckoutTask fallito con http status code IMPREVISTO " + error.networkResponse.statusCode);
                                hideProgressBar();
                                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "Errore: ZetaCheckoutTask fallito con eccezione: " + error.getMessage());
                        hideProgressBar();
                        Util.asyncTaskExecutedWithException(ZetaActivity.this, error, (dialog, which) -> finish());
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                // Accept-Language carries only the device language code, for example "it" for an
                // Italian locale.
                Map<String, String> headersMap = new HashMap<>();
                headersMap.put("Authorization", "Bearer " + accessToken);
                final String currentLanguage = Locale.getDefault().getLanguage();
                headersMap.put("Accept-Language", currentLanguage);
                return headersMap;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Each attempt times out after 40000 ms, that is 40 seconds. Because retry rethrows the
        // error, Volley stops after the first timeout and calls the error listener above.
        req.setRetryPolicy(new RetryPolicy() {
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

        queue.add(req);
    }

    private void zetaCheckoutTaskSucceeded(String redirectUserTo, String transactionId) {
        // l'utente ha appena iniziato il pagamento:
        // segno sulle shared preferences che c'e' un pagamento zeta in corso
        // (proprieta' resettata nell'onDestroy dell'activity)
        SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", true);
        editor.apply();

        // permetto all'utente di utilizzare il sito zeta,
        // unico caso in cui quindi lascio visibile il webView
        WebView zetaWebView = hideMainLayoutShowWebViewAndDisableBackButton();
        // il web view client controlla quando zeta ridirige alla pagina di esito
        zetaWebView.setWebViewClient(new ZetaWebViewClient(transactionId));
        // JavaScript is enabled for the payment site. The client is set before loadUrl so that
        // every page load, the first included, reaches onPageFinished.
        zetaWebView.getSettings().setJavaScriptEnabled(true);
        zetaWebView.loadUrl(redirectUserTo);
    }

    /**
     * Maps checkout error codes to messages. Every branch except 108 shows a dialog that closes
     * the screen, and 108 reuses the helper that handles an HTTP 409.
     */
    private void zetaCheckoutTaskFailedWithErrorCode(Integer errorCode) {
        switch (errorCode) {
            case 118: {
                showAlertDialog(getString(R.string.braintree_bad_gateway), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            }
            case 108: {
                Util.showAlertFor409DeleteDataAndExit(ZetaActivity.this, dbManager);
                break;
            }
            case 103: {
                showAlertDialog(getString(R.string.overflowRecharge), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            }
            case 106: {
                showAlertDialog(getString(R.string.walletNotFound), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            }
            case 105: {
                showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            }
            default: {
                // nessun caso previsto
                Log.e(LOG_TAG, "Errore: ZetaCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            }
        }
    }

    // a pagamento zeta concluso chiede al server il nuovo saldo del wallet e i device packet aggiornati
    private void zetaBalanceTask(String accessToken, String transactionId, String mobileUid, long accountId) {
        // Same single-request queue pattern as zetaCheckoutTask. Here accountId is a long but is
        // still sent as a string.
        final RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        final JsonObject requestJson = new JsonObject();
        requestJson.addProperty("accountId", String.valueOf(accountId));
        requestJson.addProperty("transactionId", transactionId);
        requestJson.addProperty("mobileUid", mobileUid);
        final String requestBody = requestJson.toString();
        final JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://api.example/braintree/v3/zeta/balance", null,
                response -> {
                    // The progress bar is hidden on any parsed response. The JSONObject's string
                    // form is then mapped by Gson onto ZetaBalanceResponseDTO.
                    hideProgressBar();
                    ZetaBalanceResponseDTO zetaBalanceResponseDTO;
                    try {
                        zetaBalanceResponseDTO = new Gson().fromJson(String.valueOf(response), ZetaBalanceResponseDTO.class);
                    } catch (JsonSyntaxException e) {
                        Log.e(LOG_TAG, "Errore: JsonSyntaxException in caseBraintreeOk: " + e.getMessage());
                        // Malformed JSON ends the screen with a toast instead of a dialog. The
                        // return skips the status check, since the DTO was never assigned.
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                        finish();
                        return;
                    }
                    // Only "OK" passes the wallet info and both device packets on. Any other
                    // status hands the integer error code to zetaBalanceTaskFailedWithErrorCode.
                    if (zetaBalanceResponseDTO.getStatus().equals("OK")) {
                        Log.d(LOG_TAG, "ZetaBalanceTask ritorna status OK");
                        zetaBalanceTaskSucceeded(
                                zetaBalanceResponseDTO.getWalletInfo(),
                                zetaBalanceResponseDTO.getDevicePacketV1(),
                                zetaBalanceResponseDTO.getDevicePacketV2()
                        );
                    } else {
                        Log.d(LOG_TAG, "ZetaBalanceTask ritorna error code " + zetaBalanceResponseDTO.getError());
                        zetaBalanceTaskFailedWithErrorCode(zetaBalanceResponseDTO.getError());
                    }
                },
                error -> {
                    // Unlike checkout, every HTTP status and every transport failure get the same
                    // handling: Back is allowed again and a payment error dialog closes the
                    // screen.
                    if (error.networkResponse != null) {
                        Log.d(LOG_TAG, "ZetaBalanceTask eseguito con http status code " + error.networkResponse.statusCode);
                        backButtonEnabled = true;
                        hideProgressBar();
                        showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
                    } else {
                        Log.e(LOG_TAG, "ZetaBalanceTask fallito con eccezione: " + error.getMessage());
                        backButtonEnabled = true;
                        hideProgressBar();
                        showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headersMap = new HashMap<>();
                headersMap.put("Authorization", "Bearer " + accessToken);
                final String currentLanguage = Locale.getDefault().getLanguage();
                headersMap.put("Accept-Language", currentLanguage);
                return headersMap;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        req.setRetryPolicy(new RetryPolicy() {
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

        queue.add(req);
    }

    private void zetaBalanceTaskSucceeded(WalletInfo walletInfo, String newDevicePacketV1, String newDevicePacketV2) {
        // aggiorno il wallet con il saldo e i device packet ricevuti
        dbManager.refreshWallet(walletInfo.getAccountNumber(), newDevicePacketV1, newDevicePacketV2, walletInfo.getBalance(), 0);

        Date currentTime = new Date();
        // Converts major to minor units. selectedAmountString "10" with 2 decimal places gives 10
        // * 10^2 = 1000.0, cast to int 1000. With 0 decimal places it stays 10.
        selected_amount = (int) (Long.parseLong(selectedAmountString) * Math.pow(10, currentWallet.getDecimalPlaces()));
        // Stores the amount in minor units (selected_amount) next to the post-recharge balance,
        // with merchant and location taken from the server's wallet info.
        Transazione tempTransaction = new Transazione(-1, walletInfo.getAccountNumber(), SelfBlueTransactionType.RICARICA_ZETA.getValue(), 0, currentTime.getTime(), walletInfo.getMerchantId(), 0, selected_amount, 0L, walletInfo.getLocationCode(), 0, walletInfo.getBalance(), "", newDevicePacketV2, 0L);
        // The temporary transaction is passed -1 as its first constructor argument and the
        // RICARICA_ZETA type value. The success dialog that follows closes the screen.
        dbManager.insertTempTransaction(tempTransaction);

        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    private void zetaBalanceTaskFailedWithErrorCode(Integer errorCode) {
        // 121, 123 and 124 share the payment error dialog. 122 takes no action and leaves the
        // screen as it is, with the progress bar already hidden. 108 goes to the helper also used
        // for HTTP 409.
        switch (errorCode) {
            case 121:
            case 123:
            case 124: {
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            }
            case 122: {
                // nessuna azione
                break;
            }
            case 108: {
                Util.showAlertFor409DeleteDataAndExit(ZetaActivity.this, dbManager);
                break;
            }
            default: {
                // nessun caso previsto
                Log.e(LOG_TAG, "Errore: ZetaBalanceTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            }
        }
    }

    private void zetaRechargeSizesTask(String accessToken, String zetaRechargesHttpUri) {
        final RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // A plain GET with no body. Its header override below sends only Authorization, with no
        // Accept-Language.
        final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, zetaRechargesHttpUri, null,
                response -> {
                    Log.d(LOG_TAG, "RechargeSizesTask eseguito con successo " + response);

                    // consento altre operazioni
                    hideProgressBar();
                    // The amount buttons are enabled before the body is parsed, so they are
                    // tappable even if parsing then throws.
                    enableRechargeSizesButtons();
                    RechargeSizesResponseDTO rechargeSizesResponseDTO = new RechargeSizesResponseDTO();
                    try {
                        // The DTO is filled from recharges, error and status and handed to
                        // PaymentActivitiesUtil.rechargeSizesTasksSucceeded before the sizes are
                        // kept. A missing field throws JSONException, which is rethrown unchecked.
                        rechargeSizesResponseDTO.setRecharges(PaymentActivitiesUtil.JSonArray2IntArray(response.getJSONArray("recharges")));
                        rechargeSizesResponseDTO.setError(response.getInt("error"));
                        rechargeSizesResponseDTO.setStatus(response.getString("status"));
                        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeSizesResponseDTO);
                        recharge_sizes = rechargeSizesResponseDTO.getRecharges();
                        int amount1 = recharge_sizes[0];
                        int amount2 = recharge_sizes[1];
                        int amount3 = recharge_sizes[2];
                        // Only the first three entries label the buttons. For example, recharges
                        // [5, 10, 20] give labels 5, 10 and 20, each followed by the formatted
                        // currency.
                        firstAmountButton.setText(amount1 + Util.formatToCurrencySymbol(currency));
                        secondAmountButton.setText(amount2 + Util.formatToCurrencySymbol(currency));
                        thirdAmountButton.setText(amount3 + Util.formatToCurrencySymbol(currency));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                error -> {
                    if (error.networkResponse != null) {
                        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + error.networkResponse.statusCode);
                        hideProgressBar();
                        // HTTP error statuses go to a shared PaymentActivitiesUtil handler, which
                        // gets dbManager along with the status code.
                        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, error.networkResponse.statusCode);
                    } else {
                        Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con eccezione: " + error.getMessage());
                        hideProgressBar();
                        Util.asyncTaskExecutedWithException(ZetaActivity.this, error, (dialog, which) -> finish());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };
        // Same policy as the other two requests: a 40-second timeout and no retry, so the first
        // failure reaches the error listener.
        req.setRetryPolicy(new RetryPolicy() {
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

        // Once this single request finishes, the listener added when the queue was created stops
        // the queue.
        queue.add(req);
    }
}
