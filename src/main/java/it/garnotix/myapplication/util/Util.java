/*
 * Shared static helpers for the app: building names and link text from resources, formatting money
 * amounts and currency symbols, and keeping per-wallet expiry times in the "myPreferences" store.
 * They also register and unregister receivers without letting exceptions escape, wipe local user
 * data and send the user back to LoginActivity, and build Gson objects that describe the device
 * and the app. Several helpers share the "myPreferences" file, where keys such as access_token,
 * PREF_MOBILE_ID and the SOCIAL_DRINKS_EXPIRATION_TIME_ keys are written by one helper and read or
 * cleared by another. The reset helpers depend on DBManager and on call order, because wallet ids
 * are read from the database before the wallets are deleted.
 */
package it.garnotix.myapplication.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.NoConnectionError;
import com.google.gson.JsonObject;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.io.File;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
    private static final String LOG_TAG = "Util";

    /**
     * Besides returning a name, every call stores the raw app_name string under "app_name" in
     * "myPreferences". It then strips all whitespace and appends STAGE when the app_stage flag is
     * true, so "My App" yields "MyApp", or "MyAppSTAGE" on a stage build.
     */
    public static String createSafeAppNameWithProductFlavor(Context context){
        String appName = context.getString(R.string.app_name);
        SharedPreferences settings = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_name",appName);
        editor.apply();
        appName = appName.replaceAll("\\s+","");

        // nei build di stage si aggiunge il suffisso STAGE
        if(context.getResources().getBoolean(R.bool.app_stage))
            appName += "STAGE";
        return appName;
    }

    public static String getBackupFileName(Context context){
        return context.getString(R.string.backup_file_name);
    }

    /**
     * Built on createSafeAppNameWithProductFlavor, so it also writes the app_name preference;
     * "MyApp" gives "MyAppLog.txt".
     */
    public static String createLogFileName(Context context){
        return createSafeAppNameWithProductFlavor(context)+"Log.txt";
    }

    /**
     * Fixed at 150, the same number that createAppDetailsObjectNode sends as appVersion. The two
     * literals are separate, so changing one leaves the other as it was.
     */
    public static String getVersionCode(){
        final int VERSION_CODE = 150;
        return String.valueOf(VERSION_CODE);
    }

    public static String getAppName(Context context){
        return context.getString(R.string.app_name);
    }

    /**
     * Returns an HTML anchor whose href is the fixed server base plus the endpoint_user_agreement
     * path and whose text is the user_agreement string, ready to be rendered through fromHtml.
     */
    public static String createUserAgreementClickableText(Context context){
        final String END_POINT_SERVER = "https://vending.example"+context.getString(R.string.endpoint_user_agreement);
        return "<a href=\""+END_POINT_SERVER+"\">"+context.getString(R.string.user_agreement)+"</a>";
    }

    /**
     * Same anchor form as createUserAgreementClickableText, built from the privacy-policy endpoint
     * and label.
     */
    public static String createPrivacyPolicyClickableText(Context context){
        final String END_POINT_SERVER = "https://vending.example"+context.getString(R.string.endpoint_privacy_policy);
        return "<a href=\""+END_POINT_SERVER+"\">"+context.getString(R.string.privacy_policy)+"</a>";
    }

    /**
     * Turns an integer amount in minor units into a localized currency string. The amount is
     * multiplied by discount, divided by 10^fractionDigits and printed with exactly fractionDigits
     * decimals. For example, amount 1250, fractionDigits 2 and discount 1 give 12.5, printed as
     * 12.50 with the symbol and separators the default locale places.
     */
    public static String formatToStringAmount(int amount, int fractionDigits, String currency, int discount){

        // Only the first three characters count as the code, so "RUBXX" is looked up as "RUB".
        if(currency != null && currency.length() > 3){
            currency = currency.substring(0,3);
        }

        // Codes in this map get a fixed symbol. Any other code goes to java.util.Currency, and
        // when that throws for an unknown code, the code text itself becomes the symbol.
        // formatToCurrencySymbol repeats this table, so the two must be edited together.
        Map<String, String> currencySymbolMap = new HashMap<>();
        currencySymbolMap.put("LAV","\u2615");
        currencySymbolMap.put("RUB","\u20bd");
        currencySymbolMap.put("UAH", "\u20b4");
        currencySymbolMap.put("RON", "L");
        currencySymbolMap.put("CHF", "CHF");
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        DecimalFormat df = (DecimalFormat)numberFormat;
        DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();

        // setta il currency symbol
        if (currencySymbolMap.containsKey(currency)) {
            decimalFormatSymbols.setCurrencySymbol(currencySymbolMap.get(currency));
        } else {
            try {
                decimalFormatSymbols.setCurrencySymbol(Currency.getInstance(currency).getSymbol());
            } catch (Exception e) {
                decimalFormatSymbols.setCurrencySymbol(currency);
            }
        }
        // getDecimalFormatSymbols hands back a copy, so the changed symbols must be set back on
        // the format or the new symbol would not appear.
        df.setDecimalFormatSymbols(decimalFormatSymbols);
        // Setting the minimum and maximum to the same value fixes the decimal count: 0 prints
        // whole units, and 3 turns 1250 into 1.250.
        numberFormat.setMaximumFractionDigits(fractionDigits);
        numberFormat.setMinimumFractionDigits(fractionDigits);
        return numberFormat.format((amount*discount)/Math.pow(10,fractionDigits));
    }

    //ritorna solo il currency symbol partendo dalla stringa
    public static String formatToCurrencySymbol(String currency){
        // Applies the same truncation and symbol lookup as formatToStringAmount but returns only
        // the resolved symbol. "CHF" returns "CHF", and a three-letter text that Currency does not
        // know comes back as itself.
        if(currency != null && currency.length() > 3){
            currency = currency.substring(0,3);
        }
        Map<String, String> currencySymbolMap = new HashMap<>();
        currencySymbolMap.put("LAV","\u2615");
        currencySymbolMap.put("RUB","\u20bd");
        currencySymbolMap.put("UAH", "\u20b4");
        currencySymbolMap.put("RON", "L");
        currencySymbolMap.put("CHF", "CHF");
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        DecimalFormat df = (DecimalFormat)numberFormat;
        DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
        if (currencySymbolMap.containsKey(currency)) {
            decimalFormatSymbols.setCurrencySymbol(currencySymbolMap.get(currency));
        } else {
            try {
                decimalFormatSymbols.setCurrencySymbol(Currency.getInstance(currency).getSymbol());
            } catch (Exception e) {
                decimalFormatSymbols.setCurrencySymbol(currency);
            }
        }
        return decimalFormatSymbols.getCurrencySymbol();
    }

    /**
     * Shortcut with a discount of 1, so the amount is scaled unchanged.
     */
    public static String formatToStringAmount(int amount, int fractionDigits, String currency){
        return formatToStringAmount(amount,fractionDigits,currency,1);
    }

    /**
     * Takes the currency symbol to be the run of non-digit characters at the end of the string, or
     * failing that at the start, and scales it to 70% size. "12,50 €" shrinks " €" including the
     * space, and "€12.50" shrinks "€". A string that begins and ends with a digit is logged and
     * returned without a span.
     */
    private static SpannableString shrinkCurrencySymbol(String string){
        String regularExpression = "\\D+$";// regex to find non numeric characters at the end of string
        Pattern p = Pattern.compile(regularExpression);
        Matcher m = p.matcher(string);
        // find(0) resets the matcher before searching, so the second find(0) below re-checks
        // whichever pattern is now current rather than continuing from an earlier match.
        if(!m.find(0)){
            regularExpression = "^\\D+";
            p = Pattern.compile(regularExpression);
            m = p.matcher(string);
        }
        if(!m.find(0)) {
            Log.e(LOG_TAG, "Errore in shrinkCurrencySymbol: simbolo valuta non trovato");
            return new SpannableString(string);
        }
        String match = m.group();
        int start = string.indexOf(match);
        int end = start + match.length();
        SpannableString spannableString = new SpannableString(string);
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the symbol from taking
        // the smaller size.
        spannableString.setSpan(new RelativeSizeSpan(0.7f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static void shrinkCurrencySymbolAndSetInTextView(TextView textView, String string){
        // SPANNABLE buffer type keeps the size span attached to the text in the TextView.
        textView.setText(shrinkCurrencySymbol(string) , TextView.BufferType.SPANNABLE);
    }

    /**
     * Formats epoch milliseconds as day/month/year and 24-hour time in the default time zone. A
     * new formatter is made per call, so calls on different threads never share one.
     */
    public static String convertToReadableTime(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static Spanned fromHtml(String html){
        Spanned result;
        // From API 24 the two-argument form with FROM_HTML_MODE_LEGACY is used; older systems
        // offer only the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Easily concatenate two arrays of the same type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concatenate(T[] A, T[] B) {
        // The result takes A's runtime component type, so if B holds elements that cannot be
        // stored there, the second arraycopy throws ArrayStoreException. A null array throws
        // NullPointerException here.
        int aLen = A.length;
        int bLen = B.length;

        @SuppressWarnings("unchecked")
        T[] C = (T[]) Array.newInstance(Objects.requireNonNull(A.getClass().getComponentType()), aLen+bLen);
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);

        return C;
    }

    /**
     * Byte-array counterpart: copies A and then B into a new array of combined length, with j
     * running across both, and an empty input simply adds nothing.
     */
    public static byte[] concatenate(byte[] A, byte[] B) {
        int aLen = A.length;
        int bLen = B.length;

        byte[] C = new byte[aLen+bLen];

        int j = 0;
        for(int i = 0; i < aLen; i++)
            C[j++]=A[i];

        for(int i = 0; i < bLen; i++)
            C[j++]=B[i];


        return C;
    }

    /**
     * Keys are SOCIAL_DRINKS_EXPIRATION_TIME_ followed by the wallet id, so id 7 gives
     * SOCIAL_DRINKS_EXPIRATION_TIME_7. A null time is stored as 0, which socialDrinksExpired reads
     * as no expiry. The method calls apply itself, so everything already queued on the editor is
     * committed too.
     */
    public static void storeSocialDrinksExpirationTime(SharedPreferences.Editor editor, int id, Long expirationTime){
        if(expirationTime == null)
            editor.putLong(String.format("SOCIAL_DRINKS_EXPIRATION_TIME_%s",id),0L);
        else
            editor.putLong(String.format("SOCIAL_DRINKS_EXPIRATION_TIME_%s",id),expirationTime);
        editor.apply();
    }

    /**
     * Returns 0 both when nothing was stored and when null was stored.
     */
    public static long getFreeDrinksExpirationTimeMilliseconds(SharedPreferences sharedPreferences,int id){
        return sharedPreferences.getLong( String.format("SOCIAL_DRINKS_EXPIRATION_TIME_%s",id),0);
    }

    /**
     * Current wall-clock time in epoch milliseconds.
     */
    private static long getCurrentTimeMilliseconds(){
        return Calendar.getInstance().getTime().getTime();
    }

    /**
     * Expired only when a time is set and already past: a stored 0 gives false, and a time one
     * second before now gives true.
     */
    public static boolean socialDrinksExpired(SharedPreferences sharedPreferences, int id){
        long expirationTime = getFreeDrinksExpirationTimeMilliseconds(sharedPreferences, id);
        return expirationTime != 0 && (expirationTime < getCurrentTimeMilliseconds());
    }

    /** Register the receiver, logging any exception that might occur
     * */
    public static void safelyRegisterBroadcastReceiver(ContextWrapper contextWrapper, BroadcastReceiver receiver, IntentFilter intentFilter){
        // Exceptions are only logged, so the caller gets no sign that registration failed.
        try {
            contextWrapper.registerReceiver(receiver,intentFilter);
        } catch (Exception e){
            Log.e(LOG_TAG,"safelyRegisterBroadcastReceiver Exception:\n" + e.getMessage());
        }
    }

    /** Register the receiver with the given flags, logging any exception that might occur
     * */
    public static void safelyRegisterBroadcastReceiverOverTiramisu(ContextWrapper contextWrapper, BroadcastReceiver receiver, IntentFilter intentFilter, int flags){
        // Flags go to the three-argument registerReceiver; a failure is logged the same way as in
        // the flagless version.
        try {
            contextWrapper.registerReceiver(receiver, intentFilter, flags);
        } catch (Exception e){
            Log.e(LOG_TAG,"safelyRegisterBroadcastReceiver Exception:\n" + e.getMessage());
        }
    }

    /** Unregister the receiver
     * */
    public static void safelyUnregisterBroadcastReceiver(ContextWrapper contextWrapper, BroadcastReceiver receiver){
        // A null receiver is skipped. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is logged and swallowed here.
        if (receiver == null)
            return;
        try{
            contextWrapper.unregisterReceiver(receiver);
        }catch (Exception e){
            Log.e(LOG_TAG,"unregister Exception:\n" + e.getMessage());
        }
    }

    public static void safelyUnregisterBroadcastReceiverOverTiramisu(ContextWrapper contextWrapper, BroadcastReceiver receiver, int flags){
        // Same null check and logged failure as safelyUnregisterBroadcastReceiver.
        if (receiver == null)
            return;
        try {
            contextWrapper.unregisterReceiver(receiver);
        }catch (Exception e){
            Log.e(LOG_TAG,"unregister Exception:\n" + e.getMessage());
        }
    }

    //riconfigura i valori delle shared preferences in modo che partano pulite, senza salvataggi precedenti
    public static void resetApplicationData(Context context, DBManager dbManager){
        // Preferences are reset before wallets are deleted because resetSharedPreferences reads
        // wallet ids from the database to clear each wallet's expiry key. In the other order the
        // list would be empty, and those keys would keep their values.
        resetSharedPreferences(context, dbManager);

        dbManager.deleteAllWallets();
        dbManager.deleteAllTempTransactions();
        dbManager.deleteAllNotifications();

        dbManager.deleteAllTransactions();
        dbManager.deleteAllGenericMessages();
    }

    /**
     * Narrower than resetApplicationData: it drops only the access token and the stored wallets,
     * leaving profile data, the other preferences and the other tables in place.
     */
    public static void resetApplicationDataFor400(Context context, DBManager dbManager){
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("access_token");
        edit.apply();
        dbManager.deleteAllWallets();
    }

    private static void resetSharedPreferences(Context context, DBManager dbManager){
        // Queues the removal of profile, token, notice-date, payment-service and NFC keys on one
        // editor, then applies it.
        Log.d(LOG_TAG, "resetSharedPreferences");
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        //elementi informazioni personali
        edit.remove("lastName");
        edit.remove("firstName");
        edit.remove("user_gender");
        edit.remove("email");
        edit.remove("userName");
        edit.remove("id");
        //elementi photo profilo
        edit.remove("userPhoto");
        edit.remove("userPhotoUpdated");
        edit.remove("access_token");

        //elementi riguardo aggiornamenti app e avvisi policy
        edit.remove("LAST_NOTIFY_APP_UPDATE");
        edit.remove("LAST_NOTIFY_POLICY_CHANGES_DATE");
        edit.remove("REMIND_LATER_DATE");

        // elementi riguardanti i pagamenti e i servizi utilizzati
        edit.remove("STRIPE_SERVICE_USED");
        edit.remove("SATISPAY_SERVICE_USED");

        // vari da cancellare
        for(Wallet wallet : dbManager.getAllWallets())
            storeSocialDrinksExpirationTime(edit,wallet.getId(),null);
        edit.remove("NFC_CREDENTIALS");
        edit.apply();
    }

    public static void showAlertFor401DeleteTokenAndExit(ActivityWithDialogs activityWithDialogs, DBManager dbManager){
        // The data is touched only after OK is pressed. Then the token and wallets are removed,
        // LoginActivity is opened, and finishAffinity closes this activity and those below it in
        // the task with the same affinity.
        activityWithDialogs.showAlertDialog(activityWithDialogs.getString(R.string.mustLogin), activityWithDialogs.getString(android.R.string.ok), (dialogInterface, i) -> {
            dialogInterface.dismiss();

            resetApplicationDataFor400(activityWithDialogs, dbManager);
            // The application context only names the target class. The intent is started from the
            // activity, so it opens in the current task.
            Context ctx = activityWithDialogs.getApplicationContext();
            activityWithDialogs.startActivity(new Intent(ctx, LoginActivity.class));
            activityWithDialogs.finishAffinity();
        });
    }

    public static void showAlertFor409DeleteDataAndExit(ActivityWithDialogs activityWithDialogs, DBManager dbManager){
        // logged_in_elsewhere is a format string whose placeholder receives app_name.
        String message = String.format(activityWithDialogs.getString(R.string.logged_in_elsewhere),activityWithDialogs.getString(R.string.app_name));
        showAlertDeleteDataAndExit(activityWithDialogs, dbManager, message);
    }

    public static void showAlertDeleteDataAndExit(ActivityWithDialogs activityWithDialogs, DBManager dbManager, String message){

        // The data is wiped only when OK is pressed, after the dialog is dismissed.
        activityWithDialogs.showAlertDialog(message, activityWithDialogs.getString(android.R.string.ok), (dialogInterface, i) -> {
            dialogInterface.dismiss();

            deleteDataAndExit(activityWithDialogs, dbManager);
        });
    }

    /**
     * Full wipe through resetApplicationData, followed by the same LoginActivity start and
     * finishAffinity as the 401 path.
     */
    public static void deleteDataAndExit(ActivityWithDialogs activityWithDialogs, DBManager dbManager){
        resetApplicationData(activityWithDialogs, dbManager);
        Context ctx = activityWithDialogs.getApplicationContext();
        activityWithDialogs.startActivity(new Intent(ctx, LoginActivity.class));
        activityWithDialogs.finishAffinity();
    }

    public static void asyncTaskExecutedWithException(ActivityWithDialogs activityWithDialogs, Exception e, DialogInterface.OnClickListener defOnclick){
        // A Volley NoConnectionError shows the server-connection message; any other exception
        // shows the generic unexpected-error text.
        String error_msg = e instanceof NoConnectionError ? activityWithDialogs.getString(R.string.utils_error_connection_server) : activityWithDialogs.getString(R.string.unexpected_error);
        activityWithDialogs.showAlertDialog(error_msg, activityWithDialogs.getString(android.R.string.ok), defOnclick);
    }

    public static Locale getLocale(AppCompatActivity appCompatActivity){
        // From API 24 the first entry of the configuration's locale list is used; older systems
        // expose only the single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? appCompatActivity.getResources().getConfiguration().getLocales().get(0) : appCompatActivity.getResources().getConfiguration().locale;
    }

    /**
     * Values come from android.os.Build, the os.version system property and the current epoch
     * milliseconds. mobileUid is whatever PREF_MOBILE_ID holds, and it is null if nothing was
     * stored.
     */
    public static JsonObject createMobileDetailsObjectNode(SharedPreferences sharedPreferences){
        JsonObject mobileDetailsObj = new JsonObject();
        mobileDetailsObj.addProperty("mobileUid", getStoredMobileUid(sharedPreferences));
        mobileDetailsObj.addProperty("mobileBaseOs", "Android");
        mobileDetailsObj.addProperty("mobileCodename", Build.VERSION.CODENAME);
        mobileDetailsObj.addProperty("mobileRelease", Build.VERSION.RELEASE);
        mobileDetailsObj.addProperty("mobileSdk", Build.VERSION.SDK_INT);
        mobileDetailsObj.addProperty("mobileModel", Build.MODEL);
        mobileDetailsObj.addProperty("mobileBrand", Build.BRAND);
        mobileDetailsObj.addProperty("mobileDevice", Build.DEVICE);
        mobileDetailsObj.addProperty("mobileManufacturer", Build.MANUFACTURER);
        mobileDetailsObj.addProperty("mobileOsVersion",System.getProperty("os.version"));
        mobileDetailsObj.addProperty("mobileTimestamp", new Date().getTime());

        return mobileDetailsObj;
    }

    public static String getStoredMobileUid(SharedPreferences sharedPreferences){
        return sharedPreferences.getString("PREF_MOBILE_ID",null);
    }

    public static String getStoredAccessToken(SharedPreferences sharedPreferences){
        return sharedPreferences.getString("access_token", null);
    }

    /**
     * appVersion 150 matches getVersionCode, and appInstanceId comes from PREF_UNIQUE_ID, null
     * when absent. The app name and release date are fixed literals.
     */
    public static JsonObject createAppDetailsObjectNode(SharedPreferences sharedPreferences){
        JsonObject mobileDetailsObj = new JsonObject();
        mobileDetailsObj.addProperty("appName", "it.garnotix.selfblue2.speak");
        mobileDetailsObj.addProperty("appVersion", 150);
        mobileDetailsObj.addProperty("appInstanceId", sharedPreferences.getString("PREF_UNIQUE_ID", null));
        mobileDetailsObj.addProperty("appReleaseDate", "2023/09/18 09:50");

        return mobileDetailsObj;
    }

    public static void sendEmail(AppCompatActivity appCompatActivity, String emailAddress, String emailSubject, String emailBody){
        // SENDTO with a mailto: URI limits handlers to mail apps. When none resolves, nothing is
        // started, which avoids ActivityNotFoundException.
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        email.putExtra(Intent.EXTRA_TEXT, emailBody);

        if (email.resolveActivity(appCompatActivity.getPackageManager()) != null)
            appCompatActivity.startActivity(email);
    }

    public static void sendEmailWithAttachment(AppCompatActivity appCompatActivity, String emailAddress, String emailSubject, String emailBody, File file){
        // A missing or unreadable file shows a toast and sends nothing.
        if(!file.exists() || !file.canRead()){
            ToastManager.showCustomToast(R.string.fileNotExists, appCompatActivity);
            return;
        }

        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(appCompatActivity, "it.garnotix.myapplication.speak.provider", file);

        Intent emailSelectorIntent = new Intent(Intent.ACTION_SEND);
        emailSelectorIntent.setType("*/*");
        emailSelectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailSelectorIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailSelectorIntent.putExtra(Intent.EXTRA_TEXT, emailBody );
        emailSelectorIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        if (emailSelectorIntent.resolveActivity(appCompatActivity.getPackageManager()) != null) {
            appCompatActivity.startActivity(emailSelectorIntent);
        }
    }

    public static boolean isFinishActivitiesOptionEnabled(Context context){
        // Reads the global always-finish-activities developer setting; 1 means on, and a missing
        // value counts as 0.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
    }

    public static void showDeveloperOptionsScreen(Context context){
        Intent developmentIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        developmentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(developmentIntent);
    }

    public static String createSourceForFlavors(){
        // Same fixed value as appName in createAppDetailsObjectNode.
        return "it.garnotix.selfblue2.speak";
    }

}
