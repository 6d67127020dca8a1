/*
 * Reads each advertised field from a fixed offset of the manufacturer data under the protocol's
 * company id, masking bytes to unsigned so values such as 0xFF read as 255 rather than -1.
 */
package it.garnotix.ble.core.advertisement;

import android.bluetooth.le.ScanRecord;

import it.garnotix.ble.core.BLEProtocol;

/**
 * Reads a vending machine's advertisement (layout in {@link BLEProtocol}).
 */
public class AdvertisementParser {

  private final byte[] data;

  private AdvertisementParser(byte[] data) {
    this.data = data;
  }

  /**
   * Returns null when the record carries no machine data of ours.
   */
  public static AdvertisementParser parse(ScanRecord scanRecord) {
    if (scanRecord == null) return null;
    byte[] data = scanRecord.getManufacturerSpecificData(BLEProtocol.COMPANY_ID);
    // Data shorter than seven bytes is rejected here so every getter's fixed index stays in range;
    // longer data is accepted and its extra bytes are never read.
    if (data == null || data.length < BLEProtocol.ADVERTISEMENT_LENGTH) return null;
    return new AdvertisementParser(data);
  }

  private int unsigned(int index) {
    return data[index] & 0xFF;
  }

  /**
   * Big endian: bytes 0x12 then 0x34 give 0x1234, that is 4660.
   */
  public int getMerchantId() { return (unsigned(0) << 8) | unsigned(1); }

  public int getLocationCode() { return unsigned(2); }

  public int getMachineId() { return (unsigned(3) << 8) | unsigned(4); }

  public boolean isNfcDevice() { return (unsigned(5) & BLEProtocol.FLAG_NFC) != 0; }

  public boolean isMachineEnabled() { return (unsigned(5) & BLEProtocol.FLAG_ENABLED) != 0; }

  public int getPolicyMask() { return unsigned(6); }
}
