/*
 * Tells the user the email change succeeded and offers a single OK button. Whenever the dialog is
 * dismissed, it reports RESULT_OK through ConfirmDialogListener to the host activity or the target
 * fragment, as FROM_ACTIVITY_TAG selects.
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

public class ChangeEmailSuccessDialog extends DialogFragment {

    public static final String TAG = "CHANGE_EMAIL_SUCCESS_DIALOG";
    public static final String FROM_ACTIVITY_TAG = "FROM_ACTIVITY_TAG";
    private boolean fromActivity = true;

    /**
     * The report lives here rather than in the OK handler, so it fires however the dialog closes;
     * fromActivity was already set by onCreateDialog, and the Intent echoes the arguments as
     * extras.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent();
        intent.putExtras(getArguments());
        if (fromActivity) {
            ((ConfirmDialogListener) getActivity()).onConfirmDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else if (getTargetFragment() != null) {
            ((ConfirmDialogListener) getTargetFragment()).onConfirmDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        this.fromActivity = args.getBoolean(FROM_ACTIVITY_TAG, true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        alertDialogBuilder
                .setTitle(R.string.email_change_success)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // OK only dismisses; the result is delivered from onDismiss.
                    dismiss();

                });

        // create alert dialog
        return alertDialogBuilder.create();
    }
}
