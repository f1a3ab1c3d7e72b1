package ch.clientcard.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.clientcard.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command: launches SplashActivity against the stub server and prints the
 * first screen. Not a test (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash waits this long before moving on, so idling for it runs that step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.LOGO_DELAY));
        // The URL shows which stub server the app used.
        System.out.println("App started against " + mServer.url() + "; first screen shows:\n" + screenText(splash));
    }
}
