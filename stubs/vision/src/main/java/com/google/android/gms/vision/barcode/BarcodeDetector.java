// Stand-in for the Play Services Vision class com.google.android.gms.vision.barcode.BarcodeDetector,
// decoding with ZXing (com.google.zxing:core): the bitmap's ARGB pixels become an RGBLuminanceSource,
// decoded by MultiFormatReader over a HybridBinarizer (TRY_HARDER), limited to the formats of the mask.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {

    private static final int[] VISION_FORMATS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    /** Vision format mask; ALL_FORMATS (0) means every format. */
    private final int mFormats;
    private final Map<DecodeHintType, Object> mHints;

    private BarcodeDetector(int formats) {
        mFormats = formats;
        mHints = new EnumMap<>(DecodeHintType.class);
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < VISION_FORMATS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & VISION_FORMATS[i]) != 0) {
                possible.add(ZXING_FORMATS[i]);
            }
        }
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
    }

    /** The Vision constant for a ZXing format, or -1 if Vision has none. */
    static int toVisionFormat(BarcodeFormat format) {
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == format) {
                return VISION_FORMATS[i];
            }
        }
        return -1;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<Barcode> barcodes = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        // A frame carrying only image data and no bitmap gives an empty result in this stub,
        // whereas Vision also decodes such frames.
        if (bitmap == null) {
            return barcodes;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Barcode barcode = decode(new RGBLuminanceSource(width, height, pixels));
        if (barcode != null) {
            // At most one code is decoded and stored at key 0, while Vision can report several
            // barcodes found in one frame.
            barcodes.append(0, barcode);
        }
        return barcodes;
    }

    /** Decodes one code from the luminance, or returns null when none of the mask's formats is found. */
    Barcode decode(LuminanceSource source) {
        MultiFormatReader reader = new MultiFormatReader();
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
        } catch (ReaderException e) {
            return null;
        }
        int format = toVisionFormat(result.getBarcodeFormat());
        if (format < 0 || (mFormats != Barcode.ALL_FORMATS && (mFormats & format) == 0)) {
            return null;
        }
        String text = result.getText();
        String lower = text.toLowerCase(Locale.ROOT);
        // Only URL or TEXT is assigned here, where Vision also sets value formats such as email,
        // phone or Wi-Fi.
        int valueFormat = lower.startsWith("http://") || lower.startsWith("https://")
                ? Barcode.URL : Barcode.TEXT;
        return new Barcode(format, text, text, valueFormat);
    }

    public static class Builder {
        private int mFormats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored in this stub.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int format) {
            mFormats = format;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
