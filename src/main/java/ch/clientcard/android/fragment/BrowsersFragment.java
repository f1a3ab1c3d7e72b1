package ch.clientcard.android.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;

public class BrowsersFragment extends BaseFragment {

    public static final String TAG_URL = "url";
    private WebView wvMain;
    private ProgressBar vProgressBar;
    private String mUrl;

    /**
     * UNDEFINED until a prefix is added, HTTP after openHttpLink, HTTPS after openHttpsLink; only
     * HTTP leads to a retry, so at most one retry happens.
     */
    private Mode mMode = Mode.UNDEFINED;

    @Override
    protected void initData(Bundle bundle) {
        setTitle(getActivity().getResources().getString(R.string.open_link));
        // Without arguments only the title is set; the WebView stays unconfigured and loads
        // nothing.
        if (getArguments() == null)
            return;

        vProgressBar.setProgress(1);
        vProgressBar.setVisibility(View.VISIBLE);

        wvMain.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown again for any progress below 100 and hidden by onPageFinished
                // or onReceivedError.
                if (newProgress < 100) {
                    vProgressBar.setVisibility(View.VISIBLE);
                }

                vProgressBar.setProgress(newProgress);
            }
        });
        wvMain.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                vProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                vProgressBar.setVisibility(View.GONE);
                processWebError(errorCode, description);
                Log.e(BrowsersFragment.class.getName(), "onReceivedError errorCode = " + errorCode + " description = " + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        wvMain.getSettings().setLoadWithOverviewMode(true);
        wvMain.getSettings().setJavaScriptEnabled(true);
        wvMain.getSettings().setUseWideViewPort(true);
        wvMain.getSettings().setBuiltInZoomControls(true);
        wvMain.getSettings().setDisplayZoomControls(false);

        mUrl = getArguments().getString(TAG_URL);

        final WebSettings webSettings = wvMain.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The database path is set only below API 19 (KitKat), pointing at the app's own databases
        // directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final String databasePath = "/data/data/" + wvMain.getContext().getPackageName() + "/databases/";
            webSettings.setDatabasePath(databasePath);
        }

        processUrl(mUrl);
    }

    /**
     * mUrl still holds the unprefixed address here, because openHttpLink adds the prefix only when
     * loading; in HTTPS or UNDEFINED mode the error is only logged.
     */
    protected void processWebError(int errorCode, String description) {
        Log.e(BrowsersFragment.class.getName(), description);
        switch (mMode) {
            case HTTP:
                openHttpsLink(mUrl);
                break;
        }
    }

    private void processUrl(String url) {
        // No address means nothing to show, so the activity's back handling runs instead.
        if (url == null) {
            getActivity().onBackPressed();
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            openLink(mUrl);
        } else {
            openHttpLink(mUrl);
        }
    }

    private void openLink(String url) {
        wvMain.loadUrl(url);
    }

    private void openHttpLink(String url) {
        mMode = Mode.HTTP;
        openLink("http://" + url);
    }

    private void openHttpsLink(String url) {
        mMode = Mode.HTTPS;
        openLink("https://" + url);
    }

    @Override
    protected void mapViews(View view) {
        vProgressBar = view.findViewById(R.id.vProgressBar);
        wvMain = view.findViewById(R.id.wvMain);
    }

    @Override
    public void onClose() {
        // Stops any load in progress before the base class closes the fragment.
        wvMain.stopLoading();
        wvMain.loadUrl("");
        wvMain.reload();
        super.onClose();
    }

    @Override
    public String getPopBakStackTag() {
        // The back-stack tag is the simple class name, the same as the fragment name.
        return getFragmentName();
    }

    @Override
    public String getFragmentName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_browser;
    }

    @Override
    protected void initActions() {

    }

    private enum Mode {
        HTTP, HTTPS, UNDEFINED
    }
}
