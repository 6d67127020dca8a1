package it.garnotix.myapplication.forgotten_password;

import android.content.Context;
import android.net.Uri;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Constants;

public class RecoveryPasswordUtil {

    /**
     * Same shape as BuildUrlUtil.buildResetTokenUrl: the user name, URL-encoded, then the flavour
     * parameter without the resource's leading separator.
     */
    public static String buildRecoveryPasswordUrl(String userName, Context context) {
        return Constants.SELFBLUE_PASSWORD_RECOVERY + "?userName=" + Uri.encode(userName) + "&"
                + context.getString(R.string.differentiate_flavour_reset_token).substring(1);
    }
}
