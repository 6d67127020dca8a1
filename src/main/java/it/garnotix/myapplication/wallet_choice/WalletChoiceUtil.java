package it.garnotix.myapplication.wallet_choice;

import android.app.Activity;
import android.content.Intent;

import it.garnotix.myapplication.promotions.PromotionsActivity;
import it.garnotix.myapplication.summary.SummaryActivity;

/**
 * Opens the screens of one wallet once the caller has chosen it (directly with one wallet, through
 * a chooser with two). Both screens read the wallet id from the int extra "accountId".
 */
public class WalletChoiceUtil {

    private WalletChoiceUtil() {
    }

    public static void goToSummaryActivity(Activity activity, int walletId) {
        Intent intent = new Intent(activity, SummaryActivity.class);
        intent.putExtra("accountId", walletId);
        activity.startActivity(intent);
    }

    public static void goToGiftActivity(Activity activity, int walletId) {
        Intent intent = new Intent(activity, PromotionsActivity.class);
        intent.putExtra("accountId", walletId);
        activity.startActivity(intent);
    }
}
