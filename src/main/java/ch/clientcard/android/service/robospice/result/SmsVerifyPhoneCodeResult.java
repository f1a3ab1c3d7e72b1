/*
 * Response envelope for the SMS code request: the BaseResult fields plus a data object that Gson
 * reads from the JSON "data" member, null if absent.
 */
package ch.clientcard.android.service.robospice.result;

import ch.clientcard.android.service.robospice.result.data.SmsVerifyPhoneCodeData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsVerifyPhoneCodeResult extends BaseResult {

    @SerializedName("data")
    @Expose
    private SmsVerifyPhoneCodeData data;

    public SmsVerifyPhoneCodeData getData() {
        return data;
    }

    public void setData(SmsVerifyPhoneCodeData data) {
        this.data = data;
    }
}
