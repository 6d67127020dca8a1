/*
 * Lets the user write a titled message with an optional image from the camera or gallery and POST
 * it as JSON to the server endpoint of one wallet, authorised with the stored bearer token. The
 * send button listener checks connectivity and both fields, then picks the wallet. With one wallet
 * it uses that wallet. With two, it matches the OPERATOR_NAME extra or hands the extras to
 * OperatorChoiceFragment. validateFieldsAndSendMsgForWallet, also reachable through the
 * MsgToOperatorSender method sendMsgForWallet, encodes the attachment and fires the request.
 * Camera and gallery results set the shared imageAttachmentGetter, a successful send clears it,
 * and the send listener is detached while a request is in flight. The bottom navigation opens
 * other screens, choosing the wallet screens by how many wallets are stored.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.images_utils.CameraLauncher;
import it.garnotix.myapplication.images_utils.CameraLauncherClientActivity;
import it.garnotix.myapplication.images_utils.GalleryLauncherClientActivity;
import it.garnotix.myapplication.images_utils.ImageGalleryLauncher;
import it.garnotix.myapplication.images_utils.ImagesUtil;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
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
import java.util.Map;
import java.util.Objects;

/**
 * Camera and gallery callbacks come through the two client interfaces, and the operator choice
 * comes back through MsgToOperatorSender.
 */
public class SendMsgToOperatorActivity extends ActivityWithDialogs implements CameraLauncherClientActivity, GalleryLauncherClientActivity, MsgToOperatorSender {
    private static final String LOG_TAG = "SendMsgToOperActivity";
    /**
     * Key under which CameraLauncher stores the photo file path in the "myPreferences" file;
     * onCameraLauncherResult reads the same key back, so the two uses must stay identical.
     */
    private final String SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY = "SendMsgToOperActivity_SAVE_PHOTO_KEY";
    private DBManager dbManager;
    /**
     * Read once in onCreate and sent as the Bearer token in every request built by
     * sendMsgToOperatorTask.
     */
    private String accessToken;

    private ImageView attachmentImageView;
    private CameraLauncher cameraLauncher;
    private ImageGalleryLauncher imageGalleryLauncher;
    private AppCompatButton sendMsgButton;
    /**
     * Null means no attachment. Each camera or gallery result replaces it, so the latest pick
     * wins, and a successful send resets it to null.
     */
    private ImageAttachmentGetter imageAttachmentGetter = null;
    private TextInputEditText titleEditText;
	private TextInputEditText msgView;

