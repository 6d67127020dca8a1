/*
 * Runs BLEChannel against powered-on VendingMachineStandIn machines under Robolectric, covering
 * scanning, the check made before opening a machine, and a purchase over a connection. Before each
 * test, setUp clears the process-wide channel and the device list, switches the phone's Bluetooth
 * on and builds a channel around a RecordingListener. Results are read from that listener's events
 * and from DeviceManager. Callbacks arrive on the main looper, so each step that talks to a
 * machine is followed by idle(). packet() builds the 40- or 63-byte hex access packets that the
 * listener hands to the channel.
 */
package it.garnotix.ble.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParser63;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import standin.devices.GattLink;
import standin.devices.PhoneBluetooth;
import standin.devices.VendingMachineStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GattLink.ClientShadow.class, GattLink.ServerShadow.class})
public class BLEChannelTest {

  static final int MERCHANT_A = 0x0042, MERCHANT_B = 0x0107;
  // Maps item key to price in minor units: key 0x1A costs 150 and 0x1B costs 90, and any other key
  // has no price.
  static final Map<Integer, Integer> PRICES = Map.of(0x1A, 150, 0x1B, 90);

  Application app;
  RecordingListener listener;
  BLEChannel channel;

  /** account 42, enabled, transaction 0x10; 63 bytes add a per-cent promotion and remaining transactions. */
  static String packet(int merchantId, int locationCode, int policy, String promotion) {
    // Forty bytes as 80 hex characters. The location byte packs the policy into its top two bits
    // and the location code into the low six, so policy 0 and location 5 give "05". The "14" byte
    // is the per-cent value that the purchase test sees as 20 % off.
    String head = "00002A80" + "000010" + "14" + "000007" + String.format("%04X", merchantId) + "0000" + "0000" + "0000"
        + String.format("%02X", policy << 6 | locationCode) + "00000000" + "0".repeat(32);
    // With no promotion the 40-byte packet is returned; otherwise the promotion is appended and
    // zeros pad it to 126 characters (63 bytes), so the 12-character PER_CENT_PROMOTION gets 34
    // zeros.
    return promotion == null ? head : head + promotion + "0".repeat(126 - 80 - promotion.length());
  }

