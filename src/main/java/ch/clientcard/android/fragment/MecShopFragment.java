/*
 * Shows a shop web page in a WebView, posting the stored user's email, token and locale so the
 * page opens for that user. update() must run initBooking before loadData, because loadData loads
 * whatever mUrl holds. loadData also reads the phone-verified flag, and update() then uses it to
 * decide on the verify dialog. When a page finishes loading, its cookies are kept and the scan
 * button appears if the build allows scanning. The button starts the scanner with the shop host
 * and those cookies, and an OK result posts the user data to the shop's cart page.
 * Swipe-to-refresh works only while the WebView is scrolled to its top, and the status bar
 * switches between a white theme for the web page and the primary color for the scanner.
 */
package ch.clientcard.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.clientcard.android.R;
import ch.clientcard.android.ScannerActivity;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.dialog.VerifyPhoneDialog;
import ch.clientcard.android.dialog.VerifyPhoneDialogListener;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class MecShopFragment extends BookingFragment implements VerifyPhoneDialogListener {

    /**
     * Request code of the verify-phone dialog; scanner results come back under
     * ScannerActivity.SCANNER_ACTIVITY.
     */
    private final static int VERIFY_DIALOG = 117;

    ProgressBar vProgressBar;

    TextView vTvInfoMessage;

    /**
     * Cookie string for the last page that finished loading; it stays null until a page has
     * finished and is passed to the scanner as is.
     */
    private String cookies;
    /**
     * Null until loadData finds a stored user, and kept from earlier loads when none is found;
     * onActivityResult checks it before building the post body.
     */
    private User mUser;
    /**
     * Set by onReceivedError and cleared at the start of each load, so that the onPageFinished
     * that follows a failed load leaves the error message visible.
     */
    private boolean onErrorLoading = false;
    /**
     * Read from a boolean resource in mapViews; it decides whether onPageFinished shows the scan
     * button.
     */
    private boolean isScanAllowed = false;

    /**
     * Filled only by loadData from the stored user; it stays false when no user is stored, so the
     * verify dialog is then shown.
     */
    private boolean isPhoneVerified = false;
    private Button vScanButton;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_mec;
    }

    @Override
    protected void mapViews(View mRoot) {
        super.mapViews(mRoot);
        vProgressBar = mRoot.findViewById(R.id.vProgressBar);
        vTvInfoMessage = mRoot.findViewById(R.id.vTvInfoMessage);
        vScanButton = mRoot.findViewById(R.id.scanButton);
        // The button stays hidden until the first page finishes loading, even when scanning is
        // allowed.
        isScanAllowed = getResources().getBoolean(R.bool.allowScan);
        vScanButton.setVisibility(View.GONE);

        mRefresh = mRoot.findViewById(R.id.refresh);

        // Reporting that the child can scroll up whenever the WebView is not at its top stops the
        // pull gesture from refreshing mid-page.
        mRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                return mWebView.getScrollY() != 0;
            }
        });

        // Also toggles the refresh layout directly on each scroll, so a swipe cannot start while
        // the page is scrolled down.
        mWebView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (mWebView.getScrollY() == 0) {
                mRefresh.setEnabled(true);
            } else {
                mRefresh.setEnabled(false);
            }
        });

        // Logs the WebView's vertical position values on each scroll of the refresh layout and
        // applies the same top-only rule as the listener above.
        mRefresh.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                Log.i("TAG", "mWebView.getY() " + mWebView.getY() + "");
                Log.i("TAG", "mWebView.getScrollY() " + mWebView.getScrollY() + "");

                Log.i("TAG", "mWebView.getPivotY() " + mWebView.getPivotY() + "");
                Log.i("TAG", "mWebView.getRotationY() " + mWebView.getRotationY() + "");
                Log.i("TAG", "mWebView.getScaleY() " + mWebView.getScaleY() + "");
                Log.i("TAG", "mWebView.getTranslationY() " + mWebView.getTranslationY() + "");

                Log.i("TAG", "mRefresh.setEnabled(true);" + "");

                if (mWebView.getScrollY() == 0) {
                    Log.i("TAG", "mRefresh.setEnabled(true);" + "");
                    mRefresh.setEnabled(true);
                } else {
                    mRefresh.setEnabled(false);
                    Log.i("TAG", "mRefresh.setEnabled(false);" + "");
                }
            }

        });

    }

    @Override
    protected void update() {
        initBooking();
        loadData();
        // loadData has read the phone state; the dialog tells an unverified user how to verify, once.
        if (!isPhoneVerified && getFragmentManager().findFragmentByTag(VerifyPhoneDialog.class.getSimpleName()) == null) {
            VerifyPhoneDialog dialog = new VerifyPhoneDialog();
            Bundle args = new Bundle();
            args.putBoolean(VerifyPhoneDialog.FROM_ACTIVITY_TAG, false);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, VERIFY_DIALOG);
            dialog.show(getFragmentManager(), VerifyPhoneDialog.class.getSimpleName());
        }
    }

    @Override
    protected void initActions() {
        super.initActions();
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });

        vScanButton.setOnClickListener(view -> {
            openScanner();
        });

    }

    private void refreshPage() {
        loadData();
    }

    @Override
    protected void loadData() {
        // Cleared before the new load so an error from the previous load does not keep the info
        // message shown.
        onErrorLoading = false;
        mRefresh.setRefreshing(true);
        // Starting at 1 rather than 0 makes the bar visibly non-empty before the first progress
        // callback arrives.
        vProgressBar.setProgress(1);
        vProgressBar.setVisibility(View.VISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is shown again for any progress below 100; only onPageFinished or
                // onReceivedError hide it.
                if (progress < 100) {
                    vProgressBar.setVisibility(View.VISIBLE);
                }
                vProgressBar.setProgress(progress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Cookies are read for the finished URL so the scanner can reuse the web session.
                cookies = CookieManager.getInstance().getCookie(url);
                vScanButton.setVisibility(isScanAllowed ? View.VISIBLE : View.GONE);
                stopSwipe();
                vProgressBar.setVisibility(View.GONE);
                if (!onErrorLoading) {
                    vTvInfoMessage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                stopSwipe();
                vProgressBar.setVisibility(View.GONE);
                onErrorLoading = true;
                vTvInfoMessage.setVisibility(View.VISIBLE);
            }
        });

        // Only the first stored user for the current data version is used; with none stored the
        // page is fetched with a plain GET and mUser and isPhoneVerified keep their earlier
        // values.
        List<User> list = DaoServiceFactory.getInstance().getService(UserDBService.class)
                .readAll(Settings.getInstance().getCurrentVersion());
        if (list.isEmpty()) {
            mWebView.loadUrl(mUrl);
            return;
        }
        mUser = list.get(0);
        isPhoneVerified = mUser.getPhoneVerified();

        String postData = "";
        try {
            postData = "email=" + URLEncoder.encode(mUser.getEmail(), "UTF-8")
                    + "&token=" + URLEncoder.encode(Settings.getInstance().getUserToken(), "UTF-8")
                    + "&locale=" + URLEncoder.encode(getResources().getString(R.string.locale), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The URL-encoded body holds only ASCII characters, so the default charset used by
        // getBytes() does not change the bytes.
        mWebView.postUrl(mUrl, postData.getBytes());
    }

    /**
     * Takes the shop URL from the first stored company; if there are none, mUrl keeps whatever it
     * held before.
     */
    private void initBooking() {
        List<Company> list = DaoServiceFactory.getInstance().getService(CompanyDBService.class).readAll(mSettings.getCurrentVersion());
        if (list == null || list.isEmpty()) {
            return;
        }
        mUrl = list.get(0).getMecMobileUrl();
    }

    @Override
    public void initToolbar(View mRoot) {
        // The layout may have no toolbar; when it has one, the toolbar is hidden so the web page
        // fills the screen.
        mToolbar = mRoot.findViewById(R.id.toolbar);
        if (mToolbar == null) {
            return;
        }
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, including a scanner closed without a result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Returning from the scanner
        if (requestCode == ScannerActivity.SCANNER_ACTIVITY) {
            // openScanner switched to the default bar, so the white web-page bar is restored on
            // return.
            setWebViewStatusBar();

            // Without a stored user (loadData made a plain GET) the cart is posted with an empty body.
            String postData = "";
            try {
                if (mUser != null) {
                    postData = "email=" + URLEncoder.encode(mUser.getEmail(), "UTF-8")
                            + "&token=" + URLEncoder.encode(Settings.getInstance().getUserToken(), "UTF-8")
                            + "&locale=" + URLEncoder.encode(getResources().getString(R.string.locale), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                URL url = new URL(mUrl);
                // Posts to the cart page on the same host as mUrl, so the cart is shown after
                // scanning.
                String shopUrl = "https://" + url.getHost() + "/index.php?controller=cart&action=show";
                mWebView.postUrl(shopUrl, postData.getBytes());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes only the host of mUrl and the saved cookies, which are null if no page has finished
     * loading yet.
     */
    private void openScanner() {
        try {
            setDefaultStatusBar();
            URL url = new URL(mUrl);
            String host = url.getHost();
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            intent.putExtra("HOST_TAG", host);
            intent.putExtra("COOKIES_TAG", cookies);
            // Started from the activity with SCANNER_ACTIVITY, which onActivityResult checks for.
            getActivity().startActivityForResult(intent, ScannerActivity.SCANNER_ACTIVITY);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHowItWorksDialogResult(int requestCode, int resultCode, Intent data) {
        // Resets the status bar before opening a different screen, then builds the how-it-works
        // URL from the base URL plus a resource path, localized with the company id and locale.
        setDefaultStatusBar();
        Bundle args = new Bundle();
        args.putString("TITLE_KEY", getResources().getString(R.string.how_it_works));
        args.putString("URL_KEY", Constants.getLocalizedUrl(Constants.getBaseUrl() +
                        getResources().getString(R.string.HowItWorksURL_VALUE)
                , getString(R.string.CompanyIdValue)
                , getResources().getString(R.string.locale)));
        ((BaseActivity) getActivity()).openFragment(WebViewFragment.class, true, args);
    }

    /**
     * Status-bar color and icon flags are changed only on API 23 and higher; older devices keep
     * their bar as is.
     */
    private void setWebViewStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Setting the visibility to the light-status-bar flag alone also clears any other
            // system UI flags that were set.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void setDefaultStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clears only the light-status-bar bit and keeps the other flags, so the icons turn
            // light on the primary color.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.primary));
        }
    }
}
