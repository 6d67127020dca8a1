/*
 * Builds the OAuth authorize URL and manages a per-device identifier kept in SharedPreferences
 * under PREF_MOBILE_ID. initUniqueMobileId creates the identifier only when it is missing, empty
 * or lacks a dash. It picks a source by API level and falls back to an MD5 hash of model, brand,
 * device and manufacturer when the platform identifiers fail. Every stored value passes through
 * transformToDashedUUID, so it contains a dash and is kept on later calls. The synchronized static
 * methods share the class lock, so concurrent initUniqueMobileId calls run one at a time.
 */
package it.garnotix.myapplication.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.util.Strings;

import it.garnotix.ble.core.util.Converters;
import it.garnotix.myapplication.R;

import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

class LoginUtil {

    private static final String LOG_TAG = "LoginUtil";

    static String buildOauthUrl(final Context context) {

        String urlString =
                String.format(LoginConstants.OAUTH_URL,
                        LoginConstants.OAUTH_CLIENT_ID,
                        getCallbackUri(context),
                        LoginConstants.OAUTH_SCOPE);

        // The flavour resource is appended raw after the formatted query, with no separator added.
        urlString+= context.getString(R.string.oauth_flavour);

        return urlString;

    }

    static String getCallbackUri(Context context) {
        // Also used as the redirect_uri value, inserted as-is without URL encoding.
        return context.getString(R.string.callback_uri);
    }

    static synchronized boolean wizardNeedsToBeShown(SharedPreferences sharedPreferences) {

        // True only when neither key exists; a stored mobile id alone counts as the wizard already
        // having been seen.
        return !(sharedPreferences.contains("PREF_MOBILE_ID") || sharedPreferences.contains("WIZARD_WAS_SHOWN"));

    }

