/*
 * Reads the fields of a 40-byte access packet held as a hex string of 80 characters, two
 * characters per byte. The constructor accepts the string only when
 * AccessPacketParserBuilder.getPacketType classifies it as LENGTH_40_BYTES. Each getter then
 * slices a fixed character range and parses it in base 16 on every call; nothing is cached.
 * Getters for fields that this layout does not carry return fixed defaults instead of reading the
 * packet.
 */
package it.garnotix.ble.core.access_packet;

/**
 * These elements are contained in a Peach Wire access packet of&nbsp;<b>40&nbsp;bytes</b>.
 * <p>
 * The indication "deprecated" doesn't mean that is currently unimplemented, but that is not
 * present in the new packet structure: in this case it always returns the default value.
 */
public class AccessPacketParser40 implements AccessPacketParser {

  /**
   * Byte 3 (characters 6-8) packs three fields: bit 7 is the enabled flag, bits 3-6 are the packet
   * number and bits 0-2 are the transaction type. For example, 0xB5 gives enabled 1, packet number
   * (0xB5 & 0x78) >> 3 = 6 and transaction type 5.
   */
  private static final int ACCOUNT_ENABLED_SHIFT_RIGHT = 7;
  private static final int LOCATION_CODE_MASK = 0x3F;
  private static final int PACKET_NUMBER_MASK = 0x78;
  private static final int PACKET_NUMBER_SHIFT_RIGHT = 0x03;
  /**
   * Byte 19 (characters 38-40) holds the policy in its top two bits and the location code in its
   * low six bits. For example, 0xC5 gives policy 3 and location code 5.
   */
  private static final int POLICY_SHIFT_RIGHT = 6;
  private static final int TRANSACTION_TYPE_MASK = 0x07;

  private final String accessPacket;

  /**
   * Only the length and the error prefix are checked here. A string of the right length with
   * non-hex characters is still accepted, and the getters that read those characters then throw
   * NumberFormatException.
   */
  AccessPacketParser40(String accessPacket) throws IllegalArgumentException {

    AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(accessPacket);
    if (packetType != AccessPacketType.LENGTH_40_BYTES) {
      throw new IllegalArgumentException(
          "Pacchetto di tipo sbagliato: " + packetType + " lungo " + accessPacket.length() / 2 + " bytes");
    }

    this.accessPacket = accessPacket;
  }


  /**
   * Bytes 0-2. Six hex digits always fit in a non-negative int, so the result ranges from 0 to
   * 0xFFFFFF.
   */
  @Override public int getAccountId() { return Integer.parseInt(accessPacket.substring(0, 6),16); }

  @Override public int getAccountEnabled() { return Integer.parseInt(accessPacket.substring(6, 8),16) >> ACCOUNT_ENABLED_SHIFT_RIGHT; }

  @Override public int getPacketNumber() { return (Integer.parseInt(accessPacket.substring(6, 8),16) & PACKET_NUMBER_MASK) >> PACKET_NUMBER_SHIFT_RIGHT; }
  @Override public int getTransactionType() { return Integer.parseInt(accessPacket.substring(6, 8),16) & TRANSACTION_TYPE_MASK; }

  /**
   * Bytes 4-6, parsed like the account ID.
   */
  @Override public int getTransactionId() { return Integer.parseInt(accessPacket.substring(8, 14),16); }

  @Override public int getPromotionValue() { return Integer.parseInt(accessPacket.substring(14, 16),16); }

  /**
   * Bytes 8-10. The merchant ID, item code, item price and machine ID that follow each take two
   * bytes, in that order.
   */
  @Override public int getDeviceId() { return Integer.parseInt(accessPacket.substring(16, 22),16); }

  @Override public int getMerchantId() {
    return Integer.parseInt(accessPacket.substring(22, 26),16);
  }

  @Override public int getItemCode() { return Integer.parseInt(accessPacket.substring(26, 30), 16); }

  @Override public int getItemPrice() { return Integer.parseInt(accessPacket.substring(30, 34), 16); }



  @Override public int getMachineID() { return Integer.parseInt(accessPacket.substring(34, 38), 16); }

  @Override public int getPolicy() { return Integer.parseInt(accessPacket.substring(38, 40), 16) >> POLICY_SHIFT_RIGHT; }

  @Override public int getLocationCode() { return Integer.parseInt(accessPacket.substring(38, 40), 16) & LOCATION_CODE_MASK; }


  /**
   * Returns bytes 24-39 as 32 hex characters in packet order, which equals one substring from 48
   * to 80. Bytes 20-23 (characters 40-48) are read by no getter.
   */
  @Override public String getEncryptedHashCode() { return accessPacket.substring(48, 50) + accessPacket.substring(50, 52) +
      accessPacket.substring(52, 54) + accessPacket.substring(54, 56) +
      accessPacket.substring(56, 58) + accessPacket.substring(58, 60) +
      accessPacket.substring(60, 62) + accessPacket.substring(62, 64) +
      accessPacket.substring(64, 66) + accessPacket.substring(66, 68) +
      accessPacket.substring(68, 70) + accessPacket.substring(70, 72) +
      accessPacket.substring(72, 74) + accessPacket.substring(74, 76) +
      accessPacket.substring(76, 78) + accessPacket.substring(78, 80); }

  /**
   * Always returns 0 for this layout; the packet is not read.
   */
  @Override public int getReservedByte() {
    return 0;
  }

  @Deprecated @Override public int getPromotionMachine() {
    return 0;
  }

  @Deprecated @Override public int getPromotionItem() {
    return 0;
  }

  @Deprecated
  @Override public int getPromotionCounter() {
    return 0;
  }

  @Deprecated
  @Override public int getPromotionType() {
    return 0;
  }

  @Deprecated
  @Override public boolean hasPerCentPromotion() {
    return false;
  }

  @Deprecated @Override public boolean hasFreeDrinksPromotion() {
    return false;
  }

  @Deprecated @Override
  public boolean hasFullyUsedPerCentPromotion() {
    return false;
  }

  @Deprecated @Override public boolean hasUnfinishedFreeDrinksPromotion() {
    return false;
  }

  /**
   * This layout has no promotion fields, so the item price is returned unchanged.
   */
  @Deprecated @Override
  public int getCorrectedPrice() {
    return getItemPrice();
  }

}
