/*
 * Asks for the user's e-mail and posts a password-recovery request for it. The address is put into
 * the request URL by RecoveryPasswordUtil, while the body stays an empty JSON object and the
 * device language is sent as a header. On success a TextToSpeech engine, started in onCreate and
 * shut down in onDestroy, reads a voice message and a dialog sends the user back to EnterActivity.
 * A 500 status is reported as an invalid e-mail, and other failures show toasts.
 */
package it.garnotix.myapplication.forgotten_password;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.login.EnterActivity;
import it.garnotix.myapplication.util.ToastManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Asks for the user's e-mail and requests a password recovery link.
 */
public class PasswordRecoveryActivity extends ActivityWithDialogs {
    /**
     * Created in onCreate, used by speakRecoveryPassword and released in onDestroy.
     */
    private TextToSpeech textToSpeech;
    /**
     * Holds the last submitted value; passed on to passwordRecoveryTask.
     */
    private String userName;
    private final static String LOG_TAG = "ForgottenPassActivity";

    /**
     * 1) Retrieves components from layout activity_mail_for_password_recovery.xml
     * 2) Sets actions to execute when pressing Access Button
     * @param savedInstanceState previously saved state, passed to the upper class
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_for_password_recovery);
        AppCompatButton buttonSend = findViewById(R.id.activity_password_recovery_btn_access);
        TextInputEditText emailEditText = findViewById(R.id.activity_password_recovery_email_edit_txt);

        // Inicialización del TextToSpeech
        textToSpeech = new TextToSpeech(this, status -> {
            // The default locale is set only when setup did not report ERROR; if setup failed, a
            // later speak error is caught in the response handler.
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.getDefault());
            }
        });


        buttonSend.setOnClickListener(v -> {
            // Shown before the field is read; hideProgressDialog runs in both the success and
            // error listeners.
            showProgressDialog();
            Editable userNameEditable = emailEditText.getText();
            if (userNameEditable == null) {
                return;
            }

            userName = userNameEditable.toString();
            passwordRecoveryTask(this, userName);
        });
    }

    @Override
    protected void onDestroy() {
        // The engine is released before super.onDestroy so it does not outlive the activity.
        textToSpeech.shutdown();
        super.onDestroy();
    }

    private void passwordRecoveryTask(Context context, String userName) {

        // A new queue for each request, stopped by the finished listener once the request
        // completes.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());

        // The user name travels in the URL built by RecoveryPasswordUtil, not in the body.
        String url = RecoveryPasswordUtil.buildRecoveryPasswordUrl(userName, context);
        // Empty JSON body
        JsonObject params = new JsonObject();
        // Serializes to "{}", which getBody sends.
        final String requestBody = params.toString();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
            response -> {
                Log.d(LOG_TAG, "PasswordRecoveryTask avvenuto con successo: " + response);
                hideProgressDialog();
                // Speech failures are only logged, so the confirmation dialog still appears.
                try {
                    speakRecoveryPassword();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
                }
                showAlertDialog(getString(R.string.link_forgotten_psw), getString(android.R.string.ok), new ReturnToLoginListener());
            }, volleyError -> {
            Log.e(LOG_TAG, "PasswordRecoveryTask:" + volleyError.getMessage());
            hideProgressDialog();
                // Only a 500 status gets the invalid-e-mail dialog; other statuses show a generic
                // toast, and no response at all shows the unexpected-exception toast.
                if (volleyError.networkResponse != null) {
                    if (volleyError.networkResponse.statusCode == 500) {
                        showAlertDialog(getString(R.string.email_not_valid),
                                getString(android.R.string.ok), null);
                    } else {
                        ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                    }
                } else {
                    ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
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
                // Sends the device language code, for example "it" for an Italian locale.
                params.put("Accept-Language", Locale.getDefault().getLanguage());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Each attempt waits up to 40000 ms; rethrowing in retry sends the first failure straight
        // to the error listener.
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
     * Handles OK on the success dialog: it returns to EnterActivity and finishes this screen so
     * Back does not reopen it.
     */
    private class ReturnToLoginListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Quick return to login
            dialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), EnterActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void speakRecoveryPassword() {
        // Obtener el texto de los recursos
        String texto = getString(R.string.vocal_message_reset_password);

        // Hacer que el TextToSpeech lea el texto
        textToSpeech.speak(texto, TextToSpeech.QUEUE_FLUSH, null, null);
    }
}
