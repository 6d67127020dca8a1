package it.garnotix.myapplication.nfc;

import android.nfc.tech.NfcA;

import java.io.IOException;
import java.util.Arrays;

import it.garnotix.ble.core.util.Converters;
import it.garnotix.myapplication.dto.ReadTagDTO;

/**
 * NTAG213 commands through NfcA on an already connected tag. The machine's data lies on the
 * password-protected page {@link #MACHINE_DATA_PAGE}:
 * <pre>
 * byte 0-1  merchant id (big endian)
 * byte 2-3  machine id (big endian)
 * </pre>
 * The tag protects reads from that page on (AUTH0 = {@link #MACHINE_DATA_PAGE}, PROT = 1), so
 * PWD_AUTH must come first.
 */
public class NTAG213_Commands {

    public static final int MACHINE_DATA_PAGE = 0x04;
    private static final byte PWD_AUTH = 0x1B;
    private static final byte READ = 0x30;

    private NTAG213_Commands() {
    }

    /**
     * Authenticates with pwd (8 hex digits), checks that the tag answers ack (4 hex digits) and
     * reads the machine data. A wrong password makes the tag NAK, which NfcA reports as an
     * IOException.
     */
    public static ReadTagDTO authenticateAndReadData(NfcA nfcA, String pwd, String ack) throws IOException {
        byte[] password = Converters.hexToBytes(pwd);
        byte[] pack = nfcA.transceive(new byte[]{PWD_AUTH, password[0], password[1], password[2], password[3]});
        if (!Arrays.equals(pack, Converters.hexToBytes(ack))) {
            throw new IOException("PACK del tag non corrispondente");
        }
        byte[] pages = nfcA.transceive(new byte[]{READ, MACHINE_DATA_PAGE});
        if (pages == null || pages.length < 4) {
            throw new IOException("Lettura del tag incompleta");
        }
        int merchantId = ((pages[0] & 0xFF) << 8) | (pages[1] & 0xFF);
        int machineId = ((pages[2] & 0xFF) << 8) | (pages[3] & 0xFF);
        return new ReadTagDTO(merchantId, machineId);
    }
}
