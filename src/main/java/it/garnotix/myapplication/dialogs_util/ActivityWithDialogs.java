/*
 * Gives activities one progress dialog and any number of alert dialogs, all built and shown
 * through runOnUiThread so callers on any thread can use them. At most one progress dialog is
 * referenced at a time: showing a new one first dismisses the old one. Each alert dialog is added
 * to alertDialogList when created and removed by OnAlertDialogDismissListener when it is
 * dismissed, so the list holds the alerts that may still be on screen. onDestroy dismisses the
 * progress dialog and every listed alert before the activity goes away.
 */
package it.garnotix.myapplication.dialogs_util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;

/**
 * Simple Activity Dialog Manager.
 */

public class ActivityWithDialogs extends AppCompatActivity {

	/**
	 * The single progress dialog, or null before the first showProgressDialog; it keeps its
	 * reference after hideProgressDialog, so a later show or onDestroy can still dismiss it.
	 */
	private Dialog progressDialog;
	// Alert dialogs currently shown by this activity
	private final ArrayList<AlertDialog> alertDialogList;

	public ActivityWithDialogs() {
		this.progressDialog = null;
		this.alertDialogList = new ArrayList<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here, before super.onDestroy, keeps dialogs from outliving the activity
		// window they belong to.
		dismissProgressDialog();

		dismissAllAlertDialogs();

		super.onDestroy();
	}

