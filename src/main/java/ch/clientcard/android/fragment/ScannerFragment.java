/*
 * Shows a camera preview that reports barcodes and sends each scanned code to an add-to-cart web
 * service on the host passed in the arguments, with the given cookies as its Cookie header. The
 * preview is built in onStart once camera permission is granted, and it is removed in onStop.
 * isScanning lets only one request run at a time. Each request goes out on a worker thread, and
 * its result is shown on the UI thread as a short status text. After a cooldown isScanning is
 * cleared and recognition restarted if the camera is still active. The cart button ends the
 * activity with RESULT_OK.
 */
package ch.clientcard.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.view.CameraPreview;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ScannerFragment extends BaseFragment implements View.OnClickListener, BarcodeScanListener {

    /**
     * Argument keys for the host and the cookie string; a missing key leaves its field null.
     */
    public static final String HOST_TAG = "HOST_TAG";
    public static final String COOKIES_TAG = "COOKIES_TAG";

    /**
     * Matched in onRequestPermissionsResult to recognise the camera request.
     */
    public static final int CAMERA_REQUEST_CODE = 101;
    private static final int SUCCESS_SCAN_COOLDOWN = 4000; // 4 seconds
    private FrameLayout mPreviewLayout;
    private Button mViewCartButton;
    private TextView mScanStatusText;
    private long mLastClickTime = 0;
    private CameraPreview mCameraPreview;
    /**
     * True from the start of an add-to-cart request until its cooldown ends; scans in between are
     * dropped.
     */
    private boolean isScanning = false;
    private String host;
    private String cookies;
    private Handler mHandler;
    /**
     * Set when a preview is added and cleared in onStop, so a cooldown that ends after stop does
     * not restart recognition on a removed preview.
     */
    private boolean isCameraActive = false;

    @Override
    protected void initData(Bundle arguments) {
        if ((getArguments() != null) && (getArguments().containsKey(HOST_TAG))) {
            host = getArguments().getString(HOST_TAG);
        }
        if ((getArguments() != null) && (getArguments().containsKey(COOKIES_TAG))) {
            cookies = getArguments().getString(COOKIES_TAG);
        }
        // Runs the delayed hiding of the status text and the scan cooldown.
        mHandler = new Handler();
    }

    @Override
    protected void mapViews(View view) {
        mPreviewLayout = (FrameLayout) view.findViewById(R.id.previewLayout);
        mViewCartButton = (Button) view.findViewById(R.id.viewCartButton);
        mScanStatusText = (TextView) view.findViewById(R.id.scanStatusText);
        // Stays hidden until a preview is created.
        mPreviewLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_scanner;
    }

    @Override
    protected void initActions() {
        mViewCartButton.setOnClickListener(this);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return ScannerFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return ScannerFragment.class.getName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The permission check runs on every start. When permission is already granted, a new
        // preview is created each time, which matches onStop removing the current one.
        checkCameraPermission();
    }

    @Override
    public void onStop() {
        super.onStop();
        isCameraActive = false;
        // The preview is removed here and a new one is made on the next start.
        mPreviewLayout.removeView(mCameraPreview);
        mPreviewLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration))
            return;
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.viewCartButton:
                Intent intent = new Intent();
                // Returns RESULT_OK with an empty intent and closes the activity.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Only the first result is checked, since only CAMERA is requested; a denial leaves
            // the preview hidden until the next start asks again.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createCameraPreview();
            }
        }
    }

    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The request goes through BaseActivity with CAMERA_REQUEST_CODE; the preview is made
            // once the grant arrives in onRequestPermissionsResult.
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            ((BaseActivity) getActivity()).requestPermissions(permissions, CAMERA_REQUEST_CODE);
        } else {
            createCameraPreview();
        }
    }

    private void startRecognition() {
        if (isCameraActive) {
            mCameraPreview.startRecognition();
        }
    }

    private void createCameraPreview() {
        // This fragment is passed as the BarcodeScanListener, so scans arrive in onScanSuccess.
        mCameraPreview = new CameraPreview(getActivity(), this);
        mPreviewLayout.addView(mCameraPreview);
        mPreviewLayout.setVisibility(View.VISIBLE);
        isCameraActive = true;
    }

    private void addToCart(String ean13) {
        // isScanning is set on the calling thread before the worker starts, and only the cooldown
        // on the UI thread clears it.
        if (!isScanning) {
            isScanning = true;
            // Kept for the worker, which may end after the fragment has left its activity.
            final Activity activity = getActivity();
            // Network work runs on its own thread, since Android does not allow it on the main
            // thread.
            new Thread(() -> {
                try {

                    // The barcode is URL-encoded as UTF-8 before it goes into the query string.
                    String urlString = "https://" + host + "/module/scc_core/webservice?action=addToCart&ean13=" + URLEncoder.encode(ean13, "UTF-8");
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // The cookie string from the arguments goes out as the Cookie header.
                    connection.setRequestProperty("Cookie", cookies);

                    try {
                        // Only HTTP_OK (200) counts as success. Any other status shows the error
                        // notice.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                            activity.runOnUiThread(() -> showNotification(true));
                        else
                            activity.runOnUiThread(() -> showNotification(false));
                    } finally {
                        connection.disconnect();
                    }

                } catch (IOException e) {
                    // A failed connection shows the error notice too.
                    activity.runOnUiThread(() -> showNotification(false));
                } finally {
                    // The cooldown is scheduled in finally, so it also runs after a non-200
                    // response or a failed connection.
                    activity.runOnUiThread(() -> mHandler.postDelayed(() -> {
                        isScanning = false;
                        // startRecognition is called here after every request, whatever its
                        // outcome.
                        startRecognition();
                    }, SUCCESS_SCAN_COOLDOWN));
                }
            }).start();
        }
    }

    private void showNotification(boolean success) {
        // Read through the view, which keeps its context after the fragment is detached.
        mScanStatusText.setText(mScanStatusText.getContext().getString(success ? R.string.add_cart_success : R.string.add_cart_error));
        Drawable image = mScanStatusText.getResources().getDrawable(success ?
                R.drawable.ic_success : R.drawable.ic_error);
        mScanStatusText.setCompoundDrawablesWithIntrinsicBounds( image, null, null, null);
        mScanStatusText.setVisibility(View.VISIBLE);
        // The status text hides itself after 2000 ms, well before the 4 s cooldown lets another
        // scan through.
        mHandler.postDelayed(() -> mScanStatusText.setVisibility(View.GONE), 2000);
    }

    @Override
    public void onScanSuccess(String barcode) {
        // Called by CameraPreview for each decoded code; addToCart drops the code while a request
        // or its cooldown is pending.
        addToCart(barcode);
    }
}
