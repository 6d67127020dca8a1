package it.garnotix.ble.core.access_packet;

/**
 * What {@link AccessPacketParserBuilder#getPacketType(String)} makes of a packet string.
 */
public enum AccessPacketType {
  NULL,
  EMPTY,
  DEFAULT_PACKET_63_BYTES,
  LENGTH_40_BYTES,
  ERROR_PACKET_40_BYTES,
  LENGTH_63_BYTES,
  ERROR_PACKET_63_BYTES,
  WRONG_LENGTH
}
