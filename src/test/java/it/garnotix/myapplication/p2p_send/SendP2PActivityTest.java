/*
 * Drives the peer-to-peer transfer screen end to end against the backend test double: `receiver`
 * registers a second wallet and reads its e-mail, and `send` opens the screen for the sender's
 * wallet, fills amount, address and text, taps send and runs the main looper. Each test then
 * checks the dialog or toast, the shown balance, the backend's balances, its last push and the
 * stored recharges. Toast and dialog shadows are reset inside `send`, so every check sees only the
 * outcome of the latest send.
 */
package it.garnotix.myapplication.p2p_send;

import static it.garnotix.myapplication.qrcode.QrTestSupport.credit;
import static it.garnotix.myapplication.qrcode.QrTestSupport.mobileUid;
import static it.garnotix.myapplication.summary.PaymentTestSupport.confirmDialog;
import static it.garnotix.myapplication.summary.PaymentTestSupport.balances;
import static it.garnotix.myapplication.summary.PaymentTestSupport.storedRecharges;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.myapplication.util.Util;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendState;

public class SendP2PActivityTest extends AppTestBase {

    /** A user with a wallet of merchant 169 (the receiver); returns the e-mail. */
    private static String receiver() throws Exception {
        // The e-mail is read from the backend's reply for the current mobileUid, along the path
        // userInfo, userProfile, email.
        PaymentTestSupport.wallet(169);
        return JsonParser.parseString(PaymentTestSupport.http("POST", "https://wallet.host.example/wallet/v8/userInfoWithWallets",
                "{\"mobileDetails\":{\"mobileUid\":\"" + mobileUid() + "\"}}")).getAsJsonObject()
                .getAsJsonObject("userInfo").getAsJsonObject("userProfile").get("email").getAsString();
    }

    private static SendP2PActivity send(int walletId, String amount, String email, String text) {
        // The wallet to send from is passed as the "accountId" extra; `setup()` takes the activity
        // through create, start and resume before the fields are filled.
        SendP2PActivity screen = Robolectric.buildActivity(SendP2PActivity.class, new Intent(RuntimeEnvironment.getApplication(), SendP2PActivity.class)
                .putExtra("accountId", walletId)).setup().get();
        ((TextView) screen.findViewById(R.id.send_credit_edit_text)).setText(amount);
        ((TextView) screen.findViewById(R.id.receiver_address_edit_text)).setText(email);
        ((TextView) screen.findViewById(R.id.send_text_edit_text)).setText(text);
        // The resets come after setup and before the tap, so a toast or dialog left by an earlier
        // send is not mistaken for this one; the `assertNull` checks below depend on it.
        ShadowToast.reset();
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.send_p2p_recharge_button).performClick();
        // Runs the work the tap posted to the main looper, so the result is in place when the
        // caller asserts.
        ShadowLooper.shadowMainLooper().idle();
        return screen;
    }

    /** A transfer to a registered user takes the credit off the sender's wallet, for the receiver to redeem. */
    @Test
    public void transferToARegisteredUserMovesTheCredit() throws Exception {
        String to = receiver();
        int walletId = PaymentTestSupport.wallet(169);
        // The amounts work in cents: "4.50" arrives as 450, and 1000 less 450 leaves the 550
        // checked below.
        credit(walletId, 1000);
        SendP2PActivity screen = send(walletId, "4.50", to, "Buon caffè");
        assertEquals(screen.getString(R.string.p2p_send_success), PaymentTestSupport.dialogMessage());
        assertEquals(Util.formatToStringAmount(550, 2, "EUR"), ((TextView) screen.findViewById(R.id.activity_send_p2p_balance)).getText().toString());
        assertEquals("550/550", balances(walletId));
        // The last push is the one this transfer produced.
        BackendState.Push push = BackendState.pushes().get(BackendState.pushes().size() - 1);
        assertEquals(List.of("3", "450"), List.of(push.data.get("type"), push.data.get("amount")));
        assertEquals(List.of("15:450"), storedRecharges(walletId));
        // Confirming the success dialog is what closes the screen.
        confirmDialog();
        assertTrue(screen.isFinishing());
    }

    /** Unknown receiver, amount over the balance, bad e-mail, and an amount of nothing: messages, nothing sent. */
    @Test
    public void refusesUnknownReceiverOverBalanceBadMailAndNoAmount() throws Exception {
        String to = receiver();
        int walletId = PaymentTestSupport.wallet(169);
        credit(walletId, 1000);

        // An address the backend does not know gives the failure prefix, a colon and a line break,
        // then the not-found suffix.
        SendP2PActivity screen = send(walletId, "2", "nobody@example.org", "ciao");
        assertEquals(screen.getString(R.string.p2p_send_failed_prefix) + ":\n" + screen.getString(R.string.receiver_not_found_suffix), PaymentTestSupport.dialogMessage());

        // 10.01 is 1001 cents, one more than the 1000 credited, so the amount is refused locally
        // with a toast.
        screen = send(walletId, "10.01", to, "ciao");
        assertEquals(screen.getString(R.string.exceeds_balance_warning), toastText());
        // "nobody@example" has no dot after the @ and is refused as an invalid address.
        screen = send(walletId, "2", "nobody@example", "ciao");
        assertEquals(screen.getString(R.string.error_invalid_email), toastText());
        // Neither "0" nor "." produces a dialog; because `send` cleared the dialog shadow, a null
        // latest dialog means this send showed none.
        for (String amount : new String[]{"0", "."}) {
            send(walletId, amount, to, "ciao");
            assertNull(amount, ShadowDialog.getLatestDialog());
        }
        // After all the refusals the wallet still holds its 1000.
        assertEquals("1000/1000", balances(walletId));
    }

    /** 0.29 sends 29 cents, then all the rest can go; a stale token and a status this app does not know end with their messages. */
    @Test
    public void sendsTheCentsTypedAndEndsOnAStaleTokenOrAnUnknownStatus() throws Exception {
        String to = receiver();
        int walletId = PaymentTestSupport.wallet(169);
        credit(walletId, 1000);
        SendP2PActivity screen = send(walletId, "0.29", to, "ciao");
        assertEquals(screen.getString(R.string.p2p_send_success), PaymentTestSupport.dialogMessage());
        // 0.29 is read as 29 cents, and 1000 less 29 is 971.
        assertEquals("971/971", balances(walletId));
        // Sending the remaining 9.71 brings the wallet to exactly zero and still succeeds.
        send(walletId, "9.71", to, "ciao");
        assertEquals(screen.getString(R.string.p2p_send_success), PaymentTestSupport.dialogMessage());
        assertEquals("0/0", balances(walletId));

        // The error path is fed directly with a status the app does not recognise; the dialog then
        // shows only the failure prefix, without a suffix.
        screen.taskFailedWithError(new Gson().fromJson("{\"status\":\"DAILY_LIMIT_REACHED\"}", P2PDTO.class));
        assertEquals(screen.getString(R.string.p2p_send_failed_prefix), dialogMessage());

        // The wallet is at zero here, so 100 is credited first; a 1-unit send then passes the
        // balance check and fails only on the token.
        credit(walletId, 100);
        // The backend double does not accept this token, so the next request ends with the login
        // message.
        prefs.edit().putString("access_token", "expired").commit();
        send(walletId, "1", to, "ciao");
        assertEquals(screen.getString(R.string.mustLogin), PaymentTestSupport.dialogMessage());
    }
}
