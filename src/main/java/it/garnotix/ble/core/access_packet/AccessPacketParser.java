package it.garnotix.ble.core.access_packet;

/**
 * Fields of an access packet (the wallet's credentials that the app hands to a vending machine,
 * and the machine's reply after each transaction). Implemented per packet layout.
 */
public interface AccessPacketParser {

  int getAccountId();

  int getAccountEnabled();

  int getPacketNumber();

  int getTransactionType();

  int getTransactionId();

  int getPromotionValue();

  int getDeviceId();

  int getMerchantId();

  int getItemCode();

  int getItemPrice();

  int getMachineID();

  int getPolicy();

  int getLocationCode();

  String getEncryptedHashCode();

  int getReservedByte();

  int getPromotionMachine();

  int getPromotionItem();

  int getPromotionCounter();

  int getPromotionType();

  boolean hasPerCentPromotion();

  boolean hasFreeDrinksPromotion();

  boolean hasFullyUsedPerCentPromotion();

  boolean hasUnfinishedFreeDrinksPromotion();

  int getCorrectedPrice();
}
