/*
 * Lists the locations of the first stored company, narrowed to the ids in the LOCATION_TAG
 * argument when that list is non-empty. initData sets a vertical layout and calls update for the
 * current version, and refresh calls update again for another version. Tapping a row passes a
 * double-tap guard and opens LocationInfoFragment with that location's id.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.adapter.LocationAdapter;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.Location;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class LocationListFragment extends BaseFragment implements LocationAdapter.ItemClickListener{

    private RecyclerView recyclerView;

    private Company mCompany;

    private List<Location> mLocations;

    /**
     * Ids read from the arguments; update replaces this list and may set it to null when no
     * argument was given.
     */
    private ArrayList<Integer> mLocationIds = new ArrayList<Integer>();

    @Override
    protected void initData(Bundle savedInstance) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        update(this.mSettings.getCurrentVersion());
    }

    private boolean update(long version) {
        setTitle(getResources().getString(R.string.available_at));

        List<Company> companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class).readAll(version);
        // Without a company, update returns false and leaves the previous adapter in place.
        if (companies.isEmpty()) return false;

        mCompany = companies.get(0);
        mLocationIds = getArguments().getIntegerArrayList("LOCATION_TAG");
        mLocations = new ArrayList<>();
        // A missing or empty id list means no filter, so every location is shown.
        if (mLocationIds == null || mLocationIds.isEmpty()) {
            mLocations.addAll(mCompany.getLocations());
        } else {
            for (Location location : mCompany.getLocations()) {
                // Each location id is parsed as an integer to compare with the argument list, so
                // ids must be numeric strings or parseInt throws NumberFormatException. Ids [2, 5]
                // keep the locations with ids "2" and "5", in company order.
                if (mLocationIds.contains(Integer.parseInt(location.getMId()))) {
                    mLocations.add(location);
                }
            }
        }
        LocationAdapter adapter = new LocationAdapter(mLocations);

        recyclerView.setAdapter(adapter);
        adapter.addItemClickListener(this);
        updToolbar();
        return true;
    }

    private void updToolbar() {
        // The back navigation is set on every successful update, so mToolbar must be set before
        // update runs.
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(view -> {
            // Shares mLastClickTime with clickTime, so a back tap and a row tap inside one guard
            // window block each other.
            if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) return;
            mLastClickTime = SystemClock.elapsedRealtime();
            getActivity().onBackPressed();
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_location_list;
    }

    @Override
    protected void mapViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
    }

    @Override
    protected void initActions() {
    }

    @Override
    public boolean refresh(long version) {
        return update(version);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    public static String getGlobalTag() {
        return LocationListFragment.class.getName();
    }


    @Override
    public void onItemClick(String locationId) {
        // Row taps inside the guard window are ignored, so a quick double tap opens only one
        // detail screen.
        if (clickTime()) return;
        Bundle bundle = new Bundle();
        bundle.putString("LOCATION_TAG", locationId);
        ((MainActivity) getActivity()).openFragment(LocationInfoFragment.class, true, bundle);
    }

    private long mLastClickTime = 0L;
    private boolean clickTime() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < getContext().getResources().getInteger(R.integer.double_click_prevent_duration)) return true;
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }
}
