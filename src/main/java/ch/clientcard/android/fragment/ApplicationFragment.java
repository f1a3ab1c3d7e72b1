/*
 * About screen filled through BaseFragment's hooks. mapViews finds the two text views, and
 * initData sets the title, the app name and the version name read from the PackageManager for this
 * app's own package. initActions adds the back arrow.
 */
package ch.clientcard.android.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;

/**
 * About screen: the app's name and its version name from the package manager.
 */
public class ApplicationFragment extends BaseFragment {

    private TextView mAppName;
    private TextView mAppVersion;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.label_application));
        mAppName.setText(R.string.app_name);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            mAppVersion.setText(getResources().getString(R.string.version_template, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ApplicationFragment.class.getName(), e.getMessage(), e);
        }
    }

    @Override
    protected void mapViews(View view) {
        mAppName = view.findViewById(R.id.appName);
        mAppVersion = view.findViewById(R.id.appVersion);
    }

    @Override
    protected void initActions() {
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_application;
    }

    @Override
    public String getPopBakStackTag() {
        // Every instance shares this class-name tag, while getFragmentName adds hashCode so each
        // instance has a distinct name.
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return getGlobalTag() + hashCode();
    }

    public static String getGlobalTag() {
        return ApplicationFragment.class.getName();
    }
}
