/*
 * Shows the app version and buttons that open the user agreement and privacy policy in an external
 * viewer, or that email the app log to support when the device is online. A bottom navigation bar
 * routes to home, the sidebar menu, notifications, and the wallet or gift screens. The wallet and
 * gift entries read the stored wallets from DBManager. With no wallets they show an alert, with
 * one they navigate straight away, and with exactly two they open a picker dialog. Each dialog row
 * has a click listener that navigates and then finishes this activity.
 */
package it.garnotix.myapplication.info;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Activity per la visualizzazione del disclaimer e delle "condizioni generali di utilizzo"
 */

public class DisclaimerActivity extends ActivityWithDialogs {

    /**
     * Singleton database access, fetched in onCreate and queried each time a wallet or gift tab is
     * tapped to count the stored wallets.
     */
    private DBManager dbManager;

    /**
     * Created in onCreate with this activity as context and checked only when the report button is
     * tapped.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        dbManager = DBManager.getInstance(DisclaimerActivity.this);
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        Toolbar tool_bar = findViewById(R.id.toolbar);
        // Installs the toolbar from the layout as this activity's app bar.
        setSupportActionBar(tool_bar);

        final AppCompatTextView versionCode = findViewById(R.id.activity_disclaimer_version_code);

        final AppCompatButton userAgreementButton = findViewById(R.id.activity_disclaimer_user_agreement_button);
        final AppCompatButton privacyPolicyButton = findViewById(R.id.activity_disclaimer_privacy_policy_button);
        final AppCompatButton sendReportButton = findViewById(R.id.activity_disclaimer_send_report_button);


        versionCode.setText(Util.getVersionCode());

        // The full link is the fixed service host followed by the endpoint path stored as a string
        // resource; the lambda below captures this value once, when it is created.
        String userAgreementUrl = "https://service.example" + getString(R.string.endpoint_user_agreement);

        // ACTION_VIEW with an https URI hands the page to whichever app the system picks for web
        // links, typically a browser.
        userAgreementButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(userAgreementUrl));
            startActivity(intent);
        });

        // Built the same way as the user agreement link, from the privacy policy endpoint
        // resource.
        String privacyPolicyUrl = "https://service.example" + getString(R.string.endpoint_privacy_policy);

        privacyPolicyButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(privacyPolicyUrl));
            startActivity(intent);
        });

        sendReportButton.setOnClickListener(v -> {
            sendLogThroughEmail();
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // Labels are shown on every item, whatever the number of items in the bar.
        bottomNavigationView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        // Marks the menu tab as current. This runs before the listener is registered, so the
        // initial selection does not trigger navigation to SidebarActivity.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_menu);

        bottomNavigationView.setOnItemSelectedListener(item -> {

            // The home, menu and notification branches start another screen without finishing this
            // one, so Back returns to the disclaimer.
            switch (item.getItemId()) {

                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;

                case R.id.bottom_navigation_view_home:
                    Intent intent_home = new Intent(DisclaimerActivity.this, MainActivity.class);
                    startActivity(intent_home);
                    break;

                case R.id.bottom_navigation_view_menu:
                    Intent intent_menu = new Intent(DisclaimerActivity.this, SidebarActivity.class);
                    startActivity(intent_menu);
                    // Must follow startActivity directly to replace the default transition with
                    // the slide animations.
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    break;

                case R.id.bottom_navigation_view_notifications:
                    Intent intentNotifications = new Intent(DisclaimerActivity.this, NotificationListActivity.class);
                    startActivity(intentNotifications);
                    break;

                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                default:
                    break;
            }

            // Returning false leaves the tapped item unselected, so the menu tab stays highlighted
            // when the user comes back.
            return false;
        });

    }

    /**
     * Without a connection it only shows a toast. Otherwise it builds the log file path inside the
     * app's private files directory and passes it to Util.sendEmailWithAttachment, together with
     * the support recipient, a subject and a body stamped with the current date and time.
     */
    private void sendLogThroughEmail() {

        if (!internetConnectivityMonitor.phoneIsConnectedToInternet())
            ToastManager.showCustomToast(R.string.no_networks_available, this);

        else {

            String logFileName = Util.createLogFileName(DisclaimerActivity.this);

            File logFile = new File(getFilesDir(), logFileName);

            String[] emailRecipient = {"support@service.example"};
            String emailSubject = "Log " + this.getText(R.string.app_name);
            String emailBody = "Log di " + this.getText(R.string.app_name) + ", " + (new Date());

            Util.sendEmailWithAttachment(this, emailRecipient[0], emailSubject,
                    emailBody, logFile);
        }
    }


