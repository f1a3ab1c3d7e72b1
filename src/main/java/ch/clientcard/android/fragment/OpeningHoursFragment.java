/*
 * Shows one location's opening hours for each weekday and marks today's row as selected.
 * `initData` resolves the location id from saved state and fragment arguments, loads the first
 * matching `Location` for the current version, and fills the seven day rows. Those rows are found
 * in `mapViews`, which has to run before `update` because `fillDays` uses them directly.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.Location;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.LocationDBService;

import java.util.Calendar;

public class OpeningHoursFragment extends BaseFragment{

    /**
     * Defaults to an empty string so that a missing key in both saved state and arguments still
     * gives a non-null id.
     */
    private String mId = "";
    private Location mLocation;
    private View mMonday;
    private View mTuesday;
    private View mWednesday;
    private View mThursday;
    private View mFriday;
    private View mSaturday;
    private View mSunday;

    protected void initData(Bundle savedInstanceState) {
        update(mSettings.getCurrentVersion(), savedInstanceState);
    }

    private boolean update(long version, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mId = savedInstanceState.getString("ID_TAG", "");
        }
        // The arguments take precedence: the saved id is only a fallback when the arguments lack
        // `ID_TAG`. `getArguments()` must be non-null.
        mId = getArguments().getString("ID_TAG", mId);
        // Takes the first result, so the id must match at least one location; an empty result
        // throws `IndexOutOfBoundsException`.
        mLocation = DaoServiceFactory.getInstance().getService(LocationDBService.class).readByServerId(mId, version).get(0);
        fillDays();
        setTitle(getResources().getString(R.string.opening_hours));
        return true;
    }

    private void fillDays() {
        // All rows are cleared first, so that only the row for today stays selected after a
        // refill.
        mMonday.setSelected(false);
        mTuesday.setSelected(false);
        mWednesday.setSelected(false);
        mThursday.setSelected(false);
        mFriday.setSelected(false);
        mSaturday.setSelected(false);
        mSunday.setSelected(false);

        // `DAY_OF_WEEK` runs from `Calendar.SUNDAY` (1) to `Calendar.SATURDAY` (7), and the
        // device's default time zone decides which day is today.
        int days = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (days) {
            case Calendar.SUNDAY: {
                mSunday.setSelected(true);
                break;
            }
            case Calendar.MONDAY: {
                mMonday.setSelected(true);
                break;
            }
            case Calendar.TUESDAY: {
                mTuesday.setSelected(true);
                break;
            }
            case Calendar.WEDNESDAY: {
                mWednesday.setSelected(true);
                break;
            }
            case Calendar.THURSDAY: {
                mThursday.setSelected(true);
                break;
            }
            case Calendar.FRIDAY: {
                mFriday.setSelected(true);
                break;
            }
            case Calendar.SATURDAY: {
                mSaturday.setSelected(true);
                break;
            }
        }

        // The location's day fields are numbered from Monday: day1 is Monday and day7 is Sunday,
        // unlike the Calendar numbering above.
        fillDay(mMonday, R.string.monday, mLocation.getDay1start(), mLocation.getDay1end());
        fillDay(mTuesday, R.string.tuesday, mLocation.getDay2start(), mLocation.getDay2end());
        fillDay(mWednesday, R.string.wednesday, mLocation.getDay3start(), mLocation.getDay3end());
        fillDay(mThursday, R.string.thursday, mLocation.getDay4start(), mLocation.getDay4end());
        fillDay(mFriday, R.string.friday, mLocation.getDay5start(), mLocation.getDay5end());
        fillDay(mSaturday, R.string.saturday, mLocation.getDay6start(), mLocation.getDay6end());
        fillDay(mSunday, R.string.sunday, mLocation.getDay7start(), mLocation.getDay7end());
    }

    /**
     * Visibility is decided by `from`: an empty or null start hides the time, whatever the end is.
     * With "08:00" and "17:00" the text is "08:00\n17:00"; with "08:00" and null it is just
     * "08:00".
     */
    private void fillDay(View view, int dayId, String from, String to) {
        TextView dayName = (TextView) view.findViewById(R.id.dayName);
        TextView workTime = (TextView) view.findViewById(R.id.dayWorktime);
        dayName.setText(getResources().getString(dayId));

        if (from == null || from.isEmpty()) {
            // INVISIBLE keeps the row's space in the layout, so the day names stay aligned.
            workTime.setVisibility(View.INVISIBLE);
        } else {
            workTime.setVisibility(View.VISIBLE);
            workTime.setText(from);
        }

        if (to != null) {
            // Also runs when `from` is null, which would show "null", but the first check has
            // already hidden the view in that case.
            workTime.setText(from + "\n" + to);
        }

        // Hides the view when both values are empty; this case is already hidden by the first
        // check.
        if ((from == null || from.isEmpty())
                && (to == null || to.isEmpty())) {
            workTime.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void mapViews(View rootView) {
        mMonday = rootView.findViewById(R.id.Monday);
        mTuesday = rootView.findViewById(R.id.Tuesday);
        mWednesday = rootView.findViewById(R.id.Wednesday);
        mThursday = rootView.findViewById(R.id.Thursday);
        mFriday = rootView.findViewById(R.id.Friday);
        mSaturday = rootView.findViewById(R.id.Saturday);
        mSunday = rootView.findViewById(R.id.Sunday);
    }

    @Override
    protected void initActions() {

    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_opening_hours;
    }

    @Override
    public String getFragmentName() {
        return OpeningHoursFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return OpeningHoursFragment.class.getName();
    }
}
