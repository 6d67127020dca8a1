package it.garnotix.myapplication.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;

/**
 * The screen of an open connection to a machine: the wallet's credit, the free drinks left, the
 * product keys with two preselections, and the time left before the app disconnects on its own.
 * After a key press Back and Disconnect are locked until the machine's reply has updated the
 * credit, so that the reply of a vend is not lost; the timeout disconnects in any case.
 * Made by {@link BLEConnectionFragmentBuilder}.
 */
public class BLEConnectionFragment extends Fragment {
    static final String ARG_MACHINE_ID = "machineId";
    static final String ARG_BALANCE = "balance";
    static final String ARG_DECIMAL_PLACES = "decimalPlaces";
    static final String ARG_CURRENCY = "currency";
    static final String ARG_PACKET = "packet";
    private static final int REMAINING_TIME_SECONDS = 30;
    private static final int[] KEY_IDS = {R.id.ble_connection_key_1, R.id.ble_connection_key_2, R.id.ble_connection_key_3,
            R.id.ble_connection_key_4, R.id.ble_connection_key_5, R.id.ble_connection_key_6};

    private ConnectionFragmentListener connectionFragmentListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int remainingTime = REMAINING_TIME_SECONDS;
    private boolean backButtonLocked = false;
    private int unresolvedColor = R.color.bleConnectionColor;
    private Integer preselectionIndex = null;

    private AppCompatTextView creditTextView;
    private AppCompatTextView freeDrinksBadge;
    private AppCompatTextView remainingTimeTextView;
    private AppCompatButton disconnectButton;
    private AppCompatButton preselection1Button;
    private AppCompatButton preselection2Button;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            remainingTime--;
            showRemainingTime();
            if (remainingTime > 0) {
                handler.postDelayed(this, 1000);
            } else if (connectionFragmentListener != null) {
                unlockBackButton();
                connectionFragmentListener.disconnectClicked();
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ConnectionFragmentListener) connectionFragmentListener = (ConnectionFragmentListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_connection, container, false);
        Bundle arguments = requireArguments();
        ((AppCompatTextView) view.findViewById(R.id.ble_connection_machine)).setText(getString(R.string.ble_connection_machine, arguments.getInt(ARG_MACHINE_ID)));
        creditTextView = view.findViewById(R.id.ble_connection_credit);
        freeDrinksBadge = view.findViewById(R.id.ble_connection_free_drinks_badge);
        remainingTimeTextView = view.findViewById(R.id.ble_connection_remaining_time);
        disconnectButton = view.findViewById(R.id.ble_connection_disconnect_button);
        preselection1Button = view.findViewById(R.id.ble_connection_preselection_1);
        preselection2Button = view.findViewById(R.id.ble_connection_preselection_2);
        for (int keyId = 0; keyId < KEY_IDS.length; keyId++) {
            final int pressedKeyId = keyId;
            view.findViewById(KEY_IDS[keyId]).setOnClickListener(v -> keyPressed(pressedKeyId));
        }
        preselection1Button.setOnClickListener(v -> choosePreselection(1));
        preselection2Button.setOnClickListener(v -> choosePreselection(2));
        disconnectButton.setOnClickListener(v -> {
            if (connectionFragmentListener != null) connectionFragmentListener.disconnectClicked();
        });
        setCreditWithFixedDefaultScaleFactor(arguments.getInt(ARG_BALANCE));
        updateFreeDrinksBadge(arguments.getString(ARG_PACKET));
        resetRemainingTime();
        return view;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(countdown);
        super.onDestroyView();
    }

    private void keyPressed(int keyId) {
        if (connectionFragmentListener == null) return;
        lockBackButton();
        connectionFragmentListener.selectionAndPreselectionClicked(preselectionIndex, keyId);
        choosePreselection(null);
    }

    /**
     * A second tap on the chosen preselection, or null, removes it.
     */
    private void choosePreselection(Integer index) {
        preselectionIndex = (index != null && index.equals(preselectionIndex)) ? null : index;
        preselection1Button.setSelected(preselectionIndex != null && preselectionIndex == 1);
        preselection2Button.setSelected(preselectionIndex != null && preselectionIndex == 2);
    }

    public boolean backButtonIsLocked() {
        return backButtonLocked;
    }

    private void lockBackButton() {
        backButtonLocked = true;
        disconnectButton.setEnabled(false);
    }

    public void unlockBackButton() {
        backButtonLocked = false;
        if (disconnectButton != null) disconnectButton.setEnabled(true);
    }

    /**
     * The colour resource (not resolved) of the toast of the machine's last transaction.
     */
    public int getUnresolvedColor() {
        return unresolvedColor;
    }

    public void setUnresolvedColor(int colourResId) {
        unresolvedColor = colourResId;
    }

    /**
     * Starts the countdown to the automatic disconnection again.
     */
    public void resetRemainingTime() {
        handler.removeCallbacks(countdown);
        remainingTime = REMAINING_TIME_SECONDS;
        showRemainingTime();
        handler.postDelayed(countdown, 1000);
    }

    private void showRemainingTime() {
        if (remainingTimeTextView != null) remainingTimeTextView.setText(getString(R.string.ble_connection_remaining_time, remainingTime));
    }

    /**
     * Shows the credit, an amount already scaled (scale factor 1), after the machine's reply; the
     * selection is then settled, so Back and Disconnect work again and the next toast takes the
     * default colour.
     */
    public void setCreditWithFixedDefaultScaleFactor(int balance) {
        Bundle arguments = requireArguments();
        Util.shrinkCurrencySymbolAndSetInTextView(creditTextView, Util.formatToStringAmount(balance, arguments.getInt(ARG_DECIMAL_PLACES), arguments.getString(ARG_CURRENCY)));
        unlockBackButton();
        unresolvedColor = R.color.bleConnectionColor;
    }

    /**
     * Shows the free drinks a packet still grants, or hides the badge when there are none.
     */
    public void updateFreeDrinksBadge(String packet) {
        AccessPacketParser parser = new AccessPacketParserBuilder(packet).build();
        if (parser != null && parser.hasUnfinishedFreeDrinksPromotion()) {
            freeDrinksBadge.setText(String.valueOf(parser.getPromotionCounter()));
            freeDrinksBadge.setVisibility(View.VISIBLE);
        } else {
            freeDrinksBadge.setVisibility(View.GONE);
        }
    }
}
