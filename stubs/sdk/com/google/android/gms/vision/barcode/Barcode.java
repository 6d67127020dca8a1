/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Mobile Vision): one decoded
 * code, with the format constants the app asks for.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode() {
    }
}
