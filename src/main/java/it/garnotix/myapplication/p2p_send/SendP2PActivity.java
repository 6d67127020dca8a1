/*
 * Sends credit from one local wallet to another user named by email, then records the result
 * locally. onCreate loads the wallet from the "accountId" extra and shows its balance, and a text
 * watcher enables the send button only while both the amount and the receiver fields hold text. A
 * tap validates connectivity, amount, balance, email and message in that order, then posts a JSON
 * request through Volley with the stored bearer token. The response is routed to the P2PSender
 * callbacks: a non-OK status goes to taskFailedWithError, a success is first saved by saveResults
 * and then shown, an HTTP error goes to connectionFailedWithHttpStatusCode and a missing response
 * goes to taskFailedWithException. The button's click listener is removed while a request is in
 * flight and is put back by the callbacks.
 */
package it.garnotix.myapplication.p2p_send;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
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

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements P2PSender so the Volley listeners inside p2pSendTask report through the same four
 * callbacks that update the screen.
 */
public class SendP2PActivity extends ActivityWithDialogs implements P2PSender {

    private static final String LOG_TAG = "SendP2PActivity";

    /**
     * Loaded once in onCreate; its decimal places and balance drive input filtering, validation,
     * amount scaling and the URL, and its balance and packets are updated in memory after a
     * successful send.
     */
    private Wallet currentWallet;
    /**
     * Read from the "myPreferences" store and sent as the Bearer token of every send request.
     */
    private String accessToken;

    private AppCompatTextView balanceTextView;

    private AppCompatButton sendP2PButton;
    private AppCompatEditText amountRequestedEditText;
    private AppCompatEditText receiverMailEditText;
    private AppCompatEditText senderMsgEditText;

    /**
     * Holds the last validated receiver address; saveResults reads it when the response arrives,
     * so it must be set before the request starts.
     */
    private String email;

