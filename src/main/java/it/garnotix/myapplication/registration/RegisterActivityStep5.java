/*
 * Collects the user's birth date as the fifth registration step and forwards it, with the name,
 * email and password fields received in the launching intent, to RegisterActivityStep6. The date
 * field cannot be typed into; tapping or focusing it opens a DatePickerFragment. A "dateSelected"
 * broadcast then carries the picked day, month and year back to the inner receiver. The receiver
 * fills both the visible text and the birthDate field. On "next", the date is checked for presence
 * and, if the check_age resource flag is set, for minimum age, and the device must be online
 * before the next step starts.
 */
package it.garnotix.myapplication.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;

import java.util.Calendar;
import java.util.Date;

public class RegisterActivityStep5 extends ActivityWithDialogs implements DatePickerFragment.DatePickerFragmentObserver{

    private final static String LOG_TAG = "RegisterActivityStep5";

    private AppCompatButton btnNextStepFive;
    private TextInputEditText dateEditText;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Static, so it is built once by getMyFilter and then shared by every instance of this
     * activity.
     */
    private static IntentFilter intentFilter;


    /**
     * Set only by the broadcast receiver; validation reads this value, not the field's text, so it
     * stays null until a date arrives through the broadcast.
     */
    private Date birthDate = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole lifetime
     * of the activity.
     */
    private final BroadcastReceiver registerReceiver = new RegisterActivityBroadcastReceiver();

    private class RegisterActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                // Expects BIRTHDATE_YEAR, BIRTHDATE_MONTH and BIRTHDATE_DAY extras; the month is
                // zero-based, as Calendar uses it.
                case "dateSelected":
                    Bundle extras = intent.getExtras();
                    if (extras == null) {
                        return;
                    }

                    int year = extras.getInt("BIRTHDATE_YEAR");
                    int month = extras.getInt("BIRTHDATE_MONTH");
                    int day = extras.getInt("BIRTHDATE_DAY");

                    // Shown with a one-based month, unpadded: year 2000, month 0, day 5 becomes
                    // "5/1/2000".
                    dateEditText.setText(String.format("%s/%s/%s", day, month + 1, year));
                    Calendar calendar = Calendar.getInstance();
                    // Only year, month, day, hour and minute are set; seconds and milliseconds
                    // keep the values from the current time.
                    calendar.set(year, month, day, 0, 0);
                    birthDate = calendar.getTime();
            }

        }
    }

    private class OnDateEditTextClickListener implements View.OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            showDatePickerDialog();
        }
    }

    /**
     * Opens the picker on gaining focus only when the field is still empty or carries an error,
     * which also happens when validation calls requestFocus.
     */
    private class OnDateEditTextFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(android.view.View v, boolean hasFocus) {
            if(!hasFocus) {
                return;
            }

            if (dateEditText.getText() == null || TextUtils.isEmpty(dateEditText.getText().toString())) {
                showDatePickerDialog();
            } else if (dateEditText.getError() != null) {
                showDatePickerDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_step5);

        // From Android 13 a context-registered receiver must declare whether it is exported; older
        // versions use the two-argument call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(registerReceiver, getMyFilter(),Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(registerReceiver, getMyFilter());
        }

        btnNextStepFive = findViewById(R.id.btn_avanti_step5);
        Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
        if(toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
        final InputFilter noInputFilter = new FormUtil.NoInputFilter();
        dateEditText = findViewById(R.id.activity_register_txtDate);
        // No keyboard type plus a filter that blocks input keep the field read-only;
        // enableDateInput and disableDateInput swap the filter.
        dateEditText.setInputType(InputType.TYPE_NULL);
        dateEditText.setFilters(new InputFilter[]{noInputFilter});
        dateEditText.setOnFocusChangeListener(new OnDateEditTextFocusChangeListener());
        dateEditText.setOnClickListener(new OnDateEditTextClickListener());
        dateEditText.addTextChangedListener(textWatcher);
        btnNextStepFive.setOnClickListener(v -> attemptRegistration());
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(registerReceiver);
        super.onDestroy();
    }

    private void showDatePickerDialog() {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Clears any previous error, reads the string fields from the launching intent's extras, and
     * starts RegisterActivityStep6 only if validation passes and the device is online.
     */
    private void attemptRegistration() {

        dateEditText.setError(null);

        Editable data = dateEditText.getText();
        if(data == null) {
            return;
        }
        // This local shadows the birthDate field: the formatted text is what gets forwarded, while
        // the Date field is what gets validated.
        String birthDate = data.toString();

        final Intent intent;

        Bundle extras = getIntent().getExtras();

        String firstName = extras.getString("FirstName");
        String lastName = extras.getString("LastName");
        String email = extras.getString("Email");
        String password = extras.getString("Password");
        String repeatedPassword = extras.getString("RepeatedPassword");

        if(insertedDataIsCorrect()) {

            boolean cancel = false;

            if(!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                cancel = true;
                ToastManager.showCustomToast(R.string.no_networks_available, this);
            }

            if (!cancel) {
                intent = new Intent(RegisterActivityStep5.this, RegisterActivityStep6.class);
                intent.putExtra("FirstName", firstName);
                intent.putExtra("LastName", lastName);
                intent.putExtra("Email", email);
                intent.putExtra("Password", password);
                intent.putExtra("RepeatedPassword", repeatedPassword);
                intent.putExtra("BirthDate", birthDate);
                startActivity(intent);
            }
        }
    }


    /**
     * Sets an error on the field and requests focus on failure, which through the focus listener
     * reopens the picker.
     */
    private boolean insertedDataIsCorrect() {
        if(birthDate == null) {
            dateEditText.setError(getString(R.string.error_date_required));
            dateEditText.requestFocus();
            return false;
        }

        // The age check runs only when the check_age boolean resource is true.
        if(getResources().getBoolean(R.bool.check_age)) {
            if (FormUtil.isUserTooYoung(birthDate)) {
                dateEditText.setError(getString(R.string.user_too_young));
                dateEditText.requestFocus();
                return false;
            }
        }
        return true;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // Switches the button to its enabled look once the field holds text; nothing here
            // reverts it when the text is cleared.
            if(!dateEditText.getText().toString().isEmpty()) {
                btnNextStepFive.setTextColor(ContextCompat.getColor(RegisterActivityStep5.this, R.color.defaultTextColor));
                btnNextStepFive.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(RegisterActivityStep5.this, R.drawable.ic_arrow_right_enabled), null);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Lazily creates the shared filter with the single "dateSelected" action.
     */
    private IntentFilter getMyFilter() {
        if(intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("dateSelected");
        }
        return intentFilter;
    }

    /**
     * DatePickerFragmentObserver callbacks replace the field's filter, letting text through while
     * enabled and blocking it again when disabled.
     */
    @Override
    public void enableDateInput() {
        dateEditText.setFilters(new InputFilter[]{new FormUtil.AllInputFilter()});
    }

    @Override
    public void disableDateInput() {
        dateEditText.setFilters(new InputFilter[]{new FormUtil.NoInputFilter()});
    }

}