    /**
     * Click handler for one row of the two-wallet dialog, bound to a single wallet id when the
     * dialog is built.
     */
    private class ChosenWalletListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Detaching itself first makes a second tap on the same row do nothing, so the summary
            // screen is not opened twice.
            v.setOnClickListener(null);

            WalletChoiceUtil.goToSummaryActivity(DisclaimerActivity.this, walletId);

            // Finishing removes the disclaimer from the back stack after navigating to the chosen
            // wallet.
            DisclaimerActivity.this.finish();

        }
    }

    /**
     * Same as ChosenWalletListener, but it leads to the gift screen for the chosen wallet.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            v.setOnClickListener(null);

            WalletChoiceUtil.goToGiftActivity(DisclaimerActivity.this, walletId);

            DisclaimerActivity.this.finish();

        }
    }

    /**
     * Calls getAllWallets on every tap, so the branch taken follows the current number of wallets.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {

        /*
         * Switch in base al numero di wallet attivi sul dispositivo:
         * 0 => si avvisa che serve un wallet;
         * 1 => si va direttamente alla SummaryActivity
         * 2 => si apre un dialog per la scelta del wallet
         * altri => nessuna action
         */

        List<Wallet> wallets = dbManager.getAllWallets();
        final AlertDialog alert = new AlertDialog.Builder(DisclaimerActivity.this).create();

        switch (wallets.size()) {

            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                // Uses the single wallet's id directly; this path does not finish the disclaimer
                // activity.
                WalletChoiceUtil.goToSummaryActivity(DisclaimerActivity.this, wallets.get(0).getId());
                break;
            case 2:
                // Inflated with no parent because AlertDialog attaches it through setView.
                View view = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alert.setView(view);

                // Show the dialog
                alert.show();

                // The dialog layout has fixed slots for exactly two wallets: list index 0 fills
                // slot 1 and index 1 fills slot 2.
                ConstraintLayout layoutWallet1 = view.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = view.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1Merchant = view.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1Credit = view.findViewById(R.id.activity_wallet_choice_wallet_1_credit);

                AppCompatTextView wallet2Merchant = view.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2Credit = view.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet = wallets.get(0);

                wallet1Merchant.setText(wallet.getName());
                // The balance is formatted with the wallet's decimal places, currency and scale
                // factor, then Util shrinks the currency symbol while setting the text.
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(), wallet.getCurrency(), wallet.getScaleFactor()));

                wallet = wallets.get(1);

                wallet2Merchant.setText(wallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(), wallet.getCurrency(), wallet.getScaleFactor()));

                // Each row gets its own listener, carrying the id of the wallet shown in that row.
                layoutWallet1.setOnClickListener(new ChosenWalletListener(wallets.get(0).getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletListener(wallets.get(1).getId()));

                break;
            default:
                break;

        }
    }

    /**
     * Mirrors makeActionDependingOnNumberOfActiveWallets but targets the gift screen, so a change
     * to the dialog layout or to the wallet formatting has to be made in both methods.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {

        /*
         * Switch in base al numero di wallet attivi sul dispositivo:
         * 0 => si avvisa che serve un wallet;
         * 1 => si va direttamente alla schermata dei regali
         * 2 => si apre un dialog per la scelta del wallet
         * altri => nessuna action
         */

        List<Wallet> wallets = dbManager.getAllWallets();
        final AlertDialog alert = new AlertDialog.Builder(DisclaimerActivity.this).create();

        switch (wallets.size()) {

            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                // A single wallet goes straight to the gift screen, again without finishing this
                // activity.
                WalletChoiceUtil.goToGiftActivity(DisclaimerActivity.this, wallets.get(0).getId());
                break;
            case 2:
                View view = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alert.setView(view);

                // Show the dialog
                alert.show();

                ConstraintLayout layoutWallet1 = view.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = view.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1Merchant = view.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1Credit = view.findViewById(R.id.activity_wallet_choice_wallet_1_credit);

                AppCompatTextView wallet2Merchant = view.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2Credit = view.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet = wallets.get(0);

                wallet1Merchant.setText(wallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(), wallet.getCurrency(), wallet.getScaleFactor()));

                wallet = wallets.get(1);

                wallet2Merchant.setText(wallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(), wallet.getCurrency(), wallet.getScaleFactor()));

                // These listeners finish this activity after opening the gift screen for the
                // chosen wallet.
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallets.get(0).getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallets.get(1).getId()));

                break;
            default:
                break;

        }
    }

}
