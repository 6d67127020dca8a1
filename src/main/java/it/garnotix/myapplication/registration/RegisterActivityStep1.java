/*
 * Collects the first name and starts step 2 with it under the extra "FirstName". This is the first
 * value in the chain of extras that each step forwards.
 */
package it.garnotix.myapplication.registration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;

/**
 * First registration step, started by LoginActivity with no extras: the first name.
 */
public class RegisterActivityStep1 extends RegisterStepActivity {

    private TextInputEditText firstNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step1);
        firstNameEditText = findViewById(R.id.activity_register_first_name_edit_txt);
        // The button can be clicked from the start. The watcher only changes how it looks once
        // this field has text, so the empty check below still decides whether the user moves on.
        setUpStep(R.id.btn_avanti_step1, firstNameEditText);
    }

    @Override
    protected void attemptNextStep() {
        String firstName = textOf(firstNameEditText);
        // TextUtils.isEmpty checks only the length, so a name made only of spaces passes.
        if (TextUtils.isEmpty(firstName)) {
            showError(firstNameEditText, getString(R.string.error_field_required));
            return;
        }
        goToStep(RegisterActivityStep2.class, "FirstName", firstName);
    }
}
