/*
 * Lets the user change the email of a profile passed in the arguments under USER_PROFILE. Continue
 * opens a confirm dialog, and its OK validates the email, sends the profile through spiceManager
 * and updates the stored user record. A success dialog then follows, and its OK finishes the
 * activity with the new email under EDIT_EMAIL. Both dialogs report back through
 * onConfirmDialogResult, told apart by CONFIRM_REQUEST and SUCCESS_REQUEST.
 */
package ch.clientcard.android.fragment.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.dialog.ChangeEmailDialog;
import ch.clientcard.android.dialog.ChangeEmailSuccessDialog;
import ch.clientcard.android.dialog.ConfirmDialogListener;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.data.EditProfileRequestData;
import ch.clientcard.android.service.robospice.request.EditUserProfileFullRequest;
import ch.clientcard.android.service.robospice.result.EditUserProfileResult;
import ch.clientcard.android.service.robospice.result.data.EditUserProfileData;
import ch.clientcard.android.utils.DialogUtil;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class EditEmailFragment extends BaseFragment implements View.OnClickListener, ConfirmDialogListener {
    public static final String EDIT_EMAIL = "EDIT_EMAIL";
    public static final String USER_PROFILE = "USER_PROFILE";

    private static final int CONFIRM_REQUEST = 9801;
    private static final int SUCCESS_REQUEST = 9802;

    private EditText mEmailText;
    private ImageView mClearTextButton;
    private TextView mContinueButton;
    private EditProfileRequestData mUserProfile;
    /**
     * Time of the last accepted click in elapsedRealtime milliseconds. Starting at 0 lets the
     * first click through.
     */
    private long mLastClickTime = 0;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_edit_email;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getActivity().getResources().getString(R.string.change_email_address));
        // Without USER_PROFILE, mUserProfile stays null, yet saveUserProfile and returnResult both
        // need it.
        if(getArguments() != null && getArguments().containsKey(USER_PROFILE)) {
            mUserProfile = getArguments().getParcelable(USER_PROFILE);
            mEmailText.setText(mUserProfile.getEmail());
        }
    }

    @Override
    protected void mapViews(View view) {
        mEmailText = (EditText) view.findViewById(R.id.email);
        mClearTextButton = (ImageView) view.findViewById(R.id.clearText);
        mContinueButton = (TextView) view.findViewById(R.id.continueButton);
        addToFocusListener(mEmailText);
    }

    @Override
    protected void initActions() {
        mClearTextButton.setOnClickListener(this);
        mContinueButton.setOnClickListener(this);
        showSoftKeyboard(mEmailText);
    }

    @Override
    public void onClose() {
        hideSoftKeyboard(getFocusedView());
        super.onClose();
    }

    @Override
    public void onResumeFromBackStack() {
        showSoftKeyboard(mEmailText);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        // Adding hashCode gives each instance its own name, while getPopBakStackTag uses the bare
        // class name shared by all instances.
        return EditEmailFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return EditEmailFragment.class.getName();
    }

    @Override
    public void onClick(View view) {
        // Clicks inside the double_click_prevent_duration window after the last accepted click are
        // ignored, and ignored clicks do not move the window. For example, with a duration of 500,
        // clicks at 1000, 1300 and 1600 give accepted, ignored and accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        if (view.getId() == R.id.clearText) {
            mEmailText.getText().clear();
        }
        if (view.getId() == R.id.continueButton) {
            ChangeEmailDialog dialog = new ChangeEmailDialog();
            Bundle args = new Bundle();
            args.putBoolean("FROM_ACTIVITY_TAG", false);
            dialog.setArguments(args);
            // The target fragment and CONFIRM_REQUEST let the dialog's answer be matched in
            // onConfirmDialogResult.
            dialog.setTargetFragment(this, CONFIRM_REQUEST);
            dialog.show(getFragmentManager(), "CHANGE_EMAIL_DIALOG");
        }
    }

    @Override
    public void onConfirmDialogResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK from either dialog leaves the screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CONFIRM_REQUEST) {
                saveUserProfile();
            } else if (requestCode == SUCCESS_REQUEST) {
                returnResult();
            }
        }
    }

    private void saveUserProfile()  {
        String validationError = validation();
        // An empty string means the input passed; otherwise the text is shown as the error.
        if (!validationError.isEmpty()) {
            showError(validationError);
            return;
        }

        DialogUtil.showProgressDialog(getFragmentManager());
        // The new email is written into mUserProfile before sending, so returnResult later reads
        // the same value back from it.
        mUserProfile.setEmail(mEmailText.getText().toString());
        final EditUserProfileFullRequest editProfileFullRequest = new EditUserProfileFullRequest(mUserProfile);
        spiceManager.execute(editProfileFullRequest, editProfileFullRequest.hashCode(), -1L, new RequestListener<EditUserProfileResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(EditUserProfileResult result) {
                // A response that fails checkStatus is treated like a failure, closing the
                // progress dialog and showing the server's message.
                if (!checkStatus(result)) {
                    DialogUtil.cancelProgressDialog(getFragmentManager());
                    showError(result.getMessage());
                    return;
                }

                // The local record is updated before the success dialog is shown, using the email
                // returned by the server.
                updateUserDB(result.getData());

                ChangeEmailSuccessDialog dialog = new ChangeEmailSuccessDialog();
                Bundle args = new Bundle();
                args.putBoolean("FROM_ACTIVITY_TAG", false);
                dialog.setArguments(args);
                dialog.setTargetFragment(EditEmailFragment.this, SUCCESS_REQUEST);
                dialog.show(getFragmentManager(), "CHANGE_EMAIL_SUCCESS_DIALOG");
            }
        });
    }

    private String validation() {
        String error = "";

        if (mEmailText.getText().toString().isEmpty()) {
            error += getActivity().getResources().getString(R.string.email_is_empty);
        }

        // With only the single check above, the result is either empty or the email_is_empty text
        // with its first newline removed.
        error = error.replaceFirst("\n", "");

        return error;
    }

    private void updateUserDB(EditUserProfileData userProfileData) {
        // Takes the first user stored for the current version; get(0) throws if none is stored.
        // clear is called on the same service right after the save.
        User dbUser = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(mSettings.getCurrentVersion()).get(0);
        dbUser.setEmail(userProfileData.getEmail());
        DaoServiceFactory.getInstance().getService(UserDBService.class).save(dbUser);
        DaoServiceFactory.getInstance().getService(UserDBService.class).clear();
    }

    private void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EDIT_EMAIL, mUserProfile.getEmail());
        // Sets the result before finishing, so the activity that started this screen receives the
        // new email.
        getActivity().setResult(Activity.RESULT_OK,returnIntent);
        getActivity().finish();
    }
}