    /**
     * Queried by the send button listener before any validation, so an offline tap shows a toast
     * and does nothing else.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_msg_to_operator);

        // The handle is kept for the activity's lifetime and closed in onDestroy.
        dbManager = DBManager.getInstance(this);

        // -1 is the sentinel default for a missing extra. finish() only schedules the close, so
        // the rest of onCreate still runs and the views are bound either way.
        if (getIntent() == null || getIntent().getIntExtra("TYPE_OF_MESSAGE", -1) == -1)
        {
            Log.e(LOG_TAG, "Errore: SendMsgToOperatorActivity non ha l'intent extra TYPE_OF_MESSAGE");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }

        // Same preferences file that onCameraLauncherResult reads the photo path from, so
        // CameraLauncher and the result handler share one store.
        SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(sharedPreferences);

        titleEditText = findViewById(R.id.send_msg_to_operator_title_edit_text);
		msgView = findViewById(R.id.send_msg_to_operator_body_edit_text); // body edittext
        // Any type other than 1 or 2, including the -1 default, gets the generic message hint.
        int type = getIntent().getIntExtra("TYPE_OF_MESSAGE", -1);
        // types 1 and 2 are failure reports
        if (type == 1 || type == 2)
            titleEditText.setHint(getResources().getString(R.string.report_failure_to_operator_title_hint));
        else
            titleEditText.setHint(getResources().getString(R.string.send_msg_to_operator_title_hint));

		attachmentImageView = findViewById(R.id.send_msg_to_operator_chosen_image);
        AppCompatImageView useCameraButton = findViewById(R.id.send_msg_to_operator_use_camera_button);
        AppCompatImageView pickFromGalleryButton = findViewById(R.id.send_msg_to_operator_pick_from_gallery_button);
        sendMsgButton = findViewById(R.id.send_msg_to_operator_button);

        // bottom navigation view
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_menu);
        // Returning false leaves the highlighted item unchanged, so the menu item selected just
        // above stays marked while the user navigates away.
        bottomNavigationView.setOnItemSelectedListener( item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    Intent homeIntent = new Intent(this, MainActivity.class);
                    startActivity(homeIntent);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    Intent notificationsIntent = new Intent(this, NotificationListActivity.class);
                    startActivity(notificationsIntent);
                    break;
                case R.id.bottom_navigation_view_gifts:
                    // Gifts and wallets need a wallet id, so these two entries go through the
                    // wallet-count helpers rather than a fixed intent.
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent menuIntent = new Intent(this, SidebarActivity.class);
                    startActivity(menuIntent);
                    // Only the menu entry gets the custom slide transition; the other targets open
                    // with the default animation.
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    break;
            }
            return false;
        });

        // The launcher gets the preferences and key so that the photo path survives while the
        // camera app is in front; onCameraLauncherResult later reads it from there.
        cameraLauncher = new CameraLauncher(this, sharedPreferences, SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY);
        useCameraButton.setOnClickListener(view -> cameraLauncher.safelyLaunchCameraIntent());

        imageGalleryLauncher = new ImageGalleryLauncher(this);
        pickFromGalleryButton.setOnClickListener(view -> imageGalleryLauncher.safelyLaunchGetImageIntent());

        // This listener is removed while a request is pending and a fresh instance is set again in
        // the response handlers.
        sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());

        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

		// One watcher serves both fields because it always re-reads both, so an edit in either one
		// recomputes the button state.
		titleEditText.addTextChangedListener(textWatcher);
		msgView.addTextChangedListener(textWatcher);
	}

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so a user with no stored wallet is
        // stopped even when returning to this screen; tapping OK finishes the activity.
        if (dbManager.getAllWallets().size() == 0)
            showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok),
                    (dialog, which) -> finish());
    }

    @Override
	protected void onDestroy() {
        // The database is closed before super.onDestroy so no later lifecycle step can reach it.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // The two checks are independent, and a request code matching neither is ignored apart
        // from the super call.
        if (requestCode == StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode())
            onCameraLauncherResult(resultCode, resultIntent);
        if (requestCode == StartActivityForResultsCode.PICK_IMAGE.getCode())
            onGalleryLauncherResult(resultCode, resultIntent);
    }

    /*
    The permissions are asked in runtime when needed, it's called by Android automatically as a
    result of a requestPermissions method call
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission "
                + Arrays.toString(permissions) +  ", grantResult" + Arrays.toString(grantResults));
        // 4 and 5 are the literal request codes for the camera and gallery permission flows; any
        // other code is only logged.
        switch (requestCode){
            case 4:{ // camera dependant action
                onCameraLauncherRequestPermissionsResult(permissions, grantResults);
                break;
            }
            case 5:{ // gallery dependant action
                onGalleryLauncherRequestPermissionsResult(permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void sendMsgForWallet(int walletId) {
        validateFieldsAndSendMsgForWallet(walletId);
    }

    /**
     * Repeats the title and body checks because sendMsgForWallet can reach this method without the
     * button listener. Text is trimmed, so a title of "   " counts as empty: the keyboard opens on
     * the title and nothing is sent.
     */
    private void validateFieldsAndSendMsgForWallet(int walletId)
    {
        //--------------------------------------------------------
        // check for fields validation

        EditText titleView = findViewById(R.id.send_msg_to_operator_title_edit_text);
        String title = titleView.getText().toString().trim();
        if (title.isEmpty()) {
            FormUtil.showSoftKeyboard(titleView, SendMsgToOperatorActivity.this);
            return;
        }

		String body = msgView.getText().toString().trim();
        if (body.isEmpty()) {
            FormUtil.showSoftKeyboard(msgView, SendMsgToOperatorActivity.this);
            return;
        }

        msgView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        //--------------------------------------------------------
        // fields are valid, proceed to the actual sending

        sendMsgButton.setOnClickListener(null);

        // The server always receives the attachment property; it is the empty string when no image
        // was chosen or the image could not be encoded.
        String encodedBitmapAttachment = "";
        if (imageAttachmentGetter != null)
        {
            encodedBitmapAttachment = imageAttachmentGetter.getEncodedBitmapAttachment();
            // A failed decode does not block the send: the user gets a toast and the message goes
            // out without an image.
            if (encodedBitmapAttachment == null) {
                ToastManager.showCenteredCustomToast(R.string.send_msg_image_attaching_failed, SendMsgToOperatorActivity.this);
                encodedBitmapAttachment = "";
            }
        }

        // The type and phone number are re-read from the launching intent at send time. The phone
        // number is null when that extra is absent.
        int type = getIntent().getIntExtra("TYPE_OF_MESSAGE", -1);
        String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER_MESSAGE");

        // The progress dialog is hidden in both the success and the error handler of the request.
        showProgressDialog(getResources().getString(R.string.getBToken));
        sendMsgToOperatorTask(accessToken, title, body, encodedBitmapAttachment, walletId, type, phoneNumber);
    }

