package ch.clientcard.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.SpiceService;
import ch.clientcard.android.utils.Settings;
import ch.clientcard.stub.StubServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub backend, points the app at it and binds the RoboSpice service as the host would.
 */
public abstract class AppTestBase {

    protected StubServer mServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. reseed reads the chosen port back from the URL
        // to restart the server on it.
        mServer = StubServer.start(0);
        // Set before the service and any activity exist, so every request in the test goes to this
        // stub server.
        Settings.getInstance().setServerUrl(mServer.url());
        // Robolectric does not bind services by itself. Registering this binder makes the app's
        // bindService for SpiceService get this instance, so its requests actually run.
        SpiceService service = Robolectric.setupService(SpiceService.class);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpiceService.class),
                service.onBind(new Intent(app, SpiceService.class)));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Restarts the stub server with the seed data changed, on the same port: the app's service keeps its address. */
    protected void reseed(String from, String to) throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // This is a plain text replace of every occurrence. If from is not in the seed, the server
        // restarts on the default data without any error.
        Files.writeString(seed, Files.readString(Path.of(StubServer.DEFAULT_SEED)).replace(from, to));
        int port = new URL(mServer.url()).getPort();
        mServer.stop();
        mServer = StubServer.start(port, seed.toString());
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the looper clock 50 ms and runs the posts due by then. The sleep gives
            // the server and service threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** POSTs a JSON body to the stub server, as another client would. */
    protected JsonObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST. A non-2xx reply makes
        // getInputStream throw, which fails the test.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Registers a user on the stub server and returns its token. */
    protected String register(String email) throws Exception {
        // The email goes into the JSON unescaped, so it must not contain a quote or a backslash.
        return post("/Register", "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"confirmPassword\":\"secret1\"}")
                .getAsJsonObject("data").get("token").getAsString();
    }

    /** Registers a user, stores its token and starts MainActivity once its first sync is done. */
    protected MainActivity startSignedIn(String email) throws Exception {
        return signIn(email).get();
    }

    protected ActivityController<MainActivity> signIn(String email) throws Exception {
        Settings.getInstance().setUserToken(register(email));
        // The version is read before the activity starts. The wait then ends only once a sync has
        // stored newer data, and the idle runs the UI updates posted after it.
        long version = Settings.getInstance().getCurrentVersion();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> Settings.getInstance().getCurrentVersion() > version);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Syncs MainActivity from the server (startUpdate) and waits until the new data is in use. */
    protected static void sync(MainActivity main) throws InterruptedException {
        long version = Settings.getInstance().getCurrentVersion();
        main.startUpdate();
        waitUntil(() -> Settings.getInstance().getCurrentVersion() > version);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored user of the current data version; null when there is none. */
    protected static User user() {
        List<User> users = DaoServiceFactory.getInstance().getService(UserDBService.class)
                .readAll(Settings.getInstance().getCurrentVersion());
        // Only the first stored user is returned.
        return users.isEmpty() ? null : users.get(0);
    }

    /** The screen on top: the last shown BaseFragment. */
    protected static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Later fragments are on top, so the search runs from the end and skips hidden ones. It
        // returns null if none is shown.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment && !fragments.get(i).isHidden()) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /** The texts of the shown text views, one a line: what a person sees. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    protected static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped with its whole subtree. Empty texts add no line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
