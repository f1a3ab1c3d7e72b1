/*
 * Callback fired when the link in VerifyPhoneDialog is tapped.
 */
package ch.clientcard.android.dialog;

import android.content.Intent;

public interface VerifyPhoneDialogListener {
    void onHowItWorksDialogResult(int requestCode, int resultCode, Intent data);
}