	private void dismissAllAlertDialogs() {
		for (AlertDialog currentDialog : alertDialogList) {
			if (currentDialog != null) {
				currentDialog.dismiss();
			}
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/*
	INTERNAL PROGRESS DIALOGS
 */
	protected void showProgressDialog(final String message) {
		runOnUiThread(() -> {
			// Replacing rather than stacking keeps progressDialog pointing at the only progress
			// dialog on screen; a second call while one is showing swaps the message by closing
			// the old dialog.
			dismissProgressDialog(); //I close the current dialog, if there is one

			progressDialog = new ProgressDialogPrimaryColor(ActivityWithDialogs.this, message);
			progressDialog.show();
		});
	}

	/**
	 * Shows a progress dialog without a message by passing null to the one-argument overload.
	 */
	protected void showProgressDialog() {
		showProgressDialog(null);
	}

	public void hideProgressDialog() {
		if (progressDialog != null) {
			// hide only makes the dialog invisible without dismissing it, so the same object is
			// dismissed later by the next showProgressDialog or by onDestroy.
			progressDialog.hide();
		}
	}

	/*
	ALERT DIALOGS
 */

	public void showAlertDialog(String message, String positiveButton, DialogInterface.OnClickListener onClickListenerPositive) {
		// The shorter overloads fill the missing labels and listeners with null, which the full
		// overload treats as no button.
		showAlertDialog(message, positiveButton, null, onClickListenerPositive, null);
	}

	public void showAlertDialog(Context context, String message, String positiveButton, DialogInterface.OnClickListener onClickListenerPositive) {
		showAlertDialog(context, message, positiveButton, null, onClickListenerPositive, null);
	}

	public void showAlertDialog(String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative) {
		showAlertDialog(message, positiveButton, negativeButton, null, onClickListenerPositive, onClickListenerNegative, null);
	}

	public void showAlertDialog(Context context, String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative) {
		showAlertDialog(context, message, positiveButton, negativeButton, null, onClickListenerPositive, onClickListenerNegative, null);
	}

	public void showAlertDialog(String message, String positiveButton, String negativeButton, String neutralButton, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative, DialogInterface.OnClickListener onClickListenerNeutral) {
		// runOnUiThread runs the block at once when already on the UI thread, so this catch only
		// sees a BadTokenException thrown in that case; a block posted from another thread runs
		// outside this try.
		try {
			runOnUiThread(() -> {
				AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();

				// Registered before show so onDestroy can find it; the dismiss listener set below
				// takes it out of the list again.
				alertDialogList.add(alertDialog);

				// With both flags off, back and outside touches are ignored and the user must
				// close the dialog with one of its buttons.
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setOnDismissListener(new OnAlertDialogDismissListener());
				alertDialog.setTitle(ActivityWithDialogs.this.getString(R.string.app_name));
				alertDialog.setMessage(message);

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, onClickListenerPositive);
				// Neutral and negative buttons are added only for a non-null, non-empty label; the
				// positive button is always set.
				if (neutralButton != null && !neutralButton.isEmpty()) {
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButton, onClickListenerNeutral);
				}
				if (negativeButton != null && !negativeButton.isEmpty()) {
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, onClickListenerNegative);
				}

				alertDialog.show();

				// getButton is called only after show, because AlertDialog creates its buttons
				// when the dialog is first shown and returns null before that.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
				if (neutralButton != null && !neutralButton.isEmpty())
					alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
				if (negativeButton != null && !negativeButton.isEmpty())
					alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
			});
		} catch (WindowManager.BadTokenException bte) {
			// The activity window may no longer be valid; the dialog is skipped
		}
	}

	/**
	 * Same as the activity-based overload, but the builder and title use the given context; the
	 * neutral and negative button colours still come from the activity.
	 */
	public void showAlertDialog(Context context, String message, String positiveButton, String negativeButton, String neutralButton, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative, DialogInterface.OnClickListener onClickListenerNeutral) {
		try {
			runOnUiThread(() -> {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();

				alertDialogList.add(alertDialog);

				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setOnDismissListener(new OnAlertDialogDismissListener());
				alertDialog.setTitle(context.getString(R.string.app_name));
				alertDialog.setMessage(message);

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, onClickListenerPositive);
				if (neutralButton != null && !neutralButton.isEmpty()) {
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButton, onClickListenerNeutral);
				}
				if (negativeButton != null && !negativeButton.isEmpty()) {
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, onClickListenerNegative);
				}

				alertDialog.show();

				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.primaryColor));
				if (neutralButton != null && !neutralButton.isEmpty())
					alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
				if (negativeButton != null && !negativeButton.isEmpty())
					alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
			});
		} catch (WindowManager.BadTokenException bte) {
			// The activity window may no longer be valid; the dialog is skipped
		}
	}

	public void showAlertDialogWithLinks(final String[] link, String message, String positiveButton, String negativeButton, String neutralButton, DialogInterface.OnClickListener onClickListenerPositive, DialogInterface.OnClickListener onClickListenerNegative, DialogInterface.OnClickListener onClickListenerNeutral) {
		try {
			runOnUiThread(() -> {
				AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();

				alertDialogList.add(alertDialog);

				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setOnDismissListener(new OnAlertDialogDismissListener());
				alertDialog.setTitle(ActivityWithDialogs.this.getString(R.string.app_name));
				// Blank lines around the message add space above it and above the link views added
				// below.
				alertDialog.setMessage("\n" + message + "\n");

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, onClickListenerPositive);
				if (neutralButton != null && !neutralButton.isEmpty()) {
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButton, onClickListenerNeutral);
				}
				if (negativeButton != null && !negativeButton.isEmpty()) {
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, onClickListenerNegative);
				}

				LinearLayout linearLayout = new LinearLayout(ActivityWithDialogs.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

				// Each entry of link is turned into styled text by Util.fromHtml and given
				// LinkMovementMethod so its links respond to taps; an empty array adds no views,
				// leaving only the message.
				for (String content : link) {
					final TextView textView = new TextView(ActivityWithDialogs.this);
					// Left padding of 50 and top padding of 20 pixels indent each link under the
					// message.
					textView.setPadding(50, 20, 0, 0);
					textView.setText(Util.fromHtml(content));
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					alertDialog.setView(textView);
					linearLayout.addView(textView);
					alertDialog.setView(linearLayout);
				}

				alertDialog.show();

				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
				if (neutralButton != null && !neutralButton.isEmpty())
					alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
				if (negativeButton != null && !negativeButton.isEmpty())
					alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
			});
		} catch (WindowManager.BadTokenException bte) {
			// The activity window may no longer be valid; the dialog is skipped
		}
	}

	/* Shows a dialog letting the user pick one of two wallets,
	 * each with its name and formatted balance.
	 */
	public void showAlertDialogWithWallets(Wallet wallet1, Wallet wallet2, View.OnClickListener onClickWallet1, View.OnClickListener onClickWallet2) {
		// This dialog is neither added to alertDialogList nor given the dismiss listener, so
		// onDestroy does not dismiss it, and it keeps the builder's default cancelable setting.
		try {
			runOnUiThread(() -> {
				final AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();

				final View layout = ActivityWithDialogs.this.getLayoutInflater().inflate(R.layout.wallets_dialog, null);
				alertDialog.setView(layout);
				// Shown before its views are filled in; the views come from the inflated layout,
				// not from the dialog, so they can be set after show.
				alertDialog.show();

				ConstraintLayout layout1 = layout.findViewById(R.id.layoutWallet1);
				ConstraintLayout layout2 = layout.findViewById(R.id.layoutWallet2);

				AppCompatTextView textViewMerchant1 = layout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
				AppCompatTextView textViewCredit1 = layout.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
				AppCompatTextView textViewMerchant2 = layout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
				AppCompatTextView textViewCredit2 = layout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

				textViewMerchant1.setText(wallet1.getName());
				// Each balance is formatted from its wallet's balance, decimal places, currency
				// and scale factor, then Util.shrinkCurrencySymbolAndSetInTextView puts the string
				// into the credit view.
				String credit = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
				Util.shrinkCurrencySymbolAndSetInTextView(textViewCredit1, credit);

				textViewMerchant2.setText(wallet2.getName());
				credit = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
				Util.shrinkCurrencySymbolAndSetInTextView(textViewCredit2, credit);

				// Clicking a wallet row only runs the caller's listener; nothing here dismisses
				// the dialog, so that is left to the listener.
				layout1.setOnClickListener(onClickWallet1);
				layout2.setOnClickListener(onClickWallet2);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	INTERNAL CLASSES
 */
	private class OnAlertDialogDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// The listener is also given as a DialogInterface, so the type is checked before
			// removal; removing a dialog not in the list leaves the list unchanged.
			if (dialog instanceof AlertDialog) {
				alertDialogList.remove(dialog);
			}
		}
	}

}
