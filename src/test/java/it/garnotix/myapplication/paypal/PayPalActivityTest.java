package it.garnotix.myapplication.paypal;

import static it.garnotix.myapplication.summary.PaymentTestSupport.balances;
import static it.garnotix.myapplication.summary.PaymentTestSupport.http;
import static it.garnotix.myapplication.summary.PaymentTestSupport.storedRecharges;
import static it.garnotix.myapplication.summary.PaymentTestSupport.wallet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The web engine's part is played here: the injected script's calls to the backend and to the app's interface. */
public class PayPalActivityTest extends AppTestBase {

    /** The value the app gave the script ("name = "value"", the interface "window["name"]"). */
    private static String var(String script, String name) {
        Matcher m = Pattern.compile(Pattern.quote(name) + "[ =\\[]+\"([^\"]*)\"").matcher(script);
        assertTrue(name, m.find());
        return m.group(1);
    }

    private PayPalActivity open(int walletId) {
        return Robolectric.buildActivity(PayPalActivity.class, new Intent(app,
                PayPalActivity.class).putExtra("accountId", walletId)).setup().get();
    }

    /** Picks 5.00 and taps recharge; returns the web view that loads the checkout page. */
    private WebView checkout(int walletId) {
        PayPalActivity screen = open(walletId);
        TextView first = screen.findViewById(R.id.first_amount_button);
        idleUntil("recharge sizes", () -> first.getText().toString().startsWith("5"));
        first.performClick();
        screen.findViewById(R.id.activity_paypal_recharge_button).performClick();
        return screen.findViewById(R.id.activity_paypal_web_view);
    }

    /** Picks 5.00, taps recharge and plays the checkout page with the payer's outcome at PayPal; returns the dialog's text. */
    private String recharge(int walletId, String outcome) throws Exception {
        WebView webView = checkout(walletId);
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://payments.example/uaa/paypal/checkout", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        String script = page.getLastEvaluatedJavascript();
        PayPalActivity.WebAppInterface app = (PayPalActivity.WebAppInterface) page.getJavascriptInterface(var(script, "window"));

        String identity = "\"accountId\":\"" + var(script, "accountId") + "\",\"mobileUid\":\"" + var(script, "mobileUid") + "\"";
        JsonObject created = JsonParser.parseString(http("POST", var(script, "createUrl"),
                "{" + identity + ",\"amount\":\"" + var(script, "amount") + "\"}")).getAsJsonObject();
        app.responseCreatePayment(created.get("status").getAsString());
        Matcher payer = Pattern.compile("id=\"payerId\">(PAYER\\w+)<").matcher(http("GET", created.get("approvalUrl").getAsString() + outcome, null));
        app.responseExecutePayment(http("POST", var(script, "executeUrl"), "{" + identity + ",\"paymentId\":\""
                + created.get("paymentId").getAsString() + "\",\"payerId\":" + (payer.find() ? "\"" + payer.group(1) + "\"" : "null") + "}"));
        return PaymentTestSupport.dialogMessage();
    }

    /** The payer approves 5.00: the wallet is credited at the backend and on the phone. */
    @Test
    public void approvedPaymentMovesTheBalance() throws Exception {
        int walletId = wallet(169);
        assertEquals(app.getString(R.string.walletRechargeDone), recharge(walletId, ""));
        assertEquals("500/500", balances(walletId));
        assertEquals(List.of("17:500"), storedRecharges(walletId));
    }

    /** The payer cancels at PayPal: the backend refuses to execute and the app says so. */
    @Test
    public void cancelledPaymentLeavesTheBalance() throws Exception {
        int walletId = wallet(169);
        assertEquals(app.getString(R.string.unexpected_error), recharge(walletId, "&outcome=cancel"));
        assertEquals("0/0", balances(walletId));
        assertTrue(storedRecharges(walletId).isEmpty());
    }

    /** The script that carries the token goes to the own checkout page alone, not to the pages it leads to. */
    @Test
    public void scriptGoesToTheCheckoutPageAlone() throws Exception {
        WebView webView = checkout(wallet(169));
        ShadowWebView page = shadowOf(webView);
        page.getWebViewClient().onPageFinished(webView, "https://www.sandbox.paypal.com/checkoutnow?token=EC-1");
        assertNull(page.getLastEvaluatedJavascript());
    }

    /** A token the backend no longer knows asks to log in again; a merchant without PayPal recharges says so. */
    @Test
    public void expiredTokenOrMerchantWithoutPayPalSaySo() throws Exception {
        int walletId = wallet(169);
        prefs.edit().putString("access_token", "expired").commit();
        open(walletId);
        assertEquals(app.getString(R.string.mustLogin), PaymentTestSupport.dialogMessage());
        open(wallet(777));
        assertEquals(app.getString(R.string.merchantNotEnabled), PaymentTestSupport.dialogMessage());
    }
}
