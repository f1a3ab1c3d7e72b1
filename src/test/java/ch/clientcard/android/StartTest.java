/*
 * Checks which screen follows the splash delay: with no stored token the sign-up fragment, and
 * with a token the main screen, which shows the points the test server holds for that account.
 */
package ch.clientcard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import ch.clientcard.android.fragment.CreateAccountFragment;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void withoutTokenTheSignUpScreenShows() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Idling the main looper for the logo delay runs the splash screen's delayed step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.LOGO_DELAY));
        assertTrue(splash.getSupportFragmentManager().getFragments().get(0) instanceof CreateAccountFragment);
    }

    @Test
    public void withTokenMainSyncsAndTheCardShowsThePoints() throws Exception {
        String token = register("anna@example.com");
        mServer.setPoints("anna@example.com", 120);
        // The token is stored before the splash starts so the splash finds it.
        Settings.getInstance().setUserToken(token);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.LOGO_DELAY));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric does not start the next activity itself, so main is built from the splash
        // screen's intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Polls until the points view exists and shows 120, the value set on the server above.
        waitUntil(() -> main.get().findViewById(R.id.pointsCount) != null
                && "120".equals(((TextView) main.get().findViewById(R.id.pointsCount)).getText().toString()));
    }
}
