/*
 * Opens the transaction list for a wallet that has one 1000 credit at the backend and two history
 * rows stored on the phone, then checks the monthly totals and the rendered rows. The totals
 * arrive asynchronously, so the screen is polled until the recharges view turns visible before any
 * text is read. The rows come from the local database and are expected newest first.
 */
package it.garnotix.myapplication.transactions;

import static it.garnotix.myapplication.qrcode.QrTestSupport.credit;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.AppTestBase;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.summary.PaymentTestSupport;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TransactionListActivityTest extends AppTestBase {

    /**
     * Reads the text of the view with that id inside parent; the cast throws ClassCastException if
     * that view is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The wallet's stored transactions, newest first, and this month's totals from the backend. */
    @Test
    public void listsStoredTransactionsWithTheMonthlyTotals() throws Exception {
        int walletId = PaymentTestSupport.wallet(169);
        credit(walletId, 1000);
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Older row, one minute before now: its 1000 is expected to render last, under the scanQR
        // label with a plus sign.
        db.insertTempTransaction(new Transazione(-1, walletId, 0x0B, 0, now - 60000, 169, 0, 1000, 0L, 5, 0, 1000, "", "", 0L));
        // Newer row with an item price of 120, expected first under the purchase label with a
        // minus sign.
        db.insertTempTransaction(new Transazione(-1, walletId, 0x01, 7, now, 169, 12, 120, 4097L, 5, 0, 880, "", "", 0L));

        TransactionListActivity screen = Robolectric.buildActivity(TransactionListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionListActivity.class).putExtra("accountId", walletId)).setup().get();
        idleUntil("monthly totals", () -> screen.findViewById(R.id.monthlyRecharges).getVisibility() == View.VISIBLE);
        assertEquals(Util.formatToStringAmount(1000, 2, "EUR"), text(screen.getWindow().getDecorView(), R.id.monthlyRecharges));
        // Expenses stay at 0 because the 120 purchase exists only in the local history, while the
        // backend only received the 1000 credit.
        assertEquals(Util.formatToStringAmount(0, 2, "EUR"), text(screen.getWindow().getDecorView(), R.id.monthlyExpenses));

        RecyclerView list = screen.findViewById(R.id.transaction_list);
        List<String> rows = new ArrayList<>();
        // Only attached children are counted, so the check relies on both rows being laid out on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.txtIdWallet) + " " + text(list.getChildAt(i), R.id.transaction_list_content_amount));
        assertEquals(List.of(screen.getString(R.string.purchase) + " - " + Util.formatToStringAmount(120, 2, "EUR"),
                screen.getString(R.string.scanQR) + " + " + Util.formatToStringAmount(1000, 2, "EUR")), rows);
    }
}
