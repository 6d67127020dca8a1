/*
 * Runs the user profile screen: it shows the stored name, email and photo, and lets the user
 * change the password, change the email address with a six-digit code, delete the account and
 * retake the profile photo. Values read once in onCreate, chiefly accessToken and userId, are
 * shared by every server task; each task builds its own Volley queue, and its response and error
 * lambdas hide the progress dialog and pick an alert from the returned status. Changing the email
 * runs in a fixed order: a confirm dialog, changeEmailAddressTask, showDialogToChangeEmail,
 * changeEmailConfirmationTask, and then sendPackets, whose outcome comes back through the logout*
 * callbacks. The photo flow is split with CameraLauncher: the result handler here reads the path
 * stored under "userPhoto" and either keeps it or restores oldPhotoPath.
 */
package it.garnotix.myapplication.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.hdodenhof.circleimageview.CircleImageView;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LogoutResponseDTO;
import it.garnotix.myapplication.images_utils.CameraLauncher;
import it.garnotix.myapplication.images_utils.CameraLauncherClientActivity;
import it.garnotix.myapplication.images_utils.ImagesUtil;
import it.garnotix.myapplication.images_utils.ProfileImageLoader;
import it.garnotix.myapplication.images_utils.ProfileImageLoaderClient;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.login.LogoutTaskResponder;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.transactions.SendTransactionsBeforeLogoutFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Serves as its own camera client, image-loader client and logout responder, so CameraLauncher,
 * ProfileImageLoader and the send-transactions flow call back into the methods below. Every dialog
 * it opens goes through the showAlertDialog and showProgressDialog helpers it inherits from
 * ActivityWithDialogs.
 */
public class ProfileActivity extends ActivityWithDialogs implements CameraLauncherClientActivity, ProfileImageLoaderClient, LogoutTaskResponder {

    private static final String LOG_TAG = "ProfileActivity";
    /**
     * These three password inputs are bound in onCreate and limited to alphanumeric input there.
     * insertedDataIsValid sets errors on them and moves focus to them, so they must be bound
     * before the save button can be used.
     */
    private AppCompatEditText oldPasswordEditText;
    private AppCompatEditText newPasswordEditText;
    private AppCompatEditText confirmPasswordEditText;
    /**
     * Null while no send-and-logout flow is running. sendPackets starts a flow only when this is
     * null, and both logout failure callbacks set it back to null, so the user can start again
     * after a failed attempt.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    /**
     * Created in onCreate with the "userPhoto" key, the same key that onCameraLauncherResult reads
     * back after a shot. Both a tap on the photo and a granted permission result launch the camera
     * through it.
     */
    private CameraLauncher cameraLauncher;
    private CircleImageView circleImageView;
    private CircleImageView imageBorder;
    /**
     * Last accepted photo path. A canceled shot writes it back under "userPhoto", and RESULT_OK
     * replaces it with the new path, so the next cancel restores the latest good photo.
     */
    private String oldPhotoPath;
    private DBManager dbManager;
    private String accessToken;
    /**
     * Starts as the "id" stored in preferences, or 0 when the key is missing. A successful
     * changeEmailAddressTask overwrites it with the "userId" from the response, and later
     * password, delete and confirmation calls send that value.
     */
    private Long userId;
    /**
     * Kept as a field so the confirmation response can dismiss the email dialog on success, while
     * a failed code attempt leaves it open.
     */
    private AlertDialog dialogToChangeEmailAddress;
    /**
     * Only created when a stored photo path exists, so it can be null; onDestroy checks for that
     * before resetting it.
     */
    private ProfileImageLoader profileImageLoader;
    private TextToSpeech textToSpeech;
    /**
     * The dialog's input fields are bound only inside showDialogToChangeEmail. The confirmation
     * response clears them, so that task relies on the dialog having been shown first.
     */
    private AppCompatEditText new_email_field;
    private AppCompatEditText digit_1;
    private AppCompatEditText digit_2;
    private AppCompatEditText digit_3;
    private AppCompatEditText digit_4;
    private AppCompatEditText digit_5;
    private AppCompatEditText digit_6;
    /**
     * newEmail and the code parts keep the last values read by the save button. If any input
     * returned null text, the previous values stay in place.
     */
    private String newEmail;
    /**
     * Built by joining the six single-digit boxes in order: "4","0","7","1","9","2" gives
     * "407192". An empty box only shortens the string, because its length is never checked before
     * sending.
     */
    private String verificationCode;
    private String code_1;
    private String code_2;
    private String code_3;
    private String code_4;
    private String code_5;
    private String code_6;
    /**
     * Used only by sendPackets to decide between starting the send flow and showing the no-network
     * toast.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Final and created with the activity. Both logout failure callbacks dismiss its
     * send-transactions progress dialog before they show their own message.
     */
    private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();

