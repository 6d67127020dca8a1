package it.garnotix.myapplication.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

/**
 * The dialog shown while the app waits for the NFC tag of a machine. Its activity reads the tag;
 * the dialog only tells the activity when it goes away.
 */
public class NfcScanFragment extends DialogFragment {

    public interface NfcScanFragmentListener {
        void onNfcFragmentDismiss();
    }

    private NfcScanFragmentListener nfcScanFragmentListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof NfcScanFragmentListener) nfcScanFragmentListener = (NfcScanFragmentListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nfc_scan, container, false);
        view.findViewById(R.id.nfc_scan_cancel_button).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (nfcScanFragmentListener != null) nfcScanFragmentListener.onNfcFragmentDismiss();
    }
}
