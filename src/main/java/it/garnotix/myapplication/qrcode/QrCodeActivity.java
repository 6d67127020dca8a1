/*
 * Scans a QR or Data Matrix code with the back camera for the wallet named by the "accountId"
 * intent extra, then acts on the decoded code. A recharge code leads, after confirmation, to a
 * POST of its uuid; a policy-mask code leads, after confirmation, to a POST of its encrypted
 * policy. The detector's processor takes the first frame that shows a code, posts the camera stop
 * to the main thread and decodes the text through QRCodeUtil. Recharge success and every HTTP or
 * transport error go out as broadcasts limited to this package; the receiver registered between
 * onStart and onStop answers each one by hiding the progress dialog and closing the screen.
 * Policy-mask replies instead end in a dialog whose OK closes the screen.
 */
package it.garnotix.myapplication.qrcode;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ActivatePolicyMaskDTO;
import it.garnotix.myapplication.dto.ActivatePolicyMaskResponseDTO;
import it.garnotix.myapplication.dto.RechargeQrCodeDTO;
import it.garnotix.myapplication.dto.ValidQrCodeDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

//TODO: signature insecure broadcast receiver
public class QrCodeActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "QrCodeActivity";

    /**
     * Preview surface the camera source draws into; onCreate sizes it to two thirds of the display
     * in each dimension.
     */
    private SurfaceView cameraView;
    /**
     * Reports only QR and Data Matrix codes; its processor is attached in onStart, and only when
     * the permission check passes.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds back-camera frames to barcodeDetector; started when the preview surface exists,
     * stopped in onStop, on surface loss and right after a code is found.
     */
    private CameraSource cameraSource;
    /**
     * Preferences file from which the access token and the mobile uid are read through Util.
     */
    private SharedPreferences preferences;
    /**
     * Looked up from the intent extra; onCreate finishes before any other use when it is null, so
     * later code treats it as non-null.
     */
    private Wallet currentWallet;
    /**
     * True while mReceiver is registered, so the register and unregister helpers run at most once
     * per start/stop pair.
     */
    private boolean isSetReceiver;
    /**
     * A single instance, so the unregister call gets the same object that was registered.
     */
    private final BroadcastReceiver mReceiver = new QrCodeActivityBrReceiver();
    /**
     * Obtained in onCreate from DBManager.getInstance and closed in onDestroy.
     */
    private DBManager dbManager;
    /**
     * Read once in onCreate and sent as the Bearer header by both requests; it is not read again.
     */
    private String accessToken;
    // Set by the first frame that shows a code: the camera stop is only posted, so later frames may
    // still arrive, and each scan handles one code.
    private volatile boolean qrCodeHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait only; the preview size below is computed once from the display metrics.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_qr_code);

        //read intent parameters
        dbManager = DBManager.getInstance(this);
        Intent intent = this.getIntent();
        // A missing extra yields id 0, which is looked up like any other id.
        int checkedWalletId = intent.getIntExtra("accountId", 0);

        currentWallet = dbManager.findWalletById(checkedWalletId);
        // Calling finish() inside onCreate makes Android go straight to onDestroy without onStart
        // or onStop, so returning here leaves the camera and views unset without any later
        // callback touching them.
        if (currentWallet == null) {
            //bad situation, stop everything
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", checkedWalletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            this.finish();
            return;
        }

        preferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(preferences);

        AppCompatTextView merchantTextView = this.findViewById(R.id.activity_qr_code_merchant);
        merchantTextView.setText(currentWallet.getName());

        cameraView = findViewById(R.id.activity_qr_code_camera_view);


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        boolean hasFlash = getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // The formats are combined as a bit mask, so the detector reports either kind of code.
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX).build();
        // Asks for 35 frames per second with autofocus; every frame goes to the detector, whose
        // processor is set in onStart.
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true).setRequestedFps(35).build();

        // Integer division truncates: on a 1080 x 2400 display the preview becomes 720 x 1600.
        cameraView.getLayoutParams().width = width * 2 / 3;
        cameraView.getLayoutParams().height = height * 2 / 3;

        // The dialog does not stop onCreate; the rest of setup still runs, and only the dialog's
        // OK button closes the screen.
        if (dbManager.containsTransactions()) {
            showAlertDialog(getString(R.string.pending_transactions_message), getString(android.R.string.ok),
                    (dialogInterface, i) -> this.finish());
        }

        //wire up the button
        BottomNavigationView bottomNavView = this.findViewById(R.id.bottom_navigation_view);
        bottomNavView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

        // Every branch returns false, so the bar does not mark the tapped item as selected; the
        // wallets item simply closes this screen.
        bottomNavView.setOnItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    Intent homeIntent = new Intent(this, MainActivity.class);
                    startActivity(homeIntent);
                    return false;
                case R.id.bottom_navigation_view_gifts:
                    this.makeActionDependingOnNumberOfActiveWalletsForGifts();
                    return false;
                case R.id.bottom_navigation_view_wallets:
                    this.finish();
                    return false;
                case R.id.bottom_navigation_view_menu:
                    Intent intentSidebar = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(intentSidebar);
                    return false;
                case R.id.bottom_navigation_view_notifications:
                    Intent intentNotificationList = new Intent(this, NotificationListActivity.class);
                    startActivity(intentNotificationList);
                    return false;
            }
            return false;
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before the camera can deliver a code, so broadcasts from a request started by
        // this scan can reach the activity while it is started.
        this.safelyRegisterBroadcastReceiver();

        // The camera can only start once the preview surface exists, so starting is left to the
        // surface callback; without the listed permissions the screen closes instead.
        if (PermissionsUtil.hasPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS)) {
            cameraView.getHolder().addCallback(new StartCameraOnSurfaceCreatedCallback());
            barcodeDetector.setProcessor(new MyBarcodeProcessor());
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        cameraSource.stop();
        // From here on this activity's receiver is gone, so broadcasts sent while it is stopped do
        // not reach it.
        safelyUnregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closed here rather than in onStop, pairing with getInstance in onCreate; this also runs
        // when onCreate finished early.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from within the app reach it; older versions use the two-argument form. The
     * flag stops a second call from registering twice.
     */
    private void safelyRegisterBroadcastReceiver() {
        if (!isSetReceiver) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(mReceiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(mReceiver, getIntentFilter());
            }
            isSetReceiver = true;
        }
    }

    /**
     * Mirrors the register helper: the Util variant is picked by API level, and the flag is
     * cleared so the next onStart registers again.
     */
    private void safelyUnregisterBroadcastReceiver() {
        if (isSetReceiver) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, mReceiver, Context.RECEIVER_NOT_EXPORTED);
            } else {
                Util.safelyUnregisterBroadcastReceiver(this, mReceiver);
            }
            isSetReceiver = false;
        }
    }

    @NonNull
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("qrCodeOk");
        intentFilter.addAction("QR_CODE_TASK_STATUS_400_401");
        intentFilter.addAction("QR_CODE_TASK_STATUS_409");
        intentFilter.addAction("QR_CODE_TASK_STATUS_500");
        intentFilter.addAction("QR_CODE_TASK_STATUS_UNEXPECTED");
        return intentFilter;
    }

    /**
     * Ties the camera to the preview surface: start needs a live holder, and stopping on destroy
     * halts frames before the surface goes away.
     */
    private class StartCameraOnSurfaceCreatedCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            safelyStartCameraSource();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            cameraSource.stop();
        }
    }

    /**
     * Mobile Vision calls receiveDetections on its own processing thread, not the main thread, so
     * UI and camera work are posted to the main looper by the method it calls.
     */
    private class MyBarcodeProcessor implements Detector.Processor<Barcode> {

        @Override
        public void release() {
        }

        @Override
        public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> qrCodes = detections.getDetectedItems();

            // The detector also reports frames with no codes. Those frames are ignored, so
            // scanning continues. Frames after the one whose code is handled are ignored too.
            if (qrCodes.size() != 0 && !qrCodeHandled) {
                qrCodeHandled = true;
                stopQrCodeDetectionAndExecuteOperation(qrCodes);
            }
        }
    }

    /**
     * Runs on the detector thread. The progress dialog and camera stop are posted to the main
     * looper while decoding happens at once on the calling thread; a decode failure removes the
     * progress dialog and shows an error whose OK closes the screen.
     */
    private void stopQrCodeDetectionAndExecuteOperation(@NonNull SparseArray<Barcode> qrCodes) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            showProgressDialog();
            cameraSource.stop();
        });
        // Only index 0 is used; SparseArray orders entries by key, so with several codes in view
        // the one with the lowest detector id is taken.
        String encodedString = qrCodes.valueAt(0).displayValue;
        ValidQrCodeDTO validQrCodeDTO;
        try {
            validQrCodeDTO = QRCodeUtil.decodeScanRecord(encodedString);
        } catch (JsonSyntaxException | QRCodeUtil.InvalidQrCodeException ex) {
            // Posted to the same looper as the show above, so it runs after it and the progress
            // dialog does not stay up.
            handler.post(this::hideProgressDialog);
            showAlertDialog(String.format(getString(R.string.qrCodeUnknown), getString(R.string.app_name).toUpperCase()), getString(android.R.string.ok),
                    (dialogInterface, i) -> this.finish());
            return;
        }

        // Dispatches on the decoded subtype; both kinds ask the user to confirm before any network
        // call.
        if (validQrCodeDTO instanceof RechargeQrCodeDTO) {
            this.rechargeQrCode((RechargeQrCodeDTO) validQrCodeDTO);
        } else if (validQrCodeDTO instanceof ActivatePolicyMaskDTO) {
            this.activatePolicyMask((ActivatePolicyMaskDTO) validQrCodeDTO);
        }
    }

    /**
     * OK button of the policy confirmation dialog; keeps the decoded DTO so the click can send its
     * mask for the current wallet.
     */
    private class ActivatePolicyMaskListener implements DialogInterface.OnClickListener {

        private final ActivatePolicyMaskDTO activatePolicyMaskDTO;

        ActivatePolicyMaskListener(@NonNull ActivatePolicyMaskDTO activatePolicyMaskDTO) {
            this.activatePolicyMaskDTO = activatePolicyMaskDTO;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Passed on so the request body can include the mobile and app details built from it.
            SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", MODE_PRIVATE);
            QrCodeActivity.this.activatePolicyMaskCall(sharedPreferences, activatePolicyMaskDTO.getPolicyMask(), currentWallet.getId());
        }
    }

    /**
     * Asks the user to confirm the policy shown by its friendly name; cancel closes the screen, OK
     * goes through ActivatePolicyMaskListener.
     */
    private void activatePolicyMask(ActivatePolicyMaskDTO activatePolicyMaskDTO) {
        showAlertDialog(getString(R.string.qr_code_policy_mask_confirmation, activatePolicyMaskDTO.getFriendlyName()),
                getString(android.R.string.ok), getString(android.R.string.cancel),
                new ActivatePolicyMaskListener(activatePolicyMaskDTO), (dialogInterface, i) -> this.finish());
    }

    /**
     * POSTs the encrypted policy with mobile and app details for the wallet id in the path. The
     * JsonObjectRequest is built with a null body, the overridden getBody supplies the prepared
     * JSON text, and the reply arrives as an org.json object. Server statuses end in a dialog;
     * HTTP and transport errors become package-scoped broadcasts for the receiver.
     */
    private void activatePolicyMaskCall(SharedPreferences preferences, String policyMask, int accountId) {
        // A new queue for each call; Volley runs the request on its own threads and delivers the
        // listeners on the main thread.
        RequestQueue queue = Volley.newRequestQueue(this);
        // %s formats the int in decimal, so an account id of 42 puts 42 into the path.
        String url = String.format("https://api.payments.example/wallet/v3/accounts/%s/policy/qrcode", accountId);
        JsonObject mainObject = new JsonObject();
        mainObject.add("mobileDetails", Util.createMobileDetailsObjectNode(preferences));
        mainObject.add("appDetails", Util.createAppDetailsObjectNode(preferences));
        mainObject.addProperty("encryptedPolicy", policyMask);
        // Serialized once here; getBody returns these same bytes on every call.
        final String requestBody = mainObject.toString();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
                null, response -> {
            Log.d(LOG_TAG, "ActivatePolicyMaskTask avvenuto con successo: " + response);
            // Hidden before parsing, so every outcome below runs without the progress dialog.
            hideProgressDialog();
            try {
                // org.json getString turns a JSON null into the text "null", so this catches an
                // explicit null status as well as the literal string. A missing key throws
                // JSONException instead, which ends in the failure dialog below.
                if (response.getString("status").equals("null")) {
                    Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = null");
                    showAlertDialog(getString(R.string.qr_code_policy_mask_failed), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                    return;
                }
                // INVALID_MERCHANT and EXPIRED_CODE get their own messages, OK stores the new
                // packets, and any other status gets the generic failure message.
                switch (response.getString("status")) {
                    case "INVALID_MERCHANT": {
                        Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", response.getString("status"), currentWallet.getId()));
                        showAlertDialog(getString(R.string.wrong_merchant), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                        break;
                    }
                    case "EXPIRED_CODE": {
                        Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", response.getString("status"), currentWallet.getId()));
                        showAlertDialog(getString(R.string.qr_code_policy_mask_expired), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                        break;
                    }
                    case "OK":
                        // Both packets must be present; as with status, a JSON null reads as
                        // "null", and a missing key throws JSONException, which leads to the
                        // failure dialog.
                        if (response.getString("devicePacketV1").equals("null") || response.getString("devicePacketV2").equals("null")) {
                            Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = OK ma devicePacket = null");
                            showAlertDialog(getString(R.string.qr_code_policy_mask_failed), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                            return;
                        }

                        // Stores both packets for this wallet and keeps its current balance; the
                        // fifth argument is passed as 0.
                        dbManager.refreshWallet(currentWallet.getId(), response.getString("devicePacketV1"), response.getString("devicePacketV2"), currentWallet.getBalance(), 0);
                        showAlertDialog(getString(R.string.qr_code_policy_mask_success), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                        break;
                    default:
                        Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", response.getString("status"), currentWallet.getId()));
                        showAlertDialog(getString(R.string.qr_code_policy_mask_failed), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                        break;
                }
            } catch (JSONException e) {
                showAlertDialog(getString(R.string.qr_code_policy_mask_failed), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
            }
        }, error -> {
            // Each failure becomes a broadcast that the receiver turns into hide and finish. 400
            // and 401 share one action, 409 and 500 each have their own, and any other code goes
            // to UNEXPECTED; all carry the status in status_code.
            Log.e(LOG_TAG, "ActivatePolicyMaskTask:" + error.getMessage());

            if (error.networkResponse != null) {
                Intent intent;
                switch (error.networkResponse.statusCode) {
                    case 400:
                    case 401:
                        intent = new Intent("QR_CODE_TASK_STATUS_400_401");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                        break;
                    case 409:
                        intent = new Intent("QR_CODE_TASK_STATUS_409");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                        break;
                    case 500:
                        intent = new Intent("QR_CODE_TASK_STATUS_500");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                        break;
                    default:
                        intent = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                }
                // setPackage limits delivery to this app's own receivers.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            } else {
                Intent unexpectedIntent = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                unexpectedIntent.setPackage(getPackageName());
                sendBroadcast(unexpectedIntent);
            }
        }) {

            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token comes from onCreate, and a 401 reply to it lands in the 400/401
                // broadcast.
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Volley reads the timeout in milliseconds, so an attempt waits up to 40000 ms, 40
        // seconds; retry rethrows, so the first failure goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentRetryCount() {
                return 40000;
            }

            @Override
            public int getCurrentTimeout() {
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
     * Formats the code's amount with the wallet's decimal places and currency for the confirmation
     * text, which also shows the wallet id. OK swaps the dialog for a progress dialog and sends
     * the recharge; cancel closes the screen.
     */
    private void rechargeQrCode(@NonNull RechargeQrCodeDTO qrCodeDTO) {
        String uuid = qrCodeDTO.getUuid();
        String mobileUid = Util.getStoredMobileUid(preferences);
        int amount = qrCodeDTO.getAmount();
        String stringAmount = Util.formatToStringAmount(amount, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
        showAlertDialog(String.format(getString(R.string.qrCodeConfirm), stringAmount, currentWallet.getId()), getString(android.R.string.ok), getString(android.R.string.cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            this.showProgressDialog(getString(R.string.qrCodeRecharge));
            // amount is an int here and is widened to long by the task's signature, so the
            // broadcast extra is stored as a long.
            qrCodeRechargeTask(accessToken, uuid, mobileUid, currentWallet.getId(), amount);
        }, (dialogInterface, i) -> finish());
    }

    /**
     * POSTs the code's uuid and the device's mobile uid for the given account. A StringRequest is
     * used because the reply body is passed on as text. Success and every error both end in a
     * broadcast, so the receiver closes the screen in each case.
     */
    private void qrCodeRechargeTask(String accessToken, String uuid, String mobileUid, int accountId, long amount) {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = String.format("https://api.payments.example/wallet/v3/accounts/%s/qrCode", accountId);
        JsonObject mainObject = new JsonObject();
        mainObject.addProperty("uuid", uuid);
        mainObject.addProperty("mobileUid", mobileUid);
        final String requestBody = mainObject.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(LOG_TAG, "QrCodeRechargeTask avvenuto con successo: " + response);
                    hideProgressDialog();
                    // This activity's receiver reads neither extra; it only hides the dialog and
                    // finishes.
                    Intent i = new Intent("qrCodeOk");
                    i.putExtra("SELECTED_QR_CODE_AMOUNT", amount);
                    i.putExtra("response_body", response);
                    i.setPackage(getPackageName());
                    sendBroadcast(i);
                }, error -> {
            Log.e(LOG_TAG, "QrCodeRechargeTask:" + error.getMessage());

            // Assigned on every branch below, so the shared setPackage and sendBroadcast after the
            // if always have an intent.
            Intent intent;

            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 400:
                    case 401:
                        intent = new Intent("QR_CODE_TASK_STATUS_400_401");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                        break;
                    case 409:
                        intent = new Intent("QR_CODE_TASK_STATUS_409");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                        break;
                    case 500:
                        intent = new Intent("QR_CODE_TASK_STATUS_500");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                        break;
                    default:
                        intent = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                        intent.putExtra("status_code", error.networkResponse.statusCode);
                }
            } else {
                intent = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
            }
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }) {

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
        // Same policy as the policy-mask request: 40000 ms per attempt and no retries.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentRetryCount() {
                return 40000;
            }

            @Override
            public int getCurrentTimeout() {
                return 40000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // no retries: hand the error to the error listener
                throw error;
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Called from surfaceCreated. CameraSource.start can throw IOException, or SecurityException
     * without camera permission; any exception is logged and becomes an error dialog whose OK
     * closes the screen.
     */
    private void safelyStartCameraSource() {
        try {
            cameraSource.start(cameraView.getHolder());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: eccezione in cameraSource.start(): " + e.getMessage());
            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
        }
    }

    /**
     * Handles a parsed ActivatePolicyMaskResponseDTO with the same outcomes as the JSON callback
     * in activatePolicyMaskCall, but tests real nulls rather than the text "null". The null check
     * must come before the switch, since switching on a null String throws NullPointerException.
     */
    public void activatePolicyMaskTaskSucceeded(@NonNull ActivatePolicyMaskResponseDTO response) {
        hideProgressDialog();
        if (response.getStatus() == null) {
            Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = null");
            showAlertDialog(getString(R.string.qr_code_policy_mask_failed), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
            return;
        }
        switch (response.getStatus()) {
            case "OK":
                if (response.getDevicePacketV1() == null || response.getDevicePacketV2() == null) {
                    Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = OK ma devicePacket = null");
                    showAlertDialog(getString(R.string.qr_code_policy_mask_failed), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                    return;
                }

                dbManager.refreshWallet(currentWallet.getId(), response.getDevicePacketV1(), response.getDevicePacketV2(), currentWallet.getBalance(), 0);
                showAlertDialog(getString(R.string.qr_code_policy_mask_success), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                break;
            case "INVALID_MERCHANT": {
                Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", response.getStatus(), currentWallet.getId()));
                showAlertDialog(getString(R.string.wrong_merchant), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                break;
            }
            case "EXPIRED_CODE": {
                Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", response.getStatus(), currentWallet.getId()));
                showAlertDialog(getString(R.string.qr_code_policy_mask_expired), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                break;
            }
            default:
                Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", response.getStatus(), currentWallet.getId()));
                showAlertDialog(getString(R.string.qr_code_policy_mask_failed), getString(android.R.string.ok), (dialogInterface, i) -> this.finish());
                break;
        }
    }

    /**
     * Row listener in the two-wallet dialog. It removes itself from the clicked view before
     * navigating, so a second tap on the same row does not open the gift screen again, then closes
     * this activity.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(QrCodeActivity.this, walletId);
            QrCodeActivity.this.finish();
        }
    }

    /**
     * Chooses the gift path by wallet count: none shows a message, one goes straight to gifts, and
     * two open a chooser dialog. The switch has cases only for counts 0, 1 and 2.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        //Check how many wallets the user has
        List<Wallet> allWallets = dbManager.getAllWallets();
        // Built before the switch but shown only in the two-wallet case.
        AlertDialog walletChoiceDialog = new AlertDialog.Builder(this).create();
        switch (allWallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1: {
                Wallet wallet = allWallets.get(0);
                // With one wallet this screen stays open underneath, unlike the chooser path,
                // which finishes it.
                WalletChoiceUtil.goToGiftActivity(this, wallet.getId());
                break;
            }
            case 2:
                View dialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                walletChoiceDialog.setView(dialogView);
                // The lookups below search dialogView, which is already inflated, so they work
                // after show().
                walletChoiceDialog.show();
                ConstraintLayout wallet1ConstraintLayout = dialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout wallet2ConstraintLayout = dialogView.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1MerchantTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1CreditTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2MerchantTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2CreditTextView = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet firstWallet = allWallets.get(0);
                wallet1MerchantTextView.setText(firstWallet.getName());
                // This overload also takes the wallet's scale factor, unlike the three-argument
                // one used for the recharge amount.
                String stringAmount1 = Util.formatToStringAmount(firstWallet.getBalance(), firstWallet.getDecimalPlaces(), firstWallet.getCurrency(), firstWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1CreditTextView, stringAmount1);

                Wallet secondWallet = allWallets.get(1);
                wallet2MerchantTextView.setText(secondWallet.getName());
                String stringAmount2 = Util.formatToStringAmount(secondWallet.getBalance(), secondWallet.getDecimalPlaces(), secondWallet.getCurrency(), secondWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2CreditTextView, stringAmount2);

                wallet1ConstraintLayout.setOnClickListener(new ChosenWalletForGiftsListener(firstWallet.getId()));
                wallet2ConstraintLayout.setOnClickListener(new ChosenWalletForGiftsListener(secondWallet.getId()));
        }
    }

    /**
     * Handles all five filtered actions alike: it reads neither the action nor the extras, hides
     * the progress dialog and closes the screen.
     */
    private class QrCodeActivityBrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            QrCodeActivity.this.hideProgressDialog();
            QrCodeActivity.this.finish();
        }
    }

}
