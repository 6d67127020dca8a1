package it.garnotix.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.Converters;

/**
 * The app's way to the vending machines: scanning, the wallet check before a connection, and the
 * connection itself through the bound {@link BLEConnectionService}. One instance at a time,
 * reporting to the screen that asked for it.
 */
@SuppressLint("MissingPermission")
public class BLEChannel {

  private static final String LOG_TAG = "BLEChannel";
  private static BLEChannel sharedInstance;

  private final Context context;
  private final BluetoothAdapter bluetoothAdapter;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private BLEChannelListener listener;
  private BluetoothLeScanner scanner;
  private boolean scanning;
  private boolean serviceBindingRequested;
  private BLEConnectionService bleConnectionService;
  private Map<String, AccessPacketsSet> knownAccessPackets = new HashMap<>();
  /** The packet the machine will answer next: the access packet, then each reply in turn. */
  private String currentPacket;

  private BLEChannel(Context context) {
    this.context = context.getApplicationContext();
    BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
    bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) throw new IllegalStateException("Nessun adattatore Bluetooth");
  }

  /**
   * Throws IllegalStateException when the phone has no Bluetooth adapter.
   */
  public static synchronized <T extends Context & BLEChannelListener> BLEChannel getSharedInstance(T contextAndListener) {
    if (sharedInstance == null) sharedInstance = new BLEChannel(contextAndListener);
    sharedInstance.listener = contextAndListener;
    return sharedInstance;
  }

  public boolean bLEAdapterIsEnabled() {
    return bluetoothAdapter.isEnabled();
  }

  //region SERVICE
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      bleConnectionService = ((BLEConnectionService.LocalBinder) service).getService();
      bleConnectionService.setConnectionCallback(connectionCallback);
      listener.onBleServiceBind();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      bleConnectionService = null;
      serviceBindingRequested = false;
      listener.onBleServiceUnbind();
    }
  };

  /**
   * Binds the connection service once; onBleServiceBind follows when it is bound. Throws
   * IllegalStateException when the service cannot be bound.
   */
  public void bindBLEService(Context bindingContext) {
    if (serviceBindingRequested) return;
    if (!bindingContext.bindService(new Intent(bindingContext, BLEConnectionService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
      bindingContext.unbindService(serviceConnection);
      throw new IllegalStateException("BLEConnectionService non collegabile");
    }
    serviceBindingRequested = true;
  }

  /** Stops a running scan and unbinds the service; the next getSharedInstance makes a new channel. */
  public void unbindBLEServiceAndResetBLEChannelInstance(Context bindingContext) {
    synchronized (BLEChannel.class) {
      if (sharedInstance == this) sharedInstance = null;
    }
    if (scanning) {
      mainHandler.removeCallbacks(stopScanRunnable);
      scanning = false;
      scanner.stopScan(scanCallback);
    }
    if (bleConnectionService != null) bleConnectionService.setConnectionCallback(null);
    bleConnectionService = null;
    if (serviceBindingRequested) {
      serviceBindingRequested = false;
      bindingContext.unbindService(serviceConnection);
    }
  }
  //endregion

  //region SCAN
  private final Runnable stopScanRunnable = this::stopScanning;

  /**
   * Scans for the machines for scanPeriodMillis; a scan already running starts over. Each new
   * machine goes into DeviceManager's list before onScanResultFound; onScanStopped follows the
   * period. Throws NullPointerException when the adapter has no LE scanner (Bluetooth off).
   */
  public void createScannerIfNeededAndStartScanning(int scanPeriodMillis) {
    if (scanner == null) scanner = Objects.requireNonNull(bluetoothAdapter.getBluetoothLeScanner(), "scanner");
    mainHandler.removeCallbacks(stopScanRunnable);
    if (scanning) scanner.stopScan(scanCallback);
    scanning = true;
    ScanFilter filter = new ScanFilter.Builder().setManufacturerData(BLEProtocol.COMPANY_ID, new byte[0]).build();
    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
    mainHandler.postDelayed(stopScanRunnable, scanPeriodMillis);
  }

  private void stopScanning() {
    mainHandler.removeCallbacks(stopScanRunnable);
    if (!scanning) return;
    scanning = false;
    scanner.stopScan(scanCallback);
    mainHandler.post(() -> listener.onScanStopped());
  }

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      mainHandler.post(() -> {
        AdvertisementParser advertisementParser = AdvertisementParser.parse(result.getScanRecord());
        if (!scanning || advertisementParser == null) return;
        Device device = DeviceManager.getInstance().addOrUpdateDevice(new Device(result.getDevice(), advertisementParser));
        if (device == null) return;
        device.setPairedAccessPacketSet(knownAccessPackets.get(device.getLocationCodeAndMerchantId()));
        listener.onScanResultFound(result);
      });
    }

    @Override
    public void onScanFailed(int errorCode) {
      Log.e(LOG_TAG, "Scansione fallita: " + errorCode);
      mainHandler.post(() -> {
        // already started: the running scan goes on
        if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
          mainHandler.removeCallbacks(stopScanRunnable);
          scanning = false;
        }
        listener.onScanFailed(errorCode);
      });
    }
  };
  //endregion

  //region WALLET CHECK
  /** Keyed "locationCode.merchantId" (decimal). */
  public void setKnownAccessPackets(Map<String, AccessPacketsSet> knownAccessPackets) {
    this.knownAccessPackets = new HashMap<>(knownAccessPackets);
    for (Device device : DeviceManager.getInstance().getAllDevices()) {
      device.setPairedAccessPacketSet(this.knownAccessPackets.get(device.getLocationCodeAndMerchantId()));
    }
  }

  /**
   * True when the device can be opened with the wallet's packet. Otherwise the listener is told
   * why, in this order: machine not enabled, no wallet for its location code and merchant, error
   * packet from the server, no usable packet or account not enabled, per-cent discount expired,
   * policy the wallet lacks.
   */
  public boolean performPreliminaryDeviceCheck(Device device) {
    AdvertisementParser advertisement = device.getAdvertisementParser();
    if (!advertisement.isMachineEnabled()) {
      listener.notifyMachineNotEnabled();
      return false;
    }
    setKnownAccessPackets(listener.getKnownLocationCodesAndMerchantIds());
    AccessPacketsSet accessPacketsSet = device.getPairedAccessPacketSet();
    if (accessPacketsSet == null) {
      listener.selectedDeviceNeedsWalletActivation(String.format("%04X", advertisement.getMachineId()), String.format("%02X", advertisement.getLocationCode()),
          String.format("%02X", advertisement.getPolicyMask()), String.format("%04X", advertisement.getMerchantId()));
      return false;
    }
    String packet = accessPacketsSet.getPacketToSend();
    AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(packet);
    if (packetType == AccessPacketType.ERROR_PACKET_40_BYTES || packetType == AccessPacketType.ERROR_PACKET_63_BYTES) {
      listener.errorPacketFound();
      return false;
    }
    AccessPacketParser parser = new AccessPacketParserBuilder(packet).build();
    if (parser == null || parser.getAccountEnabled() == 0) {
      listener.invalidAccessPacketFound();
      return false;
    }
    if (parser.hasPerCentPromotion() && perCentDiscountExpired(accessPacketsSet.getWalletId())) {
      listener.perCentDiscountExpired(advertisement.getLocationCode(), advertisement.getMerchantId());
      return false;
    }
    int policyMask = advertisement.getPolicyMask();
    if ((parser.getPolicy() & policyMask) != policyMask) {
      listener.policyMaskActivationRequired();
      return false;
    }
    return true;
  }

  /** The end of the wallet's promotion, kept by the app in milliseconds (0 = none). */
  private boolean perCentDiscountExpired(int walletId) {
    long end = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getLong("SOCIAL_DRINKS_EXPIRATION_TIME_" + walletId, 0);
    return end != 0 && end < System.currentTimeMillis();
  }
  //endregion

  //region CONNECTION
  /**
   * Connects to a device that passed the preliminary check. While a scan runs, the listener gets
   * waitStopScanToStartConnection and the scan is stopped: the connection starts from there.
   */
  public void executeBleConnection(Device device) {
    if (bleConnectionService == null) {
      Log.e(LOG_TAG, "Connessione richiesta senza servizio collegato");
      mainHandler.post(() -> listener.onGattConnectionError());
      return;
    }
    if (scanning) {
      listener.waitStopScanToStartConnection(bleConnectionService, device);
      stopScanning();
    } else {
      listener.onConnectionStarted();
      bleConnectionService.connect(device);
    }
  }

  /** hex: key id (4 digits) and key value (2 digits). */
  public void writeSelectionPacket(String selectionPacket) {
    if (bleConnectionService == null || !bleConnectionService.writeSelectionPacket(Converters.hexToBytes(selectionPacket))) {
      Log.e(LOG_TAG, "Selezione non inviata: " + selectionPacket);
    }
  }

  public void unsubscribeFromBLECharacteristicsAndDisconnect() {
    if (bleConnectionService == null) {
      mainHandler.post(() -> listener.onGattDisconnected());
      return;
    }
    bleConnectionService.unsubscribeAndDisconnect();
  }

  private final BLEConnectionService.ConnectionCallback connectionCallback = new BLEConnectionService.ConnectionCallback() {
    @Override
    public void onAccessPacketWritten(Device device, String accessPacket) {
      mainHandler.post(() -> {
        currentPacket = accessPacket;
        listener.onGattConnected(device);
      });
    }

    @Override
    public void onTransactionPacket(String packet) {
      mainHandler.post(() -> {
        String oldPacket = currentPacket;
        currentPacket = packet;
        listener.onTransactionResponseAvailable(oldPacket, packet);
      });
    }

    @Override
    public void onDisconnected() {
      mainHandler.post(() -> {
        currentPacket = null;
        listener.onGattDisconnected();
      });
    }

    @Override
    public void onConnectionError() {
      mainHandler.post(() -> {
        currentPacket = null;
        listener.onGattConnectionError();
      });
    }
  };
  //endregion
}
