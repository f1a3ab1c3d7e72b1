/*
 * Builds a custom confirmation dialog from the dialog_confirm layout on a translucent, title-less
 * theme, with title and message taken from the arguments. initDialog calls mapView first, which
 * inflates the layout, creates mDialog and binds the views, and then initView, which attaches the
 * click listeners. The listeners would find unset button fields if that order were reversed.
 * Confirm reports RESULT_OK through ConfirmDialogListener to the activity or target fragment
 * chosen by FROM_ACTIVITY_TAG, and cancel uses the inherited listenerClose.
 */
package ch.clientcard.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.clientcard.android.R;

public class ConfirmDialog extends NRDialog {

    public static final String FROM_ACTIVITY_TAG = "FROM_ACTIVITY_TAG";
    private boolean fromActivity = true;

    @Override
    protected void initDialog() {
        mapView();
        initView();
    }

    @Override
    protected void mapView() {
        // Title and message are looked up under literal keys; a caller that stores them under
        // other keys gets null from getString, and the views show no text.
        Bundle args = getArguments();
        final String title = args.getString("TITLE_KEY");
        final String message = args.getString("MESSAGE_KEY ");
        this.fromActivity = args.getBoolean(FROM_ACTIVITY_TAG, true);

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.getWindow().setContentView(v);
        // Touching outside the dialog cancels it without reporting a result.
        mDialog.setCanceledOnTouchOutside(true);
        mTitle = (TextView) v.findViewById(R.id.title);
        mMessage = (TextView) v.findViewById(R.id.message);
        mCloseBtn = v.findViewById(R.id.cancelBtn);
        mConfirmBtn = v.findViewById(R.id.okBtn);

        mTitle.setText(title);
        mMessage.setText(message);

        initSizeDialog();
    }

    @Override
    protected void initView() {
        mCloseBtn.setOnClickListener(listenerClose);

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The receiver gets the original arguments back as extras, together with the
                // target request code, and always RESULT_OK.
                intent.putExtras(getArguments());
                if (fromActivity) {
                    ((ConfirmDialogListener) getActivity()).onConfirmDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                } else if (getTargetFragment() != null) {
                    ((ConfirmDialogListener) getTargetFragment()).onConfirmDialogResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                dismiss();

            }
        });
    }

    /**
     * Left empty because clicks are handled by the listeners set in initView.
     */
    @Override
    protected void processClick() {
    }
}
