package it.garnotix.myapplication.main_activity;

import android.util.Log;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.fragment.BLEConnectionFragment;

/**
 * The cash side of a machine's MDB bus as the connection screen shows it: coins inserted into the
 * wallet, refunds of a vend that failed, and replies that report a read error. The fragment is
 * null when no connection screen is shown.
 */
public class MDBUtil {
    private static final String LOG_TAG = "MDBUtil";

    private MDBUtil() {
    }

    /**
     * A reply whose first ten bytes are all 0xFF means the machine could not read the wallet's
     * packet: it is neither a transaction nor a packet to open the next session with, so it must
     * not be stored. The connection screen releases the back button so that the user can leave.
     */
    public static boolean packetHasFlavourSpecificError(String newPacket, BLEConnectionFragment bleConnectionFragment) {
        AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(newPacket);
        if (packetType != AccessPacketType.ERROR_PACKET_40_BYTES && packetType != AccessPacketType.ERROR_PACKET_63_BYTES) return false;
        Log.e(LOG_TAG, "Errore di lettura dalla macchina: " + newPacket);
        if (bleConnectionFragment != null) bleConnectionFragment.unlockBackButton();
        return true;
    }

    /**
     * Coins went into the wallet: the toast of this transaction takes the cash colour.
     */
    public static void cashRechargeDone(BLEConnectionFragment bleConnectionFragment) {
        if (bleConnectionFragment != null) bleConnectionFragment.setUnresolvedColor(R.color.cashRechargeColor);
    }

    /**
     * The machine gave the price of a failed vend back to the wallet: the toast of this
     * transaction takes the refund colour.
     */
    public static void cashRefundDone(BLEConnectionFragment bleConnectionFragment) {
        if (bleConnectionFragment != null) bleConnectionFragment.setUnresolvedColor(R.color.cashRefundColor);
    }
}
