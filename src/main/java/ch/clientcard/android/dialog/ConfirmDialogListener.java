/*
 * Callback that the confirmation dialogs use to report request code, result code and data.
 */
package ch.clientcard.android.dialog;

import android.content.Intent;

public interface ConfirmDialogListener {
    void onConfirmDialogResult(int requestCode, int resultCode, Intent data);
}
