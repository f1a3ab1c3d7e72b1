/*
 * Sends free-text feedback with the stored user's name, email and company added, and closes the
 * screen when the server accepts it. mapViews finds the send button, the text field and its
 * wrapper, and initActions makes a tap anywhere on the wrapper focus the field as a real touch
 * would. A send tap passes the double-tap guard, hides the keyboard, shows a progress dialog and
 * runs a FeedbackRequest through spiceManager. Both callbacks close the dialog before showing a
 * message.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.request.FeedbackRequest;
import ch.clientcard.android.service.robospice.result.BaseResult;
import ch.clientcard.android.service.robospice.result.data.Feedback;
import ch.clientcard.android.utils.DialogUtil;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

    private View     mSendButton;
    private View     mTextWrapper;
    private EditText mFeedbackText;

    public FeedbackFragment() {
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_feedback;
    }

    @Override
    protected void initData(Bundle savedInstance) {
        setTitle(getResources().getString(R.string.feedback_center));
    }

    @Override
    protected void mapViews(View view) {
        mSendButton   = view.findViewById(R.id.sendButton);
        mFeedbackText = (EditText) view.findViewById(R.id.feedbackText);
        mTextWrapper  = view.findViewById(R.id.textWrapper);
        addToFocusListener(mFeedbackText);
    }

    @Override
    protected void initActions() {
        mSendButton.setOnClickListener(this);
        // Lets taps on the area around the text field reach the field itself.
        mTextWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFeedbackText.requestFocus();
                // The synthetic down and up events land at the field's top-left corner,
                // coordinates 0,0.
                float x = 0, y = 0;

                // imitate click
                mFeedbackText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
                mFeedbackText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

            }
        });
        showSoftKeyboard(mFeedbackText);
    }

    @Override
    public void onClose() {
        hideSoftKeyboard(getFocusedView());
        super.onClose();
    }

    @Override
    public void onResumeFromBackStack() {
        showSoftKeyboard(mFeedbackText);
    }

    @Override
    public String getPopBakStackTag() {
        return FeedbackFragment.getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return FeedbackFragment.getGlobalTag() + hashCode();
    }

    public static String getGlobalTag() {
        return FeedbackFragment.class.getName();
    }

    private long mLastClickTime = 0L;
    @Override
    public void onClick(View v) {
        // Any tap inside the guard window is dropped before the id is checked, and the time is
        // recorded even for ids other than sendButton.
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) return;
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.sendButton:
                sendFeedback();
            break;
        }
    }

    /**
     * Builds the request from the field text. When a user exists for the current version, it adds
     * a line break, then the first user's first name, last name, email in brackets and the
     * company_name resource, skipping empty parts. Text hi with names A and B and no email gives
     * hi, a line break, A B, and the company clause.
     */
    private Feedback getFeedbackData() {
        long current = mSettings.getCurrentVersion();
        List<User> users = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(current);
        String text = mFeedbackText.getText().toString();
        if (!users.isEmpty()) {
            User user = users.get(0);
            String firstName = user.getFirstName();
            String lastName  = user.getLastName();
            String email     = user.getEmail();
            String companyName = getResources().getString(R.string.company_name);

            StringBuilder sb = new StringBuilder(text);
            sb.append("\n");
            // firstName, lastName and email must be non-null here, since isEmpty is called on
            // each.
            if (!firstName.isEmpty()){
                sb.append(firstName);
                sb.append(" ");
            }
            if(!lastName.isEmpty()) {
                sb.append(lastName);
                sb.append(" ");
            }if(!email.isEmpty()) {
                sb.append("(");
                sb.append(email);
                sb.append(") ");
            } if(!companyName.isEmpty()) {
                sb.append("from company \"");
                sb.append(companyName);
                sb.append("\"");
            }
            text = sb.toString();
        }
        // The user token goes with the text whether or not a user row was found.
        return new Feedback(mSettings.getUserToken(), text);
    }

    private void sendFeedback() {
        hideSoftKeyboard(getFocusedView());

        DialogUtil.showProgressDialog(getFragmentManager());
        FeedbackRequest request = new FeedbackRequest(getFeedbackData());
        spiceManager.execute(request, new RequestListener<BaseResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                showError(spiceException.getMessage());
            }

            @Override
            public void onRequestSuccess(BaseResult baseResult) {
                DialogUtil.cancelProgressDialog(getFragmentManager());
                // The server message is shown on success too, before the status check; the screen
                // closes only when checkStatus accepts the result.
                showError(baseResult.getMessage());
                if (!checkStatus(baseResult)) return;
                getActivity().onBackPressed();
            }
        });

    }
}
