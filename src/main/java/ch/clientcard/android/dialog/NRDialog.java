package ch.clientcard.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the custom-layout dialogs: a subclass builds mDialog in initDialog (usually
 * mapView then initView), and onCreateDialog returns it.
 */
public abstract class NRDialog extends DialogFragment {

    protected Dialog mDialog;
    protected TextView mTitle;
    protected TextView mMessage;
    protected View mCloseBtn;
    protected View mConfirmBtn;

    /**
     * Closes the dialog without reporting anything to a listener.
     */
    protected final View.OnClickListener listenerClose = v -> dismiss();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // initDialog has to assign mDialog. Otherwise null is handed back as the fragment's
        // dialog.
        initDialog();
        return mDialog;
    }

    /**
     * Lets the window fill the screen, so the inflated layout centres and frames itself.
     */
    protected void initSizeDialog() {
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Runs from onCreateDialog every time the fragment builds its dialog, including after the
     * fragment is recreated.
     */
    protected abstract void initDialog();

    protected abstract void mapView();

    protected abstract void initView();

    protected abstract void processClick();
}
