/*
 * Runs a card top-up of one locally stored wallet with the Stripe Android SDK and a backend
 * reached over Volley. onCreate validates the wallet and stored credentials, locks the screen and
 * starts two chains. The first loads recharge sizes, then the publishable key, then sets up
 * Stripe, CustomerSession and PaymentSession. The second fetches server transactions and reports
 * each one to the balance endpoint. Once session data is ready and an amount is picked, the
 * recharge button posts the payment and confirms it through the SDK when asked.
 * stripeUpdateWalletTask then refreshes the wallet, stores a transaction and closes the screen;
 * pending rows in DBManager track the payment across these callbacks.
 */
package it.garnotix.myapplication.stripe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.view.BillingAddressFields;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements StripeUtilCallback through syncComplete, which restarts the sizes, key and session
 * chain.
 */
public class StripeActivity
        extends
        ActivityWithDialogs
        implements
        StripeUtilCallback {
	final private static String LOG_TAG = "StripeActivity";
	/**
	 * Request code for StripeCardsActivity; onActivityResult treats every other code as a result
	 * meant for the PaymentSession or the Stripe confirmation.
	 */
	private static final int STRIPE_CARDS_REQUEST_CODE = 0;

	/**
	 * Replaced in onCreate by the stored token before any request is built; every request sends it
	 * as a Bearer Authorization header.
	 */
	private String accessToken = "dummy";
	/**
	 * Amount last picked with one of the three amount buttons, in whole currency units; stays 0
	 * until a button is pressed.
	 */
	private int selected_amount;
	/**
	 * Copy of selected_amount taken only when the recharge button is enabled; the payment request,
	 * the pending row and the minor-unit conversion all read this field.
	 */
	private int selectedAmount = 0;
	private Wallet currentWallet;
	private ProgressBar progressBar;
	private AppCompatTextView hintTextView;
	private PaymentSheet paymentSheet;
	private String paymentClientSecret;
	private PaymentSheet.CustomerConfiguration customerConfig;
	private AppCompatImageView addPaymentMethodButton;
	private AppCompatImageView removePaymentMethodButton;
	private AppCompatTextView paymentMethodText;
	private Stripe stripe = null;
	/**
	 * Filled from the recharge sizes response; indexes 0, 1 and 2 back the first, second and third
	 * amount buttons.
	 */
	private int[] recharge_sizes;
	private AppCompatButton rechargeButton;
	/**
	 * Null until the publishable key arrives; while it is null, safelyUnlockUserInterface leaves
	 * the card and recharge buttons without listeners.
	 */
	private PaymentSession paymentSession = null;
	private SharedPreferences.Editor sharedPreferencesEditor;
	private DBManager dbManager;
	/**
	 * Built from the wallet id and access token when the key arrives, and destroyed in onDestroy.
	 */
	private SelfBlueEphemeralKeyProvider ephemeralKeyProvider;
	private String currency;
	/**
	 * Latest data pushed by PaymentSessionListener; its readiness and its payment method decide
	 * whether the recharge button gets a listener.
	 */
	PaymentSessionData paymentSessionData = null;
	/**
	 * Replaced in onCreate by the stored mobile uid; it is sent in the payment and balance request
	 * bodies.
	 */
	private String mobileUid = "dummy";
	private AppCompatButton firstAmountButton;
	private AppCompatButton secondAmountButton;
	private AppCompatButton thirdAmountButton;

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Lets onResume skip the first resume, which follows onCreate while the startup requests still
	 * hold the interface locked.
	 */
	boolean isFirstOnResume = true;

	/**
	 * Requires an accountId extra naming a wallet in the local DB, plus a stored mobile uid and
	 * access token. A 0 id, a missing wallet or a null credential shows an error toast and
	 * finishes before any listener or request is set up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate()");
		setContentView(R.layout.activity_stripe_selfblue);

		progressBar = findViewById(R.id.activity_store_pBar);
		hintTextView = findViewById(R.id.activity_store_txtLegend);
		this.firstAmountButton = findViewById(R.id.first_amount_button);
		this.secondAmountButton = findViewById(R.id.second_amount_button);
		this.thirdAmountButton = findViewById(R.id.third_amount_button);
		this.paymentMethodText = findViewById(R.id.activity_stripe_payment_method_description);
		this.addPaymentMethodButton = findViewById(R.id.activity_stripe_payment_method_button);
		this.removePaymentMethodButton = findViewById(R.id.activity_stripe_delete_payment_method_button);
		this.rechargeButton = findViewById(R.id.activity_store_recharge_button);

		AppCompatTextView merchantTextView = findViewById(R.id.activity_store_merchant);

		BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);

		bottomNavigationView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
		bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

		bottomNavigationView.setOnItemSelectedListener(menuItem -> {
			switch (menuItem.getItemId()){
				case R.id.bottom_navigation_view_wallets:
					finish();
					break;
				case R.id.bottom_navigation_view_menu:
					Intent intent = new Intent(this, SidebarActivity.class);
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
					startActivity(intent);
					break;
				case R.id.bottom_navigation_view_notifications:
					Intent notificationsIntent = new Intent(this, NotificationListActivity.class);
					startActivity(notificationsIntent);
					break;
				case R.id.bottom_navigation_view_home:
					Intent homeIntent = new Intent(this, MainActivity.class);
					startActivity(homeIntent);
					break;
			}

			// Returning false keeps the tapped item from being marked as selected, so the wallets
			// item set above stays highlighted.
			return false;
		});

		dbManager = DBManager.getInstance(this);

		SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
		int walletId;
		// 0 is the default when the extra is absent, and it is rejected below.
		walletId = getIntent().getIntExtra("accountId", 0);
		currentWallet = dbManager.findWalletById(walletId);
		String tempMobileUid = Util.getStoredMobileUid(sharedPreferences);
		String tempAccessToken = Util.getStoredAccessToken(sharedPreferences);

		if (walletId == 0 || currentWallet == null || tempMobileUid == null || tempAccessToken == null) {
			ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
			Log.e(LOG_TAG, "Error: walletId == 0 || currentWallet == null || mobileUid == null || tempAccessToken == null");
			finish();
			return;
		}

		mobileUid = tempMobileUid;
		accessToken = tempAccessToken;

		sharedPreferencesEditor = sharedPreferences.edit();
		// Persists the wallet id under WALLET_ID_STRIPE in the same preferences file that holds
		// the credentials.
		sharedPreferencesEditor.putInt("WALLET_ID_STRIPE", currentWallet.getId()).apply();

		// Each amount button shades the other two, highlights itself, takes its amount from
		// recharge_sizes and then re-evaluates the recharge button through
		// safelyUnlockUserInterface.
		firstAmountButton.setOnClickListener(view -> {
			this.secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
			this.thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
			this.firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_background_orange_border));
			this.selected_amount = this.recharge_sizes[0];
			safelyUnlockUserInterface();
		});

		secondAmountButton.setOnClickListener(view -> {
			this.firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
			this.thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
			this.secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_background_orange_border));
			this.selected_amount = this.recharge_sizes[1];
			safelyUnlockUserInterface();
		});

		thirdAmountButton.setOnClickListener(view -> {
			this.firstAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
			this.secondAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_shade_background));
			this.thirdAmountButton.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.button_background_orange_border));
			this.selected_amount = this.recharge_sizes[2];
			safelyUnlockUserInterface();
		});

		merchantTextView.setText(currentWallet.getName());

		// A wallet whose currency equals "LAV" shows a symbol on the amount buttons instead of its
		// currency code.
		if (currentWallet.getCurrency().equals("LAV"))
			currency = "☕";
		else
			currency = currentWallet.getCurrencyCode();

		// Stays locked until PaymentSessionListener delivers session data or a dialog unlocks it.
		lockUserInterface();

		// Both requests run in parallel. The sizes request chains into the key request and session
		// setup, while the status request runs on its own behind a progress dialog.
		getRechargeSizes(); // anche per avviare la sessione stripe
		getRechargeStatus();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Later resumes, for example after returning from the sidebar or notifications,
		// re-evaluate which actions are enabled.
		if (!isFirstOnResume)
			safelyUnlockUserInterface();
		else isFirstOnResume = false;
	}

	/**
	 * Releases the ephemeral key provider, ends the CustomerSession started in
	 * executeCustomerSessionAndPaymentSessionFlow and closes the DB. dbManager is nulled
	 * afterwards so the close runs only once.
	 */
	protected void onDestroy() {
		if (this.ephemeralKeyProvider != null)
			this.ephemeralKeyProvider.destroy();
		CustomerSession.endCustomerSession();
		stripe = null;
		if (dbManager != null) {
			dbManager.closeDB(this);
			dbManager = null;
		}
		Log.i(LOG_TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Three kinds of results arrive here: the cards screen under request code 0, PaymentSession's
	 * own card selection screen, and Stripe's confirmation screen after confirmPayment.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == STRIPE_CARDS_REQUEST_CODE) {
			// After the cards screen returns OK, a new PaymentSession is built and its listener
			// registered again; any other result code only unlocks the interface.
			if (resultCode == Activity.RESULT_OK)
				executePaymentSessionFlow();
			else
				safelyUnlockUserInterface();
		} else {
			if (paymentSession == null || stripe == null || data == null) {
				Log.e(LOG_TAG, "Errore in onActivityResult: paymentSession == null || stripe == null || data == null");
				return;
			}
			// PaymentSession handles its own selection results first. stripe.onPaymentResult then
			// returns true, and runs the callback, only when the code belongs to a payment
			// confirmation.
			paymentSession.handlePaymentData(requestCode, resultCode, data);

			boolean isPaymentIntentResult = stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
				@Override
				public void onSuccess(PaymentIntentResult result) {
					Log.i(LOG_TAG, "Stripe.onPaymentResult.onSuccess()");
					StripeActivity.this.processStripeIntentResult(result);
				}

				@Override
				public void onError(Exception e) {
					Log.e(LOG_TAG, "Errore: Stripe.onPaymentResult.onError(): " + e.getMessage());
					processError();
				}
			});

			Log.i(LOG_TAG, String.format("onActivityResult: requestCode = %d, resultCode = %d, isPaymentIntentResult = %s", requestCode, resultCode, isPaymentIntentResult));
		}
	}

	/**
	 * Detaches all three action listeners and shows the inactive icons, so no second flow can
	 * start while a request or another screen is pending.
	 */
	public void lockUserInterface() {

		addPaymentMethodButton.setOnClickListener(null);
		removePaymentMethodButton.setOnClickListener(null);
		rechargeButton.setOnClickListener(null);

		addPaymentMethodButton.setImageResource(R.drawable.ic_plus);
		removePaymentMethodButton.setImageResource(R.drawable.ic_minus);

		hintTextView.setText(R.string.getBToken);
		progressBar.setVisibility(View.VISIBLE);

	}

	/**
	 * Recomputes the enabled actions from current state. Example: with selected_amount 10 and
	 * ready data holding a card, selectedAmount becomes 10 and the button gets a
	 * PaymentButtonListener for that card's id. With selected_amount 0 the button text is greyed
	 * and its listener removed.
	 */
	private void safelyUnlockUserInterface() {
		hideProgressBarAndResetHint();

		// Before the session exists, only the progress bar and hint are cleared.
		if (paymentSession == null)
			return;

		addPaymentMethodButton.setImageResource(R.drawable.ic_plus_active);
		removePaymentMethodButton.setImageResource(R.drawable.ic_minus_active);
		addPaymentMethodButton.setOnClickListener(new PaymentMethodClickListener());
		removePaymentMethodButton.setOnClickListener(new RemovePaymentMethodClickListener());

		if (	selected_amount == 0 ||
				(paymentSessionData == null || !paymentSessionData.isPaymentReadyToCharge()) ) {
			rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
			rechargeButton.setOnClickListener(null);
		}
		else {
			selectedAmount = selected_amount;
			rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.finalButtonTextColor));
			if (paymentSessionData != null
					&& paymentSessionData.getPaymentMethod() != null
					&& paymentSessionData.getPaymentMethod().id != null)
				rechargeButton.setOnClickListener(new PaymentButtonListener(paymentSessionData.getPaymentMethod().id));
		}
	}

	private void hideProgressBarAndResetHint() {

		hintTextView.setText(null);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Opens StripeCardsActivity with the interface locked; its result comes back through
	 * onActivityResult under STRIPE_CARDS_REQUEST_CODE.
	 */
	private class RemovePaymentMethodClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			lockUserInterface();
			Intent intent = new Intent(StripeActivity.this, StripeCardsActivity.class);
			startActivityForResult(intent, STRIPE_CARDS_REQUEST_CODE);
		}
	}

	/**
	 * While the finish-activities option is on, the selection screen is not opened and the
	 * dialog's OK opens the developer options screen instead. Otherwise the interface is locked
	 * and PaymentSession shows its card selection, whose result returns through onActivityResult.
	 */
	private class PaymentMethodClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (Util.isFinishActivitiesOptionEnabled(StripeActivity.this)) {
				showAlertDialog(getString(R.string.disable_developer_options),
						getString(android.R.string.ok),
						getString(android.R.string.cancel),

						(dialog, which) -> {
							Util.showDeveloperOptionsScreen(StripeActivity.this);
						},
						null);
			}
			else {
				lockUserInterface();
				paymentSession.presentPaymentMethodSelection(null);
			}
		}
	}

	private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			safelyUnlockUserInterface();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Maps backend and session error codes to a dialog. Codes 103, 130 and 127 keep the screen
	 * open and unlock it on OK. 108 goes to the delete-data alert, and null shows the exception
	 * dialog and finishes. Every other code, listed or not, shows its message and finishes on OK.
	 */
	private void manageErrorCode(Integer errorCode) {
		Log.e(LOG_TAG, "Error code = " + errorCode);

		if (errorCode == null) {
			Util.asyncTaskExecutedWithException(this, new NullPointerException("errorCode = null"), (dialog, which) -> {
				finish();
			});
			return;
		}

		switch (errorCode) {

			case 108: // l'utente deve eliminare i dati dal device
				Util.showAlertFor409DeleteDataAndExit(this, dbManager);
				break;
			case 103: // recharge exceeds shop limit
				showAlertAndStartNewPayment(getString(R.string.recharge_exceeds_limit));
				break;
			case 105: // merchant not enabled
				showAlertAndFinishActivity(getString(R.string.merchantNotEnabled));
				break;
			case 106:
				showAlertAndFinishActivity(getString(R.string.walletNotFound));
				break;

			// Satispay error codes
			case 128: // errore nel pagamento
			case 133:
				showAlertAndFinishActivity(getString(R.string.satispay_payment_error));
				break;
			case 129: // satispay recharge id not found
				showAlertAndFinishActivity(getString(R.string.satispay_recharge_id_not_found));
				break;
			case 130: // satispay recharge canceled
				showAlertAndStartNewPayment(getString(R.string.recharge_canceled_warning));
				break;
			case 131: // this firebase recharge has already been used
				showAlertAndFinishActivity(getString(R.string.firebase_recharge_used));
				break;
			case 132:
				showAlertAndFinishActivity(getString(R.string.satispay_115_affaire));
				break;

			// Stripe error codes
			case 127: // errore nella creazione del charge
				showAlertAndStartNewPayment(getString(R.string.stripe_payment_declined));
				break;

			//Braintree error codes
			case 126: // bad gateway in fase di recharge
				showAlertAndFinishActivity(getString(R.string.braintree_bad_gateway));
				break;

			default:
				Log.e(LOG_TAG, "Error code non previsto: " + errorCode);
				showAlertAndFinishActivity(getString(R.string.unexpected_error));
		}
	}

	/**
	 * Both alert helpers hide the progress bar first; this one finishes the activity when OK is
	 * pressed.
	 */
	private void showAlertAndFinishActivity(String msg) {
		hideProgressBarAndResetHint();

		showAlertDialog(msg,
				this.getString(android.R.string.ok),

				(dialog, which) -> {
					finish();
				});
	}

	/**
	 * Keeps the activity open; OK re-evaluates the buttons so the user can try another payment.
	 */
	private void showAlertAndStartNewPayment(String msg) {
		hideProgressBarAndResetHint();

		showAlertDialog(msg,
				this.getString(android.R.string.ok),

				(dialog, which) -> {
					safelyUnlockUserInterface();
				});
	}


	/**
	 * Order matters. Stripe and PaymentConfiguration get the publishable key first, and
	 * CustomerSession must be initialised with the ephemeral key provider before a PaymentSession
	 * is created, because PaymentSession works on the current CustomerSession.
	 */
	private void executeCustomerSessionAndPaymentSessionFlow(String stripePk)
			throws NoSuchAlgorithmException, KeyManagementException, IOException {

		stripe = new Stripe(this, stripePk);
		PaymentConfiguration.init(this, stripePk);

		int walletId = currentWallet.getId();

		this.ephemeralKeyProvider = new SelfBlueEphemeralKeyProvider(walletId, accessToken);

		CustomerSession.initCustomerSession(this, ephemeralKeyProvider);

		executePaymentSessionFlow();
	}

	/**
	 * Also called after the cards screen returns OK. Each call replaces paymentSession, and init
	 * registers a PaymentSessionListener that then delivers the session data.
	 */
	private void executePaymentSessionFlow() {
		PaymentSessionConfig paymentSessionConfig = createPaymentSessionConfig();
		paymentSession = new PaymentSession(this, paymentSessionConfig);
		paymentSession.init(new PaymentSessionListener());
	}

	/**
	 * Asks only for cards with a postal-code billing field, and for no shipping data.
	 */
	private PaymentSessionConfig createPaymentSessionConfig() {
		return new PaymentSessionConfig.Builder()
				.setShippingInfoRequired(false)
				.setShippingMethodsRequired(false)
				.setBillingAddressFields(BillingAddressFields.PostalCode)
				.setPaymentMethodTypes(Collections.singletonList(PaymentMethod.Type.Card))
				.build();
	}

	/**
	 * Holds the card id captured when the button was enabled; a later card change takes effect
	 * only once safelyUnlockUserInterface attaches a new listener.
	 */
	private class PaymentButtonListener implements View.OnClickListener {
		final private String paymentMethodId;

		PaymentButtonListener(String paymentMethodId) {
			this.paymentMethodId = paymentMethodId;
		}

		public void onClick(View view) {
			// Flags STRIPE_SERVICE_USED in the shared preferences before locking the interface and
			// starting the payment.
			sharedPreferencesEditor.putBoolean("STRIPE_SERVICE_USED", true);
			sharedPreferencesEditor.apply();
			StripeActivity.this.lockUserInterface();
			StripeActivity.this.startPayment(paymentMethodId);
		}
	}

	private class PaymentSessionListener implements PaymentSession.PaymentSessionListener {
		@Override
		public void onCommunicatingStateChanged(boolean isCommunicating) {
		}

		@Override
		public void onPaymentSessionDataChanged(PaymentSessionData data) {
			StripeActivity.this.paymentSessionData = data;
			StripeActivity.this.safelyUnlockUserInterface();

			PaymentMethod paymentMethod = data.getPaymentMethod();

			if (paymentMethod == null) {
				paymentMethodText.setText("");
				return;
			}

			paymentMethodText.setText(
					getString(R.string.card_data_placeholder, paymentMethod.card.brand.getDisplayName(), paymentMethod.card.last4).toUpperCase());
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			Log.e(LOG_TAG, "PaymentSessionListener.onError(), errorCode = " + errorCode + ", errorMessage = " + errorMessage);
			StripeActivity.this.manageErrorCode(errorCode);
		}
	}

	/**
	 * Sends selectedAmount, the value fixed when the recharge button was enabled, not the latest
	 * button press.
	 */
	private void startPayment(String paymentMethodId) {
		getStripeClientSecretTask(accessToken, mobileUid, paymentMethodId, currentWallet.getId(), selectedAmount);
	}

	/**
	 * Turns the confirmation outcome into the status string stored locally and sent to the
	 * backend. Outcomes 2 and 4 give failed, CANCELED gives canceled, SUCCEEDED gives succeeded
	 * and anything else gives unknown.
	 */
	private void processStripeIntentResult(PaymentIntentResult paymentIntentResult) {
		Log.i(StripeActivity.LOG_TAG, "processStripeIntentResult()");
		Log.d(StripeActivity.LOG_TAG, String.valueOf(paymentIntentResult.getOutcome()));

		String stripePaymentIntentStatus;

		switch (paymentIntentResult.getOutcome()) {
			case 2: // failed
			case 4: // timed out
				stripePaymentIntentStatus = "failed";
				break;
			case PaymentIntentResult.CANCELED:
				stripePaymentIntentStatus = "canceled";
				break;
			case PaymentIntentResult.SUCCEEDED:
				stripePaymentIntentStatus = "succeeded";
				break;
			default:
				stripePaymentIntentStatus = "unknown";
		}

		// Without an intent id neither the local row nor the backend payment can be looked up, so
		// the method stops here.
		if (paymentIntentResult.getIntent().getId() == null) {
			Log.e(LOG_TAG, "Errore: paymentIntentResult.getIntent().getId() == null");
			return;
		}

		// A DB failure stops here, before the session is completed and before the backend is told.
		try { // update dei dati nel db
			dbManager.updateStripeTransactionByRechargeId(paymentIntentResult.getIntent().getId(), stripePaymentIntentStatus, currentWallet.getId());
		} catch(Exception e) {
			Log.e(StripeActivity.LOG_TAG, "Errore: " + e.getMessage());
			return;
		}

		// Tells PaymentSession the payment is complete before the wallet update request goes out.
		paymentSession.onCompleted();

		stripeUpdateWalletTask(paymentIntentResult.getIntent().getId(), stripePaymentIntentStatus, accessToken, mobileUid, currentWallet.getId());
	}

	/**
	 * Error path of the confirmation. It marks the wallet's newest Stripe row as failed and
	 * completes the session. It then re-reads the newest pending row and reports that row's stored
	 * payment id and status to the backend.
	 */
	private void processError() {

		try { // update dei dati nel db
			dbManager.updateLastStripeTransaction("failed", currentWallet.getId());
		} catch(Exception e) {
			Log.e(StripeActivity.LOG_TAG, "Errore: " + e.getMessage());
			return;
		}

		paymentSession.onCompleted();

		StripePendingTransaction pendingTransaction = dbManager.findLastStripePendingTransaction(currentWallet.getId());
		if (pendingTransaction == null) { // questo non dovrebbe mai succedere
			Log.e(LOG_TAG, "Errore in processError(): pendingTransaction == null");
			showAlertAndFinishActivity(getString(R.string.unexpected_error));
			return;
		}
		stripeUpdateWalletTask(pendingTransaction.getPaymentId(), pendingTransaction.getPaymentStatus(), accessToken, mobileUid, currentWallet.getId());
	}

	/**
	 * The wallet's merchant id selects which list of sizes is fetched.
	 */
	private void getRechargeSizes() {
		String rechargeSizesURL = String.format("https://backend.example/braintree/v1/recharges/merchant/%s", currentWallet.getMerchantId());
		stripeRechargeSizesTask(accessToken, rechargeSizesURL);
	}

	/**
	 * The progress dialog opened here is hidden by both the success and the error listener of the
	 * status request.
	 */
	private void getRechargeStatus() {
		showProgressDialog();
		getStripeRechargeStatusTask(accessToken, currentWallet.getId());
	}

	/**
	 * Parses recharges, error and status into the DTO and hands it to
	 * PaymentActivitiesUtil.rechargeSizesTasksSucceeded. The first three sizes then label the
	 * amount buttons, so the list needs at least three entries. Sizes [5, 10, 20] give labels 5,
	 * 10 and 20, each followed by the symbol from Util.formatToCurrencySymbol. The key request
	 * starts only from this success path.
	 */
	private void stripeRechargeSizesTask(String accessToken, String url) {
		RequestQueue queue = Volley.newRequestQueue(this);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET,
				url,
				null,
				response -> {
					Log.d(LOG_TAG, "RechargeSizesTask eseguito con successo " + response);

					RechargeSizesResponseDTO rechargeSizesResponseDTO = new RechargeSizesResponseDTO();
					try {
						rechargeSizesResponseDTO.setRecharges(PaymentActivitiesUtil.JSonArray2IntArray(response.getJSONArray("recharges")));
						rechargeSizesResponseDTO.setError(response.getInt("error"));
						rechargeSizesResponseDTO.setStatus(response.getString("status"));
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}

					PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeSizesResponseDTO);

					this.recharge_sizes = rechargeSizesResponseDTO.getRecharges();

					int first = recharge_sizes[0];
					int second = recharge_sizes[1];
					int third = recharge_sizes[2];

					this.firstAmountButton.setText(first + Util.formatToCurrencySymbol(currency));
					this.secondAmountButton.setText(second + Util.formatToCurrencySymbol(currency));
					this.thirdAmountButton.setText(third + Util.formatToCurrencySymbol(currency));

					publishableKeyTask(accessToken, currentWallet.getId());
				},
				error -> {
					// A reply with an HTTP status goes to
					// PaymentActivitiesUtil.preliminaryTaskStatusCode. A failure without a
					// response, such as a timeout, shows the exception dialog, whose button
					// finishes the activity.
					if (error.networkResponse != null) {
						Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + error.networkResponse.statusCode);
						PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, error.networkResponse.statusCode);
					}
					else {
						Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con eccezione: " + error.getMessage());
						Util.asyncTaskExecutedWithException(this, error, (dialog, which) -> {
							finish();
						});
					}
				}
		) {

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<>();
				params.put("Authorization", "Bearer " + accessToken);
				return params;
			}
		};

		jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				// Gives each attempt 40000 ms before Volley reports a timeout; the other requests
				// here use the same policy.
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
	 * Runs only after the sizes succeed. A body whose status is not OK goes to manageErrorCode
	 * with its error field; otherwise the pk field starts the Stripe, CustomerSession and
	 * PaymentSession setup.
	 */
	private void publishableKeyTask(String accessToken, int walletId) {

		RequestQueue queue = Volley.newRequestQueue(this);

		String url = String.format("https://backend.example/braintree/v1/stripe/public-key/%s", walletId);

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET,  // request type
				url, // url
				null, // json request
				response -> {
					Log.i(LOG_TAG, "PublishableKeyTask termina con successo (200)");
					try {
						if (!response.getString("status").equals("OK")) {
							manageErrorCode(response.getInt("error"));
							return;
						}
						executeCustomerSessionAndPaymentSessionFlow(response.getString("pk"));
					} catch (JSONException | NoSuchAlgorithmException | IOException | KeyManagementException e) {
						throw new RuntimeException(e);
					}
				},
				error -> {
					if (error.networkResponse != null) {
						Log.i(LOG_TAG, "PublishableKeyTask eseguito con http status code " + error.networkResponse.statusCode);
						PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, error.networkResponse.statusCode);
					}
					else {
						Log.e(LOG_TAG, "PublishableKeyTask fallisce con eccezione: " + error.getMessage());
						Util.asyncTaskExecutedWithException(this, error, (dialog, which) -> {
							finish();
						});
					}
				}
		) {
		  @Override
		  public Map<String, String> getHeaders() {
			  Map<String, String> params = new HashMap<>();
			  params.put("Authorization", "Bearer " + accessToken);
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
	 * Posts accountId, paymentMethodId, mobileUid and amount as a UTF-8 JSON body built with Gson.
	 * The request passes null as its JSON body, so getBody and getBodyContentType supply the
	 * payload.
	 */
	private void getStripeClientSecretTask(String accessToken, String mobileUid,
										   String paymentMethodId, int walletId, int amount) {

		RequestQueue queue = Volley.newRequestQueue(this);

		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("accountId", walletId);
		jsonObject.addProperty("paymentMethodId", paymentMethodId);
		jsonObject.addProperty("mobileUid", mobileUid);
		jsonObject.addProperty("amount", amount);
		final String requestBody = jsonObject.toString();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST,  // request type
				"https://backend.example/braintree/v1/stripe/payment", // url
				null, // json request
				response -> {
					Log.i(LOG_TAG, "getPaymentIntentSuccess()");
					try {
						if (!response.getString("status").equals("OK")) {
							manageErrorCode(response.getInt("error"));
							return;
						}
						// requiresAction picks the status stored locally and later reported:
						// requires_action while the card still needs authentication, succeeded
						// otherwise.
						String paymentStatus = response.getBoolean("requiresAction") ? "requires_action" : "succeeded";
						// The pending row records user, wallet, payment id, status, amount and the
						// current time. An insert failure is only logged, and the flow goes on.
						StripePendingTransaction pendingTransaction = new StripePendingTransaction(0, currentWallet.getUserId().intValue(), currentWallet.getId(), response.getString("paymentId"), paymentStatus, selectedAmount, new Date().getTime());
						try {
							dbManager.insertStripePendingTransaction(pendingTransaction);
						} catch(Exception e) {
							Log.e(StripeActivity.LOG_TAG, "Errore: " + e.getMessage());
						}

						// When an action is needed, confirmPayment opens Stripe's authentication
						// and the outcome returns through onActivityResult, so this listener
						// stops. If building or starting the confirmation throws, execution falls
						// through and reports the payment with requires_action.
						if (response.getBoolean("requiresAction")) {
							try {
								ConfirmPaymentIntentParams confirmPaymentIntentParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, response.getString("clientSecret"));
								stripe.confirmPayment(this, confirmPaymentIntentParams);
								return;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// With no action pending, the session is completed and the wallet update
						// is requested at once with the status chosen above.
						paymentSession.onCompleted();
						stripeUpdateWalletTask(response.getString("paymentId"), paymentStatus, accessToken, mobileUid, currentWallet.getId());
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				},
				error -> {
					if (error.networkResponse != null) {
						Log.i(LOG_TAG, "GetStripeClientSecretTask eseguito con http status code " + error.networkResponse.statusCode);
						PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, error.networkResponse.statusCode);
					}
					else {
						Log.e(LOG_TAG, "Errore: GetStripeClientSecretTask fallito con eccezione: " + error.getMessage());
						Util.asyncTaskExecutedWithException(this, error, (dialog, which) -> {
							finish();
						});
					}
				}
		) {
		  @Override
		  public Map<String, String> getHeaders() {
			  Map<String, String> params = new HashMap<>();
			  params.put("Authorization", "Bearer " + accessToken);
			  // Accept-Language carries the device language code, for example it for an Italian
			  // locale.
			  params.put("Accept-Language", Locale.getDefault().getLanguage() );
			  return params;
		  }

		  @Override
		  public String getBodyContentType() {
			  return "application/json; charset=utf-8";
		  }

		  @Override
		  public byte[] getBody() {
			  return requestBody.getBytes(StandardCharsets.UTF_8);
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
	 * Fetches the wallet's transactions from the succeeded endpoint and reconciles each one. A
	 * pending row is inserted with the response's status, the transaction amount and time 0, then
	 * stripeUpdateWalletTask reports it. Two transactions start two wallet updates, and each
	 * success opens its own dialog. An empty list is only logged, and failures just hide the
	 * progress dialog.
	 */
	private void getStripeRechargeStatusTask(String accessToken, int walletId) {

	RequestQueue queue = Volley.newRequestQueue(this);

	String url = String.format("https://backend.example/braintree/v1/stripe/transactions/succeeded/%s", walletId);
	JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
			Request.Method.GET,  // request type
			url, // url
			null, // json request
			response -> { // response
				Log.i(LOG_TAG, "GetStripeRechargeStatusTaskExecutedSuccessfully()");
				hideProgressDialog();

				List<StripeKoTransaction> stripeTransactions = null;

				try {
					JSONArray stripeTransactionsJson = response.getJSONArray("transactions");

					if (stripeTransactionsJson.length() == 0)
						stripeTransactions = new ArrayList<StripeKoTransaction>();
					else {
						stripeTransactions = new ArrayList<>();
						for (int i = 0; i < stripeTransactionsJson.length(); i++) {
							stripeTransactions.add(new StripeKoTransaction(0, stripeTransactionsJson.getJSONObject(i).getInt("accountId"), stripeTransactionsJson.getJSONObject(i).getString("paymentId"), stripeTransactionsJson.getJSONObject(i).getInt("amount"), stripeTransactionsJson.getJSONObject(i).getString("lastModified")));
						}
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}

				if (stripeTransactions != null && !stripeTransactions.isEmpty()) {
					for (StripeKoTransaction stripeTransaction : stripeTransactions) {
						String status;
						try {
							// status is the response's top-level field, so every transaction in
							// the list gets the same value.
							status = response.getString("status");
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
						StripePendingTransaction pendingTransaction = new StripePendingTransaction(0, currentWallet.getUserId().intValue(), currentWallet.getId(), stripeTransaction.getPaymentId(), status, stripeTransaction.getAmount(), 0);
						try {
							dbManager.insertStripePendingTransaction(pendingTransaction);
						} catch(Exception e) {
							Log.e(StripeActivity.LOG_TAG, "Errore: " + e.getMessage());
						}
						stripeUpdateWalletTask(stripeTransaction.getPaymentId(), status, accessToken, mobileUid, currentWallet.getId());
					}
				}
				else
					Log.e(LOG_TAG, "Errore: in GetStripeRechargeStatusTask response.getStripeTransactions() è null o vuoto");
			},
			error -> { // errorListener
				if (error.networkResponse != null) {
					Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con httpStatusCode: " + error.networkResponse.statusCode);
					hideProgressDialog();
				}
				else {
					Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con eccezione: " + error.getMessage());
					hideProgressDialog();
				}
			}
		) {
		  @Override
		  public Map<String, String> getHeaders() {
			  Map<String, String> params = new HashMap<>();
			  params.put("Authorization", "Bearer " + accessToken);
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
	 * Reports a payment id and status to the balance endpoint and applies the answer locally. The
	 * pending row for that id is deleted on OK and on every error except 103 and 108, which keep
	 * it. A non-OK answer then goes to manageErrorCode. On OK the wallet is refreshed, a recharge
	 * transaction is stored and the success dialog finishes the activity.
	 */
	private void stripeUpdateWalletTask(String paymentId, String paymentStatus, String accessToken,
										String mobileUid, int walletId) {
		RequestQueue queue = Volley.newRequestQueue(this);

		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("accountId", walletId);
		jsonObject.addProperty("paymentId", paymentId);
		jsonObject.addProperty("paymentStatus", paymentStatus);
		jsonObject.addProperty("mobileUid", mobileUid);
		final String requestBody = jsonObject.toString();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST,  // request type
				"https://backend.example/braintree/v1/stripe/balance", // url
				null, // json request
				response -> {
					Log.i(LOG_TAG, "stripeUpdateWalletExecutedSuccessfully()");
					StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO;
					// Only this object's payment id is read below, as the key for deleting the
					// pending row.
					StripePendingTransaction pendingTransaction =
							new StripePendingTransaction(0, 0, 0, paymentId, "", 0, 0);

					try {
						// Gson maps the whole JSON body; a mapping failure shows the exception
						// dialog, which finishes the activity, and nothing else runs.
						stripeUpdateWalletResponseDTO = new Gson().fromJson(String.valueOf(response), StripeUpdateWalletResponseDTO.class);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Errore: fallito mapping della response");
						Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> {
							finish();
						});
						return;
					}

					if (stripeUpdateWalletResponseDTO.getStatus().equals("OK")) // pending tx non necessaria
						try {
							dbManager.deleteStripePendingTransactionByPaymentId(pendingTransaction.getPaymentId(), currentWallet.getId());
						} catch (Exception e) {
							Log.e(LOG_TAG, "Errore: " + e.getMessage());
							// A failed delete after OK stops here, so the wallet is not refreshed
							// and no dialog appears.
							return;
						}
					else {
						int errorCode = stripeUpdateWalletResponseDTO.getError();
						if (errorCode != 103 && errorCode != 108) // errori non recuperabili
							try {
								dbManager.deleteStripePendingTransactionByPaymentId(pendingTransaction.getPaymentId(), currentWallet.getId());
							} catch (Exception e) {
								Log.e(LOG_TAG, "Errore: " + e.getMessage());
							}
					}

					if (!stripeUpdateWalletResponseDTO.getStatus().equals("OK")) {
						manageErrorCode(stripeUpdateWalletResponseDTO.getError());
						return;
					}

					// Refreshes the wallet by its account number with both device packets, the new
					// balance and the maximum charge from the answer.
					dbManager.refreshWallet(stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
							stripeUpdateWalletResponseDTO.getDevicePacketV1(),
							stripeUpdateWalletResponseDTO.getDevicePacketV2(),
							stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(),
							stripeUpdateWalletResponseDTO.getMaxCharge());

					Date rechargeDate = new Date();
					long decimalPlaces = currentWallet.getDecimalPlaces();
					double minorUnitsPerUnit = Math.pow(10, decimalPlaces);
					// Converts whole units to the wallet's minor units. With 2 decimal places and
					// a selected amount of 10, minorUnitsPerUnit is 100 and longSelectedAmount is 1000.
					long longSelectedAmount = (long) (selectedAmount * minorUnitsPerUnit);

					// Builds the recharge record with id -1, the recharge type from
					// SelfBlueTransactionType, the current time, the wallet's merchant and
					// location, the converted amount, the new balance and device packet V2.
					Transazione transazione = new Transazione(
							-1,
							stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
							SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
							0,
							rechargeDate.getTime(),
							currentWallet.getMerchantId(),
							0,
							longSelectedAmount, 0,
							currentWallet.getLocationCode(),
							0,
							stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(),
							"",
							stripeUpdateWalletResponseDTO.getDevicePacketV2(),
							0);

					try {
						// The success dialog appears only if this insert works; a failure is
						// logged and the method returns without it.
						dbManager.insertTempTransaction(transazione);
					} catch (Exception e) {
						Log.e(StripeActivity.LOG_TAG, "Errore: " + e.getMessage());
						return;
					}

					showAlertAndFinishActivity(getString(R.string.walletRechargeDone));
				},
				error -> { // errorListener
					if (error.networkResponse != null) {
						Log.i(LOG_TAG, "StripeUpdateWalletTask eseguito con http status code " + error.networkResponse.statusCode);
						PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, error.networkResponse.statusCode);
					}
					else {
						Log.e(LOG_TAG, "Errore: StripeUpdateWalletTask fallito con eccezione: " + error.getMessage());
						Util.asyncTaskExecutedWithException(this, error, (dialog, which) -> {
							finish();
						});
					}
				}
		) {
		  @Override
		  public String getBodyContentType() {
			  return "application/json; charset=utf-8";
		  }

		  @Override
		  public byte[] getBody() {
			  return requestBody.getBytes(StandardCharsets.UTF_8);
		  }

		  @Override
		  public Map<String, String> getHeaders() {
			  Map<String, String> params = new HashMap<>();
			  params.put("Authorization", "Bearer " + accessToken);
			  params.put("Accept-Language", Locale.getDefault().getLanguage() );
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
	 * Callback from StripeUtilCallback; it restarts the chain from the recharge sizes, which leads
	 * to a new key request and new CustomerSession and PaymentSession objects.
	 */
	public void syncComplete() {
		getRechargeSizes();
	}
}
