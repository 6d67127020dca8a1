/*
 * Builds the sign-up address from the registration base URL plus a per-flavour string resource,
 * appended as it is.
 */
package it.garnotix.myapplication.registration;

import android.content.Context;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Constants;

public class RegistrationUtil {

    /**
     * The flavour resource brings its own leading "?".
     */
    public static String buildRegistrationUrl(Context context) {
        // No separator is added here. The flavour resource's own "?" starts the query.
        return Constants.SELFBLUE_REGISTER_URL + context.getString(R.string.differentiate_flavour_user_info);
    }
}
