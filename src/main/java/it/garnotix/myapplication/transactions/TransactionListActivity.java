/*
 * Shows one wallet's locally stored transactions in a list, together with this month's expenses
 * and recharges fetched from a web API, and offers bottom-navigation routes to other screens.
 * onCreate reads the wallet id from the launching intent and looks the wallet up through the
 * shared database manager. It then fills the list adapter with temporary transactions that match
 * the wallet's location code and merchant id, and starts the summary request. The summary views
 * stay hidden behind a progress bar until the request answers. The adapter picks a sign and a
 * label for each transaction type and formats amounts with the wallet's decimal places and
 * currency. The database manager is obtained in onCreate and closed in onDestroy, and the gifts
 * action branches on how many wallets are stored.
 */
package it.garnotix.myapplication.transactions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceActivity;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Must be started with an int extra under the key accountId; when the extras, the wallet or the
 * list view are missing, the activity shows an error toast and finishes before building the rest
 * of the screen.
 */
public class TransactionListActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "TransactionListActivity";
    /**
     * Set in onCreate before any view is built and read later by the summary callback and by every
     * adapter bind, so both rely on onCreate having found the wallet.
     */
    private Wallet currentWallet;
    private AppCompatTextView monthlyExpensesTextView;
    private AppCompatTextView monthlyRechargesTextView;
    /**
     * This label and the next one start invisible and are shown only when the summary response
     * arrives.
     */
    private AppCompatTextView txtMonthlyExpenses;  // label
    private AppCompatTextView txtMonthlyRecharges; // label
    /**
     * Taken from the intent extras and used as the path segment of the summary request URL.
     */
    private int walletId;
    private DBManager dbManager;

    /**
     * Filled from shared preferences just before the request is queued, and read again in
     * getHeaders when Volley sends the request.
     */
    private String accessToken;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);

        this.dbManager = DBManager.getInstance(this);
        // Tengo solo le ultime 20 transazioni registrate in locale
        dbManager.retainLastTwentyTempTransactions();

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no wallet id to work with, so the screen closes instead of
        // showing an empty list.
        if (bundle == null) {
            Log.e(LOG_TAG, "Errore: bundle = null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }
        // Bundle.getInt yields 0 when the key is absent, and that 0 then goes to the wallet lookup
        // below.
        this.walletId = bundle.getInt("accountId");

        currentWallet = dbManager.findWalletById(walletId);
        if(currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        initToolbar();
        RecyclerView recyclerView = findViewById(R.id.transaction_list);
        if (recyclerView == null) {
            Log.e(LOG_TAG, "Errore: recyclerView = null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is filtered by the wallet's location code and merchant id rather than by
        // walletId itself.
        List<TransazioneTemp> elencoTransazioni = this.dbManager.getAllTempTransactionsByLocAndMid(
                currentWallet.getLocationCode(), currentWallet.getMerchantId());
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(elencoTransazioni));

        AppCompatTextView txtMerchant = findViewById(R.id.activity_transaction_list_merchant_name);
        txtMonthlyExpenses = findViewById(R.id.txtMonthlyExpenses);
        txtMonthlyRecharges = findViewById(R.id.txtMonthlyRecharges);
        monthlyExpensesTextView = findViewById(R.id.monthlyExpenses);
        monthlyRechargesTextView = findViewById(R.id.monthlyRecharges);
        progressBar = findViewById(R.id.pBar);

        txtMerchant.setText(currentWallet.getName());
        // The four summary views stay invisible and the progress bar is shown until the request
        // answers; the success callback reverses this.
        txtMonthlyExpenses.setVisibility(View.INVISIBLE);
        txtMonthlyRecharges.setVisibility(View.INVISIBLE);
        monthlyExpensesTextView.setVisibility(View.INVISIBLE);
        monthlyRechargesTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Reads the access token and queues the summary request; the URL is built from the
        // walletId field.
        callForExpensesAndRecharges(walletId);


        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        // Highlights the wallets tab, because this screen is reached from the wallets section.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

        // The listener always returns false, so the bar does not move its highlight to the tapped
        // item. The wallets item just finishes this screen, while home, notifications and menu
        // start new activities on top of it without finishing it.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    Intent intentHome = new Intent(TransactionListActivity.this, MainActivity.class);
                    startActivity(intentHome);

                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    Intent intentNotifications = new Intent(TransactionListActivity.this, NotificationListActivity.class);
                    startActivity(intentNotifications);
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sideBar = new Intent(TransactionListActivity.this, SidebarActivity.class);
                    startActivity(sideBar);
                    overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
                    break;
            }
            return false;
        });

    }

    @Override
    protected void onDestroy() {
        // Closes the database before the superclass teardown, pairing with the getInstance call in
        // onCreate.
        this.dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * GONE rather than INVISIBLE, so the bar also gives up its layout space.
     */
    private void hideProgressBar() { progressBar.setVisibility(View.GONE); }

    /**
     * Branches on the number of stored wallets: with 0 it shows an alert, with 1 it goes straight
     * to the gift screen, and with 2 it shows a dialog listing both; any other count does nothing.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> elencoWallet = this.dbManager.getAllWallets();

        // Built up front but shown only in the two-wallet case.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        switch (elencoWallet.size()) {
            case 0:
                showAlertDialog(
                        getString(R.string.you_need_a_wallet),
                        getString(android.R.string.ok),
                        null
                );
                break;
            case 1:
                Wallet wallet = elencoWallet.get(0);
                WalletChoiceUtil.goToGiftActivity(this, wallet.getId());
                break;
            case 2:
                // se ho due wallets mi compare il dialog con le due wallets
                View walletsDialog = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialog.setView(walletsDialog);
                dialog.show();

                ConstraintLayout layoutWallet1 = walletsDialog.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialog.findViewById(R.id.layoutWallet2);

                AppCompatTextView txtMerchant1 = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView txtCredit1 = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_1_credit);

                AppCompatTextView txtMerchant2 = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView txtCredit2 = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = elencoWallet.get(0);
                txtMerchant1.setText(wallet1.getName());
                // Balances here are formatted with the wallet's scale factor as well, and then the
                // currency symbol is shrunk inside the text view.
                final String balanceString1 = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(txtCredit1, balanceString1);

                Wallet wallet2 = elencoWallet.get(1);
                txtMerchant2.setText(wallet2.getName());
                final String balanceString2 = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(txtCredit2, balanceString2);

                // Each row carries its own wallet id, so a tap on a row opens gifts for that
                // wallet.
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));

                break;
        }
    }

    private void callForExpensesAndRecharges(int id) {

        // Reads the private preferences file named myPreferences, where the stored access token is
        // kept.
        SharedPreferences sharedPref = this.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        this.accessToken = Util.getStoredAccessToken(sharedPref);
        getMonthlySummaryTask();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_transaction_list_tool_bar);
        // An empty title keeps the toolbar free of text before it becomes the support action bar.
        if (toolbar != null) toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void getMonthlySummaryTask() {

        // a queue for this request alone, stopped once it has answered
        RequestQueue queue = Volley.newRequestQueue(this);
        // The listener fires once the request has finished, whether it succeeded or failed, and
        // stops this queue so it does not keep running after its only request.
        queue.addRequestFinishedListener(request -> queue.stop());
        // The int id fills the %s placeholder as a decimal string, so walletId 42 gives a path
        // ending in /activity/42.
        String url = String.format("https://api.example/wallet/v1/accounts/activity/%s", this.walletId);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                response -> {
                    Log.d(LOG_TAG, "GetMonthlySummaryTask eseguito con successo: " + response);
                    // From here the progress bar is replaced by the four summary views, labels
                    // included.
                    hideProgressBar();
                    txtMonthlyExpenses.setVisibility(View.VISIBLE);
                    txtMonthlyRecharges.setVisibility(View.VISIBLE);
                    monthlyExpensesTextView.setVisibility(View.VISIBLE);
                    monthlyRechargesTextView.setVisibility(View.VISIBLE);



                    try {
                        // Both totals are read as ints and formatted with the wallet's decimal
                        // places and currency, using the overload without a scale factor, unlike
                        // the balances in the gift dialog.
                        int expense = response.getInt("expenses");
                        String expenseString = Util.formatToStringAmount(expense, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
                        monthlyExpensesTextView.setText(expenseString);


                        int recharge = response.getInt("recharges");

                        String rechargeString = Util.formatToStringAmount(recharge, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
                        monthlyRechargesTextView.setText(rechargeString);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                error -> {
                    Log.d(LOG_TAG, "GetMonthlySummaryTask fallito: " + error);
                    // On failure only the progress bar is hidden; the summary views stay invisible
                    // and a toast reports the error.
                    hideProgressBar();

                    ToastManager.showCustomToast(R.string.error_getting_monthly_totals, this);


                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // A new map is built on each call, so whatever token the field holds when the
                // request is sent goes out as a Bearer credential.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Declares a JSON content type even though this GET request carries no body.
                return "application/json; charset=utf-8";
            }
        };

        // Each attempt gets a 40-second timeout, and because retry rethrows at once, the first
        // failure goes straight to the error listener.
        jsObjRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 40000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 40000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // no retries: hand the error to the error listener
                throw error;
            }
        });

        queue.add(jsObjRequest);
    }

    /**
     * Same count-based branching as the gifts action, but aimed at the summary screen: 0 shows an
     * alert, 1 opens the summary for that wallet, 2 opens the wallet choice screen, and other
     * counts do nothing.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> elencoWallet = this.dbManager.getAllWallets();
        switch (elencoWallet.size()) {
            case 0:
                showAlertDialog(
                        getString(R.string.you_need_a_wallet),
                        getString(android.R.string.ok),
                        null
                );
                break;
            case 1:
                Wallet wallet = elencoWallet.get(0);
                WalletChoiceUtil.goToSummaryActivity(this, wallet.getId());
                break;
            case 2:
                    // se ho due wallets apro la scelta del wallet
                Intent intent = new Intent(this, WalletChoiceActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Holds the list passed in at creation and shows its items in that order; nothing in the
     * adapter reloads the list later.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<TransazioneTemp> elencoTransazioni;

        SimpleItemRecyclerViewAdapter(List<TransazioneTemp> elencoTransazioni) {
            this.elencoTransazioni = elencoTransazioni;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.transaction_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // The bound record is kept on the holder next to its views.
            holder.mItem = this.elencoTransazioni.get(position);
            long amountCoins = elencoTransazioni.get(position).getItemPrice();
            String time = Util.convertToReadableTime(elencoTransazioni.get(position).getTimestamp());


            holder.mTimestampView.setText(time);
            String sign = "";
            // An unknown code gives null, which sends the row to the else branch further down,
            // where it gets the generic label and no sign.
            SelfBlueTransactionType type = SelfBlueTransactionType.getEnumForCode(elencoTransazioni.get(position).getTransaction_type());
            if (type != null) {
                switch (type) {
                    case ACQUISTO_SU_VENDING_MACHINE:
                    case INVIO_CREDITO_P2P: {
                        // Purchases and sent transfers are the only types shown with a minus; the
                        // other named types get a plus, and the default case leaves the sign
                        // empty.
                        sign = "- ";




                        if (type == SelfBlueTransactionType.ACQUISTO_SU_VENDING_MACHINE) {
                            holder.txtIdWallet.setText(getString(R.string.purchase));
                        } else {

                            // Looks up the counterpart email by the record id; null becomes an
                            // empty string so the formatted text still receives an argument.
                            String associatedMail = dbManager.findAssociatedMailByTransactionRecordId(elencoTransazioni.get(position).getId());
                            if (associatedMail == null) {
                                associatedMail = "";
                            }
                            final String text = getString(R.string.transaction_p2p_sent, associatedMail);
                            holder.txtIdWallet.setText(text);
                        }


                    }
                    break;


                    case RICEZIONE_CREDITO_P2P: {
                        sign = "+ ";
                        // Received transfers use the same email lookup and null handling as sent
                        // ones, with a plus sign and the received text.
                        String associatedMail = dbManager.findAssociatedMailByTransactionRecordId(elencoTransazioni.get(position).getId());
                        if (associatedMail == null) {
                            associatedMail = "";
                        }
                        final String text = getString(R.string.transaction_p2p_received, associatedMail);
                        holder.txtIdWallet.setText(text);
                    }
                    break;
                    case RIMBORSO_VIA_VENDING_MACHINE:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.vending_machine_refund));
                        break;
                    case RICARICA_CONTANTI:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.rechargeCoins));
                        break;

                    case RICARICA_QRCODE:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.scanQR));
                        break;

                    case RICARICA_BRAINTREE:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.rechargeCard));
                        break;

                    case RICICLO:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.cashback_recycle));
                        break;

                    case RICARICA_OMAGGIO:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.bonus_recharge));
                        break;
                    case RICARICA_ZETA:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.zeta_recharge));
                        break;

                    case RICARICA_SATISPAY:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.satispay_recharge));
                        break;

                    case RICARICA_PAYPAL:
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.paypal_recharge));
                        break;
                    case RIMBORSO_DA_GESTORE: {
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.frontend_refund));
                    }
                    break;

                    case RICARICA_DA_GESTORE: {
                        sign = "+ ";
                        holder.txtIdWallet.setText(getString(R.string.frontend_recharge));
                    }
                    break;

                    default:
                        holder.txtIdWallet.setText(getString(R.string.other_transaction_type));
                        break;
                }
                // The sign is prepended to the formatted amount, so a purchase reads as "- "
                // followed by the amount in the wallet's currency.
                final String amountStr = sign + Util.formatToStringAmount((int) amountCoins, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());

                holder.mBalanceView.setText(amountStr);



            } else {
                // Unrecognised codes get the generic label, and since sign is still empty the
                // amount is shown without a prefix.
                holder.txtIdWallet.setText(getString(R.string.other_transaction_type));
                final String amountStr = sign + Util.formatToStringAmount((int) amountCoins, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
                holder.mBalanceView.setText(amountStr);


            }

        }

        @Override
        public int getItemCount() {
            // One row per transaction loaded in onCreate; an empty list shows no rows.
            return this.elencoTransazioni.size();
        }

        /**
         * Looks up the three text views once when the row is created, so binds only set their
         * text.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final AppCompatTextView mBalanceView;
            final AppCompatTextView mTimestampView;
            final AppCompatTextView txtIdWallet;
            TransazioneTemp mItem;

            ViewHolder(View view) {
                super(view);
                mView = view;
                mTimestampView = view.findViewById(R.id.txtTimestampView);
                mBalanceView = view.findViewById(R.id.transaction_list_content_amount);
                txtIdWallet = view.findViewById(R.id.txtIdWallet);
            }

            @Override
            public String toString() {
                // Appends the current amount text, which helps identify the row in log output.
                return super.toString() + " '" + mBalanceView.getText() + "'";
            }
        }
    }

    /**
     * Handles a tap on one wallet row of the two-wallet gift dialog, carrying that wallet's id.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Clearing the listener first makes a second tap on the same row do nothing, so the
            // gift screen is opened once; this activity then finishes.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(TransactionListActivity.this, this.walletId);
            finish();
        }
    }
}
