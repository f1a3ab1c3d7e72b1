/*
 * Shows and dismisses the app's DialogFragments under fixed tags on a given FragmentManager. The
 * message and progress helpers look up their tag and cancel any dialog already there before adding
 * a new one. Those four methods are static synchronized, so they share the DialogUtil class lock.
 * Confirm and gender dialogs are tied to a target fragment and request code, while news and reward
 * dialogs share one push tag.
 */
package ch.clientcard.android.utils;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.clientcard.android.dialog.ConfirmDialog;
import ch.clientcard.android.dialog.DialogMessage;
import ch.clientcard.android.dialog.GenderDialog;
import ch.clientcard.android.dialog.IntroDialog;
import ch.clientcard.android.dialog.NewsDialog;
import ch.clientcard.android.dialog.ProgressDialog;
import ch.clientcard.android.dialog.RewardDialog;

public class DialogUtil {
    private DialogUtil() {
    }

    public static synchronized void showDialogMessage(String title, String message,
                                                      FragmentManager fragmentManager,
                                                      View.OnClickListener listener) {
        cancelDialogMessage(fragmentManager);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TITLE_KEY, title);
        // The key string ends in a space, so whatever reads the message back must use exactly the
        // same string.
        bundle.putString("MESSAGE_KEY ", message);
        DialogMessage dialog = new DialogMessage();
        dialog.setArguments(bundle);
        if (listener != null) {
            dialog.setOnClickListener(listener);
        }
        // This tag, trailing space included, must match the one cancelDialogMessage looks up;
        // showDialogConfirm uses the same string.
        dialog.show(fragmentManager, "MASSGE_DIALOG_TAG ");
    }

    public static void showDialogConfirm(Bundle bundle, Fragment fragment, int requestCode) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setArguments(bundle);
        // Links the dialog to the calling fragment under requestCode, the target-fragment route
        // for sending a result back; it is shown on that fragment's own FragmentManager.
        confirmDialog.setTargetFragment(fragment, requestCode);
        confirmDialog.show(fragment.getFragmentManager(), "MASSGE_DIALOG_TAG ");
    }

    public static void showDialogGender(Bundle bundle, Fragment fragment, int requestCode) {
        GenderDialog genderDialog = new GenderDialog();
        genderDialog.setArguments(bundle);
        genderDialog.setTargetFragment(fragment, requestCode);
        genderDialog.show(fragment.getFragmentManager(), "GENDER_DIALOG");
    }

    public static synchronized void cancelDialogMessage(FragmentManager fragmentManager) {
        // Finds the fragment by exact tag; nothing happens when none is attached.
        DialogMessage dialog = (DialogMessage) fragmentManager.findFragmentByTag("MASSGE_DIALOG_TAG ");
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public static synchronized void showProgressDialog(FragmentManager fragmentManager) {
        cancelProgressDialog(fragmentManager);
        new ProgressDialog().show(fragmentManager, "PROGRESS_DIALOG_TAG");
    }

    public static synchronized void cancelProgressDialog(FragmentManager fragmentManager) {
        ProgressDialog progressDialog = (ProgressDialog) fragmentManager.findFragmentByTag("PROGRESS_DIALOG_TAG");
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    public static void openNewsDialog(Bundle bundle, FragmentManager fragmentManager) {
        NewsDialog dialog = new NewsDialog();
        dialog.setArguments(bundle);
        // News and reward dialogs share PUSH_DIALOG_TAG, so a tag lookup cannot tell which of the
        // two is showing.
        dialog.show(fragmentManager, Constants.PUSH_DIALOG_TAG);
    }

    public static void openRewardDialog(Bundle bundle, FragmentManager fragmentManager) {
        RewardDialog dialog = new RewardDialog();
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, Constants.PUSH_DIALOG_TAG);
    }

    public static void openIntroScreen(DialogFragment newFragment, FragmentManager fragmentManager) {
        // The tag is always IntroDialog's simple class name, whatever concrete type newFragment
        // has.
        newFragment.show(fragmentManager, IntroDialog.class.getSimpleName());
    }
}
