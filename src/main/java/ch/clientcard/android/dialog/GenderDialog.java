/*
 * Presents a list of genders and returns the one the user taps. The tap builds an Intent that
 * holds the arguments plus the matching Gender under GENDER_EXTRA. It reports that Intent through
 * the nested GenderDialogListener to the activity or target fragment that FROM_ACTIVITY_TAG
 * selects, then dismisses. Closing the dialog without a choice reports nothing.
 */
package ch.clientcard.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ch.clientcard.android.R;
import ch.clientcard.android.models.Gender;

public class GenderDialog extends DialogFragment {

    public static final String FROM_ACTIVITY_TAG = "FROM_ACTIVITY_TAG";
    public static final String GENDER_EXTRA = "GENDER_EXTRA";
    public static final int GENDER_REQUEST = 4000;
    public static final String TAG = "GENDER_DIALOG";

    private boolean fromActivity = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        this.fromActivity = args.getBoolean(FROM_ACTIVITY_TAG, true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        alertDialogBuilder
                .setTitle(R.string.email_change_confirmation_title)
                .setItems(R.array.gender_array, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.putExtras(getArguments());
                    // The tapped position indexes Gender.values() directly, so gender_array must
                    // list its entries in the enum's order and count: position 0 maps to the first
                    // constant, and an extra array entry would throw
                    // ArrayIndexOutOfBoundsException. The enum travels as a Serializable extra.
                    intent.putExtra(GENDER_EXTRA, Gender.values()[which]);
                    if (fromActivity) {
                        ((GenderDialogListener) getActivity()).onGenderDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    } else if (getTargetFragment() != null) {
                        ((GenderDialogListener) getTargetFragment()).onGenderDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                    dismiss();

                });

        // create alert dialog
        return alertDialogBuilder.create();
    }

    /**
     * Must be implemented by whichever receiver FROM_ACTIVITY_TAG selects; the result code passed
     * is always RESULT_OK.
     */
    public interface GenderDialogListener {
        void onGenderDialogResult(int requestCode, int resultCode, Intent data);
    }
}
