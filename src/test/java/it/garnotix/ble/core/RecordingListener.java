/*
 * Plays the app's screen as the channel's BLEChannelListener and Context. Each callback is
 * appended as a short string to events, purchase responses go to transactions, and known is what
 * the channel gets when it asks for the phone's access packets. Like MainActivity, it joins a scan
 * stop to a pending connection: waitStopScanToStartConnection stores a
 * ConnectionStartingScanListener, and the next onScanStopped runs it once.
 */
package it.garnotix.ble.core;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.main_activity.ConnectionStartingScanListener;
import it.garnotix.myapplication.main_activity.DummyStopScanListener;
import it.garnotix.myapplication.main_activity.StopScanListener;

/** Records what the channel reports; joins scan stop and connection as MainActivity does. */
class RecordingListener extends ContextWrapper implements BLEChannelListener {
  final List<String> events = new ArrayList<>();
  /**
   * Each entry is {old packet, new packet} from one purchase response.
   */
  final List<String[]> transactions = new ArrayList<>();
  /**
   * Read on every request, so a test may swap it between checks.
   */
  Map<String, AccessPacketsSet> known = new HashMap<>();
  /**
   * The dummy stays in place while no connection is waiting.
   */
  StopScanListener stopScanListener = new DummyStopScanListener();

  RecordingListener(Context base) { super(base); }

  @Override public void onScanFailed(int errorCode) { events.add("scanFailed " + errorCode); }
  @Override public void onScanResultFound(ScanResult result) { events.add("found " + result.getDevice().getAddress()); }
  @Override public void onScanStopped() {
    events.add("scanStopped");
    stopScanListener.scannerStopped();
    // Reset after running so that a later scan stop does not start the connection again.
    stopScanListener = new DummyStopScanListener();
  }
  @Override public void onBleServiceBind() { events.add("bound"); }
  @Override public void onBleServiceUnbind() { events.add("unbound"); }
  @Override public void indexOutOfBoundExceptionThrown() { events.add("indexOutOfBound"); }
  @Override public void selectedDeviceNeedsWalletActivation(String machineId, String locationCode, String policyMask, String merchantId) {
    events.add("activation " + machineId + " " + locationCode + " " + policyMask + " " + merchantId);
  }
  @Override public Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds() { return known; }
  @Override public void notifyMachineNotEnabled() { events.add("machineNotEnabled"); }
  @Override public void invalidAccessPacketFound() { events.add("invalidPacket"); }
  @Override public void errorPacketFound() { events.add("errorPacket"); }
  /**
   * Both numbers appear in decimal, for example "perCentExpired 5.66".
   */
  @Override public void perCentDiscountExpired(long locationCode, long merchantId) { events.add("perCentExpired " + locationCode + "." + merchantId); }
  @Override public void policyMaskActivationRequired() { events.add("policyMask"); }
  @Override public void infoRequired(int machineId) { events.add("info " + machineId); }
  /**
   * Always true, so the channel is never held back by a missing network.
   */
  @Override public boolean safelyCheckWifiOrDataEnabled() { return true; }
  @Override public void onConnectionStarted() { events.add("connectionStarted"); }
  @Override public void waitStopScanToStartConnection(BLEConnectionService service, Device device) {
    events.add("waitStopScan");
    stopScanListener = new ConnectionStartingScanListener(service, device);
  }
  /**
   * Connections are recorded by machine id, for example "connected 1".
   */
  @Override public void onGattConnected(Device device) { events.add("connected " + device.getAdvertisementParser().getMachineId()); }
  @Override public void onTransactionResponseAvailable(String oldPacket, String newPacket) { transactions.add(new String[] {oldPacket, newPacket}); }
  @Override public void onGattDisconnected() { events.add("disconnected"); }
  @Override public void onGattConnectionError() { events.add("connectionError"); }
}
