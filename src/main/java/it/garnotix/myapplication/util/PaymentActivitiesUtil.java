package it.garnotix.myapplication.util;

import android.util.Log;
import android.widget.ArrayAdapter;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.self_db.DBManager;

import org.json.JSONArray;

/**
 * Static helpers shared by payment activities. Every error dialog here closes the activity when OK
 * is tapped.
 */
public class PaymentActivitiesUtil {

    // *** COSTANTI *** //

    private static final String LOG_TAG = "PaymentActivitiesUtil";

    // questo metodo qui riceve l'oggetto RechargeSizesResponseDTO
    public static void rechargeSizesTasksSucceeded(ActivityWithDialogs activityWithDialogs,
                                                   String TAG,
                                                   RechargeSizesResponseDTO response) {

        // ESTRATTI I DATI DAL VALUEOBJECT
        int errorCode = response.getError();

        // Amounts go into the spinner after a "- - -" entry, so amount k sits at position k+1,
        // e.g. [5, 10] gives "- - -", "5", "10".
        int[] data = response.getRecharges();

        String status = response.getStatus();

        // status must be non-null, or equals throws NullPointerException. Only error 0 with "OK"
        // and error 105 with "KO" are handled; any other pair does nothing.
        if (errorCode == 0 && status.equals("OK")) {

            // il server ritorna degli interi che descrivono gli importi che l'utente puo' caricare
            Log.d(TAG, "RechargeSizesTask ritorna status OK");

            // trasformo l'array di interi in un array di stringhe, preceduto dalla stringa "- - -"
            String[] spinnerTextsArray = Util.concatenate(new String[]{"- - -"}, toStringArray(data));

            // creo l'arrayadapter per lo spinner
            ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<>(
                    activityWithDialogs, android.R.layout.simple_spinner_item, spinnerTextsArray
            );

            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        } else if (errorCode == 105 &&
                status.equals("KO")) {

            // errore 105: il merchant non ha abilitato il tipo di pagamento col quale si sta tentando di ricaricare il conto
            Log.d(TAG, "RechargeSizesTask ritorna status KO ed error 105");

            // mostriamo una dialog che chiude la activity quando si preme ok
            activityWithDialogs.showAlertDialog(activityWithDialogs.getString(R.string.merchantNotEnabled),
                    activityWithDialogs.getString(android.R.string.ok),
                    (dialog, which) -> activityWithDialogs.finish()
            );

        }

    }

    // metodo legato allo status code ricevuto dai tasks
    public static void preliminaryTaskStatusCode(ActivityWithDialogs activityWithDialogs,
                                                 DBManager dbManager,
                                                 int taskStatusCode) {

        // gestisco i casi particolari 400,401,500
        if (taskStatusCode == 400 || taskStatusCode == 401) {

            // 400 and 401 take the same path.
            Util.showAlertFor401DeleteTokenAndExit(activityWithDialogs, dbManager);

        } else if (taskStatusCode == 500) {
            activityWithDialogs.showAlertDialog(activityWithDialogs.getString(R.string.internalServerError),
                    activityWithDialogs.getString(android.R.string.ok),
                    (dialog, which) -> activityWithDialogs.finish()
            );
        } else {

            // Reached by every code other than 400, 401 and 500, including 2xx.
            Log.e(LOG_TAG,"Errore: Task eseguito con http status code IMPREVISTO" + taskStatusCode);

            // http status code imprevisto
            activityWithDialogs.showAlertDialog(activityWithDialogs.getString(R.string.unexpected_error),
                    activityWithDialogs.getString(android.R.string.ok),
                    (dialog, which) -> activityWithDialogs.finish()
            );

        }

    }

    // estrae int[] in String[], in particolare per mettere gli interi che denotano i costi in uno spinner
    private static String[] toStringArray(int[] array) {
        // An empty input gives an empty array; a null input throws NullPointerException.
        String[] results = new String[array.length];

        for (int i = 0; i < array.length; i++)
            results[i] = String.valueOf(array[i]);

        return results;
    }

    public static int[] JSonArray2IntArray(JSONArray jsonArray) {

        int[] intArray = new int[jsonArray.length()];

        for (int j = 0; j < intArray.length; j++) {

            // optInt gives 0 for a missing or non-numeric element instead of throwing, so ["5",
            // "x"] becomes [5, 0].
            intArray[j] = jsonArray.optInt(j);

        }

        return intArray;

    }

}
