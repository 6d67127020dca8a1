/*
 * The wallet comes from the local database by accountId, and the card data is parsed from JSON. If
 * either is missing, the screen shows the unexpected-error toast and closes before touching any
 * view. Otherwise it fills four text views and a back button. The database handle opened in
 * onCreate is released in onDestroy.
 */
package it.garnotix.myapplication.loyalty_card;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/**
 * The rules of the loyalty card that LoyaltyCardActivity shows: the user's points, the threshold
 * and the reward, read from the same extras (accountId, LOYALTY_CARD_DATA).
 */
public class LoyaltyProgramActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "LoyaltyProgramActivity";
    private DBManager dbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loyalty_program);

        // This is assigned before any early finish, so onDestroy always has an instance to close.
        dbManager = DBManager.getInstance(this);

        // A missing extra gives 0, and the wallet lookup then decides whether the screen can go
        // on.
        int accountId = getIntent().getIntExtra("accountId", 0);
        String loyaltyCardDataString = getIntent().getStringExtra("LOYALTY_CARD_DATA");
        Wallet currentWallet = dbManager.findWalletById(accountId);
        LoyaltyPointsResponseDTO loyaltyCardData = null;
        try {
            // Bad JSON is logged and leaves the data null. A missing extra also ends up null, and
            // both are handled by the check below.
            loyaltyCardData = new Gson().fromJson(loyaltyCardDataString, LoyaltyPointsResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error deserializing loyaltyCardData: " + e.getMessage());
        }
        // Nothing else in onCreate runs after this point when data is missing, since the layout
        // views are looked up only afterwards.
        if (currentWallet == null || loyaltyCardData == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null or loyaltyCardData is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        AppCompatTextView txtMerchant = findViewById(R.id.activity_loyalty_program_merchant);
        AppCompatTextView txtPoints = findViewById(R.id.activity_loyalty_program_points);
        AppCompatTextView txtThreshold = findViewById(R.id.activity_loyalty_program_threshold);
        AppCompatTextView txtReward = findViewById(R.id.activity_loyalty_program_reward);

        txtMerchant.setText(currentWallet.getName());
        // Points and threshold are passed to the format strings as they arrive. Only the reward is
        // formatted as money.
        txtPoints.setText(getString(R.string.loyalty_program_points, loyaltyCardData.getWalletPoints()));
        txtThreshold.setText(getString(R.string.loyalty_program_threshold, loyaltyCardData.getThreshold()));
        // The reward is credited to the wallet, so it is an amount in the wallet's minor units.
        txtReward.setText(getString(R.string.loyalty_program_reward,
                Util.formatToStringAmount(loyaltyCardData.getReward(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency())));

        AppCompatButton btnBack = findViewById(R.id.btn_loyalty_program_back);
        btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        // This runs after the early finish too, so the handle opened in onCreate is released on
        // every path.
        dbManager.closeDB(this);
        super.onDestroy();
    }
}
