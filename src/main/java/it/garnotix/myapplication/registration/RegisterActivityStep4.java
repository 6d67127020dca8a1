/*
 * Collects the password twice. When both checks and the match succeed, it starts step 5 with
 * "Password" and "RepeatedPassword" added to the earlier extras. Each failing check puts one error
 * on the field it concerns, focuses that field and stops there.
 */
package it.garnotix.myapplication.registration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.FormUtil;

/**
 * Fourth registration step: the password, typed twice. Step5 gets all five extras.
 */
public class RegisterActivityStep4 extends RegisterStepActivity {

    private TextInputEditText passwordEditText;
    private TextInputEditText repeatedPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step4);
        passwordEditText = findViewById(R.id.activity_register_password_edit_txt);
        repeatedPasswordEditText = findViewById(R.id.activity_register_repeat_password_edit_txt);
        // Both fields are watched, so the next button only looks enabled once both hold text.
        setUpStep(R.id.btn_avanti_step4, passwordEditText, repeatedPasswordEditText);
    }

    /**
     * Same checks, in the same order, as ChangePasswordActivity.
     */
    @Override
    protected void attemptNextStep() {
        String password = textOf(passwordEditText);
        String repeatedPassword = textOf(repeatedPasswordEditText);
        if (TextUtils.isEmpty(password)) {
            showError(passwordEditText, getString(R.string.error_mypassword));
        } else if (TextUtils.isEmpty(repeatedPassword)) {
            showError(repeatedPasswordEditText, getString(R.string.error_mypassword));
        } else if (FormUtil.isPasswordTooShort(password)) {
            showError(passwordEditText, getString(R.string.error_short_password));
        } else if (!password.equals(repeatedPassword)) {
            showError(repeatedPasswordEditText, getString(R.string.password_confirm_error));
        } else {
            // Both values travel on to step 5 even though they are equal at this point.
            goToStep(RegisterActivityStep5.class, "Password", password, "RepeatedPassword", repeatedPassword);
        }
    }
}
