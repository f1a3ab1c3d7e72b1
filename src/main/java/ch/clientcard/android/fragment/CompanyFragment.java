/*
 * Shows the first company stored for a data version as a list built by PlaceAdapter, and turns its
 * header and row taps into navigation. mapViews finds the share button, the refresh layout and the
 * list. initData then sets the list layout and calls update for the current version, and refresh
 * calls update again for a new version. update stores the company in mCompany, which the share,
 * map, address and phone-event handlers read later. Phone, map and address taps pass through
 * clickTime, which shares mLastClickTime with the toolbar back button, so one accepted tap blocks
 * the others for the guard duration.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.adapter.PlaceAdapter;
import ch.clientcard.android.adapter.holder.interfaces.HeaderListener;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.events.OpenPhoneEvent;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.utils.LinkUtil;
import ch.clientcard.android.view.CustomSwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for the single company stored for the current data version. Its list header routes phone,
 * map, hours and address taps through headerListener.
 */
public class CompanyFragment extends BaseRNFragment implements PlaceAdapter.ItemClickListener {

    private View mShareBtn;

    private Company mCompany;

    private RecyclerView recyclerView;

    private TabLayout tabExtra;

    /**
     * Forwards each header tap to the matching method of this fragment; hours taps skip the
     * double-tap guard because openHoursScreen never calls clickTime.
     */
    private final HeaderListener headerListener = new HeaderListener() {
        @Override
        public void clickPhone(String phone) {
            openPhone(phone);
        }

        @Override
        public void clickMap() {
            openMapScreen();
        }

        @Override
        public void openHours(String id) {
            openHoursScreen(id);
        }

        @Override
        public void openAddress() {
            openAddressScreen();
        }
    };

    @Override
    protected void initData(Bundle savedInstance) {
        // The layout manager is set before update attaches an adapter, so the list can lay out
        // rows as soon as data is present.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        update(this.mSettings.getCurrentVersion());
    }

    @Override
    public void initToolbar(View view) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // When the layout has no toolbar view, mToolbar stays null and no navigation is set.
        if (mToolbar == null) return;
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops a back tap that comes sooner than the double_click_prevent_duration
                // resource after the last accepted tap; with a value of 500 ms, a tap 300 ms later
                // is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration))  return;
                mLastClickTime = SystemClock.elapsedRealtime();
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Reads every company for the version and shows only the first. It returns false and leaves
     * mCompany and the list unchanged when none exist, and returns true after attaching a new
     * adapter.
     */
    private boolean update(long version) {
        setTitle(getResources().getString(R.string.company));
        // The share listener is set before the empty check; onClick shares nothing while no
        // company is stored.
        mShareBtn.setOnClickListener(this);

        List<Company> companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class).readAll(version);
        if (companies.isEmpty()) return false;

        mCompany = companies.get(0);

        // Recycler view initialisation
        PlaceAdapter adapter = new PlaceAdapter(mCompany, headerListener);
        adapter.addItemClickListener(this);
        recyclerView.setAdapter(adapter);
        updToolbar();
        return true;
    }

    private void updToolbar() {
        // Only companies with booking set get the back navigation reset here, which needs a
        // non-null mToolbar; others keep what initToolbar set.
        if (!mCompany.getBooking()) return;
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration))  return;
                mLastClickTime = SystemClock.elapsedRealtime();
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_company;
    }

    @Override
    protected void mapViews(View view) {
        mShareBtn = view.findViewById(R.id.shareBtn);
        mRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
    }

    @Override
    public boolean refresh(long currentVersion) {
        // Passes on update's result, so callers see false when the new version holds no company.
        return update(currentVersion);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        // Appending hashCode makes the name differ per instance, while getPopBakStackTag stays the
        // shared class name.
        return getGlobalTag() + hashCode();
    }

    public static String getGlobalTag() {
        return CompanyFragment.class.getName();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The null check makes the share button do nothing until update has found a company.
        if (v.getId() == R.id.shareBtn && mCompany != null) {
            // The mail gets an empty first argument, the company name as subject argument and a
            // body of the form name, colon, partner URL.
            LinkUtil.sendMail(getActivity(), "", mCompany.getName(),mCompany.getName() + ": " + mCompany.getPartnerUrl());
        }
    }

    @Override
    public void onItemClick(String locationId) {
        Bundle bundle = new Bundle();
        // Row taps open the location screen without the clickTime guard, unlike header taps.
        bundle.putString("LOCATION_TAG", locationId);
        ((MainActivity) getActivity()).openFragment(LocationInfoFragment.class, true, bundle);
    }

    protected void checkMapAll() {
        // Both map paths check the network first and show an error instead of opening a screen
        // when offline.
        if (!isNetworkAvailable()) {
            showError(getResources().getString(R.string.NO_INTERNET_CONNECTION));
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("MAP_MODE", MapFragment.MapMode.ALL);
            bundle.putLong("VERSION", mSettings.getCurrentVersion());
            ((BaseActivity) getActivity()).openFragment(MapFragment.class, true, bundle);
        }
    }

    protected void checkMapSelection() {
        if (!isNetworkAvailable()) {
            showError(getResources().getString(R.string.NO_INTERNET_CONNECTION));
        }
        else {

            Bundle bundle = new Bundle();
            bundle.putSerializable("MAP_MODE", MapFragment.MapMode.SINGLE);
            bundle.putLong("VERSION", mSettings.getCurrentVersion());
            // The coordinates come from the first location, so mCompany must be set and hold at
            // least one location when the address is tapped.
            bundle.putFloat("LATITUDE", mCompany.getLocations().get(0).getLat());
            bundle.putFloat("LONGITUDE", mCompany.getLocations().get(0).getLon());
            ((BaseActivity) getActivity()).openFragment(SingleMapFragment.class, true, bundle);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OpenPhoneEvent event) {
        // Calls the first location's number, so this also needs mCompany with at least one
        // location.
        super.onEvent(event);
        ((MainActivity) getActivity()).makeCall(mCompany.getLocations().get(0).getPhone(), this);
    }

    public void openMapScreen() {
        if (clickTime()) {
            return;
        }
        checkMapAll();
    }


    public void openAddressScreen() {
        if (clickTime()) {
            return;
        }
        checkMapSelection();
    }

    public void openPhone(String phone) {
        if (clickTime()) {
            return;
        }
        ((MainActivity)getActivity()).makeCall(phone, this);
    }

    public void openHoursScreen(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("ID_TAG", id);
        ((MainActivity)getActivity()).openFragment(OpeningHoursFragment.class, true, bundle);
    }


    /**
     * Returns true when the tap falls inside the guard window; otherwise it records the tap time
     * and returns false, so the first tap after the window is accepted and starts a new window.
     */
    public boolean clickTime() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) return true;
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

}
