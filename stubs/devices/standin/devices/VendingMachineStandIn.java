/*
 * Plays a vending machine's Bluetooth LE peripheral inside Robolectric instead of a radio. The
 * setters fix the flags and policy mask, and powerOn opens a GATT server, links it through
 * GattLink and injects a single advertisement into the shadow scanner, so those setters only take
 * effect when called before powerOn. An access packet that passes opens() starts a session. Each
 * selection of a priced key replaces the session with purchase(), which advances the packet
 * number, transaction id and promotion counter and recomputes the MD5, and notifies the phone of
 * it. A disconnect clears the session.
 */
package standin.devices;

import static it.garnotix.ble.core.access_packet.AccessPacketParser63.PROMOTION_TYPE_FREE_DRINKS;
import static it.garnotix.ble.core.access_packet.AccessPacketParser63.PROMOTION_TYPE_PER_CENT;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import it.garnotix.ble.core.BLEProtocol;
import it.garnotix.ble.core.util.Converters;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stands in for a vending machine's Bluetooth LE side (test scope). It advertises merchant id,
 * location code, machine id, flags and policy mask as {@link BLEProtocol} lays them out, and runs a
 * real BluetoothGattServer: it takes the wallet's access packet (40 or 63 bytes, layout of
 * AccessPacketParser40/63), hangs up on a packet that is not for this merchant and location or
 * whose account is not enabled, and answers each 3-byte selection (key id, key value) of a key in
 * its price list with a purchase transaction packet computed from the last packet of the session.
 * Needs the {@link GattLink} shadows.
 */
@SuppressWarnings("MissingPermission")
public class VendingMachineStandIn {
  public static final String PHONE_ADDRESS = "11:22:33:44:55:66";
  private static final int PURCHASE = 0x01;

  private final Context context;
  private final BluetoothAdapter adapter;
  private final BluetoothDevice peripheral;
  private final int merchantId, locationCode, machineId;
  private final Map<Integer, Integer> priceList;
  private int flags = BLEProtocol.FLAG_ENABLED;
  private int policyMask;
  private BluetoothGattServer server;
  private BluetoothGattCharacteristic transaction;
  private byte[] session;        // last packet of the open session (null: machine not opened)
  private int promotionPercent;  // per-cent discount of the access packet's promotion
  public final List<BluetoothDevice> connected = new ArrayList<>();
  public final List<String> receivedAccessPackets = new ArrayList<>();
  public final List<String> sentTransactionPackets = new ArrayList<>();

  /** priceList: key id (the item code) to price in the merchant's smallest unit. */
  public VendingMachineStandIn(Context context, String address, int merchantId, int locationCode, int machineId, Map<Integer, Integer> priceList) {
    this.context = context;
    this.adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    this.peripheral = adapter.getRemoteDevice(address);
    this.merchantId = merchantId;
    this.locationCode = locationCode;
    this.machineId = machineId;
    this.priceList = priceList;
  }

  public VendingMachineStandIn nfcGuarded() { flags |= BLEProtocol.FLAG_NFC; return this; }

  public VendingMachineStandIn outOfService() { flags &= ~BLEProtocol.FLAG_ENABLED; return this; }

  public VendingMachineStandIn requiringPolicy(int mask) { policyMask = mask; return this; }

