package it.garnotix.myapplication;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.util.Strings;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.ble.core.BLEChannel;
import it.garnotix.ble.core.BLEChannelListener;
import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.myapplication.adapter.DeviceAdapter;
import it.garnotix.myapplication.adapter.DeviceInfoAdapter;
import it.garnotix.myapplication.adapter.SidebarAdapter;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.LogoutResponseDTO;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.ReadTagDTO;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.firebase.FirebaseBroadcastReceiver;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.fragment.BLEConnectionFragment;
import it.garnotix.myapplication.fragment.BLEConnectionFragmentBuilder;
import it.garnotix.myapplication.fragment.ConnectionFragmentListener;
import it.garnotix.myapplication.fragment.DevicesFragment;
import it.garnotix.myapplication.fragment.HeadWalletCreationFragment;
import it.garnotix.myapplication.fragment.NfcScanFragment;
import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.login.LogoutTaskResponder;
import it.garnotix.myapplication.machine_info.MachineInfoActivity;
import it.garnotix.myapplication.main_activity.ConnectionStartingScanListener;
import it.garnotix.myapplication.main_activity.DummyStopScanListener;
import it.garnotix.myapplication.main_activity.MDBUtil;
import it.garnotix.myapplication.main_activity.MainActivityUtil;
import it.garnotix.myapplication.main_activity.StopScanListener;
import it.garnotix.myapplication.main_activity.WalletViewData;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.nfc.NTAG213_Commands;
import it.garnotix.myapplication.nfc.NfcUI;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.send_msg_to_operator.ChooseMessageTypeActivity;
import it.garnotix.myapplication.transactions.ForegroundSyncService;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.transactions.PercentDiscountDeactivationOnBleConnectionFields;
import it.garnotix.myapplication.transactions.SendTransactionsBeforeLogoutFields;
import it.garnotix.myapplication.transactions.SendTransactionsForInvalidPacketFields;
import it.garnotix.myapplication.transactions.SendTransactionsFromMainFields;
import it.garnotix.myapplication.transactions.SendTransactionsFromSyncFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SyncOnAppOpeningFields;
import it.garnotix.myapplication.transactions.TappedBonusNotificationFields;
import it.garnotix.myapplication.transactions.TappedFreeDrinksNotificationFields;
import it.garnotix.myapplication.transactions.TransactionsUtil;
import it.garnotix.myapplication.user_agreement_privacy.PrivacyAcceptanceStatus;
import it.garnotix.myapplication.util.AccessPacketParserWithWalletInfo;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ActivityWithDialogs, whose showAlertDialog, showProgressDialog and hideProgressDialog
 * are used throughout. The BLE listener overrides that touch views or the database wrap their work
 * in runOnUiThread. The other overrides do their work directly on the calling thread.
 */
