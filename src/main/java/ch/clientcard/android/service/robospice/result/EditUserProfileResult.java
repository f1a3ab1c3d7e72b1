/*
 * Adds the edit-profile payload to the common BaseResult envelope; Gson fills data from the JSON
 * "data" member, and it stays null when the reply has none.
 */
package ch.clientcard.android.service.robospice.result;

import ch.clientcard.android.service.robospice.result.data.EditUserProfileData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EditUserProfileResult  extends BaseResult{

    @SerializedName(value = "data")
    @Expose
    private EditUserProfileData data;

    public EditUserProfileData getData() {
        return data;
    }

    public void setData(EditUserProfileData data) {
        this.data = data;
    }
}
