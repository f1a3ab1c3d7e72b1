/*
 * Opens the camera as soon as the view is built, shows its preview on this surface and scans the
 * preview frames for an EAN-13 barcode. The constructor sets up the reader and the camera and
 * registers this view for both frames and surface events; surfaceCreated starts the preview and
 * surfaceDestroyed stops and releases the camera. Each frame goes through decode as delivered and,
 * only when nothing is found, through rotate and decode again with width and height swapped.
 * mRecognizing is the switch the frame callback and startRecognition share.
 */
package ch.clientcard.android.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.clientcard.android.fragment.BarcodeScanListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera preview that decodes EAN-13 barcodes from the camera frames with ZXing. Each frame is
 * read as it comes and turned by 90 degrees (the preview is shown in portrait). After a barcode is
 * found it goes to the listener and recognition pauses until startRecognition().
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final BarcodeScanListener mListener;
    /**
     * One reader serves every frame; decodeWithState reuses the readers that setHints builds
     * below, so the EAN-13 restriction holds for all frames.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    /**
     * Starts true so frames are scanned from the moment the preview runs.
     */
    private boolean mRecognizing = true;

    public CameraPreview(Context context, BarcodeScanListener listener) {
        super(context);
        mListener = listener;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // With only EAN-13 allowed, other barcode types in view are never reported; TRY_HARDER
        // spends more time per frame to find more codes.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.EAN_13));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);

        mCamera = Camera.open();
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Camera.setParameters throws for a mode the camera does not offer, so the mode is set
        // only when listed; otherwise the camera keeps its default focus.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Frames only start arriving once startPreview runs in surfaceCreated.
        mCamera.setPreviewCallback(this);
        getHolder().addCallback(this);
    }

    public void startRecognition() {
        mRecognizing = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            // setDisplayOrientation turns only what is shown, not the frame bytes, which is why
            // onPreviewFrame rotates the data itself.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(CameraPreview.class.getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The frame callback is cleared before stopping and releasing, so no frame reaches
        // onPreviewFrame for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
    }

    /**
     * Runs on the thread that opened the camera (the UI thread); frames are NV21, whose first
     * width * height bytes are the luminance ZXing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mRecognizing) {
            return;
        }
        // The preview size gives the width and height of the luminance plane at the start of data.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = decode(data, size.width, size.height);
        if (result == null) {
            // The rotated plane is height wide and width tall, so the sizes are passed swapped.
            result = decode(rotate(data, size.width, size.height), size.height, size.width);
        }
        if (result != null) {
            // Cleared before the listener runs, so later frames return at the first check until
            // startRecognition is called.
            mRecognizing = false;
            mListener.onScanSuccess(result.getText());
        }
    }

    private Result decode(byte[] luminance, int width, int height) {
        // The crop is the whole frame with no mirroring; the source reads only the first width *
        // height bytes, so the NV21 colour bytes after them play no part.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Runs after a hit and after NotFoundException alike, so no state from one frame
            // carries into the next.
            mReader.reset();
        }
    }

    /**
     * The luminance plane turned 90 degrees clockwise (height x width).
     */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) lands in row x, column height - 1 - y; e.g. with width 4 and height
                // 2, pixel (0, 0) goes to index 1 and pixel (3, 1) to index 6.
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }
}