  /** Opens the GATT server, links it to the machine's address and starts advertising. */
  public VendingMachineStandIn powerOn() {
    server = context.getSystemService(BluetoothManager.class).openGattServer(context, callback);
    BluetoothGattService service = new BluetoothGattService(BLEProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(BLEProtocol.ACCESS_PACKET_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    service.addCharacteristic(new BluetoothGattCharacteristic(BLEProtocol.SELECTION_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    transaction = new BluetoothGattCharacteristic(BLEProtocol.TRANSACTION_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    transaction.addDescriptor(new BluetoothGattDescriptor(BLEProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(transaction);
    server.addService(service);
    GattLink.attach(peripheral, server, adapter.getRemoteDevice(PHONE_ADDRESS));
    advertise();
    return this;
  }

  private void advertise() {
    ByteArrayOutputStream ad = new ByteArrayOutputStream();
    ad.write(2); ad.write(0x01); ad.write(0x06);                               // flags AD
    ad.write(3 + BLEProtocol.ADVERTISEMENT_LENGTH); ad.write(0xFF);            // manufacturer specific
    ad.write(BLEProtocol.COMPANY_ID & 0xFF); ad.write(BLEProtocol.COMPANY_ID >> 8);
    ad.write(merchantId >> 8); ad.write(merchantId); ad.write(locationCode);
    ad.write(machineId >> 8); ad.write(machineId); ad.write(flags); ad.write(policyMask);
    // Signal strength is always -60 here, whereas a real scan reports the measured RSSI.
    ScanResult result = new ScanResult(peripheral, ScanRecord.parseFromBytes(ad.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    scanner.addScanResult(result);   // heard by every later scan
    for (ShadowBluetoothLeScanner.ScanParams p : scanner.getActiveScans()) {   // and by those running
      boolean match = p.scanFilters().isEmpty();
      for (ScanFilter f : p.scanFilters()) match |= f.matches(result);
      if (match && p.scanCallback() != null) {
        new Handler(Looper.getMainLooper()).post(() -> p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
      }
    }
  }

  public boolean isConnected() { return !connected.isEmpty(); }

  private boolean opens(byte[] p) {
    if (p.length != 40 && p.length != 63) return false;
    boolean errorPacket = true;
    for (int i = 0; i < 10; i++) errorPacket &= p[i] == (byte) 0xFF;
    int packetMerchant = ((p[11] & 0xFF) << 8) | (p[12] & 0xFF);
    return !errorPacket && (p[3] & 0x80) != 0 && packetMerchant == merchantId && (p[19] & 0x3F) == locationCode;
  }

  /** The purchase of key itemCode at price, as the next packet of the session. */
  private byte[] purchase(int itemCode, int price) {
    byte[] p = session.clone();
    int packetNumber = (((p[3] & 0x78) >> 3) + 1) & 0x0F;
    p[3] = (byte) ((p[3] & 0x80) | (packetNumber << 3) | PURCHASE);
    int transactionId = (((p[4] & 0xFF) << 16) | ((p[5] & 0xFF) << 8) | (p[6] & 0xFF)) + 1;
    p[4] = (byte) (transactionId >> 16); p[5] = (byte) (transactionId >> 8); p[6] = (byte) transactionId;
    p[7] = 0;
    p[13] = (byte) (itemCode >> 8); p[14] = (byte) itemCode;
    p[15] = (byte) (price >> 8); p[16] = (byte) price;
    p[17] = (byte) (machineId >> 8); p[18] = (byte) machineId;
    if (p.length == 63) {
      int promoMachine = ((p[40] & 0xFF) << 8) | (p[41] & 0xFF);
      int promoItem = ((p[42] & 0xFF) << 8) | (p[43] & 0xFF);
      int type = p[44] & 0xFF, counter = p[45] & 0xFF;
      if (counter > 0 && (type == PROMOTION_TYPE_PER_CENT || type == PROMOTION_TYPE_FREE_DRINKS) && (promoMachine == 0 || promoMachine == machineId) && (promoItem == 0 || promoItem == itemCode)) {
        p[7] = (byte) (type == PROMOTION_TYPE_FREE_DRINKS ? 100 : promotionPercent);
        p[45] = (byte) (counter - 1);
      }
      if ((p[47] & 0xFF) > 0) p[47]--;
    }
    System.arraycopy(hash(p), 0, p, 24, 16);
    return p;
  }

  /** MD5 of every byte but the hash itself (bytes 24-39). */
  private static byte[] hash(byte[] p) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(p, 0, 24);
      md5.update(p, 40, p.length - 40);
      return md5.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
    @Override public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        connected.add(device);
      } else {
        connected.remove(device);
        session = null;
      }
    }

    @Override public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor d,
        boolean prepared, boolean responseNeeded, int offset, byte[] value) {
      // The written value is echoed but never stored, so the notification below goes out whatever
      // the phone wrote, unlike a GATT server following the Bluetooth rules, which notifies only
      // once the client configuration descriptor enables it.
      if (responseNeeded) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
    }

    @Override public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic c,
        boolean prepared, boolean responseNeeded, int offset, byte[] value) {
      if (responseNeeded) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
      if (BLEProtocol.ACCESS_PACKET_UUID.equals(c.getUuid())) {
        receivedAccessPackets.add(Converters.bytesToHex(value));
        if (!opens(value)) {
          server.cancelConnection(device);
          return;
        }
        session = value.clone();
        promotionPercent = value[7] & 0xFF;
      } else if (BLEProtocol.SELECTION_UUID.equals(c.getUuid()) && session != null && value.length == 3) {
        Integer price = priceList.get(((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
        if (price == null) return;
        session = purchase(((value[0] & 0xFF) << 8) | (value[1] & 0xFF), price);
        sentTransactionPackets.add(Converters.bytesToHex(session));
        server.notifyCharacteristicChanged(device, transaction, false, session);
      }
    }
  };
}
