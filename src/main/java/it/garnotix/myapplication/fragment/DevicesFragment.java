/*
 * Inflates the devices layout and, once the view exists, passes its info grid and its device grid
 * to the attached activity, which fills them. Only a wallet count of 0 changes the hint text.
 */
package it.garnotix.myapplication.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

/**
 * The machines of the current scan: a grid to buy and a grid for their information. The
 * activity fills both grids once they exist (argument NUMBER_OF_WALLETS: the user's wallets).
 */
public class DevicesFragment extends Fragment {

    public interface DevicesFragmentListener {
        void onDevicesFragmentViewCreated(GridView deviceInfo, GridView deviceGrid);
    }

    private DevicesFragmentListener devicesFragmentListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener never receives the grids, and both stay
        // empty.
        if (context instanceof DevicesFragmentListener) devicesFragmentListener = (DevicesFragmentListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        Bundle arguments = getArguments();
        // getInt returns 0 for a missing key, so arguments without NUMBER_OF_WALLETS also show the
        // no-wallet hint. Null arguments keep the layout's own hint.
        if (arguments != null && arguments.getInt("NUMBER_OF_WALLETS") == 0) {
            ((AppCompatTextView) view.findViewById(R.id.fragment_devices_hint)).setText(R.string.devices_hint_no_wallet);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView has returned the view, so both findViewById calls find the
        // inflated grids.
        if (devicesFragmentListener != null) {
            devicesFragmentListener.onDevicesFragmentViewCreated(view.findViewById(R.id.fragment_devices_info_grid), view.findViewById(R.id.fragment_devices_grid));
        }
    }
}
