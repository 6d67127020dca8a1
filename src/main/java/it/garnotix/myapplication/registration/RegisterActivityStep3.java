/*
 * Collects the e-mail and starts step 4 with it as "Email", along with the names gathered so far.
 * The checks run in order: first empty, then format through FormUtil. Only the first failing check
 * shows its error.
 */
package it.garnotix.myapplication.registration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.FormUtil;

/**
 * Third registration step: the e-mail address, which is also the user name.
 */
public class RegisterActivityStep3 extends RegisterStepActivity {

    private TextInputEditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step3);
        emailEditText = findViewById(R.id.activity_register_email_edit_txt);
        setUpStep(R.id.btn_avanti_step3, emailEditText);
    }

    @Override
    protected void attemptNextStep() {
        String email = textOf(emailEditText);
        // Empty is tested first, so an empty field gets the "required" message rather than the
        // "invalid" one.
        if (TextUtils.isEmpty(email)) {
            showError(emailEditText, getString(R.string.error_email_required));
        } else if (FormUtil.isEmailInvalid(email)) {
            showError(emailEditText, getString(R.string.error_invalid_email));
        } else {
            goToStep(RegisterActivityStep4.class, "Email", email);
        }
    }
}
