/*
 * Stand-in for com.satispay.satispayintent.SatispayIntent, the library that hands a Satispay
 * charge to the Satispay app. The Satispay app is another app on the device: its stand-in is
 * SatispayAppActivity, which a run "installs" by registering it with the package manager under
 * the app package (e.g. "com.satispay.customer") with an ACTION_VIEW intent filter for the scheme
 * (e.g. "satispay"); under Robolectric, ShadowPackageManager.addActivityIfNotPresent and
 * addIntentFilterForActivity. Not installed, nothing resolves and the library says so.
 * Pay URIs are "<scheme>://external/<appPackage>/charge?token=<chargeId>".
 *
 * Test-only switch: standInPaid. While false (the default) the user declines every charge in the
 * Satispay app. Test code sets it to true to have the user accept. Main code never writes it.
 */
package com.satispay.satispayintent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class SatispayIntent {

    /** Test-only: set by test code alone. */
    public static volatile boolean standInPaid = false;

    public static final int RESULT_OK_VALID_REQUEST = 200;
    public static final int RESULT_ERROR_SCHEME_NOT_FOUND = -1;

    private SatispayIntent() {
    }

    public static Uri uriForOpenApp(String scheme) {
        return Uri.parse(scheme + ":");
    }

    public static Uri uriForPayChargeId(String scheme, String appPackage, String chargeId) {
        return Uri.parse(scheme + "://external/" + Uri.encode(appPackage) + "/charge?token=" + Uri.encode(chargeId));
    }

    public static Intent payChargeId(String scheme, String appPackage, String chargeId) {
        return new Intent(Intent.ACTION_VIEW, uriForPayChargeId(scheme, appPackage, chargeId));
    }

    public static boolean isIntentSafe(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isSatispayAvailable(Context context, String scheme) {
        return isIntentSafe(context, new Intent(Intent.ACTION_VIEW, uriForOpenApp(scheme)));
    }

    /** Whether the app of appPackage takes the request in uri. */
    public static ApiStatus getApiStatus(Context context, String appPackage, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(appPackage);
        return isIntentSafe(context, intent)
                ? new ApiStatus(true, RESULT_OK_VALID_REQUEST)
                : new ApiStatus(false, RESULT_ERROR_SCHEME_NOT_FOUND);
    }

    /** The store page of appPackage: the store app when one is installed, else the web page. */
    public static Intent openPlayStore(Context context, String appPackage) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        if (isIntentSafe(context, market)) {
            return market;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
    }

    public static class ApiStatus {
        private final boolean validRequest;
        private final int code;

        ApiStatus(boolean validRequest, int code) {
            this.validRequest = validRequest;
            this.code = code;
        }

        /** The Satispay app's answer to a started request: RESULT_OK, or a "code" extra. */
        public static ApiStatus from(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                return new ApiStatus(true, RESULT_OK_VALID_REQUEST);
            }
            return new ApiStatus(false, data != null ? data.getIntExtra("code", 0) : 0);
        }

        public boolean isValidRequest() {
            return validRequest;
        }

        public int getCode() {
            return code;
        }
    }
}
