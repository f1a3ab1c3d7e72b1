/*
 * Binds a list of Reward items to item_reward rows, reusing each row's RewardHolder stored in the
 * view tag. The holder fills in the title, the crossed-out offer, the point requirement, a
 * location summary and an unseen marker. It enables the points controls only when the user given
 * to setUser has enough points. companyListSize, set from outside, decides whether location info
 * is shown and how it is summarised. Row and location-bar clicks go to MainActivity, which must be
 * the adapter's context, and the parent view's width sizes each image area.
 */
package ch.clientcard.android.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.dao.db.models.LocationMap;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.utils.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RewardsAdapter extends ArrayAdapter<Reward> {

    /**
     * Natural height of the row at position 0, recorded in setModel; it stays 0 until that row has
     * been bound.
     */
    private int heightFirstElement = 0;
    /**
     * setModel reads this user's points, so it has to be set before any row is bound.
     */
    private User mUser;

    /**
     * A value of 1 hides the location bar and sends an empty id list on location clicks. Any other
     * value is the upper bound below which a reward's locations are summarised as "first + n"
     * rather than the all-locations text.
     */
    private int companyListSize = 0;

    public RewardsAdapter(Context context, int resource, List<Reward> items, View parent) {
        super(context, resource, items);
        this.mParent = parent;
    }

    public int getFirstItemHeight() {
        return heightFirstElement;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public void setCompanyListSize(int size) {
        companyListSize = size;
    }

    /**
     * One holder per inflated row, kept as its tag and rebound to a new Reward each time the row
     * is reused.
     */
    private class RewardHolder {
        private final View mView;
        private final RelativeLayout mTopWrapper;
        private final ImageView mRewardImage;
        private final ProgressBar mProgressBar;
        private final View mRewardPoints;
        private final View mRewardLocation;
        private final TextView mRewardTitle;
        private final TextView mRewardPrice;
        private final TextView mRewardPointsCount;
        private final TextView mRewardPointsText;
        private final TextView mRewardLocationText;
        private final TextView mDiscountLabel;
        private final View mBottom;
        private final View mSeen;
        private Reward mModel;

        public RewardHolder(View itemView) {
            this.mView = itemView;
            this.mRewardTitle = (TextView) itemView.findViewById(R.id.rewardTitle);
            this.mRewardPrice = (TextView) itemView.findViewById(R.id.rewardPrice);
            // The strike-through flag is ORed into the existing paint flags once per row, so the
            // price shows crossed out on every bind.
            this.mRewardPrice.setPaintFlags(this.mRewardPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            this.mTopWrapper = (RelativeLayout) itemView.findViewById(R.id.topWrapper);
            this.mRewardImage = (ImageView) itemView.findViewById(R.id.rewardImage);
            this.mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            this.mRewardPoints = itemView.findViewById(R.id.rewardPoints);
            this.mRewardPointsCount = (TextView) itemView.findViewById(R.id.rewardPointsCount);
            this.mRewardPointsText = (TextView) itemView.findViewById(R.id.rewardPointsText);
            this.mRewardLocation = itemView.findViewById(R.id.rewardLocation);
            this.mRewardLocationText = (TextView) itemView.findViewById(R.id.rewardLocationText);
            this.mDiscountLabel = (TextView) itemView.findViewById(R.id.discountLabel);
            this.mBottom = itemView.findViewById(R.id.bottom);
            this.mBottom.invalidate();
            this.mSeen = itemView.findViewById(R.id.seen);
        }

        //Prevent multiple click to open the detail view
        private long mLastClickTime;
        private final View.OnClickListener listenerView = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops a click that comes within double_click_prevent_duration milliseconds of
                // the last accepted one; with a duration of 500, clicks at 1000 and 1300 ms open
                // the reward once. The cast requires the context to be MainActivity.
                if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                ((MainActivity) getContext()).openReward(mModel);
            }
        };

        private long mLastLocationClickTime;
        private final View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses its own timestamp, separate from the row click, so a location tap
                // right after a row tap is not swallowed.
                if (SystemClock.elapsedRealtime() - mLastLocationClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) {
                    return;
                }
                mLastLocationClickTime = SystemClock.elapsedRealtime();

                ArrayList<Integer> locationIds = new ArrayList<>();
                List<LocationMap> locationList = mModel.getLocations();
                // With a single company, or a null list (all locations), no ids are collected and
                // an empty list is sent instead of the reward's locations.
                if (companyListSize != 1 && locationList != null) {
                    for (LocationMap map : locationList) {
                        locationIds.add(map.getId().intValue());
                    }
                }
                ((MainActivity) getContext()).openLocationList(locationIds);
            }
        };

        /**
         * Switches the points block and its two text views together so their enabled states always
         * match.
         */
        private void setBtnEnabled(boolean enabled) {
            mRewardPoints.setEnabled(enabled);
            mRewardPointsCount.setEnabled(enabled);
            mRewardPointsText.setEnabled(enabled);
        }

        /**
         * Called from every getView. It reattaches the listeners and resets the image, texts and
         * visibilities from the new reward, so a recycled row shows this reward's data. The top
         * wrapper's size is changed only when the reward has an aspect ratio.
         */
        public void setModel(Reward reward, int position) {
            mModel = reward;
            mView.setOnClickListener(listenerView);

            if (mModel.getAspectRatio() != null) {
                setLayoutParams(mTopWrapper, mModel.getAspectRatio());
            }

            if (mModel.getImageUrl() != null && !mModel.getImageUrl().isEmpty()) {
                AsyncImageLoader.getInstance(getContext()).loadTransformImage(mModel.getImageUrl(),
                        mRewardImage,
                        mProgressBar,
                        null,
                        mModel.getAspectRatio()
                );
            } else {
                // Clearing the image keeps a recycled row from showing the previous reward's
                // picture.
                AsyncImageLoader.getInstance(getContext()).clearImageView(mRewardImage);
            }

            mRewardTitle.setText(mModel.getTitle());
            final String offerText;
            // offer_template is used only when both value and currency are non-empty; with an
            // empty currency, just the bare offer value is shown.
            if (!mModel.getOfferValue().isEmpty() && !mModel.getCurrency().isEmpty()) {
                offerText = getContext().getResources().getString(R.string.offer_template, mModel.getOfferValue(), mModel.getCurrency());
            } else {
                offerText = mModel.getOfferValue();
            }
            mRewardPrice.setText(offerText);
            mRewardPrice.setVisibility(reward.getRequiredPoints() == 0 ? View.GONE : View.VISIBLE); //If we need to cash a reward to be able to use it
            mDiscountLabel.setText(mModel.getDiscountLabel());

            mRewardPointsCount.setText(mModel.getRequiredPoints().toString());
            mRewardPointsCount.setVisibility(reward.getRequiredPoints() == 0 ? View.GONE : View.VISIBLE); //If we need to cash a reward to be able to use it
            // A zero requirement shows the free text instead of the plural.
            int requiredPoints = reward.getRequiredPoints();
            // The plural form is picked by count and the count is formatted in, so 1 gets the
            // singular wording and 5 the plural.
            String pointsText = getContext().getResources().getQuantityString(R.plurals.points_plural, requiredPoints, requiredPoints);
            String freeText = getContext().getResources().getString(R.string.free);
            mRewardPointsText.setText(reward.getRequiredPoints() == 0 ? freeText : pointsText);

            // Enabling needs customer points of at least the required points: with 100 required, a
            // user with 100 is enabled and one with 99 is not. If reading either count throws
            // NumberFormatException, the block is disabled.
            try {
                int customerPoints = mUser.getPoints();
                int rewardPoints = mModel.getRequiredPoints();
                if (customerPoints >= rewardPoints) { //Enough points for this reward
                    setBtnEnabled(true);
                } else { //Not enough points for this reward
                    setBtnEnabled(false);
                }
            } catch (NumberFormatException e) {
                setBtnEnabled(false);
            }

            //Check if we should display the location bar etc...
            if (companyListSize == 1) {
                mRewardLocation.setVisibility(View.GONE);
            } else {
                List<LocationMap> locationMapList = mModel.getLocations();
                final String locationText;

                // One location shows its name. From 2 locations up to companyListSize minus 1, it
                // shows the first name plus the rest, so 3 of 5 gives "Name + 2". A null or empty
                // list, or companyListSize locations or more, falls back to location_all.
                if (locationMapList != null && locationMapList.size() == 1) {
                    locationText = locationMapList.get(0).getName();
                } else if (locationMapList != null && locationMapList.size() > 0 && locationMapList.size() < companyListSize) {
                    locationText = locationMapList.get(0).getName() + " + " + (locationMapList.size() - 1);
                } else {
                    locationText = getContext().getResources().getString(R.string.location_all);
                }

                mRewardLocationText.setText(locationText);
                mRewardLocation.setVisibility(View.VISIBLE);
            }
            // The listener is attached even when the bar is hidden for a single company.
            mRewardLocation.setOnClickListener(locationClickListener);

            //Set if the reward is seen or not
            mSeen.setVisibility(mModel.getIsSeen() ? View.INVISIBLE : View.VISIBLE);

            //Get the height of the first element of the list
            if (position == 0) {
                // measure(0, 0) passes UNSPECIFIED specs, so this is the row's natural height
                // rather than its laid-out height, and each rebind of position 0 overwrites it.
                mView.measure(0, 0);
                heightFirstElement = mView.getMeasuredHeight();
            }
        }

        /**
         * Width is the parent's width minus its left and right padding, and height is width times
         * aspectRatio, truncated; a 1080 parent with 30 + 30 padding and ratio 0.5 gives 1020 by
         * 510.
         */
        private void setLayoutParams(ViewGroup vg, float aspectRatio) {
            int paddingLeft = mParent.getPaddingLeft();
            int paddingRight = mParent.getPaddingRight();
            int internalPadding = paddingLeft + paddingRight;

            ViewGroup.LayoutParams lp = vg.getLayoutParams();
            int width = mParent.getWidth() - internalPadding;
            int height = (int) (width * aspectRatio);

            // New params are made only if the view has none; otherwise the existing object is
            // changed and set again so the new size takes effect.
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(width, height);
            } else {
                lp.width = width;
                lp.height = height;
            }
            vg.setLayoutParams(lp);
        }
    }

    /**
     * Inflates a row only when no view is recycled and attaches a new holder as its tag. Passing a
     * null root means the item layout's own root layout params are not applied.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Reward rewardModel = getItem(position);

        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_reward, null);

            if (view.getTag() == null) {
                RewardHolder rewardHolder = new RewardHolder(view);
                view.setTag(rewardHolder);
            }
        }

        RewardHolder rewardHolder = (RewardHolder) view.getTag();
        // A null item leaves the row showing whatever it showed before.
        if (rewardModel != null) {
            rewardHolder.setModel(rewardModel, position);
        }

        return view;
    }

    /**
     * Parent view, set once in the constructor, whose width and padding size each row's image
     * area.
     */
    private final View mParent;
}
