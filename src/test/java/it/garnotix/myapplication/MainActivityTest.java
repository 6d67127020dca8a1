/*
 * Drives MainActivity through Robolectric the way a user would: each test registers and logs in a
 * user at the backend state and powers on vending machines, then starts Main. It then taps the
 * grid, dialogs and sidebar, checking the DBManager, the shared preferences and BackendState after
 * each step. One ActivityController held in a field carries the activity through every lifecycle
 * move, so startMain, comeBack, startMainWithWalletAt and leaveMain all act on that same
 * controller. Asynchronous work is awaited with idleUntil conditions rather than fixed waits.
 * waitForScan insists on a new grid instance, so a grid left from before a restart never satisfies
 * it.
 */
package it.garnotix.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.fragment.BLEConnectionFragment;
import it.garnotix.myapplication.fragment.NfcScanFragment;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;
import standin.backend.BackendState;
import standin.devices.Ntag213StandIn;
import standin.devices.VendingMachineStandIn;

/**
 * The home screen's jobs run as the user runs them: MainActivity against the backend stand-in and
 * vending machine stand-ins.
 */
public class MainActivityTest extends AppTestBase {

    /**
     * The controller every helper drives; startMain sets it, and comeBack and leaveMain move it,
     * so each test calls startMain, directly or through startMainWithWalletAt, before anything
     * else touches it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The app's database instance, fetched in startMain; the assertions read wallets and queued
     * transactions from it.
     */
    private DBManager db;

    /**
     * With no wallet, Main starts the create-wallet wizard; after the return, three machines fill
     * the grid, and activation succeeds for two merchants while the third is refused both here and
     * at the backend.
     */
    @Test
    public void noWalletOpensWizardThenScanFillsGridAndActivatesUpToTwoWallets() throws Exception {
        registerAndLogIn("anna@mail.example", "Secret123!", "Anna", "Rossi");
        // The last argument is the machine id that tap later looks up in the grid; 4097, 66 and
        // 300 are the ids activated below.
        machine("AA:00:00:00:00:01", CENTRALE, 5, 4097);
        machine("AA:00:00:00:00:02", ALPI, 7, 66);
        machine("AA:00:00:00:00:03", LAGO, 9, 300);

        MainActivity activity = startMain();
        // getNextStartedActivity returns and removes the intent, so later checks of started
        // activities see only what comes after this wizard.
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(WizardType.CREATE_WALLET, wizard.getSerializableExtra("WIZARD_TYPE"));

        // back from the wizard (which leaves its flag): the scan fills both grids
        prefs.edit().putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", true).commit();
        // The wizard never runs under the test, so its flag is written by hand above before the
        // restart; comeBack then waits for a new grid listing 3 machines.
        comeBack(activity, 3);
        // The info grid is a separate view from the devices grid, and it lists all 3 machines too.
        assertEquals(3, ((GridView) activity.findViewById(R.id.fragment_devices_info_grid)).getAdapter().getCount());

        // a machine of a merchant without wallet: activation dialog, OK, wallet at the backend and here, wallet-created wizard
        activate(activity, 4097);
        // The wallet is created through the backend asynchronously, so the database is polled
        // rather than checked right after the dialog's OK.
        idleUntil("first wallet stored", () -> db.getAllWallets().size() == 1);
        Wallet first = db.getAllWallets().get(0);
        // The wallet takes the merchant and location code of the tapped machine: CENTRALE and 5
        // for machine 4097.
        assertEquals(CENTRALE, first.getMerchantId().intValue());
        assertEquals(5, first.getLocationCode().intValue());
        // The backend's wallet with the same id has the same merchant, so both sides agree.
        assertEquals(CENTRALE, BackendState.wallet(first.getId()).merchantId);
        // This is the intent after the create-wallet one consumed above.
        assertEquals(WizardType.WALLET_CREATED, shadowOf(activity).getNextStartedActivity().getSerializableExtra("WIZARD_TYPE"));

        // a second wallet at another merchant; a third one is refused with the backend's 409 message
        comeBack(activity, 3);
        // comeBack rebuilt the grid after the wallet-created wizard, so machine 66 is tapped on
        // the new grid.
        activate(activity, 66);
        idleUntil("second wallet stored", () -> db.getAllWallets().size() == 2);
        // the grid takes taps again right after the second activation
        activate(activity, 300);
        // There is no comeBack after the second activation: the same grid must accept this tap,
        // and the third wallet ends in the wallet-limit message.
        idleUntil("wallet limit message", () -> activity.getString(R.string.maxNumberOfAllowedWallets).equals(dialogMessage()));
        // The refusal leaves exactly two wallets locally and at the backend.
        assertEquals(2, db.getAllWallets().size());
        assertEquals(2, BackendState.wallets("anna@mail.example").size());
    }

