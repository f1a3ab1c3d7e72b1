/*
 * Builds the company screen's list from a single Company. Position 0 is the header, bound by
 * HeaderHolder from the company and its first location. Every later position is a location row
 * that reuses LocationAdapter's holder and layout, so adapter position p shows location p - 1.
 * Locations are read from the company on every count and bind, never copied. Header taps go to the
 * HeaderListener given at construction, and row taps go to the listener set with
 * addItemClickListener.
 */
package ch.clientcard.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.clientcard.android.R;
import ch.clientcard.android.adapter.holder.interfaces.HeaderListener;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.Location;
import ch.clientcard.android.utils.AsyncImageLoader;

/**
 * The company screen's list: a header with the company (logo, name) and its first location's
 * address, phone, map and opening hours, routed to the HeaderListener; then one row per location,
 * whose tap reports the location's server id.
 */
public class PlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_LOCATION = 1;

    /**
     * Told the server id (Location.getMId()) of the tapped location row.
     */
    public interface ItemClickListener {
        void onItemClick(String locationId);
    }

    private final Company mCompany;
    private final HeaderListener mHeaderListener;
    private ItemClickListener mListener;

    public PlaceAdapter(Company company, HeaderListener headerListener) {
        mCompany = company;
        mHeaderListener = headerListener;
    }

    public void addItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header, even when there are no locations.
        return position == 0 ? TYPE_HEADER : TYPE_LOCATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_place_header, parent, false));
        }
        // Same row as LocationAdapter; its holder class is package-private and shared within this
        // package.
        return new LocationAdapter.LocationHolder(inflater.inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are shifted by one for the header: position 1 binds location 0, and position 3
        // binds location 2. The row's lambda reads mListener at tap time, so a listener added
        // after binding still gets the tap.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind();
        } else {
            ((LocationAdapter.LocationHolder) holder).bind(mCompany.getLocations().get(position - 1),
                    locationId -> mListener.onItemClick(locationId));
        }
    }

    @Override
    public int getItemCount() {
        // One more than the locations, for the header: two locations give three items, and none
        // gives just the header.
        return mCompany.getLocations().size() + 1;
    }

    /**
     * Not static, so bind reads the adapter's company and header listener.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        private final ImageView mLogo;
        private final TextView mName;
        private final TextView mAddress;
        private final TextView mPhone;
        private final View mMapBtn;
        private final View mHoursBtn;

        HeaderHolder(View itemView) {
            super(itemView);
            mLogo = itemView.findViewById(R.id.logo);
            mName = itemView.findViewById(R.id.companyName);
            mAddress = itemView.findViewById(R.id.addressBtn);
            mPhone = itemView.findViewById(R.id.phoneBtn);
            mMapBtn = itemView.findViewById(R.id.mapBtn);
            mHoursBtn = itemView.findViewById(R.id.hoursBtn);
        }

        /**
         * Address, phone and hours are those of the first location; without locations they are
         * hidden.
         */
        void bind() {
            if (mCompany.getLogo() != null && !mCompany.getLogo().isEmpty()) {
                AsyncImageLoader.getInstance(itemView.getContext()).loadImage(mCompany.getLogo(), mLogo, null);
            } else {
                mLogo.setImageResource(R.drawable.logo);
            }
            mName.setText(mCompany.getName());
            // Wired before the location check, so the map button works even without locations.
            mMapBtn.setOnClickListener(v -> mHeaderListener.clickMap());

            boolean hasLocation = !mCompany.getLocations().isEmpty();
            // Visibility is set both ways on each bind, so a header bound again after its company
            // gained or lost locations shows the right views.
            mAddress.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
            mPhone.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
            mHoursBtn.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
            if (!hasLocation) {
                return;
            }
            // The lambdas below capture this first location, so dial and hours use the location
            // present at bind time.
            Location location = mCompany.getLocations().get(0);
            mAddress.setText(location.getAddress() + ", " + location.getZip() + " " + location.getCity());
            mPhone.setText(location.getPhone());
            mAddress.setOnClickListener(v -> mHeaderListener.openAddress());
            mPhone.setOnClickListener(v -> mHeaderListener.clickPhone(location.getPhone()));
            mHoursBtn.setOnClickListener(v -> mHeaderListener.openHours(location.getMId()));
        }
    }
}