    /**
     * Binds the views, reads the stored session values and sets up the listeners. Everything a
     * later callback needs (dbManager, accessToken, userId, cameraLauncher, textToSpeech) is
     * assigned here, so those callbacks only work after onCreate has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        oldPasswordEditText = findViewById(R.id.activity_profile_input_old_password);
        newPasswordEditText = findViewById(R.id.activity_profile_input_new_password);
        confirmPasswordEditText = findViewById(R.id.activity_profile_input_confirm_password);

        // All three password fields share one AlphanumericInputFilter instance. setFilters
        // replaces the whole filter array, so any filters set in the layout no longer apply to
        // these fields.
        FormUtil.AlphanumericInputFilter alphanumericInputFilter = new FormUtil.AlphanumericInputFilter();
        oldPasswordEditText.setFilters(new InputFilter[] {alphanumericInputFilter});
        newPasswordEditText.setFilters(new InputFilter[] {alphanumericInputFilter});
        confirmPasswordEditText.setFilters(new InputFilter[] {alphanumericInputFilter});

        // The same "myPreferences" file is opened again in onCameraLauncherResult. The keys read
        // here are id, firstName, lastName, email and userPhoto.
        final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
        dbManager = DBManager.getInstance(this);
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
        userId = sharedPreferences.getLong("id", 0);
        // The token is read once into a field. Every request below sends this copy, so a token
        // changed elsewhere is not seen until the activity is created again.
        accessToken = Util.getStoredAccessToken(sharedPreferences);

        AppCompatTextView nameAndSurname = findViewById(R.id.activity_profile_name_and_surname);
        AppCompatTextView email = findViewById(R.id.activity_profile_email);

        String nameAndSurnameString = getString(R.string.name_and_surname_placeholder, sharedPreferences.getString("firstName", null), sharedPreferences.getString("lastName", null));
        nameAndSurname.setText(nameAndSurnameString);

        String emailString = sharedPreferences.getString("email", null);
        email.setText(emailString);

        final AppCompatButton modifyPasswordButton = findViewById(R.id.activity_profile_button_change_password);
        final AppCompatButton changeEmailButton = findViewById(R.id.activity_profile_button_change_email);
        final AppCompatButton deleteButton = findViewById(R.id.activity_profile_button_eliminate_account);

        modifyPasswordButton.setOnClickListener(new ChangePasswordButtonListener());
        // Changing the email first asks for confirmation. Only the positive button starts
        // changeEmailAddressTask, through ChangeEmailAddressButtonListener; the negative button
        // has no listener.
        changeEmailButton.setOnClickListener(v -> {
            String message = getString(R.string.do_you_want_to_change_email_address);
            String positiveButtonText = getString(R.string.confirm);
            String negativeButtonText = getString(R.string.cancel);
            showAlertDialog(message, positiveButtonText, negativeButtonText, new ChangeEmailAddressButtonListener(), null);
        });
        // The app name is upper-cased with the default locale and put into the label's format
        // string; the delete warning dialog builds its text the same way.
        deleteButton.setText(String.format(getString(R.string.profile_delete_user_account), getString(R.string.app_name).toUpperCase()));
        deleteButton.setOnClickListener(new DeleteAccountButtonListener());

        // TextToSpeech starts up asynchronously, and this callback sets the language only when the
        // start did not fail. speakDeleteAccount can run before or without a successful start, and
        // its caller catches and logs any exception.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.ERROR) {
                // la TTS è supportata, posso usarla per leggere il messaggio
                textToSpeech.setLanguage(Locale.getDefault());
            }
        });


        imageBorder = findViewById(R.id.activity_profile_black_circle);
        circleImageView = findViewById(R.id.profileCircleImageView);
        // When no photo path is stored, no loader is created and the image view keeps its layout
        // default until a new shot succeeds.
        oldPhotoPath = sharedPreferences.getString("userPhoto", null);
        if (!TextUtils.isEmpty(oldPhotoPath)) {
            profileImageLoader = new ProfileImageLoader(this, circleImageView);
            // post defers the first load to the view's message queue, so it runs after the view is
            // attached, not while onCreate is still running.
            circleImageView.post(() -> profileImageLoader.startLoadingBitmap(oldPhotoPath));
        }


        // The launcher gets the preferences and the "userPhoto" key so that it and
        // onCameraLauncherResult agree on where the pending photo path lives.
        cameraLauncher = new CameraLauncher(this, sharedPreferences, "userPhoto");
        circleImageView.setOnClickListener(v -> cameraLauncher.safelyLaunchCameraIntent());


        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        // Preselects the menu item so this screen shows as the menu section when it opens.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_menu);
        // Each item starts another screen without finishing this one. Home and notifications
        // always open, and the wallet and gift items first look at how many wallets are stored.
        bottomNavigationView.setOnItemSelectedListener(menuItem -> {

            switch (menuItem.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sidebarActivity = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebarActivity);
                    break;
                default:
                    break;
            }
            // Returning false tells the navigation view not to show the tapped item as selected,
            // so the menu item stays highlighted while the other screen opens on top.
            return false;
        });

    }

    /**
     * Releases what onCreate acquired: the image loader if one was made, the database handle and
     * the TextToSpeech engine. textToSpeech is always set in onCreate, so it is shut down without
     * a null check.
     */
    @Override
    protected void onDestroy() {
        if (profileImageLoader != null) profileImageLoader.resetImageLoader();
        dbManager.closeDB(this);
        textToSpeech.shutdown();
        super.onDestroy();
    }

    /**
     * Only results for the camera request code are passed on to onCameraLauncherResult; all other
     * codes stop after the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode()) {
            onCameraLauncherResult(resultCode, data);
        }
    }

    /**
     * Every permission result is logged with its arrays, but only the camera request code reaches
     * onCameraLauncherRequestPermissionsResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
        Log.d(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permission) + ", grantResult" + Arrays.toString(grantResult));

        if (requestCode == CameraLauncher.CAMERA_PERMISSION_REQUEST_CODE) {
            onCameraLauncherRequestPermissionsResult(permission, grantResult);
        }
    }

    /**
     * Undoes the path the launcher stored for a canceled shot by writing oldPhotoPath back under
     * "userPhoto". When oldPhotoPath is null, putString with null removes the key. apply writes in
     * the background.
     */
    private void resetPhotoPathStoredOnTheEditor(SharedPreferences.Editor editor) {
        editor.putString("userPhoto", oldPhotoPath);
        editor.apply();
    }

    /**
     * Uses the old-password layout's visibility as the only state: if it is GONE, all six views
     * are shown, otherwise all are hidden. The save listener is attached only while the panel is
     * shown and removed when it is hidden, so a hidden button submits nothing.
     */
    private void hideOrShowChangePasswordPanel() {
        ConstraintLayout constraintLayout = findViewById(R.id.change_password_container);

        TextInputLayout layoutOldPassword = findViewById(R.id.activity_profile_layout_input_old_password);
        TextInputLayout layoutNewPassword = findViewById(R.id.activity_profile_layout_input_new_password);
        TextInputLayout layoutConfirmPassword = findViewById(R.id.activity_profile_layout_input_confirm_password);
        AppCompatButton saveButton = findViewById(R.id.activity_profile_button_save);
        Space partialSpace = findViewById(R.id.activity_profile_space_3);


        if (layoutOldPassword.getVisibility() == TextInputLayout.GONE) {
            constraintLayout.setVisibility(ConstraintLayout.VISIBLE);
            layoutOldPassword.setVisibility(TextInputLayout.VISIBLE);
            layoutNewPassword.setVisibility(TextInputLayout.VISIBLE);
            layoutConfirmPassword.setVisibility(TextInputLayout.VISIBLE);
            saveButton.setVisibility(AppCompatButton.VISIBLE);
            partialSpace.setVisibility(Space.VISIBLE);

            saveButton.setOnClickListener(new SaveNewPasswordClickListener());
        } else {
            constraintLayout.setVisibility(ConstraintLayout.GONE);
            layoutOldPassword.setVisibility(TextInputLayout.GONE);
            layoutNewPassword.setVisibility(TextInputLayout.GONE);
            layoutConfirmPassword.setVisibility(TextInputLayout.GONE);
            saveButton.setVisibility(AppCompatButton.GONE);
            partialSpace.setVisibility(Space.GONE);

            saveButton.setOnClickListener(null);
        }
    }