    /**
     * Follows the money: an operator credit arrives through the start sync, a BLE purchase is
     * stored and shown, disconnecting syncs it, and an offline purchase waits for the background
     * sync when Main stops.
     */
    @Test
    public void startSyncRefreshesWalletPurchaseLowersBalanceAndBothSyncsReachTheBackend() throws Exception {
        registerAndLogIn("bruno@mail.example", "Secret123!", "Bruno", "Bianchi");
        // The machine is kept so the packet it sent can be compared with the stored one.
        VendingMachineStandIn machine = machine("AA:00:00:00:00:11", CENTRALE, 5, 4097);
        MainActivity activity = startMainWithWalletAt(4097);
        // The only wallet, the one startMainWithWalletAt activated.
        int walletId = db.getAllWallets().get(0).getId();

        // the operator credits 10.00 at the backend: the start sync brings it into the wallet and the header
        BackendState.operatorRecharge(walletId, 1000, false, null);
        // The restart runs the start sync; one machine is expected in the grid.
        comeBack(activity, 1);
        assertEquals(1000, db.getAllWallets().get(0).getBalance());
        // The header shows the balance formatted with 2 decimals and an empty currency argument.
        assertEquals(activity.getString(R.string.wallet_amount, Util.formatToStringAmount(1000, 2, "")), text(activity, R.id.activity_main_balance));

        // first key (key id 1, 1.20): the machine's reply is stored and the credit on screen drops
        BLEConnectionFragment fragment = connect(activity, 4097);
        fragment.requireView().findViewById(R.id.ble_connection_key_1).performClick();
        // The back button stays locked while the purchase is in progress.
        assertTrue(fragment.backButtonIsLocked());
        // The lookup takes location 5 and merchant CENTRALE as longs.
        idleUntil("purchase stored", () -> db.findLastTransactionByLocAndMid(5L, (long) CENTRALE) != null);
        Transazione purchase = db.findLastTransactionByLocAndMid(5L, (long) CENTRALE);
        // 1000 minus the key 1 price of 120 leaves 880.
        assertEquals(880, purchase.getBalance());
        // The stored packet equals the first one the machine sent.
        assertEquals(machine.sentTransactionPackets.get(0), purchase.getPacket());
        // The fragment's credit uses the EUR suffix, unlike the header.
        assertEquals(Util.formatToStringAmount(880, 2, "EUR"), text(fragment.requireView(), R.id.ble_connection_credit));
        // It unlocks once the machine's reply is stored.
        assertFalse(fragment.backButtonIsLocked());

        // disconnect: the sync sends the purchase and the backend ends at the same balance
        fragment.requireView().findViewById(R.id.ble_connection_disconnect_button).performClick();
        // The backend reaches 880 only once the sync has posted the purchase.
        idleUntil("backend booked the purchase", () -> BackendState.wallet(walletId).balance == 880);
        // Afterwards the local wallet is refreshed and no transaction stays queued.
        idleUntil("local wallet refreshed", () -> db.getAllWallets().get(0).getBalance() == 880 && !db.containsTransactions());

        // offline: the second purchase (key id 2, 0.80) stays on the phone until Main stops, then the background sync sends it
        waitForScan(activity, 1, null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved for restoring later; setting null makes the shadow report
        // no active network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fragment = connect(activity, 4097);
        fragment.requireView().findViewById(R.id.ble_connection_key_2).performClick();
        // The purchase itself goes over BLE, so it is still stored locally.
        idleUntil("second purchase stored", () -> db.findLastTransactionByLocAndMid(5L, (long) CENTRALE) != null);
        fragment.requireView().findViewById(R.id.ble_connection_disconnect_button).performClick();
        // The sync on disconnect cannot run and shows the no-network toast.
        idleUntil("no network", () -> activity.getString(R.string.no_networks_available).equals(toastText()));
        assertTrue(db.containsTransactions());
        // The purchase stays queued and the backend is still at 880.
        assertEquals(880, BackendState.wallet(walletId).balance);
        // The network comes back before the stop, so the background sync books 880 minus 80 = 800.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        controller.pause().stop();
        idleUntil("background sync booked the purchase", () -> BackendState.wallet(walletId).balance == 800);
    }

    /**
     * A machine with free drinks and an offline limit: each reply counts the badge down, and after
     * the third purchase the sync-needed dialog appears.
     */
    @Test
    public void machineRepliesDriveTheFreeDrinksBadgeAndTheOfflineLimit() throws Exception {
        registerAndLogIn("fabio@mail.example", "Secret123!", "Fabio", "Blu");
        // merchant 777: two free drinks, three transactions before a sync is needed, 0 decimals
        VendingMachineStandIn machine = new VendingMachineStandIn(app, "AA:00:00:00:00:51", LAGO, 9, 300, Map.of(1, 2)).powerOn();
        MainActivity activity = startMainWithWalletAt(300);
        // A credit of 10 in the merchant's units, brought in by the start sync of comeBack.
        BackendState.operatorRecharge(db.getAllWallets().get(0).getId(), 10, false, null);
        comeBack(activity, 1);

        BLEConnectionFragment fragment = connect(activity, 300);
        TextView badge = fragment.requireView().findViewById(R.id.ble_connection_free_drinks_badge);
        // Before any purchase the badge shows two free drinks.
        assertEquals("2", badge.getText().toString());
        // Expected badge after each purchase: 1 after the first, and hidden after the second and
        // third, since the loop maps an invisible badge to null.
        String[] badges = {"1", null, null};
        for (int purchase = 1; purchase <= 3; purchase++) {
            // The sync-needed dialog must not show before any of the three taps.
            assertNotEquals(activity.getString(R.string.dialog_message_after_five_transactions), dialogMessage());
            fragment.requireView().findViewById(R.id.ble_connection_key_1).performClick();
            // An effectively final copy of the loop counter, so the lambda can capture it.
            int sent = purchase;
            // Waits until the machine has sent exactly this many replies and the latest stored
            // transaction holds the newest of them.
            idleUntil("reply " + purchase + " stored", () -> machine.sentTransactionPackets.size() == sent
                    && machine.sentTransactionPackets.get(sent - 1).equals(db.findLastTransactionByLocAndMid(9L, (long) LAGO).getPacket()));
            assertEquals(badges[purchase - 1], badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null);
        }
        // two free drinks, then 2 paid; the third reply leaves no offline transaction: sync now
        assertEquals(8, db.findLastTransactionByLocAndMid(9L, (long) LAGO).getBalance());
        // Formatted with 0 decimals and the LAV suffix.
        assertEquals(Util.formatToStringAmount(8, 0, "LAV"), text(fragment.requireView(), R.id.ble_connection_credit));
        assertEquals(activity.getString(R.string.dialog_message_after_five_transactions), dialogMessage());
    }

    @Test
    public void manualSyncRefreshesWalletAndLogoutWipesDataAndOpensLogin() throws Exception {
        registerAndLogIn("carla@mail.example", "Secret123!", "Carla", "Verdi");
        machine("AA:00:00:00:00:21", CENTRALE, 5, 4097);
        MainActivity activity = startMainWithWalletAt(4097);
        int walletId = db.getAllWallets().get(0).getId();

        BackendState.operatorRecharge(walletId, 500, false, null);
        // Row 4 of the sidebar runs the sync.
        sidebar(activity, 4);
        idleUntil("wallet refreshed by the manual sync", () -> db.getAllWallets().get(0).getBalance() == 500);
        // The header can update after the database, so it is polled on its own.
        idleUntil("header refreshed", () -> activity.getString(R.string.wallet_amount, Util.formatToStringAmount(500, 2, "")).equals(text(activity, R.id.activity_main_balance)));

        // Row 5 logs out.
        sidebar(activity, 5);
        idleUntil("login screen", () -> {
            // peek leaves the intent queued, where get would remove it.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Logout wipes the local wallets and the access token, and clears the bound device at the
        // backend.
        assertTrue(db.getAllWallets().isEmpty());
        assertNull(prefs.getString("access_token", null));
        assertNull(BackendState.user("carla@mail.example").boundDevice);
    }

    @Test
    public void policyDialogsAcceptBothThenRefusingPrivacyDeletesTheAccount() throws Exception {
        registerAndLogIn("dario@mail.example", "Secret123!", "Dario", "Neri");
        machine("AA:00:00:00:00:31", CENTRALE, 5, 4097);
        MainActivity activity = startMainWithWalletAt(4097);

        // new versions of both documents: accepting reaches the backend
        BackendState.user("dario@mail.example").agreementAccepted = 0;
        // With both accepted ids at 0, both documents count as not yet accepted.
        BackendState.user("dario@mail.example").privacyAccepted = 0;
        comeBack(activity, 1);
        // The message is trimmed before comparing, since the dialog text may carry surrounding
        // whitespace.
        idleUntil("policy dialog", () -> activity.getString(R.string.user_agreement_and_privacy_policy_updated).equals(trimmedDialogMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Accepting stores at the backend the ids of the current seeded documents.
        idleUntil("both accepted at the backend", () -> BackendState.user("dario@mail.example").privacyAccepted == BackendState.seed().privacy.id
                && BackendState.user("dario@mail.example").agreementAccepted == BackendState.seed().userAgreement.id);

        // a day later a new privacy policy: refusing, then deleting the account
        BackendState.user("dario@mail.example").privacyAccepted = 0;
        // Only privacy is reset this time, and the stored date of the last policy notice is
        // cleared before the restart.
        prefs.edit().remove("LAST_NOTIFY_POLICY_CHANGES_DATE").commit();
        comeBack(activity, 1);
        idleUntil("privacy dialog", () -> activity.getString(R.string.privacy_policy_updated).equals(trimmedDialogMessage()));
        // Refusing opens a second dialog about the rejection, and its negative button deletes the
        // account.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.privacy_policy_rejected), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        idleUntil("account deleted", () -> activity.getString(R.string.profile_delete_account_success).equals(dialogMessage()));
        // The backend no longer knows the user.
        assertNull(BackendState.user("dario@mail.example"));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(db.getAllWallets().isEmpty());
    }

    /**
     * An NFC-guarded machine opens only with a tag matching the wallet's merchant and stored
     * credentials.
     */
    @Test
    public void nfcMachineOpensWithTheWalletsTagCredentialsOnly() throws Exception {
        registerAndLogIn("elsa@mail.example", "Secret123!", "Elsa", "Gialli");
        // The phone is given NFC, present and enabled, before Main starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Tapping this machine opens the NFC scan fragment rather than the connection screen.
        VendingMachineStandIn machine = new VendingMachineStandIn(app, "AA:00:00:00:00:41", CENTRALE, 5, 4097, PRICES).nfcGuarded().powerOn();
        MainActivity activity = startMainWithWalletAt(4097);
        Ntag213StandIn tag = new Ntag213StandIn("A1B2C3D4", "5A5A", CENTRALE, 4097);

        // a wallet activated here has no tag credentials yet: dialog (Cancel gives the grid back)
        tap(activity, 4097);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("nfcScanFragment"));
        readTag(tag);
        // Without credentials from a login, the tag gets the missing-password dialog.
        assertEquals(activity.getString(R.string.nfc_missing_pwd), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);

        // the credentials a login stores; a tag of another merchant with them is refused
        NfcUtils.initNfcCredentials(prefs, new Gson().fromJson(userInfoWithWallets(), UserInfoWithWalletResponseDTO.class));
        tap(activity, 4097);
        // Same tag values but merchant ALPI: a toast, and no BLE connection.
        readTag(new Ntag213StandIn("A1B2C3D4", "5A5A", ALPI, 4097));
        assertEquals(activity.getString(R.string.nfc_wrong_merchant), toastText());
        assertFalse(machine.isConnected());

        // the machine's own tag starts the connection
        readTag(tag);
        idleUntil("connection screen", () -> connectionFragment(activity) != null);
        assertTrue(machine.isConnected());
    }

    /**
     * Builds and sets up Main, then waits until it has either started another activity or shown
     * the device grid.
     */
    private MainActivity startMain() {
        db = DBManager.getInstance(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("start sync done", () -> shadowOf(controller.get()).peekNextStartedActivity() != null
                || ((GridView) controller.get().findViewById(R.id.fragment_devices_grid)) != null);
        return controller.get();
    }

    /** Main after the create-wallet wizard, with a wallet activated at the machine as the user does it, back from the wallet-created wizard. */
    private MainActivity startMainWithWalletAt(int machineId) {
        // The create-wallet intent is consumed and its flag written, as in the first test, before
        // machineId is activated.
        MainActivity activity = startMain();
        shadowOf(activity).getNextStartedActivity();
        prefs.edit().putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", true).commit();
        comeBack(activity, 1);
        activate(activity, machineId);
        // Consumes the wallet-created intent so later checks start after it.
        idleUntil("wallet-created wizard", () -> shadowOf(activity).getNextStartedActivity() != null);
        comeBack(activity, 1);
        return activity;
    }

    /** The user leaves Main (for a wizard, say) and comes back: onStart syncs and scans again. */
    private void comeBack(MainActivity activity, int machines) {
        // Kept so waitForScan can tell the grid built after the restart from this one.
        GridView before = activity.findViewById(R.id.fragment_devices_grid);
        // The full cycle runs onStop and then onStart again, and with it the sync and the scan.
        controller.pause().stop().restart().resume();
        waitForScan(activity, machines, before);
    }

    /** Waits for a new grid (not the one before) that takes taps and shows the machines found. */
    private void waitForScan(MainActivity activity, int machines, GridView before) {
        idleUntil(machines + " machines in a grid that takes taps", () -> {
            GridView devices = activity.findViewById(R.id.fragment_devices_grid);
            return devices != null && devices != before && devices.getOnItemClickListener() != null && devices.getAdapter().getCount() == machines;
        });
    }

    @After
    public void leaveMain() {
        // onStop unbinds the BLE service and resets the shared BLEChannel for the next test
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) controller.pause().stop();
        controller.destroy();
    }

    private void tap(MainActivity activity, int machineId) {
        // The position is the index of machineId in DeviceManager's list; an id not in the list
        // runs off its end with an exception.
        List<Device> devices = DeviceManager.getInstance().getAllDevices();
        int position = 0;
        while (devices.get(position).getAdvertisementParser().getMachineId() != machineId) position++;
        ((GridView) activity.findViewById(R.id.fragment_devices_grid)).performItemClick(null, position, machineId);
        // Runs the main-thread work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void activate(MainActivity activity, int machineId) {
        tap(activity, machineId);
        assertEquals(activity.getString(R.string.mustActivation), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private BLEConnectionFragment connect(MainActivity activity, int machineId) {
        tap(activity, machineId);
        // Both the fragment and its view must exist before the test reaches into the view.
        idleUntil("connection screen", () -> connectionFragment(activity) != null && connectionFragment(activity).getView() != null);
        return connectionFragment(activity);
    }

    private static BLEConnectionFragment connectionFragment(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_frame_layout_for_fragment);
        // Null when the frame holds any other fragment or none.
        return fragment instanceof BLEConnectionFragment ? (BLEConnectionFragment) fragment : null;
    }

    /** Bottom bar Menu opens the sidebar; a row (1 profile ... 4 sync, 5 logout) is tapped. */
    private void sidebar(MainActivity activity, int row) {
        activity.findViewById(R.id.bottom_navigation_view_menu).performClick();
        RecyclerView sidebar = activity.findViewById(R.id.RecyclerView);
        // Measured and laid out by hand at 1080 by 2000, because RecyclerView has no view holders
        // until a layout pass.
        sidebar.measure(0, 0);
        sidebar.layout(0, 0, 1080, 2000);
        sidebar.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system hands the tag to Main (foreground dispatch of the NFC scan). */
    private void readTag(Ntag213StandIn tag) {
        // newIntent hands the intent to the running activity, as foreground dispatch does.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.newTag()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String trimmedDialogMessage() {
        String message = dialogMessage();
        // Passes null through when no dialog is showing.
        return message == null ? null : message.trim();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
