package com.pelvivo.usercenter;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 生成二维码图片
 */
public class QrInfo {

    /**
     * A width or height of 0 (view not laid out yet) gives the code at its smallest size.
     *
     * @return the QR code as black on white, or null when the content cannot be encoded
     */
    public static Bitmap createQRImage(String content, int width, int height) {
        try {
            // QRCodeWriter never draws the code below its own size plus margin. The matrix can
            // therefore be larger than width by height, and the pixel size below is read from the
            // matrix, not from the arguments.
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Rows are laid out one after another. With w = 200, module (x = 3, y = 2)
                    // goes to index 2 * 200 + 3 = 403.
                    pixels[y * w + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The stride equals w because the array holds rows of exactly w pixels.
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            Log.e("QrInfo", "createQRImage: " + e);
            return null;
        }
    }
}