  // machine 0 item 0 (every one), per-cent, 2 left, recycle 0, 5 transactions before a sync
  static final String PER_CENT_PROMOTION = "0000" + "0000" + "01" + "02" + "00" + "05";

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  // sharedInstance is static, so it is reset by reflection before getSharedInstance; otherwise the
  // channel of an earlier test's application would be reused. Bluetooth is on before the channel
  // is made, and leftover devices are deleted so counts start from zero.
  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // a screen of an earlier test may have left the process-wide channel of its own application
    java.lang.reflect.Field shared = BLEChannel.class.getDeclaredField("sharedInstance");
    shared.setAccessible(true);
    shared.set(null, null);
    PhoneBluetooth.switchOn(app);
    listener = new RecordingListener(app);
    channel = BLEChannel.getSharedInstance(listener);
    DeviceManager.getInstance().deleteAllDevices();
  }

  @After public void tearDown() {
    channel.unbindBLEServiceAndResetBLEChannelInstance(listener);
  }

  // Binding first and idling lets the service connect (the "bound" event) before scanning starts.
  // The first test shows that the 10 000 limit ends the scan after ten seconds of looper time. The
  // list returned is DeviceManager's live one, so it keeps growing with later results.
  private List<Device> scan() {
    channel.bindBLEService(listener);
    idle();
    channel.createScannerIfNeededAndStartScanning(10_000);
    idle();
    return DeviceManager.getInstance().getAllDevices();
  }

  // Devices are looked up by the machine id their advertisement carries, not by address.
  private Device machine(int machineId) {
    Device device = DeviceManager.getInstance().getDevice(machineId);
    assertNotNull("machine " + machineId + " found", device);
    return device;
  }

  @Test public void scanningListsTheStandInMachinesOfBothMerchants() {
    new VendingMachineStandIn(app, "C0:FF:EE:00:00:01", MERCHANT_A, 5, 1, PRICES).powerOn();
    new VendingMachineStandIn(app, "C0:FF:EE:00:00:02", MERCHANT_A, 5, 2, PRICES).nfcGuarded().powerOn();
    // Keys are the location code, a dot and the merchant id in decimal, so location 5 of
    // MERCHANT_A is "5.66"; machine 9 of MERCHANT_B has no entry.
    listener.known = Map.of("5." + MERCHANT_A, new AccessPacketsSet(7, packet(MERCHANT_A, 5, 0, null), null, null));
    channel.setKnownAccessPackets(listener.known);

    List<Device> devices = scan();
    assertEquals(2, devices.size());
    // Powered on after scan() has returned but while the scan still runs, so the running scan
    // finds it.
    new VendingMachineStandIn(app, "C0:FF:EE:00:00:03", MERCHANT_B, 3, 9, PRICES).powerOn();   // switched on mid-scan
    idle();
    channel.bindBLEService(listener);   // bound once: no second onBleServiceBind
    idle();
    assertEquals("bound", listener.events.get(0));
    assertEquals(new HashSet<>(Arrays.asList("found C0:FF:EE:00:00:01", "found C0:FF:EE:00:00:02", "found C0:FF:EE:00:00:03")),
        new HashSet<>(listener.events.subList(1, listener.events.size())));
    // devices held two machines when it was returned and now holds three, because it is the live
    // list.
    assertEquals(3, devices.size());
    assertSame(DeviceManager.getInstance().getAllDevices(), devices);   // the live list the grids show
    assertEquals(MERCHANT_A, machine(2).getAdvertisementParser().getMerchantId());
    assertEquals(5, machine(2).getAdvertisementParser().getLocationCode());
    assertTrue(machine(2).isNfcDevice());
    assertFalse(machine(1).isNfcDevice());
    // Machines under a known key are paired with its packet set (wallet 7); the other merchant's
    // machine gets none.
    assertEquals(7, machine(1).getPairedAccessPacketSet().getWalletId());
    assertNull(machine(9).getPairedAccessPacketSet());

    // Ten seconds of looper time reach the scan's limit: the channel reports the stop and the
    // adapter has no scan left running.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals("scanStopped", listener.events.get(listener.events.size() - 1));
    assertTrue(shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
  }

  // Each refused check reports one reason through the listener and each passing check reports
  // nothing, so the seven false results match, in order, the seven events asserted at the end.
  @Test public void preliminaryCheckSaysWhyAMachineCannotBeOpened() {
    new VendingMachineStandIn(app, "C0:FF:EE:00:00:01", MERCHANT_A, 5, 1, PRICES).outOfService().powerOn();
    new VendingMachineStandIn(app, "C0:FF:EE:00:00:02", MERCHANT_A, 5, 2, PRICES).powerOn();
    new VendingMachineStandIn(app, "C0:FF:EE:00:00:03", MERCHANT_A, 5, 3, PRICES).requiringPolicy(0x02).powerOn();
    new VendingMachineStandIn(app, "C0:FF:EE:00:00:04", MERCHANT_B, 3, 9, PRICES).powerOn();
    scan();
    // Drops the scan events so only the checks' reports remain.
    listener.events.clear();
    String key = "5." + MERCHANT_A;

    listener.known = Map.of(key, new AccessPacketsSet(7, packet(MERCHANT_A, 5, 0, null), null, null));
    assertFalse(channel.performPreliminaryDeviceCheck(machine(1)));
    // Merchant B's key "3.263" is unknown, so the channel asks for activation with machine,
    // location, policy and merchant as zero-padded hex: 9 gives "0009", 3 gives "03", 0x0107 gives
    // "0107".
    assertFalse(channel.performPreliminaryDeviceCheck(machine(9)));
    // The machine requires policy 0x02 while the packet carries policy 0.
    assertFalse(channel.performPreliminaryDeviceCheck(machine(3)));
    assertTrue(channel.performPreliminaryDeviceCheck(machine(2)));

    // All-F packets of both lengths count as error packets.
    listener.known = Map.of(key, new AccessPacketsSet(7, "F".repeat(80), "F".repeat(126), null));
    assertFalse(channel.performPreliminaryDeviceCheck(machine(2)));
    // An empty 40-byte packet paired with the 63-byte default text is reported as invalid.
    listener.known = Map.of(key, new AccessPacketsSet(7, "", "Default packet 63 bytes", null));
    assertFalse(channel.performPreliminaryDeviceCheck(machine(2)));
    // Replacing the flag byte 0x80 with 0x00 disables the account, which is also reported as
    // invalid.
    String disabledAccount = packet(MERCHANT_A, 5, 0, null).replaceFirst("00002A80", "00002A00");
    listener.known = Map.of(key, new AccessPacketsSet(7, disabledAccount, null, null));
    assertFalse(channel.performPreliminaryDeviceCheck(machine(2)));

    String withPromotion = packet(MERCHANT_A, 5, 0, PER_CENT_PROMOTION);
    listener.known = Map.of(key, new AccessPacketsSet(7, null, withPromotion, null));
    // The per-cent promotion is honoured only while the expiry stored under the wallet id (7) lies
    // ahead; once it has passed, the event names the location and merchant in decimal, "5.66".
    app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
        .putLong("SOCIAL_DRINKS_EXPIRATION_TIME_7", System.currentTimeMillis() + 60_000).commit();
    assertTrue(channel.performPreliminaryDeviceCheck(machine(2)));
    app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
        .putLong("SOCIAL_DRINKS_EXPIRATION_TIME_7", System.currentTimeMillis() - 60_000).commit();
    assertFalse(channel.performPreliminaryDeviceCheck(machine(2)));

    assertEquals(Arrays.asList("machineNotEnabled", "activation 0009 03 00 0107", "policyMask",
        "errorPacket", "invalidPacket", "invalidPacket", "perCentExpired 5." + MERCHANT_A), listener.events);
  }

  @Test public void purchaseRoundTripGivesTheOldAndNewPackets() {
    VendingMachineStandIn standIn = new VendingMachineStandIn(app, "C0:FF:EE:00:00:01", MERCHANT_A, 5, 1, PRICES).powerOn();
    String accessPacket = packet(MERCHANT_A, 5, 0, PER_CENT_PROMOTION);
    // The set holds a 40-byte packet and a 63-byte one with a promotion; the connection sends the
    // 63-byte one, which is what the machine receives.
    listener.known = Map.of("5." + MERCHANT_A, new AccessPacketsSet(7, packet(MERCHANT_A, 5, 0, null), accessPacket, null));
    scan();
    listener.events.clear();

    Device device = machine(1);
    assertTrue(channel.performPreliminaryDeviceCheck(device));
    // While the scan is on, the channel hands the connection to the listener, which starts it when
    // the scan stops; hence waitStopScan, then scanStopped, then connected.
    channel.executeBleConnection(device);   // scan still running: connection waits for its end
    idle();
    assertEquals(Arrays.asList("waitStopScan", "scanStopped", "connected 1"), listener.events);
    assertEquals(List.of(accessPacket), standIn.receivedAccessPackets);

    // A selection is the item key as four hex digits followed by two more, here "001A00".
    channel.writeSelectionPacket(String.format("%04X", 0x1A) + String.format("%02X", 0));
    idle();
    channel.writeSelectionPacket("001B00");
    idle();
    channel.writeSelectionPacket("00FF00");   // no such key: the machine does not vend
    idle();
    assertEquals(2, listener.transactions.size());
    // Each response is an old/new pair. The first old packet is the one sent at connection, and
    // each later old packet is the previous new one, which is the packet the machine sent.
    String first = listener.transactions.get(0)[1];
    assertEquals(accessPacket, listener.transactions.get(0)[0]);
    assertEquals(first, listener.transactions.get(1)[0]);
    assertEquals(standIn.sentTransactionPackets, Arrays.asList(first, listener.transactions.get(1)[1]));

    AccessPacketParser63 reply = (AccessPacketParser63) new AccessPacketParserBuilder(first).build();
    assertEquals(0x01, reply.getTransactionType());
    // The transaction id moves from the packet's 0x10 to 0x11.
    assertEquals(0x11, reply.getTransactionId());
    assertEquals(0x1A, reply.getItemCode());
    // The price 150 comes from PRICES, and the 20 % per-cent value corrects it to 120. The
    // promotion counter drops from 2 to 1 and the remaining transactions from 5 to 4.
    assertEquals(150, reply.getItemPrice());
    assertEquals(120, reply.getCorrectedPrice());   // 20 % off
    assertEquals(1, reply.getMachineID());
    assertEquals(1, reply.getPromotionCounter());
    assertEquals(4, reply.getRemainingTransactions());
    AccessPacketParser second = new AccessPacketParserBuilder(listener.transactions.get(1)[1]).build();
    // The second item, 90 at 20 % off, costs 72, and this use spends the last of the promotion's
    // two uses.
    assertEquals(72, second.getCorrectedPrice());
    assertTrue(second.hasFullyUsedPerCentPromotion());

    channel.unsubscribeFromBLECharacteristicsAndDisconnect();
    idle();
    assertEquals("disconnected", listener.events.get(listener.events.size() - 1));
    assertFalse(standIn.isConnected());
  }
}
