package it.garnotix.myapplication.dto;

/**
 * The NTAG213 password of a wallet's NFC-guarded machines and the PACK the tag answers with, both
 * as hex text (4 and 2 bytes).
 */
public class NfcCredentials {
    private String pwd;
    private String ack;

    public NfcCredentials() {
    }

    public String getPwd() {
        return pwd;
    }

    public String getAck() {
        return ack;
    }

    public boolean areInvalid() {
        return pwd == null || ack == null || !pwd.matches("[0-9A-Fa-f]{8}") || !ack.matches("[0-9A-Fa-f]{4}");
    }
}
