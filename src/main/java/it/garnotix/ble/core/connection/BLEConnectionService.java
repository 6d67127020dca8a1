/*
 * Drives one GATT session as a chain of callbacks, each step started by the completion of the one
 * before. connect stores the device and the packet to send; a successful connection asks for the
 * larger MTU; the MTU answer starts service discovery; discovery enables notifications through the
 * descriptor; the descriptor write sends the access packet; and its write completion opens the
 * machine to selection packets. The gatt field marks the live connection, and connectionFailed or
 * a disconnect clears it to end the session. The unsubscribing flag turns the next descriptor
 * completion from opening the machine into disconnecting.
 */
package it.garnotix.ble.core.connection;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import it.garnotix.ble.core.BLEProtocol;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.util.Converters;

/**
 * Bound service that holds the GATT connection to one vending machine: it connects, subscribes
 * to the transaction characteristic, writes the access packet, then the selection packets, and
 * hands every notified transaction packet to its {@link ConnectionCallback} (protocol in
 * {@link BLEProtocol}).
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BLEConnectionService extends Service {

  private static final String LOG_TAG = "BLEConnectionService";

  /** What the connection reports, from the GATT callback's thread. */
  public interface ConnectionCallback {
    void onAccessPacketWritten(Device device, String accessPacket);

    void onTransactionPacket(String packet);

    void onDisconnected();

    void onConnectionError();
  }

  public class LocalBinder extends Binder {
    public BLEConnectionService getService() { return BLEConnectionService.this; }
  }

  private final IBinder binder = new LocalBinder();
  private ConnectionCallback connectionCallback;
  private BluetoothGatt gatt;
  private Device device;
  private String accessPacket;
  /**
   * True once the machine has acknowledged the access packet. Selection writes need it, and it
   * makes a later disconnect count as a normal end rather than an error.
   */
  private boolean accessPacketWritten;
  /**
   * Set by unsubscribeAndDisconnect so that the next descriptor-write completion disconnects
   * instead of writing the access packet; connect clears it for each new session.
   */
  private boolean unsubscribing;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    // unbound while still connected (the activity stopped): the link is dropped with the service
    connectionCallback = null;
    // With the callback already null, this disconnect reaches the channel neither as
    // onDisconnected nor as an error.
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
      gatt = null;
    }
    super.onDestroy();
  }

  public void setConnectionCallback(ConnectionCallback connectionCallback) {
    this.connectionCallback = connectionCallback;
  }

  /** Connects to the device and opens it with the packet of its paired wallet. */
  public void connect(Device deviceToConnectTo) {
    Log.d(LOG_TAG, "connect " + deviceToConnectTo.getBluetoothDevice().getAddress());
    device = deviceToConnectTo;
    // The device must carry a paired packet set, or this throws NullPointerException;
    // performPreliminaryDeviceCheck returns true only for devices that have one.
    accessPacket = deviceToConnectTo.getPairedAccessPacketSet().getPacketToSend();
    accessPacketWritten = false;
    unsubscribing = false;
    gatt = deviceToConnectTo.getBluetoothDevice().connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    // connectGatt gave no handle. Since gatt is still null, connectionFailed only reports the
    // error.
    if (gatt == null) connectionFailed();
  }

  /** False when no machine is connected or the write could not start. */
  public boolean writeSelectionPacket(byte[] selectionPacket) {
    BluetoothGattCharacteristic selection = characteristic(BLEProtocol.SELECTION_UUID);
    if (!accessPacketWritten || selection == null) return false;
    return write(selection, selectionPacket);
  }

  /** Turns the notifications off, then disconnects; onDisconnected follows. */
  public void unsubscribeAndDisconnect() {
    BluetoothGattCharacteristic transaction = characteristic(BLEProtocol.TRANSACTION_UUID);
    if (gatt == null) {
      if (connectionCallback != null) connectionCallback.onDisconnected();
      return;
    }
    unsubscribing = true;
    // When the unsubscribe cannot even start, the link is dropped at once. Otherwise
    // onDescriptorWrite disconnects when the descriptor write completes, whatever its status.
    if (transaction == null || !gatt.setCharacteristicNotification(transaction, false)
        || !writeDescriptor(transaction.getDescriptor(BLEProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
      gatt.disconnect();
    }
  }

  private BluetoothGattCharacteristic characteristic(UUID uuid) {
    BluetoothGattService service = gatt == null ? null : gatt.getService(BLEProtocol.SERVICE_UUID);
    return service == null ? null : service.getCharacteristic(uuid);
  }

  private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
    // From API 33 the value goes with the call and the result is a status code. Earlier releases
    // set it on the characteristic object, and the call returns a boolean.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == android.bluetooth.BluetoothStatusCodes.SUCCESS;
    }
    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    characteristic.setValue(value);
    return gatt.writeCharacteristic(characteristic);
  }

  private boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
    if (descriptor == null) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return gatt.writeDescriptor(descriptor, value) == android.bluetooth.BluetoothStatusCodes.SUCCESS;
    }
    descriptor.setValue(value);
    return gatt.writeDescriptor(descriptor);
  }

  private void connectionFailed() {
    Log.e(LOG_TAG, "Errore nella connessione GATT");
    BluetoothGatt failed = gatt;
    // cleared first: the callbacks of this gatt are ignored from now on
    gatt = null;
    if (failed != null) {
      failed.disconnect();
      failed.close();
    }
    // The failed gatt's later disconnect is filtered out by the g != gatt check, so this is the
    // only report of the failure.
    if (connectionCallback != null) connectionCallback.onConnectionError();
  }

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      if (g != gatt) return;
      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        // If the MTU request cannot be sent, discovery starts directly; the connection fails only
        // when both calls are refused.
        if (!g.requestMtu(BLEProtocol.MTU) && !g.discoverServices()) connectionFailed();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        boolean wasOpen = accessPacketWritten;
        g.close();
        gatt = null;
        accessPacketWritten = false;
        if (connectionCallback == null) return;
        // For example, a link lost with a non-zero status before the access packet was
        // acknowledged reports onConnectionError; the same loss after the acknowledgement reports
        // onDisconnected.
        if (wasOpen || status == BluetoothGatt.GATT_SUCCESS) connectionCallback.onDisconnected();
        else connectionCallback.onConnectionError();
      }
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      Log.d(LOG_TAG, "MTU " + mtu + " status " + status);
      // Discovery starts whatever the MTU status, so a refused MTU does not end the connection.
      if (!g.discoverServices()) connectionFailed();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      BluetoothGattCharacteristic transaction = characteristic(BLEProtocol.TRANSACTION_UUID);
      // Both the transaction and the access-packet characteristics must exist. Notifications are
      // enabled locally first and then on the machine through the descriptor, whose completion
      // arrives in onDescriptorWrite.
      if (status != BluetoothGatt.GATT_SUCCESS || transaction == null || characteristic(BLEProtocol.ACCESS_PACKET_UUID) == null
          || !g.setCharacteristicNotification(transaction, true)
          || !writeDescriptor(transaction.getDescriptor(BLEProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
        connectionFailed();
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      if (g != gatt) return;
      if (!unsubscribing) {
        // subscribed: the machine can now be opened with the access packet
        if (status != BluetoothGatt.GATT_SUCCESS || !write(characteristic(BLEProtocol.ACCESS_PACKET_UUID), Converters.hexToBytes(accessPacket))) {
          connectionFailed();
        }
      } else {
        g.disconnect();
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      // Selection writes also complete here and are ignored; only the access packet's completion
      // is acted on.
      if (!BLEProtocol.ACCESS_PACKET_UUID.equals(characteristic.getUuid())) return;
      if (status != BluetoothGatt.GATT_SUCCESS) {
        connectionFailed();
        return;
      }
      accessPacketWritten = true;
      if (connectionCallback != null) connectionCallback.onAccessPacketWritten(device, accessPacket);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
      if (BLEProtocol.TRANSACTION_UUID.equals(characteristic.getUuid()) && connectionCallback != null) {
        // The notified bytes are passed on as a hex string, which BLEChannel hands to its listener
        // as the new transaction packet.
        connectionCallback.onTransactionPacket(Converters.bytesToHex(value));
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
      // before API 33 only this one is called
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onCharacteristicChanged(g, characteristic, characteristic.getValue());
    }
  };
}
