/*
 * Shows which promotions a user has with the merchant behind one wallet and offers bottom-bar
 * navigation to other screens. onCreate resolves the wallet from the "accountId" intent extra and
 * stops the screen if it is missing. Otherwise it starts the promotions GET request and then binds
 * the views. The request's listener reads three promotion objects from the JSON reply and fills
 * three stacked containers used as slots, top first, so enabled promotions leave no empty slot
 * above them. The gifts tab counts stored wallets to decide between an alert, a two-wallet chooser
 * dialog or opening the gift screen directly.
 */
package it.garnotix.myapplication.promotions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The progress and alert dialog helpers called below are not declared here and come from
 * ActivityWithDialogs.
 */
public class PromotionsActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "PromotionsActivity";

    /**
     * Used both to resolve the wallet in onCreate and to list every wallet when the gifts tab is
     * tapped.
     */
    private DBManager dbManager;

    //UI Layouts
    private ConstraintLayout birthdayPromoLayout;
    /**
     * These three containers act as ordered slots: the birthday container is the top slot, the
     * cards container the second and the free drinks container the third, whatever promotion they
     * end up showing.
     */
    private ConstraintLayout cardsPromoLayout;
    private ConstraintLayout freeDrinksPromoLayout;
    //UI elements
    private AppCompatTextView birthdayPromoText;
    private AppCompatTextView birthdayPromoBalance;
    private AppCompatTextView birthdayPromoCreditText;
    private AppCompatTextView cardsPromoText;
    private AppCompatTextView cardsPromoBalance;
    private AppCompatTextView cardsFreeCreditText;
    private AppCompatTextView freeDrinksPromoText;
    private AppCompatTextView freeDrinksPromoBalance;
    private AppCompatTextView freeDrinksPromoDetails;

    // API calls vars
    private String accessToken;
    /**
     * Set only when the wallet is found, since it is read from that wallet.
     */
    private String merchantId;

    //Data
    private Wallet currentWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promotions);

        // The access token comes from the "myPreferences" file and is sent later as a bearer token
        // in the request headers.
        dbManager = DBManager.getInstance(this);
        SharedPreferences sp = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(sp);
        // Falls back to 0 when the extra is absent, and the lookup below then decides whether the
        // screen can go on.
        int walletId = getIntent().getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(walletId);

        if(currentWallet == null){

            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));

            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            // Returning here leaves every view field unbound, which is fine because the request is
            // never started on this path.
            finish();
        }
        else{ //wallet not null

           // Kept as a String because it is only pasted into the request URL.
           merchantId = String.valueOf(currentWallet.getMerchantId()); //Promotions referred to a single merchant, so I take merchantId from current wallet

            //make API call to get promotions in user context
            callToGetUserPromotions();

            //UI
            birthdayPromoLayout = findViewById(R.id.birthday_promo_container);
            // The request was already queued above, but its listeners run on the main thread after
            // onCreate returns, so these views are bound before the reply is used.
            birthdayPromoText = findViewById(R.id.birthday_promo_hint);
            birthdayPromoBalance = findViewById(R.id.birthday_promo_balance);
            birthdayPromoCreditText = findViewById(R.id.of_free_birthday_credit_txt);

            cardsPromoLayout = findViewById(R.id.cards_promo_container);
            cardsPromoText = findViewById(R.id.cards_promo_hint);
            cardsPromoBalance = findViewById(R.id.cards_promo_balance);
            cardsFreeCreditText = findViewById(R.id.of_free_card_credit_txt);

            freeDrinksPromoLayout = findViewById(R.id.free_drinks_promo_container);
            freeDrinksPromoText = findViewById(R.id.free_drinks_promo_hint);
            freeDrinksPromoBalance = findViewById(R.id.free_drinks_promo_balance);
            freeDrinksPromoDetails = findViewById(R.id.free_drinks_promo_details_txt);

            //set title
            AppCompatTextView title = findViewById(R.id.activity_promotions_merchant);
            title.setText(currentWallet.getName());

            // Placeholder for the third slot, replaced only when all three promotions are enabled.
            freeDrinksPromoDetails.setText(getString(R.string.free_products, "All")); //Default value

            //Setting up Bottom navigation view
            BottomNavigationView navView = findViewById(R.id.bottom_navigation_view);
            // Selected before the listener is attached, so this call cannot trigger the wallets
            // case that finishes the activity.
            navView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
            //SHOWING LABELS OF BOTTOM NAVIGATION VIEW
            navView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
            // The wallets tab finishes this screen to go back rather than starting a new one, and
            // the menu tab uses a slide animation.
            navView.setOnItemSelectedListener(item -> {
                switch (item.getItemId()) {
                    case R.id.bottom_navigation_view_home:
                        startActivity(new Intent(this, MainActivity.class));
                        break;
                    case R.id.bottom_navigation_view_wallets:
                        this.finish();
                        break;
                    case R.id.bottom_navigation_view_gifts:
                        makeActionDependingOnNumberOfActiveWalletsForGifts();
                        break;
                    case R.id.bottom_navigation_view_notifications:
                        startActivity(new Intent(this, NotificationListActivity.class));
                        break;
                    case R.id.bottom_navigation_view_menu:
                        Intent intent = new Intent(PromotionsActivity.this, SidebarActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                        break;
                }

                // Returning false keeps the tab highlight from moving to the tapped item, so the
                // wallets tab stays selected.
                return false;
            });

        }
    }

    //API that loads Self user promotions in merchant context
    private void callToGetUserPromotions() {
        // Every path through the success and error listeners hides this dialog again.
        showProgressDialog();

        // Each call creates its own request queue, stopped once its one request has an answer.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());

        // merchantId is filled into the path, e.g. a wallet with merchant id 12 produces
        // ".../promotions/merchant/12".
        String loadPromotionUrl = String.format("https://vending-api.example/wallet/v7/promotions/merchant/%s", merchantId);

        //Response listener
        Response.Listener<JSONObject> listener = response -> {
            Log.d(LOG_TAG, "getUserPromotionsTaskSucceeded: " + response);

            // Hidden before parsing so the dialog goes away even if parsing throws.
            hideProgressDialog();

            try {
                //Main Json objects
                JSONObject birthdayPromotion = response.getJSONObject("birthday");
                // A missing key or a wrongly typed value makes getJSONObject, getBoolean or getInt
                // throw JSONException, which the catch at the end rethrows unchecked.
                JSONObject cardsPromotion = response.getJSONObject("bonusCardRecharge");
                JSONObject drinksPromotion = response.getJSONObject("userPromotion");

                //promotions enablers vars
                boolean userHasEnabledBirthdayPromotionAvailable = birthdayPromotion.getBoolean("enabled");
                boolean userHasEnabledCardsPromotionAvailable = cardsPromotion.getBoolean("enabled");
                boolean userHasEnabledDrinksPromotionAvailable = drinksPromotion.getBoolean("enabled");

                //promotions content vars
                long freeDrinksQuantity = drinksPromotion.getInt("freePurchases"); //not declared inside if because is used in more than one if
                String freeDrinksDeadline; //same explained above;
                // Maps the renewal code to a period label: 1 gives the day text, 2 the week text,
                // 3 the month text, and any other value leaves null.
                if(drinksPromotion.getInt("renewal") == 1)
                    freeDrinksDeadline = getString(R.string.day_txt);
                else if(drinksPromotion.getInt("renewal") == 2)
                    freeDrinksDeadline = getString(R.string.week_txt);
                else if(drinksPromotion.getInt("renewal") == 3)
                    freeDrinksDeadline = getString(R.string.month_txt); //month_txt
                else
                    freeDrinksDeadline = null;

                // Decides what the free drinks apply to: item 0 and price 0 gives the "all" text;
                // a non-zero item wins and is shown as its number, e.g. item 7 gives "7"; item 0
                // with a non-zero price shows that price formatted with the wallet's decimal
                // places and currency.
                String freeDrinksDetails = null;
                if(drinksPromotion.getInt("item") == 0 && drinksPromotion.getInt("price") == 0)
                    freeDrinksDetails = getString(R.string.free_drinks_all);
                else if(drinksPromotion.getInt("item") != 0)
                    freeDrinksDetails = String.valueOf(drinksPromotion.getInt("item"));
                else if(drinksPromotion.getInt("price") != 0 && drinksPromotion.getInt("item") == 0){
                    //I have a price constraint on an article
                    //I need to format in the right currency symbol and with the right number of decimal places
                    freeDrinksDetails = Util.formatToStringAmount(drinksPromotion.getInt("price"),
                            currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
                }

                //Store and parse BonusCardRecharge data
                String bonusCardRechargeAmount = Util.formatToStringAmount(cardsPromotion.getInt("amount"),
                        currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
                // The percentage is appended to a literal percent sign, e.g. 10 becomes "10%".
                String bonusCardPercentage = cardsPromotion.getInt("percentage") + "%";

                //Show promo on the basis of availability
                //Birthday, and also Cards payment service are the most important because are shown
                // in the very first part of the screen (no further scroll), so I prioritize them on free drinks promo

                if(userHasEnabledBirthdayPromotionAvailable){
                    // With birthday enabled it takes the top slot; cards and drinks then fill the
                    // next slots in that order.
                    birthdayPromoLayout.setVisibility(View.VISIBLE);
                    birthdayPromoText.setText(getString(R.string.birthday_promo));
                    birthdayPromoBalance.setText(Util.formatToStringAmount(birthdayPromotion.getInt("amount"),
                            currentWallet.getDecimalPlaces(), currentWallet.getCurrency()));
                    birthdayPromoCreditText.setText(getString(R.string.of_free_credit_txt));

                    //if Birthday promotion available, I show cards promo with this criteria
                    if(userHasEnabledCardsPromotionAvailable){
                        cardsPromoLayout.setVisibility(View.VISIBLE);
                        cardsPromoText.setText(getString(R.string.cards_payment_service));
                        cardsPromoBalance.setText(getString(R.string.cards_promo_balance, bonusCardRechargeAmount, bonusCardPercentage));
                        cardsFreeCreditText.setText(getString(R.string.of_free_credit_txt));

                        //finally, if several promotions are available, I add free drink locked credit
                        //in an expandable balance
                        if(userHasEnabledDrinksPromotionAvailable){
                            freeDrinksPromoLayout.setVisibility(View.VISIBLE);
                            freeDrinksPromoText.setText(getString(R.string.user_free_drinks_hint));
                            freeDrinksPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinksQuantity, freeDrinksDeadline));
                            freeDrinksPromoDetails.setText(getString(R.string.free_products, freeDrinksDetails));
                        }

                    }
                    else{ //if Birthday promo but no Cards Promo, I swap Visibility of Drinks promo, to be shown in second place
                        // Without cards, the third slot is hidden and drinks move up into the
                        // second slot; if drinks are also off the second slot is left as it was.
                        freeDrinksPromoLayout.setVisibility(View.INVISIBLE);
                        //I fill cards_promo container again
                        if(userHasEnabledDrinksPromotionAvailable){
                            cardsPromoLayout.setVisibility(View.VISIBLE);
                            cardsPromoText.setText(getString(R.string.user_free_drinks_hint));
                            cardsPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinksQuantity, freeDrinksDeadline));
                            cardsFreeCreditText.setText(getString(R.string.free_products, freeDrinksDetails));
                        }
                    }
                }

                else{

                    //No birthday promotion available

                    freeDrinksPromoLayout.setVisibility(View.INVISIBLE);

                    // Without birthday the remaining promotions shift up one slot, e.g. cards on
                    // and drinks on puts cards in the top slot and drinks in the second, with the
                    // third slot hidden.
                    if(userHasEnabledCardsPromotionAvailable){
                        //Cards promo available
                        birthdayPromoLayout.setVisibility(View.VISIBLE);
                        birthdayPromoText.setText(getString(R.string.cards_payment_service));
                        birthdayPromoBalance.setText(getString(R.string.cards_promo_balance, bonusCardRechargeAmount, bonusCardPercentage));
                        birthdayPromoCreditText.setText(getString(R.string.of_free_credit_txt));

                        if(userHasEnabledDrinksPromotionAvailable){
                            cardsPromoLayout.setVisibility(View.VISIBLE);
                            cardsPromoText.setText(getString(R.string.user_free_drinks_hint));
                            cardsPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinksQuantity, freeDrinksDeadline));
                            cardsFreeCreditText.setText(getString(R.string.free_products, freeDrinksDetails));
                        }
                    }
                    else{
                        //No birthday promotion and no Cards payment promotion. Maybe freeDrinks promo?
                        if(userHasEnabledDrinksPromotionAvailable){
                            birthdayPromoLayout.setVisibility(View.VISIBLE);
                            birthdayPromoText.setText(getString(R.string.user_free_drinks_hint));
                            birthdayPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinksQuantity, freeDrinksDeadline));
                            birthdayPromoCreditText.setText(getString(R.string.free_products, freeDrinksDetails));
                        }
                        //No promotions available at all
                        else{
                            // With nothing enabled the second slot is reused as a message: its
                            // hint and credit texts are hidden and its balance view shows the
                            // no-promotions text.
                            cardsPromoLayout.setVisibility(View.VISIBLE);
                            cardsPromoText.setVisibility(View.INVISIBLE);
                            cardsFreeCreditText.setVisibility(View.INVISIBLE);
                            cardsPromoBalance.setText(getString(R.string.no_available_promotions));
                            cardsPromoBalance.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
                            // The plain float overload of setTextSize treats 25 as scaled pixels.
                            cardsPromoBalance.setTextSize(25);
                        }
                    }
                }

                } catch (JSONException e) {
                // Parsing failures surface as an unchecked exception, not as a toast.
                throw new RuntimeException(e);
            }
        };

        //Error listener
        Response.ErrorListener errorListener = error -> {
            // A non-null networkResponse means the server answered with an HTTP status; only 500
            // gets its own message and every other status shares the generic one.
            if (error.networkResponse != null) {
                Log.d(LOG_TAG, "getUserPromotionsTaskFailedWithHttpStatusCode: " + error.networkResponse.statusCode);
                hideProgressDialog();
                if(error.networkResponse.statusCode == 500){
                    ToastManager.showCustomToast(getString(R.string.internalServerError), this);
                }
                else{
                    ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                }
            } else {
                // A null networkResponse means no HTTP answer arrived, as with a timeout or no
                // connection, so the unexpected-exception toast is used.
                Log.d(LOG_TAG, "getUserPromotionsTaskFailedWithException: " + error);
                hideProgressDialog();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG,this);
            }
        };

        //GET request with authorization and language headers
        JsonObjectRequest loadPromotionRequest =
                new JsonObjectRequest(Request.Method.GET, loadPromotionUrl,
                        null, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + accessToken);
                        // Sends only the language code of the device's default locale, e.g. "it"
                        // for an Italian locale.
                        headers.put("Accept-Language", Locale.getDefault().getLanguage());

                        return headers;
                    }
                };

        // Setting up retry policy in case of network related errors
        loadPromotionRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Timeout per attempt in milliseconds, so a request waits up to 40 seconds.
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

        queue.add(loadPromotionRequest);

    }

    /**
     * Click handler for one row of the two-wallet dialog; it carries the id of the wallet that row
     * shows.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            // Disable listener
            view.setOnClickListener(null);

            // The listener is cleared first, so a quick second tap on the same row cannot open the
            // gift screen twice before this activity finishes.
            WalletChoiceUtil.goToGiftActivity(PromotionsActivity.this, walletId);
            finish();
        }
    }

    private void makeActionDependingOnNumberOfActiveWalletsForGifts(){

        // The wallet count chooses the action: 0 shows an alert, 1 opens the gift screen directly,
        // 2 shows the chooser dialog.
        List<Wallet> walletList = dbManager.getAllWallets();

        switch (walletList.size()) {

            case 0: // no Wallets: show alert
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;

            case 2: // two Wallets: show custom dialog
                // The dialog is shown before its views are looked up; the lookups go through the
                // inflated layout, which already holds them.
                AlertDialog walletDialog = new AlertDialog.Builder(this).create();

                View walletDialogLayout = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                walletDialog.setView(walletDialogLayout);
                walletDialog.show();

                ConstraintLayout layout1 = walletDialogLayout.findViewById(R.id.layoutWallet1);
                ConstraintLayout layout2 = walletDialogLayout.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1MerchantText = walletDialogLayout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1CreditText = walletDialogLayout.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2MerchantText = walletDialogLayout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2CreditText = walletDialogLayout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = walletList.get(0);
                wallet1MerchantText.setText(wallet1.getName());
                // Balances are formatted with each wallet's own decimal places, currency and scale
                // factor, then the currency symbol is shrunk in the text view.
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1CreditText, Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor()));
                Wallet wallet2 = walletList.get(1);
                wallet2MerchantText.setText(wallet2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2CreditText, Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor()));

                // Each row gets its own listener bound to its wallet's id, so tapping the first
                // row opens gifts for walletList.get(0).
                layout1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layout2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));
                break;

            case 1: // single Wallet: open gift activity
                // With one wallet there is nothing to choose, so its id is passed straight on, and
                // unlike the dialog path this screen stays open.
                WalletChoiceUtil.goToGiftActivity(this, walletList.get(0).getId());
                break;
        }
    }
}
