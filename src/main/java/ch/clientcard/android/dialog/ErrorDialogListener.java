/*
 * Callback through which ErrorDialog reports its dismissal and data.
 */
package ch.clientcard.android.dialog;

import android.content.Intent;

public interface ErrorDialogListener {
    void onErrorResult(int requestCode, int resultCode, Intent data);
}
