/*
 * Final registration step: the user picks a gender, and the accumulated registration data is sent
 * as a JSON POST. The first name, last name, email, password, repeated password and birth date
 * arrive as extras on the launching intent. The request goes to the URL built by RegistrationUtil.
 * A "success" message opens a full-screen confirmation dialog and speaks a confirmation through
 * TextToSpeech. Error codes "100" and "101" show specific alert dialogs, and network or HTTP
 * failures show a toast. The TextToSpeech engine is created in onCreate and shut down in
 * onDestroy.
 */
package it.garnotix.myapplication.registration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.ToastManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class RegisterActivityStep6 extends ActivityWithDialogs {

    private final static String LOG_TAG = "RegisterActivityStep6";
    private TextToSpeech textToSpeech;

    private AppCompatRadioButton male, female, notDeclared;
    private AppCompatButton btnCreateProfile;
    /**
     * Gender code sent to the server: 0 male, 1 female, 2 not declared; stays 0 if no choice was
     * made.
     */
    private int gender;
    private static IntentFilter intentFilter;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_step6);
        // Initialisation is asynchronous; the language is set to the device default only once the
        // engine reports a status other than ERROR.
        textToSpeech = new TextToSpeech(RegisterActivityStep6.this, status -> {
            if(status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.getDefault());
            }
        });
        Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
        if(toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        male = findViewById(R.id.male_choice);
        female = findViewById(R.id.female_choice);
        notDeclared = findViewById(R.id.not_declared_choice);

        btnCreateProfile = findViewById(R.id.btn_create_profile);
        btnCreateProfile.setOnClickListener(v -> attemptRegistration());
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    @Override
    protected void onDestroy() {
        textToSpeech.shutdown();
        super.onDestroy();
    }

    /**
     * Whichever radio button is checked enables the create button, gives it the normal text colour
     * and records the matching gender code.
     */
    public void onRadioButtonClicked(View view) {
        if(male.isChecked()) {
            btnCreateProfile.setEnabled(true);
            btnCreateProfile.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
            gender = 0;
        } else if(female.isChecked()) {
            btnCreateProfile.setEnabled(true);
            btnCreateProfile.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
            gender = 1;
        } else if(notDeclared.isChecked()) {
            btnCreateProfile.setEnabled(true);
            btnCreateProfile.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
            gender = 2;
        }
    }

    /**
     * Reads the forwarded fields, checks connectivity, then shows a progress dialog and posts the
     * registration JSON; every response path hides that dialog.
     */
    private void attemptRegistration() {
        Bundle extras = getIntent().getExtras();

        String firstName = extras.getString("FirstName");
        String lastName = extras.getString("LastName");
        String email = extras.getString("Email");
        String password = extras.getString("Password");
        String repeatedPassword = extras.getString("RepeatedPassword");
        String birthDate = extras.getString("BirthDate");

        boolean cancel=false;

        if(!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            cancel = true;
            ToastManager.showCustomToast(R.string.no_networks_available, this);
        }

        if(!cancel) {
            showProgressDialog(getString(R.string.user_register));
            // A fresh queue is created per attempt and stopped as soon as its one request
            // finishes, so no worker threads are left running.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            String url = RegistrationUtil.buildRegistrationUrl(this);

            JsonObject jsonParams = new JsonObject();
            jsonParams.addProperty("firstName", firstName);
            jsonParams.addProperty("lastName", lastName);
            jsonParams.addProperty("email", email);
            // The server receives the email as both email and userName.
            jsonParams.addProperty("userName", email);
            jsonParams.addProperty("password", password);
            jsonParams.addProperty("matchingPassword", repeatedPassword);
            jsonParams.addProperty("birthDate", birthDate);
            jsonParams.addProperty("gender", gender);

            final String requestBody = jsonParams.toString();

            // The body argument is null because getBody below supplies the serialised JsonObject
            // as UTF-8 bytes instead.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    null,
                    response -> {
                        try {
                            Log.d(LOG_TAG, "UserRegisterTask completato con successo");
                            hideProgressDialog();
                            try {
                                // Reads the "message" field, then "error" when it is not
                                // "success"; codes other than "100" and "101" only log and show
                                // nothing beyond hiding the progress dialog.
                                if(response.getString("message").equals("success")) {
                                    LayoutInflater inflater = getLayoutInflater();
                                    @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.sign_in_confirmed_dialog, null);
                                    // Full-screen and non-cancelable, so the only way out is the
                                    // close button, which opens LoginActivity.
                                    AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen).create();
                                    dialog.setView(dialogLayout);
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                    speak();

                                    AppCompatButton close = dialog.findViewById(R.id.btn_close_dialog);
                                    close.setOnClickListener(v -> {
                                        dialog.dismiss();
                                        startActivity(new Intent(RegisterActivityStep6.this, LoginActivity.class));
                                    });
                                } else {
                                    Log.d(LOG_TAG, "UserRegisterTask completato con http status code 200 ma error code " + response.getString("error"));
                                    // "100" means the user already exists and its OK button goes
                                    // to the login screen; "101" means the email domain is not
                                    // valid and its OK button just dismisses.
                                    if (response.getString("error").equals("100")) {
                                        showAlertDialog(getString(R.string.userAlreadyExists),
                                                getString(android.R.string.ok),
                                                new BackLoginListener());
                                    } else if (response.getString("error").equals("101")) { //Se è successo perchè la mail non è valida allora notifichiamo all'utente
                                        showAlertDialog(getString(R.string.emailDomainNotValid),
                                                getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
                                    }
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        } catch (JsonSyntaxException ex) {
                            Log.d(LOG_TAG, "UserRegisterTask fallito");
                            ex.printStackTrace();
                            hideProgressDialog();
                            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                        }
                    },
                    error -> {
                        Log.e(LOG_TAG, "UserRegisterTask fallito");
                        hideProgressDialog();
                        ToastManager.showCustomToast(R.string.error_during_registration, this);
                    }
            ) {
                @Override
                public byte[] getBody() {
                    return requestBody.getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();

                    // The language code of the device default locale, for example "it", asks the
                    // server for localised responses.
                    String locale = Locale.getDefault().getLanguage();

                    headers.put("Accept-Language", locale);

                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            // Each attempt waits up to 40000 ms, and retry rethrows the error immediately, so a
            // timeout or failure goes straight to the error listener.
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
            requestQueue.add(jsonObjectRequest);
        }
    }


    /**
     * Sends the user to LoginActivity when the "user already exists" dialog is confirmed.
     */
    private class BackLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(RegisterActivityStep6.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Lazily creates the shared static filter with the "registration" and "dateSelected" actions.
     */
    private IntentFilter getMyFilter() {
        if(intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("registration");
            intentFilter.addAction("dateSelected");
        }
        return intentFilter;
    }

    /**
     * QUEUE_FLUSH drops anything already queued, so only the registration message is spoken.
     */
    private void speak() {
        String toSpeak = getString(R.string.vocal_message_registration);
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null,null);
    }
}
