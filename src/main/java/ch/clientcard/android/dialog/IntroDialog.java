package ch.clientcard.android.dialog;

import android.app.Dialog;
import android.view.View;

import ch.clientcard.android.R;

/**
 * Welcome screen opened from the welcome card: a greeting from the company team and how the
 * card, rewards and news work, closed by its OK button.
 */
public class IntroDialog extends NRDialog {

    @Override
    protected void initDialog() {
        mapView();
        initView();
    }

    @Override
    protected void mapView() {
        // Inflated with no parent. The dialog window becomes its parent through setContentView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_intro, null);

        // Translucent theme with no title, so the inflated layout draws its own frame.
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.getWindow().setContentView(v);
        // A tap outside the frame closes it too, like OK.
        mDialog.setCanceledOnTouchOutside(true);
        mTitle = v.findViewById(R.id.title);
        mMessage = v.findViewById(R.id.message);
        mConfirmBtn = v.findViewById(R.id.okBtn);

        // Must come after mDialog is built and given its content, since it sizes mDialog's window.
        initSizeDialog();
    }

    @Override
    protected void initView() {
        mTitle.setText(R.string.intro_title);
        // Signed by the company team, as on the welcome card.
        mMessage.setText(getResources().getString(R.string.intro_text,
                getResources().getString(R.string.company_team, getResources().getString(R.string.company_name))));
        mConfirmBtn.setOnClickListener(listenerClose);
    }

    /**
     * Nothing to do here. The only button closes the dialog through listenerClose.
     */
    @Override
    protected void processClick() {
    }
}
