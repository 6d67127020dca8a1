/*
 * Signs the user in against an OAuth authorization server and loads the user's wallet data before
 * opening the next screen. A click on the access button checks connectivity, fetches the authorize
 * page to read its CSRF value, posts the credentials as multipart form data, and takes the access
 * token and user name from the Location header of the 302 reply. With the token stored, it fetches
 * the profile and wallets into shared preferences and the database. It then sends any pending
 * backup transactions through SendTransactionsManager and registers a Firebase messaging token.
 * The success chain ends in loginCompleted, which routes to the password-change or main screen,
 * while many failures reset local data and call login again.
 */
package it.garnotix.myapplication.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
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
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.forgotten_password.ChangePasswordActivity;
import it.garnotix.myapplication.forgotten_password.PasswordRecoveryActivity;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.transactions.SendBackupTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.transactions.TransactionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Besides the login screen, the activity is the responder that SendTransactionsManager calls back
 * with backup, Stripe and Satispay results, and the callback target for the merchant email lookup
 * used when the account is active on another device.
 */
public class EnterActivity extends ActivityWithDialogs implements SendTransactionsManagerResponder,
		GetMerchantEmailCallback {
	private static final String LOG_TAG = "EnterActivity";
	/**
	 * Shared database access, used to store wallets and temporary transactions and to wipe or
	 * reset local data when a login step fails.
	 */
	private DBManager dbManager;
	/**
	 * The "myPreferences" store holds the access token, the profile fields and the password flags
	 * read back by the Util and NfcUtils helpers.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * One editor is reused by every step, so a put or remove made in one method is written only by
	 * the next apply on this same editor, possibly from another method.
	 */
	private SharedPreferences.Editor sharedPreferencesEditor;
	/**
	 * Filled from the user info reply and read by loginCompleted; they stay false when
	 * loginCompleted runs without a user info call, which routes to MainActivity.
	 */
	private boolean isPwdSystemGenerated;
	private boolean isForceResetPassword;
	private TextInputEditText emailEditTxt;
	private TextInputEditText passwordEditTxt;
	/**
	 * Checked before the first network call in login and before backup transactions are sent, so
	 * an offline device gets a toast instead of a request that would fail.
	 */
	private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
	/**
	 * Non-null while a backup send is in progress; sendBackupTransactions creates a manager only
	 * when this is null, and onTaskFailedWithHttpStatusCode clears it so a later call can start
	 * over.
	 */
	private SendTransactionsManager sendTransactionsManager = null;
	/**
	 * Bound to the main looper so manager creation and Firebase failure toasts run on the UI
	 * thread, even when the callback arrives on another thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private ProgressBar progressBar;
	/**
	 * HTML of the authorize page, written by callToGetCsrfToken just before it calls
	 * userLoginTask, which parses the CSRF value out of it.
	 */
	private String htmlValue;
	/**
	 * Captured from the text fields on each click; sent in the login form, and the username is
	 * reused to build the reset-token URL.
	 */
	private String username;
	private String password;
	/**
	 * Multipart bodies separate their lines with CRLF, so the builder uses this constant instead
	 * of a bare newline.
	 */
	private static final String LINE_FEED = "\r\n";
	/**
	 * Initialized asynchronously in onCreate; speakResetPassword may run before the engine is
	 * ready, which is why loginCompleted wraps that call in a try block.
	 */
	private TextToSpeech textToSpeech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter);
		dbManager = DBManager.getInstance(this);

		// Private to the app; the Util helpers read from and write to the same "myPreferences"
		// store through the instance passed to them.
		sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
		sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.apply();
		progressBar = findViewById(R.id.activity_enter_progress_bar);
		internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

		AppCompatTextView forgottenPasswordTextView = findViewById(R.id.activity_enter_password_forgotten);
		AppCompatButton enterButton = findViewById(R.id.activity_enter_btn_access);

		emailEditTxt = findViewById(R.id.activity_enter_email_edit_txt);
		passwordEditTxt = findViewById(R.id.activity_enter_psw_edit_txt);

		passwordEditTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Installing a process-wide CookieManager that accepts every cookie lets
		// HttpURLConnection, which Volley uses, send the session cookie set by the authorize page
		// back with the login POST that carries its CSRF value.
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);


		// This installs a click listener on the access button, but a view holds one click
		// listener, so the listener set further down in onCreate replaces it.
		hideProgressBarAndEnableLoginButtons();

		// The callback runs once the engine has started; on success the engine speaks in the
		// device's default language.
		textToSpeech = new TextToSpeech(this, status -> {
			if (status != TextToSpeech.ERROR) {
				textToSpeech.setLanguage(Locale.getDefault());
			}
		});

		forgottenPasswordTextView.setOnClickListener(v -> {
			Intent intent = new Intent(this, PasswordRecoveryActivity.class);
			startActivity(intent);
		});

		// Shows the progress bar first, then either reports the missing field or starts the login
		// chain.
		enterButton.setOnClickListener(v -> {
			progressBar.setVisibility(View.VISIBLE);

			// Both text fields can return null from getText, so each value is read only when
			// present.
			if (emailEditTxt.getText() != null) {
				username = emailEditTxt.getText().toString();
			}
			if (passwordEditTxt.getText() != null) {
				password = passwordEditTxt.getText().toString();
			}

			// The login only proceeds when both the username and the password are non-empty; an
			// empty value in either field shows the prompt dialog instead.
			if ((TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) || TextUtils.isEmpty(username)
					|| TextUtils.isEmpty(password)) {
				showAlertDialog(getString(R.string.enter_user_password_to_login), getString(android.R.string.ok),
						null);
			} else {
				login();
			}
		});
	}

	/**
	 * Makes the button use the stored access token: an empty token starts a full login, while an
	 * existing token skips straight to loginCompleted.
	 */
	private void hideProgressBarAndEnableLoginButtons() {
		findViewById(R.id.activity_enter_btn_access).setOnClickListener(v -> {
			String accessToken = Util.getStoredAccessToken(sharedPreferences);
			if (TextUtils.isEmpty(accessToken)) {
				Log.d(LOG_TAG, "Access Token = " + accessToken);
				login();
			} else {
				loginCompleted();
			}
		});
	}

	private void showProgressBarAndLogin() {
		progressBar.setVisibility(View.VISIBLE);
		String accessToken = Util.getStoredAccessToken(sharedPreferences);
		if (TextUtils.isEmpty(accessToken)) {
			login();
		} else {
			loginCompleted();
		}
	}

	private void showProgressBarAndDisableLoginButtons() {
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.activity_enter_btn_access).setOnClickListener(null);
	}

	/**
	 * First network step: loads the authorize page whose HTML carries the CSRF value that the
	 * login form must send back.
	 */
	private void callToGetCsrfToken() {
		// Only staged in the shared editor; the stale token goes away at the next apply, and
		// extractAndStoreAccessToken puts the new token on the same editor before applying it.
		sharedPreferencesEditor.remove("access_token");
		// Each request gets its own queue, which is stopped by the finished listener once that
		// single request completes, so no queue stays alive after the call.
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		String url = "https://wallet.host.example/uaa/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=appservercallback://walletapp&scope=UAPP&response_type=token";
		StringRequest getStringRequest = new StringRequest(Request.Method.GET, url,
				response -> {
					Log.d(LOG_TAG, "GetCsrfTokenTask avvenuto con successo: " + response);
					// Stored before the next step so userLoginTask, which takes no arguments, can
					// read the page.
					htmlValue = response;
					userLoginTask();
				},
				e -> {
					String exceptionMessage = e.getMessage();
					Log.e(LOG_TAG, "GetCsrfTokenTask avvenuto con httpStatusCode: " + exceptionMessage);
					// The typed credentials are wiped on every failure path so a retry starts from
					// empty fields.
					if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
						emailEditTxt.getText().clear();
						passwordEditTxt.getText().clear();
					}
					progressBar.setVisibility(View.INVISIBLE);
					hideProgressDialog();
					// 400, 401, 403 and 500 all show the same server error toast; any other code
					// shows the unexpected error toast and is logged.
					if (e.networkResponse != null) {
						switch (e.networkResponse.statusCode) {
							case 400 -> {
								ToastManager.showCustomToast(getString(R.string.internalServerError), EnterActivity.this);
							}
							case 401 -> {
								ToastManager.showCustomToast(getString(R.string.internalServerError), EnterActivity.this);
							}
							case 403 -> {
								ToastManager.showCustomToast(getString(R.string.internalServerError), EnterActivity.this);
							}
							case 500 -> {
								ToastManager.showCustomToast(getString(R.string.internalServerError), EnterActivity.this);
							}
							default -> {
								ToastManager.showCustomToast(getString(R.string.unexpected_error), EnterActivity.this);
								Log.e(LOG_TAG, "Errore: GetCsrfTokenTask ritorna http status code IMPREVISTO "
										+ e.networkResponse.statusCode);
							}
						}
					} else {
						// No HTTP response means the request never got a reply; a
						// NoConnectionError gets the connection message, anything else the generic
						// one.
						String message = e instanceof NoConnectionError ? getString(R.string.utils_error_connection_server) :
								getString(R.string.unexpected_error);
						showAlertDialog(message, getString(android.R.string.ok),
								null);
					}
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String strUtf8 = new String(response.data);
				return Response.success(strUtf8, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		// 40 s timeout, no retries
		RetryPolicy retryPolicy = new RetryPolicy() {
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
		};
		getStringRequest.setRetryPolicy(retryPolicy);
		queue.add(getStringRequest);
	}

	/**
	 * Second network step: sends the credentials with the CSRF value as multipart form data. Only
	 * a 302 reply leads on to the token; a 2xx reply goes to callUserNotFoundTask to explain the
	 * failure.
	 */
	public void userLoginTask() {
		Element el = Jsoup.parse(htmlValue);
		// Requires the authorize page to contain an element with id csrf_token; its value
		// attribute is echoed back as the _csrf field.
		String csrf = el.getElementById("csrf_token").attr("value");
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		String url = "https://wallet.host.example/uaa/login";
		// A random UUID is used as the multipart boundary, so it is very unlikely to appear inside
		// any field value; the same boundary goes into both the body and the Content-Type header.
		String boundary = UUID.randomUUID().toString();

		// Form fields of the login POST; the sender value marks the request as coming from the
		// mobile app.
		HashMap<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("password", password);
		params.put("_csrf", csrf);
		params.put("client_id","YOUR_CLIENT_ID");
		params.put("sender", "mobile");

		String requestBody = buildRequestBody(boundary, params);

		StringRequest postStringRequest = new StringRequest(Request.Method.POST, url,
				response -> {
					Log.d(LOG_TAG, "UserLoginTaskSucceeded avvenuto con " + response);
					if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
						emailEditTxt.getText().clear();
						passwordEditTxt.getText().clear();
					}
					// A 2xx reply here carries no Location header to take a token from, so the
					// activity asks the reset-token endpoint about the username to pick an
					// explanatory message.
					callUserNotFoundTask();
				},
				error -> {
					// Volley delivers every non-2xx status here; only the 302 case continues the
					// login, the others end it.
					if (error.networkResponse != null) {
						Log.d(LOG_TAG, "Errore: UserLoginTask fallito con httpStatusCode " +
								error.networkResponse.statusCode);
						switch (error.networkResponse.statusCode) {
							case 401, 400, 500 -> {
								ToastManager.showCustomToast(getString(R.string.internalServerError), EnterActivity.this);
								if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
									emailEditTxt.getText().clear();
									passwordEditTxt.getText().clear();
								}
								progressBar.setVisibility(View.INVISIBLE);
							}
							// Redirect carrying the access token in its Location header
							case 302 -> {
								// Volley reports any status outside 2xx as an error, so the token
								// redirect arrives in this listener. Every Location header, in
								// any letter case, is passed on. Hiding
								// the progress bar is left to extractAndStoreAccessToken.
								if (error.networkResponse.allHeaders != null) {
									List<Header> headers = error.networkResponse.allHeaders;
									for (int i = 0; i < headers.size(); i++) {
										if (error.networkResponse.allHeaders.get(i).getName().equalsIgnoreCase("Location")) {
											extractAndStoreAccessToken(error.networkResponse.allHeaders.get(i).getValue());
										}
									}
								}
							}
							default -> {
								ToastManager.showCustomToast(getString(R.string.unexpected_error), EnterActivity.this);
								Log.e(LOG_TAG, "Errore: UserLoginTask ritorna http status code IMPREVISTO "
										+ error.networkResponse.statusCode);
								if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
									emailEditTxt.getText().clear();
									passwordEditTxt.getText().clear();
								}
								progressBar.setVisibility(View.INVISIBLE);
							}
						}
					} else {
						// No response at all: the fields are cleared and the shared Util error
						// handler is given the error.
						Log.e(LOG_TAG, "Errore: UserLoginTask lancia eccezione " + error.getMessage());
						if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
							emailEditTxt.getText().clear();
							passwordEditTxt.getText().clear();
						}
						progressBar.setVisibility(View.INVISIBLE);
						Util.asyncTaskExecutedWithException(this, error, null);
					}
				}
		) {

			@Override
			public byte[] getBody() {
				return requestBody.getBytes(StandardCharsets.UTF_8);
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<>();
				params.put("Content-Type", "multipart/form-data; boundary=" + boundary);
				params.put("Accept", "*/*");
				params.put("Connection", "keep-alive");

				return params;
			}

		};
		// 40 s timeout, no retries
		RetryPolicy retryPolicy = new RetryPolicy() {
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
		};
		postStringRequest.setRetryPolicy(retryPolicy);
		queue.add(postStringRequest);
	}

	/**
	 * Builds one part per field, then the closing boundary. For boundary b and a single field
	 * username=bob the result is "--b", CRLF, the Content-Disposition line naming username, CRLF,
	 * "Content-Type: text/plain;", CRLF, CRLF, "bob", CRLF, then CRLF, "--b--", CRLF.
	 */
	private String buildRequestBody(String boundary, HashMap<String, String> params) {
		StringBuilder requestBody = new StringBuilder();

		// Parts follow HashMap iteration order, which is not fixed; multipart fields are matched
		// by name, not position.
		for (String key : params.keySet()) {
			requestBody.append("--").append(boundary).append(LINE_FEED);
			requestBody.append("Content-Disposition: form-data; name=\"").append(key).append("\"").
					append(LINE_FEED);
			requestBody.append("Content-Type: text/plain;").append(LINE_FEED).append(LINE_FEED);
			requestBody.append(params.get(key)).append(LINE_FEED);
		}
		// The closing delimiter is the boundary with a trailing "--"; without it the server cannot
		// tell that the last part has ended.
		requestBody.append(LINE_FEED).append("--").append(boundary).
				append("--").append(LINE_FEED);

		return requestBody.toString();
	}

	/**
	 * Runs after a login POST that returned 2xx: reads message and error from the reset-token
	 * reply for this username and turns the known KO errors into dialogs.
	 */
	private void callUserNotFoundTask() {
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		// The URL is built from the username typed in the last attempt, so this call must follow a
		// click that filled it.
		String url = BuildUrlUtil.buildResetTokenUrl(username, this);
		JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				response -> {
					Log.d(LOG_TAG, "ResetUserTokenTask avvenuto con successo " + response);
					progressBar.setVisibility(View.INVISIBLE);
					try {
						// USER_NOT_FOUND, USER_ALREADY_CONFIRMED, USER_NOT_ENABLED and
						// USER_NOT_CONFIRMED map to their own dialogs, with an already confirmed
						// user shown the wrong password message; any other reply only hides the
						// progress bar.
						if(response.getString("message").equals("KO") && response.getString("error").equals("USER_NOT_FOUND")) {
							showAlertDialog(getString(R.string.user_not_existing), getString(android.R.string.ok),
									null);
						} else if(response.getString("message").equals("KO") && response.getString("error").equals("USER_ALREADY_CONFIRMED")) {
							showAlertDialog(getString(R.string.wrong_password), getString(android.R.string.ok),
									null);
						}else if(response.getString("message").equals("KO") && response.getString("error").equals("USER_NOT_ENABLED")) {
							showAlertDialog(getString(R.string.error_user_disabled), getString(android.R.string.ok),
									null);
						}else if(response.getString("message").equals("KO") && response.getString("error").equals("USER_NOT_CONFIRMED")) {
							showAlertDialog(getString(R.string.user_not_confirmed_in_registration), getString(android.R.string.ok),
									null);
						}
					} catch (JSONException jsonException) {
						// A reply without the message or error key raises JSONException, which is
						// rethrown unchecked on the main thread instead of being shown to the
						// user.
						throw new RuntimeException(jsonException);
					}
				},
				e -> {
					Log.e(LOG_TAG, "ResetUserTokenTask fallito con errore " + e);
					progressBar.setVisibility(View.INVISIBLE);
					showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok),
							null);
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				// The server gets the device language code, such as "it" or "en", so its reply can
				// be localized.
				headers.put("Accept-Language", Locale.getDefault().getLanguage());
				return headers;
			}
		};
		// 40 s timeout, no retries
		RetryPolicy retryPolicy = new RetryPolicy() {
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
		};
		getRequest.setRetryPolicy(retryPolicy);
		queue.add(getRequest);

	}

	/**
	 * Third network step, run once a token is stored: posts device and app details, then saves the
	 * profile and wallets and moves on to backup transactions or Firebase registration.
	 */
	private void userInfoWithWalletTask() {
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		JsonObject parmsJSONObject = new JsonObject();
		// Read once when the request is built; the headers and the 409 branch use this captured
		// value even if the stored token changes meanwhile.
		String accessToken = Util.getStoredAccessToken(sharedPreferences);
		parmsJSONObject.add("mobileDetails", Util.createMobileDetailsObjectNode(sharedPreferences));
		parmsJSONObject.add("appDetails", Util.createAppDetailsObjectNode(sharedPreferences));
		parmsJSONObject.addProperty("source", "speak");
		String requestBody = parmsJSONObject.toString();
		// Passing a null JSON body and overriding getBody sends the JsonObject built above, which
		// is a Gson object rather than the org.json type the constructor expects.
		JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST,
				"https://wallet.host.example/wallet/v8/userInfoWithWallets", null,
				response -> {
					Log.d(LOG_TAG, "UserInfoTask avvenuto con successo: " + response);
					// The same reply is also mapped to a DTO, which is handed to NfcUtils after
					// the wallets are saved.
					UserInfoWithWalletResponseDTO userInfoWithWalletResponseDTO = new Gson().fromJson(String.valueOf(response), UserInfoWithWalletResponseDTO.class);
					try {
						// Logs the userInfo entry once for each top-level key of the reply; with
						// three keys it is printed three times.
						for (int i = 0; i < response.length(); i++) {
							Log.d(LOG_TAG, response.getString("userInfo"));
						}
						JSONObject userInfo = response.getJSONObject("userInfo").getJSONObject("userProfile");
						Long userId = userInfo.getLong("userId");
						Log.i(LOG_TAG, "UserInfoSucceeded. UserId: " + userId);
						// Profile fields are staged and written together by the apply below; a
						// missing key throws before that apply runs.
						sharedPreferencesEditor.putLong("id", userInfo.getLong("userId"));
						sharedPreferencesEditor.putString("userName", userInfo.getString("userName"));
						sharedPreferencesEditor.putString("email", userInfo.getString("email"));
						sharedPreferencesEditor.putString("firstName", userInfo.getString("firstName"));
						sharedPreferencesEditor.putString("lastName", userInfo.getString("lastName"));
						sharedPreferencesEditor.putString("user_gender", userInfo.getString("gender"));
						sharedPreferencesEditor.putBoolean("PASSWORD_SYSTEM_GENERATED", userInfo.getBoolean("isPwdSystemGenerated"));
						sharedPreferencesEditor.putBoolean("FORCE_RESET_PASSWORD", userInfo.getBoolean("forceResetPassword"));
						sharedPreferencesEditor.apply();

						// Each wallet entry becomes one Wallet row combining account, balance,
						// device packets and merchant settings; the user id read above links every
						// wallet to this user.
						JSONArray walletListArray = response.getJSONArray("wallets");
						for (int i = 0; i < walletListArray.length(); i++) {
							Wallet wallet = new Wallet(walletListArray.getJSONObject(i).getInt("accountId"),
									walletListArray.getJSONObject(i).
											getJSONObject("merchantInfo").getString("companyName"),
									walletListArray.getJSONObject(i).getInt("balance"),
									walletListArray.getJSONObject(i).getLong("merchantId"),
									walletListArray.getJSONObject(i).getLong("locationCode"),
									walletListArray.getJSONObject(i).getString("createdAt"),
									walletListArray.getJSONObject(i).getString("devicePacketV1"),
									walletListArray.getJSONObject(i).getString("devicePacketV2"),
									walletListArray.getJSONObject(i).getJSONObject("merchantInfo").getString("currency"),
									walletListArray.getJSONObject(i).getJSONObject("merchantInfo").getLong("decimalPlaces"),
									walletListArray.getJSONObject(i).getJSONObject("merchantInfo").getString("country"),
									userId,
									walletListArray.getJSONObject(i).getJSONObject("merchantInfo").getInt("scaleFactor"), 0,
									0, 0, 0, 0, 0, 0, 0, walletListArray.getJSONObject(i).
									getJSONObject("merchantInfo").getInt("maxCharge"));
							dbManager.insertWallet(wallet);
							Log.i(LOG_TAG, "Inserito nel DB wallet con merchant id: "+
									walletListArray.getJSONObject(i).getLong("merchantId")+" e location code: "+
									walletListArray.getJSONObject(i).getLong("locationCode"));
							// Read after insertWallet and used as the key for the promotion expiry
							// stored in preferences.
							int insertedWalletId = wallet.getId();

							// A JSON null read through getString comes back as the text "null", so
							// that text marks a wallet with no promotion and clears its stored
							// expiry.
							if (walletListArray.getJSONObject(i).getString("endPromotion").equals("null")) {
								Util.storeSocialDrinksExpirationTime(sharedPreferencesEditor,insertedWalletId,null);
							} else {
								Long endPromotionTimestampInSeconds = walletListArray.getJSONObject(i).getLong("endPromotion");
								// The server sends seconds while preferences store milliseconds:
								// 1500 s becomes 1500000 ms.
								Long endPromotionTimestampInMillis = endPromotionTimestampInSeconds * 1000L;
								Util.storeSocialDrinksExpirationTime(sharedPreferencesEditor,insertedWalletId,endPromotionTimestampInMillis);
								String companyName = walletListArray.getJSONObject(i).getJSONObject("merchantInfo").
										getString("companyName");
								String devicePacketV2 = walletListArray.getJSONObject(i).getString("devicePacketV2");
								// The builder may return null, so the free drinks toast is shown
								// only when a parser exists and reports the promotion.
								AccessPacketParser accessPacketParser = (new AccessPacketParserBuilder(devicePacketV2)).build();
								if (accessPacketParser != null && accessPacketParser.hasFreeDrinksPromotion()) {
									ToastManager.showCustomToast(getString(R.string.free_drinks_on_sync, companyName,
											String.valueOf(accessPacketParser.getPromotionCounter())), EnterActivity.this);
								}
							}
						}
						// Kept in fields for loginCompleted, which decides between the
						// password-change screen and the main screen.
						isPwdSystemGenerated = userInfo.getBoolean("isPwdSystemGenerated");
						isForceResetPassword = userInfo.getBoolean("forceResetPassword");

						NfcUtils.initNfcCredentials(sharedPreferences, userInfoWithWalletResponseDTO);

						// Pending backup transactions are sent first; Firebase registration then
						// runs from onTaskQueueTerminated instead of here.
						if(dbManager.isThereAPendingBackupTransaction()) {
							sendBackupTransactions();
						} else {
							getFirebaseToken();
						}
					} catch (JSONException jsonException) {
						// Missing or mistyped keys end the login with an unchecked exception
						// instead of an error message.
						throw new RuntimeException(jsonException);
					}
					hideProgressDialog();
				},
				error -> {
					Log.e(LOG_TAG, "userInfoFailedWithException:" + error.getMessage());
					if (error.networkResponse != null) {
						switch (error.networkResponse.statusCode) {
							// The token was rejected: data is reset with the 400 variant and the
							// whole login chain is started again.
							case 400, 401 -> {
								Log.e(LOG_TAG, "UserInfoTask avvenuto con httpStatusCode: " +
										error.networkResponse.statusCode);
								Util.resetApplicationDataFor400(EnterActivity.this, dbManager);
								login();
								ToastManager.showCustomToast(getString(R.string.mustLogin), EnterActivity.this);
							}
							// The account is active elsewhere: local data is wiped and the user is
							// pointed to the merchant by email, with the address either fetched
							// from the server or taken from resources.
							case 409 -> {
								Log.e(LOG_TAG, "UserInfoTask avvenuto con httpStatusCode: " +
										error.networkResponse.statusCode);
								Util.resetApplicationData(EnterActivity.this, dbManager);
								// When the resource flag requires it, the merchant email is
								// fetched with the captured token; with no token nothing is
								// fetched.
								if (getResources().getBoolean(R.bool.runtime_merchant_email_required)) {
									if (accessToken != null) {
										getMerchantEmailTask(accessToken);
									}
								} else {
									login();
									recoverAccount(getString(R.string.default_merchant_email));
									if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
										emailEditTxt.getText().clear();
										passwordEditTxt.getText().clear();
									}
									progressBar.setVisibility(View.INVISIBLE);
								}
							}
							// A server error or any other status also wipes local data and
							// restarts login, with a different toast.
							case 500 -> {
								Log.e(LOG_TAG, "UserInfoTask avvenuto con httpStatusCode: " +
										error.networkResponse.statusCode);
								Util.resetApplicationData(EnterActivity.this, dbManager);
								login();
								ToastManager.showCustomToast(R.string.internalServerError, EnterActivity.this);
							}
							default -> {
								Log.e(LOG_TAG, "UserInfoTask avvenuto con httpStatusCode: " +
										error.networkResponse.statusCode);
								Util.resetApplicationData(EnterActivity.this, dbManager);
								login();
								ToastManager.showCustomToast(R.string.login_failed, EnterActivity.this);
							}
						}
					} else {
						// No reply at all: data is reset and login restarts; NoConnectionError
						// gets the connection message.
						Util.resetApplicationData(EnterActivity.this, dbManager);
						login();
						if (error instanceof NoConnectionError) {
							ToastManager.showCustomToast(R.string.utils_error_connection_server, EnterActivity.this);
						} else {
							ToastManager.showCustomToast(R.string.login_failed, EnterActivity.this);
						}
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
		) {

			@Override
			public byte[] getBody() {
				return requestBody.getBytes(StandardCharsets.UTF_8);
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<>();
				// The bearer token is the one captured when the request was built.
				params.put("Authorization", "Bearer " + accessToken);
				params.put("Accept-Language", Locale.getDefault().getLanguage());
				return params;
			}
			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		// 40 s timeout, no retries
		RetryPolicy retryPolicy = new RetryPolicy() {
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
		};
		getRequest.setRetryPolicy(retryPolicy);
		queue.add(getRequest);
	}


	/**
	 * Applies a confirmed Satispay recharge: refreshes the wallet with the new device packets and
	 * balance, records a temporary recharge transaction, and drops the pending payment record.
	 */
	private void satispayGetNewPacketTaskSuccessful(String devicePacketV1, String devicePacketV2, WalletInfo walletInfo,
													SatispayGetNewPacketTaskParameters parameters) {
		int accountNumber = walletInfo.getAccountNumber();
		int balance = walletInfo.getBalance();

		long merchantId = walletInfo.getMerchantId();
		long locationCode = walletInfo.getLocationCode();

		dbManager.refreshWallet(accountNumber, devicePacketV1, devicePacketV2, balance,
				0);

		Date rightNow = new Date();
		Transazione rechargeSatispayTransaction = new Transazione(-1, accountNumber,
				SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
				0, rightNow.getTime(), merchantId, 0, parameters.getAmount(),
				0, locationCode, 0, balance, "", devicePacketV2, 0);
		// The transaction amount comes from the task parameters, while the balance and packets
		// come from the server's wallet info.
		dbManager.insertTempTransaction(rechargeSatispayTransaction);
		// The pending record is deleted only after the wallet and transaction are written, so a
		// failure before this point leaves it in place.
		dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
				walletInfo.getAccountNumber());

		showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok),
				null);
	}

	private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode,
																SatispayGetNewPacketTaskParameters parameters) {
		// Codes 113, 116, 112, 117 and any unknown code delete the pending payment record; 115 and
		// 103 leave it stored; 108 hands off to the Util 409 handler, which is passed the activity
		// and the database.
		switch (errorCode) {
			case 113 -> {
				Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
				dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
						parameters.getWalletId());
				showAlertDialog(getString(R.string.satispay_recharge_id_not_found),
						getString(android.R.string.ok),
						null);
			}
			case 116 -> {
				Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
				dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
						parameters.getWalletId());
				showAlertDialog(getString(R.string.firebase_recharge_used),
						getString(android.R.string.ok),
						null);
			}
			case 112 -> {
				Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
				dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
						parameters.getWalletId());
				showAlertDialog(getString(R.string.satispay_payment_error),
						getString(android.R.string.ok),
						null);
			}
			case 117 -> {
				Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
				dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
						parameters.getWalletId());
				showAlertDialog(getString(R.string.satispay_canceled),
						getString(android.R.string.ok),
						null);
			}
			case 115 -> {
				Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
				showAlertDialog(getString(R.string.satispay_payment_error),
						getString(android.R.string.ok),
						null);
			}
			case 103 -> {
				Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
				showAlertDialog(getString(R.string.recharge_exceeds_limit),
						getString(android.R.string.ok),
						null);
			}
			case 108 -> {
				Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
				Util.showAlertFor409DeleteDataAndExit(this, dbManager);
			}
			default -> {
				Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
				dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
						parameters.getWalletId());
				showAlertDialog(getString(R.string.satispay_payment_error),
						getString(android.R.string.ok),
						null);
			}
		}
	}


	/**
	 * OK handler of the forced reset dialog: opens the password-change screen and closes this one
	 * so back does not return to login.
	 */
	private class PositiveResetListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(EnterActivity.this, ChangePasswordActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Entry point of the login chain; offline, it hides the progress bar, clears the fields and
	 * shows a toast without making a request.
	 */
	private void login() {
		if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
			callToGetCsrfToken();
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
				emailEditTxt.getText().clear();
				passwordEditTxt.getText().clear();
			}
			ToastManager.showCustomToast(R.string.no_networks_available, this);
		}
	}

	/**
	 * Parses the 302 Location value and chooses by stored user: none stored resets data then
	 * fetches user info, another user shows a mismatch dialog whose OK retries login, and the same
	 * user resets with the 400 variant then fetches user info.
	 */
	private void extractAndStoreAccessToken(String location) {
		// Each end marker is searched from the start of the string, so the values are taken
		// correctly only when token_type follows access_token and userRole follows userName.
		int accessTokenStartIndex = location.indexOf("access_token=");
		int accessTokenEndIndex = location.indexOf("&token_type");
		int userNameStartIndex = location.indexOf("userName=");
		int userNameEndIndex = location.indexOf("&userRole");
		// Each index must be above 0 and each end after its start; a missing marker gives -1 and
		// fails the check, ending in the login failed toast.
		if (accessTokenStartIndex > 0 && accessTokenEndIndex > accessTokenStartIndex &&
				userNameStartIndex > 0 && userNameEndIndex > userNameStartIndex) {
			// 13 and 9 are the lengths of "access_token=" and "userName="; for
			// "...#access_token=abc&token_type=bearer&userName=bob&userRole=u" the token is "abc"
			// and the user name "bob".
			String accessToken = location.substring(accessTokenStartIndex + 13, accessTokenEndIndex);
			String userName = location.substring(userNameStartIndex + 9, userNameEndIndex);
			// An empty stored user name means no user has signed in on this device yet.
			String existingUserName = sharedPreferences.getString("userName", null);
			if (TextUtils.isEmpty(existingUserName)) {
				Util.resetApplicationData(EnterActivity.this, dbManager);
				sharedPreferencesEditor.putString("access_token", accessToken);
				sharedPreferencesEditor.apply();
				userInfoWithWalletTask();
			} else if (!existingUserName.equals(userName)) {
				progressBar.setVisibility(View.INVISIBLE);
				showAlertDialog(getString(R.string.login_user_mismatch_error, existingUserName),
						getString(android.R.string.ok), (dialog, which) -> login());
			} else {
				// The token is applied before userInfoWithWalletTask runs, since that method reads
				// it back from preferences.
				Util.resetApplicationDataFor400(this, dbManager);
				sharedPreferencesEditor.putString("access_token", accessToken);
				sharedPreferencesEditor.apply();
				userInfoWithWalletTask();
				progressBar.setVisibility(View.INVISIBLE);
				if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
					emailEditTxt.getText().clear();
					passwordEditTxt.getText().clear();
				}
			}
		} else {
			ToastManager.showCustomToast(R.string.login_failed, EnterActivity.this);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends locally kept backup transactions through a SendTransactionsManager; its callbacks on
	 * this activity continue the login or reset it.
	 */
	private void sendBackupTransactions() {
		Log.i(LOG_TAG, "sendBackupTransactions");
		SendTransactionsTaskFields sendTransactionsTaskFields = new SendBackupTransactionsTaskFields();
		// A second call while a manager exists does nothing, so two sends of the same backup never
		// run at once from this activity.
		if (sendTransactionsManager == null) {
			if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
				// The manager is created and started on the main looper; the field is set inside
				// the posted task.
				uiHandler.post(() -> {
					sendTransactionsManager = new SendTransactionsManager(this, dbManager,
							sendTransactionsTaskFields);
					sendTransactionsManager.executeNextTask();
				});
			} else {
				// Offline, the backup cannot be sent, so data is reset and login starts again.
				ToastManager.showCustomToast(R.string.no_networks_available, this);
				Util.resetApplicationData(this, dbManager);
				login();
			}
		}
	}

	/**
	 * Asks Firebase for the messaging token; a null result or a failed task goes to
	 * getFirebaseTokenFailed, which still completes the login.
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
				Exception exception = task.getException();
				if (exception != null) {
					Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase\n" +
							(exception.getMessage() == null ? "exception message == null" : exception.getMessage()));
				} else {
					Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase");
				}
				getFirebaseTokenFailed();
			}
		});
	}

	/**
	 * A failed Firebase registration does not block sign-in: the user sees a toast and the login
	 * completes anyway.
	 */
	private void getFirebaseTokenFailed() {
		uiHandler.post(() -> ToastManager.showCustomToast(R.string.firebase_registration_failed, this));
		loginCompleted();
	}

	private void registerFirebaseTokenToServer(String firebaseToken) {
		Log.i(LOG_TAG, "registerFirebaseTokenToServer");
		String accessToken = Util.getStoredAccessToken(sharedPreferences);
		// A missing user id reads as 0, which, like an empty token, skips the server call.
		long userId = sharedPreferences.getLong("id", 0);
		if (userId == 0 || TextUtils.isEmpty(accessToken)) {
			getFirebaseTokenFailed();
		} else {
			sendFirebaseTokenTask(accessToken, firebaseToken, userId);
		}
	}

	/**
	 * Posts the user id with the Firebase token; success completes the login and failure goes
	 * through the failed path, which also completes it.
	 */
	private void sendFirebaseTokenTask(String accessToken, String firebaseToken, long userId) {
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		JsonObject parmsJSONObject = new JsonObject();
		parmsJSONObject.addProperty("userId", userId);
		parmsJSONObject.addProperty("registrationToken", firebaseToken);
		String requestBody = parmsJSONObject.toString();
		StringRequest postStringRequest = new StringRequest(Request.Method.POST,
				"https://wallet.host.example/wallet/v1/accounts/notification/token",
				response -> loginCompleted(),
				e -> getFirebaseTokenFailed()) {

			@Override
			public byte[] getBody() {
				return requestBody.getBytes(StandardCharsets.UTF_8);
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<>();
				params.put("Authorization", "Bearer " + accessToken);
				return params;
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		// 40 s timeout, no retries
		RetryPolicy retryPolicy = new RetryPolicy() {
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
		};
		postStringRequest.setRetryPolicy(retryPolicy);
		queue.add(postStringRequest);
	}

	/**
	 * Final step: routes by the two password flags and then stages both flags in the shared
	 * editor.
	 */
	private void loginCompleted() {
		progressBar.setVisibility(View.INVISIBLE);
		if (isForceResetPassword || isPwdSystemGenerated) {
			// Only a forced reset on a user-chosen password shows the dialog and the spoken
			// prompt; the user reaches the password screen through its OK button.
			if(isForceResetPassword && !isPwdSystemGenerated) {
				showAlertDialog(getString(R.string.link_to_force_psw_reset), getString(android.R.string.ok),
						new PositiveResetListener());
				try {
					speakResetPassword();
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + ex.getMessage());
				}
			}else {
				Intent intent = new Intent(this, ChangePasswordActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			Intent enterIntent = new Intent(this, MainActivity.class);
			startActivity(enterIntent);
			finish();
		}
		//Mi salvo FORCE_RESET_PASSWORD dopo aver chiesto all'utente di andare alla schermata per il reset della password
		sharedPreferencesEditor.putBoolean("FORCE_RESET_PASSWORD", isForceResetPassword);
		sharedPreferencesEditor.putBoolean("PASSWORD_SYSTEM_GENERATED", isPwdSystemGenerated);
	}


	/**
	 * Explains that the app is signed in elsewhere and names the merchant address; OK opens an
	 * email to that address with the recovery subject and an empty body.
	 */
	private void recoverAccount(String merchantEmail) {
		String logInElsewhereErrorDetails = getString(R.string.logged_in_elsewhere, getString(R.string.app_name)) +
				".\n" + getString(R.string.logged_in_elsewhere_postfix, merchantEmail);
		showAlertDialog(logInElsewhereErrorDetails, getString(android.R.string.ok),
				(dialog, which) -> Util.sendEmail(this, merchantEmail,
						getString(R.string.email_subject_for_account_recovery), ""));
	}

	/**
	 * Routes the manager's Satispay reply: status OK applies the recharge, any other status goes
	 * to the error code handler.
	 */
	@Override
	public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO dto,
														SatispayGetNewPacketTaskParameters parameters) {
		if (dto.getStatus().equals("OK")) {
			Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
			satispayGetNewPacketTaskSuccessful(dto.getDevicePacketV1(),
					dto.getDevicePacketV2(),
					dto.getWalletInfo(),
					parameters);
		} else {
			Integer error = dto.getError();
			Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + error);
			satispayGetNewPacketTaskExecutedWithErrorCode(error, parameters);
		}
	}

	/**
	 * Backup send accepted: clears this wallet's local transactions for its location and merchant,
	 * stores the returned packets and balance, and handles any recharges the server returned.
	 */
	@Override
	public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO dto) {
		int accountNumber = dto.getWalletInfo().getAccountNumber();
		int locationCode = dto.getWalletInfo().getLocationCode();
		int merchantId = dto.getWalletInfo().getMerchantId();
		Log.i(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + locationCode + "->" + merchantId);
		// Local transactions are deleted before the wallet is refreshed, so the stored state then
		// matches the server's reply.
		dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(accountNumber, locationCode, merchantId);
		String devicePacketV1 = dto.getDevicePacketV1();
		String devicePacketV2 = dto.getDevicePacketV2();
		int balance = dto.getWalletInfo().getBalance();
		dbManager.refreshWallet(accountNumber, devicePacketV1, devicePacketV2, balance, 0);
		List<RechargeResponse> rechargeResponseList = dto.getRechargeResponseList();
		// An absent or empty recharge list skips the recharge handler.
		if (rechargeResponseList != null && (!rechargeResponseList.isEmpty())) {
			TransactionsUtil.manageRechargeResponseList(this,dbManager, dto,0L,
					false);
		}
	}

	/**
	 * Drops the pending Stripe record on OK or on any error code except 103 and 108, then for OK
	 * only refreshes the wallet and records a temporary recharge transaction.
	 */
	@Override
	public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO dto,
															 StripePendingTransaction stripePendingTransaction) {
		if (dto.getStatus().equals("OK")) {
			dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(),
					stripePendingTransaction.getWalletId());
		} else {
			int errorCode = dto.getError();
			if (!(errorCode == 103 || errorCode == 108) ){
				dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(),
						stripePendingTransaction.getWalletId());
			}
		}
		// Errors stop here after the cleanup above, so no wallet refresh or transaction is
		// recorded for them.
		if(!(dto.getStatus().equals("OK"))) {
			return;
		}
		dbManager.refreshWallet(dto.getWalletInfo().getAccountNumber(),dto.getDevicePacketV1(),dto.getDevicePacketV2(),dto.getWalletInfo().getBalance(),0);
		Date rightNow = new Date();
		// Converts the recharge amount to hundredths by multiplying by 10^2 and truncating toward
		// zero: 12.5 becomes 1250.
		long amountLong = (long) (stripePendingTransaction.getRechargeAmount() *
				Math.pow(10, 2));
		Transazione rechargeBraintreeTransaction = new Transazione(-1, dto.getWalletInfo().getAccountNumber(),
				SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
				0,rightNow.getTime(),dto.getWalletInfo().getMerchantId(),0, amountLong,
				0, dto.getWalletInfo().getLocationCode(),0,dto.getWalletInfo().getBalance(),"",dto.getDevicePacketV2(),0);
		dbManager.insertTempTransaction(rechargeBraintreeTransaction);
		showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok),null);

	}

	/**
	 * Applies a Stripe recharge reported through a KO record: refreshes the wallet from the reply
	 * and records a temporary recharge transaction without checking the reply status.
	 */
	@Override
	public void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO dto, StripeKoTransaction stripeKoTransaction) {
		dbManager.refreshWallet(dto.getWalletInfo().getAccountNumber(),dto.getDevicePacketV1(),dto.getDevicePacketV2(),dto.getWalletInfo().getBalance(),0);
		Date rightNow = new Date();
		// Same conversion to hundredths as for pending Stripe recharges: 7.25 becomes 725.
		long amountLong = (long) (stripeKoTransaction.getAmount() *
				Math.pow(10, 2));
		Transazione rechargeBraintreeTransaction = new Transazione(-1, dto.getWalletInfo().getAccountNumber(),
				SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
				0,rightNow.getTime(),dto.getWalletInfo().getMerchantId(),0, amountLong,
				0, dto.getWalletInfo().getLocationCode(),0,dto.getWalletInfo().getBalance(),"",dto.getDevicePacketV2(),0);
		dbManager.insertTempTransaction(rechargeBraintreeTransaction);
		showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok),null);
	}

	@Override
	public void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO dto,
															SatispayKoTransaction satispayKoTransaction) {

	}

	@Override
	public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO dto,
													SendTransactionsTaskFields taskFields) {
		Log.e(LOG_TAG, "Errore: LoginActivity invia transazioni!");
	}

	/**
	 * Clears the manager so a later backup send can create a new one, then maps the status to a
	 * data reset and message; none of these branches restarts login.
	 */
	@Override
	public void onTaskFailedWithHttpStatusCode(int statusCode, SendTransactionsTaskAction action) {
		Log.e(LOG_TAG, "onTaskFailedWithHttpStatusCode: " + statusCode);
		sendTransactionsManager = null;
		switch (statusCode) {
			case 409 -> {
				Util.resetApplicationData(this, dbManager);
				showAlertDialog(getString(R.string.logged_in_elsewhere, getString(R.string.app_name)),
						getString(android.R.string.ok), null);
				if(emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
					emailEditTxt.getText().clear();
					passwordEditTxt.getText().clear();
				}
			}
			case 403 -> {
				Util.resetApplicationData(this, dbManager);
				showAlertDialog(getString(R.string.error_user_disabled), getString(android.R.string.ok),
						null);
			}
			case 500 -> {
				Util.resetApplicationData(this, dbManager);
				ToastManager.showCustomToast(R.string.internalServerError, this);
			}
			// 400 and 401 use the 400 reset variant and ask the user to sign in again.
			case 400, 401 -> {
				Util.resetApplicationDataFor400(this, dbManager);
				ToastManager.showCustomToast(getString(R.string.mustLogin), this);
			}
			default -> {
				Util.resetApplicationData(this, dbManager);
				ToastManager.showCustomToast(R.string.login_failed, this);
			}
		}
	}

	/**
	 * Any exception during the backup send wipes local data and restarts the login chain, with a
	 * connection message for NoConnectionError.
	 */
	@Override
	public void onTaskFailedWithException(Exception exception, boolean criticalErrorForTransactions,
										  SendTransactionsTaskAction action) {
		Log.e(LOG_TAG, "onTaskFailedWithException:" + exception.getMessage());
		Util.resetApplicationData(this, dbManager);
		login();
		if (exception instanceof NoConnectionError) {
			ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
		} else {
			ToastManager.showCustomToast(R.string.login_failed, this);
		}
	}

	@Override
	public void onTaskQueueStarted(SendTransactionsTaskAction sendTransactionsTaskAction) {

	}

	/**
	 * The backup queue finished, so the login continues with Firebase token registration.
	 */
	@Override
	public void onTaskQueueTerminated(SendTransactionsTaskAction sendTransactionsTaskAction) {
		Log.i(LOG_TAG, "onTaskQueueTerminated");
		getFirebaseToken();
	}

	/**
	 * Fetches the merchant email for the account recovery message; success and failure both end in
	 * recoverAccount through the callback methods below.
	 */
	public void getMerchantEmailTask(String accessToken) {
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		String url = "https://wallet.host.example/wallet/v3/merchant/email";
		JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				response -> {
					Log.d(LOG_TAG, "GetMerchantEmailTask avvenuto con successo");
					try {
						merchantEmailRetrieved(response.getString("email"));
					} catch (JSONException jsonException) {
						throw new RuntimeException(jsonException);
					}
				},
				e -> {
					Log.e(LOG_TAG, "GetMerchantEmailTask avvenuto con errore: " + e.getMessage());
					merchantEmailTaskFailed();
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				// Uses the token captured when the 409 was received, not one read again from
				// preferences.
				headers.put("Authorization", "Bearer" + " " + accessToken);
				return headers;
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		// 40 s timeout, no retries
		RetryPolicy retryPolicy = new RetryPolicy() {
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
		};
		getRequest.setRetryPolicy(retryPolicy);
		queue.add(getRequest);
	}

	@Override
	public void merchantEmailRetrieved(String merchantEmail) {
		recoverAccount(merchantEmail);
	}

	@Override
	public void merchantEmailTaskFailed() {
		recoverAccount(getString(R.string.default_merchant_email));
	}

	private void speakResetPassword() {
		String resetPasswordMessage = getString(R.string.vocal_message_reset_password);
		// QUEUE_FLUSH drops any speech still queued, so only this prompt is heard.
		textToSpeech.speak(resetPasswordMessage, TextToSpeech.QUEUE_FLUSH, null, null);
	}

}
