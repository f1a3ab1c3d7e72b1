/*
 * Two switches mirror the push and banner flags of the shared Settings object. initData sets each
 * switch from its stored flag, and the listeners added in initActions write each change back and
 * save it at once.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;

/**
 * Push and reward-banner switches, kept in Settings; the next profile update sends them.
 */
public class SettingsFragment extends BaseFragment {

    private Switch mPushSwitch;
    private Switch mBannerSwitch;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.label_settings));
        mPushSwitch.setChecked(mSettings.isPushEnabled());
        mBannerSwitch.setChecked(mSettings.isBannerEnabled());
    }

    @Override
    protected void mapViews(View view) {
        mPushSwitch = view.findViewById(R.id.pushSwitch);
        mBannerSwitch = view.findViewById(R.id.bannerSwitch);
    }

    @Override
    protected void initActions() {
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        mPushSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Settings is saved after each toggle, so a change is kept even if the user leaves the
            // screen without doing anything else.
            mSettings.setPushEnabled(checked);
            mSettings.save();
        });
        mBannerSwitch.setOnCheckedChangeListener((button, checked) -> {
            mSettings.setBannerEnabled(checked);
            mSettings.save();
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_settings;
    }

    @Override
    public String getPopBakStackTag() {
        // Every instance shares this class-name tag; getFragmentName adds hashCode for a
        // per-instance name.
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return getGlobalTag() + hashCode();
    }

    public static String getGlobalTag() {
        return SettingsFragment.class.getName();
    }
}
