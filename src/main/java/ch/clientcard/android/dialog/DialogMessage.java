package ch.clientcard.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ch.clientcard.android.R;
import ch.clientcard.android.utils.Constants;

/**
 * Title and message with an OK button; an optional click listener gets the OK button's view
 * before the dialog closes.
 */
public class DialogMessage extends DialogFragment {

    private View.OnClickListener mListener;

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown. Without them args is null and the
        // getString calls below throw.
        Bundle args = getArguments();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        alertDialogBuilder
                .setTitle(args.getString(Constants.TITLE_KEY))
                // Same key, trailing space included, as DialogUtil.showDialogMessage writes.
                .setMessage(args.getString("MESSAGE_KEY "))
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // The listener is optional. Without one, OK only closes the dialog.
                    if (mListener != null) {
                        mListener.onClick(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                    }
                    // Closes only after the listener has returned, whatever the listener did.
                    dismiss();
                });

        return alertDialogBuilder.create();
    }

    /**
     * Closes the dialog; allowed after the state is saved, since callers close it from request
     * callbacks.
     */
    public void cancel() {
        dismissAllowingStateLoss();
    }
}
