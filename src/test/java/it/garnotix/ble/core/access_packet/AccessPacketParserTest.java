/*
 * Checks how AccessPacketParserBuilder classifies hex access packets by length and sentinel, and
 * that the 40- and 63-byte parsers read each field and apply promotions. P40 is a hand-built
 * 40-byte packet. p63 extends it with a promotion block padded to 63 bytes, so both layouts share
 * their first 40 bytes.
 */
package it.garnotix.ble.core.access_packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessPacketParserTest {

  // account 0x00002A, flags 0xD3, transaction 0x000102, promotion 0x0A, device 0x000007,
  // merchant 0x0042, item 0x0005, price 0x0096, machine 0x0009, policy/location 0xC5,
  // reserved 4 bytes, hash 16 bytes
  static final String P40 = "00002AD3000102" + "0A" + "000007" + "0042" + "0005" + "0096" + "0009" + "C5"
      + "00000000" + "00112233445566778899AABBCCDDEEFF";

  /**
   * Pads the promotion block with zeros to 126 characters in total; an empty block gets 46 zeros.
   */
  static String p63(String promo) {
    return P40 + promo + "0".repeat(126 - 80 - promo.length());
  }

  @Test
  public void packetTypesFollowLengthPrefixAndSentinel() {
    // The type depends on null, empty, the default text, or a length of 80 or 126 characters (an
    // error type when all F). Any other length, such as the 4-character "00AA", is WRONG_LENGTH.
    assertEquals(AccessPacketType.NULL, AccessPacketParserBuilder.getPacketType(null));
    assertEquals(AccessPacketType.EMPTY, AccessPacketParserBuilder.getPacketType(""));
    assertEquals(AccessPacketType.DEFAULT_PACKET_63_BYTES, AccessPacketParserBuilder.getPacketType("Default packet 63 bytes"));
    assertEquals(AccessPacketType.LENGTH_40_BYTES, AccessPacketParserBuilder.getPacketType(P40));
    assertEquals(AccessPacketType.ERROR_PACKET_40_BYTES, AccessPacketParserBuilder.getPacketType("F".repeat(80)));
    assertEquals(AccessPacketType.LENGTH_63_BYTES, AccessPacketParserBuilder.getPacketType(p63("")));
    assertEquals(AccessPacketType.ERROR_PACKET_63_BYTES, AccessPacketParserBuilder.getPacketType("F".repeat(126)));
    assertEquals(AccessPacketType.WRONG_LENGTH, AccessPacketParserBuilder.getPacketType("00AA"));
    // only the two real layouts give a parser
    assertNull(new AccessPacketParserBuilder("F".repeat(80)).build());
    assertNull(new AccessPacketParserBuilder("Default packet 63 bytes").build());
    assertNull(new AccessPacketParserBuilder(null).build());
    assertTrue(new AccessPacketParserBuilder(P40).build() instanceof AccessPacketParser40);
    assertTrue(new AccessPacketParserBuilder(p63("")).build() instanceof AccessPacketParser63);
  }

  @Test
  public void parser40ReadsEveryField() {
    // Fields traced from P40: 0x2A is 42, the price 0x96 is 150, and 0xC5 splits into policy 3
    // (top two bits) and location 5 (low six).
    AccessPacketParser p = new AccessPacketParserBuilder(P40).build();
    assertEquals(42, p.getAccountId());
    assertEquals(1, p.getAccountEnabled());
    assertEquals(10, p.getPacketNumber());
    assertEquals(3, p.getTransactionType());
    assertEquals(0x102, p.getTransactionId());
    assertEquals(10, p.getPromotionValue());
    assertEquals(7, p.getDeviceId());
    assertEquals(0x42, p.getMerchantId());
    assertEquals(5, p.getItemCode());
    assertEquals(150, p.getItemPrice());
    assertEquals(9, p.getMachineID());
    assertEquals(3, p.getPolicy());
    assertEquals(5, p.getLocationCode());
    assertEquals("00112233445566778899AABBCCDDEEFF", p.getEncryptedHashCode());
    // Without a per-cent promotion, the corrected price equals the item price.
    assertEquals(150, p.getCorrectedPrice());
    assertFalse(p.hasPerCentPromotion());
  }

  @Test
  public void parser63ReadsPromotionAndAppliesTheDiscount() {
    // promotion machine 9, item 5, per-cent type, 3 uses left, recycle 1, 20 transactions left
    AccessPacketParser63 p = (AccessPacketParser63) new AccessPacketParserBuilder(p63("0009" + "0005" + "01" + "03" + "01" + "14")).build();
    assertEquals(0x42, p.getMerchantId());
    assertEquals(9, p.getPromotionMachine());
    assertEquals(5, p.getPromotionItem());
    assertTrue(p.hasPerCentPromotion());
    assertFalse(p.hasFullyUsedPerCentPromotion());
    assertEquals(3, p.getPromotionCounter());
    assertEquals(1, p.getRecycleCounter());
    assertEquals(20, p.getRemainingTransactions());
    // P40's promotion value 10 takes 10 % off, so 150 becomes 135.
    assertEquals(135, p.getCorrectedPrice());

    // Type 02 with counter 00 is a free-drinks promotion with nothing left to use.
    AccessPacketParser63 free = (AccessPacketParser63) new AccessPacketParserBuilder(p63("0000" + "0000" + "02" + "00")).build();
    assertTrue(free.hasFreeDrinksPromotion());
    assertFalse(free.hasUnfinishedFreeDrinksPromotion());
  }

  @Test(expected = IllegalArgumentException.class)
  public void parser40RefusesAnotherLayout() {
    // The 40-byte parser's constructor refuses a 126-character packet.
    new AccessPacketParser40(p63(""));
  }
}
