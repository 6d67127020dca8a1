package it.garnotix.myapplication.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import it.garnotix.myapplication.R;

/**
 * Dialogs for an NFC-guarded machine when the phone's NFC cannot read its tag.
 */
public class NfcUI {

    private static final String LOG_TAG = "NfcUI";

    private NfcUI() {
    }

    /**
     * NFC is off: OK opens the NFC settings.
     */
    public static void requestNfcEnabling(Activity activity) {
        showDialog(activity, activity.getString(R.string.nfc_enable_request), (dialog, which) -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, "Impostazioni NFC non disponibili: " + e.getMessage());
            }
        });
    }

    /**
     * The phone has no NFC: the machine cannot be used, OK runs onClickListener.
     */
    public static void notifyNfcIsNotPresent(Activity activity, DialogInterface.OnClickListener onClickListener) {
        showDialog(activity, activity.getString(R.string.nfc_not_present), onClickListener);
    }

    private static void showDialog(Activity activity, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(activity.getString(R.string.app_name));
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), onClickListener);
        alertDialog.show();
    }
}
