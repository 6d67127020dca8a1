package it.garnotix.myapplication.wallet_choice;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/**
 * Lets the user pick one of the two wallets and opens its summary (started without extras by the
 * screens that find two wallets).
 */
public class WalletChoiceActivity extends AppCompatActivity {

    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallets_dialog);
        dbManager = DBManager.getInstance(this);

        List<Wallet> wallets = dbManager.getAllWallets();
        // la scelta ha senso solo con due wallet
        if (wallets.size() != 2) {
            finish();
            return;
        }
        showWallet(wallets.get(0), R.id.layoutWallet1, R.id.activity_wallet_choice_wallet_1_merchant, R.id.activity_wallet_choice_wallet_1_credit);
        showWallet(wallets.get(1), R.id.layoutWallet2, R.id.activity_wallet_choice_wallet_2_merchant, R.id.activity_wallet_choice_wallet_2_credit);
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private void showWallet(Wallet wallet, int layoutId, int merchantViewId, int creditViewId) {
        ConstraintLayout layout = findViewById(layoutId);
        AppCompatTextView merchant = findViewById(merchantViewId);
        AppCompatTextView credit = findViewById(creditViewId);
        merchant.setText(wallet.getName());
        Util.shrinkCurrencySymbolAndSetInTextView(credit, Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(), wallet.getCurrency(), wallet.getScaleFactor()));
        layout.setOnClickListener(new ChosenWalletListener(wallet.getId()));
    }

    private class ChosenWalletListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // disabilito il listener per evitare doppi tap
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(WalletChoiceActivity.this, walletId);
            finish();
        }
    }
}
