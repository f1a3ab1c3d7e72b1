package ch.clientcard.android.fragment;

/**
 * Map screen for the company's address: opened with MAP_MODE SINGLE and the address's
 * LATITUDE/LONGITUDE, it shows that one point; it keeps its own back-stack tag (its class name).
 */
public class SingleMapFragment extends MapFragment {
}
