/*
 * Tests QR handling on the summary screen with codes made by the backend test double: a recharge
 * for the wallet's merchant, a recharge for another merchant, expired and valid promotion codes, a
 * payload that is not a code, and a code that is still in view in a second camera frame.
 * `QrTestSupport.scan` opens the scanner from the summary button and hands it the payload. The
 * confirmation and result dialogs are read and confirmed through PaymentTestSupport, and the
 * outcome is checked on screen, at the backend and in the local database.
 */
package it.garnotix.myapplication.qrcode;

import static it.garnotix.myapplication.qrcode.QrTestSupport.scan;
import static it.garnotix.myapplication.summary.PaymentTestSupport.confirmDialog;
import static it.garnotix.myapplication.summary.PaymentTestSupport.balances;
import static it.garnotix.myapplication.summary.PaymentTestSupport.storedRecharges;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.backend.BackendState;

public class QrCodeActivityTest extends AppTestBase {

    private static SummaryActivity summary(int walletId) {
        // Opens the summary for the wallet passed in the "accountId" extra; its QR button starts
        // the scanner.
        return Robolectric.buildActivity(SummaryActivity.class, new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("accountId", walletId)).setup().get();
    }

    /** A recharge code of the wallet's merchant, confirmed, credits the wallet. */
    @Test
    public void rechargeCodeOfTheWalletsMerchantCreditsTheWallet() throws Exception {
        int walletId = PaymentTestSupport.wallet(169);
        SummaryActivity summary = summary(walletId);
        // A recharge code of merchant 169, the wallet's merchant, for 750.
        QrCodeActivity scanner = scan(summary, R.id.btnQr, BackendState.rechargeQr(169, 750, 60000));
        // The confirmation shows the amount formatted in euro and the id of the wallet to be
        // credited.
        assertEquals(String.format(scanner.getString(R.string.qrCodeConfirm), Util.formatToStringAmount(750, 2, "EUR"), walletId), PaymentTestSupport.dialogMessage());
        confirmDialog();

        assertEquals(summary.getString(R.string.walletRechargeDone), PaymentTestSupport.dialogMessage());
        assertTrue(scanner.isFinishing());
        // The summary shows the new balance of 750 formatted without a currency.
        assertEquals(Util.formatToStringAmount(750, 2, ""), ((TextView) summary.findViewById(R.id.activity_summary_balance)).getText().toString());
        assertEquals("750/750", balances(walletId));
        assertEquals(List.of("11:750"), storedRecharges(walletId));
    }

    /** A code of another merchant, an expired promotion code and a code of no kind are refused. */
    @Test
    public void refusesCodesOfAnotherMerchantExpiredOrUnknown() throws Exception {
        int walletId = PaymentTestSupport.wallet(169);
        SummaryActivity summary = summary(walletId);
        // Merchant 4660 differs from the wallet's merchant 169. The code is still confirmed, and
        // the refusal comes afterwards as a toast.
        scan(summary, R.id.btnQr, BackendState.rechargeQr(4660, 500, 60000));
        // Only reads the confirmation so that it can be confirmed; its text is not checked here.
        PaymentTestSupport.dialogMessage();
        confirmDialog();
        // The toast comes after a round trip, so the test waits for any toast before comparing its
        // text.
        idleUntil("toast", () -> toastText() != null);
        assertEquals(summary.getString(R.string.wrong_merchant), toastText());
        assertEquals("0/0", balances(walletId));
        assertEquals(List.of(), storedRecharges(walletId));

        // A negative last argument makes the promotion code expired. The confirmation still names
        // the promotion, and the expiry is reported only after the user confirms.
        QrCodeActivity scanner = scan(summary, R.id.btnQr, BackendState.policyQr(169, 2, "Happy hour", -60000));
        assertEquals(scanner.getString(R.string.qr_code_policy_mask_confirmation, "Happy hour"), PaymentTestSupport.dialogMessage());
        confirmDialog();
        assertEquals(scanner.getString(R.string.qr_code_policy_mask_expired), PaymentTestSupport.dialogMessage());
        confirmDialog();
        assertTrue(scanner.isFinishing());
        // The wallet's policy at the backend stays at 0.
        assertEquals(0, BackendState.wallet(walletId).policy);

        // Valid JSON with a recharge type and an amount is still not taken as a code, and the
        // unknown-code dialog names the app in upper case.
        scanner = scan(summary, R.id.btnQr, "{\"type\":\"RECHARGE\",\"amount\":500}");
        assertEquals(String.format(scanner.getString(R.string.qrCodeUnknown), scanner.getString(R.string.app_name).toUpperCase()), PaymentTestSupport.dialogMessage());
    }

    /** A promotion code of the wallet's merchant moves the wallet to its policy, at the backend and in the stored packet. */
    @Test
    public void promotionCodeActivatesThePromotion() throws Exception {
        int walletId = PaymentTestSupport.wallet(169);
        QrCodeActivity scanner = scan(summary(walletId), R.id.btnQr, BackendState.policyQr(169, 2, "Happy hour", 60000));
        assertEquals(scanner.getString(R.string.qr_code_policy_mask_confirmation, "Happy hour"), PaymentTestSupport.dialogMessage());
        confirmDialog();
        assertEquals(scanner.getString(R.string.qr_code_policy_mask_success), PaymentTestSupport.dialogMessage());
        // The backend moves the wallet to policy 2, and the locally stored access packet, parsed
        // back, carries the same policy.
        assertEquals(2, BackendState.wallet(walletId).policy);
        String packet = DBManager.getInstance(RuntimeEnvironment.getApplication()).findWalletById(walletId).getAccessPacket63bytes();
        assertEquals(2, new AccessPacketParserBuilder(packet).build().getPolicy());
    }

    /** The code is still in view in the camera's next frame, before the posted camera stop runs: it is handled once. */
    @Test
    public void codeSeenInTwoFramesIsHandledOnce() throws Exception {
        QrCodeActivity scanner = scan(summary(PaymentTestSupport.wallet(169)), R.id.btnQr, BackendState.rechargeQr(169, 750, 60000));
        // The fake surface holder of the camera view keeps the callbacks the scanner registered.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.activity_qr_code_camera_view)).getFakeSurfaceHolder();
        // Lets the first frames reach the detector without running the main looper, so the posted
        // camera stop has not run yet.
        framesDelivered();
        // Re-firing surfaceCreated restarts the camera, so the same code is seen again. The loop
        // runs over a copy in case a callback changes the registered callbacks.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        framesDelivered();
        PaymentTestSupport.dialogMessage();
        // Only one alert dialog is showing, so the second sighting did not start a second
        // handling.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count());
    }

    /** Waits, without running the main looper, until the stand-in camera has handed its frames to the detector. */
    private static void framesDelivered() throws InterruptedException {
        // Polls up to 1000 times at 20 ms, about 20 seconds at most, while a thread named
        // "CameraSource-frames" is alive. The main looper is never run, so nothing the scanner
        // posted can run in between.
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CameraSource-frames")); i++)
            Thread.sleep(20);
    }
}
