/*
 * Joins the app's BluetoothGatt to an in-process BluetoothGattServer under Robolectric. attach
 * installs a connection interceptor on the peripheral, and each connection builds a GattLink that
 * copies the server's services into client-side objects and keeps maps between the two sides.
 * Client writes, server notifications and hang-ups pass through the two shadows into the link,
 * which posts the other side's callback to the main looper, so nothing arrives until that looper
 * runs. A notification reaches the app only for a characteristic it subscribed to, and only while
 * the client is still connected when the posted task runs.
 */
package standin.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Stands in for the radio link between the phone and a vending machine: Robolectric 4.18.1 keeps
 * the app's BluetoothGatt and an in-process BluetoothGattServer apart, this joins them. Tests
 * register {@code @Config(shadows = {GattLink.ClientShadow.class, GattLink.ServerShadow.class})}.
 * What the link carries is posted to the main looper, as a radio delivers it later.
 */
public final class GattLink {
  private final BluetoothGatt gatt;
  private final ClientShadow client;
  private final ServerShadow server;
  private final BluetoothDevice peripheral;
  private final BluetoothDevice central;
  private final Map<BluetoothGattCharacteristic, BluetoothGattCharacteristic> toServer = new HashMap<>();
  private final Map<BluetoothGattCharacteristic, BluetoothGattCharacteristic> toClient = new HashMap<>();
  private final Map<BluetoothGattDescriptor, BluetoothGattDescriptor> descriptorToServer = new HashMap<>();
  private final Handler radio = new Handler(Looper.getMainLooper());
  private int requestId;

  private GattLink(BluetoothGatt gatt, BluetoothGattServer server, BluetoothDevice peripheral, BluetoothDevice central) {
    this.gatt = gatt;
    this.client = (ClientShadow) Shadow.extract(gatt);
    this.server = (ServerShadow) Shadow.extract(server);
    this.peripheral = peripheral;
    this.central = central;
  }

  /** From now on the app's {@code peripheral.connectGatt(...)} reaches {@code server}. */
  public static void attach(BluetoothDevice peripheral, BluetoothGattServer server, BluetoothDevice central) {
    shadowOf(peripheral).setGattConnectionInterceptor(gatt -> {
      GattLink link = new GattLink(gatt, server, peripheral, central);
      link.client.link = link;
      link.server.link = link;
      for (BluetoothGattService s : server.getServices()) link.client.addDiscoverableService(link.clientCopy(s));
      link.radio.post(() -> {
        link.server.notifyConnection(central);
        link.client.notifyConnection(peripheral.getAddress());
      });
    });
  }

  /** The phone's own objects for the server's service, as a real stack holds them. */
  private BluetoothGattService clientCopy(BluetoothGattService s) {
    BluetoothGattService copy = new BluetoothGattService(s.getUuid(), s.getType());
    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
      BluetoothGattCharacteristic cc = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
      for (BluetoothGattDescriptor d : c.getDescriptors()) {
        BluetoothGattDescriptor cd = new BluetoothGattDescriptor(d.getUuid(), d.getPermissions());
        cc.addDescriptor(cd);
        descriptorToServer.put(cd, d);
      }
      copy.addCharacteristic(cc);
      toServer.put(cc, c);
      toClient.put(c, cc);
      if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
        client.allowCharacteristicNotification(cc);
      }
    }
    return copy;
  }

  private void clientWrote(BluetoothGattCharacteristic cc, byte[] value) {
    BluetoothGattCharacteristic sc = toServer.get(cc);
    boolean responseNeeded = cc.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    int id = ++requestId;
    if (sc != null) radio.post(() -> server.notifyOnCharacteristicWriteRequest(central, id, sc, false, responseNeeded, 0, value));
  }

  private void clientWroteDescriptor(BluetoothGattDescriptor cd, byte[] value) {
    BluetoothGattDescriptor sd = descriptorToServer.get(cd);
    int id = ++requestId;
    if (sd != null) radio.post(() -> server.getGattServerCallback().onDescriptorWriteRequest(central, id, sd, false, true, 0, value));
  }

  private boolean serverNotified(BluetoothGattCharacteristic sc, byte[] value) {
    BluetoothGattCharacteristic cc = toClient.get(sc);
    if (cc == null || !client.isConnected()) return false;
    radio.post(() -> {
      if (!client.subscribed.contains(cc) || !client.isConnected()) return;
      cc.setValue(value);
      client.getGattCallback().onCharacteristicChanged(gatt, cc, value);
    });
    return true;
  }

  /** The phone hung up: the machine sees its central go. */
  private void clientDisconnected() {
    radio.post(() -> server.notifyDisconnection(central));
  }

  /** The machine hung up: both sides see the link drop. */
  private void serverCancelled() {
    radio.post(() -> {
      server.notifyDisconnection(central);
      if (client.isConnected()) client.notifyDisconnection(peripheral.getAddress());
    });
  }

  /** The app's BluetoothGatt: Robolectric's shadow, forwarding to the linked machine. */
  @Implements(BluetoothGatt.class)
  public static class ClientShadow extends ShadowBluetoothGatt {
    GattLink link;
    final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();

    @Override   // both writeCharacteristic variants end here
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic c) {
      // forwarded first: the app's onCharacteristicWrite (called inside super) may write again
      if (link != null && isConnected()) link.clientWrote(c, c.getValue().clone());
      return super.writeIncomingCharacteristic(c);
    }

    @Implementation(minSdk = 26)
    @Override   // writeDescriptor(d, value) of API 33 ends here too
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
      if (link != null && isConnected()) link.clientWroteDescriptor(d, d.getValue().clone());
      return super.writeDescriptor(d);
    }

    @Implementation(minSdk = 26)
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
      boolean ok = super.setCharacteristicNotification(c, enable);
      if (ok && enable) subscribed.add(c);
      if (ok && !enable) subscribed.remove(c);
      return ok;
    }

    @Filter(order = Filter.Order.AFTER)
    @Override
    protected void disconnect() {
      boolean was = isConnected();
      super.disconnect();
      if (was && link != null) link.clientDisconnected();
    }
  }

  /** The machine's BluetoothGattServer: notifications and hang-ups reach the linked phone. */
  @Implements(value = BluetoothGattServer.class, minSdk = 26)
  public static class ServerShadow extends ShadowBluetoothGattServer {
    GattLink link;

    @Implementation(minSdk = 33)
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm, byte[] value) {
      if (link == null) return BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND;
      return link.serverNotified(c, value.clone()) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
    }

    @Implementation(maxSdk = 32)
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
      return link != null && link.serverNotified(c, c.getValue().clone());
    }

    @Implementation
    @Override
    protected void cancelConnection(BluetoothDevice device) {
      super.cancelConnection(device);
      if (link != null) link.serverCancelled();
    }
  }
}
