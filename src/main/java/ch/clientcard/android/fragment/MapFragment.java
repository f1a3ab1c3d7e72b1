/*
 * Builds a text list of the first stored company's locations and shows it in one text view. update
 * takes the version from the VERSION argument rather than from settings, then appends one block
 * per location, with a blank line between blocks. In SINGLE mode it keeps only locations whose
 * coordinates equal LATITUDE and LONGITUDE. Tags come from getClass(), so a subclass such as
 * SingleMapFragment gets its own.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.Location;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.utils.Constants;

import java.util.List;

/**
 * The company's locations as map points, in their plainest form: name, address and coordinates
 * of each. "MAP_MODE" ALL shows every location of the "VERSION" data; SINGLE only the one at
 * "LATITUDE"/"LONGITUDE".
 */
public class MapFragment extends BaseFragment {

    public enum MapMode {
        ALL, SINGLE
    }

    private TextView mPoints;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Bundle.getLong gives 0 when VERSION is missing.
        update(getArguments().getLong(Constants.VERSION));
    }

    /**
     * Returns false, leaving the list empty, when no company is stored for the version.
     */
    private boolean update(long version) {
        setTitle(getResources().getString(R.string.map));
        List<Company> companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class)
                .readAll(version);
        if (companies.isEmpty()) {
            return false;
        }
        // With no MAP_MODE argument, mode is null, so the SINGLE test below never holds and every
        // location is listed, as in ALL.
        MapMode mode = (MapMode) getArguments().getSerializable("MAP_MODE");
        float latitude = getArguments().getFloat("LATITUDE");
        float longitude = getArguments().getFloat("LONGITUDE");

        StringBuilder points = new StringBuilder();
        for (Location location : companies.get(0).getLocations()) {
            // This is an exact comparison with no tolerance: a location is kept only when both
            // stored coordinates equal the passed ones. If none match, the text is empty, yet
            // update still returns true.
            if (mode == MapMode.SINGLE
                    && (location.getLat() != latitude || location.getLon() != longitude)) {
                continue;
            }
            // The separator goes before every block except the first, so the text neither starts
            // nor ends with a blank line.
            if (points.length() > 0) {
                points.append("\n\n");
            }
            // e.g. "Shop Bern\nMarktgasse 1, 3011 Bern\n46.948, 7.447"
            points.append(location.getName()).append('\n')
                    .append(location.getAddress()).append(", ")
                    .append(location.getZip()).append(' ').append(location.getCity()).append('\n')
                    .append(location.getLat()).append(", ").append(location.getLon());
        }
        mPoints.setText(points.toString());
        return true;
    }

    @Override
    protected void mapViews(View view) {
        mPoints = view.findViewById(R.id.mapPoints);
    }

    @Override
    protected void initActions() {
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_map;
    }

    @Override
    public String getPopBakStackTag() {
        return getClass().getName();
    }

    @Override
    public String getFragmentName() {
        return getClass().getName() + hashCode();
    }
}
