/*
 * Lists the recharges of a wallet's loyalty card. onCreate finds the wallet from the "accountId"
 * extra. getLoyaltyOperationsList then shows a progress dialog, reads the stored access token and
 * hands both to loyaltyCardRechargesTask, which sends one authenticated Volley GET. The success
 * handler turns each element of the "recharges" array into a LoyaltyRecharge in the shared
 * loyaltyRecharges list and attaches the adapter, whose constructor hides the empty-state views
 * when the list has items. The adapter formats each amount with currentWallet's decimal places and
 * currency, so the wallet lookup must succeed before the request is sent.
 */
package it.garnotix.myapplication.loyalty_card;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyRechargesListResponseDTO;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity representing a list of Loyalty Card Recharges.
 *
 */
public class LoyaltyCardRechargesListActivity extends ActivityWithDialogs {

    private DBManager dbManager;
    private static final String LOG_TAG = "LoyaltyListActivity";
    /**
     * Filled only by the success handler and then shared with the adapter, which keeps a reference
     * to this same list.
     */
    private final List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> loyaltyRecharges = new ArrayList<>();
    /**
     * Set in onCreate and read later by the adapter when it formats amounts.
     */
    private Wallet currentWallet;
    /**
     * Empty-state views. They are hidden only when the adapter is built with at least one
     * recharge.
     */
    private ConstraintLayout noAwardsContainer;
    private AppCompatTextView noAwardsDisclaimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loyalty_awards_list);

        dbManager = DBManager.getInstance(this);

        int accountId = getIntent().getIntExtra("accountId", 0);

        currentWallet = dbManager.findWalletById(accountId);
        // Returning here means no request is sent, so the adapter never runs with a null wallet.
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        noAwardsContainer = findViewById(R.id.no_awards_container);
        noAwardsDisclaimer = findViewById(R.id.no_awards_disclaimer);

        AppCompatTextView txtMerchant = findViewById(R.id.activity_loyalty_awards_merchant);

        txtMerchant.setText(currentWallet.getName());

        //Custom toolbar
        AppCompatButton btnBack = findViewById(R.id.btn_loyalty_card_back_2);
        btnBack.setOnClickListener(view -> finish());

        // Started last, after the views that the response handler and the adapter need have been
        // looked up.
        getLoyaltyOperationsList(accountId);
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * Metodo usato per ottenere dal server la lista delle ricariche della carta fedeltà
     * @param localAccessToken access token
     * @param localAccountId account id
     */
    private void loyaltyCardRechargesTask(int localAccountId, String localAccessToken){
        // A new request queue is built for each call and stopped once its request has answered.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        String url = String.format("https://api.wallet-backend.example/wallet/v5/accounts/%s/fidelity-card/recharges", localAccountId);

        // The request has no body. Both the success handler and the error handler hide the
        // progress dialog that getLoyaltyOperationsList opened.
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    Log.i(LOG_TAG, "loyaltyCardRechargesTaskSucceeded");
                    hideProgressDialog();
                    RecyclerView recyclerView = findViewById(R.id.loyalty_operations_list);
                    // The list view is looked up only when the answer arrives. If the layout lacks
                    // it, the screen closes with an error toast.
                    if (recyclerView == null) {
                        Log.e(LOG_TAG, "Errore: recyclerView = null");
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                        finish();
                        return;
                    }
                    // An empty JSON object skips parsing entirely: no adapter is set, no toast is
                    // shown and the empty-state views stay as they are.
                    if (response.length() != 0)
                        try {
                            // A missing "recharges" key throws and goes to the catch below. No
                            // adapter is set in that case, and the user is told.
                            JSONArray allTransactions = response.getJSONArray("recharges");
                            if (allTransactions.length() != 0) {
                                // Each element must hold an integer amount and a long date. If one
                                // element fails midway, the earlier elements stay in
                                // loyaltyRecharges but the adapter is never set.
                                for (int i = 0; i < allTransactions.length(); i++) {
                                    LoyaltyRechargesListResponseDTO.LoyaltyRecharge loyaltyRecharge = new LoyaltyRechargesListResponseDTO.LoyaltyRecharge();
                                    JSONObject singleTransaction = allTransactions.getJSONObject(i);
                                    loyaltyRecharge.setAmount(singleTransaction.getInt("amount"));
                                    loyaltyRecharge.setDate(singleTransaction.getLong("date"));
                                    loyaltyRecharges.add(loyaltyRecharge);
                                    Log.d(LOG_TAG, "Loyalty recharges: " + loyaltyRecharges);
                                }
                            }

                            // Also reached when the array is empty, which gives an adapter with
                            // zero items that leaves the empty-state views shown.
                            recyclerView.setLayoutManager(new LinearLayoutManager(this));
                            recyclerView.setAdapter(new LoyaltyOperationsListActivityRecyclerViewAdapter(loyaltyRecharges));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                        }
                },
                error -> {
                    // Network failures, error status codes and timeouts end here once the retry
                    // policy rethrows the error.
                    Log.e(LOG_TAG, "Errore: LoyaltyCardRechargesTask fallito: " + error);
                    hideProgressDialog();
                    ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                }
        )
        {
            // Passing some request headers
            @Override
            public Map<String, String> getHeaders() {
                // Sends the stored token as a Bearer credential and the device language code, for
                // example "it" for an Italian locale.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + localAccessToken);
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }
        };

        objectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt may wait up to 40000 ms, that is 40 seconds.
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

        queue.add(objectRequest);
    }

    /**
     * The progress dialog opens before the request, so the response and error handlers have one to
     * hide.
     */
    private void getLoyaltyOperationsList(int accountId) {
        showProgressDialog();
        SharedPreferences prefs = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // The token is read from the same myPreferences file that LoyaltyCardActivity reads the
        // user's name from.
        String accessToken = Util.getStoredAccessToken(prefs);
        loyaltyCardRechargesTask(accountId, accessToken);
    }

    /**
     * An inner class, so its constructor can reach the activity's empty-state views and its binder
     * can reach currentWallet.
     */
    public class LoyaltyOperationsListActivityRecyclerViewAdapter
            extends RecyclerView.Adapter<LoyaltyOperationsListActivityRecyclerViewAdapter.ViewHolder> {

        private final List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> loyaltyOperations;

        LoyaltyOperationsListActivityRecyclerViewAdapter(List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> items) {
            loyaltyOperations = items;
            // The views are only hidden here, and this code never makes them visible again.
            if (items.size() != 0) {
                noAwardsContainer.setVisibility(View.GONE);
                noAwardsDisclaimer.setVisibility(View.GONE);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loyalty_awards_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Stores the row's recharge on the holder before its date and amount are formatted.
            holder.mItem = loyaltyOperations.get(position);

            String readableTimestamp = Util.convertToReadableTime(holder.mItem.getDate());
            holder.timestampTextView.setText(readableTimestamp);

            // The amount is formatted with the wallet's decimal places and currency.
            String readableAmount = Util.formatToStringAmount(holder.mItem.getAmount(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
            holder.pointsAmount.setText(readableAmount);
        }

        @Override
        public int getItemCount() {
            return loyaltyOperations.size();
        }

        /**
         * Holds the two text views of one loyalty_awards_list_content row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final AppCompatTextView timestampTextView;
            final AppCompatTextView pointsAmount;

            LoyaltyRechargesListResponseDTO.LoyaltyRecharge mItem;

            ViewHolder(View view) {
                super(view);
                mView = view;
                timestampTextView = mView.findViewById(R.id.txtTimestamp);
                pointsAmount = mView.findViewById(R.id.loyalty_reward_won);
            }

            @Override
            @NonNull
            public String toString() {
                // Appends the displayed amount to the default text, for log output.
                return super.toString() + " '" + pointsAmount.getText() + "'";
            }
        }
    }

}
