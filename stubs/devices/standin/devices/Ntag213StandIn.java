package standin.devices;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import it.garnotix.ble.core.util.Converters;
import it.garnotix.myapplication.nfc.NTAG213_Commands;
import java.io.IOException;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Stands in for the NTAG213 tag on an NFC-guarded vending machine (test scope): 45 pages of 4
 * bytes, the machine's merchant and machine id on page {@link NTAG213_Commands#MACHINE_DATA_PAGE}
 * (layout there), reads from that page on protected by a password (AUTH0, ACCESS.PROT), PWD_AUTH
 * answering the PACK, a NAK halting the tag until it is selected again. It answers the framework's
 * NfcA through the hidden android.nfc.INfcTag binder interface; tests also register
 * {@code @Config(shadows = Ntag213StandIn.RealTagTechnology.class)} so that NfcA.connect/close run
 * the real framework code instead of Robolectric's stubs.
 */
public class Ntag213StandIn extends INfcTag.Stub {
  private static final int PAGES = 45, CFG0 = 0x29, ACCESS = 0x2A, PWD = 0x2B, PACK = 0x2C;

  private final byte[] uid = {0x04, 0x5A, 0x21, 0x13, 0x62, 0x7F, (byte) 0x80};
  private final byte[] mem = new byte[PAGES * 4];
  private final int[] techs = {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT};
  private boolean authenticated, halted;

  /** pwd: 8 hex digits, pack: 4 hex digits, as the wallet's NFC credentials carry them. */
  public Ntag213StandIn(String pwd, String pack, int merchantId, int machineId) {
    System.arraycopy(uid, 0, mem, 0, 3);
    mem[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
    System.arraycopy(uid, 3, mem, 4, 4);
    mem[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
    System.arraycopy(new byte[] {(byte) 0xE1, 0x10, 0x12, 0x00}, 0, mem, 12, 4);
    int page = NTAG213_Commands.MACHINE_DATA_PAGE * 4;
    mem[page] = (byte) (merchantId >> 8); mem[page + 1] = (byte) merchantId;
    mem[page + 2] = (byte) (machineId >> 8); mem[page + 3] = (byte) machineId;
    mem[CFG0 * 4 + 3] = (byte) NTAG213_Commands.MACHINE_DATA_PAGE;   // AUTH0
    mem[ACCESS * 4] = (byte) 0x80;                                   // PROT: reads need the password too
    System.arraycopy(Converters.hexToBytes(pwd), 0, mem, PWD * 4, 4);
    System.arraycopy(Converters.hexToBytes(pack), 0, mem, PACK * 4, 2);
  }

  /** The Tag that Android puts into EXTRA_TAG. */
  public Tag newTag() {
    Bundle nfcA = new Bundle();
    nfcA.putShort("sak", (short) 0x00);
    nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
    return new Tag(uid.clone(), techs, new Bundle[] {nfcA, new Bundle()}, 1, 1L, this);
  }

  private static TransceiveResult ok(byte[] b) { return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, b); }

  private TransceiveResult nak() {
    halted = true;
    authenticated = false;
    return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
  }

  private boolean locked(int page) { return !authenticated && page >= (mem[CFG0 * 4 + 3] & 0xFF); }

  @Override public TransceiveResult transceive(int handle, byte[] cmd, boolean raw) {
    if (halted || cmd.length == 0) return nak();
    switch (cmd[0] & 0xFF) {
      case 0x1B: {   // PWD_AUTH
        if (cmd.length != 5 || !Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), Arrays.copyOfRange(mem, PWD * 4, PWD * 4 + 4))) return nak();
        authenticated = true;
        return ok(Arrays.copyOfRange(mem, PACK * 4, PACK * 4 + 2));
      }
      case 0x30: {   // READ: 4 pages, rolling over; PWD and PACK read as zeros
        int page = cmd.length == 2 ? cmd[1] & 0xFF : PAGES;
        if (page >= PAGES || locked(page)) return nak();
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
          int p = (page + i) % PAGES;
          if (p != PWD && p != PACK && !locked(p)) System.arraycopy(mem, p * 4, out, i * 4, 4);
        }
        return ok(out);
      }
      default:
        return nak();
    }
  }

  @Override public int connect(int handle, int tech) { authenticated = false; halted = false; return 0; }
  @Override public int reconnect(int handle) { return connect(handle, TagTechnology.NFC_A); }
  @Override public int[] getTechList(int handle) { return techs.clone(); }
  @Override public boolean isNdef(int handle) { return false; }
  @Override public boolean isPresent(int handle) { return true; }
  @Override public NdefMessage ndefRead(int handle) { return null; }
  @Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
  @Override public int ndefMakeReadOnly(int handle) { return -1; }
  @Override public boolean ndefIsWritable(int handle) { return false; }
  @Override public int formatNdef(int handle, byte[] key) { return -1; }
  @Override public Tag rediscover(int handle) { return newTag(); }
  @Override public int setTimeout(int tech, int timeout) { return 0; }
  @Override public int getTimeout(int tech) { return 0; }
  @Override public void resetTimeouts() {}
  @Override public boolean canMakeReadOnly(int ndefType) { return false; }
  @Override public int getMaxTransceiveLength(int tech) { return 253; }
  @Override public boolean getExtendedLengthApdusSupported() { return false; }
  @Override public boolean isTagUpToDate(long cookie) { return true; }

  /** Puts the framework's own BasicTagTechnology connect/close/isConnected back in place. */
  @Implements(className = "android.nfc.tech.BasicTagTechnology")
  public static class RealTagTechnology {
    @RealObject Object real;

    @Implementation protected void connect() throws IOException { Reflector.reflector(Real.class, real).connect(); }
    @Implementation protected void close() throws IOException { Reflector.reflector(Real.class, real).close(); }
    @Implementation protected boolean isConnected() { return Reflector.reflector(Real.class, real).isConnected(); }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface Real {
      @Direct void connect() throws IOException;
      @Direct void close() throws IOException;
      @Direct boolean isConnected();
    }
  }
}
