/*
 * Maps numeric transaction codes to named transaction types. Each constant carries its code. A
 * static block indexes all constants by code in a SparseArray when the class loads, so
 * getEnumForCode is a single lookup.
 */
package it.garnotix.ble.core.access_packet;

import android.util.SparseArray;

public enum SelfBlueTransactionType {

  ACQUISTO_SU_VENDING_MACHINE                 (0x01),    //00000001
  RICARICA_CONTANTI                           (0x02),    //00000010
  RIMBORSO_VIA_VENDING_MACHINE                (0x03),    //00000011
  RICARICA_OMAGGIO                            (0x04),    //00000100
  RICICLO                                     (0x06),    //00000110
  RICARICA_QRCODE                             (0x0B),    //00001011
  RICARICA_BRAINTREE                          (0x0C),    //00001100
  RICARICA_DA_GESTORE                         (0x0D),    //00001101
  RIMBORSO_DA_GESTORE                         (0x0E),    //00001110
  INVIO_CREDITO_P2P                           (0x0F),    //00001111
  RICEZIONE_CREDITO_P2P                       (0x10),    //00010000
  RICARICA_PAYPAL                             (0x11),    //00010001
  RICARICA_SATISPAY                           (0x12),    //00010010
  RICARICA_ZETA                               (0x13);    //00010011

  private final int value;
  private static final SparseArray<SelfBlueTransactionType> map;

  static {
    // The capacity of 11 is only an initial size; the SparseArray grows to hold all fourteen
    // constants.
    map = new SparseArray<>(11);
    for (SelfBlueTransactionType selfBlueTransactionType : SelfBlueTransactionType.values()) {
      map.put(selfBlueTransactionType.value, selfBlueTransactionType);
    }
  }

  SelfBlueTransactionType(int value) {
    this.value = value;
  }

  /**
   * Returns null for a code that has no constant, such as 0x00, 0x05 or 0x07 through 0x0A.
   */
  public static SelfBlueTransactionType getEnumForCode(int code) {
    return map.get(code);
  }



  public int getValue() {
    return value;
  }
}
