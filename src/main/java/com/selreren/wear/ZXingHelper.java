/*
 * Renders text as a barcode bitmap with ZXing. A format name is mapped to a BarcodeFormat by
 * substring match, MultiFormatWriter encodes the text to a BitMatrix, and each matrix cell is
 * copied to one black or white pixel.
 */
package com.selreren.wear;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class ZXingHelper {
    public static final int SQUARE = 0;
    public static final int RECT = 1;
    public static BarcodeFormat getBarcodeFormat(String formatName){
        BarcodeFormat format;

        // Checks run in order, so "QR PDF" yields QR_CODE, and a name matching none of the three
        // falls back to CODE_128.
        if(formatName.contains("QR")){
            format = BarcodeFormat.QR_CODE;
        }else if(formatName.contains("Aztec")){
            format = BarcodeFormat.AZTEC;
        }else if(formatName.contains("PDF")){
            format = BarcodeFormat.PDF_417;
        }else{
            format = BarcodeFormat.CODE_128;
        }

        return format;
    }

    public static Bitmap generate(String formatName, String message, int width, int height) throws NullPointerException{
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = null;
        try {
            // On WriterException the trace is printed and bitMatrix stays null, so generate
            // returns null.
            bitMatrix = multiFormatWriter.encode(message,getBarcodeFormat(formatName),width,height);

        }catch (WriterException e){
            e.printStackTrace();
        }
        Bitmap bitmap = null;
        if(bitMatrix!=null){
            // The bitmap is sized from the matrix rather than from width and height.
            bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int i = 0; i < bitmap.getWidth(); i++){
                for (int j = 0; j < bitmap.getHeight(); j++){
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);

                }

            }
        }
        return bitmap;

    }


}
