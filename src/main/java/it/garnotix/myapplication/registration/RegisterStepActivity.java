/*
 * Base of registration steps 1 to 4. Each subclass sets its layout, then calls setUpStep once in
 * onCreate with its button and fields. setUpStep wires the click to attemptNextStep and attaches
 * the watcher, which reads fields and btnNextStep, both assigned before the watcher goes on.
 * goToStep forwards the extras it received plus the new ones, so each step's intent holds every
 * value entered so far.
 */
package it.garnotix.myapplication.registration;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;

/**
 * What registration steps 1 to 4 share: toolbar, "next" button lit once the fields are filled,
 * and the hand-over of every extra collected so far to the next step.
 */
abstract class RegisterStepActivity extends ActivityWithDialogs {

    private AppCompatButton btnNextStep;
    /**
     * The fields the watcher checks, set once per step by setUpStep.
     */
    private TextInputEditText[] fields;

    protected abstract void attemptNextStep();

    protected void setUpStep(int buttonId, TextInputEditText... stepFields) {
        Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
        // A step layout may have no toolbar. When it has one, the empty title keeps the action bar
        // from showing an activity label.
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
        fields = stepFields;
        btnNextStep = findViewById(buttonId);
        btnNextStep.setOnClickListener(v -> attemptNextStep());
        for (TextInputEditText field : fields) {
            field.addTextChangedListener(textWatcher);
        }
    }

    protected static String textOf(TextInputEditText field) {
        // Text that is null is read as "", so callers only need to test for emptiness.
        return field.getText() == null ? "" : field.getText().toString();
    }

    protected static void showError(TextInputEditText field, String error) {
        field.setError(error);
        field.requestFocus();
    }

    /**
     * Starts the next step with the extras this step got, plus the given key/value pairs.
     */
    protected void goToStep(Class<?> nextStep, String... keysAndValues) {
        Intent intent = new Intent(this, nextStep);
        // Copies every extra this step received, so "FirstName" from step 1 reaches step 5. A new
        // pair with the same key overwrites the copied value.
        intent.putExtras(getIntent());
        // Keys and values alternate, and an odd trailing key is skipped because i + 1 must be in
        // range. For example, ("Password", p, "RepeatedPassword", r) gives two extras.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        startActivity(intent);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Returns at the first empty field, so the button is restyled only when every field
            // has text. No path restyles it back when a field is emptied again.
            for (TextInputEditText field : fields) {
                if (TextUtils.isEmpty(textOf(field))) {
                    return;
                }
            }
            btnNextStep.setTextColor(ContextCompat.getColor(RegisterStepActivity.this, R.color.defaultTextColor));
            btnNextStep.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(RegisterStepActivity.this, R.drawable.ic_arrow_right_enabled), null);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
}
