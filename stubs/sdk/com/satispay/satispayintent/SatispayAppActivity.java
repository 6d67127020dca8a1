/*
 * Stand-in for the Satispay app (another app on the device, not part of the library): the screen
 * that shows a charge to the user. It plays the user at once and finishes. A pay request without
 * a charge token is refused (RESULT_CANCELED, "code" 400). Otherwise the user accepts the charge
 * when a test has set SatispayIntent.standInPaid, else declines it; the answer is recorded in
 * ANSWERED_CHARGES (charge id -> accepted), which plays Satispay's servers for the backend
 * stand-in, and the request is answered RESULT_OK (the request was valid; whether the charge was
 * paid is learnt from the backend).
 */
package com.satispay.satispayintent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SatispayAppActivity extends Activity {

    /** Satispay's side: each charge id the user answered, and whether it was accepted. */
    public static final Map<String, Boolean> ANSWERED_CHARGES = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String chargeId = uri == null || uri.isOpaque() ? null : uri.getQueryParameter("token");
        if (chargeId == null || chargeId.isEmpty()) {
            setResult(RESULT_CANCELED, new Intent().putExtra("code", 400));
        } else {
            ANSWERED_CHARGES.put(chargeId, SatispayIntent.standInPaid);
            setResult(RESULT_OK);
        }
        finish();
    }
}
