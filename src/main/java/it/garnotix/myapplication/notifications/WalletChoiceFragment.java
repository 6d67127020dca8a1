/*
 * A dialog offers two wallets as buttons, and a tap hands that wallet's id and the tapped recharge
 * id to the host activity for P2P bonus redemption. onCreate reads the labels, ids and recharge id
 * from the fragment arguments before onCreateDialog uses them. The click listener reaches the host
 * through P2PBonusRedeemer and then closes the dialog.
 */
package it.garnotix.myapplication.notifications;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

public class WalletChoiceFragment extends DialogFragment {


    private static final String LOG_TAG = "WalletChoiceFragment";

    /**
     * Recharge id from the arguments, passed unchanged with whichever wallet is tapped.
     */
    private String tappedP2PRechargeId;
    /**
     * Button labels; the label at an index belongs to the id at the same index in
     * selectableWalletsIds.
     */
    private String[] selectableWalletsStrings;
    private String[] selectableWalletsIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there are no wallets to offer, so the fragment closes itself before
        // reading any fields.
        if (getArguments() == null) {
            dismiss();
            return;
        }
        tappedP2PRechargeId = getArguments().getString("P2P_TAPPED_RECHARGE_ID");
        selectableWalletsStrings = getArguments().getStringArray("P2P_SELECTABLE_WALLETS_STRINGS");
        selectableWalletsIds = getArguments().getStringArray("P2P_SELECTABLE_WALLETS_IDS");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (parentActivity == null) {
            Log.e(LOG_TAG, "Errore: parentActivity = null");
            dismiss();
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Both arrays must hold at least two entries, because the first and second buttons read
        // index 0 and 1 of each.
        View dialogView = inflater.inflate(R.layout.wallet_choice_dialog, null);
        builder.setView(dialogView);
        AppCompatButton wallet1Button = dialogView.findViewById(R.id.wallet_choice_first_button);
        wallet1Button.setText(selectableWalletsStrings[0]);
        wallet1Button.setOnClickListener(new ChooseWalletListener(selectableWalletsIds[0]));
        AppCompatButton wallet2Button = dialogView.findViewById(R.id.wallet_choice_second_button);
        wallet2Button.setText(selectableWalletsStrings[1]);
        wallet2Button.setOnClickListener(new ChooseWalletListener(selectableWalletsIds[1]));

        return builder.create();
    }


    private class ChooseWalletListener implements View.OnClickListener {
        private final String walletId;

        ChooseWalletListener(String walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {

            AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
            // If the host does not implement P2PBonusRedeemer, the tap does nothing and the dialog
            // stays open.
            if (parentActivity instanceof P2PBonusRedeemer) {
                P2PBonusRedeemer p2PRecharger = ((P2PBonusRedeemer) parentActivity);
                p2PRecharger.redeemP2PBonusFor(walletId, tappedP2PRechargeId);
                dismiss();
            }
        }
    }
}
