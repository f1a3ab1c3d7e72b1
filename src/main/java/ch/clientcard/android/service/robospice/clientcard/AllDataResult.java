package ch.clientcard.android.service.robospice.clientcard;

import ch.clientcard.android.service.robospice.result.BaseResult;

/**
 * Answer of /All: "data" holds everything the app shows for the signed-in user.
 */
public class AllDataResult extends BaseResult {

    /**
     * Null when the answer has no "data" object.
     */
    private AllData data;

    public AllData getData() {
        return data;
    }
}
