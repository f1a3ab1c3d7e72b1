/*
 * Shows the user's card, made up of the company logo and name, the user's point count, and a QR
 * code built from the user's id. update reads the companies and users stored for a data version
 * through DaoServiceFactory, uses the first of each, and fills the views. It returns false without
 * touching the views when either list is null or empty. initData runs it for
 * mSettings.getCurrentVersion() and refresh for a given version. Pulling to refresh asks
 * MainActivity to start an update.
 */
package ch.clientcard.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.AsyncImageLoader;
import ch.clientcard.android.utils.QRCodeEncoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.List;
import java.util.Locale;

public class CardFragment extends BaseFragment {

    private ImageView mLogo;
    private TextView mCompanyName, mPointsCount;
    private ImageView mQRCode;
    /**
     * Kept as a field because the UI-thread Runnable reads it; replaced with the first company
     * each time update finds one.
     */
    private Company mCompany;
    private TextView rewardPointsText;

    @Override
    protected void initData(Bundle bundle) {
        update(mSettings.getCurrentVersion());
        setTitle(getResources().getString(R.string.my_card));
    }

    private boolean update(long currentVersion) {

        List<Company> companies = DaoServiceFactory.getInstance().
                getService(CompanyDBService.class).readAll(currentVersion);
        // Returning here leaves the previous card contents on screen; mCompany is only updated
        // once a company exists.
        if (companies == null || companies.isEmpty()) {
            return false;
        }
        mCompany = companies.get(0);

        List<User> users = DaoServiceFactory.getInstance().
                getService(UserDBService.class).readAll(currentVersion);
        if (users == null || users.isEmpty()) {
            return false;
        }
        final User user = users.get(0);
        // runOnUiThread runs the block immediately when already on the main thread and posts it
        // otherwise; the text and QR views below are set directly on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The default logo is used both when the company has no logo address and when
                // loading it fails.
                if (mCompany.getLogo() != null && !mCompany.getLogo().isEmpty()) {
                    AsyncImageLoader.getInstance(getActivity())
                            .loadImage(mCompany.getLogo(), mLogo, null,
                                    new AsyncImageLoader.Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onFailure() {
                                            mLogo.setImageResource(R.drawable.logo);
                                        }
                                    }, 1f);
                } else {
                    mLogo.setImageResource(R.drawable.logo);
                }
            }
        });

        mCompanyName.setText(mCompany.getName());
        // user.getPoints() must not be null, since it is dereferenced here and unboxed below.
        mPointsCount.setText(user.getPoints().toString());
        // For any default language except French, the label is replaced by the plural resource for
        // the count, with the count as format argument; in English, 1 selects the "one" quantity
        // and 5 the "other". In French the layout's text stays.
        if (!Locale.getDefault().getLanguage().equals("fr")) {
            int points = user.getPoints();
            String pluralText = getContext().getResources().getQuantityString(R.plurals.points_plural, points, points);
            rewardPointsText.setText(pluralText);
        }

        // The QR code encodes user.getMId() as text at the qr_code_size dimension in pixels.
        int smallerDimension = getResources().getDimensionPixelSize(R.dimen.qr_code_size);
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(user.getMId().toString(),
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                smallerDimension);
        // A WriterException is logged and leaves the previous QR image in place; update still
        // returns true.
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap(getResources().getColor(R.color.silver));
            mQRCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.e(CardFragment.class.getSimpleName(), e.getMessage(), e);
        }
        return true;
    }

    @Override
    protected void mapViews(View view) {
        mLogo = view.findViewById(R.id.logo);
        mCompanyName = view.findViewById(R.id.companyName);
        mPointsCount = view.findViewById(R.id.pointsCount);
        rewardPointsText = view.findViewById(R.id.rewardPointsText);
        mQRCode = view.findViewById(R.id.qrCode);
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
    }

    @Override
    public void initToolbar(View view) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_card;
    }

    @Override
    public String getPopBakStackTag() {
        return CardFragment.class.getName();
    }

    /**
     * Appending hashCode gives each instance a distinct name, while getPopBakStackTag returns the
     * class name shared by all instances.
     */
    @Override
    public String getFragmentName() {
        return CardFragment.class.getName() + hashCode();
    }

    /**
     * Returns update's result: false when no company or user is stored for that version.
     */
    @Override
    public boolean refresh(long version) {
        return update(version);
    }

    @Override
    protected void initActions() {
        // Pull-to-refresh only asks the host to start an update, so the host must be MainActivity
        // or the cast fails.
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity) getActivity()).startUpdate();
            }
        });
    }
}
