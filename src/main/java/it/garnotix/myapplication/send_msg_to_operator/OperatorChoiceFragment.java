/*
 * Shows a dialog with two operator buttons, built from wallet names and ids passed as arguments
 * under the same keys ChooseMessageTypeActivity writes into its args bundle. onCreate copies both
 * arrays, and onCreateDialog labels buttons 0 and 1 with the names and binds each to the matching
 * id. A tap hands that id to the host activity through MsgToOperatorSender.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

public class OperatorChoiceFragment extends DialogFragment{

    private static final String LOG_TAG = "OperatorChoiceFragment";
    /**
     * Only indexes 0 and 1 are read, so both arrays need at least two entries.
     */
    private String[] selectableOperatorsNamesStrings;
    private int[] selectableWalletsIds;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the arrays are never set, so the fragment is removed right away
        // without building its dialog.
        if (getArguments() == null){
            setShowsDialog(false);
            dismiss();
            return;
        }
        // Nomi degli operatori e id dei wallet selezionabili
        selectableOperatorsNamesStrings= getArguments().getStringArray( "SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS");
        selectableWalletsIds = getArguments().getIntArray("SEND_MSG_SELECTABLE_WALLETS_IDS");
    }
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        // getActivity returns null when the fragment is not attached, and in that case the dialog
        // is dismissed and null is returned.
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (parentActivity == null) {
            // Logga un messaggio di errore
            Log.e(LOG_TAG, "Errore: parentActivity == null");

            dismiss();
            return null; // esci dal metodo
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        // The layout is inflated with no parent because the AlertDialog sets it as its content
        // view.
        View operatorChoiceDialog = getActivity().getLayoutInflater().inflate(R.layout.operator_choice_dialog, null);
        builder.setView(operatorChoiceDialog);

        AppCompatButton firstOperatorButton = operatorChoiceDialog.findViewById(R.id.operator_choice_first_button);
        firstOperatorButton.setText(selectableOperatorsNamesStrings[0]);
        // Each listener captures its wallet id when the dialog is built, so later changes to the
        // arrays do not reach it.
        firstOperatorButton.setOnClickListener(new ChooseOperatorListener(selectableWalletsIds[0]));

        AppCompatButton secondOperatorButton = operatorChoiceDialog.findViewById(R.id.operator_choice_second_button);
        secondOperatorButton.setText(selectableOperatorsNamesStrings[1]);
        secondOperatorButton.setOnClickListener(new ChooseOperatorListener(selectableWalletsIds[1]));

        return builder.create();
    }

    /**
     * Quando l'utente sceglie un operatore, se l'activity implementa
     * MsgToOperatorSender, chiude il dialog e le passa il wallet scelto.
     * */
    private class ChooseOperatorListener implements View.OnClickListener{
        private final int walletId;
        ChooseOperatorListener(int walletId) {
            this.walletId = walletId;
        }
        @Override
        public void onClick(View v) {
            AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
            // If the host does not implement MsgToOperatorSender, the tap does nothing and the
            // dialog stays open.
            if (parentActivity instanceof MsgToOperatorSender) {
                // The dialog is dismissed before the callback, so sendMsgForWallet runs while the
                // dialog is already closing.
                dismiss();
                ((MsgToOperatorSender)parentActivity).sendMsgForWallet(walletId);
            }
        }
    }
}
