package ch.clientcard.android.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ch.clientcard.android.R;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.utils.AsyncImageLoader;

/**
 * Shows one reward, passed as a Reward under REWARD_TAG: its title, its image (when it has one)
 * and its discount label, with a close button.
 */
public class RewardDialog extends NRDialog {

    public static final String REWARD_TAG = "REWARD_TAG";

    private ImageView mImage;
    private ProgressBar mProgressBar;

    @Override
    protected void initDialog() {
        mapView();
        initView();
    }

    @Override
    protected void mapView() {
        // Same frame as the news dialog: title, image, text and close button.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_news, null);

        mDialogFragment = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        mDialogFragment.getWindow().setContentView(v);
        mDialogFragment.setCanceledOnTouchOutside(true);
        mTitle = v.findViewById(R.id.title);
        mMessage = v.findViewById(R.id.message);
        mImage = v.findViewById(R.id.newsImage);
        mProgressBar = v.findViewById(R.id.progressBar);
        mCloseBtn = v.findViewById(R.id.closeBtn);

        initSizeDialog();
    }

    @Override
    protected void initView() {
        Reward reward = (Reward) getArguments().getSerializable(REWARD_TAG);
        mTitle.setText(reward.getTitle());
        mMessage.setText(reward.getDiscountLabel());
        if (reward.getImageUrl() != null && !reward.getImageUrl().isEmpty()) {
            AsyncImageLoader.getInstance(getActivity()).loadTransformImage(reward.getImageUrl(), mImage,
                    mProgressBar, null, reward.getAspectRatio());
        } else {
            mImage.setVisibility(View.GONE);
        }
        mCloseBtn.setOnClickListener(listenerClose);
    }

    @Override
    protected void processClick() {
    }
}
