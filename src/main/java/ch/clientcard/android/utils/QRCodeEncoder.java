package ch.clientcard.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws data as a square barcode bitmap (e.g. a QR code) with ZXing. The type says how the data
 * is written: "TEXT_TYPE" as it is, "EMAIL_TYPE", "PHONE_TYPE" and "SMS_TYPE" as mailto:, tel:
 * and sms: links.
 */
public class QRCodeEncoder {

    private final String mContents;
    private final BarcodeFormat mFormat;
    private final int mDimension;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        // valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat constant;
        // "QR_CODE" is accepted.
        mFormat = BarcodeFormat.valueOf(format);
        mDimension = dimension;
        // Any other type, null included, keeps the data unchanged.
        if ("EMAIL_TYPE".equals(type)) {
            mContents = "mailto:" + data;
        } else if ("PHONE_TYPE".equals(type)) {
            mContents = "tel:" + data;
        } else if ("SMS_TYPE".equals(type)) {
            mContents = "sms:" + data;
        } else {
            mContents = data;
        }
    }

    /**
     * The code drawn in color on white, mDimension pixels on each side.
     */
    public Bitmap encodeAsBitmap(int color) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 keeps characters that ISO-8859-1 cannot hold.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet zone of one module around the code.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(mContents, mFormat, mDimension, mDimension, hints);
        // The sizes come from the matrix, so the pixel array always matches what the writer
        // returned.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are row-major: with width 200, pixel (3, 2) is at index 2 * 200 + 3 =
                // 403.
                pixels[y * width + x] = matrix.get(x, y) ? color : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
