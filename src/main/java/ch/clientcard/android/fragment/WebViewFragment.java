package ch.clientcard.android.fragment;

import android.os.Bundle;

import ch.clientcard.android.utils.Constants;

/**
 * Web page screen opened with TITLE_KEY (title) and URL_KEY (address); BrowsersFragment's web
 * view shows the page.
 */
public class WebViewFragment extends BrowsersFragment {

    @Override
    protected void initData(Bundle bundle) {
        // BrowsersFragment reads the address under TAG_URL.
        getArguments().putString(TAG_URL, getArguments().getString(Constants.URL_KEY));
        // Must follow the putString above, since super reads TAG_URL. The title is set after super
        // returns, so it is the last title set here.
        super.initData(bundle);
        setTitle(getArguments().getString(Constants.TITLE_KEY));
    }
}
