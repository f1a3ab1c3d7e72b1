/*
 * Sends the stored UserTokenData through RestService.sendSmsVerifyPhoneCode when RoboSpice runs
 * the request and returns the reply as a SmsVerifyPhoneCodeResult; no status check is done here,
 * so callers must inspect the result themselves.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.UserTokenData;
import ch.clientcard.android.service.robospice.result.SmsVerifyPhoneCodeResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class SendSmsVerifyPhoneCodeRequest extends RetrofitSpiceRequest<SmsVerifyPhoneCodeResult, RestService> {

    private UserTokenData mData;

    public SendSmsVerifyPhoneCodeRequest(UserTokenData data) {

        super(SmsVerifyPhoneCodeResult.class, RestService.class);
        mData = data;
    }

    @Override
    public SmsVerifyPhoneCodeResult loadDataFromNetwork() throws Exception {

        return getService().sendSmsVerifyPhoneCode(mData);

    }

}
