package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;

import java.util.List;

/**
 * Booking screen: loads the company's mecMobileUrl in a web view. Base of MecShopFragment, which
 * replaces update() and loadData().
 */
public class BookingFragment extends BaseFragment {

    protected WebView mWebView;
    protected String mUrl;

    @Override
    protected void initData(Bundle savedInstanceState) {
        update();
    }

    /**
     * Takes the address from the first stored company and loads it; with no company nothing is
     * loaded.
     */
    protected void update() {
        setTitle(getResources().getString(R.string.label_booking));
        // Only the first company is used, in the order readAll returns.
        List<Company> companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class)
                .readAll(mSettings.getCurrentVersion());
        // With no company, mUrl stays as it was (null on first load) and the web view stays blank.
        if (companies.isEmpty()) {
            return;
        }
        mUrl = companies.get(0).getMecMobileUrl();
        loadData();
    }

    /**
     * Loads mUrl; links open inside the web view.
     */
    protected void loadData() {
        // JavaScript is turned on before loadUrl, so the page's scripts run from the first load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void initToolbar(View view) {
        // Finds this layout's toolbar itself and gives it a back arrow.
        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    protected void mapViews(View view) {
        mWebView = view.findViewById(R.id.wvMain);
    }

    @Override
    protected void initActions() {
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_booking;
    }

    @Override
    public String getPopBakStackTag() {
        // Tag is the runtime class name, so MecShopFragment gets its own tag, not this one.
        return getFragmentName();
    }

    @Override
    public String getFragmentName() {
        return getClass().getName();
    }
}
