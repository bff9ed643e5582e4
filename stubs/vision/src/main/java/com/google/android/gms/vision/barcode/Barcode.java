// Stand-in for the Play Services Vision class com.google.android.gms.vision.barcode.Barcode, decoding
// with ZXing (com.google.zxing:core). The format and valueFormat constants keep their Vision values.
package com.google.android.gms.vision.barcode;

public class Barcode {

    // Barcode formats (Barcode.format and the mask given to BarcodeDetector.Builder.setBarcodeFormats).
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    // Content types (Barcode.valueFormat); the stand-in tells only URLs from plain text.
    public static final int TEXT = 7;
    public static final int URL = 8;

    /** One of the format constants above. */
    public int format;
    /** The decoded contents as encoded. */
    public String rawValue;
    /** The contents as shown to the user; the stand-in gives the raw text. */
    public String displayValue;
    /** URL for http(s) text, TEXT otherwise. */
    public int valueFormat;

    public Barcode() {
    }

    public Barcode(int format, String rawValue, String displayValue, int valueFormat) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.valueFormat = valueFormat;
    }
}
