/*
 * Helpers for the wallet tests. scan turns a string into a 300 by 300 QR code and saves it as a
 * temporary PNG, whose path goes into the CameraSource picture property. It then grants camera
 * access, taps the caller's button and builds QrCodeActivity from the intent that the tap started,
 * firing its surface callbacks so the camera begins. credit has BackendState issue a recharge QR
 * code and redeems its uuid over PaymentTestSupport.http together with the id from mobileUid. It
 * then writes the two device packets and the balance from the answer into DBManager.
 */
package it.garnotix.myapplication.qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.self_db.DBManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.backend.BackendState;

/**
 * Shared by the wallet-screen tests: a QR code put before the stand-in camera, credit a merchant
 * gave by QR code, the phone's id.
 */
public final class QrTestSupport {

    /**
     * Static helpers only, so nothing can create an instance.
     */
    private QrTestSupport() {
    }

    /** The caller's QR button opens the scanner, whose camera sees the code; returns the scanner. */
    public static QrCodeActivity scan(Activity caller, int qrButton, String code) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // Each pixel takes the matrix cell at the same coordinates: a set cell becomes black (0)
        // and a clear one white (0xFFFFFF), so the image is exactly the 300 by 300 code.
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        File png = File.createTempFile("camera", ".png");
        // The PNG is removed when the JVM exits, so repeated scans leave no files behind.
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        // The property is set before the button is tapped, so the path is already in place when
        // the scanner's camera starts.
        System.setProperty(CameraSource.PICTURE_PROPERTY, png.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Permission and camera feature are both set before the tap, so the scanner starts with a
        // camera it may use.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        caller.findViewById(qrButton).performClick();
        // The tap only records the intent; the scanner is built by hand from that same intent so
        // it gets the caller's extras.
        Intent started = shadowOf(caller).getNextStartedActivity();
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class, started).setup().get();
        SurfaceView camera = scanner.findViewById(R.id.activity_qr_code_camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        // The loop runs over a copy of the callback list, so a callback that registers or removes
        // callbacks inside surfaceCreated cannot disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        return scanner;
    }

    /** The wallet's merchant gives it credit by a QR code redeemed at the backend; the phone stores the answer. */
    public static void credit(int walletId, int amount) throws Exception {
        String code = BackendState.rechargeQr(BackendState.wallet(walletId).merchantId, amount, 60000);
        // The QR text is JSON, and only its uuid field goes into the redeem request.
        String uuid = JsonParser.parseString(code).getAsJsonObject().get("uuid").getAsString();
        // mobileUid is concatenated into the body, so a missing id is sent as the text null.
        JsonObject r = JsonParser.parseString(PaymentTestSupport.http("POST", "https://api.payments.example/wallet/v3/accounts/" + walletId
                + "/qrCode", "{\"uuid\":\"" + uuid + "\",\"mobileUid\":\"" + mobileUid() + "\"}")).getAsJsonObject();
        // Both packets and the integer balance come from the backend's answer; the last argument
        // is always 0 here.
        DBManager.getInstance(RuntimeEnvironment.getApplication()).refreshWallet(walletId, r.get("devicePacketV1").getAsString(),
                r.get("devicePacketV2").getAsString(), r.getAsJsonObject("walletInfo").get("balance").getAsInt(), 0);
    }

    /** The phone's id, as the app stored it. */
    public static String mobileUid() {
        // Returns null when the app has never written PREF_MOBILE_ID.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("PREF_MOBILE_ID", null);
    }
}
