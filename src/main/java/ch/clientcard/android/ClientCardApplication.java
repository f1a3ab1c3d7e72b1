package ch.clientcard.android;

import android.app.Application;

import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.utils.Settings;

/**
 * The app: sets up the settings and the database before any screen uses them.
 */
public class ClientCardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Both run before any activity is created, so screens can rely on their getInstance().
        Settings.init(this);
        DaoServiceFactory.init(this);
    }
}