    /**
     * Shared instance used for lookups and writes, closed in onDestroy.
     */
    private DBManager dbManager;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_p2p);

        dbManager = DBManager.getInstance(this);
        // A missing extra yields 0, which is looked up like any other id; if no wallet matches,
        // the screen closes right away.
        int walletId = getIntent().getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(walletId);
        if (currentWallet == null) {
            Log.e(LOG_TAG,
                    String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            // Returning here keeps the rest of the setup from touching a null wallet.
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(sharedPreferences);

        balanceTextView = findViewById(R.id.activity_send_p2p_balance);
        String creditStringWithCurrency = Util.formatToStringAmount(currentWallet.getBalance(),
                currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, creditStringWithCurrency);

        AppCompatTextView merchantTextView = findViewById(R.id.activity_send_p2p_merchant);
        merchantTextView.setText(currentWallet.getName());

        sendP2PButton = findViewById(R.id.send_p2p_recharge_button);
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());

        amountRequestedEditText = findViewById(R.id.send_credit_edit_text);

        // With decimal places, for example 2, the filter limits how many fractional digits can be
        // typed; with none, the field takes plain numeric input without a decimal point.
        if (currentWallet.getDecimalPlaces() > 0){
            InputFilter[] filtersList = new InputFilter[]{new FormUtil.DecimalDigitsInputFilter(currentWallet.getDecimalPlaces())};
            amountRequestedEditText.setFilters(filtersList);
        } else {
            amountRequestedEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        receiverMailEditText = findViewById(R.id.receiver_address_edit_text);
        senderMsgEditText = findViewById(R.id.send_text_edit_text);

        // Only the amount and receiver fields are watched, so the button state never depends on
        // the message field.
        amountRequestedEditText.addTextChangedListener(textWatcher);
        receiverMailEditText.addTextChangedListener(textWatcher);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);

        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);

        // Marks the wallets tab, which stands for this screen in the bar.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

        bottomNavigationView.setOnItemSelectedListener(item -> {

            Intent intent;
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;

                // Closing this screen is how the wallets tab goes back.
                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;

                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;

                case R.id.bottom_navigation_view_notifications:
                    intent = new Intent(SendP2PActivity.this, NotificationListActivity.class);
                    startActivity(intent);
                    break;

                case R.id.bottom_navigation_view_menu:

                    intent = new Intent(this, SidebarActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    break;
            }

            // Returning false leaves the tapped item unselected, so the wallets tab stays
            // highlighted after each navigation.
            return false;
        });

        // network connectivity control
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    @Override
    protected void onDestroy() {
        // Closing the database before the superclass teardown releases this activity's use of the
        // shared manager.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        // Runs after every edit of either field: for example amount "5" and receiver "a" enable
        // the button, and clearing either one disables and greys it again. Whitespace-only text
        // still counts here and is caught by the click checks.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputAmount = amountRequestedEditText.getText().toString();
            String receiverAddr = receiverMailEditText.getText().toString();

            if (inputAmount.length() >= 1 && receiverAddr.length() >= 1) {
                setSendP2PButtonActiveColors();
                sendP2PButton.setEnabled(true);
            } else {
                setSendP2PButtonDisabledColors();
                sendP2PButton.setEnabled(false);
            }
        }

        public void afterTextChanged(Editable s) {
            // do nothing.
        }
    };

    /**
     * Only the text color changes here; enabling is done separately by the caller.
     */
    private void setSendP2PButtonActiveColors() {
        sendP2PButton.setTextColor(ContextCompat.getColor(SendP2PActivity.this, R.color.defaultTextColor));
    }

    private void setSendP2PButtonDisabledColors() {
        sendP2PButton.setTextColor(ContextCompat.getColor(SendP2PActivity.this, R.color.textColorDisabledButton));
    }

    private boolean amountRequestedExceedsBalance(String input) {
        // Scales the typed amount into smallest units so it can be compared with the stored
        // balance. For example, "12.50" with 2 decimal places gives 1250, which exceeds a balance
        // of 1000. Non-numeric input throws NumberFormatException. The product is rounded, because
        // one like 9.71 * 100 lands just above 971.
        double multiplier = Math.pow(10, currentWallet.getDecimalPlaces());
        double requestedAmountInWalletSMIs = Math.round(Float.parseFloat(input) * multiplier);
        // A request equal to the balance passes; only a strictly larger one is rejected.
        return requestedAmountInWalletSMIs > currentWallet.getBalance();
    }

    /**
     * Each check that fails returns early, so the request only starts when all of them pass.
     */
    private class ButtonSendP2PListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Without connectivity a toast is shown and the form stays as it is.
            if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                ToastManager.showCustomToast(R.string.no_networks_available, SendP2PActivity.this);
                return;
            }

            // check for amount integrity
            Editable amountEditable = amountRequestedEditText.getText();
            // The pattern matches amounts made only of zeros and an optional point, such as "0",
            // "00.0" or ".", so a zero amount disables the button and sends nothing; the next edit
            // re-enables it through the watcher.
            if (amountEditable == null || amountEditable.toString() == null || amountEditable.toString().trim().isEmpty() ||
                    amountEditable.toString().trim().matches("0*\\.?0*")) {
                sendP2PButton.setEnabled(false);
                return;
            }

            String amountStr = amountEditable.toString().trim();

            // check if requested amount doesn't exceed balance
            try {
                // An amount above the balance shows a warning and moves the user to the amount
                // field.
                if (amountRequestedExceedsBalance(amountStr)) {
                    String warningMsg = getString(R.string.exceeds_balance_warning);
                    FormUtil.showOrangeWarningAndGoToView(warningMsg,
                            amountRequestedEditText, SendP2PActivity.this);
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            // check for email integrity
            Editable mailEditable = receiverMailEditText.getText();
            if (mailEditable == null || mailEditable.toString() == null || mailEditable.toString().trim().isEmpty()) {
                sendP2PButton.setEnabled(false);
            }
            // Stored in the field so that saveResults can link the receiver to the recorded
            // transaction.
            email = mailEditable.toString().trim();

            // An invalid address shows a warning and moves the user to the receiver field.
            if (FormUtil.isEmailInvalid(email)) {
                String warningMsg = getString(R.string.error_invalid_email);
                FormUtil.showOrangeWarningAndGoToView(warningMsg,
                        receiverMailEditText, SendP2PActivity.this);
                return;
            }

            // check for text integrity
            Editable messageEditable = senderMsgEditText.getText();
            // The message is required, but a blank one only opens the keyboard on the message
            // field and shows no warning.
            if (messageEditable == null || messageEditable.toString() == null || messageEditable.toString().trim().isEmpty()) {
                FormUtil.showSoftKeyboard(senderMsgEditText, SendP2PActivity.this);
                return;
            }

            String text = messageEditable.toString().trim();

            // The progress dialog is hidden again by each of the four callbacks.
            showProgressDialog(getString(R.string.getBToken));
            p2pSendTask(accessToken, amountStr, email, text, currentWallet);
            // Clearing the listener right after starting the request blocks a second send while
            // this one is still pending.
            sendP2PButton.setOnClickListener(null);        // listener is restored inside callbacks
        }
    }
    /**
     * Called when Volley reports an error with no network response, such as a timeout.
     */
    @Override
    public void taskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: P2PSendTask fallito con eccezione: " + e.getMessage());
        hideProgressDialog();
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    @Override
    public void connectionFailedWithHttpStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "SendP2PTask fallito con http status code " + httpStatusCode);
        hideProgressDialog();

        // 400 and 401 are handled alike; the click listener comes back only for 500 and for codes
        // not listed, not after the 400, 401 or 409 alerts.
        switch (httpStatusCode) {
            case 400:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case 401: // unauthorized
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case 409:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 500:
                ToastManager.showCustomToast(R.string.internalServerError, this);
                sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
                break;

            default:
                ToastManager.showCustomToast(R.string.unexpected_error, this);
                sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
                break;
        }
    }

    @Override
    public void taskFailedWithError(P2PDTO p2PDTO) {
        hideProgressDialog();
        P2PErrorType errorType;
        try {
            // The status is matched against the enum constant names, not against getCode().
            errorType = P2PErrorType.valueOf(p2PDTO.getStatus());
        } catch (IllegalArgumentException e) {
            // a status this app does not know takes the default branch below, as OK does
            errorType = P2PErrorType.OK;
        }
        Log.d(LOG_TAG, "SendP2PTask fallito con error code" + errorType.toString());

        String suffix;

        switch (errorType) {
            case INSUFFICIENT_CREDIT:
                suffix = getString(R.string.insufficient_credit_suffix);
                break;
            case RECEIVER_NOT_FOUND:
                suffix = getString(R.string.receiver_not_found_suffix);
                break;
            case RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT:
                suffix = getString(R.string.no_wallet_with_this_merchant_suffix);
                break;
            case MESSAGE_TEXT_NOT_VALID:
                suffix = getString(R.string.msg_text_not_valid_suffix);
                break;
            case FIREBASE_NOTIFICATION_SENDING_ERROR:
                suffix = getString(R.string.firebase_send_error_suffix);
                break;
            case RECEIVER_CANNOT_RECEIVE_P2P:
                suffix = getString(R.string.old_app_suffix);
                break;
            case USER_DISABLED:
                suffix = getString(R.string.p2p_receiver_is_disabled_suffix);
                break;

            default:
                suffix = "";
                break;
        }

        // With a known error the title becomes the prefix, a colon, a line break and the suffix;
        // with an unknown status the bare prefix is shown.
        String title = getString(R.string.p2p_send_failed_prefix);
        if (!suffix.isEmpty()) {
            title = String.format(title + ":\n%1$s", suffix);
        }
        // With no button listener, the alert only closes and the user stays on the form to try
        // again.
        showAlertDialog(title, getString(android.R.string.ok), null);
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    @Override
    public void P2PSendTaskCompletedWithResult(P2PDTO p2PDTO) {

        Log.d(LOG_TAG, "SendP2PTask completato con successo");
        hideProgressDialog();

        int newBalanceInSMIs = p2PDTO.getWalletInfo().getBalance();
        currentWallet.setBalance(newBalanceInSMIs);
        // Both access packets from the response replace the wallet's stored ones in memory.
        currentWallet.setAccessPacket40bytes(p2PDTO.getDevicePacketV1());
        currentWallet.setAccessPacket63bytes(p2PDTO.getDevicePacketV2());

        String creditStringWithCurrency = Util.formatToStringAmount(newBalanceInSMIs,
                currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, creditStringWithCurrency);

        // Clearing the fields fires the text watcher, which disables and greys the send button.
        amountRequestedEditText.setText("");
        receiverMailEditText.setText("");
        senderMsgEditText.setText("");

        // Confirming the success dialog closes this screen through PositiveListener.
        showAlertDialog(getString(R.string.p2p_send_success),
                getString(android.R.string.ok), new SendP2PActivity.PositiveListener());
        sendP2PButton.setOnClickListener(new SendP2PActivity.ButtonSendP2PListener());
    }

    /**
     * Zero wallets shows an alert, one wallet opens the gift screen directly, two wallets show a
     * chooser dialog, and any larger count does nothing.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {

        List<Wallet> activeWallets = dbManager.getAllWallets();

        // Built on every call but shown only in the two-wallet case.
        AlertDialog alertDialog = new AlertDialog.Builder(SendP2PActivity.this).create();

        switch (activeWallets.size()) {
            case 0:
                String errorMessage = getString(R.string.you_need_a_wallet);
                showAlertDialog(errorMessage, getString(android.R.string.ok), null);
                break;
            case 1:
                // go to giveGiftActivity immediately
                Wallet activeWallet = activeWallets.get(0);
                WalletChoiceUtil.goToGiftActivity(this, activeWallet.getId());
                break;
            case 2:

                LayoutInflater inflater = getLayoutInflater();
                View alertLayout = inflater.inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(alertLayout);
                alertDialog.show();

                ConstraintLayout wallet1Button = alertLayout.findViewById(R.id.layoutWallet1);
                ConstraintLayout wallet2Button = alertLayout.findViewById(R.id.layoutWallet2);
                AppCompatTextView wallet1NameTextView = alertLayout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1CreditTextView = alertLayout.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2NameTextView = alertLayout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2CreditTextView = alertLayout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = activeWallets.get(0);
                wallet1NameTextView.setText(wallet1.getName());
                String wallet1CreditStringWithCurrency = Util.formatToStringAmount(wallet1.getBalance(),
                        wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1CreditTextView, wallet1CreditStringWithCurrency);

                Wallet wallet2 = activeWallets.get(1);
                wallet2NameTextView.setText(wallet2.getName());
                String wallet2CreditStringWithCurrency = Util.formatToStringAmount(wallet2.getBalance(),
                        wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2CreditTextView, wallet2CreditStringWithCurrency);

                wallet1Button.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                wallet2Button.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));

                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Opens the gift screen for the chosen wallet and closes this activity.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(int _walletId) {
            walletId = _walletId;
        }

        @Override
        public void onClick(View v) {
            // Removing its own listener first keeps a quick second tap from opening the gift
            // screen twice.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(SendP2PActivity.this, walletId);
            finish();
        }
    }


    private class PositiveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    /**
     * Called only on an OK response, before the success callback, and writes three things in
     * order: the refreshed wallet, a temporary transaction, and the link record. Nothing is
     * written if dbManager is null.
     */
    private void saveResults(P2PDTO p2PDTO) {

        if (dbManager == null) {
            return;
        }

        String deviceDataV1 = p2PDTO.getDevicePacketV1();
        String deviceDataV2 = p2PDTO.getDevicePacketV2();

        WalletInfo walletInfo = p2PDTO.getWalletInfo();

        int accountNumber = walletInfo.getAccountNumber();
        int balance = walletInfo.getBalance();

        // Writes the account's new packets and balance from the response.
        dbManager.refreshWallet(accountNumber, deviceDataV1, deviceDataV2, balance, 0);

        // The server's creation time is used when present, else the current device time.
        Long creationDate = p2PDTO.getCreationDate();
        long millis;
        if (creationDate != null) {
            millis = creationDate;
        } else {
            millis = System.currentTimeMillis();
        }

        // Recorded as an INVIO_CREDITO_P2P transaction carrying the sent amount, the balance after
        // the send and the V2 packet.
        Transazione transazione = new Transazione(-1, accountNumber,
                SelfBlueTransactionType.INVIO_CREDITO_P2P.getValue(),
                0, millis, walletInfo.getMerchantId(),
                0, p2PDTO.getAmount(), 0L, walletInfo.getLocationCode(),
                0, balance, "", deviceDataV2, 0L);

        long transactionId = dbManager.insertTempTransaction(transazione);

        // -1 marks a failed insert; only a stored transaction gets a record tying the response id,
        // the local transaction id and the receiver email together.
        if (transactionId != -1L) {
            P2PBonusComplementaryRecord p2PRecord = new P2PBonusComplementaryRecord(p2PDTO.getId(), transactionId, email);
            dbManager.insertP2PBonusComplementaryRecord(p2PRecord);
        }
    }

    /**
     * Builds and queues the POST; its listeners reach the callbacks above, delivered by Volley on
     * the main thread so they can touch views.
     */
    private void p2pSendTask(String accessToken, String amount, String email, String text, Wallet currentWallet) {

        // a queue for this request alone, stopped once it has answered
        RequestQueue queue = Volley.newRequestQueue(this);
        // The finished listener fires for a success or an error alike, so the queue stops after
        // its single request either way.
        queue.addRequestFinishedListener(request -> queue.stop());

        // The target account goes into the path as the local wallet id.
        String url = String.format("https://vending.vendor.example/wallet/v3/accounts/p2p/send/%s",
                currentWallet.getId());

        double multiplier = Math.pow(10, currentWallet.getDecimalPlaces());
        // Converts the typed amount into the wallet's smallest units. For example, "3.25" with 2
        // decimal places gives 325. The product is rounded, because one like 0.29 * 100 lands just
        // below 29.
        long amountLong = Math.round(Double.parseDouble(amount) * multiplier);
        JsonObject requestJSON = new JsonObject();
        // The amount travels in smallest units, while the email and message are sent as trimmed in
        // the click handler.
        requestJSON.addProperty("amount", amountLong);
        requestJSON.addProperty("email", email);
        requestJSON.addProperty("text", text);

        // Serialized once and captured by the getBody override.
        final String requestBody = requestJSON.toString();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    P2PDTO p2PDTO = new Gson().fromJson(String.valueOf(response), P2PDTO.class);
                    if (p2PDTO != null) {

                        String status = p2PDTO.getStatus();
                        // A null status counts as success, as does a status equal to OK's code.
                        if (status != null && !status.equals(P2PErrorType.OK.getCode())) {
                            taskFailedWithError(p2PDTO);
                        } else {
                            // all is ok: save balance
                            saveResults(p2PDTO);
                            P2PSendTaskCompletedWithResult(p2PDTO);
                        }
                    }
                },
                error -> {
                    // With a response, its status code goes to connectionFailedWithHttpStatusCode;
                    // without one, the error itself goes to taskFailedWithException.
                    NetworkResponse errorResponse = error.networkResponse;
                    if (errorResponse != null) {
                        // server responded with an error: manage status code.
                        int statusCode = errorResponse.statusCode;
                        if (statusCode != HttpURLConnection.HTTP_OK) {
                            connectionFailedWithHttpStatusCode(errorResponse.statusCode);
                        }
                    } else {
                        // no response from server: manage with toast.
                        taskFailedWithException(error);
                    }
                }) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + accessToken);
                // Sends only the device's language code, for example "it", so the server can
                // answer in that language.
                String currentLocale = Locale.getDefault().getLanguage();
                params.put("Accept-Language", currentLocale);
                return params;
            }
        };

        // set timeout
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

        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest);
    }
}
