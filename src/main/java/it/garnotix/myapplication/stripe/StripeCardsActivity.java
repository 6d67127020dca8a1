/*
 * On create the result defaults to RESULT_CANCELED, and loadCards asks the shared CustomerSession
 * for the card payment methods. Its listener refills the list behind CardsAdapter and shows or
 * hides the empty text. Each row's button calls deleteCard, which detaches that method and, on
 * success, sets RESULT_OK and reloads. A load or delete shows the progress bar until the SDK
 * answers. A load error closes the screen once the alert is confirmed, while a delete error leaves
 * it open.
 */
package it.garnotix.myapplication.stripe;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stripe.android.CustomerSession;
import com.stripe.android.StripeError;
import com.stripe.android.model.PaymentMethod;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards saved for the Stripe customer of the current CustomerSession (started by
 * StripeActivity), each with a delete button. The result is RESULT_OK once a card has been
 * deleted, so the caller reloads its payment session; otherwise RESULT_CANCELED.
 */
public class StripeCardsActivity extends ActivityWithDialogs {
    private static final String LOG_TAG = "StripeCardsActivity";

    private ProgressBar progressBar;
    private AppCompatTextView emptyTextView;
    /**
     * The adapter's only data. Each successful load replaces it as a whole.
     */
    private final List<PaymentMethod> cards = new ArrayList<>();
    private final CardsAdapter cardsAdapter = new CardsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_cards);

        progressBar = findViewById(R.id.activity_stripe_cards_progress_bar);
        emptyTextView = findViewById(R.id.activity_stripe_cards_empty);
        RecyclerView cardsList = findViewById(R.id.activity_stripe_cards_list);
        cardsList.setLayoutManager(new LinearLayoutManager(this));
        cardsList.setAdapter(cardsAdapter);

        // Set before anything loads, so leaving by back reports no change unless a delete has
        // succeeded. RESULT_OK, once set, is kept even if a later reload fails.
        setResult(RESULT_CANCELED);
        loadCards();
    }

    private void loadCards() {
        progressBar.setVisibility(View.VISIBLE);
        // Relies on a CustomerSession the caller has already initialised. getInstance is looked up
        // again on every load.
        CustomerSession.getInstance().getPaymentMethods(PaymentMethod.Type.Card, new CustomerSession.PaymentMethodsRetrievalListener() {
            @Override
            public void onPaymentMethodsRetrieved(@NonNull List<PaymentMethod> paymentMethods) {
                progressBar.setVisibility(View.INVISIBLE);
                cards.clear();
                cards.addAll(paymentMethods);
                // The whole list is refreshed, because the new list may differ anywhere from the
                // old one.
                cardsAdapter.notifyDataSetChanged();
                // For example, a customer with no saved cards gets an empty list: the RecyclerView
                // shows no rows and this text becomes visible.
                emptyTextView.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage, StripeError stripeError) {
                Log.e(LOG_TAG, "Errore: getPaymentMethods, errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                progressBar.setVisibility(View.INVISIBLE);
                // A failed load leaves nothing to show, so OK on the alert finishes the activity
                // with whatever result is set so far.
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
            }
        });
    }

    private void deleteCard(String paymentMethodId) {
        progressBar.setVisibility(View.VISIBLE);
        CustomerSession.getInstance().detachPaymentMethod(paymentMethodId, new CustomerSession.PaymentMethodRetrievalListener() {
            @Override
            public void onPaymentMethodRetrieved(@NonNull PaymentMethod paymentMethod) {
                // Set before the reload, so the caller learns of the deletion even if the reload
                // then fails.
                setResult(RESULT_OK);
                // The detached method is not removed locally. The list is fetched again, and the
                // progress bar stays visible from deleteCard until that load's listener hides it.
                loadCards();
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage, StripeError stripeError) {
                Log.e(LOG_TAG, "Errore: detachPaymentMethod, errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                progressBar.setVisibility(View.INVISIBLE);
                // With a null listener the alert just closes. The list stays as it was, and the
                // card can be tried again.
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), null);
            }
        });
    }

    private class CardsAdapter extends RecyclerView.Adapter<CardViewHolder> {
        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.stripe_card_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            final PaymentMethod card = cards.get(position);
            // The resource formats the brand's display name and the last four digits, and the
            // whole resulting text is upper-cased.
            holder.description.setText(getString(R.string.card_data_placeholder, card.card.brand.getDisplayName(), card.card.last4).toUpperCase());
            // The card is captured at bind time, and the listener is replaced on every rebind, so
            // a recycled row always deletes the card it now shows.
            holder.deleteButton.setOnClickListener(view -> deleteCard(card.id));
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }

    /**
     * Static, so it keeps no reference to the activity. The adapter, being an inner class, reads
     * the activity's cards directly.
     */
    private static class CardViewHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView description;
        final AppCompatButton deleteButton;

        CardViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.stripe_card_item_description);
            deleteButton = itemView.findViewById(R.id.stripe_card_item_delete_button);
        }
    }
}
