/*
 * Collects the connection screen's arguments from one device and one wallet, and the fragment
 * reads them back under the same ARG_ keys in onCreateView. The machine id comes from the
 * advertisement, and the decimal places and currency come from the wallet.
 */
package it.garnotix.myapplication.fragment;

import android.os.Bundle;

import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.device.Device;
import it.garnotix.self_db.model.Wallet;

/**
 * Makes the connection screen for a machine opened with a wallet whose balance is known.
 */
public class BLEConnectionFragmentBuilder {
    private final Device device;
    private final Wallet wallet;
    /**
     * Kept apart from the wallet, this amount is shown as given by
     * setCreditWithFixedDefaultScaleFactor.
     */
    private final int balance;

    public BLEConnectionFragmentBuilder(Device device, Wallet wallet, int balance) {
        this.device = device;
        this.wallet = wallet;
        this.balance = balance;
    }

    public BLEConnectionFragment build() {
        Bundle arguments = new Bundle();
        arguments.putInt(BLEConnectionFragment.ARG_MACHINE_ID, device.getAdvertisementParser().getMachineId());
        arguments.putInt(BLEConnectionFragment.ARG_BALANCE, balance);
        arguments.putInt(BLEConnectionFragment.ARG_DECIMAL_PLACES, wallet.getDecimalPlaces());
        arguments.putString(BLEConnectionFragment.ARG_CURRENCY, wallet.getCurrency());
        // The packet the machine was opened with carries the free drinks left.
        AccessPacketsSet accessPacketsSet = device.getPairedAccessPacketSet();
        // With no paired access packet set on the device, the wallet's 63-byte packet is passed
        // instead, so the free-drinks badge always has a packet to parse.
        arguments.putString(BLEConnectionFragment.ARG_PACKET, accessPacketsSet != null ? accessPacketsSet.getPacketToSend() : wallet.getAccessPacket63bytes());
        BLEConnectionFragment bleConnectionFragment = new BLEConnectionFragment();
        bleConnectionFragment.setArguments(arguments);
        return bleConnectionFragment;
    }
}
