/*
 * Shows a yes/no alert asking the user to confirm an email change. On yes, it copies the
 * fragment's arguments into an Intent and reports RESULT_OK with the target request code through
 * ConfirmDialogListener, to the host activity or the target fragment as FROM_ACTIVITY_TAG selects.
 * No only dismisses. Arguments must be set before showing, since they are read without a null
 * check.
 */
package ch.clientcard.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ch.clientcard.android.R;

public class ChangeEmailDialog extends DialogFragment {

    public static final String TAG = "CHANGE_EMAIL_DIALOG";
    public static final String FROM_ACTIVITY_TAG = "FROM_ACTIVITY_TAG";
    /**
     * True sends the result to the host activity, false to the target fragment; set in
     * onCreateDialog, defaulting to true when the key is absent.
     */
    private boolean fromActivity = true;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        this.fromActivity = args.getBoolean(FROM_ACTIVITY_TAG, true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        alertDialogBuilder
                .setTitle(R.string.email_change_confirmation_title)
                .setMessage(R.string.email_change_confirmation_message)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    Intent intent = new Intent();
                    intent.putExtras(getArguments());
                    // The chosen receiver must implement ConfirmDialogListener or the cast throws
                    // ClassCastException; with fragment routing and no target set, nothing is
                    // reported but the dialog still closes.
                    if (fromActivity) {
                        ((ConfirmDialogListener) getActivity()).onConfirmDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    } else if (getTargetFragment() != null) {
                        ((ConfirmDialogListener) getTargetFragment()).onConfirmDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                    dismiss();

                })
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    dismiss();
                });

        // create alert dialog
        return alertDialogBuilder.create();
    }
}
