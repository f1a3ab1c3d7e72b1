/*
 * Renders the news feed from a caller-owned list of models. getItemViewType maps each model to a
 * view type by its class, checking NewsModel, ShoppingModel and LoyaltyModel in turn and treating
 * anything else as the welcome card. onCreateViewHolder inflates that type's layout into one
 * shared ItemHolder. onBindViewHolder repeats the same class checks, so each model gets the layout
 * its type chose; it then sets the dividers, fills only the views that type uses and sends taps to
 * the model's onClick.
 */
package ch.clientcard.android.adapter.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.adapter.BaseDivisibleModel;
import ch.clientcard.android.base.adapter.BaseModel;
import ch.clientcard.android.dao.db.models.News;
import ch.clientcard.android.utils.AsyncImageLoader;

import java.util.List;

/**
 * The news feed: news rows and the shopping, loyalty and welcome cards, told apart by their model
 * class. Each item shows its divider lines from its flags; a tap goes to the model's listener.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ItemHolder> {

    /**
     * View type ids, also the switch keys in onCreateViewHolder, where TYPE_WELCOME is the
     * fallback.
     */
    private static final int TYPE_NEWS = 0;
    private static final int TYPE_SHOPPING = 1;
    private static final int TYPE_LOYALTY = 2;
    private static final int TYPE_WELCOME = 3;

    /**
     * The caller's list, refilled in place by the caller.
     */
    private final List<BaseModel> mItems;

    /**
     * The number of the company's locations. News items carry no locations, so the rows do not
     * depend on it.
     */
    private int mCompanyListSize;

    /**
     * The list is kept by reference, so the caller must notify the adapter after refilling it.
     */
    public NewsAdapter(List<BaseModel> items) {
        mItems = items;
    }

    public void setCompanyListSize(int size) {
        mCompanyListSize = size;
    }

    @Override
    public int getItemViewType(int position) {
        BaseModel model = mItems.get(position);
        if (model instanceof NewsModel) {
            return TYPE_NEWS;
        } else if (model instanceof ShoppingModel) {
            return TYPE_SHOPPING;
        } else if (model instanceof LoyaltyModel) {
            return TYPE_LOYALTY;
        }
        // Any model that is none of the three classes lands here, and onBindViewHolder then casts
        // it to WelcomeNewsModel.
        return TYPE_WELCOME;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case TYPE_NEWS:
                layout = R.layout.item_news;
                break;
            case TYPE_SHOPPING:
                layout = R.layout.item_shopping;
                break;
            case TYPE_LOYALTY:
                layout = R.layout.item_loyalty;
                break;
            default:
                layout = R.layout.item_welcome_news;
        }
        // findViewById gives null for ids a layout lacks, so each branch in onBindViewHolder must
        // touch only its own type's views.
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        BaseModel model = mItems.get(position);
        // The cast is unconditional, so every item in the list must be a BaseDivisibleModel. Both
        // dividers are set on every bind, so a recycled row drops the previous item's lines.
        BaseDivisibleModel divisible = (BaseDivisibleModel) model;
        holder.mTopDivider.setVisibility(divisible.hasTopDivider() ? View.VISIBLE : View.GONE);
        holder.mBottomDivider.setVisibility(divisible.hasBottomDivider() ? View.VISIBLE : View.GONE);

        // Branch order matches getItemViewType, so the holder's layout fits the model cast here.
        if (model instanceof NewsModel) {
            bindNews(holder, (NewsModel) model);
            holder.itemView.setOnClickListener(v -> ((NewsModel) model).onClick());
        } else if (model instanceof ShoppingModel) {
            // The shopping card binds only its tap; no text comes from the model.
            holder.itemView.setOnClickListener(v -> ((ShoppingModel) model).onClick());
        } else if (model instanceof LoyaltyModel) {
            holder.mText.setText(((LoyaltyModel) model).getText());
            holder.itemView.setOnClickListener(v -> ((LoyaltyModel) model).onClick());
        } else {
            WelcomeNewsModel welcome = (WelcomeNewsModel) model;
            // welcome_hello is formatted with the first name; the signature line shows getName().
            holder.mTitle.setText(holder.itemView.getResources().getString(R.string.welcome_hello, welcome.getFirstName()));
            holder.mSignature.setText(welcome.getName());
            holder.itemView.setOnClickListener(v -> welcome.onClick());
        }
    }

    /**
     * Title, text, the image when there is one, and the unseen mark.
     */
    private void bindNews(ItemHolder holder, NewsModel model) {
        News news = model.getModel();
        holder.mTitle.setText(news.getTitle());
        holder.mText.setText(news.getText());
        // The image is shown only for a non-null, non-empty URL; the loader gets the row's
        // progress bar and the item's aspect ratio.
        if (news.getImageUrl() != null && !news.getImageUrl().isEmpty()) {
            holder.mImage.setVisibility(View.VISIBLE);
            AsyncImageLoader.getInstance(holder.itemView.getContext()).loadTransformImage(news.getImageUrl(),
                    holder.mImage, holder.mProgressBar, null, news.getAspectRatio());
        } else {
            // A recycled row must not keep the previous item's image.
            AsyncImageLoader.getInstance(holder.itemView.getContext()).clearImageView(holder.mImage);
            holder.mImage.setVisibility(View.GONE);
        }
        // INVISIBLE, not GONE, keeps the mark's space, so seen and unseen rows lay out the same.
        holder.mSeen.setVisibility(news.getIsSeen() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // One row per model; the welcome, shopping and loyalty cards count as rows like news.
        return mItems.size();
    }

    /**
     * Views of all four item layouts; a layout lacks the views its type does not use.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        private final View mTopDivider;
        private final View mBottomDivider;
        private final TextView mTitle;
        private final TextView mText;
        private final TextView mSignature;
        private final ImageView mImage;
        private final ProgressBar mProgressBar;
        private final View mSeen;

        ItemHolder(View itemView) {
            super(itemView);
            mTopDivider = itemView.findViewById(R.id.topDivider);
            mBottomDivider = itemView.findViewById(R.id.bottomDivider);
            mTitle = itemView.findViewById(R.id.title);
            mText = itemView.findViewById(R.id.text);
            mSignature = itemView.findViewById(R.id.signature);
            mImage = itemView.findViewById(R.id.newsImage);
            mProgressBar = itemView.findViewById(R.id.progressBar);
            mSeen = itemView.findViewById(R.id.seen);
        }
    }
}
