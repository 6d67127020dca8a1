package it.garnotix.myapplication.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.garnotix.myapplication.R;

/**
 * The app's toasts, all drawn with the custom_toast layout; coloured ones tint its container.
 */
public class ToastManager {

    private static final String LOG_TAG = "ToastManager";

    private Toast lastToast;

    public static void showCustomToast(int resId, Context context) {
        showCustomToast(context.getString(resId), context);
    }

    public static void showCustomToast(String message, Context context) {
        makeToast(message, context).show();
    }

    public static void showCustomToastForUnexpectedException(String logTag, Context context) {
        Log.e(LOG_TAG, "Unexpected exception in " + logTag);
        showCustomToast(R.string.unexpected_error, context);
    }

    public static void showCenteredCustomToast(int resId, Context context) {
        showCenteredCustomToast(context.getString(resId), context);
    }

    public static void showCenteredCustomToast(String message, Context context) {
        Toast toast = makeToast(message, context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showColouredToast(int color, String message, Context context, boolean centered) {
        Toast toast = makeToast(message, context);
        toast.getView().findViewById(R.id.custom_toast_container).setBackgroundTintList(ColorStateList.valueOf(color));
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /**
     * Hides the toast this manager showed last before showing the new one, so they do not pile up.
     */
    public void showNonOverlappingCustomToast(int resId, Context context) {
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = makeToast(context.getString(resId), context);
        lastToast.show();
    }

    private static Toast makeToast(String message, Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        ((TextView) layout.findViewById(R.id.custom_toast_text)).setText(message);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        return toast;
    }
}
