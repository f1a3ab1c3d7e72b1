/*
 * Posts a ValidatePhoneCodeData payload through RestService.validatePhoneCode and returns the
 * plain BaseResult with no data body, so the caller learns the outcome from its status alone.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.data.ValidatePhoneCodeData;
import ch.clientcard.android.service.robospice.result.BaseResult;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class ValidatePhoneCodeRequest extends RetrofitSpiceRequest<BaseResult, RestService> {

    private ValidatePhoneCodeData mData;

    public ValidatePhoneCodeRequest(ValidatePhoneCodeData data) {

        super(BaseResult.class, RestService.class);
        mData = data;
    }

    @Override
    public BaseResult loadDataFromNetwork() throws Exception {

        return getService().validatePhoneCode(mData);

    }

}
