/*
 * Shows the dialog_verify_phone layout as a translucent, title-less dialog with a link and an OK
 * button. initDialog runs mapView first to inflate the layout and bind mLink and mConfirmBtn, then
 * initView to attach listeners. Tapping the link reports RESULT_OK with the arguments through
 * VerifyPhoneDialogListener to the activity or target fragment selected by FROM_ACTIVITY_TAG; OK
 * only dismisses.
 */
package ch.clientcard.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ch.clientcard.android.R;

public class VerifyPhoneDialog extends NRDialog {


    public static final String FROM_ACTIVITY_TAG = "FROM_ACTIVITY_TAG";
    /**
     * Bound in mapView and null until then.
     */
    protected View mLink;
    private boolean fromActivity = true;

    @Override
    protected void initDialog() {
        mapView();
        initView();
    }

    @Override
    protected void mapView() {
        Bundle args = getArguments();
        this.fromActivity = args.getBoolean(FROM_ACTIVITY_TAG, true);

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_verify_phone, null);

        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.getWindow().setContentView(v);
        mDialog.setCanceledOnTouchOutside(true);
        mLink = v.findViewById(R.id.link);
        mConfirmBtn = v.findViewById(R.id.okBtn);

        initSizeDialog();
    }

    @Override
    protected void initView() {
        mLink.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtras(getArguments());
            // The chosen receiver must implement VerifyPhoneDialogListener; with fragment routing
            // and no target, the dialog just closes.
            if (fromActivity) {
                ((VerifyPhoneDialogListener) getActivity()).onHowItWorksDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            } else if (getTargetFragment() != null) {
                ((VerifyPhoneDialogListener) getTargetFragment()).onHowItWorksDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            dismiss();
        });
        mConfirmBtn.setOnClickListener(v -> {
            dismiss();
        });
    }

    @Override
    protected void processClick() {
    }
}
