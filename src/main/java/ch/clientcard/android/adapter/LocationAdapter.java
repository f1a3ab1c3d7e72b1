/*
 * Shows a list of locations as RecyclerView rows inflated from item_location. Each row is bound by
 * LocationHolder.bind, which fills the name and a one-line address and hooks a tap to the listener
 * that was set when the row was bound.
 */
package ch.clientcard.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.clientcard.android.R;
import ch.clientcard.android.dao.db.models.Location;

import java.util.List;

/**
 * Rows of locations (name and address); a tap reports the location's server id.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {

    /**
     * Told the server id (Location.getMId()) of the tapped location.
     */
    public interface ItemClickListener {
        void onItemClick(String locationId);
    }

    /**
     * Held as given, not copied; the adapter sees changes to it only once the caller notifies it.
     */
    private final List<Location> mLocations;
    private ItemClickListener mListener;

    public LocationAdapter(List<Location> locations) {
        mLocations = locations;
    }

    /**
     * Replaces any earlier listener. Rows bound before this call keep the listener they were bound
     * with, so set it before the list is shown.
     */
    public void addItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationHolder holder, int position) {
        holder.bind(mLocations.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mLocations.size();
    }

    /**
     * One location row of item_location; PlaceAdapter uses it for its rows too.
     */
    static class LocationHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final TextView mAddress;

        LocationHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.locationName);
            mAddress = itemView.findViewById(R.id.locationAddress);
        }

        void bind(Location location, ItemClickListener listener) {
            mName.setText(location.getName());
            // For example, address "Street 1", zip "1000" and city "Town" give "Street 1, 1000
            // Town".
            mAddress.setText(location.getAddress() + ", " + location.getZip() + " " + location.getCity());
            // Set again on every bind, so a recycled row reports the id of the location it now
            // shows.
            itemView.setOnClickListener(v -> listener.onItemClick(location.getMId()));
        }
    }
}
