/*
 * Builds a black-and-white barcode Bitmap with ZXing. getBarcodeFormat picks a symbology by
 * matching part of a format string, and generate encodes the message with that symbology and
 * copies each module of the result into a pixel.
 */
package com.selreren.pkpass.utils.scanner;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 這是用來產生zxing barcode 的工具
 */
public class ZXingHelper {
    public static final int SQUARE = 0;
    public static final int RECT = 1;

    /**
     * Checks are case-sensitive and run in order, "QR" then "Aztec" then "PDF", and any other
     * string falls back to CODE_128; for example "PKBarcodeFormatQR" gives QR_CODE. A null format
     * throws NullPointerException from contains.
     */
    public static BarcodeFormat getBarcodeFormat(String format) {
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        if (format.contains("QR")) {
            barcodeFormat = BarcodeFormat.QR_CODE;
        } else if (format.contains("Aztec")) {
            barcodeFormat = BarcodeFormat.AZTEC;
        } else if (format.contains("PDF")) {
            barcodeFormat = BarcodeFormat.PDF_417;
        }
        return barcodeFormat;
    }
    /**
     * 產生zxing barcode bitmap
     *
     * @param format    格式
     * @param message   資料
     * @param width     圖片寬度
     * @param height    圖片高度
     */
    public static Bitmap generate(String format,
                                  String message,
                                  int width,
                                  int height) throws NullPointerException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bm = null;
        try {
            // width and height are only requested sizes, and the returned matrix may differ, so
            // the bitmap below takes its size from bm.
            bm = multiFormatWriter.encode(message, getBarcodeFormat(format), width, height);
        } catch (WriterException e) {
            // When encoding fails, bm stays null and the method returns null instead of throwing,
            // so callers must check the result.
            e.printStackTrace();
        }
        Bitmap bitmap = null;
        if(bm != null) {
            bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

            // i is the x column and j the y row, matching BitMatrix.get(x, y); a 400x400 matrix
            // costs 160,000 setPixel calls.
            for (int i = 0; i < bitmap.getWidth(); i++) {
                for (int j = 0; j < bitmap.getHeight(); j++) {
                    bitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        return bitmap;
    }
}
