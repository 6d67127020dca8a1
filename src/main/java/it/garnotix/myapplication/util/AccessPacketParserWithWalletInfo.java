package it.garnotix.myapplication.util;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParser63;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.self_db.model.Wallet;

/**
 * Reads a packet of a wallet: its access packet or a machine's reply to it. Packets of 40 and 63
 * bytes are read; any other packet (empty, error, default, wrong length) has no fields, and its
 * getters give 0 or false. Prices are in the packet's unit: the caller scales them with the
 * wallet's scale factor.
 */
public class AccessPacketParserWithWalletInfo {

    /**
     * What getRemainingTransactions gives when the packet has no such counter (40 bytes), so that
     * no "sync needed" warning follows.
     */
    public static final int NO_REMAINING_TRANSACTIONS_COUNTER = -1;

    private final Wallet wallet;
    private final AccessPacketParser parser;

    public AccessPacketParserWithWalletInfo(Wallet wallet, String packet) {
        this.wallet = wallet;
        this.parser = new AccessPacketParserBuilder(packet).build();
    }

    /**
     * True when the packet cannot open the wallet's account any more: it is not a 40/63-byte
     * packet, the machine disabled the account, or it belongs to another merchant or location.
     */
    public boolean isNotValid() {
        return parser == null || parser.getAccountEnabled() == 0
                || parser.getMerchantId() != wallet.getMerchantId()
                || parser.getLocationCode() != wallet.getLocationCode();
    }

    public int getTransactionType() {
        return parser == null ? 0 : parser.getTransactionType();
    }

    public int getTransactionId() {
        return parser == null ? 0 : parser.getTransactionId();
    }

    public int getItemCode() {
        return parser == null ? 0 : parser.getItemCode();
    }

    /**
     * The per-cent discount the machine applied to the item (100 = free).
     */
    public int getDiscount() {
        return parser == null ? 0 : parser.getPromotionValue();
    }

    /**
     * The item price less the discount, in the packet's unit.
     */
    public int getCorrectedItemPrice() {
        return parser == null ? 0 : parser.getCorrectedPrice();
    }

    public int getPolicy() {
        return parser == null ? 0 : parser.getPolicy();
    }

    public int getMachineCode() {
        return parser == null ? 0 : parser.getMachineID();
    }

    public String getEncryptedHashCode() {
        return parser == null ? null : parser.getEncryptedHashCode();
    }

    public int getPromotionCounter() {
        return parser == null ? 0 : parser.getPromotionCounter();
    }

    public boolean hasFreeDrinksPromotion() {
        return parser != null && parser.hasFreeDrinksPromotion();
    }

    /**
     * Transactions the machines still accept before the wallet must sync (63-byte packets only);
     * NO_REMAINING_TRANSACTIONS_COUNTER otherwise.
     */
    public int getRemainingTransactions() {
        if (parser instanceof AccessPacketParser63) return ((AccessPacketParser63) parser).getRemainingTransactions();
        return NO_REMAINING_TRANSACTIONS_COUNTER;
    }
}
