package ch.clientcard.android.service.robospice.result;

import ch.clientcard.android.service.robospice.result.data.UpdateUserProfileData;

/**
 * Answer of the full /SetProfile call: "data" holds the user's profile as the server stored it.
 */
public class UpdateUserProfileResult extends BaseResult {

    private UpdateUserProfileData data;

    /**
     * Filled only from the answer, so it can be null; check the status before reading it.
     */
    public UpdateUserProfileData getData() {
        return data;
    }
}