    /**
     * Builds and shows the non-cancelable email dialog, binds its inputs to fields, and wires its
     * save button to validation and changeEmailConfirmationTask. A new dialog and new bindings are
     * made on each call. The userId argument is not read; the request uses the field.
     */
    private void showDialogToChangeEmail(long userId) {

        View changeEmailDialogView = getLayoutInflater().inflate(R.layout.change_email_address_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        // The view is inflated with no parent and attached to the created dialog. The findViewById
        // lookups below run only after show(), once the dialog's content is in place.
        dialogToChangeEmailAddress = builder.create();
        dialogToChangeEmailAddress.setView(changeEmailDialogView);
        // With both cancel flags off, back and outside taps do nothing. The dialog closes only
        // through the close button or a status 1 confirmation.
        dialogToChangeEmailAddress.setCancelable(false);
        dialogToChangeEmailAddress.setCanceledOnTouchOutside(false);
        dialogToChangeEmailAddress.show();

        AppCompatImageButton closeButton = dialogToChangeEmailAddress.findViewById(R.id.close_dialog_button);
        closeButton.setOnClickListener(v -> dialogToChangeEmailAddress.dismiss());


        new_email_field = dialogToChangeEmailAddress.findViewById(R.id.new_email_address_field);
        FormUtil.EmailInputFilter emailInputFilter = new FormUtil.EmailInputFilter();
        new_email_field.setFilters(new InputFilter[] {emailInputFilter});

        digit_1 = dialogToChangeEmailAddress.findViewById(R.id.digit_1_field);
        digit_2 = dialogToChangeEmailAddress.findViewById(R.id.digit_2_field);
        digit_3 = dialogToChangeEmailAddress.findViewById(R.id.digit_3_field);
        digit_4 = dialogToChangeEmailAddress.findViewById(R.id.digit_4_field);
        digit_5 = dialogToChangeEmailAddress.findViewById(R.id.digit_5_field);
        digit_6 = dialogToChangeEmailAddress.findViewById(R.id.digit_6_field);


        AppCompatButton saveButton = dialogToChangeEmailAddress.findViewById(R.id.save_button_change_email);
        // Save reads the email and all six digits only when every input returns non-null text,
        // then checks just the email. On the very first attempt with a null text, newEmail is
        // still null, which insertedDataIsCorrect rejects as empty.
        saveButton.setOnClickListener(v -> {
            if (new_email_field.getText() != null && digit_1.getText() != null && digit_2.getText() != null && digit_3.getText() != null && digit_4.getText() != null && digit_5.getText() != null && digit_6.getText() != null) {
                newEmail = new_email_field.getText().toString();
                code_1 = digit_1.getText().toString();
                code_2 = digit_2.getText().toString();
                code_3 = digit_3.getText().toString();
                code_4 = digit_4.getText().toString();
                code_5 = digit_5.getText().toString();
                code_6 = digit_6.getText().toString();
                verificationCode = code_1 + code_2 + code_3 + code_4 + code_5 + code_6;
            }

            // Only the email is validated here. A wrong or short code is answered by the server
            // status that changeEmailConfirmationTask handles.
            if (insertedDataIsCorrect(newEmail)) {
                    showProgressDialog();
                    changeEmailConfirmationTask(accessToken, userId, verificationCode, newEmail);
            }
        });


        // The six watchers are identical except for their box. As soon as a box holds any
        // character, focus jumps to the next view found to its right, so the code can be typed
        // without tapping each box. Deleting a character never moves focus back.
        digit_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the box's own text, not the s argument. Both hold the same content here,
                // and a length of zero (after a delete) leaves focus where it is.
                if (digit_1.getText() != null && digit_1.getText().length() > 0) {
                    View nextView = digit_1.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        digit_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digit_2.getText() != null && digit_2.getText().length() > 0) {
                    View nextView = digit_2.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        digit_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digit_3.getText() != null && digit_3.getText().length() > 0) {
                    View nextView = digit_3.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        digit_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digit_4.getText() != null && digit_4.getText().length() > 0) {
                    View nextView = digit_4.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        digit_5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digit_5.getText() != null && digit_5.getText().length() > 0) {
                    View nextView = digit_5.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // For the last box, focusSearch may find a view outside the row or none at all; when it
        // returns null, focus stays on digit_6.
        digit_6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digit_6.getText() != null && digit_6.getText().length() > 0) {
                    View nextView = digit_6.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    /**
     * Toggles the password panel on each tap; see hideOrShowChangePasswordPanel for how the state
     * is read.
     */
    private class ChangePasswordButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideOrShowChangePasswordPanel();
        }
    }

    /**
     * Used after a 403 logout failure: it wipes local app data through Util.resetApplicationData,
     * opens the login screen and finishes this one. Error409NewFluxListener follows the same
     * steps.
     */
    private class Error403NewFluxListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Util.resetApplicationData(ProfileActivity.this, dbManager);
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private class Error409NewFluxListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Util.resetApplicationData(ProfileActivity.this, dbManager);
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Closes the profile screen after the strongly-denied permission message, because the photo
     * cannot be taken from here any more.
     */
    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * OK button of the email-changed message. It starts the send-transactions-before-logout flow.
     * This activity, which implements LogoutTaskResponder, is handed to the manager inside
     * sendPackets.
     */
    private class ForceLogoutListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SendTransactionsBeforeLogoutFields fields = new SendTransactionsBeforeLogoutFields();
            sendPackets(fields);
        }
    }

    /**
     * OK button after a successful account deletion; local data is removed and the app exits
     * through Util.deleteDataAndExit.
     */
    private class ForceLogoutButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Util.deleteDataAndExit(ProfileActivity.this, dbManager);
        }
    }

    /**
     * Positive answer to the change-email question. It only sends the request; the code dialog
     * opens later, from the response.
     */
    private class ChangeEmailAddressButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            changeEmailAddressTask(accessToken);
        }
    }


    /**
     * Sends an authenticated DELETE for the user id. Only an "OK" or "KO" status, an HTTP error or
     * a transport failure reaches the user, and every branch hides the progress dialog that
     * showProgressDialogAndLaunchDeleteAccountTask opened.
     */
    private void deleteAccountTask(String accessToken, long userId) {
        // A new queue is made for each call, and the finished listener stops it after its single
        // request, so no worker threads stay running after the answer.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // The numeric user id fills the path through %s; a stored default of 0 would be sent as
        // "0".
        String urlDeleteAccount = String.format("https://backend.example/wallet/v1/user/%s", userId);
        JsonObjectRequest deleteRequest = new JsonObjectRequest(
                Request.Method.DELETE,
                urlDeleteAccount,
                null,
                response -> {
                    Log.d(LOG_TAG, "DeleteAccountTask eseguito con successo: " + response);
                    hideProgressDialog();
                    try {
                        // A response without a string status throws JSONException, which is
                        // rethrown unchecked. A status other than "OK" or "KO" only hides the
                        // progress dialog.
                        String status = response.getString("status");
                        switch (status) {
                            case "OK":
                                showAlertDialog(getString(R.string.profile_delete_account_success), getString(android.R.string.ok), new ForceLogoutButtonListener());
                                break;
                            case "KO":
                                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                                break;
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                error -> {
                    // A non-null networkResponse means the server sent an HTTP status. A null one
                    // means no response arrived (timeout, no connection), and that case goes to
                    // Util.asyncTaskExecutedWithException with a listener that finishes the
                    // screen.
                    if (error.networkResponse != null) {
                        hideProgressDialog();
                        switch (error.networkResponse.statusCode) {
                            // 400 and 401 are both handled as an invalid session: the stored token
                            // is deleted and the app exits through the shared Util alert.
                            case 400:
                            case 401:
                                Util.showAlertFor401DeleteTokenAndExit(ProfileActivity.this, dbManager);
                                break;
                            case 500:
                                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                                break;
                            default:
                                Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con http status code IMPREVISTO: " + error.networkResponse.statusCode);
                                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                        }
                    } else {
                        Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con eccezione: " + error.getMessage());
                        hideProgressDialog();
                        Util.asyncTaskExecutedWithException(ProfileActivity.this, error, (dialog, which) -> finish());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Each attempt may wait 40000 ms. Because retry rethrows, the first timeout or failure
        // ends the request, and the value from getCurrentRetryCount does not lead to another
        // attempt. The three tasks below use the same policy.
        deleteRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(deleteRequest);
    }


    /**
     * Sends a PUT with the user id and the three password values. A "KO" answer carries an error
     * code that is mapped to a message, and the screen stays open so the user can try again; an
     * "OK" answer shows a success message whose OK button closes the screen.
     */
    public void changePasswordTask(String accessToken, String oldPassword, String newPassword, String confirmPassword, long userId) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("userId", userId);
        jsonBody.addProperty("oldPassword", oldPassword);
        jsonBody.addProperty("newPassword", newPassword);
        jsonBody.addProperty("confirmPassword", confirmPassword);

        // Serialized once into a final local so the anonymous request subclass can return it from
        // getBody. The JsonObjectRequest is given a null body, so only getBody supplies the bytes.
        final String requestBody = jsonBody.toString();

        String changePasswordURL = "https://backend.example/uaa/user/password";
        JsonObjectRequest changePasswordRequest = new JsonObjectRequest(
                Request.Method.PUT,
                changePasswordURL,
                null,
                response -> {
                    hideProgressDialog();
                    try {
                        // This endpoint reports its outcome in "message", not "status". For "KO",
                        // the "error" field selects the text: "100" mismatch, "101" wrong old
                        // password, "102" user not found, anything else unexpected.
                        String message = response.getString("message");
                        switch (message) {
                            case "OK":
                                showAlertDialog(getString(R.string.profile_password_change_success), getString(android.R.string.ok), (dialog, which) -> finish());
                                break;
                            case "KO":
                                String error = response.getString("error");
                                String stringToBeShown;
                                switch (error) {
                                    case "100":
                                        stringToBeShown = getString(R.string.password_confirm_error);
                                        // insertedDataIsValid already rejects differing new and
                                        // confirm values, so "100" only arrives if the server
                                        // compares them differently.
                                        Log.e(LOG_TAG, "Error - change password: server says the passwords do not match. This case should be avoided on the app's side");
                                        break;
                                    case "101":
                                        stringToBeShown = getString(R.string.profile_error_invalid_old_password);
                                        break;
                                    case "102":
                                        stringToBeShown = getString(R.string.profile_error_user_not_found);
                                        break;
                                    default:
                                        stringToBeShown = getString(R.string.unexpected_error);
                                }
                                // No listener on this alert, so the activity and the filled panel
                                // stay as they are for another attempt.
                                showAlertDialog(stringToBeShown, getString(android.R.string.ok), null);
                                break;
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                error -> {
                    if (error.networkResponse != null) {
                        hideProgressDialog();
                        switch (error.networkResponse.statusCode) {
                            case 400:
                            case 401:
                                Util.showAlertFor401DeleteTokenAndExit(ProfileActivity.this, dbManager);
                                break;
                            case 500:
                                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                                break;
                            default:
                                Log.e(LOG_TAG, "Errore: ChangePasswordTask ritorna http status code IMPREVISTO " + error.networkResponse.statusCode);
                                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                        }
                    } else {
                        // Unlike the delete task, a transport failure here passes a null listener,
                        // so the screen stays open after the message.
                        Log.e(LOG_TAG, "Errore: ChangePasswordTask lancia eccezione: " + error.getMessage());
                        hideProgressDialog();
                        Util.asyncTaskExecutedWithException(ProfileActivity.this, error, null);
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // This request sends the token in an XAuth header; the other three tasks use
                // Authorization.
                headers.put("XAuth", "Bearer " + accessToken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        changePasswordRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(changePasswordRequest);
    }

    /**
     * GET that starts the email change. The response's userId replaces the field, and the code
     * dialog opens only when status is 0 or 2. Any other status shows nothing. No progress dialog
     * is opened before this request, so the error branches call hideProgressDialog with none
     * showing.
     */
    public void changeEmailAddressTask(String accessToken) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // The path ends with the text of the differentiate_flavour_user_info string resource, so
        // the endpoint can differ between builds. changeEmailConfirmationTask builds its path the
        // same way.
        String urlChangeEmailAddress = "https://backend.example/wallet/v1/user/email/change/" + getString(R.string.differentiate_flavour_user_info);
        JsonObjectRequest changeEmailAddressRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlChangeEmailAddress,
                null,
                response -> {
                    Log.d(LOG_TAG, "ChangeEmailAddressTask eseguito con successo: " + response);
                    try {
                        // getLong throws when userId is missing, and the exception is rethrown
                        // unchecked before the status is read.
                        userId = response.getLong("userId");
                        if (response.getInt("status") == 0 || response.getInt("status") == 2) {
                            showDialogToChangeEmail(userId);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },

                error -> {
                    // A 500 shows the server-error text; every other HTTP status shows the generic
                    // one. Both finish the screen when OK is tapped.
                    if (error.networkResponse != null) {
                        Log.e(LOG_TAG, "ChangeEmailAddressTask fallito con httpStatusCode: " + error.networkResponse.statusCode);
                        hideProgressDialog();
                        if (error.networkResponse.statusCode == 500) {
                            showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                        } else {
                            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                        }
                    } else {
                        Log.e(LOG_TAG, "ChangeEmailAddressTask fallito con eccezione: " + error);
                        hideProgressDialog();
                        Util.asyncTaskExecutedWithException(ProfileActivity.this, error, null);
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                // Sends only the language code of the default locale, for example "it" for an
                // Italian locale, so the server can answer in that language.
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                headers.put("Content-Type", "application/json");
                headers.put("Connection", "close");
                return headers;
            }

        };
        changeEmailAddressRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(changeEmailAddressRequest);
    }

    /**
     * POSTs the user id, the joined code and the new email. Its parameters shadow the fields of
     * the same names, and the caller passes those fields. The status in the response decides
     * whether the dialog is reset, closed or left alone.
     */
    public void changeEmailConfirmationTask(String accessToken, Long userId, String verificationCode, String newEmail) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        String urlVerifyNewEmailAddress = "https://backend.example/wallet/v1/user/email/change/confirm/" + getString(R.string.differentiate_flavour_user_info);
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("userId", userId);
        jsonBody.addProperty("verificationCode", verificationCode);
        jsonBody.addProperty("newEmail", newEmail);

        final String requestBody = jsonBody.toString();

        // As in changePasswordTask, the request object gets a null body and getBody below returns
        // the serialized JSON.
        JsonObjectRequest changeEmailConfirmationRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlVerifyNewEmailAddress,
                null,
                response -> {
                    Log.d(LOG_TAG, "ChangeEmailConfirmationTask eseguito con successo: " + response);
                    hideProgressDialog();
                    try {
                        int status = response.getInt("status");
                        // -2 and -1 both clear the email field and all six digits, then show their
                        // message (email already in use, wrong code) over the still-open dialog. 1
                        // closes the dialog and shows a message whose OK starts the forced logout.
                        // Any other status only hides the progress dialog.
                        switch (status) {
                            case -2:
                                // These inputs are only bound once showDialogToChangeEmail has
                                // run, which is the only place this task is started from.
                                new_email_field.getText().clear();
                                digit_1.getText().clear();
                                digit_2.getText().clear();
                                digit_3.getText().clear();
                                digit_4.getText().clear();
                                digit_5.getText().clear();
                                digit_6.getText().clear();
                                showAlertDialog(getString(R.string.email_address_already_in_use), getString(android.R.string.ok), null);
                                break;
                            case -1:
                                new_email_field.getText().clear();
                                digit_1.getText().clear();
                                digit_2.getText().clear();
                                digit_3.getText().clear();
                                digit_4.getText().clear();
                                digit_5.getText().clear();
                                digit_6.getText().clear();
                                showAlertDialog(getString(R.string.wrong_code), getString(android.R.string.ok), null);
                                break;
                            case 1:
                                dialogToChangeEmailAddress.dismiss();
                                showAlertDialog(getString(R.string.link_to_new_email_address), getString(android.R.string.ok), new ForceLogoutListener());
                                break;
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                },
                error -> {
                    if (error.networkResponse != null) {
                        Log.e(LOG_TAG, "ChangeEmailConfirmationTask fallito con httpStatusCode: " + error.networkResponse.statusCode);
                        hideProgressDialog();
                        if (error.networkResponse.statusCode ==500) {
                            showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                        } else{
                            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                        }
                    } else {
                        // A transport failure passes a null listener, so the code dialog stays
                        // open behind the message.
                        Log.e(LOG_TAG, "ChangeEmailConfirmationTask fallito con eccezione: " + error);
                        hideProgressDialog();
                        Util.asyncTaskExecutedWithException(ProfileActivity.this, error, null);

                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                headers.put("Content-Type", "application/json");
                headers.put("Connection", "close");
                return headers;
            }

        };
        changeEmailConfirmationRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(changeEmailConfirmationRequest);
    }


    /**
     * Starts the send-before-logout flow once: a non-null manager means one is already running and
     * the call does nothing. With no connection, only a toast appears and the manager stays null,
     * so a later call can still start it.
     */
    private void sendPackets(final SendTransactionsTaskFields fields) {
        Log.d(LOG_TAG, "sendPackets()");

        if (sendTransactionsManager == null) {

            boolean phoneIsConnectedToInternet = internetConnectivityMonitor.phoneIsConnectedToInternet();
            if (phoneIsConnectedToInternet) {
                // The manager is built and its first task started inside a runnable given to
                // runOnUiThread. That runs it at once when already on the main thread, otherwise
                // it is queued there.
                Runnable runnable = () -> {
                    sendTransactionsManager = new SendTransactionsManager(this, dbManager, fields);
                    sendTransactionsManager.executeNextTask();
                };
                runOnUiThread(runnable);
            } else {
                ToastManager.showCustomToast(R.string.no_networks_available, ProfileActivity.this);
            }
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure, putting the error and focus on that
     * field: old empty, new empty, confirm empty, new too short, then new differing from confirm.
     * For example, old "ab1", new "", confirm "x" fails at the second check, on the new-password
     * field.
     */
    private boolean insertedDataIsValid(String oldPassword, String newPassword, String confirmPassword) {

        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordEditText.setError(getText(R.string.error_mypassword));
            oldPasswordEditText.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordEditText.setError(getText(R.string.error_mypassword));
            newPasswordEditText.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordEditText.setError(getText(R.string.error_mypassword));
            confirmPasswordEditText.requestFocus();
            return false;
        }


        if (FormUtil.isPasswordTooShort(newPassword)) {
            newPasswordEditText.setError(getText(R.string.error_short_password));
            newPasswordEditText.requestFocus();
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordEditText.setError(getText(R.string.password_confirm_error));
            confirmPasswordEditText.requestFocus();
            return false;
        }
        return true;
    }


    /**
     * Used by both the zero-wallet path and the second confirmation, so the progress dialog is
     * always open before deleteAccountTask runs and its lambdas hide it.
     */
    private void showProgressDialogAndLaunchDeleteAccountTask() {
        showProgressDialog();
        deleteAccountTask(accessToken, userId);
    }

    /**
     * Decides by the number of stored wallets: none shows a notice, one opens its summary
     * directly, two show a picker dialog. For three or more nothing happens. The gift variant
     * below follows the same steps with different targets.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> wallets = dbManager.getAllWallets();
        AlertDialog walletsDialog = new AlertDialog.Builder(this).create();
        switch (wallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, wallets.get(0).getId());
                break;
            case 2:
                // The picker is inflated into a plain AlertDialog, and each row is filled from one
                // wallet; the list order from getAllWallets decides which wallet is row one.
                View walletsDialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                walletsDialog.setView(walletsDialogView);
                walletsDialog.show();

                ConstraintLayout layoutWallet1 = walletsDialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchantWallet1 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView creditWallet1 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView merchantWallet2 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView creditWallet2 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet firstWallet = wallets.get(0);
                merchantWallet1.setText(firstWallet.getName());
                // The balance is formatted with the wallet's decimal places, currency and scale
                // factor, and the result is placed in the view with a shrunken currency symbol.
                Util.shrinkCurrencySymbolAndSetInTextView(creditWallet1, Util.formatToStringAmount(firstWallet.getBalance(), firstWallet.getDecimalPlaces(), firstWallet.getCurrency(), firstWallet.getScaleFactor()));

                Wallet secondWallet = wallets.get(1);
                merchantWallet2.setText(secondWallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(creditWallet2, Util.formatToStringAmount(secondWallet.getBalance(), secondWallet.getDecimalPlaces(), secondWallet.getCurrency(), secondWallet.getScaleFactor()));

                // Each row gets its own listener holding that wallet's id; tapping a row opens
                // that wallet's summary and finishes this screen.
                layoutWallet1.setOnClickListener(new ChosenWalletListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletListener(secondWallet.getId()));
                break;
            default:
                break;
        }
    }

    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> wallets = dbManager.getAllWallets();
        AlertDialog walletsDialog = new AlertDialog.Builder(this).create();
        switch (wallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToGiftActivity(this, wallets.get(0).getId());
                break;
            case 2:
                View walletsDialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                walletsDialog.setView(walletsDialogView);
                walletsDialog.show();

                ConstraintLayout layoutWallet1 = walletsDialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchantWallet1 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView creditWallet1 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView merchantWallet2 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView creditWallet2 = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet firstWallet = wallets.get(0);
                merchantWallet1.setText(firstWallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(creditWallet1, Util.formatToStringAmount(firstWallet.getBalance(), firstWallet.getDecimalPlaces(), firstWallet.getCurrency(), firstWallet.getScaleFactor()));

                Wallet secondWallet = wallets.get(1);
                merchantWallet2.setText(secondWallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(creditWallet2, Util.formatToStringAmount(secondWallet.getBalance(), secondWallet.getDecimalPlaces(), secondWallet.getCurrency(), secondWallet.getScaleFactor()));

                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(secondWallet.getId()));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the gift screen for the chosen wallet. The listener removes itself first so a quick
     * second tap on the same row does nothing, and then finishes the profile screen.
     * ChosenWalletListener does the same for the summary screen.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(ProfileActivity.this, walletId);
            finish();
        }
    }

    private class ChosenWalletListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(ProfileActivity.this, walletId);
            finish();
        }
    }

    /**
     * Deletion is only offered when no local transactions are stored. A failed lookup or stored
     * records show a message whose OK button finishes the screen. Otherwise a warning with a
     * cancel button appears, and the warning is also spoken.
     */
    private class DeleteAccountButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean transactionsTablePresentRecords;
            try {
                // Any exception from the check, not only a database one, ends in the
                // unexpected-error alert.
                transactionsTablePresentRecords = dbManager.containsTransactions();
            } catch (Exception e) {
                String message = getString(R.string.unexpected_error);
                String positiveButtonText = getString(android.R.string.ok);
                DialogInterface.OnClickListener positiveButtonListener = (dialog, which) -> finish();
                showAlertDialog(message, positiveButtonText, positiveButtonListener);
                return;
            }
            if (transactionsTablePresentRecords) {
                String message = getString(R.string.profile_error_sync_needed);
                String positiveButtonText = getString(android.R.string.ok);
                DialogInterface.OnClickListener positiveButtonListener = (dialog, which) -> finish();
                showAlertDialog(message, positiveButtonText, positiveButtonListener);
            } else {
                String message = String.format(getString(R.string.profile_delete_warning), getString(R.string.app_name).toUpperCase());
                String positiveButtonText = getString(android.R.string.ok);
                String negativeButtonText = getString(R.string.profile_delete_cancel_button_text);
                DialogInterface.OnClickListener positiveButtonListener = new FirstConfirmationDeleteAccountButtonListener();
                showAlertDialog(message, positiveButtonText, negativeButtonText, positiveButtonListener, null);

                try {
                    // The speech is queued right after the dialog is shown, so the user hears it
                    // while the warning is on screen.
                    speakDeleteAccount();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
                }
            }
        }
    }

    /**
     * Second step of deletion, picked by wallet count. With no wallets the delete request starts
     * at once. With one or two, a further warning lists each wallet id and balance and needs
     * another OK. For three or more nothing happens.
     */
    private class FirstConfirmationDeleteAccountButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            List<Wallet> wallets = dbManager.getAllWallets();
            switch (wallets.size()) {
                case 0:
                    showProgressDialogAndLaunchDeleteAccountTask();
                    break;
                case 1:
                    Wallet wallet = wallets.get(0);
                    String idFirstWallet = String.valueOf(wallet.getId());
                    // Uses the three-argument formatToStringAmount, without the scale factor that
                    // the wallet pickers pass.
                    String balanceFirstWallet = Util.formatToStringAmount(
                            wallet.getBalance(),
                            wallet.getDecimalPlaces(),
                            wallet.getCurrency());
                    String message = String.format(getString(R.string.profile_delete_single_wallet_warning), idFirstWallet, balanceFirstWallet);
                    String positiveButtonText = getString(android.R.string.ok);
                    String negativeButtonText = getString(android.R.string.cancel);
                    DialogInterface.OnClickListener positiveButtonListener = new SecondConfirmationDeleteAccountButtonListener();
                    showAlertDialog(message, positiveButtonText, negativeButtonText, positiveButtonListener, null);
                    break;
                case 2:
                    Wallet firstWallet = wallets.get(0);
                    Wallet secondWallet = wallets.get(1);

                    String idW1 = String.valueOf(firstWallet.getId());
                    String idW2 = String.valueOf(secondWallet.getId());
                    String balanceW1 = Util.formatToStringAmount(firstWallet.getBalance(), firstWallet.getDecimalPlaces(), firstWallet.getCurrency());
                    String balanceW2 = Util.formatToStringAmount(secondWallet.getBalance(), secondWallet.getDecimalPlaces(), secondWallet.getCurrency());
                    // The format string gets four values in order: first id, first balance, second
                    // id, second balance.
                    String message1 = String.format(getString(R.string.profile_delete_double_wallet_warning), idW1, balanceW1, idW2, balanceW2);
                    String positiveButtonText1 = getString(android.R.string.ok);
                    String negativeButtonText1 = getString(android.R.string.cancel);
                    DialogInterface.OnClickListener positiveButtonListener1 = new SecondConfirmationDeleteAccountButtonListener();
                    showAlertDialog(message1, positiveButtonText1, negativeButtonText1, positiveButtonListener1, null);
                    break;
                default:
                    // unexpected number of wallets
                    break;
            }
        }
    }

    /**
     * Last OK of the one- and two-wallet paths; it starts the delete request with its progress
     * dialog.
     */
    private class SecondConfirmationDeleteAccountButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgressDialogAndLaunchDeleteAccountTask();
        }
    }

    /**
     * Submits the panel only when all three inputs return non-null text and insertedDataIsValid
     * accepts them. The progress dialog opens before changePasswordTask, whose lambdas hide it.
     */
    private class SaveNewPasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Editable oldPasswordEditable = oldPasswordEditText.getText();
            Editable newPasswordEditable = newPasswordEditText.getText();
            Editable confirmPasswordEditable = confirmPasswordEditText.getText();
            if (oldPasswordEditable != null && newPasswordEditable != null && confirmPasswordEditable != null) {
                String oldPassword = oldPasswordEditable.toString();
                String newPassword = newPasswordEditable.toString();
                String confirmPassword = confirmPasswordEditable.toString();
                if (insertedDataIsValid(oldPassword, newPassword, confirmPassword)) {
                    showProgressDialog();
                    changePasswordTask(accessToken, oldPassword, newPassword, confirmPassword, userId);
                }
            }
        }
    }

    /**
     * Called when the logout starts; the progress dialog stays until a success or failure callback
     * hides it or the screen changes.
     */
    @Override
    public void logoutStarted() {
        showProgressDialog();
    }

    /**
     * Maps the body to LogoutResponseDTO with Gson. A mapping exception goes through
     * logoutFailedWithException. A result of exactly "OK" leads to a farewell toast, a local data
     * reset, the next queued send task if a manager exists, and the login screen. A null or other
     * result is turned into an exception and handled as a failure.
     */
    @Override
    public void logoutSucceeded(String httpResponseBody) {
        Log.d(LOG_TAG, "LogoutTask succeeded: responseBody = " + httpResponseBody);
        Gson gson = new Gson();
        LogoutResponseDTO logoutInfoDTO;
        try {
            logoutInfoDTO = gson.fromJson(httpResponseBody, LogoutResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            logoutFailedWithException(e);
            return;
        }
        String logoutInfoDTOResult = logoutInfoDTO.getResult();
        if (logoutInfoDTOResult != null && logoutInfoDTOResult.equals("OK")) {
            String cheersString = String.format(
                    getString(R.string.cheers),
                    getString(R.string.app_name));
            ToastManager.showCustomToast(cheersString, ProfileActivity.this);
            // Local data is reset before the next task runs and before the login screen starts.
            Util.resetApplicationData(ProfileActivity.this, dbManager);
            if (sendTransactionsManager != null) {
                Runnable runnable = () -> {
                    sendTransactionsManager.executeNextTask();
                };
                runOnUiThread(runnable);
            }
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            Exception exception = new Exception("Response inaspettata: result = " + logoutInfoDTOResult);
            logoutFailedWithException(exception);
        }

    }

    /**
     * Clears the manager so sendPackets can start a new flow, and dismisses the send progress
     * dialog. The status code then picks the reaction: 400/401 delete the token and exit, 403 and
     * 409 reset data and go to login, 500 and others only show a toast.
     */
    @Override
    public void logoutFailedWithHttpStatusCode(int statusCode) {
        Log.d(LOG_TAG, "logoutFailedWithHttpStatusCode = " + statusCode);
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        switch (statusCode) {
            case 400:
            case 401:
                hideProgressDialog();
                Util.showAlertFor401DeleteTokenAndExit(ProfileActivity.this, dbManager);
                break;
            case 403:
                error403NewFlux();
                break;
            case 409:
                error409NewFlux();
                break;
            case 500:
                serverError();
                break;
            default:
                Log.e(LOG_TAG, "Errore: statusCode IMPREVISTO: " + statusCode);
                manageUnexpectedHttpError();
        }

    }

    /**
     * Disabled-user path: it shows a message whose OK button resets local data and opens the login
     * screen.
     */
    public void error403NewFlux() {
        hideProgressDialog();
        String message = getString(R.string.error_user_disabled);
        String positiveButtonText = getString(android.R.string.ok);
        showAlertDialog(message, positiveButtonText, new Error403NewFluxListener());
    }

    /**
     * The message names the app and warns that the account is logged in elsewhere; its OK button
     * resets local data and opens the login screen.
     */
    public void error409NewFlux() {
        hideProgressDialog();
        String message = String.format(getString(R.string.logged_in_elsewhere), getString(R.string.app_name));
        String positiveButtonText = getString(android.R.string.ok);
        showAlertDialog(message, positiveButtonText, new Error409NewFluxListener());
    }

    /**
     * Shows only a toast after hiding the progress dialog; the screen stays open and local data is
     * kept.
     */
    private void serverError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.internalServerError, ProfileActivity.this);
    }

    private void manageUnexpectedHttpError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.unexpected_error, ProfileActivity.this);
    }

    /**
     * Same clean-up as the HTTP failure path. A Volley NoConnectionError gets the connection
     * message; every other exception gets the unexpected-error toast.
     */
    @Override
    public void logoutFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: task fallisce per eccezione: " + e.getMessage());
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if (e instanceof NoConnectionError) {
            hideProgressDialog();
            ToastManager.showCustomToast(R.string.utils_error_connection_server, ProfileActivity.this);
        } else {
            manageUnexpectedHttpError();
        }
    }


    @Override
    public void onCameraLauncherRequestPermissionsResult(String[] permission, int[] grantResult) {
        // PermissionsUtil reduces the arrays to one outcome code. The granted and the canceled
        // outcomes both call safelyLaunchCameraIntent again, so the launcher runs its check once
        // more. Only the strongly denied outcome closes the screen, through its listener.
        int outcome = PermissionsUtil.permissionRequestOutcome(this, permission, grantResult);
        switch (outcome) {
            case 1: // granted
                cameraLauncher.safelyLaunchCameraIntent();
                break;
            case 2: // denied
                showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permission, grantResult),
                        getString(android.R.string.ok),
                        null);
                break;
            case 3: // strongly denied
                showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permission, grantResult),
                        getString(android.R.string.ok),
                        new StronglyDeniedPermissionsListener());
                break;
            case 4: // canceled
                Log.w(LOG_TAG, "PERMISSIONS_CANCELED");
                cameraLauncher.safelyLaunchCameraIntent();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the camera result using the path the launcher left under "userPhoto". RESULT_OK
     * keeps it as the new photo; RESULT_CANCELED restores the previous path and deletes the unused
     * file. Any other result code changes nothing, so the new path stays stored.
     */
    @Override
    public void onCameraLauncherResult(int resultCode, Intent data) {
        final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        String path;

        Log.d(LOG_TAG, "Pic taken");


        path = sharedPreferences.getString("userPhoto", null);

        // With no stored path, nothing runs, including the file clean-up on cancel.
        if (TextUtils.isEmpty(path)) return; // in tutti i casi che seguono la variabile path non deve essere nulla o vuota

        switch (resultCode) {
            case RESULT_OK:
                // On success the picture is added to the gallery, remembered as oldPhotoPath,
                // flagged with "userPhotoUpdated" = true (nothing here sets it back), given a
                // visible border and shown in the circle view.
                ImagesUtil.androidGalleryAddPic(this, path);
                oldPhotoPath = path;
                editor.putBoolean("userPhotoUpdated", true);
                editor.apply();
                onImageLoaded(true);
                ImagesUtil.updateImageView(path, circleImageView);
                break;
            case RESULT_CANCELED:
                resetPhotoPathStoredOnTheEditor(editor);
                deleteUnusedFileOnResultCanceled(path);
                break;
            default:
        }
    }

    /**
     * Delegates file removal to the launcher, which created the file for the canceled shot.
     */
    @Override
    public void deleteUnusedFileOnResultCanceled(String path) {
        cameraLauncher.deleteFileOnPath(path);
    }

    /**
     * Called by the launcher when no camera can take the shot; it shows only a centered toast.
     */
    @Override
    public void noCameraAvailable() {
        ToastManager.showCenteredCustomToast(R.string.no_camera_available, ProfileActivity.this);
    }

    /**
     * Toggles only the border ring. INVISIBLE keeps its space in the layout, so the photo does not
     * shift when the border hides.
     */
    @Override
    public void onImageLoaded(boolean isPhotoPresent) {
        if (isPhotoPresent) {
            imageBorder.setVisibility(CircleImageView.VISIBLE);
        } else {
            imageBorder.setVisibility(CircleImageView.INVISIBLE);
        }
    }

    private void speakDeleteAccount() {
        String vocalMessage = getString(R.string.vocal_message_delete_account);
        // QUEUE_FLUSH drops any speech still queued, so repeated taps restart the message instead
        // of stacking it.
        textToSpeech.speak(vocalMessage, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Checks the new email in two steps: empty or null first, then FormUtil's format check. The
     * first failure puts the error and focus on the email field and returns false; the code digits
     * are not looked at.
     */
    private boolean insertedDataIsCorrect(String email) {

        if (TextUtils.isEmpty(email)) {
            new_email_field.setError(getString(R.string.error_email_required));
            new_email_field.requestFocus();
            return false;
        }

        if (FormUtil.isEmailInvalid(email)) {
            new_email_field.setError(getString(R.string.error_invalid_email));
            new_email_field.requestFocus();
            return false;
        }

        return true;
    }

}
