/*
 * Lets a signed-in user replace a temporary password with a new one. onCreate reads the user id,
 * access token and two reset flags from the "myPreferences" store, then sets up the three fields
 * and the send button. A click reads the fields, checks them with insertedDataIsValid and only
 * then calls changePasswordTask, which sends one PUT with a JSON body and a bearer header. The
 * response handler turns the server's "OK"/"KO" reply and HTTP status codes into dialogs. The
 * success dialog's OK button runs goToMain, which clears both flags through the editor kept from
 * onCreate, so onCreate must have run before any request.
 */
package it.garnotix.myapplication.forgotten_password;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Lets the user replace a temporary password with a new one.
 */
public class ChangePasswordActivity extends ActivityWithDialogs {

    /**
     * Tag for every log call in this class.
     */
    private final static String LOG_TAG = "TempPwdActivity";
    private DBManager dbManager;
    private TextInputEditText temporaryPasswordEditText;
    private TextInputEditText newPasswordEditText;
    private TextInputEditText confirmPasswordEditText;
    private String accessToken;
    /**
     * Read once in onCreate; decides whether the "send password again" link is shown, and is set
     * to false in goToMain.
     */
    private boolean isForceResetPassword;
    private boolean isPswSystemGenerated;
    /**
     * Editor opened in onCreate and kept so goToMain can write the cleared flags later without
     * reopening the preferences.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Boxed id, unboxed when passed to changePasswordTask's long parameter; it is 0 when no "id"
     * was stored.
     */
    private Long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        // No edits are pending at this point, so this apply writes nothing; the same editor is
        // reused in goToMain.
        sharedPreferencesEditor.apply();
        dbManager = DBManager.getInstance(this);
        userId = sharedPreferences.getLong("id", 0L);
        accessToken = Util.getStoredAccessToken(sharedPreferences);
        isForceResetPassword = sharedPreferences.getBoolean("FORCE_RESET_PASSWORD", false);
        isPswSystemGenerated = sharedPreferences.getBoolean("PASSWORD_SYSTEM_GENERATED", false);

