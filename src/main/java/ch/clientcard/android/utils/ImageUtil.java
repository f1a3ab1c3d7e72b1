package ch.clientcard.android.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Converts bitmaps for sending to the server.
 */
public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * The bitmap as a PNG (which keeps the avatar's transparent corners) in base64, one line.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 has no effect here, since PNG is lossless.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the result on one line, without the breaks Base64.DEFAULT inserts.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
