/*
 * Maps explicit format names, or else a scan-mode string, to the barcode formats the decoder
 * should try. A null return means no formats were chosen.
 */
package com.pelvivio.aps.onsite.zxing;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Turns format names or a scan mode into the set of barcode formats to decode. Names given
 * explicitly win over the mode.
 */
public final class DecodeFormatParser {

    private DecodeFormatParser() {
    }

    /**
     * Each name is trimmed and must match a BarcodeFormat constant exactly, including case. For
     * example, ["QR_CODE", "qr_code", "FOO"] yields {QR_CODE}. If no name matches, the mode is
     * used instead, so a list of unknown names does not block the mode.
     */
    public static Collection<BarcodeFormat> parse(List<String> formatNames, String mode) {
        if (formatNames != null && !formatNames.isEmpty()) {
            Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
            for (String name : formatNames) {
                try {
                    formats.add(BarcodeFormat.valueOf(name.trim()));
                } catch (IllegalArgumentException e) {
                    // unknown names are skipped
                }
            }
            if (!formats.isEmpty()) {
                return formats;
            }
        }
        // A null mode, like an unrecognised mode in the default branch, returns null rather than
        // an empty set.
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case "PRODUCT_MODE":
                return EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
            case "ONE_D_MODE":
                return EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                        BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                        BarcodeFormat.ITF, BarcodeFormat.CODABAR);
            case "QR_CODE_MODE":
                return EnumSet.of(BarcodeFormat.QR_CODE);
            case "DATA_MATRIX_MODE":
                return EnumSet.of(BarcodeFormat.DATA_MATRIX);
            case "AZTEC_MODE":
                return EnumSet.of(BarcodeFormat.AZTEC);
            case "PDF417_MODE":
                return EnumSet.of(BarcodeFormat.PDF_417);
            default:
                return null;
        }
    }
}
