/*
 * Callback that receives the scanned barcode text.
 */
package ch.clientcard.android.fragment;

public interface BarcodeScanListener {
    void onScanSuccess(String barcode);
}
