package it.garnotix.ble.core.access_packet;

/**
 * The packets a wallet can open a machine with: the two issued by the server and, when the app
 * already used the wallet at that location, the last reply of a machine (algorithmic packet),
 * which is the newest state of the wallet and is sent first.
 */
public class AccessPacketsSet {

  private final int walletId;
  private final String accessPacket40bytes;
  private final String accessPacket63bytes;
  private final String algorithmicPacket;

  public AccessPacketsSet(int walletId, String accessPacket40bytes, String accessPacket63bytes, String algorithmicPacket) {
    this.walletId = walletId;
    this.accessPacket40bytes = accessPacket40bytes;
    this.accessPacket63bytes = accessPacket63bytes;
    this.algorithmicPacket = algorithmicPacket;
  }

  public int getWalletId() { return walletId; }

  public String getAccessPacket40bytes() { return accessPacket40bytes; }

  public String getAccessPacket63bytes() { return accessPacket63bytes; }

  public String getAlgorithmicPacket() { return algorithmicPacket; }

  /**
   * The packet to write to a machine: the last machine reply when there is one, else the 63-byte
   * packet when it is a real one, else the 40-byte packet.
   */
  public String getPacketToSend() {
    if (algorithmicPacket != null && !algorithmicPacket.isEmpty()) return algorithmicPacket;
    if (AccessPacketParserBuilder.getPacketType(accessPacket63bytes) == AccessPacketType.LENGTH_63_BYTES) return accessPacket63bytes;
    return accessPacket40bytes;
  }
}
