/*
 * Checks how the promotions screen fills its three slots from the merchant's promotions at the
 * backend, and what it shows when the token is refused. `slots` opens the screen for a wallet and
 * waits until the first slot is visible. It then turns each slot into "shown:" or "hidden:"
 * followed by its texts, each after " | ". One test temporarily replaces the seeded promotions of
 * merchant 169 and restores them afterwards.
 */
package it.garnotix.myapplication.promotions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.myapplication.util.Util;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendState;

public class PromotionsActivityTest extends AppTestBase {

    /** Each slot as "visibility: hint | balance | detail". */
    private static List<String> slots(int walletId) {
        PromotionsActivity screen = Robolectric.buildActivity(PromotionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PromotionsActivity.class).putExtra("accountId", walletId)).setup().get();
        View v = screen.getWindow().getDecorView();
        // The slots fill asynchronously; the first slot becoming visible is taken as the sign that
        // loading has finished.
        idleUntil("promotions", () -> v.findViewById(R.id.birthday_promo_container).getVisibility() == View.VISIBLE);
        return List.of(slot(v, R.id.birthday_promo_container, R.id.birthday_promo_hint, R.id.birthday_promo_balance, R.id.of_free_birthday_credit_txt),
                slot(v, R.id.cards_promo_container, R.id.cards_promo_hint, R.id.cards_promo_balance, R.id.of_free_card_credit_txt),
                slot(v, R.id.free_drinks_promo_container, R.id.free_drinks_promo_hint, R.id.free_drinks_promo_balance, R.id.free_drinks_promo_details_txt));
    }

    private static String slot(View v, int container, int... texts) {
        // "hidden:" is 7 characters long, which the check on the third slot relies on.
        StringBuilder s = new StringBuilder(v.findViewById(container).getVisibility() == View.VISIBLE ? "shown:" : "hidden:");
        for (int id : texts) s.append(" | ").append(((TextView) v.findViewById(id)).getText());
        return s.toString();
    }

    /** The merchant's promotions from the backend, birthday first, then card bonus, then free drinks. */
    @Test
    public void showsTheMerchantsPromotions() throws Exception {
        int walletId = PaymentTestSupport.wallet(169);
        android.content.Context c = RuntimeEnvironment.getApplication();
        String free = c.getString(R.string.of_free_credit_txt);
        List<String> shown = slots(walletId);
        // The birthday bonus is shown as 200 cents formatted in euro.
        assertEquals("shown: | " + c.getString(R.string.birthday_promo) + " | " + Util.formatToStringAmount(200, 2, "EUR") + " | " + free, shown.get(0));
        assertEquals("shown: | " + c.getString(R.string.cards_payment_service) + " | "
                + c.getString(R.string.cards_promo_balance, Util.formatToStringAmount(2000, 2, "EUR"), "10%") + " | " + free, shown.get(1));
        // Only the prefix is compared, because the texts of a hidden slot are not checked.
        assertEquals("hidden:", shown.get(2).substring(0, 7));

        // no birthday bonus, card bonus and free drinks: the drinks move up to the second slot
        BackendState.Merchant merchant = BackendState.seed().merchants.stream().filter(m -> m.id == 169).findFirst().get();
        BackendState.Promotions seeded = merchant.promotions;
        try {
            // A fresh Promotions keeps only the card bonus and adds free drinks, so there is no
            // birthday bonus.
            merchant.promotions = new BackendState.Promotions();
            merchant.promotions.bonusCardRecharge = seeded.bonusCardRecharge;
            merchant.promotions.userPromotion.enabled = true;
            merchant.promotions.userPromotion.freePurchases = 3;
            merchant.promotions.userPromotion.renewal = 2;
            shown = slots(walletId);
        } finally {
            merchant.promotions = seeded;
        }
        // "shown: | " is 9 characters long, so searching from index 9 finds the second separator.
        // The comparison then covers only the hint of the first slot, now the card bonus.
        assertEquals("shown: | " + c.getString(R.string.cards_payment_service), shown.get(0).substring(0, shown.get(0).indexOf(" | ", 9)));
        // Free drinks move up into the second slot. With 3 free purchases and renewal 2, the
        // balance text is built from 3 and the week string.
        assertEquals("shown: | " + c.getString(R.string.user_free_drinks_hint) + " | " + c.getString(R.string.free_drinks_balance, 3L, c.getString(R.string.week_txt))
                + " | " + c.getString(R.string.free_products, c.getString(R.string.free_drinks_all)), shown.get(1));
    }

    /** A refused token ends the loading with the error message instead of retrying for ever. */
    @Test
    public void aRefusedTokenShowsTheErrorMessage() throws Exception {
        int walletId = PaymentTestSupport.wallet(169);
        // The backend double refuses this token, and loading ends with a toast instead of
        // retrying.
        prefs.edit().putString("access_token", "expired").commit();
        Robolectric.buildActivity(PromotionsActivity.class, new Intent(app, PromotionsActivity.class).putExtra("accountId", walletId)).setup();
        idleUntil("the error message", () -> app.getString(R.string.unexpected_error).equals(toastText()));
    }
}
