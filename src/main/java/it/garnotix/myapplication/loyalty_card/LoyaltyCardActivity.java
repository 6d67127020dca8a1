/*
 * Shows one wallet's loyalty card. onCreate looks up the wallet from the "accountId" extra, parses
 * the "LOYALTY_CARD_DATA" JSON extra into a LoyaltyPointsResponseDTO with Gson, and fills the
 * merchant, the user name, the points text and a two-layer progress bar. The parsed points are
 * kept in earnedPoints, which onStart reads to arm the button that opens the recharges list. That
 * button is disarmed on click and re-armed each time the activity starts again. The bottom bar
 * routes to other screens, and its gifts entry counts the stored wallets to choose between an
 * alert, a direct jump and a two-wallet chooser dialog.
 */
package it.garnotix.myapplication.loyalty_card;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;
import java.util.Objects;

/**
 * An activity showing the loyalty card of a wallet.
 *
 */
public class LoyaltyCardActivity extends ActivityWithDialogs {

    /**
     * Tag used for every Log call here and passed to ToastManager for unexpected-error toasts.
     */
    private static final String LOG_TAG = "LoyaltyCardActivity";
    /**
     * Top of the scale used by both bar layers: the primary progress is set to this value, and the
     * secondary progress is scaled from 0 up to it.
     */
    private static final int MAX_VALUE_FIRST_PROGRESS = 75;

