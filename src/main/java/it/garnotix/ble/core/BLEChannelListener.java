package it.garnotix.ble.core;

import android.bluetooth.le.ScanResult;

import java.util.Map;

import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;

/**
 * What {@link BLEChannel} tells the screen that uses it. Scan, service and GATT callbacks arrive
 * on the main thread; the reasons of a failed preliminary check arrive on the thread that called
 * {@link BLEChannel#performPreliminaryDeviceCheck(Device)}.
 */
public interface BLEChannelListener {

  // scanning
  void onScanFailed(int errorCode);

  void onScanResultFound(ScanResult result);

  void onScanStopped();

  // connection service
  void onBleServiceBind();

  void onBleServiceUnbind();

  void indexOutOfBoundExceptionThrown();

  // preliminary check
  /** Hex strings: merchant id and machine id 4 digits, location code and policy mask 2 digits. */
  void selectedDeviceNeedsWalletActivation(String machineId, String locationCode, String policyMask, String merchantId);

  Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds();

  void notifyMachineNotEnabled();

  void invalidAccessPacketFound();

  void errorPacketFound();

  void perCentDiscountExpired(long locationCode, long merchantId);

  void policyMaskActivationRequired();

  void infoRequired(int machineId);

  boolean safelyCheckWifiOrDataEnabled();

  // connection
  void onConnectionStarted();

  /** A scan is running: the connection to the device must start once it has stopped. */
  void waitStopScanToStartConnection(BLEConnectionService bleConnectionService, Device deviceToConnectTo);

  void onGattConnected(Device connectedDevice);

  /** oldPacket is the packet the machine answered to (the access packet or its previous reply). */
  void onTransactionResponseAvailable(String oldPacket, String newPacket);

  void onGattDisconnected();

  void onGattConnectionError();
}