        // Only in the forced-reset flow does the link appear; it opens PasswordRecoveryActivity
        // and finishes this screen, so Back does not return here.
        if (isForceResetPassword) {
            AppCompatTextView sendPwdAgain = findViewById(R.id.activity_change_password_send_pwd_again);
            sendPwdAgain.setVisibility(View.VISIBLE);
            sendPwdAgain.setOnClickListener(view -> {
                startActivity(new Intent(this, PasswordRecoveryActivity.class));
                finish();
            });
        }
        temporaryPasswordEditText = findViewById(R.id.temporary_password_edit_txt);
        newPasswordEditText = findViewById(R.id.new_password_edit_txt);
        confirmPasswordEditText = findViewById(R.id.repeat_new_password_edit_txt);
        // One filter instance serves both new-password fields; the temporary password field gets
        // no filter, so it accepts any characters.
        FormUtil.AlphanumericInputFilter alphanumericInputFilter = new FormUtil.AlphanumericInputFilter();
        newPasswordEditText.setFilters(new InputFilter[] {alphanumericInputFilter});
        confirmPasswordEditText.setFilters(new InputFilter[] {alphanumericInputFilter});
        AppCompatButton sendNewPassword = findViewById(R.id.activity_change_password_btn_send);
        // Masks the typed characters in both new-password fields.
        newPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        sendNewPassword.setOnClickListener(new CreateNewPasswordClickListener());
    }

    private class CreateNewPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Editable tempPwdEditable = temporaryPasswordEditText.getText();
            Editable newPswEditable = newPasswordEditText.getText();
            Editable confirmPswEditable = confirmPasswordEditText.getText();

            // If any field returns null text the click does nothing, with no error shown.
            if (tempPwdEditable != null && newPswEditable != null && confirmPswEditable != null) {
                String temporaryPsw = tempPwdEditable.toString();
                String newPsw = newPswEditable.toString();
                String confirmPsw = confirmPswEditable.toString();
                if (insertedDataIsValid(temporaryPsw, newPsw, confirmPsw)) {
                    changePasswordTask(accessToken, temporaryPsw, newPsw, confirmPsw, userId);
                }
            }
        }
    }

    /**
     * Send to Main Activity and update the stored preferences about passwordSystemGenerated and forceResetPassword
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clears the in-memory copies together with the stored ones, so this instance and later
        // reads of the preferences agree.
        isForceResetPassword = false;
        isPswSystemGenerated = false;

        sharedPreferencesEditor.putBoolean("FORCE_RESET_PASSWORD", false);
        sharedPreferencesEditor.putBoolean("PASSWORD_SYSTEM_GENERATED", false);
        // apply writes the two keys to disk asynchronously; startActivity does not wait for it.
        sharedPreferencesEditor.apply();
        startActivity(intent);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, marking only that field
     * with an error and focus; for example an empty new password with a different confirmation
     * shows only the empty-field error. Returns true only when every check passes.
     */
    private boolean insertedDataIsValid(String temporaryPsw, String newPsw, String confirmPsw) {
        boolean isValid = true;
        if (TextUtils.isEmpty(temporaryPsw)) {
            temporaryPasswordEditText.setError(getText(R.string.error_mypassword));
            temporaryPasswordEditText.requestFocus();
            isValid = false;
        } else if (TextUtils.isEmpty(newPsw)) {
            newPasswordEditText.setError(getText(R.string.error_mypassword));
            newPasswordEditText.requestFocus();
            isValid = false;
        } else if (TextUtils.isEmpty(confirmPsw)) {
            confirmPasswordEditText.setError(getText(R.string.error_mypassword));
            confirmPasswordEditText.requestFocus();
            isValid = false;
        } else if (FormUtil.isPasswordTooShort(newPsw)) {
            newPasswordEditText.setError(getText(R.string.error_short_password));
            newPasswordEditText.requestFocus();
            isValid = false;
        } else if (!newPsw.equals(confirmPsw)) {
            confirmPasswordEditText.setError(getText(R.string.password_confirm_error));
            confirmPasswordEditText.requestFocus();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Builds its own queue for each call; the finished listener stops the queue once this single
     * request completes, whether it succeeded or failed.
     */
    public void changePasswordTask(String accessToken, final String temporaryPsw, final String newPsw, final String confirmPsw, final long userId) {

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());

        // making parameters
        JsonObject params = new JsonObject();
        params.addProperty("userId", userId);
        params.addProperty("oldPassword", temporaryPsw);
        params.addProperty("newPassword", newPsw);
        // The confirmation is sent as well, although validation has already made it equal to
        // newPassword.
        params.addProperty("confirmPassword", confirmPsw);
        // Serialized once here and returned by the getBody override below.
        final String requestBody = params.toString();

        String url = "https://vending.app-backend.example/uaa/user/password";
        // The null JSON argument is replaced by the getBody override, which supplies the real
        // body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, null,
            response -> {
                hideProgressDialog();

                try {
                    String message = response.getString("message");
                    // A message other than "OK" or "KO" matches no case, so nothing is shown after
                    // the progress dialog closes.
                    switch (message) {
                        case "OK":
                            // Tapping OK runs goToMain, which clears the reset flags and opens
                            // MainActivity.
                            showAlertDialog(getString(R.string.profile_password_change_success), getString(android.R.string.ok), (dialog, which) -> goToMain());
                            break;
                        case "KO":
                            String error = response.getString("error");

                            String userToShowMessage = "";
                            // Error codes arrive as strings; for example "101" shows the
                            // invalid-old-password message and any unknown code shows the generic
                            // error.
                            switch (error) {
                                case "100":
                                    Log.e(LOG_TAG, "Error - change password: server says the passwords do not match. This case should be avoided on the app's side");
                                    userToShowMessage = getString(R.string.password_confirm_error);
                                    break;
                                case "101":
                                    userToShowMessage = getString(R.string.profile_error_invalid_old_password);
                                    break;
                                case "102":
                                    userToShowMessage = getString(R.string.profile_error_user_not_found);
                                    break;
                                default:
                                    userToShowMessage = getString(R.string.unexpected_error);
                            }
                            // A null listener only closes the dialog, leaving the user on this
                            // screen to try again.
                            showAlertDialog(userToShowMessage, getString(android.R.string.ok), null);
                            break;
                    }
                } catch (JSONException jsonException) {
                    throw new RuntimeException(jsonException);
                }
            }, volleyError -> {
                // No networkResponse means no HTTP reply was received, for example on a timeout or
                // with no connection, so there is no status code to check.
                if (volleyError.networkResponse == null) {
                    Log.e(LOG_TAG, "Errore: ChangePasswordTask lancia eccezione: " + volleyError.getMessage());
                    hideProgressDialog();
                    Util.asyncTaskExecutedWithException(this, volleyError, null);
                } else {
                    hideProgressDialog();
                    switch (volleyError.networkResponse.statusCode) {
                        // 400 falls through to 401: both are handled as an authorization failure
                        // that deletes the stored token through dbManager and exits.
                        case 400:
                        case 401:
                            Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                            break;
                        case 500:
                            // For 500 and for unlisted statuses, tapping OK closes this activity.
                            showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                            break;
                        default:
                            Log.e(LOG_TAG, "Errore: ChangePasswordTask ritorna http status code IMPREVISTO " + volleyError.networkResponse.statusCode);
                            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                    }
                }

            }
        ) {
            @Override
            public byte[] getBody() {
                // The body is sent as UTF-8 bytes, matching the charset in getBodyContentType.
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token goes in a header named "XAuth" with a "Bearer " prefix, not in the
                // standard Authorization header.
                params.put("XAuth", "Bearer " + accessToken);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Each attempt waits up to 40000 ms; retry rethrows at once, so the first failure goes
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
        queue.add(jsonObjectRequest);
    }

}