    static synchronized void initUniqueMobileId(Context context, SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {

        // An existing id that contains a dash is kept untouched.
        if (uniqueMobileIdNeedsToBeCreated(sharedPreferences)) {

            // Q and later read the MediaDrm device id; O to P try IMEI and then the serial; older
            // versions try getDeviceId and then Build.SERIAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                initUniqueMobileIdQ(editor);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                initUniqueMobileIdOreo(context, editor);
            else
                initUniqueMobileIdPreOreo(context, editor);

        }

    }

    private static synchronized void initUniqueMobileIdQ(SharedPreferences.Editor editor) {

        String prefMobileId = null;
        // Scheme UUID passed to MediaDrm; any failure in constructing it or reading the property
        // is caught below and leads to the hash fallback.
        final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

        try {
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            try {
                prefMobileId = Converters.bytesToHex(wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));
            } finally {
                // Released in finally, so the DRM object is freed even when reading the property
                // throws.
                wvDrm.release();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore nella generazione dell'UUID mediante MediaDrm: " + e.getMessage());
        }

        if (!Strings.isEmptyOrWhitespace(prefMobileId)) {
            editor.putString("PREF_MOBILE_ID", transformToDashedUUID(prefMobileId));
            editor.apply();
        } else {

            String hardwareInformationString = Build.MODEL + Build.BRAND + Build.DEVICE + Build.MANUFACTURER;
            // MD5 gives 16 bytes, encoded as 32 lowercase hex characters, which
            // transformToDashedUUID splits into 8 and 24.
            String uuid = new String(Hex.encodeHex(DigestUtils.md5(hardwareInformationString)));
            editor.putString("PREF_MOBILE_ID", transformToDashedUUID(uuid));
            editor.apply();

        }

    }

    @Deprecated
    private static synchronized void initUniqueMobileIdOreo(Context context, SharedPreferences.Editor editor) {

        String prefMobileId = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        //IMEI o meid privilegiato che richiede READ_PRIVILEGED_PHONE_STATE
        try {
            // getImei needs a privileged permission. A SecurityException, or a
            // NullPointerException from a null TelephonyManager, is logged and the next source is
            // tried.
            prefMobileId = tm.getImei();
        } catch (IllegalArgumentException | SecurityException | NullPointerException e) {
            Log.e(LOG_TAG, "Errore in initUniqueMobileId: " + e.getMessage());
        }

        // Each source that yields a non-blank value is stored and ends the method, so later
        // sources are tried only when earlier ones fail.
        if (!Strings.isEmptyOrWhitespace(prefMobileId)) {
            editor.putString("PREF_MOBILE_ID", transformToDashedUUID(prefMobileId));
            editor.apply();
            return;
        }


        //Serial number della scheda madre che richiede READ_PRIVILEGED_PHONE_STATE
        try {
            prefMobileId = Build.getSerial(); //invece di Build.SERIAL
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Errore in initUniqueMobileId: " + e.getMessage());
        }

        if (!Strings.isEmptyOrWhitespace(prefMobileId)) {
            editor.putString("PREF_MOBILE_ID", transformToDashedUUID(prefMobileId));
            editor.apply();
            return;
        }

        //Identifier con md5 su modello, marca, device e produttore
        String hardwareInformationString = Build.MODEL + Build.BRAND + Build.DEVICE + Build.MANUFACTURER;
        String uuid = new String(Hex.encodeHex(DigestUtils.md5(hardwareInformationString)));
        editor.putString("PREF_MOBILE_ID", transformToDashedUUID(uuid));
        editor.apply();

    }

    @Deprecated
    private static synchronized void initUniqueMobileIdPreOreo(Context context, SharedPreferences.Editor editor) {

        String prefMobileId = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        //IMEI SE READ_PHONE_STATE
        try {
            prefMobileId = tm.getDeviceId();
        } catch (IllegalArgumentException | SecurityException | NullPointerException e) {
            Log.e(LOG_TAG, "Errore in initUniqueMobileId: " + e.getMessage());
        }

        if (!Strings.isEmptyOrWhitespace(prefMobileId)) {
            editor.putString("PREF_MOBILE_ID", transformToDashedUUID(prefMobileId));
            editor.apply();
            return;
        }


        //Serial number della scheda madre
        try {
            prefMobileId = Build.SERIAL;
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Errore in initUniqueMobileId: " + e.getMessage());
        }

        // Only emptiness is checked here, so a whitespace-only serial would still be stored.
        if (!TextUtils.isEmpty(prefMobileId)) {
            editor.putString("PREF_MOBILE_ID", transformToDashedUUID(prefMobileId));
            editor.apply();
            return;
        }

        //Identifier con md5 su modello, marca, device e produttore
        String hardwareInformationString = Build.MODEL + Build.BRAND + Build.DEVICE + Build.MANUFACTURER;
        String uuid = new String(Hex.encodeHex(DigestUtils.md5(hardwareInformationString)));
        editor.putString("PREF_MOBILE_ID", transformToDashedUUID(uuid));
        editor.apply();

    }

    /**
     * Examples: "0123456789abcdef" becomes "01234567-89abcdef", "abc" becomes "abc-", and any
     * value that already holds a dash is returned unchanged. Callers pass a non-empty value.
     */
    private static String transformToDashedUUID(String identifier) {

        if (identifier.contains("-"))
            return identifier;
        else if (identifier.length() <= 8)
            return identifier + "-";
        else {
            return identifier.substring(0, 8) + "-" + identifier.substring(8);
        }

    }

    /**
     * Returns true for a missing or empty id and for any stored id without a dash, so
     * initUniqueMobileId overwrites such ids.
     */
    private static boolean uniqueMobileIdNeedsToBeCreated(SharedPreferences sharedPreferences) {

        String prefMobileId = sharedPreferences.getString("PREF_MOBILE_ID", null);

        if (TextUtils.isEmpty(prefMobileId))
            return true;
        else
            //Gli id senza trattino vanno rigenerati
            return !prefMobileId.contains("-");

    }

}
