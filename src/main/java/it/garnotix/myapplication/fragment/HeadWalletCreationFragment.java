package it.garnotix.myapplication.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

/**
 * The header of the home screen while the user has no wallet: how to create one.
 */
public class HeadWalletCreationFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_head_wallet_creation, container, false);
    }
}
