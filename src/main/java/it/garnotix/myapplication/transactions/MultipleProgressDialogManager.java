package it.garnotix.myapplication.transactions;

import android.app.Dialog;
import android.content.Context;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ProgressDialogPrimaryColor;

/**
 * The progress dialog shown while transactions are sent. Every screen makes its own manager, but
 * the dialog is one for the whole app, so any manager can dismiss the dialog another one showed.
 */
public class MultipleProgressDialogManager {

    private static Dialog progressDialog;

    /**
     * Replaces the dialog shown, if any. A null action shows the wheel without a message.
     */
    public void showProgressDialog(Context context, SendTransactionsTaskAction action) {
        destroyTransactionsProgressDialog();
        String message = action == null ? null : context.getString(R.string.send_transactions);
        progressDialog = new ProgressDialogPrimaryColor(context, message);
        progressDialog.show();
    }

    public void dismissSendTransactionsProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Also drops the dialog, which holds the screen it was shown on.
     */
    public void destroyTransactionsProgressDialog() {
        dismissSendTransactionsProgressDialog();
        progressDialog = null;
    }
}
