package ch.clientcard.android.adapter.news;

import ch.clientcard.android.base.adapter.BaseDivisibleModel;

/**
 * The welcome card of the feed: greets the user by first name, signed with name (the company
 * team).
 */
public class WelcomeNewsModel extends BaseDivisibleModel {

    private final String mFirstName;
    private final String mName;
    private final WelcomeNewsListener mListener;

    /**
     * Both names are kept as given, null included. The listener must not be null, because
     * onClick() calls it unchecked.
     */
    public WelcomeNewsModel(String firstName, String name, WelcomeNewsListener listener) {
        mFirstName = firstName;
        mName = name;
        mListener = listener;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getName() {
        return mName;
    }

    public void onClick() {
        mListener.onItemClick(this);
    }
}
