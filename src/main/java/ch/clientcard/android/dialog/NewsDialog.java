/*
 * Custom-frame dialog for a single news item. The base onCreateDialog calls initDialog, which
 * builds mDialog and finds the views in mapView, then reads the argument and fills the frame in
 * initView through show. RewardDialog overrides only initView and reuses show with its own fields.
 */
package ch.clientcard.android.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.dao.db.models.News;
import ch.clientcard.android.utils.AsyncImageLoader;

/**
 * Shows one news item, passed as a News under NEWS_TAG: its title, its image (when it has one)
 * and its text, with a close button.
 */
public class NewsDialog extends NRDialog {

    public static final String NEWS_TAG = "NEWS_TAG";

    private ImageView mImage;
    private ProgressBar mProgressBar;

    @Override
    protected void initDialog() {
        // The order matters: initView writes to the views that mapView looks up.
        mapView();
        initView();
    }

    @Override
    protected void mapView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_news, null);

        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.getWindow().setContentView(v);
        mDialog.setCanceledOnTouchOutside(true);
        mTitle = v.findViewById(R.id.title);
        mMessage = v.findViewById(R.id.message);
        mImage = v.findViewById(R.id.newsImage);
        mProgressBar = v.findViewById(R.id.progressBar);
        mCloseBtn = v.findViewById(R.id.closeBtn);

        // This is called after mDialog exists, since it sizes that dialog's window.
        initSizeDialog();
    }

    @Override
    protected void initView() {
        // The arguments must hold a News under NEWS_TAG; without it, news is null and the next
        // line throws.
        News news = (News) getArguments().getSerializable(NEWS_TAG);
        show(news.getTitle(), news.getText(), news.getImageUrl(), news.getAspectRatio());
    }

    /**
     * Fills the frame: title, text and the image when there is one.
     */
    protected void show(String title, String text, String imageUrl, Float aspectRatio) {
        mTitle.setText(title);
        mMessage.setText(text);
        // A null or empty address hides the image with GONE, so it takes no space in the frame.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            AsyncImageLoader.getInstance(getActivity()).loadTransformImage(imageUrl, mImage,
                    mProgressBar, null, aspectRatio);
        } else {
            mImage.setVisibility(View.GONE);
        }
        mCloseBtn.setOnClickListener(listenerClose);
    }

    @Override
    protected void processClick() {
    }
}
