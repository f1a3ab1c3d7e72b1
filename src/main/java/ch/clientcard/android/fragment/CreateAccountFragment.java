/*
 * Registers a new account from an email and password, then hands the returned token to the profile
 * screen. mapViews finds the fields and adds focus tracking, initData renders the terms text from
 * HTML, and initActions wires the terms link and create button and shows the keyboard. A create
 * tap passes the double-tap guard, then checkEmail validates the input, shows a progress dialog
 * and sends a RegisterUserRequest through spiceManager. The listener closes the dialog and either
 * shows the error or passes the response to onSuccess. Tapping the terms text opens the localized
 * terms page in WebViewFragment.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.fragment.profile.CreateProfileFragment;
import ch.clientcard.android.service.robospice.data.RegisterRequestData;
import ch.clientcard.android.service.robospice.request.RegisterUserRequest;
import ch.clientcard.android.service.robospice.result.LoginResponse;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.DialogUtil;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class CreateAccountFragment extends BaseFragment implements View.OnClickListener {

    private EditText     mEmail;
    private EditText     mPassword;
    private CheckBox     mConditionsCheckbox;
    private TextView     mConditionsTextView;
    private View         mCreateAccountBtn;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_create_account;
    }

    @Override
    protected void initData(Bundle savedInstance) {
        setTitle(getActivity().getResources().getString(R.string.create_account));
        String htmlStr = getString(R.string.message_registr);
        // Html.fromHtml renders the markup held in the message_registr string instead of showing
        // raw tags.
        mConditionsTextView.setText(Html.fromHtml(htmlStr));
    }

    @Override
    protected void mapViews(View view) {
        mEmail                = (EditText) view.findViewById(R.id.email);
        mPassword             = (EditText) view.findViewById(R.id.password);
        mConditionsCheckbox   = (CheckBox) view.findViewById(R.id.conditionsCheckbox);
        mConditionsTextView   = (TextView) view.findViewById(R.id.conditionsTextView);
        mCreateAccountBtn     = view.findViewById(R.id.createAccountBtn);
        addToFocusListener(mEmail, mPassword);
    }

    @Override
    protected void initActions() {
        mConditionsTextView.setOnClickListener(this);
        mCreateAccountBtn.setOnClickListener(this);

        showSoftKeyboard(mEmail);
    }

    @Override
    public void onResumeFromBackStack() {
        // Shows the keyboard again on return from the back stack, matching the first display in
        // initActions.
        showSoftKeyboard(mEmail);
    }

    @Override
    public void onClose() {
        // Hides the keyboard before the base close logic runs.
        hideSoftKeyboard(getFocusedView());
        super.onClose();
    }

    @Override
    public String getPopBakStackTag() {
        return CreateAccountFragment.class.getName();
    }

    @Override
    public String getFragmentName() {
        return CreateAccountFragment.class.getName() + hashCode();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.conditionsTextView:
                String title = getString(R.string.terms_and_conditions_title);

                // Builds the terms address from the base URL and the TermsURL_VALUE resource, then
                // lets getLocalizedUrl add the company id and locale.
                String termsURL = Constants.getBaseUrl() +  getResources().getString(R.string.TermsURL_VALUE);
                termsURL = Constants.getLocalizedUrl(termsURL, getString(R.string.CompanyIdValue),
                        getResources().getString(R.string.locale));

                openWeb(title, termsURL);
                break;
            case R.id.createAccountBtn:
                // Only the create button is guarded against double taps; the terms link opens on
                // every tap.
                if (clickTime()) return;
                checkEmail();
                break;
        }
    }

    /**
     * Time of the last accepted create tap from elapsedRealtime; starting at 0 lets the first tap
     * through once the device has been up longer than the guard duration.
     */
    private long mLastClickTime = 0L;
    private boolean clickTime() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) return true;
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    private void openWeb(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE_KEY", title);
        bundle.putString("URL_KEY", url);
        ((BaseActivity)getActivity()).openFragment(WebViewFragment.class, true, bundle);
        // The keyboard is hidden after the web screen is opened.
        hideSoftKeyboard(getFocusedView());
    }

    private void checkEmail() {

        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();
        String repeatPassword = mPassword.getText().toString();
        String errorMsg = validation(email, password, repeatPassword);
        // validation returns an empty string only when every check passes; otherwise the joined
        // messages are shown and no request is sent.
        if (!errorMsg.isEmpty()) {
            showError(errorMsg);
            return;
        }

        hideSoftKeyboard(getFocusedView());
        // This dialog is closed in both callbacks, directly on failure and inside onSuccess on
        // success.
        DialogUtil.showProgressDialog(getFragmentManager());
        // The password fills both password slots, followed by the company id, installation id and
        // locale resource.
        RegisterRequestData requestData = new RegisterRequestData(email, password, password,
                getResources().getString(R.string.CompanyIdValue), mSettings.getInstallationId(),
                getResources().getString(R.string.locale));
        RegisterUserRequest request = new RegisterUserRequest(requestData);

        // The request's hashCode is passed as cache key and -1L as the cache duration argument.
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<LoginResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(LoginResponse response) {
                onSuccess(response, email);
            }
        });
    }

    private void onSuccess(LoginResponse response, String email) {

        DialogUtil.cancelProgressDialog(getFragmentManager());
        // When checkStatus rejects the response, the server message is shown and the keyboard
        // returns, keeping the user on this form.
        if (!checkStatus(response)) {
            showError(response.getMessage());
            showSoftKeyboard(getFocusedView());
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("KEY_EMAIL", email);
        // The token from the response data goes to CreateProfileFragment together with the entered
        // email.
        bundle.putString("KEY_TOKEN", response.getData().getToken());
        ((BaseActivity)getActivity()).openFragment(CreateProfileFragment.class, true, bundle);

    }

    /**
     * Collects every failed check into one message so several problems show at once. An unchecked
     * box plus a 3-character password gives the conditions text, a space and a line break, then a
     * line break and the length text. trim removes the leading line break left when the earlier
     * checks passed.
     */
    private String validation(String email, String pass, String repeatPass) {
        StringBuilder sb = new StringBuilder();

        if (!mConditionsCheckbox.isChecked()){
            sb.append(getActivity().getResources().getString(R.string.conditions_not_select));
            sb.append(" \n");
        }
        if (email.isEmpty()) {
            sb.append(getActivity().getResources().getString(R.string.email_is_empty));
        }

        if (pass.isEmpty()) {
            sb.append("\n");
            sb.append(getActivity().getResources().getString(R.string.password_is_empty));
        } else if (pass.length() < 5) {
            sb.append("\n");
            sb.append(getActivity().getResources().getString(R.string.PASSWORD_LENGTH_INVALID));
        }

        if (!repeatPass.equals(pass)) {
            sb.append("\n");
            sb.append(getActivity().getResources().getString(R.string.password_not_equals));
        }

        return sb.toString().trim();
    }
}
