package ch.clientcard.android.service.robospice;

import ch.clientcard.android.utils.Settings;

import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

/**
 * RoboSpice service that runs the app's requests through Retrofit with Gson against the server
 * address kept in Settings.
 */
public class SpiceService extends RetrofitGsonSpiceService {

    @Override
    public void onCreate() {
        super.onCreate();
        // Requests sent through this service can only use the Retrofit interfaces registered here.
        addRetrofitInterface(RestService.class);
    }

    @Override
    protected String getServerUrl() {
        // The base URL comes from Settings, not a constant.
        return Settings.getInstance().getServerUrl();
    }
}
