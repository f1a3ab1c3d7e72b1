/*
 * Shows one reward from the local database, picked by the id in the fragment arguments: its image,
 * title, struck-through price, required points, validity date, notes buttons, locations and a QR
 * code built from the user and reward ids. initData and refresh both go through update, which
 * first loads the reward, user and company for a data version and stops, returning false, if any
 * of them is missing. update writes straight into the view fields set in mapViews, so those must
 * be set before it runs. Tapping the get-reward button compares the user's points with the
 * reward's requirement. It then either shows a not-enough-points dialog or swaps the preview
 * layouts for the activated ones.
 */
package ch.clientcard.android.fragment;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.LocationMap;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.RewardDBService;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.AsyncImageLoader;
import ch.clientcard.android.utils.DialogUtil;
import ch.clientcard.android.utils.QRCodeEncoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RewardDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Time of the last accepted click on the info or get-reward buttons, from
     * SystemClock.elapsedRealtime; used to drop repeats within double_click_prevent_duration.
     */
    private long mLastClickTime = 0;
    /**
     * Separate timestamp for the location row, so a tap there is not blocked by a recent button
     * tap; like mLastClickTime it starts at 0.
     */
    private long mLastLocationClickTime;
    private ImageView mRewardImage;
    private ProgressBar mProgressBar;
    private TextView mRewardTitle;
    private TextView mRewardPrice;
    private TextView mGetRewardBtn;
    private Reward mReward;
    private View mInfoBtn;
    private View mInfoBtnActivated;
    private User mUser;
    private TextView mPointsCount;
    private TextView rewardPointsText;
    private ImageView mQrCode;
    private View mRewardActivatedLayout;
    private View mRewardActivatedBottom;
    private View mRewardPreviewLayout;
    private View mRewardPreviewBottom;
    private TextView mValidUntil;
    private TextView mValidWith;
    private TextView mDiscountLabel;
    private TextView mWelcomeBonusText;
    private View mPointsWrapper;
    private View mRewardLocation;
    private TextView mRewardLocationText;
    /**
     * Location count of the first company, set in initDataModel; it decides whether the location
     * row is shown and how its text and id list are built.
     */
    private int mCompanyListSize;


    @Override
    protected void initData(Bundle arguments) {
        update(mSettings.getCurrentVersion());
    }

    /**
     * Returns false and leaves every view as it was when initDataModel finds no reward, user or
     * company for the version; otherwise fills all views and returns true.
     */
    private boolean update(long currentVersion) {
        if (!initDataModel(currentVersion)) {
            return false;
        }

        // The image is loaded only when a URL is present; the progress bar and the reward's aspect
        // ratio are handed to the loader.
        if (mReward.getImageUrl() != null && !mReward.getImageUrl().isEmpty())
            AsyncImageLoader.getInstance(getContext()).loadTransformImage(mReward.getImageUrl(), mRewardImage, mProgressBar, null, mReward.getAspectRatio());

        mRewardTitle.setText(mReward.getTitle());

        // When both offer value and currency are present, the template combines them; if either is
        // empty, the raw offer value is shown alone, and it may itself be empty.
        String rewardPrice = (mReward.getOfferValue().isEmpty() || mReward.getCurrency().isEmpty()) ?
                mReward.getOfferValue() :
                getResources().getString(R.string.offer_template, mReward.getOfferValue(), mReward.getCurrency());

        mRewardPrice.setText(rewardPrice);
        // Zero required points hides the whole points block.
        if (mReward.getRequiredPoints() == 0) {
            mWelcomeBonusText.setVisibility(View.GONE);
            mPointsWrapper.setVisibility(View.GONE);
        } else {
            mWelcomeBonusText.setVisibility(View.GONE);
            mPointsWrapper.setVisibility(View.VISIBLE);
            mPointsCount.setText(mReward.getRequiredPoints().toString());
            // French plural rules treat 0 and 1 as "one", so the plural text is left out for French.
            if (!Locale.getDefault().getLanguage().equals("fr")) {
                int pointsQuantity = mReward.getRequiredPoints();
                String pointsText = getContext().getResources().getQuantityString(R.plurals.points_plural,
                        pointsQuantity, pointsQuantity);
                rewardPointsText.setText(pointsText);
            }
        }

        try {
            // The stored date is read as year-month-day and shown as day/month/year; a value that
            // does not match is logged and the field turns INVISIBLE, so it still keeps its space
            // in the layout.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mReward.getValidUntil());
            mValidUntil.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date));
            mValidUntil.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            Log.e(RewardDetailFragment.class.getSimpleName(), e.getMessage(), e);
            mValidUntil.setVisibility(View.INVISIBLE);
        }
        mValidWith.setText(mReward.getValidFor());
        // Both info buttons open ReadFragment for this reward, so they are hidden when the reward
        // has no notes.
        if (mReward.getNotes() == null || mReward.getNotes().isEmpty()) {
            mInfoBtn.setVisibility(View.GONE);
            mInfoBtnActivated.setVisibility(View.GONE);
        }

        mDiscountLabel.setText(mReward.getDiscountLabel());

        String locationFormatted;
        // With a single company location there is nothing to choose, so the row is hidden; its
        // click listener is still attached further down.
        if (mCompanyListSize == 1) {
            mRewardLocation.setVisibility(View.GONE);
        } else {
            List<LocationMap> locationList = mReward.getLocations();
            // Example with a company of 5 locations: a reward at 1 location shows that name; at 3
            // it shows the first name plus " + 2"; a null or empty list, or one with 5 or more
            // entries, shows the location_all string.
            if (locationList != null && locationList.size() == 1) {
                locationFormatted = locationList.get(0).getName();
            } else {
                if (locationList != null && locationList.size() > 0 && locationList.size() < mCompanyListSize) {
                    locationFormatted = locationList.get(0).getName() + " + " + (locationList.size() - 1);
                } else {
                    locationFormatted = getContext().getResources().getString(R.string.location_all);
                }
            }

            mRewardLocationText.setText(locationFormatted);
            mRewardLocation.setVisibility(View.VISIBLE);
        }

        mRewardLocation.setOnClickListener(locationClickListener);
        // Button style and QR code are rebuilt on each update, so a refresh picks up changed
        // points.
        initRewardBtn();
        qrInit();

        setTitle(getResources().getString(R.string.rewards));
        return true;
    }

    private boolean initDataModel(long currentVersion) {
        // The reward id comes from the "ID_TAG" argument, -1 when absent; the reward service is
        // asked for that id at the given version and only the first match is used.
        int id = getArguments().getInt("ID_TAG", -1);
        List<Reward> rewards = DaoServiceFactory.getInstance().getService(RewardDBService.class).readAll(currentVersion, id);
        if (rewards.isEmpty())
            return false;
        mReward = rewards.get(0);

        // Only the first user and the first company are used; an empty list for either aborts the
        // load, though mReward has already been replaced by then.
        List<User> users = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(currentVersion);
        if (users.isEmpty())
            return false;
        mUser = users.get(0);

        List<Company> companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class).readAll(currentVersion);
        if (companies.isEmpty()) {
            return false;
        }
        // This counts the first company's locations, not the number of companies.
        mCompanyListSize = companies.get(0).getLocations().size();

        return true;
    }

    /**
     * Only styles the button: a gray stroke when the user has fewer points than required, the
     * points color when there are enough; it stays clickable either way, and checkPoints decides
     * on tap.
     */
    private void initRewardBtn() {
        try {
            int userPoints = mUser.getPoints();
            int rewardPoints = mReward.getRequiredPoints();

            mGetRewardBtn.setText(getContext().getString(R.string.get_reward));

            if (userPoints < rewardPoints) {
                mGetRewardBtn.setBackgroundResource(R.drawable.button_background_stroke);
                mGetRewardBtn.setTextColor(getResources().getColor(R.color.button_gray));
            } else {
                mGetRewardBtn.setBackgroundResource(R.drawable.button_point_stroke_enabled);
                mGetRewardBtn.setTextColor(getResources().getColor(R.color.pointsColor));
            }

        } catch (NumberFormatException e) {
            mGetRewardBtn.setBackgroundResource(R.drawable.button_background_stroke);
            mGetRewardBtn.setTextColor(getResources().getColor(R.color.button_gray));
        }
    }


    /**
     * Opens the location list for this reward through MainActivity, which must be the fragment's
     * context.
     */
    private final View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SystemClock.elapsedRealtime() - mLastLocationClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration))
                return;
            mLastLocationClickTime = SystemClock.elapsedRealtime();

            ArrayList<Integer> idList = new ArrayList<>();
            // A null list stands for all locations, like an empty one.
            List<LocationMap> locations = mReward.getLocations() != null ? mReward.getLocations() : new ArrayList<LocationMap>();
            // When the reward covers every company location, the first one is skipped
            boolean addLocation = locations.size() != mCompanyListSize;

            // Example with 3 company locations: a reward listing ids 7, 8 and 9 passes [8, 9], one
            // listing 7 and 8 passes [7, 8], and a null list passes an empty list.
            for (LocationMap location : locations) {
                if (addLocation) {
                    idList.add(location.getId().intValue());
                }

                addLocation = true;
            }

            ((MainActivity) getContext()).openLocationList(idList);
        }
    };

    private void qrInit() {
        // The QR text is the user's id and the reward's id joined by '#', encoded with 500 as its
        // dimension and drawn in the silver color.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(mUser.getMId() + "#" + mReward.getMId(), null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap(getResources().getColor(R.color.silver));
            mQrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, the error is only logged and the QR view keeps whatever image it
            // had.
            Log.e(RewardDetailFragment.class.getSimpleName(), e.getMessage(), e);
        }
    }


    @Override
    protected void mapViews(View view) {
        mRewardTitle = (TextView) view.findViewById(R.id.rewardTitle);
        mRewardPrice = (TextView) view.findViewById(R.id.rewardPrice);
        // The price is always drawn struck through; the flag is added to the existing paint flags.
        mRewardPrice.setPaintFlags(mRewardPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mRewardImage = (ImageView) view.findViewById(R.id.rewardImage);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mGetRewardBtn = (TextView) view.findViewById(R.id.getRewardBtn);
        mInfoBtn = view.findViewById(R.id.infoBtn);
        mInfoBtnActivated = view.findViewById(R.id.infoBtnActivated);
        mPointsCount = (TextView) view.findViewById(R.id.pointsCount);
        rewardPointsText = (TextView) view.findViewById(R.id.rewardPointsText);
        mQrCode = (ImageView) view.findViewById(R.id.qrCode);
        mRewardPreviewLayout = view.findViewById(R.id.rewardPreview);
        mRewardActivatedLayout = view.findViewById(R.id.rewardActivated);
        mRewardActivatedBottom = view.findViewById(R.id.rewardActivatedBottom);
        mRewardPreviewBottom = view.findViewById(R.id.rewardPreviewBottom);
        mValidUntil = (TextView) view.findViewById(R.id.validUntil);
        mValidWith = (TextView) view.findViewById(R.id.validWith);
        mDiscountLabel = (TextView) view.findViewById(R.id.discountLabel);
        mWelcomeBonusText = (TextView) view.findViewById(R.id.welcomeBonusText);
        mPointsWrapper = view.findViewById(R.id.pointsWrapper);
        mRewardLocation = view.findViewById(R.id.locationView);
        mRewardLocationText = (TextView) view.findViewById(R.id.rewardLocationText);
    }

    @Override
    public boolean refresh(long currentVersion) {
        // Same path as initData, but the result tells the caller whether data for the version was
        // found.
        return update(currentVersion);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        // hashCode gives each instance a distinct name, while getPopBakStackTag is the same for
        // all instances.
        return RewardDetailFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return RewardDetailFragment.class.getName();
    }

    @Override
    protected void initActions() {
        mInfoBtn.setOnClickListener(this);
        mInfoBtnActivated.setOnClickListener(this);
        mGetRewardBtn.setOnClickListener(this);
    }

    /**
     * With too few points, a dialog is shown and the layouts stay as they are; with enough, the
     * preview layout and bottom are hidden and the activated ones shown. No points are deducted
     * here.
     */
    private void checkPoints() {
        try {
            int userPoints = mUser.getPoints();
            int rewardPoints = mReward.getRequiredPoints();

            if (userPoints < rewardPoints) {
                DialogUtil.showDialogMessage(getString(R.string.app_name), this.getResources().getString(R.string.not_enought_points), this.getChildFragmentManager(), null);
            } else {
                mRewardPreviewLayout.setVisibility(View.GONE);
                mRewardPreviewBottom.setVisibility(View.GONE);
                mRewardActivatedLayout.setVisibility(View.VISIBLE);
                mRewardActivatedBottom.setVisibility(View.VISIBLE);
            }
        } catch (NumberFormatException e) {
            Log.e(RewardDetailFragment.class.getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within double_click_prevent_duration milliseconds of the last accepted one are
        // dropped; only accepted clicks move the timestamp.
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration))
            return;
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.infoBtn:
            case R.id.infoBtnActivated:
                Bundle bundle = new Bundle();
                // ReadFragment gets the reward id under the same "ID_TAG" key this fragment reads
                // its own id from.
                bundle.putInt("ID_TAG", mReward.getMId());
                ((MainActivity) getActivity()).openFragment(ReadFragment.class, true, bundle);
                break;
            case R.id.getRewardBtn:
                checkPoints();
                break;
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_rewards_detail;
    }
}
