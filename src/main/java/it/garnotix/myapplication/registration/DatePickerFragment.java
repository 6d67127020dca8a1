package it.garnotix.myapplication.registration;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Picks the birth date for RegisterActivityStep5 and sends it as the in-app broadcast
 * "dateSelected" (ints BIRTHDATE_YEAR, BIRTHDATE_MONTH zero-based, BIRTHDATE_DAY).
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * The host's date field rejects text while disabled, so the receiver's setText needs it
     * enabled. It is disabled again when the picker opens, long after the broadcast was handled.
     */
    public interface DatePickerFragmentObserver {
        void enableDateInput();

        void disableDateInput();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() instanceof DatePickerFragmentObserver) {
            ((DatePickerFragmentObserver) getActivity()).disableDateInput();
        }
        Calendar calendar = Calendar.getInstance();
        return new DatePickerDialog(requireActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (getActivity() instanceof DatePickerFragmentObserver) {
            ((DatePickerFragmentObserver) getActivity()).enableDateInput();
        }
        Intent intent = new Intent("dateSelected");
        intent.setPackage(requireActivity().getPackageName());
        intent.putExtra("BIRTHDATE_YEAR", year);
        intent.putExtra("BIRTHDATE_MONTH", month);
        intent.putExtra("BIRTHDATE_DAY", dayOfMonth);
        requireActivity().sendBroadcast(intent);
    }
}