    /**
     * Wallet points from the parsed card data. It stays null if onCreate returns early, and in
     * that case onStart leaves the recharges button without a click listener.
     */
    private Integer earnedPoints = null;
    /**
     * Obtained in onCreate and closed in onDestroy; the gifts routing also queries it for the
     * stored wallets.
     */
    private DBManager dbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loyalty_card);

        dbManager = DBManager.getInstance(this);

        SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);

        // With no extra the id is 0, and the wallet lookup and the null check below decide whether
        // the screen can open.
        int accountId = getIntent().getIntExtra("accountId", 0);
        String loyaltyCardDataString = getIntent().getStringExtra("LOYALTY_CARD_DATA");
        Wallet currentWallet = dbManager.findWalletById(accountId);
        // Both inputs are required. Returning right after finish() keeps the rest of onCreate from
        // touching a null wallet or a null string.
        if (currentWallet == null || loyaltyCardDataString == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null or loyaltyCardData is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }
        LoyaltyPointsResponseDTO loyaltyCardData;
        // Any parse failure, such as malformed JSON, is logged and closes the screen in the same
        // way as a missing wallet.
        try {
            loyaltyCardData = new Gson().fromJson(loyaltyCardDataString, LoyaltyPointsResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error deserializing loyaltyCardData: " + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        AppCompatTextView txtMerchant = findViewById(R.id.activity_loyalty_card_merchant);
        AppCompatTextView txtUsername = findViewById(R.id.activity_loyalty_card_user_name);
        AppCompatTextView txtUpdatedLoyaltyPoints = findViewById(R.id.txtUpdatedLoyaltyPoints);
        AppCompatTextView txtTotalLoyaltyPoints = findViewById(R.id.txtTotalLoyaltyPoints);

        ProgressBar pointsIndicator = findViewById(R.id.pointsIndicator);

        // Missing names are passed as null, and the format placeholder then renders them as the
        // text null.
        String firstName = prefs.getString("firstName", null);
        String lastName = prefs.getString("lastName", null);

        txtMerchant.setText(currentWallet.getName());
        txtUsername.setText(getString(R.string.name_and_surname_placeholder, firstName, lastName));
        // Cached for onStart, which hands it to the recharges button listener.
        earnedPoints = loyaltyCardData.getWalletPoints();

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // Set the label visibility mode to keep labels visible
        bottomNavigationView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);

        // The item is selected before the listener is attached, so this initial selection does not
        // trigger the wallets case, which would finish the activity.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

        // Each tap starts the matching screen, except the wallets item, which finishes this
        // activity.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(LoyaltyCardActivity.this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent myIntent = new Intent(LoyaltyCardActivity.this, SidebarActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(LoyaltyCardActivity.this, NotificationListActivity.class));
                    break;
            }
            // Returning false tells BottomNavigationView not to mark the tapped item as selected,
            // so the wallets item stays highlighted.
            return false;
        });

        txtUpdatedLoyaltyPoints.setText(String.valueOf(loyaltyCardData.getWalletPoints()));
        // Renders as, for example, "/ 120 pt".
        txtTotalLoyaltyPoints.setText(String.format("/ %s", loyaltyCardData.getThreshold() + " pt"));

        // Integer scaling of points onto 0..75, truncating. For example 30 points with a threshold
        // of 120 give 30 * 75 / 120 = 18. A threshold of 0 leaves the bar empty.
        int secondProgressPercentage = loyaltyCardData.getThreshold() == 0 ? 0
                : (loyaltyCardData.getWalletPoints() * MAX_VALUE_FIRST_PROGRESS) / loyaltyCardData.getThreshold();

        // The primary layer is always full on the 0..75 scale, and the secondary layer shows the
        // points share. Points above the threshold give more than 75; for example, 240 of 120
        // gives 150.
        pointsIndicator.setProgress(MAX_VALUE_FIRST_PROGRESS);
        pointsIndicator.setSecondaryProgress(secondProgressPercentage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, not only after onCreate, so the recharges button that its own
        // click disabled is re-armed when the user comes back.
        enableLastOperationsButton();
        enableLoyaltyProgramButton();
    }

    @Override
    protected void onDestroy() {
        // Releases the database obtained in onCreate before the superclass teardown.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * Attaches a listener carrying the current earnedPoints, and does nothing while that value is
     * null.
     */
    private void enableLastOperationsButton() {
        if (earnedPoints != null) {
            AppCompatButton btnAwardsWon = findViewById(R.id.btn_awards_won);
            btnAwardsWon.setOnClickListener(new LastOperationsClickListener(earnedPoints));
            btnAwardsWon.setBackgroundResource(R.drawable.button_shade_background);
        }
    }

    private void enableLoyaltyProgramButton() {
        AppCompatButton btnLoyaltyProgram = findViewById(R.id.btn_loyalty_program);
        btnLoyaltyProgram.setOnClickListener(new LoyaltyProgramClickListener());
        btnLoyaltyProgram.setBackgroundResource(R.drawable.button_shade_background);
    }

    /**
     * Removes the click listener, so further taps do nothing until onStart calls
     * enableLastOperationsButton again.
     */
    private void disableLastOperationsButton() {
        AppCompatButton btnAwardsWon = findViewById(R.id.btn_awards_won);
        btnAwardsWon.setOnClickListener(null);
        btnAwardsWon.setBackgroundResource(R.drawable.button_shade_background);
    }

    /**
     * Opens the recharges list, forwarding this activity's extras plus the earned points.
     */
    private class LastOperationsClickListener implements View.OnClickListener {
        private final int earnedPoints;

        LastOperationsClickListener(int earnedPoints) {
            super();
            this.earnedPoints = earnedPoints;
        }

        @Override
        public void onClick(View v) {
            // Disarmed first, so a quick second tap cannot start the list twice.
            disableLastOperationsButton();
            Intent loyaltyOperationsListActivity = new Intent(LoyaltyCardActivity.this, LoyaltyCardRechargesListActivity.class);
            // The forwarded bundle keeps accountId, which the list screen uses to find its wallet,
            // and it gains EARNED_POINTS.
            Bundle thisActivityBundle = getIntent().getExtras();
            if (thisActivityBundle != null) {
                thisActivityBundle.putInt("EARNED_POINTS", earnedPoints);
                loyaltyOperationsListActivity.putExtras(thisActivityBundle);
                startActivity(loyaltyOperationsListActivity);
            } else {
                // Without extras nothing can be forwarded, so the error is logged and this screen
                // closes.
                Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
                finish();
            }
        }
    }

    /**
     * Opens the loyalty program screen with all of this activity's extras. Objects.requireNonNull
     * throws NullPointerException if the intent carries none.
     */
    private class LoyaltyProgramClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoyaltyCardActivity.this, LoyaltyProgramActivity.class);
            intent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
            startActivity(intent);
        }
    }

    /**
     * Routes the gifts tab by how many wallets are stored. None shows an alert, one goes straight
     * to the gifts screen for that wallet, and two show a chooser dialog built from
     * wallets_dialog.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> wallets = dbManager.getAllWallets();

        // Created up front, but only configured and shown in the two-wallet case.
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        switch (wallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                Wallet onlyWallet = wallets.get(0);
                WalletChoiceUtil.goToGiftActivity(this, onlyWallet.getId());
                break;
            case 2:
                View dialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialog.setView(dialogView);
                dialog.show();

                // Ora ottieni i riferimenti ai componenti all'interno del layout dell'AlertDialog
                ConstraintLayout layoutWallet1 = dialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = dialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView activityWalletChoiceWallet1Merchant = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView activityWalletChoiceWallet1Credit = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView activityWalletChoiceWallet2Merchant = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView activityWalletChoiceWallet2Credit = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                // Each row shows the wallet's name and its balance, formatted with that wallet's
                // decimal places, currency and scale factor.
                Wallet firstWallet = wallets.get(0);
                activityWalletChoiceWallet1Merchant.setText(firstWallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(activityWalletChoiceWallet1Credit,
                        Util.formatToStringAmount(firstWallet.getBalance(), firstWallet.getDecimalPlaces(), firstWallet.getCurrency(), firstWallet.getScaleFactor()));

                Wallet secondWallet = wallets.get(1);
                activityWalletChoiceWallet2Merchant.setText(secondWallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(activityWalletChoiceWallet2Credit,
                        Util.formatToStringAmount(secondWallet.getBalance(), secondWallet.getDecimalPlaces(), secondWallet.getCurrency(), secondWallet.getScaleFactor()));

                // Each row's listener carries the id of the wallet that the row displays.
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(secondWallet.getId()));

                break;
        }
    }

    /**
     * Handles a tap on one row of the two-wallet chooser.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            super();
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Clearing the listener before navigating stops repeated taps from opening the gift
            // screen more than once. This screen then finishes.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(LoyaltyCardActivity.this, walletId);
            finish();
        }
    }

}
