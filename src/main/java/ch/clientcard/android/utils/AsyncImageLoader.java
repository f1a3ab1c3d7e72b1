package ch.clientcard.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) addresses on background threads, keeps the downloaded bitmaps in a
 * memory cache and sets the results on image views on the UI thread. A view only receives the
 * image it asked for last, so recycled list rows never show an older image.
 */
public class AsyncImageLoader {

    /**
     * Told on the UI thread how a load ended. onSuccess(Bitmap) defaults to onSuccess().
     */
    public interface Callback {
        void onSuccess();

        /**
         * The loader always calls this overload. An override that does not call onSuccess() means
         * onSuccess() never runs.
         */
        default void onSuccess(Bitmap loadedImage) {
            onSuccess();
        }

        /**
         * Also called when the URL is null or empty.
         */
        void onFailure();
    }

    private static AsyncImageLoader sInstance;

    /**
     * At most three downloads run at once; further loads wait in the queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Holds each view's latest key. Weak keys let views that are no longer used be collected,
     * though a pending task still holds its view until it ends.
     */
    private final Map<ImageView, String> mRequests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * The budget is an eighth of the heap in bytes, e.g. a 256 MB heap gives 32 MB. sizeOf counts
     * bytes to match.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private Context mContext;

    private AsyncImageLoader() {
    }

    public static synchronized AsyncImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AsyncImageLoader();
        }
        // Keeps the application context so the singleton never holds an activity; every call
        // replaces it.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /**
     * Downloads the image into the cache and, when imageView is not null, shows it there.
     */
    public void loadImage(String url, ImageView imageView, Callback callback) {
        // A plain load uses the whole image at its own size.
        load(url, imageView, null, callback, null, 1f);
    }

    /**
     * Like loadImage, with the bitmap scaled by scale (1 keeps its size) and the progress bar
     * shown while loading.
     */
    public void loadImage(String url, ImageView imageView, ProgressBar progressBar, Callback callback, float scale) {
        load(url, imageView, progressBar, callback, null, scale);
    }

    /**
     * Shows the image cropped around its centre to the aspect ratio (height / width), or whole
     * when aspectRatio is null.
     */
    public void loadTransformImage(String url, ImageView imageView, ProgressBar progressBar, Callback callback, Float aspectRatio) {
        load(url, imageView, progressBar, callback, aspectRatio, 1f);
    }

    public void loadAvatarImage(String url, ImageView imageView) {
        loadAvatarImage(url, imageView, null);
    }

    public void loadAvatarImage(String url, ImageView imageView, Callback callback) {
        // Same as loadImage; avatars get no special cropping or scaling.
        load(url, imageView, null, callback, null, 1f);
    }

    /**
     * Drops any load pending for the view and leaves it empty.
     */
    public void clearImageView(ImageView imageView) {
        // Removing the key makes deliver skip any pending result for this view.
        mRequests.remove(imageView);
        imageView.setImageResource(android.R.color.transparent);
    }

    /**
     * The file path behind a content uri (MediaStore DATA column); for other uris their path.
     */
    public String getRealPathFromURI(Uri uri) {
        // For file and other non-content uris the path is returned as it is; it can be null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Null when the query finds no row; the cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void load(final String url, final ImageView imageView, final ProgressBar progressBar,
                      final Callback callback, final Float aspectRatio, final float scale) {
        // The key includes crop and scale, so the same URL loaded with other settings counts as a
        // different request, e.g. "a.png|null|1.0".
        final String key = url + "|" + aspectRatio + "|" + scale;
        if (imageView != null) {
            // The latest request wins. A later delivery with a different key for this view is
            // dropped.
            mRequests.put(imageView, key);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The download and the crop run off the UI thread; only the result is posted back.
                final Bitmap bitmap = transform(download(url), aspectRatio, scale);
                // Views may only be touched on the main thread, so delivery is posted to its
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(key, bitmap, imageView, progressBar, callback);
                    }
                });
            }
        });
    }

    private void deliver(String key, Bitmap bitmap, ImageView imageView, ProgressBar progressBar, Callback callback) {
        if (imageView != null) {
            // A newer request for this view replaced this one, or the view was cleared.
            if (!key.equals(mRequests.get(imageView))) {
                // Returns before the progress bar and callback are reached, so a superseded load
                // never reports.
                return;
            }
            mRequests.remove(imageView);
            // On failure the view keeps whatever it showed before.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (callback != null) {
            if (bitmap != null) {
                callback.onSuccess(bitmap);
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * The cached bitmap, or the one read from the address; null when it cannot be read.
     */
    private Bitmap download(String url) {
        // Null or empty addresses fail without touching the network or the cache.
        if (url == null || url.isEmpty()) {
            return null;
        }
        // The cache is keyed by URL alone, so crops and scales of one image share one download.
        // The transformed bitmaps are not cached.
        Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        HttpURLConnection connection = null;
        // Only IOException is caught. Any other exception ends the task before delivery is posted,
        // so no callback runs.
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 gives null, and nothing is cached.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode; that null is not cached.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(AsyncImageLoader.class.getSimpleName(), e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (bitmap != null) {
            mCache.put(url, bitmap);
        }
        return bitmap;
    }

    private static Bitmap transform(Bitmap bitmap, Float aspectRatio, float scale) {
        if (bitmap == null) {
            return null;
        }
        // A null or non-positive ratio leaves the image uncropped.
        if (aspectRatio != null && aspectRatio > 0) {
            int width = bitmap.getWidth();
            // Crop to height = width × ratio, e.g. 1000×800 at ratio 0.5 gives 1000×500 from y
            // 150. When that is too tall the width shrinks instead: ratio 1 gives 800×800 from x
            // 100.
            int height = Math.round(width * aspectRatio);
            if (height > bitmap.getHeight()) {
                height = bitmap.getHeight();
                width = Math.round(height / aspectRatio);
            }
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        }
        // Scaling runs after the crop, so the cropped ratio is kept.
        if (scale != 1f) {
            // Rounded and held at 1 pixel or more, e.g. 300×200 at 0.5 gives 150×100. A tiny scale
            // cannot produce the zero size createScaledBitmap rejects.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }
}
