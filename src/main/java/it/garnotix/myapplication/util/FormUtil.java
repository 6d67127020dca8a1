package it.garnotix.myapplication.util;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.R;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Checks and input filters of the app's forms.
 */
public class FormUtil {

    private static final int MINIMUM_PASSWORD_LENGTH = 8;
    private static final int MINIMUM_AGE_YEARS = 14;

    public static boolean isEmailInvalid(String email) {
        return email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordTooShort(String password) {
        return password == null || password.length() < MINIMUM_PASSWORD_LENGTH;
    }

    /**
     * True until the day of the birthday that makes the user MINIMUM_AGE_YEARS old.
     */
    public static boolean isUserTooYoung(Date birthDate) {
        Calendar oldestTooYoung = Calendar.getInstance();
        oldestTooYoung.add(Calendar.YEAR, -MINIMUM_AGE_YEARS);
        return birthDate.after(oldestTooYoung.getTime());
    }

    public static void showSoftKeyboard(View view, Activity activity) {
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * An orange toast with the message, then the field gets the focus and the keyboard.
     */
    public static void showOrangeWarningAndGoToView(String message, EditText editText, Activity activity) {
        ToastManager.showColouredToast(ContextCompat.getColor(activity, R.color.colorAccent), message, activity, true);
        showSoftKeyboard(editText, activity);
    }

    /**
     * Lets through only letters and digits.
     */
    public static class AlphanumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return keepOnly(source, start, end, "");
        }
    }

    /**
     * Lets through the characters an e-mail address is made of: letters, digits and . _ - + @.
     */
    public static class EmailInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return keepOnly(source, start, end, "._-+@");
        }
    }

    /**
     * Rejects every typed character.
     */
    public static class NoInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return "";
        }
    }

    /**
     * Accepts every typed character.
     */
    public static class AllInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    }

    /**
     * An amount with at most the given number of digits after the decimal point.
     */
    public static class DecimalDigitsInputFilter implements InputFilter {

        private final Pattern pattern;

        public DecimalDigitsInputFilter(int decimalDigits) {
            pattern = Pattern.compile("\\d*(\\.\\d{0," + decimalDigits + "})?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            return pattern.matcher(result).matches() ? null : "";
        }
    }

    private static CharSequence keepOnly(CharSequence source, int start, int end, String allowedSymbols) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || allowedSymbols.indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        // null keeps the source as typed, spans included
        return kept.length() == end - start ? null : kept;
    }
}
