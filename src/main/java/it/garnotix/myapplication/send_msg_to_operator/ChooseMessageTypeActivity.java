/*
 * Lets the user pick a message subject, an operator and a phone number, then opens
 * SendMsgToOperatorActivity. onCreate loads wallets from DBManager, fills two spinners whose
 * position 0 is a "- - -" placeholder, and fills the args bundle with wallet names and ids.
 * Choosing an operator rebuilds the intent field with that wallet's id and name. Choosing a
 * subject then adds the phone number to that intent and merges it and args into the launch intent,
 * so the operator is expected to be picked first. The bottom bar navigates to other screens, or
 * shows a wallet chooser when there are two wallets.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class ChooseMessageTypeActivity extends ActivityWithDialogs {
    //ALERT DIALOG WALLET SCEGLI
    private DBManager dbManager;
    /**
     * chooseWalletAlertDialog is rebuilt on each wallets tap in
     * makeActionDependingOnNumberOfActiveWallets and kept in a field so ChosenWalletListener can
     * dismiss it.
     */
    private AlertDialog chooseWalletAlertDialog, chooseWalletAlertDialogGift;
    private AppCompatEditText phoneNumberEditText;
    /**
     * These are the first two wallets in the order getAllWallets returns them, and secondWallet
     * stays null when there is only one wallet.
     */
    private Wallet firstWallet, secondWallet;



    /**
     * Holds the operator extras (accountId, OPERATOR_NAME) set by OperatorSelectedListener and the
     * phone number. It is replaced by a new empty Intent on every operator selection, so picking
     * the placeholder clears them.
     */
    private Intent intent;
    /**
     * Merged into every launch intent. Wallet names are always stored, while operator names and
     * wallet ids are stored only for two wallets with different names.
     */
    private final Bundle args = new Bundle();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = DBManager.getInstance(this);
        List<Wallet> allMyWallets = dbManager.getAllWallets();
        // Senza wallet l'activity viene chiusa in onStart
        if (allMyWallets.isEmpty()) {
            setContentView(R.layout.activity_choose_message_type);
            // Returning here leaves firstWallet null and attaches no spinner listeners, so nothing
            // below may run without a wallet.
            return;
        }
        firstWallet = allMyWallets.get(0);
        if (dbManager.getAllWallets().size() > 1) {
            secondWallet = allMyWallets.get(1);
        }


        setContentView(R.layout.activity_choose_message_type);
        AppCompatSpinner spinnerMessageType = findViewById(R.id.activity_choose_message_type_spinner);
        AppCompatSpinner spinnerOperators = findViewById(R.id.activity_operator_choice_spinner);
        phoneNumberEditText=findViewById(R.id.activity_phone_number_edit_text);



        // With one wallet the second name is null, so the array always has two slots, one for each
        // button OperatorChoiceFragment reads from this key.
        String []  selectableWallets=(dbManager.getAllWallets().size()==1)?
                new String[]{firstWallet.getName(),null}:new String[]{firstWallet.getName(),secondWallet.getName()};
        args.putStringArray("SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS",selectableWallets);
        // La posizione 0 "- - -" indica che non è stato ancora scelto nulla
        String[] spinnerMessageTypeRange = Util.concatenate(new String[]{"- - -"}
                , getResources().getStringArray(R.array.message_subject));

        String[] spinnerOperatorsRange = Util.concatenate(new String[]{"- - -"}
                , getResources().getStringArray(R.array.operators_name));

        // With wallets "A" and "B" the operator spinner shows "- - -", "A", "B", then
        // operators_name from its third entry on. With equal names only slot 1 is replaced and no
        // ids array is stored.
        if (dbManager.getAllWallets().size() > 1  && !(firstWallet.getName().equals(secondWallet.getName()))) {
            spinnerOperatorsRange[1] = firstWallet.getName();
            spinnerOperatorsRange[2] = secondWallet.getName();

            args.putString("FIRST_OPERATOR",spinnerOperatorsRange[1]);
            args.putString("SECOND_OPERATOR",spinnerOperatorsRange[2]);
            args.putIntArray("SEND_MSG_SELECTABLE_WALLETS_IDS", new int[]{firstWallet.getId(), secondWallet.getId()});

        }
        else spinnerOperatorsRange[1] = firstWallet.getName();

        /*
         * SPINNER MESSAGE TYPE EVENT
         *
         * SPINNER OPERATOR EVENT
         * */

        ArrayAdapter<String> arrayAdapterSpinner = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_item, spinnerMessageTypeRange);
        arrayAdapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMessageType.setAdapter(arrayAdapterSpinner);
        spinnerMessageType.setOnItemSelectedListener(new MessageTypeSelectedListener());


        ArrayAdapter<String> arrayAdapterSpinnerOperators = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_item, spinnerOperatorsRange);
        arrayAdapterSpinnerOperators.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOperators.setAdapter(arrayAdapterSpinnerOperators);

        spinnerOperators.setOnItemSelectedListener(new OperatorSelectedListener());

        //KEEP MENU
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode( LabelVisibilityMode. LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_menu);

        // Returning false leaves the highlighted item unchanged, so the menu item selected above
        // stays highlighted.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    // This local intent shadows the field, and the later cases reuse it, so
                    // navigation never touches the operator extras.
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    break;
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    intent = new Intent(this, NotificationListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.bottom_navigation_view_menu:
                    intent = new Intent(this, SidebarActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    break;
                default:
                    break;
            }
            return false;
        });


    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs on every start and reads the DB again, so if no wallets exist the dialog's OK
        // button finishes the activity.
        if(dbManager.getAllWallets().size()==0)
            showAlertDialog(getString(R.string.you_need_a_wallet),
                    getString(android.R.string.ok),
                    (dialog, which) ->  finish());



    }

    @Override
    protected void onDestroy() {
        // Releases the DBManager taken in onCreate, so no DB call may follow.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**Facciamo un controllo su quale tipo di selezione
     * il cliente ha cliccato*/
    private class MessageTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

            // Position 0 is the placeholder. Any other position launches SendMsgToOperatorActivity
            // at once, so each new subject pick starts it again.
            switch(position){
                case 0:
                    break;
                default:


                    Intent sendMsgIntent = new Intent(ChooseMessageTypeActivity.this, SendMsgToOperatorActivity.class);

                    Editable phoneNumberEditable = phoneNumberEditText.getText();
                    if (phoneNumberEditable != null) {
                        String phoneNumber = phoneNumberEditable.toString();
                        // Extras go into the operator intent and are copied into sendMsgIntent below.
                        if (!phoneNumber.contains(" "))
                            intent.putExtra("PHONE_NUMBER_MESSAGE", phoneNumber);
                        else {
                            // replaceAll turns every whitespace character into a plain space, so
                            // "333\t12 34" becomes "333 12 34". A number with no plain space is
                            // stored unchanged, even if it holds tabs.
                            String reformattedWithSpaces = phoneNumber.replaceAll("\\s"," ");
                            intent.putExtra("PHONE_NUMBER_MESSAGE", reformattedWithSpaces);
                        }
                    }
                    // The position counts the placeholder, so 1 means the first entry of
                    // message_subject.
                    sendMsgIntent.putExtra("TYPE_OF_MESSAGE", position);
                    sendMsgIntent.putExtras(intent);
                    // OperatorChoiceFragment's arguments, for a send with no operator chosen
                    sendMsgIntent.putExtras(args);
                    startActivity(sendMsgIntent);
                    break;

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // A new Intent each time drops the previous operator's extras before the new ones are
            // added.
            intent = new Intent();


            // Position 0 and any position past 2 (the remaining operators_name entries) leave the
            // intent without extras.
            switch (position) {

                case 1:
                    intent.putExtra("accountId", firstWallet.getId());
                    intent.putExtra("OPERATOR_NAME", firstWallet.getName());

                    break;
                case 2:
                    // With a single wallet secondWallet is null here. The exception is caught and
                    // printed, and the intent keeps no operator extras.
                    try{
                        intent.putExtra("accountId", secondWallet.getId());
                        intent.putExtra("OPERATOR_NAME", secondWallet.getName());
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    break;

            } //switch

        } //onItemSelected

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    private void makeActionDependingOnNumberOfActiveWallets() {
        // Reads the wallets again instead of using the fields, and handles only the counts 0, 1
        // and 2, so with more wallets the tap does nothing.
        List<Wallet> myWallets = dbManager.getAllWallets();
        // Created before the switch, even for counts where it is never shown.
        chooseWalletAlertDialog = new AlertDialog.Builder(this).create();
        switch(myWallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, myWallets.get(0).getId());
                break;
            case 2:
                View layout = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                chooseWalletAlertDialog.setView(layout);
                chooseWalletAlertDialog.show();

                ConstraintLayout layoutWallet1 = layout.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = layout.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1Merchant, wallet1Credit,
                        wallet2Merchant, wallet2Credit;

                wallet1Merchant = layout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                wallet1Credit = layout.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                wallet2Merchant = layout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                wallet2Credit = layout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                // These locals shadow the fields of the same names.
                Wallet firstWallet = myWallets.get(0);
                wallet1Merchant.setText(firstWallet.getName());
                // The balance is formatted with the wallet's decimal places, currency and scale
                // factor before it is shown.
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit,
                        Util.formatToStringAmount(firstWallet.getBalance(),
                                firstWallet.getDecimalPlaces(),
                                firstWallet.getCurrency(),
                                firstWallet.getScaleFactor()));

                Wallet secondWallet = myWallets.get(1);
                wallet2Merchant.setText(secondWallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit,
                        Util.formatToStringAmount(secondWallet.getBalance(),
                                secondWallet.getDecimalPlaces(),
                                secondWallet.getCurrency(),
                                secondWallet.getScaleFactor()));


                layoutWallet1.setOnClickListener(new ChosenWalletListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletListener(secondWallet.getId()));
                break;
        }/*myWalletsSize*/
    }

    private class ChosenWalletListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId =walletId;
        }

        @Override
        public void onClick(View view) {
            // Clearing the listener first makes a second tap on the same row do nothing.
            view.setOnClickListener(null);
            chooseWalletAlertDialog.dismiss();
            WalletChoiceUtil.goToSummaryActivity(ChooseMessageTypeActivity.this,walletId);
            // Finishing removes this screen, so going back from the summary skips it.
            ChooseMessageTypeActivity.this.finish();

        }
    }
}
