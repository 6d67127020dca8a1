package it.garnotix.myapplication.paypal;

import static it.garnotix.myapplication.summary.PaymentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garnotix.myapplication.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The web engine's part is played here: the injected script's calls to the backend and to the app's interface. */
@RunWith(RobolectricTestRunner.class)
public class PayPalActivityTest {

    /** The value the app gave the script ("name = "value"", the interface "window["name"]"). */
    private static String var(String script, String name) {
        Matcher m = Pattern.compile(Pattern.quote(name) + "[ =\\[]+\"([^\"]*)\"").matcher(script);
        assertTrue(name, m.find());
        return m.group(1);
    }

    /** Picks 5.00, taps recharge and plays the checkout page with the payer's outcome at PayPal; returns the dialog's text. */
    private static String recharge(int walletId, String outcome) throws Exception {
        PayPalActivity screen = Robolectric.buildActivity(PayPalActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PayPalActivity.class).putExtra("accountId", walletId)).setup().get();
        TextView first = screen.findViewById(R.id.first_amount_button);
        idleUntil(() -> first.getText().toString().startsWith("5"));
        first.performClick();
        screen.findViewById(R.id.activity_paypal_recharge_button).performClick();
        WebView webView = screen.findViewById(R.id.activity_paypal_web_view);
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
        return dialogMessage();
    }

    /** J20: the payer approves 5.00: the wallet is credited at the backend and on the phone. */
    @Test
    public void approvedPaymentMovesTheBalance() throws Exception {
        int walletId = wallet(169);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.walletRechargeDone), recharge(walletId, ""));
        assertEquals("500/500", balances(walletId));
        assertEquals(List.of("17:500"), storedRecharges(walletId));
    }

    /** The payer cancels at PayPal: the backend refuses to execute and the app says so. */
    @Test
    public void cancelledPaymentLeavesTheBalance() throws Exception {
        int walletId = wallet(169);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unexpected_error), recharge(walletId, "&outcome=cancel"));
        assertEquals("0/0", balances(walletId));
        assertTrue(storedRecharges(walletId).isEmpty());
    }
}
