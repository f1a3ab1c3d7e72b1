/*
 * Detail screen for one stored location. initData and refresh both go through update, which looks
 * the location up by the server id argument in a given data version, keeps it in mLocation and
 * fills the views. initActions wires the back arrow, a phone tap that passes mLocation's number to
 * MainActivity.makeCall, and the hours button, which opens OpeningHoursFragment with the server id
 * under ID_TAG.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Location;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.LocationDBService;

import java.util.List;

/**
 * One location, chosen by its server id in the "LOCATION_TAG" argument: name, address and phone
 * (tapping it dials), and a link to its opening hours.
 */
public class LocationInfoFragment extends BaseFragment {

    private TextView mName;
    private TextView mAddress;
    private TextView mPhone;
    private View mHoursBtn;
    /**
     * Set by each successful update; the click listeners read it at click time, so they use the
     * location from the latest refresh.
     */
    private Location mLocation;

    @Override
    protected void initData(Bundle savedInstanceState) {
        update(mSettings.getCurrentVersion());
    }

    /**
     * Returns false, leaving the views unchanged, when the location is not stored for the version.
     */
    private boolean update(long version) {
        List<Location> locations = DaoServiceFactory.getInstance().getService(LocationDBService.class)
                .readByServerId(getArguments().getString("LOCATION_TAG"), version);
        if (locations.isEmpty()) {
            return false;
        }
        // Only the first match is used if more than one row has that server id.
        mLocation = locations.get(0);
        setTitle(mLocation.getName());
        mName.setText(mLocation.getName());
        // The address takes two lines: the street address first, then zip and city joined by a
        // space.
        mAddress.setText(mLocation.getAddress() + "\n" + mLocation.getZip() + " " + mLocation.getCity());
        mPhone.setText(mLocation.getPhone());
        return true;
    }

    @Override
    protected void mapViews(View view) {
        mName = view.findViewById(R.id.locationName);
        mAddress = view.findViewById(R.id.locationAddress);
        mPhone = view.findViewById(R.id.locationPhone);
        mHoursBtn = view.findViewById(R.id.hoursBtn);
    }

    @Override
    protected void initActions() {
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        mPhone.setOnClickListener(v -> ((MainActivity) getActivity()).makeCall(mLocation.getPhone(), this));
        mHoursBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The server id goes in as a String, so the opened screen must read ID_TAG as a
            // String.
            bundle.putString("ID_TAG", mLocation.getMId());
            ((BaseActivity) getActivity()).openFragment(OpeningHoursFragment.class, true, bundle);
        });
    }

    @Override
    public boolean refresh(long version) {
        // Returns false when the location is absent from the new version; the views then still
        // show the old data.
        return update(version);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_location_info;
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    public String getFragmentName() {
        return getGlobalTag() + hashCode();
    }

    public static String getGlobalTag() {
        return LocationInfoFragment.class.getName();
    }
}
