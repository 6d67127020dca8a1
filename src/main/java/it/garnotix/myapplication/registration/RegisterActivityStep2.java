/*
 * Collects the last name and starts step 3 with it as "LastName". goToStep also copies the
 * "FirstName" extra that step 1 put in this activity's intent.
 */
package it.garnotix.myapplication.registration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;

/**
 * Second registration step: the last name.
 */
public class RegisterActivityStep2 extends RegisterStepActivity {

    private TextInputEditText lastNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step2);
        lastNameEditText = findViewById(R.id.activity_register_last_name_edit_txt);
        setUpStep(R.id.btn_avanti_step2, lastNameEditText);
    }

    @Override
    protected void attemptNextStep() {
        String lastName = textOf(lastNameEditText);
        // As in step 1, an empty field shows the required-field error, gets the focus and keeps
        // the user on this step. Spaces alone count as text.
        if (TextUtils.isEmpty(lastName)) {
            showError(lastNameEditText, getString(R.string.error_field_required));
            return;
        }
        goToStep(RegisterActivityStep3.class, "LastName", lastName);
    }
}
