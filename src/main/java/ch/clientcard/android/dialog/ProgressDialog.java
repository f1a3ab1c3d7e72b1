package ch.clientcard.android.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ch.clientcard.android.R;

/**
 * Indeterminate spinner shown over the screen while a request runs; the user cannot cancel it,
 * the caller does through cancel().
 */
public class ProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable: back and outside taps do nothing, so only cancel() closes it.
        setCancelable(false);
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        // The translucent theme keeps the screen behind the spinner visible.
        dialog.setContentView(R.layout.dialog_progress);
        return dialog;
    }

    /**
     * Closes the spinner; allowed after the state is saved, since request callbacks call it.
     */
    public void cancel() {
        dismissAllowingStateLoss();
    }
}
