/*
 * Runs the wallet top-up flow for one wallet: it loads the wallet named by the "accountId" extra,
 * fetches three recharge sizes for its merchant, and lets the user pick one and pay through the
 * Braintree Drop-in UI. Each server step (client token, saved payment methods, checkout) runs as a
 * Volley request whose result is re-sent as an in-package broadcast, so the inner receiver drives
 * the next step on the main thread. The order is fixed: token, then Drop-in, then onActivityResult
 * with a nonce, then the payment-method check, then checkout, then the local wallet refresh and a
 * temporary transaction. HTTP failures from these steps become BRAINTREE_TASK_STATUS_* actions,
 * which the receiver forwards as app-wide actions before finishing.
 */
package it.garnotix.myapplication.braintree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.ThreeDSecureRequest;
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
import it.garnotix.myapplication.dto.BraintreeGetPaymentMethodsResponseDTO;
import it.garnotix.myapplication.dto.BraintreeGetTokenResponseDTO;
import it.garnotix.myapplication.dto.BraintreeMakePaymentResponseDTO;
import it.garnotix.myapplication.dto.Payment;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

/**
 * Extends ActivityWithDialogs, which supplies the showAlertDialog used for the final success alert
 * and for server-side error codes.
 */
public class BraintreeActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "BraintreeActivity";
    /**
     * Passed to launchDropInForResult and checked in onActivityResult, so both must use the same
     * value for the Drop-in result to be handled.
     */
    private static final int DROP_IN_REQUEST_CODE = 1;

    /**
     * Bearer token read from shared preferences in onCreate and sent as the Authorization header
     * on every request.
     */
    private String accessToken;

    /**
     * Name of the Drop-in payment method type enum; it must equal the paymentMethodType of one
     * server-listed payment before checkout is allowed.
     */
    private String selectedPaymentMethod;

    /**
     * Single-use payment method nonce returned by Drop-in and sent in the checkout body.
     */
    private String nonce;

    private int selected_amount;

    /**
     * Chosen recharge in whole currency units, copied from recharge_sizes by the amount buttons; 0
     * means nothing chosen and keeps the recharge button inactive.
     */
    private long selectedAmount = 0;
    /**
     * Stays null until the recharge-sizes request succeeds with error 0; the amount buttons read
     * indexes 0, 1 and 2 from it.
     */
    private int[] recharge_sizes;
    /**
     * Value of the "accountId" extra, defaulting to 0 when absent; also handed on to
     * SummaryActivity after a recharge.
     */
    private int walletId;
    private Wallet currentWallet;
    /**
     * Symbol text appended, through Util.formatToCurrencySymbol, to each amount button label.
     */
    private String currency;
    private DBManager dbManager;

    private ProgressBar progressBar;
    private AppCompatTextView hintTextView;
    private AppCompatButton rechargeButton;
    private AppCompatButton firstAmountButton;
    private AppCompatButton secondAmountButton;
    private AppCompatButton thirdAmountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_braintree);

        this.progressBar = this.findViewById(R.id.activity_braintree_pBar);
        this.hintTextView = this.findViewById(R.id.activity_braintree_txtLegend);
        this.rechargeButton = this.findViewById(R.id.activity_braintree_recharge_button);
        this.firstAmountButton = this.findViewById(R.id.first_amount_button);
        this.secondAmountButton = this.findViewById(R.id.second_amount_button);
        this.thirdAmountButton = this.findViewById(R.id.third_amount_button);
        AppCompatTextView tvMerchant = this.findViewById(R.id.activity_braintree_merchant);
        BottomNavigationView bottomNavigationView = this.findViewById(R.id.bottom_navigation_view);

        // Labels are always shown and the wallets item starts selected, since this screen is
        // reached from the wallets section.
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Menu opens the sidebar with slide animations, wallets just closes this screen, and
        // notifications and home start their activities.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            Intent intent;
            int idx = item.getItemId();

            if(idx == R.id.bottom_navigation_view_menu)
            {
                intent = new Intent(this, SidebarActivity.class);
                this.overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                this.startActivity(intent);
            }
            else if(idx == R.id.bottom_navigation_view_wallets)
            {
                this.finish();
            }
            else if(idx == R.id.bottom_navigation_view_notifications)
            {
                intent = new Intent(this, NotificationListActivity.class);
                this.startActivity(intent);
            }
            else if(idx == R.id.bottom_navigation_view_home)
            {
                intent = new Intent(this, MainActivity.class);
                this.startActivity(intent);
            }

            // Returning false tells NavigationBarView not to show the tapped item as selected, so
            // the wallets item stays highlighted.
            return false;
        });

        this.dbManager = DBManager.getInstance(this);

        Intent intent = this.getIntent();
        // A missing extra gives id 0, which is looked up like any other id and normally ends in
        // the null-wallet branch.
        walletId = intent.getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(walletId);
        // With no wallet nothing below can run, since currency, merchant id and wallet id all come
        // from it; the early return also skips registering the receiver.
        if(currentWallet == null)
        {
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            this.finish();
            return;
        }

        SharedPreferences sharedPreferences = this.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        this.accessToken = Util.getStoredAccessToken(sharedPreferences);

        // Each amount button gives itself the orange border and the other two the shaded
        // background, so exactly one looks selected.
        this.firstAmountButton.setOnClickListener(v -> {
            this.secondAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
            this.thirdAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
            this.firstAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_background_orange_border));
            // Before sizes arrive recharge_sizes is null, so a click leaves selectedAmount as it
            // was (0 on a fresh screen) and the recharge button stays inactive.
            if (this.recharge_sizes != null)
                this.selectedAmount = this.recharge_sizes[0];
            // Re-arms the recharge button only when the copied amount is non-zero, so a size of 0
            // from the server keeps it inactive.
            this.safelyActivateRechargeButton();
        });

        this.secondAmountButton.setOnClickListener(v -> {
            this.firstAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
            this.thirdAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
            this.secondAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_background_orange_border));
            if (this.recharge_sizes != null)
                this.selectedAmount = this.recharge_sizes[1];
            this.safelyActivateRechargeButton();
        });

        this.thirdAmountButton.setOnClickListener(v -> {
            this.firstAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
            this.secondAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
            this.thirdAmountButton.setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.button_background_orange_border));
            if (this.recharge_sizes != null)
                this.selectedAmount = this.recharge_sizes[2];
            this.safelyActivateRechargeButton();
        });

        tvMerchant.setText(currentWallet.getName());

        // Wallets whose currency is "LAV" show a fixed symbol instead of their currency code.
        if(currentWallet.getCurrency().equals("LAV"))
        {
            currency = "\u2615";
        }
        else
        {
            currency = currentWallet.getCurrencyCode();
        }

        // Registered before any request is sent so that no broadcast from the tasks below can
        // arrive before the receiver is listening.
        registerBraintreeActivityBroadcastReceiver();

        // The recharge sizes depend on the merchant, so the wallet's merchant id is put in the
        // request path.
        String url = String.format("https://vending.service.example/braintree/v1/recharges/merchant/%s",
                String.valueOf(this.currentWallet.getMerchantId()));

        // The sizes request is sent at once; its success listener unlocks the UI and labels the
        // amount buttons.
        this.braintreeRechargeSizesTask(this.accessToken, url);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the helper is wrapped so a receiver that was
        // never registered after the early finish does not stop teardown.
        this.unregisterBraintreeActivityBroadcastReceiver();
        this.dbManager.closeDB(this);
        super.onDestroy();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the Drop-in launch in dropIn are handled here.
        if (requestCode == DROP_IN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The Drop-in result travels as a parcelable extra under the library's result key.
                DropInResult result = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT");
                try
                {
                    // requireNonNull turns a missing nonce or missing payment method type into the
                    // NullPointerException caught below, which ends the screen.
                    this.nonce = Objects.requireNonNull(result.getPaymentMethodNonce()).getString();
                    this.selectedPaymentMethod = Objects.requireNonNull(result.getPaymentMethodType()).name();
                }
                catch(NullPointerException e)
                {
                    ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                    Log.e(LOG_TAG, "Errore: " + e.getMessage());
                    this.finish();
                    return;
                }

                // Next step: fetch the wallet's payment methods; the receiver checks
                // selectedPaymentMethod against them before charging.
                this.braintreeGetPaymentMethodsTask(this.accessToken, this.currentWallet.getId());
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // A cancelled Drop-in returns the user to amount selection with the chosen amount
                // kept.
                this.safelyUnlockUserInterface();
            } else {
                // Any other result code is treated as an error, with the exception read from the
                // Drop-in error extra for logging.
                Exception exception = (Exception) data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");
                String errMsg = "Errore in onActivityResult(): resultCode = " + resultCode + ", exception.getMessage() = " + exception.getMessage();
                Log.e(LOG_TAG, errMsg);
                ToastManager.showCustomToast(this.getString(R.string.unexpected_error), this);
                this.safelyUnlockUserInterface();
            }
        }
    }

    /**
     * Installed on the recharge button by safelyActivateRechargeButton and removed by
     * deactivateRechargeButton.
     */
    private class StartTransactionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            BraintreeActivity.this.startTransaction();
        }
    }

    /**
     * Unlocks the UI on any item selection and does nothing when the selection is cleared.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            BraintreeActivity.this.safelyUnlockUserInterface();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Used as the OK action of every alert from showAlertAndFinishActivity: it opens the summary
     * for the same wallet and closes this screen.
     */
    private class CloseActivityListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(BraintreeActivity.this, SummaryActivity.class);
            intent.putExtra("accountId", BraintreeActivity.this.walletId);
            BraintreeActivity.this.startActivity(intent);
            BraintreeActivity.this.finish();
        }
    }

    /**
     * Shows the progress bar and the given hint and blocks every amount and recharge input while a
     * request or Drop-in is running.
     */
    private void lockUserInterface(String hint)
    {
        this.progressBar.setVisibility(View.VISIBLE);
        this.hintTextView.setText(hint);
        this.firstAmountButton.setEnabled(false);
        this.secondAmountButton.setEnabled(false);
        this.thirdAmountButton.setEnabled(false);
        // The recharge button is not disabled; it only loses its listener and gets the disabled
        // text colour.
        this.deactivateRechargeButton();
    }

    /**
     * Undoes lockUserInterface, but the recharge button only becomes clickable again if an amount
     * is already chosen.
     */
    private void safelyUnlockUserInterface()
    {
        // The hint is reset to the standard instructions, replacing any progress hint set by
        // lockUserInterface.
        this.safelyActivateRechargeButton();
        this.firstAmountButton.setEnabled(true);
        this.secondAmountButton.setEnabled(true);
        this.thirdAmountButton.setEnabled(true);
        this.hintTextView.setText(R.string.paypal_instructions);
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    private void safelyActivateRechargeButton()
    {
        // Both arguments box to Long, so 0 selected compares equal to 0L; an int literal 0 would
        // box to Integer and never be equal.
        if(Objects.equals(this.selectedAmount, 0L))
            this.deactivateRechargeButton();
        else {
            this.rechargeButton.setTextColor(getResources().getColor(R.color.finalButtonTextColor));
            // Setting a listener is what makes the button act; a new listener replaces the old one
            // each time, so repeated calls are harmless.
            this.rechargeButton.setOnClickListener(new StartTransactionListener());
        }
    }

    private void deactivateRechargeButton()
    {
        this.rechargeButton.setTextColor(getResources().getColor(R.color.textColorDisabledButton));
        // A null listener makes taps do nothing while the button itself stays enabled.
        this.rechargeButton.setOnClickListener(null);
    }

    /**
     * Created with the activity so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver braintreeBroadcastReceiver = new BraintreeActivityBroadcastReceiver();

    private void unregisterBraintreeActivityBroadcastReceiver() {
        Log.d(LOG_TAG, "unregisterBraintreeActivityBroadcastReceiver");
        try
        {
            // On API 33 and above the unregister goes through the helper for receivers registered
            // with RECEIVER_NOT_EXPORTED, matching how registration picks its call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, braintreeBroadcastReceiver, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                Util.safelyUnregisterBroadcastReceiver(this, braintreeBroadcastReceiver);
            }
        }
        catch(Exception e)
        {
            Log.d(LOG_TAG, "unregisterBraintreeActivityBroadcastReceiver():\n" + e.getMessage());
        }
    }

    /**
     * Receives the in-package broadcasts sent by the Volley listeners and runs each payment step,
     * or routes HTTP failures, on the main thread.
     */
    private class BraintreeActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored instead of falling into the
            // unexpected-status branch.
            if(action == null)
                return;

            switch (action)
            {
                case "braintreeGetToken":
                    this.caseBraintreeGetToken(intent);
                    break;
                case "braintreeGetPaymentMethods":
                    this.caseBraintreeGetPaymentMethods(intent);
                    break;
                case "BraintreeOK":
                    this.caseBraintreeOk(context, intent);
                    break;
                // Auth failures are re-sent as an app-wide action carrying the same extras, and
                // this screen closes.
                case "BRAINTREE_TASK_STATUS_400_401":
                {
                    Intent newIntent = new Intent("HTTP_ERROR_400_OR_401");
                    newIntent.putExtras(intent);
                    context.sendBroadcast(newIntent);
                    BraintreeActivity.this.finish();
                    break;
                }
                // Also reached from caseBraintreeOk when checkout answers with error 108, which
                // re-broadcasts this action; the result is a "409Flux" broadcast and a finish.
                case "BRAINTREE_TASK_STATUS_409":
                {
                    Intent newIntent = new Intent("409Flux");
                    newIntent.putExtras(intent);
                    context.sendBroadcast(newIntent);
                    BraintreeActivity.this.finish();
                    break;
                }
                // Server errors are shown here as a toast instead of being forwarded.
                case "BRAINTREE_TASK_STATUS_500":
                {
                    ToastManager.showCustomToast(R.string.internalServerError, BraintreeActivity.this);
                    BraintreeActivity.this.finish();
                    break;
                }
                // Any action not matched above takes the same path as an unexpected status.
                case "BRAINTREE_TASK_STATUS_UNEXPECTED":
                default:
                {
                    Intent newIntent = new Intent("http_status_code_unexpected");
                    newIntent.putExtras(intent);
                    context.sendBroadcast(newIntent);
                    BraintreeActivity.this.finish();
                }
            }
        }

        /**
         * Shows a single-button alert; the screen only closes when the user presses OK, which runs
         * CloseActivityListener.
         */
        private void showAlertAndFinishActivity(String message) {
            BraintreeActivity.this.showAlertDialog(
                    message, BraintreeActivity.this.getString(android.R.string.ok),
                    new CloseActivityListener()
            );
        }

        /**
         * Handles the client-token answer: status "OK" starts Drop-in with the token, and any
         * other status maps the error code to an alert that ends the screen.
         */
        private void caseBraintreeGetToken(Intent intent)
        {
            Log.i(LOG_TAG, "caseBraintreeGetToken()");

            String responseBody = intent.getStringExtra("response_body");

            BraintreeGetTokenResponseDTO responseObject;
            try
            {
                responseObject = new Gson().fromJson(responseBody, BraintreeGetTokenResponseDTO.class);
            }
            catch(JsonSyntaxException e)
            {
                Log.e(LOG_TAG, "Errore di deserializzazione: " + e.getMessage());
                this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.unexpected_error));
                return;
            }

            // Error 105 shows the merchantNotEnabled text, 106 the walletNotFound text and any
            // other code the generic unexpected-error text.
            if(responseObject.getStatus().equals("OK"))
            {
                this.dropIn(responseObject.getToken());
            }
            else
            {
                switch (responseObject.getError())
                {
                    case 105 :
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.merchantNotEnabled));
                        break;
                    case 106 :
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.walletNotFound));
                        break;
                    default :
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.unexpected_error));
                }
            }
        }

        /**
         * Opens the Drop-in UI with the server-issued client token; its result comes back through
         * onActivityResult with DROP_IN_REQUEST_CODE.
         */
        private void dropIn(String token) {
            Log.i(LOG_TAG, "dropIn: " + token);

            ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
            // Asks for 3-D Secure version 2 on card payments made in Drop-in.
            threeDSecureRequest.setVersionRequested("2");
            // The 3-D Secure amount is the chosen size in whole units as text, such as "10", while
            // checkout later sends minor units.
            threeDSecureRequest.setAmount(String.valueOf(BraintreeActivity.this.selectedAmount));

            DropInRequest dropInRequest = new DropInRequest();
            dropInRequest.setThreeDSecureRequest(threeDSecureRequest);
            // With the vault manager enabled, Drop-in lets the user manage saved payment methods.
            dropInRequest.setVaultManagerEnabled(true);

            DropInClient dropInClient= new DropInClient(BraintreeActivity.this,
                    token, dropInRequest);
            dropInClient.launchDropInForResult(BraintreeActivity.this, DROP_IN_REQUEST_CODE);
        }

        /**
         * Runs after Drop-in returns a nonce: it checks the server answer, the chosen payment
         * method and the amount, and only then sends checkout.
         */
        private void caseBraintreeGetPaymentMethods(Intent intent)
        {
            // Locks the UI again so no amount can change while the checks and checkout run;
            // caseBraintreeOk unlocks it when the answer arrives.
            BraintreeActivity.this.lockUserInterface(BraintreeActivity.this.getString(R.string.checkPayments));

            String responseBody = intent.getStringExtra("response_body");

            SharedPreferences sharedPreferences = BraintreeActivity.this.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

            BraintreeGetPaymentMethodsResponseDTO responseObject;
            try
            {
                responseObject = new Gson()
                        .fromJson(responseBody, BraintreeGetPaymentMethodsResponseDTO.class);
            }
            catch(JsonSyntaxException e)
            {
                Log.e(LOG_TAG, "Errore: JsonSyntaxException in caseBraintreeGetPaymentMethods: "
                        + e.getMessage());
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                BraintreeActivity.this.finish();
                return;
            }

            // A non-zero error code, a null or empty list, a payment method not on the list or a
            // zero amount each show a toast and close the screen.
            if(responseObject.getError() != 0)
            {
                String errMsg = "Errore: in caseBraintreeGetPaymentMethods " +
                        "readValue.getError() = " + responseObject.getError()
                        + " e readValue.getStatus() = " + responseObject.getStatus();
                Log.e(LOG_TAG, errMsg);
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                BraintreeActivity.this.finish();
                return;
            }

            List<Payment> paymentList = responseObject.getPayments();

            if(paymentList == null || paymentList.isEmpty()) {
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods " +
                        "readValue.getPayments() \u00e8 null o vuoto");
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                BraintreeActivity.this.finish();
                return;
            }

            // Linear search over the server's methods; the first whose type matches the Drop-in
            // enum name stops the loop.
            boolean isPaymentMethodCorrect = false;
            for(Payment payment : paymentList)
            {
                if(payment.getPaymentMethodType().equals(BraintreeActivity.this.selectedPaymentMethod))
                {
                    isPaymentMethodCorrect = true;
                    break;
                }
            }
            if(!isPaymentMethodCorrect)
            {
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods metodo di pagamento " +
                        "non trovato");
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                BraintreeActivity.this.finish();
                return;
            }

            if(BraintreeActivity.this.selectedAmount == 0)
            {
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods selectedAmount = 0L");
                BraintreeActivity.this.finish();
                return;
            }

            // Converts whole units to minor units using the wallet's decimal places: 10 with 2
            // decimal places gives 10 × 100 = 1000.0, cast to 1000.
            long amountLong = (long) (BraintreeActivity.this.selectedAmount *
                    Math.pow(10, BraintreeActivity.this.currentWallet.getDecimalPlaces()));

            // The amount leaves in minor units, and makePaymentTask echoes it back in the success
            // broadcast for the transaction record.
            BraintreeActivity.this.makePaymentTask(
                    BraintreeActivity.this.accessToken,
                    BraintreeActivity.this.nonce,
                    BraintreeActivity.this.selectedPaymentMethod,
                    sharedPreferences,
                    BraintreeActivity.this.currentWallet.getId(),
                    amountLong
            );
        }

        /**
         * Handles the checkout answer: on "OK" it updates the stored wallet, records a temporary
         * transaction and shows the success alert; otherwise it maps the error code.
         */
        private void caseBraintreeOk(Context context, Intent intent)
        {
            // Unlocks the UI before parsing so controls are usable again, even though every branch
            // below then closes or alerts.
            BraintreeActivity.this.safelyUnlockUserInterface();

            String responseBody = intent.getStringExtra("response_body");
            // Amount in minor units as sent to checkout; 0 if the extra is missing.
            long amount = intent.getLongExtra("SELECTED_BRAINTREE_AMOUNT", 0);

            BraintreeMakePaymentResponseDTO responseObject;
            try
            {
                responseObject = new Gson().fromJson(responseBody, BraintreeMakePaymentResponseDTO.class);
            }
            catch(JsonSyntaxException e)
            {
                Log.e(LOG_TAG, "Errore: JsonSyntaxException in caseBraintreeOk: " + e.getMessage());
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                BraintreeActivity.this.finish();
                return;
            }

            // Status "OK" means the server has charged the payment, so local data is updated from
            // the response rather than from the requested amount.
            if(responseObject.getStatus().equals("OK"))
            {
                // Stores the server's account number, both device packets, new balance and max
                // charge, so the wallet matches the server after the charge.
                BraintreeActivity.this.dbManager.refreshWallet(responseObject.getWalletInfo().getAccountNumber(),
                        responseObject.getDevicePacketV1(),
                        responseObject.getDevicePacketV2(),
                        responseObject.getWalletInfo().getBalance(),
                        responseObject.getMaxCharge());
                Date actualDate = new Date();

                // Built from the recharge transaction type, the current time, the wallet's
                // merchant and location code, the amount in minor units and the new balance and
                // second device packet from the response; -1, the zeros and the empty string fill
                // the other positions.
                final Transazione tempTransazione = new Transazione(
                        -1,
                        responseObject.getWalletInfo().getAccountNumber(),
                        SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                        0,
                        actualDate.getTime(),
                        BraintreeActivity.this.currentWallet.getMerchantId(),
                        0,
                        amount,
                        0L,
                        BraintreeActivity.this.currentWallet.getLocationCode(),
                        0,
                        responseObject.getWalletInfo().getBalance(),
                        "",
                        responseObject.getDevicePacketV2(),
                        0L);
                // The transaction is stored as temporary, separate from the wallet refresh above.
                BraintreeActivity.this.dbManager.insertTempTransaction(tempTransazione);
                // The success alert's OK opens the summary for this wallet.
                this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.walletRechargeDone));
            }
            else {
                String errMsg = "Errore: in caseBraintreeOk() si ha " +
                        "readValue.getError() = " + responseObject.getError()
                        + " e readValue.getErrorMessage() = " + responseObject.getErrorMessage();
                Log.e(LOG_TAG, errMsg);
                // Codes 101, 102, 103, 105, 106 and 107 each show their own message text, 108 is
                // routed as a conflict, and anything else shows the generic text.
                switch (responseObject.getError())
                {
                    case 101 :
                    {
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.paymentMethodNotAllowed));
                        break;
                    }
                    case 102 :
                    {
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.transactionError));
                        break;
                    }
                    case 103 :
                    {
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.overflowRecharge));
                        break;
                    }
                    case 105 :
                    {
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.merchantNotEnabled));
                        break;
                    }
                    case 107 :
                    {
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.braintree_bad_gateway));
                        break;
                    }
                    case 106:
                    {
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.walletNotFound));
                        break;
                    }
                    // Error 108 is not shown here; re-broadcasting BRAINTREE_TASK_STATUS_409 sends
                    // it back into this receiver's conflict branch, which forwards it and
                    // finishes.
                    case 108:
                    {
                        Intent newIntent = new Intent("BRAINTREE_TASK_STATUS_409");
                        newIntent.putExtras(intent);
                        // Limited to this package so that only this app's receiver gets it, as
                        // with the tasks' own broadcasts.
                        newIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(newIntent);
                        break;
                    }
                    default:
                        this.showAlertAndFinishActivity(BraintreeActivity.this.getString(R.string.unexpected_error));
                }
            }
        }
    }

    /**
     * Click target of the recharge button; starts the chain by asking the server for a Drop-in
     * client token.
     */
    private void startTransaction() {
        Log.d(LOG_TAG, "walletId: " + this.currentWallet.getId());

        // Locked before the request so the amount cannot change between the token call and the
        // checkout.
        this.lockUserInterface(this.getString(R.string.callBt));

        this.braintreeGetTokenTask(this.accessToken, this.currentWallet.getId());
    }

    /**
     * Listens for every action in getBraintreeActivityIntentFilter; on API 33 and above the
     * receiver is registered as not exported, so only this app's broadcasts reach it.
     */
    private void registerBraintreeActivityBroadcastReceiver() {
        Log.d(LOG_TAG, "registerBraintreeActivityBroadcastReceiver");
        try
        {
            // RECEIVER_NOT_EXPORTED and the three-argument overload are only available from API
            // 33.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                this.registerReceiver(this.braintreeBroadcastReceiver,
                        this.getBraintreeActivityIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                this.registerReceiver(this.braintreeBroadcastReceiver,
                        this.getBraintreeActivityIntentFilter());
            }
        }
        catch(Exception e)
        {
            Log.d(LOG_TAG, "registerBraintreeActivityBroadcastReceiver():\n" + e.getMessage());
        }
    }

    /**
     * Must list every action the tasks and caseBraintreeOk send, or that step would never reach
     * onReceive.
     */
    private IntentFilter getBraintreeActivityIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("braintreeGetToken");
        intentFilter.addAction("braintreeGetPaymentMethods");
        intentFilter.addAction("BraintreeOK");
        intentFilter.addAction("BRAINTREE_TASK_STATUS_400_401");
        intentFilter.addAction("BRAINTREE_TASK_STATUS_409");
        intentFilter.addAction("BRAINTREE_TASK_STATUS_500");
        intentFilter.addAction("BRAINTREE_TASK_STATUS_UNEXPECTED");

        return intentFilter;
    }

    //region network requests

    private void braintreeRechargeSizesTask(String accessToken, String requestUrl)
    {
        // Instantiate the RequestQueue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Fetches the three recharge sizes with its own queue, stopped once the request finishes
        // so the queue does not keep its dispatcher threads running.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        // Unlike the other tasks, both listeners act here directly instead of going through a
        // broadcast.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, requestUrl, null,
                response -> {
                    Log.d(LOG_TAG, "RechargeSizesTask eseguito con successo " +
                            String.valueOf(response));

                    // Unlocked first so the screen stays usable whatever the parsing below does.
                    BraintreeActivity.this.safelyUnlockUserInterface();

                    RechargeSizesResponseDTO rechargeSizesResponseDTO = new RechargeSizesResponseDTO();
                    try
                    {
                        // Missing "recharges", "error" or "status" keys raise JSONException, which
                        // shows the error dialog whose button finishes the screen.
                        rechargeSizesResponseDTO.setRecharges(
                                PaymentActivitiesUtil.JSonArray2IntArray(response.getJSONArray("recharges")));
                        rechargeSizesResponseDTO.setError(response.getInt("error"));
                        rechargeSizesResponseDTO.setStatus(response.getString("status"));
                    } catch (JSONException e) {
                        Util.asyncTaskExecutedWithException(
                                BraintreeActivity.this, e,
                                (dialog, which) -> BraintreeActivity.this.finish()
                        );
                        return;
                    }
                    // The shared helper receives the parsed answer; when error is non-zero the
                    // method stops here, leaving recharge_sizes null and the buttons unlabelled.
                    PaymentActivitiesUtil.rechargeSizesTasksSucceeded(
                            this, LOG_TAG, rechargeSizesResponseDTO);
                    if (rechargeSizesResponseDTO.getError() != 0)
                        return;
                    // The response must carry at least three sizes, since indexes 0 to 2 are read
                    // directly.
                    recharge_sizes = rechargeSizesResponseDTO.getRecharges();
                    int size_1 = recharge_sizes[0];
                    int size_2 = recharge_sizes[1];
                    int size_3 = recharge_sizes[2];

                    // A size of 5 is shown as "5" followed by the formatted currency symbol.
                    firstAmountButton.setText(size_1+ Util.formatToCurrencySymbol(this.currency));
                    secondAmountButton.setText(size_2+ Util.formatToCurrencySymbol(this.currency));
                    thirdAmountButton.setText(size_3+ Util.formatToCurrencySymbol(this.currency));

                },
                error -> {

                    // A network response means the server answered with an HTTP error, whose
                    // status code goes to the shared status handler.
                    if(error.networkResponse != null)
                    {
                        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code "
                                + error.networkResponse.statusCode);

                        BraintreeActivity.this.safelyUnlockUserInterface();

                        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, error.networkResponse.statusCode);
                    }
                    else
                    {
                        // No network response means no HTTP answer at all, such as a timeout or no
                        // connection.
                        Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con " +
                                "eccezione: " + error.getMessage());

                        BraintreeActivity.this.safelyUnlockUserInterface();

                        // The dialog's button closes the screen, since no amounts can be offered.
                        Util.asyncTaskExecutedWithException(
                                BraintreeActivity.this, error,
                                (dialog, which) -> BraintreeActivity.this.finish()
                        );
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };
        // Each request waits up to 40 seconds and is never retried.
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
        requestQueue.add(jsonObjectRequest);
    }

    private void braintreeGetTokenTask(String accessToken, long walletId)
    {
        // Instantiate the RequestQueue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Requests a Drop-in client token for the wallet, using a single-use queue stopped once
        // the request finishes.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        // The wallet id goes in the path, so the server returns a token bound to that wallet.
        String requestUrl = String.format("https://vending.service.example/braintree/v1/token/%s", walletId);

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, requestUrl,
                response -> {
                    // The raw body is passed on unparsed; caseBraintreeGetToken deserialises it on
                    // the receiving side.
                    Intent intent = new Intent("braintreeGetToken");
                    intent.putExtra("response_body", response);
                    intent.setPackage(this.getPackageName());
                    this.sendBroadcast(intent);
                },
                error -> {
                    Intent intent;
                    if(error.networkResponse != null)
                    {
                        // Status 400 and 401 share one action, 409 and 500 each have their own,
                        // and every other code becomes the unexpected action.
                        switch (error.networkResponse.statusCode)
                        {
                            case 400:
                            case 401:
                                intent = new Intent("BRAINTREE_TASK_STATUS_400_401");
                                break;
                            case 409:
                                intent = new Intent("BRAINTREE_TASK_STATUS_409");
                                break;
                            case 500:
                                intent = new Intent("BRAINTREE_TASK_STATUS_500");
                                break;
                            default:
                                intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                        }
                    }
                    else
                    {
                        // Failures with no HTTP answer are handled like an unexpected status.
                        intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                    }
                    // Sent only to this package, which the not-exported receiver requires on newer
                    // API levels.
                    intent.setPackage(this.getPackageName());
                    this.sendBroadcast(intent);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                // Sends the device language code, such as "it", so server texts can follow the
                // user's language.
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(stringRequest);
    }

    private void braintreeGetPaymentMethodsTask(String accessToken, long walletId)
    {
        // Instantiate the RequestQueue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Fetches the payment methods the server allows for this wallet, using the same single-use
        // queue, headers and status mapping as the token request.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        String requestUrl = String.format("https://vending.service.example/braintree/v1/paymentMethods/%s", walletId);

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, requestUrl,
                response -> {
                    // caseBraintreeGetPaymentMethods parses this body and compares it with the
                    // Drop-in payment method.
                    Intent intent = new Intent("braintreeGetPaymentMethods");
                    intent.putExtra("response_body", response);
                    intent.setPackage(this.getPackageName());
                    this.sendBroadcast(intent);
                },
                error -> {
                    Intent intent;
                    if(error.networkResponse != null)
                    {
                        switch (error.networkResponse.statusCode)
                        {
                            case 400:
                            case 401:
                                intent = new Intent("BRAINTREE_TASK_STATUS_400_401");
                                break;
                            case 409:
                                intent = new Intent("BRAINTREE_TASK_STATUS_409");
                                break;
                            case 500:
                                intent = new Intent("BRAINTREE_TASK_STATUS_500");
                                break;
                            default:
                                intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                        }
                    }
                    else
                    {
                        intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                    }
                    intent.setPackage(this.getPackageName());
                    this.sendBroadcast(intent);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(stringRequest);
    }

    private void makePaymentTask(String accessToken, String nonce, String paymentMethod,
                                 SharedPreferences sharedPreferences, long accountNumber, long amount)
    {
        RequestQueue queue = Volley.newRequestQueue(this);
        // Sends the checkout with a single-use queue stopped once the request finishes; there are
        // no retries, so a timed-out charge is not sent twice by Volley.
        queue.addRequestFinishedListener(request -> queue.stop());
        String url = "https://vending.service.example/braintree/v3/checkout";

        // The JSON body pairs the wallet id with the minor-unit amount, the Drop-in nonce, the
        // payment type name and the stored mobile uid.
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("accountId", accountNumber);
        // Already in minor units: choosing 10 on a wallet with 2 decimal places sends 1000.
        jsonBody.addProperty("amount", amount);
        jsonBody.addProperty("paymentMethodNonce", nonce);
        jsonBody.addProperty("paymentType", paymentMethod);
        // The mobile uid is read from the same shared preferences that hold the access token.
        jsonBody.addProperty("mobileUid", Util.getStoredMobileUid(sharedPreferences));

        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // On success the body goes to caseBraintreeOk, which decides on its status
                    // field whether the charge went through.
                    Intent intent = new Intent("BraintreeOK");
                    intent.putExtra("response_body", response);
                    // The amount is echoed so the receiver can record the transaction without
                    // reading it back from the activity.
                    intent.putExtra("SELECTED_BRAINTREE_AMOUNT", amount);
                    intent.setPackage(BraintreeActivity.this.getPackageName());
                    BraintreeActivity.this.sendBroadcast(intent);
                },
                error -> {
                    Intent intent;
                    // Uses the same status-to-action mapping as the token and payment-method
                    // requests, so every step fails the same way.
                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            case 400:
                            case 401:
                                intent = new Intent("BRAINTREE_TASK_STATUS_400_401");
                                break;
                            case 409:
                                intent = new Intent("BRAINTREE_TASK_STATUS_409");
                                break;
                            case 500:
                                intent = new Intent("BRAINTREE_TASK_STATUS_500");
                                break;
                            default:
                                intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                        }
                    } else {
                        intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                    }
                    intent.setPackage(BraintreeActivity.this.getPackageName());
                    BraintreeActivity.this.sendBroadcast(intent);
                }
        ) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // With a 40-second timeout and no retries, a slow checkout answer arrives as an error with
        // no network response, which is sent as the unexpected action.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(stringRequest);
    }

    //endregion

}
