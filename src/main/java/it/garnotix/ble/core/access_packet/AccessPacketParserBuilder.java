/*
 * Classifies a raw access-packet string by its content and length, and builds the matching parser.
 * build calls getPacketType and creates a 40-byte or 63-byte parser only for those two valid
 * types. For every other type it logs an error and returns null, so callers must check the result.
 * AccessPacketParser40's constructor calls the same getPacketType, so the builder and the parser
 * apply the same rules.
 */
package it.garnotix.ble.core.access_packet;

import android.util.Log;

import java.util.Objects;

public class AccessPacketParserBuilder {

    private static final String LOG_TAG = "AccessPackParsBuilder";
    /**
     * A packet of a valid length that starts with these 20 hex characters (ten 0xFF bytes) is
     * classified as an error packet, not a data packet.
     */
    private static final String ERROR_PACKET_PREFIX = "FFFFFFFFFFFFFFFFFFFF";
    private final String accessPacket;
    /**
     * Lengths are counted in hex characters, two per byte: 63 bytes are 126 characters and 40
     * bytes are 80.
     */
    private static final int ACCESS_PACKET_LENGTH_63_BYTES = 126;
    private static final int ACCESS_PACKET_LENGTH_40_BYTES = 80;

    public AccessPacketParserBuilder(String accessPacket) {
        this.accessPacket = accessPacket;
    }

    public AccessPacketParser build() {
        //Creo l'oggetto opportuno a seconda del tipo di pacchetto
        AccessPacketParser accessPacketParser = null;

        switch (getPacketType(accessPacket)) {
            case NULL:
                Log.e(LOG_TAG, "Errore: pacchetto di tipo " + getPacketType(accessPacket));
                break;
            case LENGTH_63_BYTES:
                accessPacketParser = new AccessPacketParser63(Objects.requireNonNull(accessPacket));
               break;
            case LENGTH_40_BYTES:
                accessPacketParser = new AccessPacketParser40(Objects.requireNonNull(accessPacket));
                break;
            // EMPTY, WRONG_LENGTH, both error-packet types and the 63-byte default packet all
            // reach this branch, so each of them yields null.
            default:
                Log.e(LOG_TAG, "Errore: pacchetto di tipo " + getPacketType(accessPacket) + " lungo " + Objects.requireNonNull(accessPacket).length() + " bytes");

        }

        return accessPacketParser;

    }


    public static AccessPacketType getPacketType(String packet) {
        if (packet == null) {
            return AccessPacketType.NULL;
        }

        // This fixed marker string is matched before any length test, so it is never parsed as
        // packet data.
        if (packet.equals("Default packet 63 bytes")) {
            return AccessPacketType.DEFAULT_PACKET_63_BYTES;
        }

        // Errore in lettura (FFFFFF...)
        switch (packet.length()) {
            case 0:
                return AccessPacketType.EMPTY;
            case ACCESS_PACKET_LENGTH_40_BYTES:
                if (packet.startsWith(ERROR_PACKET_PREFIX))
                    return AccessPacketType.ERROR_PACKET_40_BYTES;
                else
                    return AccessPacketType.LENGTH_40_BYTES;
            case ACCESS_PACKET_LENGTH_63_BYTES:
                if (packet.startsWith(ERROR_PACKET_PREFIX))
                    return AccessPacketType.ERROR_PACKET_63_BYTES;
                else
                    return AccessPacketType.LENGTH_63_BYTES;
        }

        // Any other length ends here; for example, an 82-character string matches no case and
        // returns WRONG_LENGTH.
        return AccessPacketType.WRONG_LENGTH;
    }

}
