package standin.backend;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the backend's access-packet issuer: builds the 40- and 63-byte packets of a wallet
 * in the layout of the app's {@code AccessPacketParser40}/{@code AccessPacketParser63} (javadoc of
 * the latter), and reads the machine replies the app syncs.
 * <p>
 * Issued packets: bytes 0-2 wallet id, byte 3 = 0x80 | packet number (0-15) &lt;&lt; 3 | type 0,
 * bytes 4-6 last transaction id seen, byte 7 per-cent discount (per-cent promotion only), bytes
 * 11-12 merchant, byte 19 policy &lt;&lt; 6 | location code, bytes 24-39 the first 16 bytes of
 * HMAC-SHA256(merchant packetKey, every other byte of the packet); 63-byte only: bytes 40-41
 * promotion machine, 42-43 promotion item, 44 type (1 per-cent, 2 free drinks), 45 counter, 46
 * recycle counter, 47 transactions left before a sync (merchant offlineTransactions). The balance
 * is not in the packet. A blocked wallet gets error packets (all F).
 */
final class Packets {
    static final int ACCOUNT = 0, TYPE = 1, TRANSACTION = 2, PROMO_VALUE = 3, MERCHANT = 4, ITEM = 5, PRICE = 6,
            MACHINE = 7, POLICY = 8, LOCATION = 9, PROMO_TYPE = 10, PROMO_COUNTER = 11, RECYCLE = 12, CORRECTED_PRICE = 13;
    static final int PER_CENT = 1, FREE_DRINKS = 2;

    private Packets() { }

    static String issue(BackendState s, BackendState.Wallet w, boolean extended) {
        int len = extended ? 63 : 40;
        if (w.blocked) return "F".repeat(len * 2);
        BackendState.Merchant m = s.merchant(w.merchantId);
        byte[] b = new byte[len];
        put(b, 0, 3, w.id);
        b[3] = (byte) (0x80 | (w.packetNumber & 15) << 3);
        put(b, 4, 3, w.lastTransactionId);
        put(b, 11, 2, w.merchantId);
        b[19] = (byte) ((w.policy & 3) << 6 | (w.locationCode & 0x3F));
        if (extended) {
            BackendState.Promo free = m.promotions.userPromotion, pc = m.promotions.percentDiscount;
            if (s.freeDrinksEnd(w) > 0) {
                put(b, 42, 2, free.item);
                b[44] = FREE_DRINKS;
                b[45] = (byte) Math.min(255, w.promoCounter);
            } else if (pc != null && pc.enabled && w.percentLeft > 0) {
                b[7] = (byte) pc.percentage;
                put(b, 40, 2, pc.machine);
                put(b, 42, 2, pc.item);
                b[44] = PER_CENT;
                b[45] = (byte) Math.min(255, w.percentLeft);
            }
            b[46] = (byte) w.recycleCounter;
            b[47] = (byte) m.offlineTransactions;
        }
        byte[] signed = new byte[len - 16];
        System.arraycopy(b, 0, signed, 0, 24);
        System.arraycopy(b, 40, signed, 24, len - 40);
        System.arraycopy(hmac(m.packetKey, signed), 0, b, 24, 16);
        return hex(b).toUpperCase();
    }

    static byte[] hmac(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of a text as lower-case hex. */
    static String mac(String key, String text) { return hex(hmac(key, text.getBytes(StandardCharsets.UTF_8))); }

    static String hex(byte[] b) {
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    /** The fields of a 40- or 63-byte packet (indexes above), or null for any other text. */
    static int[] parse(String p) {
        if (p == null || (p.length() != 80 && p.length() != 126) || p.startsWith("FFFFFFFFFFFFFFFFFFFF")) return null;
        try {
            int b3 = hex(p, 3, 1), b19 = hex(p, 19, 1);
            int[] f = new int[14];
            f[ACCOUNT] = hex(p, 0, 3);
            f[TYPE] = b3 & 7;
            f[TRANSACTION] = hex(p, 4, 3);
            f[PROMO_VALUE] = hex(p, 7, 1);
            f[MERCHANT] = hex(p, 11, 2);
            f[ITEM] = hex(p, 13, 2);
            f[PRICE] = hex(p, 15, 2);
            f[MACHINE] = hex(p, 17, 2);
            f[POLICY] = b19 >> 6;
            f[LOCATION] = b19 & 0x3F;
            f[CORRECTED_PRICE] = f[PRICE];
            if (p.length() == 126) {
                f[PROMO_TYPE] = hex(p, 44, 1);
                f[PROMO_COUNTER] = hex(p, 45, 1);
                f[RECYCLE] = hex(p, 46, 1);
                f[CORRECTED_PRICE] = f[PRICE] * (100 - Math.min(f[PROMO_VALUE], 100)) / 100;
            }
            return f;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int hex(String p, int from, int count) {
        return Integer.parseInt(p.substring(from * 2, (from + count) * 2), 16);
    }

    private static void put(byte[] b, int from, int count, long v) {
        for (int i = count - 1; i >= 0; i--, v >>= 8) b[from + i] = (byte) v;
    }

    /** An amount in minor units as text, e.g. 250 with 2 decimals and EUR: "2.50 EUR". */
    static String money(long amount, BackendState.Merchant m) {
        return java.math.BigDecimal.valueOf(amount, m.decimalPlaces).toPlainString() + " " + m.currency;
    }
}
