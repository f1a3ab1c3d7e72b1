/*
 * Shows an error alert with one OK button, whose title is chosen from the target request code. It
 * reports through ErrorDialogListener each time it is dismissed. The report goes to the host
 * activity or the target fragment as FROM_ACTIVITY_TAG selects, always with RESULT_OK and the
 * arguments copied into the Intent.
 */
package ch.clientcard.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ch.clientcard.android.R;

public class ErrorDialog extends DialogFragment {

    public static final String TAG = "TRY_AGAIN_DIALOG";
    public static final String FROM_ACTIVITY_TAG = "FROM_ACTIVITY_TAG";
    /**
     * Target request codes that select the message; any other code falls back to the try-again
     * text.
     */
    public static final int TRY_AGAIN_REQUEST = 9803;
    public static final int CODE_NOT_VALID_REQUEST = 9804;
    private boolean fromActivity = true;

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent();
        intent.putExtras(getArguments());
        // Runs on every dismissal, including the OK button, and uses fromActivity as set in
        // onCreateDialog; the receiver must implement ErrorDialogListener or the cast fails.
        if (fromActivity) {
            ((ErrorDialogListener) getActivity()).onErrorResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else if (getTargetFragment() != null) {
            ((ErrorDialogListener) getTargetFragment()).onErrorResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Example: a target request code of 9804 selects code_is_not_correct, while 9803 or an
        // unmatched value such as 0 keeps please_try_again, so the TRY_AGAIN_REQUEST case matches
        // the default.
        int request = getTargetRequestCode();

        int stringId = R.string.please_try_again;
        switch (request) {
            case TRY_AGAIN_REQUEST:
                stringId = R.string.please_try_again;
                break;
            case CODE_NOT_VALID_REQUEST:
                stringId = R.string.code_is_not_correct;
                break;
        }
        Bundle args = getArguments();
        this.fromActivity = args.getBoolean(FROM_ACTIVITY_TAG, true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        alertDialogBuilder
                .setTitle(stringId)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    dismiss();

                });

        // create alert dialog
        return alertDialogBuilder.create();
    }
}
