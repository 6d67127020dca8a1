package it.garnotix.ble.core.access_packet;

/**
 * These elements are contained in an access packet of&nbsp;<b>63&nbsp;bytes</b> (126 hex
 * characters). Bytes 0–39 have the layout of the 40-byte packet ({@link AccessPacketParser40});
 * bytes 40–62 carry the promotion:
 * <pre>
 * byte  0-2  account id            byte 20     reserved byte
 * byte  3    enabled/number/type   byte 21-23  reserved
 * byte  4-6  transaction id        byte 24-39  encrypted hash code
 * byte  7    promotion value (per-cent discount applied to the item, 100 = free)
 * byte  8-10 device id             byte 40-41  promotion machine (0 = every machine)
 * byte 11-12 merchant id           byte 42-43  promotion item (0 = every item)
 * byte 13-14 item code             byte 44     promotion type: 1 per-cent discount, 2 free drinks
 * byte 15-16 item price            byte 45     promotion counter (discounts or drinks left)
 * byte 17-18 machine id            byte 46     recycle counter
 * byte 19    policy/location code  byte 47     transactions left before a sync is needed
 *                                  byte 48-62  reserved
 * </pre>
 */
public class AccessPacketParser63 implements AccessPacketParser {

  public static final int PROMOTION_TYPE_PER_CENT = 1;
  public static final int PROMOTION_TYPE_FREE_DRINKS = 2;

  private final AccessPacketParser40 head;
  private final String accessPacket;

  AccessPacketParser63(String accessPacket) throws IllegalArgumentException {
    AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(accessPacket);
    if (packetType != AccessPacketType.LENGTH_63_BYTES) {
      throw new IllegalArgumentException(
          "Pacchetto di tipo sbagliato: " + packetType + " lungo " + accessPacket.length() / 2 + " bytes");
    }
    this.accessPacket = accessPacket;
    this.head = new AccessPacketParser40(accessPacket.substring(0, 80));
  }

  private int bytes(int from, int count) {
    return Integer.parseInt(accessPacket.substring(from * 2, (from + count) * 2), 16);
  }

  @Override public int getAccountId() { return head.getAccountId(); }

  @Override public int getAccountEnabled() { return head.getAccountEnabled(); }

  @Override public int getPacketNumber() { return head.getPacketNumber(); }

  @Override public int getTransactionType() { return head.getTransactionType(); }

  @Override public int getTransactionId() { return head.getTransactionId(); }

  @Override public int getPromotionValue() { return head.getPromotionValue(); }

  @Override public int getDeviceId() { return head.getDeviceId(); }

  @Override public int getMerchantId() { return head.getMerchantId(); }

  @Override public int getItemCode() { return head.getItemCode(); }

  @Override public int getItemPrice() { return head.getItemPrice(); }

  @Override public int getMachineID() { return head.getMachineID(); }

  @Override public int getPolicy() { return head.getPolicy(); }

  @Override public int getLocationCode() { return head.getLocationCode(); }

  @Override public String getEncryptedHashCode() { return head.getEncryptedHashCode(); }

  @Override public int getReservedByte() { return bytes(20, 1); }

  @Override public int getPromotionMachine() { return bytes(40, 2); }

  @Override public int getPromotionItem() { return bytes(42, 2); }

  @Override public int getPromotionType() { return bytes(44, 1); }

  @Override public int getPromotionCounter() { return bytes(45, 1); }

  public int getRecycleCounter() { return bytes(46, 1); }

  public int getRemainingTransactions() { return bytes(47, 1); }

  @Override public boolean hasPerCentPromotion() { return getPromotionType() == PROMOTION_TYPE_PER_CENT; }

  @Override public boolean hasFreeDrinksPromotion() { return getPromotionType() == PROMOTION_TYPE_FREE_DRINKS; }

  @Override public boolean hasFullyUsedPerCentPromotion() { return hasPerCentPromotion() && getPromotionCounter() == 0; }

  @Override public boolean hasUnfinishedFreeDrinksPromotion() { return hasFreeDrinksPromotion() && getPromotionCounter() > 0; }

  /**
   * The item price less the per-cent discount the machine applied (promotion value, 100 = free).
   */
  @Override public int getCorrectedPrice() {
    int discount = Math.min(getPromotionValue(), 100);
    return getItemPrice() * (100 - discount) / 100;
  }
}
