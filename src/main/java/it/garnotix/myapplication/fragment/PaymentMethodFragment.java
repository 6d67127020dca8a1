/*
 * onCreate reads the maximum charge and the method names. onCreateDialog shows the button of each
 * known name and binds a listener to that name. A tap closes the dialog and calls the host's
 * method for that name. Braintree receives the host intent's accountId, PayPal receives the
 * maximum charge, and the rest take no argument. Unknown names are skipped, and the buttons of
 * unlisted methods keep the visibility set in the layout.
 */
package it.garnotix.myapplication.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

/**
 * Dialog that lets the user pick how to recharge the wallet. It shows one button for each name in
 * the "paymentMethods" argument and hands the choice to the host activity, which must implement
 * PaymentMethodInteractionListener. The wallet is the one of the host's "accountId" extra.
 */
public class PaymentMethodFragment extends DialogFragment {

    /**
     * Stays 0 without arguments and is used only by the PayPal launch.
     */
    private int maxCharge;
    /**
     * The empty default lets the loop in onCreateDialog run zero times when the arguments or the
     * array are missing.
     */
    private String[] paymentMethods = new String[0];

    public PaymentMethodFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            maxCharge = getArguments().getInt("maxCharge");
            // Only a non-null array replaces the empty default.
            if (getArguments().getStringArray("paymentMethods") != null)
                paymentMethods = getArguments().getStringArray("paymentMethods");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_payment_method, null);
        // A name listed twice finds the same button again, and the second listener replaces the
        // first.
        for (String paymentMethod : paymentMethods) {
            final AppCompatButton button;
            switch (paymentMethod) {
                case "BRAINTREE":
                    button = dialogView.findViewById(R.id.payment_method_braintree_button);
                    break;
                case "STRIPE":
                    button = dialogView.findViewById(R.id.payment_method_stripe_button);
                    break;
                case "PAYPAL":
                    button = dialogView.findViewById(R.id.payment_method_paypal_button);
                    break;
                case "SATISPAY":
                    button = dialogView.findViewById(R.id.payment_method_satispay_button);
                    break;
                case "ZETA":
                    button = dialogView.findViewById(R.id.payment_method_zeta_button);
                    break;
                default:
                    // The continue leaves the loop before any button is touched, so an unknown
                    // name adds nothing.
                    continue;
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new ChoosePaymentMethodListener(paymentMethod));
        }
        // The view is inflated with no parent and is given to the AlertDialog through setView.
        return new AlertDialog.Builder(requireActivity()).setView(dialogView).create();
    }

    private class ChoosePaymentMethodListener implements View.OnClickListener {
        private final String paymentMethod;

        ChoosePaymentMethodListener(String paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        @Override
        public void onClick(View v) {
            // A host that does not implement the listener gets nothing, and the dialog stays open.
            if (!(getActivity() instanceof PaymentMethodInteractionListener))
                return;
            // The cast is safe only because of the instanceof check just above.
            final PaymentMethodInteractionListener listener = (PaymentMethodInteractionListener) getActivity();
            // The dialog is dismissed before the host method runs, on every path past the listener
            // check.
            dismiss();
            switch (paymentMethod) {
                case "BRAINTREE":
                    // A host intent without an "accountId" extra passes 0.
                    listener.launchBrainTreeActivity(requireActivity().getIntent().getIntExtra("accountId", 0));
                    break;
                case "STRIPE":
                    listener.safelyLaunchStripeActivity();
                    break;
                case "PAYPAL":
                    // This is the value read in onCreate, so it is 0 when the argument was absent.
                    listener.launchPayPalActivity(maxCharge);
                    break;
                case "SATISPAY":
                    listener.launchSatispayActivity();
                    break;
                case "ZETA":
                    listener.launchZetaActivity();
                    break;
            }
        }
    }

    /**
     * Implemented by the activity that shows this dialog: one method per payment screen.
     */
    public interface PaymentMethodInteractionListener {
        /**
         * The accountId comes from the host activity's own intent, not from this dialog's
         * arguments.
         */
        void launchBrainTreeActivity(int accountId);

        void launchPayPalActivity(int maxCharge);

        void launchSatispayActivity();

        void safelyLaunchStripeActivity();

        void launchZetaActivity();
    }
}
