package it.garnotix.ble.core.device;

import android.bluetooth.BluetoothDevice;

import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.advertisement.AdvertisementParser;

/**
 * A vending machine found by a scan, and the wallet packets that open it (null while the user has
 * no wallet for its location code and merchant).
 */
public class Device {

  private final BluetoothDevice bluetoothDevice;
  private AdvertisementParser advertisementParser;
  private AccessPacketsSet pairedAccessPacketSet;

  public Device(BluetoothDevice bluetoothDevice, AdvertisementParser advertisementParser) {
    this.bluetoothDevice = bluetoothDevice;
    this.advertisementParser = advertisementParser;
  }

  public BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }

  public AdvertisementParser getAdvertisementParser() { return advertisementParser; }

  void setAdvertisementParser(AdvertisementParser advertisementParser) { this.advertisementParser = advertisementParser; }

  public boolean isNfcDevice() { return advertisementParser.isNfcDevice(); }

  public AccessPacketsSet getPairedAccessPacketSet() { return pairedAccessPacketSet; }

  public void setPairedAccessPacketSet(AccessPacketsSet pairedAccessPacketSet) { this.pairedAccessPacketSet = pairedAccessPacketSet; }

  /** The key of the known access packets: location code, a dot, merchant id. */
  public String getLocationCodeAndMerchantId() {
    return advertisementParser.getLocationCode() + "." + advertisementParser.getMerchantId();
  }
}