    /**
     * Navigation for the wallets tab. 0 wallets shows an alert, 1 opens that wallet's summary
     * directly, and 2 shows a picker dialog with one row per wallet. Any other count matches no
     * case, so nothing happens.
     */
    private void makeActionDependingOnNumberOfActiveWallets(){
        List<Wallet> wallets = dbManager.getAllWallets();

        int counter = wallets.size();
        // Created up front but shown only in the two-wallet case.
        final AlertDialog walletsDialog = new AlertDialog.Builder(this).create();
        switch (counter){
            case 0:{
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            }
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, wallets.get(0).getId());
                break;

            case 2:
                View dialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                walletsDialog.setView(dialogView);
                walletsDialog.show();

                ConstraintLayout layoutWallet1 = dialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = dialogView.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1MerchantTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1CreditTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2MerchantTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2CreditTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                final Wallet wallet1 = wallets.get(0);
                wallet1MerchantTextView.setText(wallet1.getName());
                // The balance is turned into display text from the wallet's decimal places,
                // currency and scale factor; Util then sets it with a smaller currency symbol.
                String credit = Util.formatToStringAmount(wallet1.getBalance(),
                        wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1CreditTextView, credit);

                final Wallet wallet2 = wallets.get(1);
                wallet2MerchantTextView.setText(wallet2.getName());
                credit = Util.formatToStringAmount(wallet2.getBalance(),
                        wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2CreditTextView, credit);

                // Each row carries its wallet id. Tapping it opens the summary for that wallet and
                // finishes this activity.
                layoutWallet1.setOnClickListener(new ChosenWalletListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletListener(wallet2.getId()));
                break;
        }
    }

    /**
     * Same wallet-count rules as the wallets tab, but the targets are the gift screens and the
     * picker rows use ChosenWalletForGiftsListener.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts(){
        List<Wallet> wallets = dbManager.getAllWallets();

        int counter = wallets.size();
        final AlertDialog walletsDialog = new AlertDialog.Builder(this).create();
        switch (counter){
            case 0:{
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            }
            case 1:{
                WalletChoiceUtil.goToGiftActivity(this, wallets .get(0).getId());
                break;
            }
            case 2:
                View dialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                walletsDialog.setView(dialogView);
                walletsDialog.show();

                ConstraintLayout layoutWallet1 = dialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = dialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView wallet1MerchantTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1CreditTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2MerchantTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2CreditTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                final Wallet wallet1 = wallets.get(0);
                wallet1MerchantTextView.setText(wallet1.getName());
                String credit = Util.formatToStringAmount(wallet1.getBalance(),
                        wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1CreditTextView, credit);

                final Wallet wallet2 = wallets.get(1);
                wallet2MerchantTextView.setText(wallet2.getName());
                credit = Util.formatToStringAmount(wallet2.getBalance(),
                        wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2CreditTextView, credit);

                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));
                break;
        }
    }

    /**
     * Builds a new request queue for each send and stops it as soon as the request finishes, so no
     * queue outlives the call.
     */
    private void sendMsgToOperatorTask(String accessToken, String title, String body, String attachment, int walletId, int type, String phoneNumber)
    {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // The wallet id is the only path parameter. For walletId 7 the path segment after accounts
        // is "7".
        String url =String.format(
                "https://vending.example/wallet/v2/accounts/%1$s/notification",
                String.valueOf(walletId)
        );

        // Gson escapes the user text when serialising, so quotes or newlines in the title or body
        // keep the JSON valid.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("title", title);
        jsonObject.addProperty("description", body);
        jsonObject.addProperty("attachment", attachment);
        jsonObject.addProperty("phone", phoneNumber);
        final String requestBody = jsonObject.toString();

        // On success the user sees a confirmation whose OK button opens MainActivity, and the form
        // is reset under the dialog.
        StringRequest sendMsgRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.i(LOG_TAG, "SendMsgToOperatorTask eseguito con successo");
                    hideProgressDialog();
                    showAlertDialog(getString(R.string.send_msg_to_operator_success), getString(android.R.string.ok),
                            new BackHomeListener());

                    // Clearing both fields fires textWatcher, which disables the send button until
                    // new text is typed. The preview goes back to the placeholder icon.
                    attachmentImageView.setImageResource(R.drawable.ic_send_msg_attach);
                    ((EditText) findViewById(R.id.send_msg_to_operator_title_edit_text)).setText("");
                    ((EditText) findViewById(R.id.send_msg_to_operator_body_edit_text)).setText("");
                    imageAttachmentGetter = null;
                    sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());
                },
                error -> {
                    hideProgressDialog();
                    // A non-null networkResponse means the server answered with an HTTP status. A
                    // null one means no response arrived, for example after the timeout or a
                    // connection failure.
                    if(error.networkResponse!=null){
                        Log.i(LOG_TAG, "SendMsgToOperatorTask fallito con http status code" + error.networkResponse.statusCode);
                        int errorCode = error.networkResponse.statusCode;
                        // 400 and 401 go to the token-deletion-and-exit alert and return without
                        // restoring the send listener. 409 and 500 show the server error toast.
                        // Any other status shows no message, but the listener is restored.
                        switch (errorCode) {
                            case 400:
                            case 401: {
                                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                                return;
                            }
                            case 409:
                            case 500:
                                ToastManager.showCenteredCustomToast(getString(R.string.internalServerError), this);
                                break;
                        }
                        sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Errore: SendMsgToOperatorTask fallito con eccezione" + error.getMessage());
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                        sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());
                    }

                }
        ) {
            // The JSON is sent as UTF-8 bytes, matching the charset declared in
            // getBodyContentType.
            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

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
        // Each attempt may take up to 40000 ms.
        sendMsgRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(sendMsgRequest);
    }

    //-------------------------------------------------------------------------------
    // CameraLauncherClientActivity implementation

    @Override
    public void onCameraLauncherRequestPermissionsResult(String[] permissions, int[] grantResults){
        // Outcome codes come from PermissionsUtil and have the meanings given in the case
        // comments. Any other value matches no case, so nothing happens.
        switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)){
            case 1: // permissions granted
                cameraLauncher.safelyLaunchCameraIntent(); // now the process can proceed
                break;
            case 2: // permissions denied
                String permissionsDeniedMessage = PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults);
                showAlertDialog(permissionsDeniedMessage, getString(android.R.string.ok),
                        null);
                break;
            case 3: // permissions always denied
                String permissionsStronglyDeniedMessage = PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults);
                // In this branch the dialog's OK button finishes the activity through
                // StronglyDeniedPermissionsListener, instead of only closing the dialog.
                showAlertDialog(permissionsStronglyDeniedMessage, getString(android.R.string.ok),
                        new StronglyDeniedPermissionsListener());
                break;
            case 4: // permissions request canceled
                Log.w(LOG_TAG, "PERMISSIONS_CANCELED");
                // A cancelled request is treated like a grant: the launch is attempted again.
                cameraLauncher.safelyLaunchCameraIntent();
                break;
        }
    }

    /**
     * The camera writes to a file whose path CameraLauncher saved beforehand, so the path comes
     * from preferences and not from resultIntent.
     */
    @Override
    public void onCameraLauncherResult(int resultCode, Intent resultIntent){
		
		// Attempt to retrieve the full path to the photo taken with the camera, which was previously stored in SharedPreferences
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        String photoPath = sharedPreferences.getString(SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY, null);
        // With no stored path there is nothing to show or delete, so both result branches are
        // skipped.
        if (TextUtils.isEmpty(photoPath)){
            return;
        }

        // On success the photo is registered with the device gallery, shown in the preview, and
        // kept for encoding at send time. A cancel deletes the prepared file. Any other result
        // code leaves the file and the current attachment as they are.
        if (resultCode == RESULT_OK){

            Log.v(LOG_TAG, "Pic taken from camera");
            // add pic to the android built-in single image gallery
            ImagesUtil.androidGalleryAddPic(this, photoPath);
            // update imageView to show pic
            ImagesUtil.updateImageView(photoPath, attachmentImageView);
            imageAttachmentGetter = new ImageAttachmentGetter(photoPath);
        } else if (resultCode == RESULT_CANCELED){
            deleteUnusedFileOnResultCanceled(photoPath);
        }

    }

    @Override
    public void deleteUnusedFileOnResultCanceled(String photoPath){
        // The deletion goes through CameraLauncher, the same object that created the file path.
        cameraLauncher.deleteFileOnPath(photoPath);
    }


    @Override
    public void noCameraAvailable() {
        // Called instead of launching the camera, so the only feedback is a centred toast.
        ToastManager.showCenteredCustomToast(R.string.no_camera_available, this);
    }

    // End of CameraLauncherClientActivity
    //-------------------------------------------------------------------------------


    //-------------------------------------------------------------------------------
    // GalleryLauncherClientActivity

    @Override
    public void onGalleryLauncherRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Same outcome handling as the camera flow, but a grant or a cancel relaunches the gallery
        // picker instead.
        switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)){
            case 1: // permissions granted
                imageGalleryLauncher.safelyLaunchGetImageIntent(); // now the process can proceed
                break;
            case 2: // permissions denied
                 String permissionsDeniedMessage = PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults);
                 showAlertDialog(permissionsDeniedMessage, getString(android.R.string.ok),
                         null);
                 break;
            case 3: // permissions always denied
                 String permissionsStronglyDeniedMessage = PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults);
                 showAlertDialog(permissionsStronglyDeniedMessage, getString(android.R.string.ok),
                         new StronglyDeniedPermissionsListener());
                 break;
            case 4: // permissions request canceled
                 Log.w(LOG_TAG, "PERMISSIONS_CANCELED");
                 imageGalleryLauncher.safelyLaunchGetImageIntent(); // now the process can proceed
                 break;
        }
    }


    @Override
    public void onGalleryLauncherResult(int resultCode, Intent resultIntent) {
        // Only RESULT_OK is handled, so cancelling the picker keeps any attachment already chosen.
        if (resultCode == RESULT_OK){

            Log.d(LOG_TAG, "Pic selected from gallery");

            // if we are here, everything processed successfully and we should set the picture in the activityImageView
            Uri resultUri = resultIntent.getData();
            // Without a data URI there is no image to show, and the previous attachment stays in
            // place.
            if (resultUri == null) {
                return;
            }

            ImagesUtil.updateImageView(getContentResolver(), resultUri, attachmentImageView);
            // Only the URI is kept; the image is decoded and encoded at send time, not here.
            imageAttachmentGetter = new ImageAttachmentGetter(resultUri);
        }
    }

    // End of GalleryLauncherClientActivity
    //-------------------------------------------------------------------------------


    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener{
        /**
         * Used with the strongly-denied message: closing that dialog also finishes the activity.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * OK button of the success dialog: it opens MainActivity.
     */
    private class BackHomeListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent activityIntent = new Intent(SendMsgToOperatorActivity.this, MainActivity.class);
            startActivity(activityIntent);
        }
    }

    /**
     * Used when two wallets exist but neither an operator name nor a list of selectable wallets
     * was passed in: OK opens ChooseMessageTypeActivity so the user picks again.
     */
    private class BackToChooseMessage implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent activityIntent = new Intent(SendMsgToOperatorActivity.this, ChooseMessageTypeActivity.class);
            startActivity(activityIntent);
        }
    }

    /**
     * Holds exactly one image source: a camera file path or a gallery content URI, the other being
     * null. Decoding waits until getEncodedBitmapAttachment is called, so picking an image does no
     * encoding work.
     */
    private class ImageAttachmentGetter{

        private final String cameraPhotoPath;
        private final Uri galleryPhotoContentUri;
        /**
         * Passed to ImagesUtil as the size limit for both decode paths.
         */
        private static final int DEFAULT_MAX_SIZE = 1024;

        ImageAttachmentGetter(String cameraPhotoPath){
            this.cameraPhotoPath = cameraPhotoPath;
            galleryPhotoContentUri = null;
        }

        ImageAttachmentGetter(Uri galleryPhotoContentUri){
            cameraPhotoPath = null;
            this.galleryPhotoContentUri = galleryPhotoContentUri;
        }

        /**
         * The camera path takes priority when set. A bitmap that cannot be decoded gives null,
         * which the caller turns into a toast and an empty attachment.
         */
        String getEncodedBitmapAttachment(){
            Bitmap bitmap;
            if (cameraPhotoPath != null)
                bitmap = ImagesUtil.getRotatedBitmapFromImagePath(cameraPhotoPath, DEFAULT_MAX_SIZE);
            else
                bitmap = ImagesUtil.getRotatedBitmapFromContentUri(getContentResolver(), galleryPhotoContentUri, DEFAULT_MAX_SIZE);
            if (bitmap == null)
                return null;
            return ImagesUtil.compressAndEncodeBitmapToBase64String(bitmap);
        }
    }

    /**
     * Handles a tap on send. It checks connectivity, then non-empty trimmed fields, then resolves
     * which wallet the message is for.
     */
    private class ButtonSendMsgToOperatorListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            // check internet connection
            if (!internetConnectivityMonitor.phoneIsConnectedToInternet()){
                ToastManager.showCenteredCustomToast(R.string.no_networks_available, SendMsgToOperatorActivity.this);
                return;
            }

            //--------------------------------------------------------
            // check for fields validation

            EditText titleView = findViewById(R.id.send_msg_to_operator_title_edit_text);
            String title = titleView.getText().toString().trim();
            if (title.isEmpty()) {
                FormUtil.showSoftKeyboard(titleView, SendMsgToOperatorActivity.this);
                return;
            }

            EditText bodyView = findViewById(R.id.send_msg_to_operator_body_edit_text);
            String body = bodyView.getText().toString().trim();
            if (body.isEmpty()) {
                FormUtil.showSoftKeyboard(bodyView, SendMsgToOperatorActivity.this);
                return;
            }

            // Only the wallet counts 1 and 2 are handled; with any other count the tap does
            // nothing after validation.
            List<Wallet> wallets = dbManager.getAllWallets();

            Bundle extras = getIntent().getExtras();
            //controllo la stringa in input
            int counter = wallets.size();
            String[] vendors = new String[2];
            switch (counter){
                case 1:
                    validateFieldsAndSendMsgForWallet(wallets.get(0).getId());
                    break;
                case 2:
                    final Wallet wallet1 = wallets.get(0);
                    vendors[0] = wallet1.getName();

                    final Wallet wallet2 = wallets.get(1);
                    vendors[1] = wallet2.getName();

                    // The operator name is matched exactly against the stored wallet names. For
                    // wallets named "A" and "B" and an OPERATOR_NAME of "B", the message goes to
                    // the second wallet. A name matching neither sends nothing.
                    final String operName = extras.getString("OPERATOR_NAME");
                    if (operName == null) {
                        // Two different operators offered by ChooseMessageTypeActivity: the user picks one here
                        if (extras.getIntArray("SEND_MSG_SELECTABLE_WALLETS_IDS") != null) {
                            // The fragment receives all of the activity's extras, including the
                            // selectable wallet ids.
                            OperatorChoiceFragment operatorChoiceFragment = new OperatorChoiceFragment();
                            operatorChoiceFragment.setArguments(extras);
                            operatorChoiceFragment.show(getSupportFragmentManager(), "OperatorChoiceFragment");
                        } else
                        showAlertDialog(getString(R.string.select_operator_message), getString(android.R.string.ok), new BackToChooseMessage());
                    } else {
                        // The break leaves the switch, so when both wallets have the matching name
                        // the first one wins.
                        if (operName.equals(vendors[0])) {
                            validateFieldsAndSendMsgForWallet(wallet1.getId());
                            break;
                        }
                        if (operName.equals(vendors[1])) {
                            validateFieldsAndSendMsgForWallet(wallet2.getId());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Wallet row listener for the summary screen. It removes itself on the first tap so a double
     * tap cannot open the screen twice, then finishes this activity.
     */
    private class ChosenWalletListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(null); // disable view ACTION_DOWN listener so that it only gets clicked once
            WalletChoiceUtil.goToSummaryActivity(SendMsgToOperatorActivity.this, walletId);
            finish();
        }
    }

    /**
     * Same single-tap rule as ChosenWalletListener, but it opens the gift screen for the wallet.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(SendMsgToOperatorActivity.this, walletId);
            finish();
        }
    }

    /**
     * Keeps the send button enabled only while both fields hold text.
     */
    private final TextWatcher textWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){

        }

        @Override
        public void afterTextChanged(Editable s){

        }

        // Both fields are re-read instead of using s, since s holds only the field that changed.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            String title;
            String body;
            // requireNonNull turns a null Editable into an immediate NullPointerException rather
            // than a bad length check.
            title = Objects.requireNonNull(titleEditText.getText()).toString();
            body = Objects.requireNonNull(msgView.getText()).toString();

            // Lengths are taken without trimming, so a title of " " enables the button; the
            // trimmed check at send time then rejects it and opens the keyboard instead.
            if (title.length() < 1 || body.length() < 1){

                sendMsgButton.setEnabled(false);
                // The text colour is swapped along with the enabled flag so the disabled state is
                // visible.
                sendMsgButton.setTextColor(ContextCompat.getColor(SendMsgToOperatorActivity.this, R.color.textColorDisabledButton));
            }
            else {

                sendMsgButton.setEnabled(true);
                sendMsgButton.setTextColor(ContextCompat.getColor(SendMsgToOperatorActivity.this, R.color.defaultTextColor));
            }
        }
    };


}
