package it.garnotix.ble.core;

import java.util.UUID;

/**
 * The one place that fixes how the app and a vending machine talk over Bluetooth LE.
 * <p>
 * <b>Advertisement.</b> A machine advertises a manufacturer-specific AD record (type 0xFF) with
 * company id {@link #COMPANY_ID} and {@link #ADVERTISEMENT_LENGTH} bytes of data:
 * <pre>
 * byte 0-1  merchant id (big endian)
 * byte 2    location code (0-63)
 * byte 3-4  machine id (big endian)
 * byte 5    flags: bit 0 NFC-guarded machine, bit 1 machine enabled
 * byte 6    policy mask the machine requires (bits 1-0, same bits as the packet's policy)
 * </pre>
 * <b>GATT.</b> Service {@link #SERVICE_UUID} with three characteristics: the app writes the
 * wallet's access packet (40 or 63 bytes) to {@link #ACCESS_PACKET_UUID}, then one 3-byte
 * selection packet per key press (key id, 2 bytes big endian, and key value) to
 * {@link #SELECTION_UUID}; the machine notifies each transaction packet (same layout as the access
 * packet it received) on {@link #TRANSACTION_UUID}. The app asks for an ATT MTU of {@link #MTU}
 * so that a 63-byte notification fits, subscribes to {@link #TRANSACTION_UUID} through its
 * client characteristic configuration descriptor before writing the access packet, and
 * unsubscribes before disconnecting.
 */
public final class BLEProtocol {

  /** 0xFFFF: the company id that the Bluetooth SIG keeps for internal use and tests. */
  public static final int COMPANY_ID = 0xFFFF;
  public static final int ADVERTISEMENT_LENGTH = 7;
  public static final int FLAG_NFC = 0x01;
  public static final int FLAG_ENABLED = 0x02;

  public static final UUID SERVICE_UUID = UUID.fromString("7e5a0001-3c1d-4f6b-9a2e-5d8c0b1f4a60");
  public static final UUID ACCESS_PACKET_UUID = UUID.fromString("7e5a0002-3c1d-4f6b-9a2e-5d8c0b1f4a60");
  public static final UUID SELECTION_UUID = UUID.fromString("7e5a0003-3c1d-4f6b-9a2e-5d8c0b1f4a60");
  public static final UUID TRANSACTION_UUID = UUID.fromString("7e5a0004-3c1d-4f6b-9a2e-5d8c0b1f4a60");
  public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public static final int MTU = 128;

  private BLEProtocol() { }
}
