/*
 * Runs the phone-verification screen: as soon as data is initialised it asks the server to text a
 * code to the user, shows a countdown until a new code may be requested, and submits the typed
 * code automatically once it reaches CODE_LENGTH characters. Both server calls go through
 * spiceManager with the stored user token and show a progress dialog until a listener answers. A
 * status of ERROR_CODE from either call opens an ErrorDialog that targets this fragment, and its
 * reply comes back through onErrorResult. On success the hosting activity is finished with
 * RESULT_OK and the phone number from the arguments, plus IS_VERIFIED when the code was accepted.
 * The Timer field is shared by the SMS listener, validation and onClose, each of which may cancel
 * it.
 */
package ch.clientcard.android.fragment.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dialog.ErrorDialog;
import ch.clientcard.android.dialog.ErrorDialogListener;
import ch.clientcard.android.service.robospice.data.UserTokenData;
import ch.clientcard.android.service.robospice.data.ValidatePhoneCodeData;
import ch.clientcard.android.service.robospice.request.SendSmsVerifyPhoneCodeRequest;
import ch.clientcard.android.service.robospice.request.ValidatePhoneCodeRequest;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.service.robospice.result.SmsVerifyPhoneCodeResult;
import ch.clientcard.android.utils.DialogUtil;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VerifyPhoneFragment extends BaseFragment implements View.OnClickListener, ErrorDialogListener {

    /**
     * Compared with the message of a successful SMS response; a match is handled like status
     * ERROR_CODE and opens the try-again dialog.
     */
    private static final String TWILIO_ERROR = "TWILIO_ERROR";
    /**
     * Status value that both listeners treat as a refusal from the server, even though the request
     * itself reached onRequestSuccess.
     */
    private static final int ERROR_CODE = 400;
    /**
     * Length at which onTextChanged submits the code; typing a fifth character does not resubmit,
     * but deleting back to four characters does.
     */
    private static final int CODE_LENGTH = 4;

    private String mPhoneNumber;
    private TextView mNewCodeTimerText, mResendButton;
    private EditText mVerificationCode;
    /**
     * Time of the last accepted click on the elapsedRealtime clock; starting at 0 lets the first
     * click through.
     */
    private long mLastClickTime = 0;
    private Timer timer;
    /**
     * Seconds left before a new code may be requested, seeded from the SMS response and
     * decremented by the timer thread.
     */
    private Long timeResend;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_verify_phone;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getActivity().getResources().getString(R.string.verify_phone_number));
        // Without the PHONE_NUMBER argument mPhoneNumber stays null, and null is what goes back as
        // the PHONE_NUMBER extra.
        if (getArguments() != null && getArguments().containsKey("PHONE_NUMBER")) {
            mPhoneNumber = getArguments().getString("PHONE_NUMBER");
        }
        // The first code is requested unconditionally here, with no user action.
        sendSmsVerifyPhoneCode();
    }

    @Override
    protected void mapViews(View view) {
        mVerificationCode = (EditText) view.findViewById(R.id.verificationCode);
        mNewCodeTimerText = (TextView) view.findViewById(R.id.newCodeTimerText);
        mResendButton = (TextView) view.findViewById(R.id.resendButton);
        addToFocusListener(mVerificationCode);
    }

    @Override
    protected void initActions() {
        mResendButton.setOnClickListener(this);
        mVerificationCode.addTextChangedListener(textWatcher);
        showSoftKeyboard(mVerificationCode);
    }

    @Override
    public void onClose() {
        hideSoftKeyboard(getFocusedView());
        // Cancelling stops further ticks, so the timer thread no longer posts view updates after
        // the screen closes.
        if (timer != null) {
            timer.cancel();
        }
        super.onClose();
    }

    @Override
    public void onResumeFromBackStack() {
        showSoftKeyboard(mVerificationCode);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        // Appending the hash code gives each instance its own name, while getGlobalTag returns the
        // class name shared by all instances for back-stack popping.
        return VerifyPhoneFragment.class.getName() + this.hashCode();
    }

    public static String getGlobalTag() {
        return VerifyPhoneFragment.class.getName();
    }

    // Submits the code automatically once all digits are entered
    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == CODE_LENGTH) {
                validatePhoneCode();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onClick(View v) {
        // Clicks closer together than the double_click_prevent_duration resource, in
        // elapsedRealtime milliseconds, are dropped; with a duration of 500 and a previous click
        // at 10000, a click at 10300 is ignored and one at 10600 goes through.
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.resendButton:
                // The button is hidden before the request so it cannot be pressed twice; it
                // becomes visible again only on request failure or when the new countdown ends.
                mResendButton.setVisibility(View.GONE);
                sendSmsVerifyPhoneCode();
                break;
        }
    }

    private void sendSmsVerifyPhoneCode() {
        DialogUtil.showProgressDialog(getFragmentManager());
        UserTokenData data = new UserTokenData(mSettings.getUserToken());
        SendSmsVerifyPhoneCodeRequest request = new SendSmsVerifyPhoneCodeRequest(data);
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<SmsVerifyPhoneCodeResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
                mResendButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRequestSuccess(SmsVerifyPhoneCodeResult smsVerifyPhoneCodeResult) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                if (smsVerifyPhoneCodeResult.getStatus() == ERROR_CODE ||
                        smsVerifyPhoneCodeResult.getMessage().equals(TWILIO_ERROR)) {
                    ErrorDialog dialog = new ErrorDialog();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FROM_ACTIVITY_TAG", false);
                    dialog.setArguments(bundle);
                    // TRY_AGAIN_REQUEST routes the dialog's answer back through onErrorResult,
                    // where an OK result returns the phone number without the verified flag.
                    dialog.setTargetFragment(VerifyPhoneFragment.this, ErrorDialog.TRY_AGAIN_REQUEST);
                    dialog.show(getFragmentManager(), "TRY_AGAIN_DIALOG");
                } else {
                    mNewCodeTimerText.setVisibility(View.VISIBLE);
                    // timeresend from the response seeds the countdown; the timer below reads and
                    // decrements this shared field.
                    timeResend = smsVerifyPhoneCodeResult.getData().getTimeresend();
                    timer = new Timer();
                    // Counts down once per second until a new code may be requested
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // With timeResend 90 the first tick shows 01:30, then 01:29 and so on;
                            // the tick that shows 00:01 leaves the field at 0, and its UI step
                            // stops the timer and swaps the text for the resend button.
                            long minutes = timeResend / 60;
                            long seconds = timeResend % 60;
                            String time = String.format(Locale.US, "%02d:%02d",
                                    minutes, seconds);
                            timeResend--;
                            // run() executes on the Timer's own thread, so view changes are posted
                            // to the UI thread; time is formatted before the decrement, so the
                            // text shows the value for this tick.
                            getActivity().runOnUiThread(() -> {
                                mNewCodeTimerText.setText(getString(R.string.new_code_timer, time));
                                if (timeResend <= 0) {
                                    timer.cancel();
                                    mNewCodeTimerText.setVisibility(View.GONE);
                                    mResendButton.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    }, 0, 1000);
                }
            }
        });
    }

    private void validatePhoneCode() {
        DialogUtil.showProgressDialog(getFragmentManager());
        // The code is read from the field when submitted, which is exactly CODE_LENGTH characters
        // when the watcher triggers it.
        ValidatePhoneCodeData data = new ValidatePhoneCodeData(mSettings.getUserToken(), mVerificationCode.getText().toString());
        ValidatePhoneCodeRequest request = new ValidatePhoneCodeRequest(data);
        spiceManager.execute(request, request.hashCode(), -1L, new RequestListener<BaseResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                // The countdown is stopped once the code is accepted; after a rejected code it runs
                // on, so the resend button still reappears.
                if (timer != null && baseResult.getStatus() != ERROR_CODE) {
                    timer.cancel();
                }
                if (baseResult.getStatus() == ERROR_CODE) {
                    ErrorDialog dialog = new ErrorDialog();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FROM_ACTIVITY_TAG", false);
                    dialog.setArguments(bundle);
                    // CODE_NOT_VALID_REQUEST has no case in onErrorResult, so answering this dialog
                    // changes nothing here.
                    dialog.setTargetFragment(VerifyPhoneFragment.this, ErrorDialog.CODE_NOT_VALID_REQUEST);
                    dialog.show(getFragmentManager(), "TRY_AGAIN_DIALOG");
                } else {
                    // An accepted code returns the phone number with IS_VERIFIED set to true and
                    // closes the activity.
                    Intent intent = new Intent();
                    intent.putExtra("PHONE_NUMBER", mPhoneNumber);
                    intent.putExtra("IS_VERIFIED", true);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onErrorResult(int requestCode, int resultCode, Intent intent) {
        // Only TRY_AGAIN_REQUEST is handled; any other request code, or a result other than
        // RESULT_OK, leaves the screen as it is.
        switch (requestCode) {
            case ErrorDialog.TRY_AGAIN_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    returnResult();
                }
                break;
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("PHONE_NUMBER", mPhoneNumber);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
