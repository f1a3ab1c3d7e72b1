package ch.clientcard.android.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Files that the camera app writes avatar photos into (the app's files/photos folder, shared
 * through the FileProvider of res/xml/photo_paths.xml); remembers the last one.
 */
public class PathUtil {

    /**
     * Held only in memory: null before the first createPhotoFile and again after the process
     * restarts.
     */
    private static String sLastPath;

    private PathUtil() {
    }

    /**
     * Creates a new empty photo file, deleting the previous one, and makes it the last path.
     */
    public static File createPhotoFile(Context context) throws IOException {
        if (sLastPath != null) {
            // Repeated shots don't pile up files. The result of delete is ignored.
            new File(sLastPath).delete();
        }
        File dir = new File(context.getFilesDir(), "photos");
        dir.mkdirs();
        // createTempFile puts random characters between prefix and suffix, so each photo gets a
        // new name.
        File file = File.createTempFile("avatar_", ".jpg", dir);
        sLastPath = file.getAbsolutePath();
        return file;
    }

    public static String getLastPath() {
        return sLastPath;
    }
}
