/*
 * Holds the body of the SMS code reply, mapped by Gson from the JSON members "code" and
 * "timeresend"; timeresend is a boxed Long, so a missing value stays null rather than 0.
 */
package ch.clientcard.android.service.robospice.result.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsVerifyPhoneCodeData {

    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("timeresend")
    @Expose
    private Long timeresend;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getTimeresend() {
        return timeresend;
    }

    public void setTimeresend(Long timeresend) {
        this.timeresend = timeresend;
    }
}
