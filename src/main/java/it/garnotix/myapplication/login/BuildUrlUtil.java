/*
 * Builds the resetToken request URL for a given user name.
 */
package it.garnotix.myapplication.login;

import android.content.Context;
import android.net.Uri;

import it.garnotix.myapplication.R;

public class BuildUrlUtil {

    public static String buildResetTokenUrl(String mail,Context context) {

        // The mail is percent-encoded. The flavour resource loses its first character, so that
        // resource must be non-empty.
        String urlString = "https://service.example/uaa/user/resetToken" + "?userName=" +Uri.encode(mail)+"&"+ context.getString(R.string.differentiate_flavour_reset_token).substring(1);
        return urlString;

    }


}
