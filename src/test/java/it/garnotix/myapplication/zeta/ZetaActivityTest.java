package it.garnotix.myapplication.zeta;

import static it.garnotix.myapplication.summary.PaymentTestSupport.balances;
import static it.garnotix.myapplication.summary.PaymentTestSupport.confirmDialog;
import static it.garnotix.myapplication.summary.PaymentTestSupport.http;
import static it.garnotix.myapplication.summary.PaymentTestSupport.storedRecharges;
import static it.garnotix.myapplication.summary.PaymentTestSupport.wallet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The web engine's part is played here: the user's tap on the Zeta page and the page loads the app is told of. */
public class ZetaActivityTest extends AppTestBase {

    /** Picks 10.00, taps recharge and answers on the Zeta page (outcome success or failure). */
    private ZetaActivity recharge(int walletId, String outcome) throws Exception {
        ZetaActivity screen = Robolectric.buildActivity(ZetaActivity.class, new Intent(app,
                ZetaActivity.class).putExtra("accountId", walletId)).setup().get();
        TextView first = screen.findViewById(R.id.first_amount_button);
        idleUntil("recharge sizes", () -> first.getText().toString().startsWith("10") && first.isEnabled());
        first.performClick();
        screen.findViewById(R.id.activity_zeta_btn_recharge).performClick();
        WebView webView = screen.findViewById(R.id.activity_zeta_web_view);
        ShadowWebView page = shadowOf(webView);
        idleUntil("Zeta page", () -> page.getLastLoadedUrl() != null);
        String result = http("GET", page.getLastLoadedUrl() + "&outcome=" + outcome, null);
        assertTrue(result, result.startsWith("https://api.example/uaa/zeta/" + outcome));
        page.getWebViewClient().onPageFinished(webView, result);
        return screen;
    }

    /** Paid on the Zeta page: the wallet is credited at the backend and on the phone with the amount chosen. */
    @Test
    public void paidRechargeMovesTheBalance() throws Exception {
        int walletId = wallet(4660);
        ZetaActivity screen = recharge(walletId, "success");
        assertEquals(screen.getString(R.string.walletRechargeDone), PaymentTestSupport.dialogMessage());
        assertEquals("1000/1000", balances(walletId));
        assertEquals(List.of("19:1000"), storedRecharges(walletId));
    }

    /** Cancelled on the Zeta page: the message, nothing moves, and an amount can be chosen again. */
    @Test
    public void cancelledRechargeLeavesTheBalance() throws Exception {
        int walletId = wallet(4660);
        ZetaActivity screen = recharge(walletId, "failure");
        assertEquals(screen.getString(R.string.satispay_115_affaire), PaymentTestSupport.dialogMessage());
        confirmDialog();
        assertTrue(screen.findViewById(R.id.first_amount_button).isEnabled());
        assertEquals("0/0", balances(walletId));
        assertTrue(storedRecharges(walletId).isEmpty());
    }

    /** A token the backend no longer takes: the screen asks to log in again instead of waiting forever. */
    @Test
    public void expiredTokenAsksToLogIn() throws Exception {
        int walletId = wallet(4660);
        prefs.edit().putString("access_token", "expired").commit();
        ZetaActivity screen = Robolectric.buildActivity(ZetaActivity.class, new Intent(app,
                ZetaActivity.class).putExtra("accountId", walletId)).setup().get();
        idleUntil("login dialog", () -> screen.getString(R.string.mustLogin).equals(dialogMessage()));
    }
}
