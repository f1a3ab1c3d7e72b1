package ch.clientcard.android.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns an image picked in another app into a file of this app that can be decoded by path.
 */
public class PhotoUtil {

    /**
     * Created lazily. getInstance is synchronized so two threads cannot make two instances.
     */
    private static PhotoUtil sInstance;

    private Context mContext;

    private PhotoUtil() {
    }

    public static synchronized PhotoUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PhotoUtil();
        }
        return sInstance;
    }

    /**
     * Sets the context whose content resolver and cache folder getRealPath uses.
     */
    public void setContext(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Copies the image behind the result's uri (content or file) to cache/picked.jpg and returns
     * that file's path, or null when the image cannot be read.
     */
    public String getRealPath(Intent data) {
        // Always the same file, so each call overwrites the image that an earlier returned path
        // points to.
        File file = new File(mContext.getCacheDir(), "picked.jpg");
        try {
            // setContext must have run before this. A missing file or unreadable uri throws
            // FileNotFoundException, an IOException, so the method returns null.
            InputStream in = mContext.getContentResolver().openInputStream(data.getData());
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // out is closed before in. Both are closed even when the copy fails, which can
                    // leave a partial picked.jpg behind.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(PhotoUtil.class.getSimpleName(), e.getMessage(), e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
