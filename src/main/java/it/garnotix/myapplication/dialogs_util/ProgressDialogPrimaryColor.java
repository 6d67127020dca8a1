package it.garnotix.myapplication.dialogs_util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import it.garnotix.myapplication.R;

/**
 * A spinning wheel in the app's primary colour with a message beside it (the layout's own
 * "please wait" when the message is null). Back and taps outside do not close it.
 */
public class ProgressDialogPrimaryColor extends Dialog {

    private final String message;

    public ProgressDialogPrimaryColor(Context context, String message) {
        super(context);
        this.message = message;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog_primary_color);
        if (message != null) {
            ((TextView) findViewById(R.id.progress_dialog_primary_color_message)).setText(message);
        }
    }
}