public class MainActivity extends ActivityWithDialogs implements SidebarAdapter.OnItemClickListener, DevicesFragment.DevicesFragmentListener,
        ConnectionFragmentListener, NfcScanFragment.NfcScanFragmentListener, BLEChannelListener, LogoutTaskResponder, SendTransactionsManagerResponder {
    // ------------------------------------------------------------ VARIABLES --------------------------------------------------------------------------------------------------------
    private static final String LOG_TAG = "MainActivity";
    /**
     * Set to true when startBLEScanningSequenceAndBindBleService starts a scan, and back to false
     * by resetScanRelatedMainActivityVariables when the scan stops or fails. onCreateOptionsMenu
     * reads it to restore the spinner if the menu is inflated after the scan began. The wallet
     * activation success path reads it so it does not start a second scan.
     */
    private boolean isScanning = false;
    /**
     * waitStopScanToStartConnection replaces it with a ConnectionStartingScanListener when a
     * connection must wait for the running scan to end. onScanStopped calls it once, then
     * resetScanRelatedMainActivityVariables puts the no-op instance back.
     */
    private StopScanListener stopScanListener = new DummyStopScanListener(); //listener che deve essere chiamato dopo aver fermato la scansione

    // Preferences
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    //Text to speech
    private TextToSpeech textToSpeech;

    // Wallets
    private GridView devicesGrid, devicesInfoGrid;
    /**
     * Non-null while a machine connection screen is shown. showConnectionFragment sets it, and
     * disconnectProcess and showDevicesFragmentAndStartScanning clear it. onBackPressed,
     * onOptionsItemSelected and onStop test it to learn whether a connection is open, and the
     * packet handler passes it to MDBUtil and reads its colour.
     */
    private BLEConnectionFragment bleConnectionFragment;
    /**
     * Owns the progress dialog shown while a sync queue or a policy or account request runs. It is
     * a separate object from the base class's progress dialog, so the error paths dismiss one, the
     * other, or both.
     */
    private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();
    /**
     * Null until continueOnStartOperations obtains the shared instance. Most users check for null
     * first and return early, log, or show a toast.
     */
    private BLEChannel bleChannel; //gestore della connessione BLE
    /**
     * Keyed by wallet id. saveAndShowWallets and showWallets add an entry for each stored wallet
     * that lacks one and then update its balance and max charge.
     */
    private final SparseArray<WalletViewData> walletsViewData = new SparseArray<>(); //serve per mantenere i dati dell'interfaccia aggiornati con quelli presenti nel database
    /**
     * 0 means no wallet has been chosen yet. saveAndShowWallets then picks the first key, and
     * SwapWalletListener moves it between the two keys when there are two wallets.
     */
    private int currentlyShowingWalletId = 0; //l'id del wallet attualmente mostrato sullo schermo
    private NfcAdapter nfcAdapter;
    /**
     * Relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag found during
     * foreground dispatch is delivered to onNewIntent of the running instance rather than to a new
     * one.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] mFilters;
    /**
     * Inside one inner array every technology must be present, so only tags that expose NfcA,
     * NdefFormatable and MifareUltralight together match the ACTION_TECH_DISCOVERED filter above.
     */
    private String[][] mTechLists;
    private NfcScanFragment nfcScanFragment;
    /**
     * Merchant id and paired wallet id of the NFC machine the user tapped.
     * ClickOnSelfBlueDeviceListener sets them. onNewIntent reads them to load the tag credentials
     * for that wallet and to reject a tag that belongs to another merchant.
     */
    private int selectedDeviceMerchantId;
    private int selectedDeviceWalletId;

    // Server communication
    private SendTransactionsManager sendTransactionsManager = null;
    /** A logout from SidebarActivity that came while a queue ran: it runs when that queue ends. */
    private boolean logoutAfterRunningQueue = false;
    /**
     * Server-reported latest version code and this build's version code, both set in
     * onTransactionsResponseDataAvailable. Until the first sync response both are 0, so the "more
     * than 2 behind" gate in ClickOnSelfBlueDeviceListener lets connections through.
     */
    private int actualAppVersion;
    private int userAppVersion;
    private final ToastManager toastManager = new ToastManager();

    // Views
    private DrawerLayout drawerLayout;
    /**
     * Wallet header with merchant, balance, max charge and the two wallet arrows.
     * showConnectionFragment hides it and showWallets makes it visible again.
     */
    private ConstraintLayout walletsLayout;
    private AppCompatTextView merchantTextView; //contiene il nome del merchant relativo ad ogni wallet
    private AppCompatTextView balanceTextView;
    private AppCompatTextView maxChargeTextView;
    private AppCompatTextView currencyTextView;
    private AppCompatTextView nameAndSurnameTextView;
    private AppCompatImageButton leftWalletButton;
    private AppCompatImageButton rightWalletButton;
    private BottomNavigationView bottomNavigationView;
    private ConstraintLayout notificationsButton;
    private ConstraintLayout layoutNoDevices;
    /**
     * Sidebar list. initAndMergeToolbarAndSidebar and the menu tab assign it with findViewById, so
     * it is null until the menu tab has been used once; onClick(int) relies on it because sidebar
     * clicks can only come after that.
     */
    private RecyclerView mRecyclerView;

    // Network utils
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Registered in continueOnStartOperations and unregistered in onStop. Together with the wifi
     * receiver it calls disconnectClicked when the last network switch is turned off.
     */
    private ContentObserver mobileDataSettingsObserver;

    // Dialogs
    private AlertDialog chooseWalletAlertDialog;
    /**
     * Wallet pickers for the wallets tab and the gifts tab. They are kept in fields so
     * ChosenWalletListener and ChosenWalletForGiftsListener can dismiss them after a choice.
     */
    private AlertDialog chooseWalletAlertDialogGift;

    // Broadcast receivers
    private BroadcastReceiver wifiSettingsBroadcastReceiver;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they keep
     * receiving while the activity is stopped. The wifi receiver instead follows
     * continueOnStartOperations and onStop.
     */
    private BroadcastReceiver firebaseBroadcastReceiver;
    private BroadcastReceiver mainActivityBrReceiver;

    // Navigation ui
    private MenuItem menuItemScanRefresh;

    // Variabili per il file di log
    private static final long LOG_FILE_MAXIMUM_LENGTH_BYTES = 1048576; //1MB
    /**
     * The logcat child process that writeLogFile starts and onDestroy destroys. The file is
     * checked against LOG_FILE_MAXIMUM_LENGTH_BYTES (1048576 bytes, 1 MiB) only when the activity
     * is created, so within one run it can grow past that size.
     */
    private Process logFileProcess = null;

    // Variabili per richiesta runtime permissions
    private boolean thereIsAPendingRuntimePermissionRequest = false;

    // Variabili utili per la ricarica Satispay non a buon fine
    private int balanceSatispayPendingTransaction;

    // Database
    private DBManager dbManager;

    // Costanti numeriche
    private static final int MAX_VALUE_FIRST_PROGRESS = 75; //valore massimo del progresso primario della barra del wallet

    // Feature flag
    private static final boolean isStripeServiceUsed = false;

    /**
     * 24 × 60 × 60 × 1000 milliseconds. Dividing an epoch time by it gives a day number counted
     * from the epoch in UTC days; the once-a-day reminders and the 30-day auto-acceptance compare
     * these numbers.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    //ricarica massima del wallet mostrato
    private int walletMaxCharge;

    // -------------------------------------------------------------- onCreate() et al. ----------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Preferences come first because the instance id and the
        // pending-payment flag are written through editor, and the database manager exists before
        // any code that queries it. No sync, permission request or BLE work starts in onCreate;
        // that begins in onStart.
        Log.d(LOG_TAG, "onCreate - started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.initializeCrashlytics();
        this.initializeSharedPreferences();
        this.initializeTtsService();
        this.generateAndSaveInstanceIdOnFirstEverAppRun();
        this.setThereIsAPendingZetaPaymentAsFalse();
        this.getDatabaseManagerInstance();
        // Starts a logcat process that writes into the app's private files directory; see
        // writeLogFile for the size rule.
        this.writeLogFile();
        this.initializeViewsReferences();
        this.initializeBottomNavigationView();

        // Handles the sync and HTTP-error actions listed in
        // getMainActivityBroadcastReceiverIntentFilter. Both branches register with
        // RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered to it.
        mainActivityBrReceiver = new MainActivityBrReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Util.safelyRegisterBroadcastReceiverOverTiramisu(this, mainActivityBrReceiver, getMainActivityBroadcastReceiverIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mainActivityBrReceiver, getMainActivityBroadcastReceiverIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Receives push-notification actions filtered by FirebaseUtil and refreshes the unread
        // badge; onDestroy unregisters it.
        firebaseBroadcastReceiver = new MainActivityFirebaseReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Util.safelyRegisterBroadcastReceiverOverTiramisu(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Only the toolbar is set up at creation so onCreateOptionsMenu has an action bar for the
        // refresh item. The sidebar list is built the first time the menu tab is used.
        this.showSyncButtonInToolbar();

        // sendPackets, invalidAccessPacketFound, perCentDiscountExpired and wallet activation ask
        // it whether the phone can reach the internet before starting server work.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        // Null on devices without NFC. stopNfc and the NFC branch of ClickOnSelfBlueDeviceListener
        // make their adapter calls inside try blocks, so a null adapter only logs there.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From Android 12 a PendingIntent must declare its mutability. It is mutable so that the
        // system can add the tag extras when it fires the intent for foreground dispatch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        mFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),};
        // Only tags that expose all three listed technologies together are dispatched, since an
        // inner array is matched as a whole.
        mTechLists = new String[][]{new String[]{NfcA.class.getName(), NdefFormatable.class.getName(), MifareUltralight.class.getName()}};

        // SidebarActivity's logout when this activity was no longer running (see onNewIntent)
        if (getIntent().getIntExtra("SIDEBAR_POSITION", 0) == 5) sendPackets(new SendTransactionsBeforeLogoutFields());

        Log.d(LOG_TAG, "onCreate - finished");
    }

    @Override
    protected void onRestart() {
        // Runs when the stopped activity comes back. If the userPhotoUpdated flag is set, the
        // sidebar header is redrawn. The flag is cleared only when the list already has a
        // SidebarAdapter, so it stays set until the sidebar has been built and can show the
        // change.
        Log.d(LOG_TAG, "onRestart");
        super.onRestart();
        if (sharedPreferences.getBoolean("userPhotoUpdated", false)){
            RecyclerView mRecyclerView = findViewById(R.id.RecyclerView);
            RecyclerView.Adapter innerAdapter = mRecyclerView.getAdapter();
            if (innerAdapter instanceof SidebarAdapter){
                SidebarAdapter sidebarAdapter = (SidebarAdapter) innerAdapter;
                sidebarAdapter.notifyHeaderChanged();
                editor.putBoolean("userPhotoUpdated", false);
                editor.apply();
            }
        }
    }

    /**
     * Each return to the foreground stops background sync, because the activity syncs by itself
     * while visible. It then runs the permission check and startup sync. If the matching
     * preference flag is set, it asks the server about a Stripe or Satispay recharge whose outcome
     * is still unknown locally.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart - started");
        stopForegroundSyncService(); //stoppa il ForegroundSyncService (qualora sia in esecuzione)
        safelyPerformOnStartOperations(); //salvataggio wallets, ecc.
        if (sharedPreferences.getBoolean("STRIPE_SERVICE_USED", false)){
            getStripeRechargeStatus();
        }
        if (sharedPreferences.getBoolean("SATISPAY_SERVICE_USED", false)){
            getSatispayRechargeStatus();
        }
    }

    /**
     * Foreground NFC dispatch must be disabled before the activity leaves the resumed state. The
     * scan dialog is closed with it, so a tag read cannot start after the user has left.
     */
    @Override
    protected void onPause() {
        this.stopNfc();
        super.onPause();
    }

    /**
     * Releases what startup set up: the network watchers, any open machine connection and the BLE
     * service binding. If unsent transactions remain in the database, background sync starts so
     * they can reach the server while the app is not visible; onStart stops it again.
     */
    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        if (mobileDataSettingsObserver != null) {
            getContentResolver().unregisterContentObserver(mobileDataSettingsObserver);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_EXPORTED matches how continueOnStartOperations registers the wifi receiver
            // on Android 13 and later.
            Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, wifiSettingsBroadcastReceiver, RECEIVER_EXPORTED);
        } else {
            Util.safelyUnregisterBroadcastReceiver(this, wifiSettingsBroadcastReceiver);
        }
        if (bleConnectionFragment != null) {
            Log.d(LOG_TAG, "bleConnectionFragment is NOT null");
            // Closes the open machine connection before the BLE service is unbound below.
            disconnectClicked();
        }
        if (bleChannel != null) {
            try {
                // Failures are only printed, so onStop always goes on to the pending-transactions
                // check and super.onStop.
                bleChannel.unbindBLEServiceAndResetBLEChannelInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dbManager.containsTransactions()) {
            startForegroundSyncService(); //serve per assicurarsi che l'app provi ad inviare le transazioni (rimaste in memoria in seguito al failure di un precedente sendPacket) al server anche quando è chiusa
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the two receivers registered in onCreate, kills the logcat process, and
        // releases text-to-speech, the database and the sync progress dialog. The database is
        // closed last among the app resources because the other steps do not need it.
        Log.d(LOG_TAG, "on Destroy");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, firebaseBroadcastReceiver, RECEIVER_NOT_EXPORTED);
            Util.safelyUnregisterBroadcastReceiverOverTiramisu(this, mainActivityBrReceiver, RECEIVER_NOT_EXPORTED);
        } else {
            Util.safelyUnregisterBroadcastReceiver(this, firebaseBroadcastReceiver);
            Util.safelyUnregisterBroadcastReceiver(this, mainActivityBrReceiver);
        }
        if(logFileProcess!=null){
            try {
                logFileProcess.destroy();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore nella distruzione del processo di scrittura del file di log: " + e.getMessage());
            }
        }
        textToSpeech.shutdown();
        dbManager.closeDB(this);
        multipleProgressDialogManager.destroyTransactionsProgressDialog();
        super.onDestroy();
    }

    /**
     * While a connection screen is open, Back never leaves the activity. It disconnects, or does
     * nothing while the fragment reports its back button as locked. Without a connection it
     * behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (bleConnectionFragment != null) {
            if (!bleConnectionFragment.backButtonIsLocked()) {
                disconnectClicked();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The menu can be created after a scan has already started, so the spinner is restored from
     * isScanning. Otherwise the refresh item would show as idle during the scan.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItemScanRefresh = menu.findItem(R.id.menu_refresh);
        if (isScanning) setRefreshActionButtonState(true);
        return true;
    }

    /**
     * Menu actions are swallowed while a machine is connected. Otherwise the refresh item reruns
     * the whole scan sequence, including the Bluetooth check and service binding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (bleConnectionFragment != null) return true;
        if (item.getItemId() == R.id.menu_refresh) {
            startBLEScanningSequenceAndBindBleService();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //gli argomenti indicano il requestCode alla base di questa richiesta di permessi e un array di permessi con i loro stati.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResults));
        thereIsAPendingRuntimePermissionRequest = false; //evita che partano più richieste di permessi contemporaneamente dai 2 diversi punti dell'app dove se ne fa richiesta
        // request code 2: permessi bluetooth e internet; request code 3: permessi per il backup manager
        // esito: 1 concessi, 2 negati, 3 negati definitivamente, 4 annullati
        switch (requestCode) {
            case 2: {
                // Request code 2 comes from safelyCheckWifiOrDataEnabled. Granted or cancelled
                // both retry that check. A denial shows an explanation whose OK asks again, and a
                // permanent denial shows a dialog whose OK closes the activity.
                int permissionRequestOutcome = PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults);
                switch (permissionRequestOutcome) {
                    case 1:
                        safelyCheckWifiOrDataEnabled();
                        break;
                    case 4:
                        safelyCheckWifiOrDataEnabled();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                        return;
                    case 2:
                        showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions,
                                grantResults), getString(android.R.string.ok), new DeniedBluetoothAndInternetPermissionsListener());
                        break;
                    case 3:
                        showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions,
                                grantResults), getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                        break;
                }
                break;
            }
            case 3: {
                // Request code 3 comes from safelyPerformOnStartOperations. Granted or cancelled
                // calls it again, which is how startup continues once the system dialog closes;
                // denials are handled as for code 2 but retry under code 3.
                int permissionRequestOutcome = PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults);
                switch (permissionRequestOutcome) {
                    case 1:
                        safelyPerformOnStartOperations();
                        return;
                    case 4:
                        safelyPerformOnStartOperations();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                        return;
                    case 2:
                        showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), new DeniedBackupManagerPermissionsListener());
                        return;
                    case 3:
                        showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                        return;
                }
                return;
            }
        }
        Log.e(LOG_TAG, "Errore: in onRequestPermissionsResult arriva un request code non previsto");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Logout chosen in SidebarActivity (the sidebar of the other screens) runs here, as from
        // this activity's own sidebar; the sync that onStart began may still run, and sendPackets
        // would drop the logout, so then it waits for that queue's end.
        if (intent.getIntExtra("SIDEBAR_POSITION", 0) == 5) {
            if (sendTransactionsManager != null) logoutAfterRunningQueue = true;
            else sendPackets(new SendTransactionsBeforeLogoutFields());
            return;
        }

        // Any other intent is ignored here. Tag intents come from the foreground dispatch that
        // ClickOnSelfBlueDeviceListener enables for an NFC machine.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) return;

        // Credentials are stored per wallet, and the wallet id is the one paired with the machine
        // the user tapped.
        NfcCredentials nfcCredentials = NfcUtils.getNfcCredentials(sharedPreferences, selectedDeviceWalletId);

        if (nfcCredentials == null || nfcCredentials.areInvalid()) {
            Log.i(LOG_TAG, "Credenziali NFC non trovate nelle shared preferences oppure non valide");
            // OK runs the sync-before-logout queue. Cancel makes the device grid tappable again,
            // because it was disabled when the machine was tapped.
            showAlertDialog(getString(R.string.nfc_missing_pwd), getString(android.R.string.ok), getString(android.R.string.cancel), (dialog, which) -> sendPackets(new SendTransactionsBeforeLogoutFields()), (dialog, which) -> enableDeviceClick());
            return;
        }

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // NfcA.get returns null for a tag without NfcA support. connect is called inside the try
        // below, so that case also ends in the read-error toast.
        NfcA nfcAInstance = NfcA.get(tag);

        try {
            nfcAInstance.connect();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in nfcA.connect(): " + e.getMessage());
            ToastManager.showCustomToast(R.string.nfc_read_error, this);
            return;
        }

        ReadTagDTO readTagDTO;
        try {
            // Authenticates with the stored password and expected acknowledgement, then returns
            // the merchant and machine ids checked below. Any failure closes the tag and ends with
            // the read-error toast.
            readTagDTO = NTAG213_Commands.authenticateAndReadData(nfcAInstance, nfcCredentials.getPwd(), nfcCredentials.getAck());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore nell'interazione col tag: " + e.getMessage());
            ToastManager.showCustomToast(R.string.nfc_read_error, this);
            // The tag is closed here on failure and below on success, before any of the merchant
            // and device checks.
            try {
                nfcAInstance.close();
            } catch (Exception closeException) {
                Log.e(LOG_TAG, "Errore in nfcA.close(): " + closeException.getMessage());
            }
            return;
        }

        try {
            nfcAInstance.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in nfcA.close(): " + e.getMessage());
        }

        // A tag of another merchant is rejected even if its machine is in range.
        if (readTagDTO.getMerchantId() != selectedDeviceMerchantId) {
            ToastManager.showCustomToast(R.string.nfc_wrong_merchant, this);
            return;
        }

        // The machine must be among the devices found by the current scan. If it is not, or if
        // BLEChannel does not exist yet, the tag read ends with a toast.
        Device device = DeviceManager.getInstance().getDevice(readTagDTO.getMachineId());
        if (bleChannel==null || device==null) {
            ToastManager.showCustomToast(R.string.nfc_machine_unavailable, this);
            return;
        }

        // The same preliminary device check as a direct tap runs before the connection starts.
        if (bleChannel.performPreliminaryDeviceCheck(device)) bleChannel.executeBleConnection(device);
    }

    /**
     * Called from onStart when the Stripe preference flag is set. With zero or two wallets the
     * stored id is used, and it defaults to 0 when none was saved.
     */
    private void getStripeRechargeStatus() {
        List<Wallet> wallets = dbManager.getAllWallets();
        // se c'è un solo wallet si usa il suo id, altrimenti l'id salvato alla fine della procedura di ricarica
        int walletId = wallets.size() == 1 ? wallets.get(0).getId() : sharedPreferences.getInt("WALLET_ID_STRIPE", 0);
        String accessToken = sharedPreferences.getString("access_token", null);
        getStripeRechargeStatusTask(accessToken, walletId);
    }

    /**
     * Same wallet choice as getStripeRechargeStatus, using the Satispay preference key.
     */
    private void getSatispayRechargeStatus() {
        List<Wallet> wallets = dbManager.getAllWallets();
        // se c'è un solo wallet si usa il suo id, altrimenti l'id salvato alla fine della procedura di ricarica
        int walletId = wallets.size() == 1 ? wallets.get(0).getId() : sharedPreferences.getInt("WALLET_ID_SATISPAY", 0);
        String accessToken = sharedPreferences.getString("access_token", null);
        getSatispayRechargeStatusTask(accessToken, walletId);
    }

    /**
     * A null adapter or a failing disable call only logs. The dialog reference is cleared after
     * dismissing, so further calls do nothing more than the disable attempt.
     */
    private void stopNfc() {
        try {
            nfcAdapter.disableForegroundDispatch(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in stopNfc: " + e.getMessage());
        }
        if (nfcScanFragment != null) {
            nfcScanFragment.dismiss();
            nfcScanFragment = null;
        }
    }

    // ------------------------------------------------------- OPERAZIONI CON THREADS INTERNI AD ALTRE ACTIVITIES, ASYNCTASKS ECC. -----------------------------
    private void safelyPerformOnStartOperations() {
        // Returns at once while a permission dialog is open; onRequestPermissionsResult clears the
        // flag and, for code 3, calls back here. With every permission granted it starts the
        // startup sync, whose end, failure or offline fallback leads to continueOnStartOperations.
        if (thereIsAPendingRuntimePermissionRequest) return;
        //A) nel caso non siano stati ancora dati i permessi runtime
        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.getAllNecessaryPermissionsBySdk())) {
            thereIsAPendingRuntimePermissionRequest = true;
            ActivityCompat.requestPermissions(this, PermissionsUtil.getAllNecessaryPermissionsBySdk(), 3);
        } else { //B) nel caso i permessi siano già stati concessi
            sendPackets(new SyncOnAppOpeningFields());
        }
    }

    /**
     * Second half of startup. With no wallet, and the wizard-just-shown flag false, it opens the
     * wallet creation wizard and stops. Otherwise it clears that flag, shows the loyalty-card hint
     * if its one-shot flag is set, and then wires up backup, BLE, the network watchers and the
     * device list.
     */
    private void continueOnStartOperations() {
        if (dbManager.getAllWallets().size() == 0 && !sharedPreferences.getBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false)) {
            // mostra il wizard di creazione del wallet
            Intent wizardScreenSlidePagerActivity = new Intent(this, ScreenSlidePagerActivity.class);
            wizardScreenSlidePagerActivity.putExtra("WIZARD_TYPE", WizardType.CREATE_WALLET);
            startActivity(wizardScreenSlidePagerActivity);
        } else {
            editor.putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false);
            editor.apply();
            // One-shot flag: it is cleared before the hint and voice message are shown, so they
            // appear once per setting of the flag.
            if (sharedPreferences.getBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false)) {
                editor.putBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false);
                editor.apply();
                showAlertDialog(getString(R.string.earn_points_with_loyalty_card), getString(android.R.string.ok), null);
                try {
                    speakWalletCreated();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
                }
            }
            dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(this), Util.getBackupFileName(this));
            try {
                // A failure here shows a dialog whose OK closes the activity. The network
                // watchers, the device list and the badge are then not set up.
                bleChannel = BLEChannel.getSharedInstance(this);
            } catch (Exception e) {
                showAlertDialog(getString(R.string.ble_default_adapter_null), getString(android.R.string.ok), (dialog, which) -> finish());
                return;
            }
            // A second pass in one session first releases what the earlier pass registered.
            if (mobileDataSettingsObserver != null) getContentResolver().unregisterContentObserver(mobileDataSettingsObserver);
            Util.safelyUnregisterBroadcastReceiver(this, wifiSettingsBroadcastReceiver);
            // The receiver reacts only to wifi being switched off, and disconnects only when
            // mobile data is off as well.
            wifiSettingsBroadcastReceiver = new WifiBroadcastReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                Util.safelyRegisterBroadcastReceiverOverTiramisu(this, wifiSettingsBroadcastReceiver, NetworkUtils.getWifiIntentFilter(), RECEIVER_EXPORTED);
            } else {
                Util.safelyRegisterBroadcastReceiver(this, wifiSettingsBroadcastReceiver, NetworkUtils.getWifiIntentFilter());
            }
            //ha bisogno di un handler
            mobileDataSettingsObserver = new MobileDataSettingsObserver(new Handler(Looper.getMainLooper()), this);
            // Watches the global mobile_data setting, including descendant URIs. Change
            // notifications are delivered through the main-looper handler passed to the observer.
            getApplicationContext().getContentResolver().registerContentObserver(Settings.Global.getUriFor("mobile_data"), true, mobileDataSettingsObserver);
            // Resets the screen to the device list. The scan itself starts from
            // onDevicesFragmentViewCreated, not here.
            showDevicesFragmentAndStartScanning();
            updateIconNotification();
        }
    }

    /**
     * Android 12 and later limits starting foreground services from the background, so there the
     * upload runs as a one-time WorkManager job. Android 8 to 11 uses startForegroundService and
     * older versions a plain started service. Failures are printed and otherwise ignored.
     */
    private void startForegroundSyncService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //S = SnowCone
                OneTimeWorkRequest uploadWorkRequest =
                        new OneTimeWorkRequest.Builder(it.garnotix.myapplication.transactions.WorkManager.class)
                                .build();
                androidx.work.WorkManager.getInstance(this).enqueue(uploadWorkRequest);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, ForegroundSyncService.class));
            } else {
                startService(new Intent(this, ForegroundSyncService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mirrors startForegroundSyncService. On Android 12 and later it cancels the sync notification
     * and every WorkManager job of the app, not only the upload; earlier it stops the service.
     */
    private void stopForegroundSyncService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //S = SnowCone
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(TransactionsUtil.NOTIFICATION_ID);
            androidx.work.WorkManager.getInstance(this).cancelAllWork();
        } else {
            stopService(new Intent(this, ForegroundSyncService.class));
        }
    }

    /**
     * Handles the wallets tab. No wallet shows a hint, one wallet opens its summary directly, and
     * two wallets show a picker dialog. Any other count does nothing, which fits the two-wallet
     * limit reported in walletConflict.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> wallets = dbManager.getAllWallets();
        chooseWalletAlertDialog = new AlertDialog.Builder(this).create();
        switch (wallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, wallets.get(0).getId());
                break;
            case 2:
                View dialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                chooseWalletAlertDialog.setView(dialogView);
                chooseWalletAlertDialog.show();
                ConstraintLayout layoutWallet1 = dialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = dialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchant1 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView credit1 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView merchant2 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView credit2 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);
                Wallet wallet1 = wallets.get(0);
                merchant1.setText(wallet1.getName());
                // Balance text is formatted with the wallet's decimal places, currency and scale
                // factor, and then the currency symbol is drawn smaller in the view.
                String balance_text1 = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(credit1, balance_text1);
                Wallet wallet2 = wallets.get(1);
                merchant2.setText(wallet2.getName());
                String balance_text2 = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(credit2, balance_text2);
                // Each row carries its own wallet id. The listener dismisses the dialog, opens the
                // summary and finishes this activity.
                layoutWallet1.setOnClickListener(new ChosenWalletListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletListener(wallet2.getId()));
                break;
        }
    }


    /**
     * Same flow as the wallets tab, but it routes to the gift screen and uses its own dialog field
     * and listener, so the two pickers never dismiss each other.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> walletList = dbManager.getAllWallets();
        chooseWalletAlertDialogGift = new AlertDialog.Builder(this).create();
        switch (walletList.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToGiftActivity(this, walletList.get(0).getId());
                break;
            case 2:
                View dialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                chooseWalletAlertDialogGift.setView(dialogView);
                chooseWalletAlertDialogGift.show();
                ConstraintLayout layoutWallet1 = dialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = dialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchant1 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView credit1 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView merchant2 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView credit2 = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);
                Wallet wallet1 = walletList.get(0);
                merchant1.setText(wallet1.getName());
                String balance_text1 = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(credit1, balance_text1);
                Wallet wallet2 = walletList.get(1);
                merchant2.setText(wallet2.getName());
                String balance_text2 = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(credit2, balance_text2);
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));
                break;
        }
    }

    /**
     * Builds the sidebar list on demand. The adapter gets the titles and this activity as its
     * click listener, so choices arrive in onClick(int). It also sets the toolbar and stores the
     * drawer, which the fragment switches and onClick lock, unlock or close when it is present.
     */
    private void initAndMergeToolbarAndSidebar() {
        final String[] sidebarTitles = getResources().getStringArray(R.array.sidebar_items);
        mRecyclerView = findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setAdapter(new SidebarAdapter(sidebarTitles, this));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        Toolbar toolbar = findViewById(R.id.activity_main_tool_bar);
        if (toolbar != null) toolbar.setTitle("");
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.activity_main_drawer_layout);
    }

    /**
     * Toolbar setup without the sidebar, used at creation so the options menu has an action bar to
     * live in.
     */
    private void showSyncButtonInToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_main_tool_bar);
        if (toolbar != null) toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Returning false from the listener keeps Home as the selected item. The other tabs therefore
     * act as buttons that open screens or dialogs rather than switching the highlighted item.
     */
    private void initializeBottomNavigationView() {
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_home);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_menu:
                    // The menu tab toggles the sidebar list: it hides the list if it is shown,
                    // otherwise it builds and shows it.
                    mRecyclerView = findViewById(R.id.RecyclerView);
                    if (mRecyclerView.isShown()) {
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        initAndMergeToolbarAndSidebar();
                    }
                    break;
                case R.id.bottom_navigation_view_notifications:
                    // The badge is refreshed with the current unread count before the notification
                    // list opens.
                    updateIconNotification();
                    startActivity(new Intent(MainActivity.this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
            }
            return false;
        });
    }

    /**
     * Shows the unread count from the database on the notifications tab, and hides the badge when
     * the count is zero or less.
     */
    private void updateIconNotification() {
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_notifications);
        badge.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_notifications_color));
        int unreadNotificationsCounter = dbManager.countUnreadNotifications();
        if (unreadNotificationsCounter > 0) {
            badge.setVisible(true);
            badge.setNumber(unreadNotificationsCounter);
        } else {
            badge.setVisible(false);
        }
    }

    /**
     * Single entry point for server sync queues. A call made while a queue runs
     * (sendTransactionsManager non-null) is dropped without notice; the failure and termination
     * callbacks set the field back to null. Offline, the startup sync falls back to
     * continueOnStartOperations so the wallet screen still appears, and any other action only
     * shows a toast. runOnUiThread runs at once on the main thread, so from there the field is set
     * before this call returns.
     */
    private void sendPackets(SendTransactionsTaskFields sendTransactionsTaskFields) {
        Log.d(LOG_TAG, "sendPackets()");
        if (sendTransactionsManager == null) {
            if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                runOnUiThread(() -> {
                    sendTransactionsManager = new SendTransactionsManager(this, dbManager, sendTransactionsTaskFields);
                    sendTransactionsManager.executeNextTask();
                });
            } else {
                if (sendTransactionsTaskFields.getAction() == SendTransactionsTaskAction.SYNC_ON_APP_OPENING) continueOnStartOperations();
                else ToastManager.showCustomToast(R.string.no_networks_available, MainActivity.this);
            }
        }
    }

    /**
     * logcat -f writes this process's log lines into a file in the app's private files directory.
     * A file already larger than 1 MiB is deleted first, so the log restarts empty at most once
     * per activity creation.
     */
    private void writeLogFile() {
        String logFileName = Util.createLogFileName(this);
        try {
            File logFile = new File(getFilesDir(), logFileName);
            if (logFile.exists() && logFile.length() > LOG_FILE_MAXIMUM_LENGTH_BYTES) logFile.delete();
            logFileProcess = Runtime.getRuntime().exec("logcat -f " + logFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in writeLogFile(): " + e.getMessage());
        }
    }

    private void showNoNetworkDialog() {
        showAlertDialog(String.format(getString(R.string.enable_network), getString(R.string.app_name)), getString(android.R.string.ok), null);
    }

    private void generateAndSaveInstanceIdOnFirstEverAppRun() {
        MainActivityUtil.initAppInstanceId(sharedPreferences, editor);
    }

    /**
     * Cleared each time the activity is created, so a pending-payment flag from an earlier run
     * does not carry over.
     */
    private void setThereIsAPendingZetaPaymentAsFalse() {
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false);
        editor.apply();
    }

    private void showDevicesFragmentAndStartScanning() { //mostra una headWallet e un devicesFragment
        // Returns the screen to the device list. The status bar shows only when wallets exist, the
        // drawer is unlocked, and bleConnectionFragment is cleared so Back and the menu work
        // normally again. Both commits are wrapped because committing after onSaveInstanceState
        // throws IllegalStateException; the fragments are then left as they were.
        final ConstraintLayout transactionProgressBarLayout = findViewById(R.id.activity_main_status_bar);
        final ConstraintLayout transactionProgressBarLayoutContainer = findViewById(R.id.progress_bar_container);
        if (dbManager.getAllWallets().size() == 0) {
            transactionProgressBarLayout.setVisibility(View.INVISIBLE);
            transactionProgressBarLayoutContainer.setVisibility(View.INVISIBLE);
        } else {
            transactionProgressBarLayout.setVisibility(View.VISIBLE);
            transactionProgressBarLayoutContainer.setVisibility(View.VISIBLE);
        }
        //allow back navigation
        if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        //*****HEADER FRAGMENT******
        bleConnectionFragment = null;
        HeadWalletCreationFragment headWallet = new HeadWalletCreationFragment();
        FragmentTransaction fragmentTransactionHead = getSupportFragmentManager().beginTransaction();
        fragmentTransactionHead.replace(R.id.frameHeadMainLayout, headWallet);

        // With no wallet yet, a voice prompt asks the user to activate one. Speech errors are only
        // logged.
        if (dbManager.getAllWallets().size() == 0) {
            try {
                speakWalletActivation();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
            }
        }
        try {
            fragmentTransactionHead.commit();
        } catch (IllegalStateException e) {//non si verifica se l'app è in foreground
            Log.d(LOG_TAG, "Errore: tentativo di commit dell'HeadFragment mentre l'app è onStop");
        }
        // Keeping the screen on is for connections only; showConnectionFragment sets the flag and
        // this clears it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (dbManager.getAllWallets().size() != 0) fragmentTransactionHead.hide(headWallet);

        //*****DEVICESFRAGMENT*******
        DevicesFragment devicesFragment = new DevicesFragment();
        Bundle devicesFragmentBundle = new Bundle();
        devicesFragmentBundle.putInt("NUMBER_OF_WALLETS", dbManager.getAllWallets().size());
        devicesFragment.setArguments(devicesFragmentBundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_frame_layout_for_fragment, devicesFragment);
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {//non si verifica se l'app è in foreground
            Log.d(LOG_TAG, "Errore: tentativo di commit del DevicesFragment mentre l'app è onStop");
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Switches to the connection screen for one machine, passing the wallet and the starting
     * balance. The drawer is locked closed, the wallet header hidden and the screen kept on. If
     * the commit fails because state was already saved, the activity finishes.
     */
    private void showConnectionFragment(int transactionBalanceByLocAndMid, Wallet wallet, Device device) {
        Log.d(LOG_TAG, "balance: " + transactionBalanceByLocAndMid);
        //********CHANGE THE STATUS BAR MODE**********
        final ConstraintLayout transactionProgressBarLayout = findViewById(R.id.activity_main_status_bar);
        transactionProgressBarLayout.setVisibility(View.GONE);
        //prevent back navigation
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //********ADD THE BLECONNECTION FRAGMENT TO ACTIVITY_MAIN_FRAME_LAYOUT_FOR_FRAGMENT*******
        bleConnectionFragment = new BLEConnectionFragmentBuilder(device, wallet, transactionBalanceByLocAndMid).build();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_frame_layout_for_fragment, bleConnectionFragment);
        walletsLayout.setVisibility(View.GONE);
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {//non si verifica se l'app è in foreground
            Log.e(LOG_TAG, "Errore: tentativo di commit del BLEConnectionFragment mentre l'app è onStop");
            finish();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //region BLECHANNEL STUFF
    private void startBLEScanningSequenceAndBindBleService() {
        // Starts a fresh scan in this order: stop and ask to enable Bluetooth if it is off; bind
        // the BLE service; clear the device list and refresh both grids; show the spinner and set
        // isScanning; push the wallets' access packets to the channel; then scan. If the grids do
        // not exist yet it returns after clearing, without scanning.
        if (bleChannel==null) return;
        try {
            if (!bleChannel.bLEAdapterIsEnabled()) {
                requestBluetoothEnabling();
                return;
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Errore: bleAdapter non ancora (re)inizializzato");
        }
        // Inizio procedimento di scanning
        try {
            // A failed bind stops the sequence with a toast before the device list is touched.
            bleChannel.bindBLEService(this);
        } catch (Exception e){
            ToastManager.showCustomToast(R.string.ble_service_unbound, this);
            return;
        }
        DeviceManager.getInstance().deleteAllDevices();
        showNoDevicesDisclaimerAndHideDevicesGrid();
        if (devicesGrid==null) {
            Log.e(LOG_TAG, "Errore: devicesGrid non ancora (re)inizializzato\"");
            return;
        }
        ((DeviceAdapter) devicesGrid.getAdapter()).notifyDataSetChanged();
        ((DeviceInfoAdapter) devicesInfoGrid.getAdapter()).notifyDataSetChanged();
        setRefreshActionButtonState(true);//aggiorna icona bluetooth/barra di caricamento
        isScanning = true;
        updateBLEChannelLocationCodesAndMerchantIds();
        try {
            bleChannel.createScannerIfNeededAndStartScanning(10_000);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Errore: bleAdapter non ancora (re)inizializzato\"");
        }
    }

    /**
     * Swaps the refresh icon for a progress view while scanning. Before the menu exists it does
     * nothing, and onCreateOptionsMenu applies the state later from isScanning.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (menuItemScanRefresh == null) return;
        if (refreshing) menuItemScanRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
        else menuItemScanRefresh.setActionView(null);
    }
    //endregion

    private IntentFilter getMainActivityBroadcastReceiverIntentFilter() {
        // Actions handled by MainActivityBrReceiver. The strings must match both the senders and
        // the receiver's switch exactly.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SYNC_NOTIFICATION");
        intentFilter.addAction("SYNC_PROMOTION_NOTIFICATION");
        intentFilter.addAction("HTTP_ERROR_400_OR_401");
        intentFilter.addAction("server_error");
        intentFilter.addAction("409Flux");
        intentFilter.addAction("http_status_code_unexpected");
        return intentFilter;
    }

    /**
     * OK opens the system Bluetooth settings instead of turning Bluetooth on directly; Cancel only
     * closes the dialog.
     */
    private void requestBluetoothEnabling() {
        showAlertDialog(String.format(getString(R.string.no_bluetooth_dialog_text), getString(R.string.app_name)),
                getString(android.R.string.ok), getString(android.R.string.cancel),
                new RequestBluetoothEnablingClickListener(), null);
    }

    private void saveAndShowWallets(boolean onStartUpWallet) { //crea {0,1 o 2} walletsViewData relative ai {0,1 o 2} wallets (salvate nel db); aggiorna l'interfaccia
        // The balance shown is that of the latest local transaction for the wallet's location and
        // merchant, or the stored wallet balance if there is none, because a successful sync
        // deletes those local transactions after saving the server balance. The gifts badge gets
        // the promotion counter parsed from the same packet, for the wallet currently on screen.
        Log.d(LOG_TAG, "saveAndShowWallets()");
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        BadgeDrawable badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_gifts);
        badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_notifications_color));
        for (Wallet wallet : dbManager.getAllWallets()) {
            if (walletsViewData.get(wallet.getId()) == null) {
                String userNameAndSurname = getString(R.string.name_and_surname_placeholder, sharedPreferences.getString("firstName", null), sharedPreferences.getString("lastName", null));
                walletsViewData.append(wallet.getId(), new WalletViewData(userNameAndSurname, wallet.getName(), wallet.getCurrency(), wallet.getScaleFactor(), wallet.getDecimalPlaces(), wallet.getMaxCharge()));
                Log.d(LOG_TAG, "MaxCharge in saveAndShowWallets ="+wallet.getCurrency()+wallet.getMaxCharge());
            }
            Transazione lastTransazione = dbManager.findLastTransactionByLocAndMid(wallet.getLocationCode(), wallet.getMerchantId());
            String algoPacket;
            if (lastTransazione == null) {
                walletsViewData.get(wallet.getId()).setBalance(wallet.getBalance());
                algoPacket = wallet.getAccessPacket63bytes();
            }
            else {
                walletsViewData.get(wallet.getId()).setBalance(lastTransazione.getBalance());
                algoPacket = lastTransazione.getPacket();
            }
            AccessPacketParserWithWalletInfo accessPacketParser = new AccessPacketParserWithWalletInfo(wallet,algoPacket);
            if (currentlyShowingWalletId == wallet.getId()) {
                badgeDrawable.setNumber(accessPacketParser.getPromotionCounter());
            }
        }
        // With no wallets nothing is shown, and the header keeps whatever state it had.
        if (walletsViewData.size() == 0) return;
        // The first display picks the wallet with the lowest id, because SparseArray keeps its
        // keys sorted in ascending order.
        if (currentlyShowingWalletId == 0) currentlyShowingWalletId = walletsViewData.keyAt(0);
        showWallets();
    }

    private void showWallets() { //mostra il wallet correntemente selezionato
        // Refreshes the cache like saveAndShowWallets and also updates each max charge. When a
        // wallet has no local transaction, its cached balance is left as it was rather than reset
        // to the stored wallet balance.
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        BadgeDrawable badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_gifts);
        badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_notifications_color));
        for (Wallet wallet : dbManager.getAllWallets()) {
            if (walletsViewData.get(wallet.getId()) == null) {
                String userNameAndSurname = getString(R.string.name_and_surname_placeholder, sharedPreferences.getString("firstName", null), sharedPreferences.getString("lastName", null));
                walletsViewData.append(wallet.getId(), new WalletViewData(userNameAndSurname, wallet.getName(), wallet.getCurrency(), wallet.getScaleFactor(), wallet.getDecimalPlaces(), wallet.getMaxCharge()));
            }
            walletsViewData.get(wallet.getId()).setMaxCharge(wallet.getMaxCharge());
            Transazione lastTransazione = dbManager.findLastTransactionByLocAndMid(wallet.getLocationCode(), wallet.getMerchantId());
            String algoPacket;
            if (lastTransazione == null) {
                algoPacket = wallet.getAccessPacket63bytes();
            }
            else {
                walletsViewData.get(wallet.getId()).setBalance(lastTransazione.getBalance());
                algoPacket = lastTransazione.getPacket();
            }
            AccessPacketParserWithWalletInfo accessPacketParser = new AccessPacketParserWithWalletInfo(wallet,algoPacket);
            if (currentlyShowingWalletId == wallet.getId()) {
                badgeDrawable.setNumber(accessPacketParser.getPromotionCounter());
            }
        }

        //setup progress bars
        final ProgressBar progressBar = findViewById(R.id.wallet_main_indicator);
        // Requires a cached entry for currentlyShowingWalletId; saveAndShowWallets returns before
        // calling here when nothing is cached.
        int balance = walletsViewData.get(currentlyShowingWalletId).getBalance();
        int maxCharge = walletMaxCharge = walletsViewData.get(currentlyShowingWalletId).getMaxCharge();
        try {
            // The primary bar is drawn full at 75 and the secondary bar shows the balance as a
            // share of it. Balance 500 with max charge 2000 gives 75 × 500 / 2000 = 18, and
            // integer division truncates, so 30 of 2000 gives 1. A max charge of 0 throws
            // ArithmeticException, which is caught below and leaves the bar unchanged.
            int secondaryProgress = ((MAX_VALUE_FIRST_PROGRESS * balance) / maxCharge);
            progressBar.setProgress(MAX_VALUE_FIRST_PROGRESS);
            progressBar.setSecondaryProgress(secondaryProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        walletsLayout.setVisibility(View.VISIBLE);
        //***PULSANTI DI CAMBIO WALLET***
        if (walletsViewData.size() == 2) {
            leftWalletButton.setVisibility(View.VISIBLE);
            rightWalletButton.setVisibility(View.VISIBLE);
            leftWalletButton.setOnClickListener(new SwapWalletListener());
            rightWalletButton.setOnClickListener(new SwapWalletListener());
        }
        //********RIEMPIMENTO CAMPI**********
        merchantTextView.setText(walletsViewData.get(currentlyShowingWalletId).getMerchantName());
        // Amounts are formatted without a currency symbol, and the currency view and the
        // max-charge string add it.
        String balanceText = Util.formatToStringAmount(walletsViewData.get(currentlyShowingWalletId).getBalance(), walletsViewData.get(currentlyShowingWalletId).getDecimalPlaces(),
                "");
        String maxChargeText = Util.formatToStringAmount(walletMaxCharge, walletsViewData.get(currentlyShowingWalletId).getDecimalPlaces(),
                "");
        String balanceCurrency = walletsViewData.get(currentlyShowingWalletId).getCurrency();
        balanceTextView.setText(getString(R.string.wallet_amount, balanceText));
        maxChargeTextView.setText(getString(R.string.max_charge, maxChargeText,balanceCurrency));
        currencyTextView.setText(walletsViewData.get(currentlyShowingWalletId).getCurrency());
        nameAndSurnameTextView.setText(walletsViewData.get(currentlyShowingWalletId).getUserNameAndSurname());
    }

    //region GUI ON MAIN SCREEN WALLETS LAYOUT
    private void showNoDevicesDisclaimerAndHideDevicesGrid() {
        setNoDevicesDisclaimerOn(true);
    }

    private void hideNoDevicesDisclaimerAndShowDevicesGrid() {
        setNoDevicesDisclaimerOn(false);
    }

    /**
     * Shows either the no-devices layout or the fragment container, always one visible and the
     * other gone.
     */
    private void setNoDevicesDisclaimerOn(Boolean on) {
        int disclamerVisibility = (on) ? View.VISIBLE : View.GONE;
        layoutNoDevices.setVisibility(disclamerVisibility);
        int devicesGridVisibility = (on) ? View.GONE : View.VISIBLE;
        findViewById(R.id.activity_main_frame_layout_for_fragment).setVisibility(devicesGridVisibility);
    }

    //endregion

    //region ON BLE SCAN STOP
    private void resetScanRelatedMainActivityVariables() {
        // Called when a scan stops or fails. It also drops any pending
        // ConnectionStartingScanListener, so after a failed scan a connection that was waiting for
        // it does not start.
        isScanning = false;
        setRefreshActionButtonState(false);
        stopScanListener = new DummyStopScanListener();
    }
    //endregion

    public void updateBLEChannelLocationCodesAndMerchantIds() {
        // Called after any change to wallets or their packets, so the channel compares scan
        // results with current data. When there is no channel yet, the map is built and discarded.
        Map<String, AccessPacketsSet> knownMIDsLIDsAndAccessPackets = getKnownLocationCodesAndMerchantIds();
        if (bleChannel == null) return;
        bleChannel.setKnownAccessPackets(knownMIDsLIDsAndAccessPackets);
    }

    //region MACHINE FLUX ERROR HANDLING
    public void error403NewFlux() {
        // Disabled user: the dialog's OK wipes local data and returns to login.
        hideProgressDialog();
        showAlertDialog(getString(R.string.error_user_disabled), getString(android.R.string.ok), new Error403NewFluxListener());
    }

    /**
     * Signed in from another installation: the dialog's OK wipes local data and returns to login.
     */
    public void error409NewFlux() {
        hideProgressDialog();
        showAlertDialog(String.format(getString(R.string.logged_in_elsewhere),
                getString(R.string.app_name)), getString(android.R.string.ok), new Error409NewFluxListener());
    }

    private void serverError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.internalServerError, this);
    }

    private void manageUnexpectedHttpError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.unexpected_error, this);
    }

    /**
     * Interprets the body of a 409 from wallet activation by its message text. A logged-out
     * installation goes to the 409 flow, the wallet limit shows a dialog that resets the device
     * list, and any other message is shown raw as a toast. A body that is not JSON, or lacks
     * "message", ends in the generic error toast.
     */
    private void walletConflict(String responseBody) {
        hideProgressDialog();
        try {
            JSONObject json = new JSONObject(responseBody);
            switch (json.getString("message")) {
                case "You must be logged out by your previous App installation":
                case "Your wallet is logged out.":
                    error409NewFlux();
                    break;
                case "Max number of allowed wallets is: 2":
                    showAlertDialog(getString(R.string.maxNumberOfAllowedWallets), getString(android.R.string.ok), (dialog, which) -> {
                        showDevicesFragmentAndStartScanning();
                        dialog.dismiss();
                    });
                    break;
                default:
                    ToastManager.showCustomToast(responseBody, this);
                    break;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not parse malformed JSON: \"" + responseBody + "\"");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        }
    }
    //endregion

    //region MENU LISTENER
    @Override
    public void onClick(int position) { //metodo che serve per gestire la sidebar
        // Positions follow the sidebar_items array, with 1 to 5 handled here; any other position
        // only closes the drawer. Sync (4) and logout (5) go through sendPackets, so they do
        // nothing while another queue runs.
        Log.d(LOG_TAG, "onClick " + position);
        switch (position) {
            case 1:
                Log.d(LOG_TAG, "PROFILE");
                startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 2:
                Log.d(LOG_TAG, "MSG TO OPERATOR");
                startActivity(new Intent(MainActivity.this, ChooseMessageTypeActivity.class));
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 3:
                Log.d(LOG_TAG, "INFOS");
                startActivity(new Intent(MainActivity.this, DisclaimerActivity.class));
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 4:
                Log.d(LOG_TAG, "SYNC");
                sendPackets(new SendTransactionsFromSyncFields());
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 5:
                Log.d(LOG_TAG, "LOGOUT");
                sendPackets(new SendTransactionsBeforeLogoutFields());
                break;
        }
        //close drawer layout
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
    }
    //endregion

    //region DEVICES FRAGMENT LISTENER
    @Override
    public void onDevicesFragmentViewCreated(GridView deviceInfo, GridView deviceGrid) {
        // Receives the two grids of a newly created DevicesFragment. With a channel present, it
        // clears DeviceManager, gives both grids adapters over DeviceManager's device list and
        // enables taps. The scan sequence is then called either way, and it returns at once when
        // no channel exists.
        Log.d(LOG_TAG, toString() + "takeViewsReferencesAndConfigureDevicesGrid");
        if (bleChannel != null) {
            try {
                DeviceManager.getInstance().deleteAllDevices();
                DeviceInfoAdapter deviceInfoAdapter = new DeviceInfoAdapter(DeviceManager.getInstance().getAllDevices());
                DeviceAdapter deviceAdapter = new DeviceAdapter(DeviceManager.getInstance().getAllDevices());
                deviceInfo.setAdapter(deviceInfoAdapter);
                deviceGrid.setAdapter(deviceAdapter);
                devicesInfoGrid = deviceInfo;
                devicesGrid = deviceGrid;
                enableDeviceClick();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore: in onDevicesFragmentViewCreated: " + e.getMessage());
            }
        }
        startBLEScanningSequenceAndBindBleService();
    }
    //endregion

    //region CONNECTION FRAGMENT LISTENER
    @Override
    public void selectionClicked(int keyId, int keyValue) {
        // Packet text is the key id as four uppercase hex digits followed by the value as two:
        // keyId 10 with keyValue 0 gives "000A00", and keyId 255 with keyValue 3 gives "00FF03".
        String selectionPacket = String.format("%04X", keyId) + String.format("%02X", keyValue);
        bleChannel.writeSelectionPacket(selectionPacket);
    }

    /**
     * Maps a button to a key id. Without preselection it adds 1, preselection 1 adds 7 and
     * preselection 2 adds 13, so keyId 2 becomes key 3, 9 or 15, always with value 0. Any other
     * preselection index is logged and nothing is sent.
     */
    @Override
    public void selectionAndPreselectionClicked(Integer preselectionIndex, int keyId) {
        //caso della selezione priva di preselezione
        if (preselectionIndex == null) {
            selectionClicked(keyId + 1, 0);
        } else {
            //caso della preselezione
            switch (preselectionIndex) {
                case 1:
                    selectionClicked(keyId + 7, 0);
                    break;
                case 2:
                    selectionClicked(keyId + 13, 0);
                    break;
                default:
                    Log.e(LOG_TAG, "Preselezione imprevista: " + preselectionIndex);
            }
        }
    }

    /**
     * Asks the channel to unsubscribe and disconnect. The screen reset happens later, in
     * disconnectProcess, which runs from the disconnect and connection-error callbacks.
     */
    @Override
    public void disconnectClicked() {
        Log.d(LOG_TAG, "disconnectClicked");
        if (bleChannel == null) {
            Log.e(LOG_TAG, "Errore, click su disconnect ma bleChannel == null");
            return;
        }
        bleChannel.unsubscribeFromBLECharacteristicsAndDisconnect();
    }
    //endregion

    //region BLECHANNEL LISTENER
    @Override
    public void onScanFailed(int errorCode) {
        // For the three listed codes a matching toast is shown. Every failure except
        // already-started clears the scanning state and drops any connection that was waiting for
        // the scan.
        runOnUiThread(() -> {
            // con il codice 1 la scansione resta attiva
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) return;
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    ToastManager.showCustomToast(R.string.ble_scan_failed_status_2, MainActivity.this);
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    ToastManager.showCustomToast(R.string.ble_scan_failed_status_3, MainActivity.this);
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    ToastManager.showCustomToast(R.string.ble_scan_failed_status_4, MainActivity.this);
                    break;
                default:
                    break;
            }
            resetScanRelatedMainActivityVariables();
        });
    }

    @Override
    public void onScanResultFound(ScanResult result) {
        // The first result hides the no-devices layout. Both grids are then refreshed from
        // DeviceManager's device list.
        if (findViewById(R.id.activity_main_frame_layout_for_fragment).getVisibility() != View.VISIBLE) {
            hideNoDevicesDisclaimerAndShowDevicesGrid();
        }
        if (devicesInfoGrid != null && devicesGrid != null) {
            //filtro dei dispositivi per il flavour dedicato a un solo merchant
            String app_name = sharedPreferences.getString("app_name", null);
            if (app_name.equals("Sample Vending")) {
                List<Device> listToSubstract = DeviceManager.getInstance().getAllDevices();
                for (int i = 0; i < listToSubstract.size(); i++) {
                    if (listToSubstract.get(i).getAdvertisementParser().getMerchantId() != 169) {
                        listToSubstract.remove(i);
                        break;
                    }
                }
            }
            ((DeviceAdapter) devicesGrid.getAdapter()).notifyDataSetChanged();
            ((DeviceInfoAdapter) devicesInfoGrid.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Runs the pending stop listener first, so a ConnectionStartingScanListener set by
     * waitStopScanToStartConnection starts its connection now; then the scan state is reset. With
     * no devices found it may offer to enable location, unless the user chose not to be asked
     * again, and it shows the no-devices layout.
     */
    @Override
    public void onScanStopped() {
        stopScanListener.scannerStopped();
        resetScanRelatedMainActivityVariables();
        if (DeviceManager.getInstance().devicesWereFound()) {
            return;
        }
        final boolean dontAskGPS = sharedPreferences.getBoolean("DONT_ASK_AGAIN_GPS", false);
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!dontAskGPS && locManager != null && !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) //se il provider gps non è attivo..
            showAlertDialog(getString(R.string.gps_is_disabled), getString(android.R.string.ok), getString(android.R.string.cancel), getString(R.string.dont_ask_again), new EnableGpsClickListener(), null, new DontAskAgainGpsClickListener());

        showNoDevicesDisclaimerAndHideDevicesGrid();
    }

    /**
     * Binding completes asynchronously; the follow-up work is moved to the main thread because it
     * touches views and preferences.
     */
    @Override
    public void onBleServiceBind() {
        runOnUiThread(this::sendPacketsAndStartScanning);
    }

    /**
     * For each wallet whose stored social-drinks time has expired, the stored time is cleared
     * unless one of its two access packets still carries a percent promotion; a packet that fails
     * to parse counts as having none. The scan sequence then restarts.
     */
    private void sendPacketsAndStartScanning() {
        for (Wallet wallet : dbManager.getAllWallets()) {
            int walletId = wallet.getId();
            if (Util.socialDrinksExpired(sharedPreferences, walletId)) {
                AccessPacketParser parser40 = new AccessPacketParserBuilder(wallet.getAccessPacket40bytes()).build();
                AccessPacketParser parser63 = new AccessPacketParserBuilder(wallet.getAccessPacket63bytes()).build();
                if ((parser40==null || !parser40.hasPerCentPromotion()) && (parser63==null || !parser63.hasPerCentPromotion()))
                    Util.storeSocialDrinksExpirationTime(editor, walletId, null);
            }
        }
        startBLEScanningSequenceAndBindBleService();
    }

    @Override
    public void indexOutOfBoundExceptionThrown() {
        runOnUiThread(() -> ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this));
    }

    /**
     * The hex strings reported for the machine are passed unchanged to the activation request. OK
     * starts activation and Cancel resets the device list.
     */
    @Override
    public void selectedDeviceNeedsWalletActivation(String machineId, String locationCode, String policyMask, String merchantId) {
        String accessToken = Util.getStoredAccessToken(sharedPreferences);
        showAlertDialog(getString(R.string.mustActivation), getString(android.R.string.ok), getString(android.R.string.cancel), new ActivateWalletClickListener(accessToken, merchantId, locationCode, machineId, policyMask), new RefreshDevicesFragmentListener());
    }

    /**
     * Keys are "locationCode.merchantId": location 12 and merchant 34 give "12.34". Two wallets
     * with the same pair would keep only the later one. Each value holds the wallet id, both
     * stored access packets and the packet of the latest local transaction, or null when there is
     * none.
     */
    @Override
    public Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds() {
        Map<String, AccessPacketsSet> midsLids2pos = new HashMap<>(2);
        List<Wallet> walletList = dbManager.getAllWallets();
        for (Wallet wallet : walletList) {
            Long merchantId = wallet.getMerchantId();
            Long locationCode = wallet.getLocationCode();
            String midLid = locationCode.toString() + "." + merchantId.toString();
            String accessPacket40bytes = wallet.getAccessPacket40bytes();
            String accessPacket63bytes = wallet.getAccessPacket63bytes();

            Transazione lastTransactionByLocAndMid = dbManager.findLastTransactionByLocAndMid(locationCode, merchantId);
            String algorithmicPacket = (lastTransactionByLocAndMid == null) ? null : lastTransactionByLocAndMid.getPacket();
            AccessPacketsSet wallet2HexPacketsSet = new AccessPacketsSet(wallet.getId(), accessPacket40bytes, accessPacket63bytes, algorithmicPacket);
            midsLids2pos.put(midLid, wallet2HexPacketsSet);
        }
        return midsLids2pos;
    }

    @Override
    public void onConnectionStarted() {
        showProgressDialog(getString(R.string.connecting_customized));
    }

    /**
     * Shows the connecting dialog at once; onScanStopped later runs the stored listener, which
     * starts the connection.
     */
    @Override
    public void waitStopScanToStartConnection(BLEConnectionService bleConnectionService, Device deviceToConnectTo) {
        onConnectionStarted();
        stopScanListener = new ConnectionStartingScanListener(bleConnectionService, deviceToConnectTo); //la connessione parte solo dopo che la scansione è stata fermata
    }

    @Override
    public void onBleServiceUnbind() {
        Log.e(LOG_TAG, "onBleServiceUnbind()");
        runOnUiThread(() -> ToastManager.showCustomToast(R.string.ble_service_unbound, MainActivity.this));
    }

    @Override
    public void infoRequired(int machineId) {
        Intent machineInfoIntent = new Intent(this, MachineInfoActivity.class);
        machineInfoIntent.putExtra("machineId", machineId);
        startActivity(machineInfoIntent);
    }

    /**
     * Returns false without checking the network while a permission request is pending, or after
     * starting one here under code 2, whose result retries this check. Otherwise it returns true
     * when wifi or mobile data is switched on; this tests the switches, not actual reachability.
     * When both are off, a dialog offers to reset the device list.
     */
    @Override
    public boolean safelyCheckWifiOrDataEnabled() { //ritorna true se dati o wifi sono abilitati
        if (thereIsAPendingRuntimePermissionRequest) return false;
        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.getAllNecessaryPermissionsBySdk())) { //se mancano alcuni dei permessi necessari
            thereIsAPendingRuntimePermissionRequest = true;
            ActivityCompat.requestPermissions(this, PermissionsUtil.getAllNecessaryPermissionsBySdk(), 2);
            return false;
        }
        // These are the same values the network listeners below treat as enabled.
        boolean wifiEnabled = NetworkUtils.getWifiStatus(this) == NetworkUtils.WIFI_ENABLED;
        boolean dataEnabled = NetworkUtils.getMobileDataStatus(this) == NetworkUtils.MOBILE_DATA_ENABLED;
        boolean networkConnectionEnabled = wifiEnabled || dataEnabled;
        if (!networkConnectionEnabled) { //se non è abilitata né la connessione Data né la connessione Wifi
            showAlertDialog(getString(R.string.activity_main_switch_on_wifi_or_data), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
        return networkConnectionEnabled;
    }

    /**
     * After the toast the device list is reset, which also restarts scanning.
     */
    @Override
    public void notifyMachineNotEnabled() {
        runOnUiThread(() -> {
            ToastManager.showCustomToast(R.string.machineDisable, MainActivity.this);
            showDevicesFragmentAndStartScanning();
        });
    }

    /**
     * Online, the invalid-packet sync queue runs, and its end resets the device list (see
     * onTaskQueueTerminated). Offline, the user is told, and OK resets the list.
     */
    @Override
    public void invalidAccessPacketFound() {
        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            sendPackets(new SendTransactionsForInvalidPacketFields());
        } else {
            showAlertDialog(getString(R.string.no_network_with_pending_empty_packet), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
    }

    /**
     * An error packet ends the session: OK wipes local data and returns to login.
     */
    @Override
    public void errorPacketFound() {
        showAlertDialog(getString(R.string.FFFFFF_packet_from_server), getString(android.R.string.ok), new Error409NewFluxListener());
    }

    /**
     * Same shape as invalidAccessPacketFound, but it runs the percent-discount deactivation queue.
     */
    @Override
    public void perCentDiscountExpired(long locationCode, long merchantId) {
        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            sendPackets(new PercentDiscountDeactivationOnBleConnectionFields());
        } else {
            showAlertDialog(getString(R.string.no_network_with_pending_empty_packet), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
    }

    @Override
    public void policyMaskActivationRequired() {
        showAlertDialog(getString(R.string.policy_mask_activation_required), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
    }

    /**
     * Called at the start of each device tap so a second tap cannot start another action.
     * enableDeviceClick restores taps on the paths that return to the device list.
     */
    public void disableDeviceClick() {
        devicesGrid.setOnItemClickListener(null);
        devicesInfoGrid.setOnItemClickListener(null);
    }

    public void enableDeviceClick() {
        devicesGrid.setOnItemClickListener(new ClickOnSelfBlueDeviceListener());
        devicesInfoGrid.setOnItemClickListener(new ClickOnSelfBlueDeviceInfoListener());
    }

    //endregion
    //region CONNECTION FRAGMENT LISTENER
    @Override
    public void onGattConnected(Device connectedDevice) {
        // The connected machine's advertisement gives its location and merchant. The matching
        // wallet supplies the starting balance, taken from the latest local transaction when one
        // exists. Without a matching wallet the connection is dropped with an error toast.
        Log.d(LOG_TAG, "onGattConnected");
        runOnUiThread(() -> {
            AdvertisementParser advertisementParser = connectedDevice.getAdvertisementParser();
            long locationCode = advertisementParser.getLocationCode();
            long merchantId = advertisementParser.getMerchantId();
            Transazione lastTransactionByLocAndMid = dbManager.findLastTransactionByLocAndMid(locationCode, merchantId);
            Wallet wallet = dbManager.findWalletByLocAndMid(locationCode, merchantId);
            if (wallet == null) { //non possibile in condizioni normali
                Log.i(LOG_TAG, "UnexpectedException: Wallet with locationId " + locationCode + "and merchantId " + merchantId + " not found");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this);
                return;
            }
            int transactionBalanceByLocAndMid;
            if (lastTransactionByLocAndMid != null) {
                transactionBalanceByLocAndMid = lastTransactionByLocAndMid.getBalance();
                Log.d(LOG_TAG, "transactionBalanceByLocAndMid: " + transactionBalanceByLocAndMid);
            } else {
                transactionBalanceByLocAndMid = wallet.getBalance(); //recupera il saldo dal wallet se non ci sono transazioni
                Log.d(LOG_TAG, "balance WALLET: " + transactionBalanceByLocAndMid);
            }
            hideNoDevicesDisclaimerAndShowDevicesGrid();
            showConnectionFragment(transactionBalanceByLocAndMid, wallet, connectedDevice);
            hideProgressDialog();
        });
    }

    /**
     * Handles one packet pair from the machine; the merchant and location of oldPacket pick the
     * wallet. Repeated packets and flavor-specific errors are ignored. Otherwise the transaction
     * type decides how the balance moves, the transaction is stored, a toast reports it, and the
     * connection screen, header bar and gifts badge are updated. An invalid new packet, or percent
     * free drinks running out, disconnects.
     */
    @Override
    public void onTransactionResponseAvailable(String oldPacket, String newPacket) {
        Log.d(LOG_TAG, "onBleDataAvailable");
        runOnUiThread(() -> {
            if (oldPacket == null) {
                Log.e(LOG_TAG, "Errore: in bleDataAvailable() oldPacket = null");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this);
                return;
            }
            if (MDBUtil.packetHasFlavourSpecificError(newPacket, bleConnectionFragment)) return;
            // A packet that is already stored is a repeat delivery and is dropped before any
            // balance change.
            if (dbManager.containsTransactionWithPacket(newPacket)) {
                Log.e(LOG_TAG, "Errore: ricevuto pacchetto duplicato: " + newPacket);
                return;
            }
            AccessPacketParser oldPacketParser = new AccessPacketParserBuilder(oldPacket).build();
            long oldPacketMid = oldPacketParser.getMerchantId();
            long oldPacketLid = oldPacketParser.getLocationCode();
            Wallet wallet = dbManager.findWalletByLocAndMid(oldPacketLid, oldPacketMid);
            if (wallet == null) {
                Log.e(LOG_TAG, "Errore: Wallet with locationId " + oldPacketLid + "and merchantId " + oldPacketMid + " not found");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this);
                return;
            }
            AccessPacketParserWithWalletInfo newPacketParser = new AccessPacketParserWithWalletInfo(wallet,newPacket);

            int currentType = newPacketParser.getTransactionType();
            int currentDecimalPlaces = wallet.getDecimalPlaces();
            int currentWalletId = wallet.getId();
            int currentScaleFactor = wallet.getScaleFactor();
            int currentDiscountValue = newPacketParser.getDiscount();
            int currentTransactionId = newPacketParser.getTransactionId();
            int currentTransazioneItemId = newPacketParser.getItemCode();
            // currentItemPrice is the corrected price multiplied by the wallet's scale factor, and
            // currentItemPriceDecimals is the unscaled value: price 50 with scale factor 10 gives
            // 500 and 50.
            long currentItemPrice = currentScaleFactor * newPacketParser.getCorrectedItemPrice();
            long currentItemPriceDecimals = newPacketParser.getCorrectedItemPrice();
            long currentPolicyValue = newPacketParser.getPolicy();
            long currentMachineId = newPacketParser.getMachineCode();
            String currentCurrency = wallet.getCurrency();
            String currentEncryptedHashCode = newPacketParser.getEncryptedHashCode();
            int maxCurrentCharge = wallet.getMaxCharge();

            Log.d(LOG_TAG, "currentWalletId: " + currentWalletId);
            //transactionBalanceByLocAndMid = previous balance or wallet balance
            Transazione lastTransactionByLocAndMid = dbManager.findLastTransactionByLocAndMid(oldPacketLid, oldPacketMid);
            // Balance before this packet: the latest local transaction if there is one, otherwise
            // the stored wallet balance.
            int transactionBalanceByLocAndMid = (lastTransactionByLocAndMid == null) ? wallet.getBalance() : lastTransactionByLocAndMid.getBalance();

            SelfBlueTransactionType transactionTypeEnum = SelfBlueTransactionType.getEnumForCode(currentType);
            String toastMessageString;
            String type;
            String amount;
            // An unknown type code leaves the balance unchanged and shows the unrecognized-type
            // text.
            if (transactionTypeEnum == null) {
                toastMessageString = getString(R.string.unrecognized_type);
                Log.e(LOG_TAG, "Errore: currentType NON riconosciuto");
            } else {
                switch (transactionTypeEnum) {
                    case ACQUISTO_SU_VENDING_MACHINE:
                        type = getString(R.string.product_select) + ": ";
                        amount = Util.formatToStringAmount((int) currentItemPrice, currentDecimalPlaces, currentCurrency);
                        // Packets of length 80 are too short for index 93, so only longer ones are
                        // compared. A changed character at index 93 between the old and the new
                        // packet adds a recycle-bonus line to the toast.
                        if (oldPacket.length() != 80) {
                            Log.d(LOG_TAG, oldPacket.substring(93, 94) + newPacket.substring(93, 94));
                            if (!oldPacket.substring(93, 94).equals(newPacket.substring(93, 94))) {
                                toastMessageString = type + amount + "\n" + getString(R.string.bonus_recycle) + ": " + "+ 1";
                            } else {
                                toastMessageString = type + amount;
                            }
                        } else {
                            toastMessageString = type + amount;
                        }
                        // Purchases subtract the scaled price, while recharges, refunds and
                        // bonuses add it. A balance of 1000 with a scaled price of 250 becomes 750
                        // after a purchase and 1250 after a cash recharge.
                        transactionBalanceByLocAndMid -= currentItemPrice;
                        break;
                    case RICARICA_CONTANTI:
                        type = getString(R.string.coin_inserted) + ": ";
                        transactionBalanceByLocAndMid += currentItemPrice;
                        MDBUtil.cashRechargeDone(bleConnectionFragment);
                        amount = Util.formatToStringAmount((int) currentItemPrice, currentDecimalPlaces, currentCurrency);
                        toastMessageString = type + amount;
                        break;
                    case RIMBORSO_VIA_VENDING_MACHINE:
                        type = getString(R.string.vending_machine_refund) + ": ";
                        transactionBalanceByLocAndMid += currentItemPrice;
                        MDBUtil.cashRefundDone(bleConnectionFragment);
                        amount = Util.formatToStringAmount((int) currentItemPrice, currentDecimalPlaces, currentCurrency);
                        toastMessageString = type + amount;
                        break;
                    case RICARICA_OMAGGIO:
                        type = getString(R.string.bonus_recharge) + ": ";
                        transactionBalanceByLocAndMid += currentItemPrice;
                        amount = Util.formatToStringAmount((int) currentItemPrice, currentDecimalPlaces, currentCurrency);
                        toastMessageString = type + amount;
                        break;
                    case RICICLO:
                        type = getString(R.string.recycle) + ": ";
                        // Recycling credits currentItemPriceDecimals, the unscaled value.
                        transactionBalanceByLocAndMid += currentItemPriceDecimals;
                        amount = Util.formatToStringAmount((int) currentItemPrice, currentDecimalPlaces, currentCurrency);
                        toastMessageString = type + amount;
                        break;
                    default:
                        type = getString(R.string.unrecognized_type) + ": ";
                        amount = Util.formatToStringAmount((int) currentItemPrice, currentDecimalPlaces, currentCurrency);
                        toastMessageString = type + amount;
                        break;
                }
            }
            Date date = new Date();
            // The transaction takes merchant and location from the old packet and stores the
            // balance after this packet. It is built before the length check below but saved only
            // after it.
            Transazione transaction = new Transazione(-1, currentWalletId, currentType, currentTransactionId, date.getTime(), oldPacketMid, currentTransazioneItemId, currentItemPrice, currentMachineId,
                    oldPacketLid, currentDiscountValue, transactionBalanceByLocAndMid, currentEncryptedHashCode, newPacket, currentPolicyValue);
            // An empty reply stores nothing and shows nothing. Any other length shows a
            // corrupted-packet dialog whose OK disconnects.
            if (newPacket.isEmpty()) {
                return;
            } else if ((newPacket.length() != 80) && (newPacket.length() != 126)) { //il pacchetto viene validato solo controllandone la lunghezza
                showAlertDialog("Il pacchetto è corrotto", getString(android.R.string.ok), new DisconnectFromDeviceListener());
                return;
            }
            // Saved even when the packet parses as not valid. In that case the toast says so and
            // the connection is closed below.
            dbManager.insertTransaction(transaction, currentWalletId);
            dbManager.insertTempTransaction(transaction);
            try {
                // The toast colour comes from the connection screen. If bleConnectionFragment is
                // null, the exception is caught and no toast appears.
                int color = ContextCompat.getColor(this, bleConnectionFragment.getUnresolvedColor());
                if (newPacketParser.isNotValid())
                    ToastManager.showColouredToast(color, getString(R.string.empty_packet_on_ble_connection), MainActivity.this, false);
                else {
                    ToastManager.showColouredToast(color, toastMessageString, MainActivity.this, false);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error: ToastManager.showCustomToast - " + e.getMessage());
            }
            if (newPacketParser.isNotValid()) {
                disconnectClicked();
                return;
            }
            // Resets the inactivity countdown and shows the new credit and free-drinks count on
            // the connection screen.
            if (bleConnectionFragment != null) {
                try {
                    bleConnectionFragment.resetRemainingTime();
                    bleConnectionFragment.setCreditWithFixedDefaultScaleFactor(transactionBalanceByLocAndMid);
                    bleConnectionFragment.updateFreeDrinksBadge(newPacket);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: bleDataAvailable, dati salvati, eccezione durante l'aggiornamento di bleConnectionFragment - " + e.getMessage());
                }
            }
            // The header bar uses the cached data of the wallet on screen. A missing entry makes
            // both values 0, and a max charge of 0 makes the division below fail inside its try.
            int bal;
            try {
                bal = walletsViewData.get(currentlyShowingWalletId).getBalance();
            } catch (Exception e) {
                e.printStackTrace();
                bal = 0;
            }
            int chargeWallet;
            try {
                chargeWallet = walletsViewData.get(currentlyShowingWalletId).getMaxCharge();
            } catch (Exception e) {
                chargeWallet = 0;
                Log.e(LOG_TAG,"Eccezione in getMaxCharge"+e.getMessage());
            }
            //setup progress bars
            final ProgressBar progressBar = findViewById(R.id.wallet_main_indicator);
            try {
                int secondaryProgress = ((MAX_VALUE_FIRST_PROGRESS * bal) / chargeWallet);
                progressBar.setProgress(MAX_VALUE_FIRST_PROGRESS);
                progressBar.setSecondaryProgress(secondaryProgress);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bottomNavigationView = findViewById(R.id.bottom_navigation_view);
            BadgeDrawable badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_gifts);
            badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColor));
            // With a free-drinks promotion, the gifts badge shows the remaining count and is
            // hidden at zero.
            if (newPacketParser.hasFreeDrinksPromotion()) {
                int promoCounter = newPacketParser.getPromotionCounter();
                if (promoCounter == 0) badgeDrawable.setVisible(false);
                else badgeDrawable.setNumber(promoCounter);
            }
            // If the old packet had a percent promotion with uses left and the new one has none,
            // the connection is closed and the user is warned.
            if (oldPacketParser.hasPerCentPromotion()) {
                int oldPacketPromoCounterValue = oldPacketParser.getPromotionCounter();
                int newPacketPromoCounterValue = newPacketParser.getPromotionCounter();
                if (oldPacketPromoCounterValue != 0 && newPacketPromoCounterValue == 0) {
                    disconnectClicked();
                    showAlertDialog(getString(R.string.free_drinks_finished_warning), getString(android.R.string.ok), null);
                }
            }
            // When the remaining-transactions counter reaches 0, a dialog and a voice message ask
            // the user to act; speech errors are only logged.
            int counter = newPacketParser.getRemainingTransactions();
            if (counter == 0) {
                showAlertDialog(getString(R.string.dialog_message_after_five_transactions), getString(android.R.string.ok), null);
                try {
                    speakAfterFiveTransactions();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onGattDisconnected() {
        runOnUiThread(this::disconnectProcess);
    }

    @Override
    public void onGattConnectionError() {
        runOnUiThread(this::disconnectProcess);
    }

    /**
     * Common cleanup after a connection ends. It clears the connection marker, starts the
     * post-connection sync (dropped if a queue already runs), restores the notifications button
     * and the wallet header, and returns to the device list, which restarts scanning.
     */
    private void disconnectProcess() {
        Log.d(LOG_TAG, "disconnectProcess");
        hideProgressDialog();
        bleConnectionFragment = null;
        sendPackets(new SendTransactionsFromMainFields());
        if(notificationsButton != null) notificationsButton.setVisibility(View.VISIBLE);
        saveAndShowWallets(true);
        showDevicesFragmentAndStartScanning();
    }
    //endregion

    //region LOGOUT TASK LISTENER
    @Override
    public void logoutStarted() {
        showProgressDialog();
    }

    /**
     * Expects JSON whose result is "OK". On success local data is reset and the running queue, if
     * any, is told to go on to its next step. Any other result is handled by
     * logoutFailedWithException.
     */
    @Override
    public void logoutSucceeded(String responseBody) {
        Log.d(LOG_TAG, "LogoutTask succeeded: responseBody = " + responseBody);
        LogoutResponseDTO response;
        try {
            response = new Gson().fromJson(responseBody, LogoutResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            logoutFailedWithException(e);
            return;
        }
        String responseResult = response.getResult();
        if (responseResult != null && responseResult.equals("OK")) {
            String cheersForLeaving = String.format(getString(R.string.cheers), getString(R.string.app_name));
            ToastManager.showCustomToast(cheersForLeaving, MainActivity.this);
            Util.resetApplicationData(this, dbManager);
            if(sendTransactionsManager!=null) this.runOnUiThread(() -> sendTransactionsManager.executeNextTask());
        }
        else {
            logoutFailedWithException(new Exception("Response inaspettata: result = " + responseResult));
        }
    }

    /**
     * Ends the queue (field cleared, dialog dismissed) and maps the status: 400 and 401 delete the
     * token and exit, 409 and 403 open their dialogs, 500 shows a toast, and any other status
     * shows the generic error.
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
                Util.showAlertFor401DeleteTokenAndExit(MainActivity.this, dbManager);
                return;
            case 409:
                error409NewFlux();
                return;
            case 403: //caso di utente disabilitato
                error403NewFlux();
                return;
            case 500:
                serverError();
                return;
            default:
                Log.e(LOG_TAG, "Errore: statusCode IMPREVISTO: " + statusCode);
                manageUnexpectedHttpError();
        }
    }

    /**
     * Ends the queue. A connection error gets its own toast and anything else the generic one.
     */
    @Override
    public void logoutFailedWithException(Exception exception) {
        Log.e(LOG_TAG, "Errore: task fallisce per eccezione: " + exception.getMessage());
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if (exception instanceof NoConnectionError) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, MainActivity.this);
        } else {
            manageUnexpectedHttpError();
        }
    }
    //endregion

    //region SEND TRANSACTIONS MANAGER LISTENER
    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction action) { //mostra un progress dialog
        multipleProgressDialogManager.showProgressDialog(this, action);
    }

    /**
     * Settles one locally pending Stripe recharge. With status OK it deletes the record, refreshes
     * the wallet with the new packets and balance, stores a recharge transaction and tells the
     * user. Errors 103 and 108 keep the record for another attempt, and any other error deletes it
     * with no further change.
     */
    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO updateWalletResponse, StripePendingTransaction stripePendingTransaction) {
        Log.i(LOG_TAG,"onStripePendingTransactionsResponseAvailable()");
        if (updateWalletResponse.getStatus().equals("OK")) {
            //Se responso = OK posso cancellare le stripePendingTransaction
            dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());
        } else {
            switch (updateWalletResponse.getError()) {
                case 108:
                case 103:
                    //la transazione pendente viene mantenuta
                    break;
                default:
                    dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());
            }
        }
        //Se lo stato è ok aggiorno il balance locale a quello corrente
        if (updateWalletResponse.getStatus().equals("OK")) {
            dbManager.refreshWallet(updateWalletResponse.getWalletInfo().getAccountNumber(), updateWalletResponse.getDevicePacketV1(), updateWalletResponse.getDevicePacketV2(), updateWalletResponse.getWalletInfo().getBalance(),0);
            Date date = new Date();
            // rechargeAmount is in whole units and becomes hundredths: 5.0 becomes 500.
            long amount = (long) (stripePendingTransaction.getRechargeAmount() * Math.pow(10, 2));
            Transazione transaction =
                    new Transazione(-1, updateWalletResponse.getWalletInfo().getAccountNumber(),
                            SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                            0,
                            date.getTime(),
                            updateWalletResponse.getWalletInfo().getMerchantId(), 0,
                            amount,
                            0,
                            updateWalletResponse.getWalletInfo().getLocationCode(),
                            0, updateWalletResponse.getWalletInfo().getBalance(), "", updateWalletResponse.getDevicePacketV2(), 0);
            // Only insertTempTransaction is called here, while a machine transaction also goes
            // through insertTransaction.
            dbManager.insertTempTransaction(transaction);
            showAlertDialog(getString(R.string.recover_stripe_ko_trans_message), getString(android.R.string.ok), null);

            //Aggiornamento dell'interfaccia
            updateBLEChannelLocationCodesAndMerchantIds();
            saveAndShowWallets(false);
        }
    }

    /**
     * Like the pending case for deleting or keeping the record, but the wallet is refreshed and a
     * recharge transaction stored whatever the status, dated by the record's lastModified time.
     */
    @Override
    public void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO updateWalletResponse, StripeKoTransaction stripeKoTransaction) {
        if (updateWalletResponse.getStatus().equals("OK")) {
            //Se responso = OK posso cancellare le stripeKoTransaction
            dbManager.deleteStripeKoTransactionByPaymentId(stripeKoTransaction.getPaymentId(), stripeKoTransaction.getAccountId());
        } else {
            switch (updateWalletResponse.getError()) {
                case 108:
                case 103:
                    //la transazione ko viene mantenuta
                    break;
                default:
                    dbManager.deleteStripeKoTransactionByPaymentId(stripeKoTransaction.getPaymentId(), stripeKoTransaction.getAccountId());
            }
        }
        //Aggiorno il balance locale a quello corrente e salvo i packet corrispondenti
        dbManager.refreshWallet( updateWalletResponse.getWalletInfo().getAccountNumber(), updateWalletResponse.getDevicePacketV1(), updateWalletResponse.getDevicePacketV2(), updateWalletResponse.getWalletInfo().getBalance(),0);
        //Inserisco una transazione di ricarica con le info della ricarica ko
        Date date = new Date();
        // The pattern expects milliseconds and a numeric zone offset such as +0100. Text that does
        // not match throws ParseException, and the current time is kept.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        try {
            date = inputFormat.parse(stripeKoTransaction.getLastModified());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long amount = stripeKoTransaction.getAmount();
        try {
            Transazione transaction = new Transazione(-1, updateWalletResponse.getWalletInfo().getAccountNumber(),
                    SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                    0,
                    Objects.requireNonNull(date).getTime(),
                    updateWalletResponse.getWalletInfo().getMerchantId(), 0,
                    amount, 0,
                    updateWalletResponse.getWalletInfo().getLocationCode(),
                    0, updateWalletResponse.getWalletInfo().getBalance(), "", updateWalletResponse.getDevicePacketV2(), 0);
            dbManager.insertTempTransaction(transaction);
        } catch (Exception e) {
            e.printStackTrace();
        }

        showAlertDialog(getString(R.string.recover_stripe_ko_trans_message), getString(android.R.string.ok), null);
        //Aggiornamento dell'interfaccia
        updateBLEChannelLocationCodesAndMerchantIds();
        saveAndShowWallets(false);
    }

    /**
     * Applies a successful sync to one wallet, in this order: drop its local transactions and
     * refresh it from the server, announce loyalty card changes, handle recharge notifications,
     * stop on an error packet, then run the per-action UI and the once-a-day reminders. Several
     * branches return early, and that also skips the generic message, version and policy checks.
     */
    @Override //chiamato al termine di un SendTransactionsTask
    public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponse, SendTransactionsTaskFields sendTransactionsTaskFields) {
        int accountId = transactionsResponse.getWalletInfo().getAccountNumber();
        int locationCode = transactionsResponse.getWalletInfo().getLocationCode();
        int merchantId = transactionsResponse.getWalletInfo().getMerchantId();

        int maxCharge = transactionsResponse.getMaxCharge();//get value return by the server
        Log.d(LOG_TAG,"deleteAllTransactionsByLocationCodeAndMerchantId: "+ locationCode +"->"+ merchantId+"->"+maxCharge);
        // The server has accepted these transactions, so the local copies for this wallet are
        // deleted before the server balance and packets are saved.
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(accountId, locationCode, merchantId);
        int balance = transactionsResponse.getWalletInfo().getBalance();
        dbManager.refreshWallet( accountId,transactionsResponse.getDevicePacketV1(), transactionsResponse.getDevicePacketV2(), balance,maxCharge);

        LoyaltyPointsResponseDTO loyaltyPoints = transactionsResponse.getFidelityCard();
        Wallet wallet = dbManager.findWalletById(accountId);//finds wallet by id
        String merchantName = (wallet == null) ? null : wallet.getName();

        // Only the first matching change is announced and saved, checked in this order:
        // activation, deactivation, modification.
        if (dbManager.walletFidelityCardNewlyActivated(accountId, loyaltyPoints.getStatus())) {
            showAlertDialog(getString(R.string.operator_has_activated_loyalty_card, merchantName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(accountId, loyaltyPoints.getCollectionType(), loyaltyPoints.getRechargeRule(), loyaltyPoints.getCollectionRule(), loyaltyPoints.getCurrencyUnit(), loyaltyPoints.getPoints(), loyaltyPoints.getThreshold(), loyaltyPoints.getReward(), loyaltyPoints.getStatus());
        } else if (dbManager.walletFidelityCardJustDeactivated(accountId, loyaltyPoints.getStatus())) {
            showAlertDialog(getString(R.string.operator_has_deactivated_loyalty_card, merchantName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(accountId, loyaltyPoints.getCollectionType(), loyaltyPoints.getRechargeRule(), loyaltyPoints.getCollectionRule(), loyaltyPoints.getCurrencyUnit(), loyaltyPoints.getPoints(), loyaltyPoints.getThreshold(), loyaltyPoints.getReward(), loyaltyPoints.getStatus());
        } else if (dbManager.walletFidelityCardJustModified(accountId, loyaltyPoints.getCollectionType(), loyaltyPoints.getRechargeRule(), loyaltyPoints.getCollectionRule(), loyaltyPoints.getCurrencyUnit(), loyaltyPoints.getPoints(), loyaltyPoints.getThreshold(), loyaltyPoints.getReward())) {
            showAlertDialog(getString(R.string.loyalty_card_modified, merchantName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(accountId, loyaltyPoints.getCollectionType(), loyaltyPoints.getRechargeRule(), loyaltyPoints.getCollectionRule(), loyaltyPoints.getCurrencyUnit(), loyaltyPoints.getPoints(), loyaltyPoints.getThreshold(), loyaltyPoints.getReward(), loyaltyPoints.getStatus());
        }

        List<RechargeResponse> rechargeResponseList = transactionsResponse.getRechargeResponseList();
        if ((rechargeResponseList != null) && (!rechargeResponseList.isEmpty())) {
            // For a tapped bonus notification its recharge id is passed on, so that recharge is
            // treated as the tapped one; other actions pass 0.
            long tappedNotificationRechargeId = (sendTransactionsTaskFields instanceof TappedBonusNotificationFields) ? ((TappedBonusNotificationFields) sendTransactionsTaskFields).getTappedNotificationRechargeId() : 0;
            TransactionsUtil.manageRechargeResponseList(this, dbManager, transactionsResponse, tappedNotificationRechargeId, true);
            updateIconNotification();
        } else if (sendTransactionsTaskFields.getAction().equals(SendTransactionsTaskAction.TAPPED_BONUS_NOTIFICATION)) {
            long tappedNotificationRechargeId = ((TappedBonusNotificationFields) sendTransactionsTaskFields).getTappedNotificationRechargeId();
            FirebaseNotification tappedNotification = dbManager.findNotificationByRechargeId(tappedNotificationRechargeId);
            if (tappedNotification != null) {
                TransactionsUtil.manageBonusAlreadyRedeemed(this, dbManager, tappedNotification, true);
            }
        }

        //packet di errore dal server
        if (AccessPacketParserBuilder.getPacketType(transactionsResponse.getDevicePacketV1()).equals(AccessPacketType.ERROR_PACKET_40_BYTES) ||
                AccessPacketParserBuilder.getPacketType(transactionsResponse.getDevicePacketV1()).equals(AccessPacketType.ERROR_PACKET_63_BYTES) ||
                AccessPacketParserBuilder.getPacketType(transactionsResponse.getDevicePacketV2()).equals(AccessPacketType.ERROR_PACKET_40_BYTES) ||
                AccessPacketParserBuilder.getPacketType(transactionsResponse.getDevicePacketV2()).equals(AccessPacketType.ERROR_PACKET_63_BYTES)) {
            // Either server packet being an error packet, in its 40- or 63-byte form, shows the
            // logout dialog and ends the method here.
            showAlertDialog(getString(R.string.FFFFFF_packet_from_server), getString(android.R.string.ok), new Error409NewFluxListener());
            return;
        }
        updateBLEChannelLocationCodesAndMerchantIds();
        // The promotion end arrives in seconds and is stored in milliseconds, so 1000 becomes
        // 1000000; null clears the stored time.
        Long promoExp = transactionsResponse.getEndPromotion();
        if (promoExp==null) {
            Util.storeSocialDrinksExpirationTime(editor, accountId, null);
            switch (sendTransactionsTaskFields.getAction()) {
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    saveAndShowWallets(false);
                    dbManager.setSocialDrinksNotificationsAsUsed(accountId);
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
                case TAPPED_BONUS_NOTIFICATION:
                case SEND_TRANSACTIONS_FROM_MAIN:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                case PERCENT_PROMOTION_DEACTIVATION:
                case SYNC_ON_APP_OPENING:
                case INVALID_PACKET_FOUND:
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
            }
        } else {
            Util.storeSocialDrinksExpirationTime(editor, accountId, promoExp*1000L);
            switch (sendTransactionsTaskFields.getAction()) {
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    saveAndShowWallets(false);
                    dbManager.setSocialDrinksNotificationsAsUsed(accountId);
                    ToastManager.showCustomToast(R.string.free_drinks_activated, this);
                    break;
                case TAPPED_BONUS_NOTIFICATION:
                case SEND_TRANSACTIONS_FROM_MAIN:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                case SYNC_ON_APP_OPENING:
                case INVALID_PACKET_FOUND:
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
                // For the deactivation actions, a free-drinks promotion in the stored 63-byte
                // packet is announced with its remaining count. Without one, or without a wallet,
                // the method returns here.
                case PERCENT_PROMOTION_DEACTIVATION:
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                    saveAndShowWallets(false);
                    if (wallet == null) return;
                    AccessPacketParser accessPacket63Parser = new AccessPacketParserBuilder(wallet.getAccessPacket63bytes()).build();
                    if (accessPacket63Parser != null && accessPacket63Parser.hasFreeDrinksPromotion()) {
                        int promotionCounter = accessPacket63Parser.getPromotionCounter();
                        String wallet_updated_freeDrinks = getString(R.string.free_drinks_on_sync, wallet.getName(), String.valueOf(promotionCounter));
                        ToastManager.showCustomToast(wallet_updated_freeDrinks, this);
                        break;
                    }
                    return;
            }
        }

        // A generic message is shown once per id, because the id is recorded before the dialog
        // opens.
        if (!(Strings.isEmptyOrWhitespace(transactionsResponse.getGeneric().getMessage())) && !(dbManager.existsGenericMessageById(transactionsResponse.getGeneric().getId()))) {
            dbManager.insertGenericMessage(transactionsResponse.getGeneric().getId());
            showAlertDialog(transactionsResponse.getGeneric().getMessage(), getString(android.R.string.ok), null);
        }

        //Update App: notifica al massimo una volta al giorno
        long currentTime = System.currentTimeMillis();
        // Both reminders compare day numbers. Times 172800000 and 172900000 both give day 2, so a
        // second reminder on that day is skipped.
        long lastRemindLaterDateNewsUpdate = sharedPreferences.getLong("LAST_NOTIFY_POLICY_CHANGES_DATE", 0);
        long lastRemindLaterDateUpdateApp = sharedPreferences.getLong("LAST_NOTIFY_APP_UPDATE", 0);
        long currentDayDate = currentTime / MILLIS_PER_DAY;
        long lastRemindLaterDateDayNewsUpdate = lastRemindLaterDateNewsUpdate / MILLIS_PER_DAY;
        long lastRemindLaterDateDayUpdateApp = lastRemindLaterDateUpdateApp / MILLIS_PER_DAY;
        // The version gap picks the reminder. More than 2 versions behind asks the user to update,
        // 1 or 2 behind announces a new version, each at most once per UTC day. Server 105 with
        // app 102 gives a gap of 3, the update case.
        userAppVersion = Integer.parseInt(Util.getVersionCode());
        actualAppVersion = transactionsResponse.getAppVersion().getVersion();
        if ((actualAppVersion - userAppVersion > 2) && (!sharedPreferences.contains("LAST_NOTIFY_APP_UPDATE") || (currentDayDate != lastRemindLaterDateDayUpdateApp))) {
            editor.putLong("LAST_NOTIFY_APP_UPDATE", currentTime);
            editor.apply();
            showAlertDialog(getString(R.string.update_app_to_continue), getString(android.R.string.ok), null);
        } else if ((actualAppVersion - userAppVersion > 0) && (actualAppVersion - userAppVersion <= 2) && (!sharedPreferences.contains("LAST_NOTIFY_APP_UPDATE") || (currentDayDate != lastRemindLaterDateDayUpdateApp))) {
            editor.putLong("LAST_NOTIFY_APP_UPDATE", currentTime);
            editor.apply();
            showAlertDialog(getString(R.string.new_app_version_available), getString(android.R.string.ok), null);
        }

        //Update Policy
        if (!sharedPreferences.contains("LAST_NOTIFY_POLICY_CHANGES_DATE") || (currentDayDate != lastRemindLaterDateDayNewsUpdate)) {
            // Runs at most once per day while a document is unaccepted, because the date is saved
            // only then. When both are accepted, this block shows nothing.
            String urlNewVersionUserAgreement = transactionsResponse.getUserCondition().getUrl();
            String urlNewVersionPrivacy = transactionsResponse.getPrivacy().getUrl();
            // HTML anchors built from the server's URLs, rendered as links by
            // showAlertDialogWithLinks.
            String userAgreementHyperLink = "<a href=\"" + urlNewVersionUserAgreement + "\">" + getString(R.string.new_user_agreement) + "</a>";
            String privacyHyperLink = "<a href=\"" + urlNewVersionPrivacy + "\">" + getString(R.string.new_privacy_policy) + "</a>";
            if (!transactionsResponse.getUserCondition().isAccepted() || !transactionsResponse.getPrivacy().isAccepted()) {
                editor.putLong("LAST_NOTIFY_POLICY_CHANGES_DATE", currentTime);
                editor.apply();
            }
            // caso 4: user agreement e privacy; caso 2: solo user agreement; caso 3: solo privacy
            if (!transactionsResponse.getUserCondition().isAccepted() && !transactionsResponse.getPrivacy().isAccepted()) {
                showAlertDialogWithLinks(new String[]{userAgreementHyperLink, privacyHyperLink},
                        getString(R.string.user_agreement_and_privacy_policy_updated),
                        getString(R.string.accept),
                        getString(R.string.reject),
                        getString(R.string.remind_me_later),
                        new AcceptUserAgreementPrivacyListener(4),
                        new DeclineUserAgreementPrivacyListener(4),
                        new RemindUserAgreementPrivacyAcceptanceListener(4)
                );
            } else if (!transactionsResponse.getUserCondition().isAccepted()) {
                showAlertDialogWithLinks(new String[]{userAgreementHyperLink}, getString(R.string.user_agreement_updated),
                        getString(R.string.accept),
                        getString(R.string.reject),
                        getString(R.string.remind_me_later),
                        new AcceptUserAgreementPrivacyListener(2),
                        new DeclineUserAgreementPrivacyListener(2),
                        new RemindUserAgreementPrivacyAcceptanceListener(2)
                );
            } else if (!transactionsResponse.getPrivacy().isAccepted()) {
                showAlertDialogWithLinks(new String[]{privacyHyperLink}, getString(R.string.privacy_policy_updated),
                        getString(R.string.accept),
                        getString(R.string.reject),
                        getString(R.string.remind_me_later),
                        new AcceptUserAgreementPrivacyListener(3),
                        new DeclineUserAgreementPrivacyListener(3),
                        new RemindUserAgreementPrivacyAcceptanceListener(3)
                );
            }
        }
    }

    /**
     * Backup transactions are not expected on this screen and are only logged.
     */
    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponse) { //sink
        Log.e(LOG_TAG, "Errore: ForegroundSyncService invia transazioni di backup!");
    }

    /**
     * Ends the queue and cancels any deferred logout. A 500 during the startup sync still
     * continues startup, and any status not listed deletes local data and exits.
     */
    @Override
    public void onTaskFailedWithHttpStatusCode(int statusCode, SendTransactionsTaskAction sendTransactionsTaskAction) {
        sendTransactionsManager = null;
        logoutAfterRunningQueue = false;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        switch (statusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                return;
            case 409:
                error409NewFlux();
                return;
            case 403: //caso di utente disabilitato
                error403NewFlux();
                return;
            case 500:
                if (sendTransactionsTaskAction == SendTransactionsTaskAction.SYNC_ON_APP_OPENING) {
                    continueOnStartOperations();
                } else {
                    showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), null);
                }
                return;
            default:
                Util.showAlertDeleteDataAndExit(this, dbManager, getString(R.string.unexpected_error));
        }
    }

    /**
     * An exception marked as data-losing deletes local data and exits. Otherwise the startup sync
     * continues startup, and other actions show a connection or generic toast.
     */
    @Override
    public void onTaskFailedWithException(Exception exception, boolean alertDataLostAndExitFlag, SendTransactionsTaskAction sendTransactionsTaskAction) {
        sendTransactionsManager = null;
        logoutAfterRunningQueue = false;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if (alertDataLostAndExitFlag) {
            Util.showAlertDeleteDataAndExit(this, dbManager, getString(R.string.unexpected_error));
        } else {
            if (sendTransactionsTaskAction == SendTransactionsTaskAction.SYNC_ON_APP_OPENING) {
                continueOnStartOperations();
                return;
            }
            if (exception instanceof NoConnectionError) {
                ToastManager.showCustomToast(R.string.utils_error_connection_server, MainActivity.this);
                return;
            }
            manageUnexpectedHttpError();
        }
    }

    /**
     * Normal end of a queue. A logout deferred by onNewIntent starts now, before any
     * action-specific step. The logout action itself opens login and finishes this activity.
     */
    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction sendTransactionsTaskAction) {
        sendTransactionsManager = null;
        if (logoutAfterRunningQueue) {
            logoutAfterRunningQueue = false;
            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            sendPackets(new SendTransactionsBeforeLogoutFields());
            return;
        }
        switch (sendTransactionsTaskAction) {
            case SYNC_ON_APP_OPENING:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                continueOnStartOperations();
                break;
            case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
            case INVALID_PACKET_FOUND:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                showDevicesFragmentAndStartScanning();
                break;
            case SEND_TRANSACTIONS_BEFORE_LOGOUT:
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        }
    }
    //endregion

    //region STRIPE RECHARGE RECOVERY
    private void getStripeRechargeStatusTask(String accessToken, int walletId) {
        // A new Volley RequestQueue is created for every call and stopped once its request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Stopping the queue once its request has finished releases the worker threads that
        // Volley.newRequestQueue started.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // The wallet id becomes the last segment of the request path.
        String url = String.format("https://api.example/braintree/v1/stripe/transactions/succeeded/%s", walletId);
        // GET with the bearer token from getHeaders. Each entry of the transactions array becomes
        // a record, which is inserted and followed by a startup-sync call. Online, sendPackets
        // drops calls while a queue runs, so at most the first call starts a queue.
        JsonObjectRequest getStripeRechargeStatus = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            Log.i(LOG_TAG, "GetStripeRechargeStatusTaskExecutedSuccessfully()");
            hideProgressDialog();
            JSONArray stripeTransactionsJSONArray;
            List<StripeKoTransaction> stripeKoTransactions;
            try {
                stripeTransactionsJSONArray = response.getJSONArray("transactions");
                stripeKoTransactions = new ArrayList<>();
                for (int i = 0; i < stripeTransactionsJSONArray.length(); i++) {
                    stripeKoTransactions.add(new StripeKoTransaction(0,
                            stripeTransactionsJSONArray.getJSONObject(i).getInt("accountId"),
                            stripeTransactionsJSONArray.getJSONObject(i).getString("paymentId"),
                            stripeTransactionsJSONArray.getJSONObject(i).getInt("amount"),
                            stripeTransactionsJSONArray.getJSONObject(i).getString("lastModified")
                    ));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            if ((stripeKoTransactions != null) && (!stripeKoTransactions.isEmpty())) {
                for (StripeKoTransaction stripeKoTransaction : stripeKoTransactions) {
                    StripeKoTransaction stripeKoTransaction1 = new StripeKoTransaction(0, stripeKoTransaction.getAccountId(), stripeKoTransaction.getPaymentId(), stripeKoTransaction.getAmount(), stripeKoTransaction.getLastModified());
                    try {
                        dbManager.insertStripeKoTransaction(stripeKoTransaction1);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Errore: " + e.getMessage());
                    }
                    sendPackets(new SyncOnAppOpeningFields());
                }
            } else {
                Log.e(LOG_TAG, "Errore: in GetStripeRechargeStatusTask response.getStripeTransactions() è null o vuoto");
            }
        }, error -> {
            if (error.networkResponse != null) {
                Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con httpStatusCode: " + error.networkResponse.statusCode);
                hideProgressDialog();
            } else {
                Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con eccezione: " + error.getMessage());
                hideProgressDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };
        requestQueue.add(getStripeRechargeStatus);
    }
    //endregion

    //region SATISPAY RECHARGE RECOVERY
    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO satispayGetNewPacketResponse, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        // Status OK credits the pending recharge. Otherwise its error code decides whether the
        // pending record is kept or deleted.
        if (satispayGetNewPacketResponse.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(satispayGetNewPacketResponse.getDevicePacketV1(), satispayGetNewPacketResponse.getDevicePacketV2(), satispayGetNewPacketResponse.getWalletInfo(), satispayGetNewPacketTaskParameters);
        } else {
            Integer errorCode = satispayGetNewPacketResponse.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, satispayGetNewPacketTaskParameters);
        }
    }
    /**
     * A Ko record is applied only when the returned balance differs from
     * balanceSatispayPendingTransaction, the balance last set by
     * satispayGetNewPacketTaskSuccessful (0 before that). An unchanged balance leaves the record
     * untouched.
     */
    @Override
    public void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO satispayGetNewPacketResponse, SatispayKoTransaction satispayKoTransaction) {
        if (satispayGetNewPacketResponse.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            if (balanceSatispayPendingTransaction != satispayGetNewPacketResponse.getWalletInfo().getBalance()){
                satispayGetNewPacketKoTransactionTaskSuccessful(satispayGetNewPacketResponse.getDevicePacketV1(), satispayGetNewPacketResponse.getDevicePacketV2(), satispayGetNewPacketResponse.getWalletInfo(), satispayKoTransaction);
            }
        } else {
            Integer errorCode = satispayGetNewPacketResponse.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketKoTransactionTaskExecutedWithErrorCode(errorCode, satispayKoTransaction);
        }
    }


    /**
     * Same request pattern as the Stripe recovery, for approved Satispay payments. Each stored
     * record is followed by a sync-button queue call instead of a startup sync.
     */
    private void getSatispayRechargeStatusTask(String accessToken, int walletId) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        String url = String.format("https://api.example/braintree/v1/satispay/transactions/approved/%s", walletId);
        JsonObjectRequest getSatispayRechargeStatus = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            Log.i(LOG_TAG, "GetSatispayRechargeStatusTaskExecutedSuccessfully()");
            hideProgressDialog();
            JSONArray satispayTransactionsJSONArray;
            List<SatispayKoTransaction> satispayKoTransactions;
            try {
                satispayTransactionsJSONArray = response.getJSONArray("transactions");
                satispayKoTransactions = new ArrayList<>();
                for (int i = 0; i < satispayTransactionsJSONArray.length(); i++) {
                    satispayKoTransactions.add(new SatispayKoTransaction(0,
                            satispayTransactionsJSONArray.getJSONObject(i).getInt("accountId"),
                            satispayTransactionsJSONArray.getJSONObject(i).getString("paymentId"),
                            satispayTransactionsJSONArray.getJSONObject(i).getInt("amount"),
                            satispayTransactionsJSONArray.getJSONObject(i).getString("lastModified")
                    ));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }


            if ((satispayKoTransactions != null) && (!satispayKoTransactions.isEmpty())) {
                for (SatispayKoTransaction satispayKoTransaction : satispayKoTransactions) {
                    SatispayKoTransaction satispayKoTransaction1 = new SatispayKoTransaction(0, satispayKoTransaction.getAccountId(), satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAmount(), satispayKoTransaction.getLastModified());
                    try {
                        dbManager.insertSatispayKoTransaction(satispayKoTransaction1);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Errore: " + e.getMessage());
                    }
                    sendPackets(new SendTransactionsFromSyncFields());
                }
            } else {
                Log.e(LOG_TAG, "Errore: in GetSatispayRechargeStatusTaskExecutedSuccessfully response.getSatispayTransactions() è null o vuoto");
            }
        }, error -> {
            if (error.networkResponse != null) {
                Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con httpStatusCode: " + error.networkResponse.statusCode);
                hideProgressDialog();
            } else {
                Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con eccezione: " + error.getMessage());
                hideProgressDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };
        requestQueue.add(getSatispayRechargeStatus);
    }


    /**
     * Credits a pending recharge. It remembers the new balance for the Ko comparison, refreshes
     * the wallet, stores a recharge transaction dated now with the requested amount, deletes the
     * pending record by its charge id and refreshes the header.
     */
    private void satispayGetNewPacketTaskSuccessful(String devicePacket1, String devicePacket2, WalletInfo walletInfo, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        int walletId = walletInfo.getAccountNumber();
        balanceSatispayPendingTransaction = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long locationCode = walletInfo.getLocationCode();
        //Aggiorno il wallet a cui si riferisce la ricarica
        dbManager.refreshWallet( walletId,devicePacket1, devicePacket2, balanceSatispayPendingTransaction,0);
        //Genero una transazione di ricarica Satispay con la data odierna
        Date date = new Date();
        Transazione transaction1 = new Transazione(-1, walletId,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                date.getTime(),
                merchantId,
                0,
                satispayGetNewPacketTaskParameters.getAmount(),
                0,
                locationCode,
                0, balanceSatispayPendingTransaction, "", devicePacket2, 0);
        dbManager.insertTempTransaction(transaction1);
        //Cancellare il pending recharge dal DB locale
        dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), walletInfo.getAccountNumber());
        saveAndShowWallets(false);
        showAlertDialog(getString(R.string.recover_satispay_ko_trans_message), getString(android.R.string.ok), null);
    }

    /**
     * Ko variant: the transaction is dated by the record's lastModified (the current time if that
     * cannot be parsed) and uses the record's amount; the Ko record is deleted afterwards.
     */
    private void satispayGetNewPacketKoTransactionTaskSuccessful(String devicePacket1, String devicePacket2, WalletInfo walletInfo, SatispayKoTransaction satispayKoTransaction) {
        int walletId = walletInfo.getAccountNumber();
        int balance = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long locationCode = walletInfo.getLocationCode();
        dbManager.refreshWallet(walletId, devicePacket1, devicePacket2, balance, 0);
        //Genero una transazione di ricarica con la data della ricarica ko
        Date date = new Date();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        try {
            date = inputFormat.parse(satispayKoTransaction.getLastModified());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Transazione transaction1 = new Transazione(-1, walletId,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                Objects.requireNonNull(date).getTime(),
                merchantId,
                0,
                satispayKoTransaction.getAmount(), 0,
                locationCode,
                0, balance, "", devicePacket2, 0);
        dbManager.insertTempTransaction(transaction1);
        //Cancellare la satispayKoTransaction dal DB locale
        dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), walletInfo.getAccountNumber());
        showAlertDialog(getString(R.string.recover_satispay_ko_trans_message), getString(android.R.string.ok), null);
        saveAndShowWallets(false);
    }


    /**
     * Codes 103 and 115 keep the pending record and only inform the user. 108 goes to the
     * logged-out exit flow. 112, 113, 116, 117 and any unknown code delete the record and show a
     * matching message.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        switch (errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit), getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found), getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.firebase_recharge_used), getString(android.R.string.ok), null);
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_canceled), getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
        }
    }

    /**
     * Same mapping as for pending records, applied to the Ko record and its account id.
     */
    private void satispayGetNewPacketKoTransactionTaskExecutedWithErrorCode(Integer errorCode, SatispayKoTransaction satispayKoTransaction) {
        switch (errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit), getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found), getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                showAlertDialog(getString(R.string.firebase_recharge_used), getString(android.R.string.ok), null);
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                showAlertDialog(getString(R.string.satispay_canceled), getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
        }
    }

    //endregion


    //region NFC FRAGMENT LISTENER
    @Override
    public void onNfcFragmentDismiss() {
        // Closing the scan dialog stops tag dispatch and makes the devices tappable again.
        stopNfc();
        enableDeviceClick();
    }
    //endregion

    //region COMUNICAZIONE CON SERVER
    private void userActivationTask(Wallet wallet, String accessToken, String merchantId, String locationCode, String machineId, String policyMask, SharedPreferences sharedPreferences) {
        // Creates a wallet for the tapped machine on the server. The JSON body carries the
        // machine's merchant, location, policy mask and machine ids plus mobile and app details,
        // and getBody sends it. The account, merchant and loyalty data in the response become a
        // local Wallet.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        JsonObject request = new JsonObject();
        request.addProperty("merchantId", merchantId);
        request.addProperty("locationCode", locationCode);
        request.addProperty("policyMask", policyMask);
        request.addProperty("machineId", machineId);
        request.add("mobileDetails", Util.createMobileDetailsObjectNode(sharedPreferences));
        request.add("appDetails", Util.createAppDetailsObjectNode(sharedPreferences));
        final String requestBody = request.toString();

        final String url = "https://api.example/wallet/v7/accounts";

        SparseArray<Type> responseTypes = new SparseArray<>();
        responseTypes.put(200, new TypeToken<ActivationResponseWithRechargeListDTO>() {
        }.getType());
        responseTypes.put(201, new TypeToken<ActivationResponseWithRechargeListDTO>() {
        }.getType());
        responseTypes.put(409, new TypeToken<String>() {
        }.getType());

            // Null is passed as the request JSON because getBody below supplies the serialized
            // body.
            JsonObjectRequest postUserActivation = new JsonObjectRequest(Request.Method.POST, url, null,
                    response -> {
                        Log.d(LOG_TAG, "userActivationTaskCompletedWithResponse. Http status code: ");
                        hideProgressDialog();
                        try {
                            Log.d(LOG_TAG,"merchant Id (Activation): "+(response.getJSONObject("account").getLong("merchantId")));
                            Log.d(LOG_TAG,"Location Code (Activation): "+(response.getJSONObject("account").getLong("locationCode")));
                            // Argument order must match the Wallet constructor; the server's
                            // maxCharge is the last argument.
                            Wallet activatedWallet = new Wallet(
                                    response.getJSONObject("account").getInt("id"),
                                    response.getJSONObject("merchantInfo").getString("companyName"), //name
                                    response.getJSONObject("account").getInt("balance"), //balance
                                    response.getJSONObject("account").getLong("merchantId"),
                                    response.getJSONObject("account").getLong("locationCode"),

                                    response.getJSONObject("account").getString("createdAt"), //createdAt
                                    response.getString("devicePacketV1"), //accessPacket40bytes
                                    response.getString("devicePacketV2"), //accessPacket63bytes
                                    response.getJSONObject("merchantInfo").getString("currency"), //currency
                                    response.getJSONObject("merchantInfo").getLong("decimalPlaces"), //decimalPlaces
                                    response.getJSONObject("merchantInfo").getString("country"), //country
                                    (long) response.getJSONObject("account").getJSONObject("userProfile").getInt("userId"),
                                    response.getJSONObject("merchantInfo").getInt("scaleFactor"),
                                    response.getJSONObject("fidelityCard").getInt("collectionType"),
                                    response.getJSONObject("fidelityCard").getInt("rechargeRule"),
                                    response.getJSONObject("fidelityCard").getInt("collectionRule"),
                                    response.getJSONObject("fidelityCard").getInt("currencyUnit"),
                                    response.getJSONObject("fidelityCard").getInt("points"),
                                    response.getJSONObject("fidelityCard").getInt("threshold"),
                                    response.getJSONObject("fidelityCard").getInt("reward"),
                                    response.getJSONObject("fidelityCard").getInt("status"),
                                    response.getInt("maxCharge")
                            );
                            // After insertion the header and the channel's known packets are
                            // refreshed, and the max-charge line is set from the response using
                            // the decimals and currency of the wallet on screen.
                            dbManager.insertWallet(activatedWallet);
                            saveAndShowWallets(true);
                            updateBLEChannelLocationCodesAndMerchantIds();
                            walletMaxCharge=response.getInt("maxCharge");
                            String maxChargeText = Util.formatToStringAmount(walletMaxCharge, walletsViewData.get(currentlyShowingWalletId).getDecimalPlaces(),
                                    "");
                            String balanceCurrency = walletsViewData.get(currentlyShowingWalletId).getCurrency();
                            maxChargeTextView.setText(getString(R.string.max_charge, maxChargeText,balanceCurrency));
                            // A scan is started only if none is running, so the new wallet's
                            // machines can be matched.
                            if (!isScanning) startBLEScanningSequenceAndBindBleService();
                            if (response.getJSONArray("rechargeResponseList").length() != 0) {
                                manageP2PRechargeResponseList(response, activatedWallet);
                            }
                            // wallet is the first stored wallet from before activation. Null means
                            // this was the first wallet, and the creation wizard opens. Otherwise
                            // the user added a second one, and a loyalty hint appears when the new
                            // wallet has an active loyalty card and a different merchant.
                            if (wallet==null){
                                Intent intent = new Intent(this, ScreenSlidePagerActivity.class);
                                intent.putExtra("WIZARD_TYPE", WizardType.WALLET_CREATED);
                                intent.putExtra("merchantName", response.getJSONObject("merchantInfo").getString("companyName"));
                                intent.putExtra("HAS_LOYALTY_CARD", response.getBoolean("fidelityCardActive"));
                                startActivity(intent);
                            } else { // Stiamo estendendo il wallet
                                ToastManager.showCustomToast(getString(R.string.wallet_created), this);
                                enableDeviceClick();
                                // Check per utente che sta estendendo su un altro merchantId
                                if (response.getBoolean("fidelityCardActive") && !wallet.getMerchantId().equals(activatedWallet.getMerchantId())) {
                                    showAlertDialog(getString(R.string.earn_points_with_loyalty_card), getString(android.R.string.ok), null);
                                }
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                    }, error -> {
                        hideProgressDialog();
                        if (error.networkResponse != null) {
                            Log.e(LOG_TAG, "activationTaskFailedWithHttpStatusCode: " + error.networkResponse.statusCode +
                                    ", exception: " + error.getMessage());
                            // 400 and 401 delete the token and exit, 409 goes to walletConflict
                            // with the body decoded as UTF-8, 500 shows the server-error toast,
                            // and other codes the generic error.
                            switch (error.networkResponse.statusCode){
                                case 400:
                                case 401:
                                    Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                                    break;
                                case 409:
                                    Log.d(LOG_TAG, "http status code 409");
                                    walletConflict(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                                    break;
                                case 500:
                                    serverError();
                                    break;
                                default:
                                    Log.e(LOG_TAG, "Errore: http status code non previto: " + error.networkResponse.statusCode);
                                    manageUnexpectedHttpError();
                            }
                        } else {
                            Log.e(LOG_TAG, "activationTaskFailedWithException: " + error.getMessage());
                            if (error instanceof NoConnectionError)
                                ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
                            else
                                manageUnexpectedHttpError();
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    return requestBody.getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    String language = Locale.getDefault().getLanguage(); //es. en
                    headers.put("Accept-Language", language);
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };
            requestQueue.add(postUserActivation);
    }

    /**
     * PUT with the user id and the accept flag, as true or false, in the path. A plain "OK"
     * records all accepted, or all declined followed by data deletion and exit. Any other text
     * records ask-later, and "KO" also shows an error whose OK closes the activity.
     */
    private void acceptUserAgreementAndPrivacyPolicyTask(boolean accept, long userId, String accessToken) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        final String url = String.format("https://api.example/wallet/v4/users/%d/user-conditions-and-privacy/%s", userId, accept);

        StringRequest acceptanceRequest = new StringRequest(Request.Method.PUT, url, stringResponse -> {
                    if (stringResponse.equals("OK")) {
                        if (accept) {
                            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ACCEPTED_ALL.toString());
                        } else {
                            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                            Util.deleteDataAndExit(this, dbManager);
                        }
                    } else
                        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
                    editor.apply();
                    multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                    if (stringResponse.equals("KO"))
                        showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                }, error -> {
                    // HTTP 500 only shows a toast and leaves the stored status. Other statuses
                    // store ask-later. Every error path dismisses the progress dialog.
                    if (error.networkResponse != null) {
                        Log.e(LOG_TAG, "acceptUserAgreementAndPrivacyWithHttpStatusCode" + error.networkResponse.statusCode);
                        if (error.networkResponse.statusCode == 500) {
                            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                        } else {
                            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
                            editor.apply();
                        }
                        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                    } else {
                        Log.e(LOG_TAG, "acceptUserAgreementAndPrivacyWithException" + error);
                        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
                        ToastManager.showCustomToast(R.string.unexpected_error, this);
                        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + accessToken);
                        headers.put("Accept-Language", Locale.getDefault().getLanguage()); //es. en
                        return headers;
                    }
                };
        requestQueue.add(acceptanceRequest);
    }


    /**
     * Same flow for the user agreement alone. Accepting it stores DECLINED_PRIVACY, and a failure
     * without a response stores ASK_LATER_USER_AGREEMENT.
     */
    private void acceptUserAgreementTask(boolean accept, long userId, String accessToken) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        final String url = String.format("https://api.example/wallet/v4/users/%d/user-conditions/%s",
                userId, accept);

        StringRequest acceptanceRequest = new StringRequest(Request.Method.PUT, url, stringResponse -> {
            if (stringResponse.equals("OK")) {
                if (accept) {
                    editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_PRIVACY.toString());
                } else {
                    editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                    Util.deleteDataAndExit(this, dbManager);
                }
            } else
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            if (stringResponse.equals("KO"))
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
        }, error -> {
            if (error.networkResponse != null) {
                Log.e(LOG_TAG, "acceptUserAgreementWithHttpStatusCode" + error.networkResponse.statusCode);
                if (error.networkResponse.statusCode == 500) {
                    ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                } else {
                    editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
                    editor.apply();
                }
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            } else {
                Log.e(LOG_TAG, "acceptUserAgreementWithException" + error);
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_USER_AGREEMENT.toString());
                ToastManager.showCustomToast(R.string.unexpected_error, this);
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept-Language", Locale.getDefault().getLanguage()); //es. en
                return headers;
            }
        };
        requestQueue.add(acceptanceRequest);
    }

    /**
     * Privacy-only variant. Accepting stores DECLINED_USER_AGREEMENT, and a failure without a
     * response stores ASK_LATER_PRIVACY.
     */
    private void acceptPrivacyPolicyTask(boolean accept, long userId, String accessToken) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        final String url = String.format("https://api.example/wallet/v4/users/%d/privacy/%s",
                userId, accept);
        StringRequest acceptanceRequest = new StringRequest(Request.Method.PUT, url, stringResponse -> {
            if (stringResponse.equals("OK")) {
                if (accept) {
                    editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_USER_AGREEMENT.toString());
                } else {
                    editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                    Util.deleteDataAndExit(this, dbManager);
                }
            } else
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            if (stringResponse.equals("KO"))
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
        }, error -> {
            if (error.networkResponse != null) {
                Log.e(LOG_TAG, "acceptPrivacyHttpStatusCode" + error.networkResponse.statusCode);
                if (error.networkResponse.statusCode == 500) {
                    ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                } else {
                    editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
                    editor.apply();
                }
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            } else {
                Log.e(LOG_TAG, "acceptPrivacyException" + error);
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_PRIVACY.toString());
                ToastManager.showCustomToast(R.string.unexpected_error, this);
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept-Language", Locale.getDefault().getLanguage()); //es. en
                return headers;
            }
        };

        requestQueue.add(acceptanceRequest);
    }

    /**
     * DELETE for the user id. Status OK shows success and deletes local data when the user presses
     * OK. 400 and 401 delete the token and exit, and every other status or failure shows a dialog
     * whose OK closes the activity.
     */
    private void deleteAccountTask(String accessToken, long userId) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        final String url = String.format("https://api.example/wallet/v1/user/%s", userId);

        final JsonObjectRequest postDeleteAccount = new JsonObjectRequest(Request.Method.DELETE, url, null, response -> {
            Log.d(LOG_TAG, "DeleteAccountTask eseguito con successo: " + response);
            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            try {
                String responseStatus = response.getString("status");
                switch (responseStatus) {
                    case "OK":
                        showAlertDialog(getString(R.string.profile_delete_account_success), getString(android.R.string.ok), (dialog, which) -> Util.deleteDataAndExit(this, dbManager));
                        break;
                    case "KO":
                    default:
                        showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }, error -> {
            if (error.networkResponse != null) {
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                switch (error.networkResponse.statusCode) {
                    case 400:
                    case 401:
                        Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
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
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                Util.asyncTaskExecutedWithException(MainActivity.this, error, (dialog, which) -> finish());
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Authorization", "Bearer " + accessToken);
                return headerMap;
            }
        };

        requestQueue.add(postDeleteAccount);
    }

    /**
     * Reads the activation response's recharge list into RechargeResponse objects. Entries whose
     * recharge id has no stored notification yet are saved, so repeated responses do not duplicate
     * them, and the badge is refreshed. A missing field throws out of the response callback.
     */
    private void manageP2PRechargeResponseList(JSONObject response, Wallet wallet) {
        List<RechargeResponse> rechargeResponses = new ArrayList<>();
        try {
            if (response.length() != 0) {
                JSONArray rechargeResponseJSONArray = response.getJSONArray("rechargeResponseList");
                for (int i = 0; i < rechargeResponseJSONArray.length(); i++) {
                    JSONObject rechargeResponseJSON = rechargeResponseJSONArray.getJSONObject(i);
                    RechargeResponse rechargeResponse = new RechargeResponse();
                    rechargeResponse.setRechargeId(rechargeResponseJSON.getLong("rechargeId"));
                    rechargeResponse.setAmount(rechargeResponseJSON.getInt("amount"));
                    rechargeResponse.setType(rechargeResponseJSON.getInt("type"));
                    rechargeResponse.setUsed(rechargeResponseJSON.getBoolean("used"));
                    rechargeResponse.setCreationDate(rechargeResponseJSON.getLong("creationDate"));
                    rechargeResponse.setEmailSender(rechargeResponseJSON.getString("emailSender"));
                    rechargeResponses.add(rechargeResponse);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        for (RechargeResponse rechargeResponse : rechargeResponses) {
            // vengono gestite solo le ricariche di tipo 3
            if (rechargeResponse.getType() != 3) continue;
            Long rechargeId = rechargeResponse.getRechargeId();
            if (dbManager.findNotificationByRechargeId(rechargeId) == null) {
                TransactionsUtil.saveUnknownNotification(this, dbManager, rechargeResponse, rechargeId, wallet);
            }
        }
        updateIconNotification();
    }
    //endregion

    //region WALLET ACTIVATION
    private class ClickOnSelfBlueDeviceInfoListener implements AdapterView.OnItemClickListener {
        /**
         * Taps are disabled first. The connectivity check may return early, and then taps stay off
         * until a dialog path resets the device list. The position indexes DeviceManager's list,
         * which can change between drawing and tapping, hence the bounds guard.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            disableDeviceClick();
            // se non c'è connettività o mancano i permessi, li richiede
            if (!safelyCheckWifiOrDataEnabled()) return;
            final List<Device> deviceList = DeviceManager.getInstance().getAllDevices();
            Device connectDevice;
            try {
                connectDevice = deviceList.get(position);
            } catch (IndexOutOfBoundsException e) {
                Log.e(LOG_TAG, "Error on the devices list, IndexOutOfBoundsException");
                indexOutOfBoundExceptionThrown();
                return;
            }
            infoRequired(connectDevice.getAdvertisementParser().getMachineId());
        }
    }

    /**
     * Main device tap. With the app more than two versions behind, it only asks the user to
     * update. Otherwise taps are disabled and the channel checks the device. NFC machines wait for
     * a tag: with NFC on, the scan dialog is added, foreground dispatch is enabled and the tag
     * arrives in onNewIntent. BLE-only machines connect directly.
     */
    private class ClickOnSelfBlueDeviceListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if (actualAppVersion - userAppVersion > 2) {
                showAlertDialog(getString(R.string.update_app_to_continue), getString(android.R.string.ok), null);
            } else {
                disableDeviceClick();
                List<Device> deviceList = DeviceManager.getInstance().getAllDevices();
                Device connectDevice;
                try {
                    connectDevice = deviceList.get(position);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(LOG_TAG, "Error on the devices list, IndexOutOfBoundsException");
                    indexOutOfBoundExceptionThrown();
                    return;
                }
                if (!bleChannel.performPreliminaryDeviceCheck(connectDevice)) {
                    return;
                }
                // NFC state decides the path. Disabled asks the user to turn NFC on, and missing
                // hardware shows a notice whose OK makes the devices tappable again.
                if (connectDevice.isNfcDevice()) {
                    switch (NfcUtils.getNfcStatus(MainActivity.this)) {
                        case ENABLED:
                            selectedDeviceMerchantId = connectDevice.getAdvertisementParser().getMerchantId();
                            selectedDeviceWalletId = connectDevice.getPairedAccessPacketSet().getWalletId();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            nfcScanFragment = new NfcScanFragment();
                            transaction.add(nfcScanFragment, "nfcScanFragment");
                            // commitAllowingStateLoss lets the dialog be added even after state
                            // has been saved, at the cost of losing it if the activity is
                            // restored.
                            transaction.commitAllowingStateLoss();
                            try {
                                nfcAdapter.enableForegroundDispatch(MainActivity.this, pendingIntent, mFilters, mTechLists);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Errore in enableForegroundDispatch: " + e.getMessage());
                                ToastManager.showCustomToast(R.string.unexpected_error, MainActivity.this);
                                stopNfc();
                                showDevicesFragmentAndStartScanning();
                            }
                            return;
                        case DISABLED:
                            NfcUI.requestNfcEnabling(MainActivity.this);
                            return;
                        case NOT_PRESENT:
                            NfcUI.notifyNfcIsNotPresent(MainActivity.this, (dialog, which) -> enableDeviceClick());
                            return;
                    }
                    return;
                } //caso del solo BLE
                bleChannel.executeBleConnection(connectDevice);
            }
        }
    }

    private class RequestBluetoothEnablingClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intentBluetooth = new Intent();
            intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            try {
                startActivity(intentBluetooth);
            } catch (Exception e) {
                Log.d(LOG_TAG, "intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)" + e.getMessage());
            }
            dialog.dismiss();
        }
    }

    private class SwapWalletListener implements View.OnClickListener {//listener chiamato nel caso vengano mostrati 2 walletsViewData
        @Override
        public void onClick(View v) {
            // Index arithmetic: with keys [3, 8] and wallet 8 on screen, index 1 becomes (1 + 1) %
            // 2 = 0, so wallet 3 is shown next.
            if (walletsViewData.size() < 2) return;
            int currentlyShowingWalletKeyIndex = walletsViewData.indexOfKey(currentlyShowingWalletId); //alterna i wallet tenendo traccia dell'indice
            int newIndex = (currentlyShowingWalletKeyIndex + 1) % 2;
            currentlyShowingWalletId = walletsViewData.keyAt(newIndex);
            Log.d(LOG_TAG, "NewIndex = " + newIndex + "Currently wallet id = " + currentlyShowingWalletId);
            showWallets();
        }
    }

    /**
     * Denied once: OK asks again for the same permission set under code 2, so the result goes back
     * to the connectivity check.
     */
    private class DeniedBluetoothAndInternetPermissionsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this, PermissionsUtil.getAllNecessaryPermissionsBySdk(), 2);
        }
    }

    /**
     * Denied once during startup: OK asks again under code 3, so the result goes back to
     * safelyPerformOnStartOperations.
     */
    private class DeniedBackupManagerPermissionsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this, PermissionsUtil.getAllNecessaryPermissionsBySdk(),
                    3);
        }
    }

    /**
     * Permanently denied: the activity closes, because the system no longer shows the request
     * dialog for those permissions.
     */
    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            MainActivity.this.finish();
        }
    }

    /**
     * acceptCase uses the codes from onTransactionsResponseDataAvailable: 4 for both documents, 2
     * for the user agreement, 3 for privacy. Accepting clears the remind-later date, so a later
     * postponement starts a new 30-day window.
     */
    private class AcceptUserAgreementPrivacyListener implements DialogInterface.OnClickListener {

        int acceptCase;

        AcceptUserAgreementPrivacyListener(int acceptCase) {
            this.acceptCase = acceptCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            multipleProgressDialogManager.showProgressDialog(MainActivity.this, null);
            long userId = sharedPreferences.getLong("id", 0);
            String accessToken = sharedPreferences.getString("access_token", null);
            editor.remove("REMIND_LATER_DATE");
            editor.apply();
            switch (acceptCase) {
                case 4:
                    acceptUserAgreementAndPrivacyPolicyTask(true, userId, accessToken);
                    break;
                case 2:
                    acceptUserAgreementTask(true, userId, accessToken);
                    break;
                case 3:
                    acceptPrivacyPolicyTask(true, userId, accessToken);
                    break;
            }
            dialog.dismiss();
        }
    }

    /**
     * Rejecting does not call the server. A second dialog offers to keep the account, which counts
     * as remind later, or to delete it.
     */
    private class DeclineUserAgreementPrivacyListener implements DialogInterface.OnClickListener {

        int declineCase;

        DeclineUserAgreementPrivacyListener(int declineCase) {
            this.declineCase = declineCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String declineMessage = "";
            switch (declineCase) {
                case 4:
                    declineMessage = getString(R.string.user_agreement_and_privacy_policy_rejected);
                    break;
                case 2:
                    declineMessage = getString(R.string.user_agreement_rejected);
                    break;
                case 3:
                    declineMessage = getString(R.string.privacy_policy_rejected);
                    break;
            }
            showAlertDialog(declineMessage, getString(R.string.do_not_delete), getString(R.string.delete_me), new RemindUserAgreementPrivacyAcceptanceListener(declineCase), new DeleteAccountListener());
        }
    }


    /**
     * The first postponement stores today's day number, and later ones compare against it. First
     * postponed on day 19000, pressing again on day 19030 gives 30 and sends the acceptance; on
     * day 19029 nothing is sent.
     */
    private class RemindUserAgreementPrivacyAcceptanceListener implements DialogInterface.OnClickListener {

        int remindLaterCase;

        RemindUserAgreementPrivacyAcceptanceListener(int remindLaterCase) {
            this.remindLaterCase = remindLaterCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String acceptedMessage = "";
            long currentTime = System.currentTimeMillis();
            long currentDayDate = currentTime / MILLIS_PER_DAY;
            if (!sharedPreferences.contains("REMIND_LATER_DATE")) {
                editor.putLong("REMIND_LATER_DATE", currentDayDate).apply();
            } else {
                long lastRemindLaterDate = sharedPreferences.getLong("REMIND_LATER_DATE", 0);
                long days30 = 30;
                long diffDays = currentDayDate - lastRemindLaterDate;
                // dopo 30 giorni dal primo rinvio l'accettazione avviene automaticamente
                if (diffDays >= days30) {
                    long userId = sharedPreferences.getLong("id", 0);
                    String accessToken = sharedPreferences.getString("access_token", null);
                    switch (remindLaterCase) {
                        case 4:
                            acceptUserAgreementAndPrivacyPolicyTask(true, userId, accessToken);
                            acceptedMessage = getString(R.string.user_agreement_and_privacy_policy_accepted);
                            break;
                        case 2:
                            acceptUserAgreementTask(true, userId, accessToken);
                            acceptedMessage = getString(R.string.user_agreement_accepted);
                            break;
                        case 3:
                            acceptPrivacyPolicyTask(true, userId, accessToken);
                            acceptedMessage = getString(R.string.privacy_policy_accepted);
                            break;
                    }
                    showAlertDialog(acceptedMessage, getString(android.R.string.ok), null);
                }
            }
        }
    }

    //endregion

    //region WALLET MAIN SCREEN LISTENER
    private class ChosenWalletListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        /**
         * Opens the summary for this wallet and finishes the main activity, which is why the
         * picker must be dismissed first.
         */
        @Override
        public void onClick(View v) {
            v.setOnClickListener(null); //disabilita il listener perché non venga chiamato più di una volta
            chooseWalletAlertDialog.dismiss();
            WalletChoiceUtil.goToSummaryActivity(MainActivity.this, walletId);
            finish();
        }
    }
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            v.setOnClickListener(null); //disabilita il listener perché non venga chiamato più di una volta
            chooseWalletAlertDialogGift.dismiss();
            WalletChoiceUtil.goToGiftActivity(MainActivity.this, walletId);
            finish();
        }
    }


    /**
     * Holds the machine fields, as the hex text received, until the user presses OK.
     */
    private class ActivateWalletClickListener implements DialogInterface.OnClickListener {

        private final String accessToken;
        private final String hexMerchantId;
        private final String hexLocationCode;
        private final String hexMachineId;
        private final String hexPolicyMask;

        ActivateWalletClickListener(String accessToken, String hexMerchantId, String hexLocationCode, String hexMachineId, String hexPolicyMask) {
            this.accessToken = accessToken;
            this.hexMerchantId = hexMerchantId;
            this.hexLocationCode = hexLocationCode;
            this.hexMachineId = hexMachineId;
            this.hexPolicyMask = hexPolicyMask;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgressDialog(getString(R.string.activation));
            if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                // The first stored wallet, or null when there is none, tells userActivationTask
                // whether this is a first wallet or an additional one.
                Wallet wallet = dbManager.getAllWallets().size() == 0 ? null : dbManager.getAllWallets().get(0);
                // Same preferences file as the activity's field, opened again by name.
                SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                userActivationTask(wallet, accessToken, hexMerchantId, hexLocationCode, hexMachineId, hexPolicyMask, sharedPreferences);
            } else showNoNetworkDialog();
            dialog.dismiss();
        }

    }

    /**
     * Resets to the device list, which also restarts scanning and makes devices tappable again.
     */
    private class RefreshDevicesFragmentListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            showDevicesFragmentAndStartScanning();
        }
    }

    /**
     * Wipes local data, opens login and finishes; Error409NewFluxListener below does exactly the
     * same.
     */
    private class Error403NewFluxListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Util.resetApplicationData(MainActivity.this, dbManager);
            //Intent per far partire la LoginActivity
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    private class Error409NewFluxListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Util.resetApplicationData(MainActivity.this, dbManager);
            //Intent per far partire la LoginActivity
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    //endregion

    //region LOCATION ACCESS LISTENERS
    private class EnableGpsClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * The stored flag is read in onScanStopped before offering the location dialog.
     */
    private class DontAskAgainGpsClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            editor.putBoolean("DONT_ASK_AGAIN_GPS", true);
            editor.apply();
        }
    }
    //endregion

    //region NETWORK STATE LISTENER
    private class WifiBroadcastReceiver extends NetworkUtils.WifiBroadcastReceiver {
        /**
         * Wifi off matters only when mobile data is off too; then any open connection is ended.
         */
        @Override
        public void wifiSwitchedOff() {
            int mobileDataStatus = NetworkUtils.getMobileDataStatus(MainActivity.this);
            if (mobileDataStatus != NetworkUtils.MOBILE_DATA_ENABLED) disconnectClicked();
        }
    }

    private class MobileDataSettingsObserver extends NetworkUtils.MobileDataSettingsObserver {
        MobileDataSettingsObserver(Handler handler, Context context) {
            super(handler, context);
        }

        /**
         * Mobile data off matters only when wifi is off too; then any open connection is ended.
         */
        @Override
        public void mobileDataSwitchedOff() {
            int wifiStatus = NetworkUtils.getWifiStatus(MainActivity.this);
            if (wifiStatus != NetworkUtils.WIFI_ENABLED) disconnectClicked();
        }
    }
    //endregion

    //region CONNECTION, NETWORK AND BLUETOOTH MISCELLANEOUS LISTENERS
    private class DeleteAccountListener implements DialogInterface.OnClickListener {
        /**
         * Sends the deletion request and shows the progress dialog, which the response handlers
         * dismiss.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String accessToken = sharedPreferences.getString("access_token", null);
            long userId = sharedPreferences.getLong("id", 0);
            deleteAccountTask(accessToken, userId);
            multipleProgressDialogManager.showProgressDialog(MainActivity.this, null);
        }
    }

    private class DisconnectFromDeviceListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            disconnectClicked();
        }
    }
    //endregion

    //region MAIN ACTIVITY BROADCASTRECEIVER
    private class MainActivityBrReceiver extends BroadcastReceiver {
        /**
         * Actions must match getMainActivityBroadcastReceiverIntentFilter. The two sync actions
         * start queues for the tapped notification's account, and also its recharge id for a
         * bonus, with 0 when an extra is missing. Like all sendPackets calls, they are dropped
         * while a queue runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (intentAction == null) return;
            switch (intentAction) {
                case "HTTP_ERROR_400_OR_401":
                    hideProgressDialog();
                    Util.showAlertFor401DeleteTokenAndExit(MainActivity.this, dbManager);
                    break;
                case "server_error":
                    serverError();
                    break;
                case "409Flux":
                    error409NewFlux();
                    break;
                case "SYNC_NOTIFICATION":
                    long tappedNotificationAccountID = intent.getLongExtra("accountId", 0);
                    long tappedNotificationRechargeId = intent.getLongExtra("TAPPED_NOTIFICATION_RECHARGE_ID", 0);
                    sendPackets(new TappedBonusNotificationFields(tappedNotificationAccountID, tappedNotificationRechargeId));
                    break;
                case "SYNC_PROMOTION_NOTIFICATION":
                    tappedNotificationAccountID = intent.getLongExtra("accountId", 0);
                    sendPackets(new TappedFreeDrinksNotificationFields(tappedNotificationAccountID));
                    break;
                case "http_status_code_unexpected":
                    manageUnexpectedHttpError();
                    break;
            }
        }
    }

    /**
     * Each notification type is handled by the parent receiver's method, and then the unread badge
     * is refreshed. Unknown notifications skip the refresh.
     */
    private class MainActivityFirebaseReceiver extends FirebaseBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "FRONT_END_BONUS_NOTIFICATION_RECEIVED":
                    bonusNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "PROMOTION_NOTIFICATION_RECEIVED":
                    promotionNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "P2P_NOTIFICATION_RECEIVED":
                    p2pNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "INFO_NOTIFICATION_RECEIVED":
                    infoNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "UNKNOWN_NOTIFICATION_RECEIVED":
                    unknownNotificationReceived(context);
                    break;
            }
        }
    }
    //endregion

    //region VOICE MESSAGE
    private void speakAfterFiveTransactions() {
        // QUEUE_FLUSH drops anything still being spoken. speak returns an error code, ignored
        // here, while the engine is not initialized.
        String toSpeak = getString(R.string.vocal_message_after_five_transactions);
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void speakWalletActivation() {
        String toSpeak = getString(R.string.vocal_message_wallet_activation);
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void speakWalletCreated() {
        String toSpeak = getString(R.string.vocal_message_wallet_created);
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
    }
    //endregion

    //region INITIALIZATION
    private void initializeSharedPreferences() {
        // This single editor serves the whole activity, and each write
        // must end with apply to be saved.
        sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Turned on at every creation, which overrides any default set in the manifest.
     */
    private void initializeCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * The language is set once the engine reports a status other than ERROR. Before that callback,
     * the default engine language applies.
     */
    private void initializeTtsService() {
        textToSpeech = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.getDefault());
            }
        });
    }

    /**
     * Shared database instance; closeDB in onDestroy is the matching release.
     */
    private void getDatabaseManagerInstance() {
        dbManager = DBManager.getInstance(this);
    }

    /**
     * Views looked up once at creation. The progress bars, status bar and bottom navigation are
     * looked up again each time they are used.
     */
    private void initializeViewsReferences() {
        walletsLayout = findViewById(R.id.ConcernedPortionOfScreen);
        merchantTextView = findViewById(R.id.txtMerchant);
        balanceTextView = findViewById(R.id.activity_main_balance);
        maxChargeTextView = findViewById(R.id.max_recharge_amount);
        currencyTextView = findViewById(R.id.currency_amount_balance);
        nameAndSurnameTextView = findViewById(R.id.main_activity_user_name);
        leftWalletButton = findViewById(R.id.activity_main_button_left_wallet);
        rightWalletButton = findViewById(R.id.activity_main_button_right_wallet);
        layoutNoDevices = findViewById(R.id.activity_main_no_devices_found_layout);
    }
    //endregion
}
