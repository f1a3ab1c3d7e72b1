/*
 * Drives the shop tab and the barcode scanner under Robolectric against a local HTTPS shop server.
 * It checks what the WebView is posted, when the phone-verification notice appears, and what the
 * scanner sends and shows. Before each test a fresh shop server starts on port 443, and its key
 * becomes the JVM-wide HTTPS trust until the test ends. The PostingWebView shadow captures postUrl
 * calls so the posted URL and body can be read back. Helpers open the shop tab, fake the page load
 * and its cookie, open the scanner with or without camera permission, and feed the camera a drawn
 * EAN-13 frame.
 */
package ch.clientcard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ch.clientcard.android.dialog.VerifyPhoneDialog;
import ch.clientcard.android.fragment.MecShopFragment;
import ch.clientcard.android.fragment.WebViewFragment;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.Settings;
import ch.clientcard.stub.ShopStub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopTest.PostingWebView.class)
public class ShopTest extends AppTestBase {

    /**
     * The code the cart assertions expect the shop server to accept and add; the other codes
     * scanned in these tests never reach the cart.
     */
    private static final String KNOWN = "4006381333931";
    private ShopStub mShop;
    private SSLSocketFactory mDefaultSsl;

    /** The renderer's stand-in also records what is posted to the page. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Per-shadow fields, null until the page is posted; tests read them through Shadow.extract
         * on the shop's WebView.
         */
        String postedUrl;
        String postedData;
        /**
         * Static because the shadowed method is static; it stays null until the app calls it, and
         * assertEquals(false, null) would fail, so the test also proves the call happened.
         */
        static Boolean debugging;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            // Decodes with the default charset, which is enough for the URL-encoded ASCII form
            // body asserted below.
            postedData = new String(data);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /** Starts the shop at https://127.0.0.1 and trusts its key, as a device with it installed. */
    @Before
    public void startShop() throws Exception {
        mShop = ShopStub.start(443, "stubs/server/shop.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The client trust store is loaded from the same PKCS12 file the server serves, so its
        // certificate validates.
        keys.load(new FileInputStream("stubs/server/shop.p12"), ShopStub.PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate; null randomness takes the
        // default source.
        ssl.init(null, trust.getTrustManagers(), null);
        // The previous factory is kept so stopShop can put it back; otherwise later tests would
        // keep trusting this key.
        mDefaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @After
    public void stopShop() {
        // Trust is restored before the server stops, so a failing stop does not leave the global
        // factory replaced.
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSsl);
        mShop.stop();
    }

    @Test
    public void shopPostsTheUserWarnsOfTheUnverifiedPhoneAndOffersTheScanner() throws Exception {
        MainActivity main = startSignedIn("ann@example.com");
        MecShopFragment shop = openShop(main);
        PostingWebView web = Shadow.extract(shop.getView().findViewById(R.id.wvMain));
        assertEquals("https://127.0.0.1/shop", web.postedUrl);
        // The form body URL-encodes the address, so '@' becomes %40; the token is whatever the
        // sign-in stored in Settings.
        assertEquals("email=ann%40example.com&token=" + Settings.getInstance().getUserToken() + "&locale=en",
                web.postedData);
        assertEquals(false, PostingWebView.debugging); // not a debuggable build

        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("VerifyPhoneDialog"))
                .getDialog().findViewById(R.id.link).performClick();
        // Idling commits the fragment transaction started by the link, so the WebViewFragment can
        // be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment page = (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("WebViewFragment");
        assertTrue(shadowOf((WebView) page.getView().findViewById(R.id.wvMain)).getLastLoadedUrl().contains("how-it-works"));
        // Going back pops the help page, so the shop fragment's views are the live ones for the
        // rest of the test.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        View scan = shop.getView().findViewById(R.id.scanButton);
        // The scan button stays hidden until the page reports it has finished loading, which
        // pageLoaded simulates.
        assertEquals(View.GONE, scan.getVisibility());
        pageLoaded(shop);
        scan.performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        // Host and cookie in the extras come from the shop URL and the cookie pageLoaded set.
        assertEquals("127.0.0.1", intent.getStringExtra("HOST_TAG"));
        assertEquals("session=7", intent.getStringExtra("COOKIES_TAG"));
    }

    @Test
    public void theNoticeIsShownOnceAfterTheScreenIsRebuilt() throws Exception {
        // A controller rather than an activity is kept so the screen can be rebuilt with recreate.
        ActivityController<MainActivity> main = signIn("cy@example.com");
        openShop(main.get());
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one dialog after recreation checks that the restored dialog is not joined by a
        // second one shown again on rebuild.
        assertEquals(1, main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VerifyPhoneDialog).count());
    }

    @Test
    public void aVerifiedPhoneGetsNoNotice() throws Exception {
        MainActivity main = startSignedIn("ben@example.com");
        // An unclosed JSON fragment; each request below appends its own fields and the closing
        // brace.
        String token = "{\"token\":\"" + Settings.getInstance().getUserToken() + "\"";
        post("/SetProfile", token + ",\"email\":\"ben@example.com\",\"phone\":\"+41790000000\"}");
        post("/SendSmsVerifyPhoneCode", token + "}");
        // The code is read back from the last SMS the test server recorded for that number.
        post("/ValidatePhoneCode", token + ",\"code\":\"" + mServer.lastSmsCode("+41790000000") + "\"}");
        // Syncing lets the app learn the phone is verified before the shop opens.
        sync(main);
        openShop(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("VerifyPhoneDialog"));
    }

    @Test
    public void withoutAShopAddressTheShopTabIsHidden() throws Exception {
        // The test name ties the hidden tab to the empty second value given here.
        reseed("https://127.0.0.1/shop", "");
        assertEquals(View.GONE, startSignedIn("dan@example.com").findViewById(R.id.tabShop).getVisibility());
    }

    @Test
    public void scannerAddsTheCodeWithTheCookiesAndViewCartShowsTheCartPage() throws Exception {
        MainActivity main = startSignedIn("cleo@example.com");
        MecShopFragment shop = openShop(main);
        pageLoaded(shop);
        shop.getView().findViewById(R.id.scanButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric does not launch the started activity, so the scanner is built by hand from
        // the same intent.
        ScannerActivity scanner = scanner(intent, true);

        // Portrait, as the scanner's preview shows it when opened from the shop.
        scan(scanner, KNOWN, true);
        waitUntil(() -> status(scanner).getVisibility() == View.VISIBLE);
        assertEquals(scanner.getString(R.string.add_cart_success), status(scanner).getText().toString());
        assertEquals(Arrays.asList(KNOWN), mShop.cart());
        assertEquals("session=7", mShop.cookie());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-tap guard
        scanner.findViewById(R.id.viewCartButton).performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result is handed back to main by hand, which makes the shop post the cart
        // page.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent());
        PostingWebView web = Shadow.extract(shop.getView().findViewById(R.id.wvMain));
        assertEquals("https://127.0.0.1/index.php?controller=cart&action=show", web.postedUrl);
    }

    @Test
    public void withoutAStoredUserTheCartPageIsPostedEmptyAfterScanning() throws Exception {
        MainActivity main = startSignedIn("eve@example.com");
        // Deleting the stored users after sign-in leaves no user to build the cart request body
        // from.
        DaoServiceFactory.getInstance().getService(UserDBService.class).deleteAll();
        MecShopFragment shop = openShop(main);
        pageLoaded(shop);
        shop.getView().findViewById(R.id.scanButton).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        PostingWebView web = Shadow.extract(shop.getView().findViewById(R.id.wvMain));
        assertEquals("https://127.0.0.1/index.php?controller=cart&action=show", web.postedUrl);
        // Without a user the cart page is posted with an empty body rather than skipped.
        assertEquals("", web.postedData);
    }

    @Test
    public void afterAPauseTheScannerStillScans() throws Exception {
        // The pause and resume cycle must leave the camera's preview callback still scanning.
        ActivityController<ScannerActivity> scanner = granted(shopIntent()).pause().resume();
        scan(scanner.get(), KNOWN, false);
        waitUntil(() -> status(scanner.get()).getVisibility() == View.VISIBLE);
        assertEquals(scanner.get().getString(R.string.add_cart_success), status(scanner.get()).getText().toString());
    }

    @Test
    public void aFailedConnectionShowsTheErrorAlsoOnAClosedScanner() throws Exception {
        // Port 0 picks a free port; this socket accepts connections but never answers TLS, so
        // requests to it fail or hang.
        try (ServerSocket silent = new ServerSocket(0)) {
            Intent intent = shopIntent().putExtra("HOST_TAG", "127.0.0.1:" + silent.getLocalPort());
            ActivityController<ScannerActivity> scanner = granted(intent);
            TextView status = status(scanner.get());
            scan(scanner.get(), KNOWN, false);
            // Accepting and closing at once makes the add-to-cart request fail.
            silent.accept().close();
            waitUntil(() -> status.getVisibility() == View.VISIBLE);
            assertEquals(scanner.get().getString(R.string.add_cart_error), status.getText().toString());

            // The cart is opened while the next request is still waiting for an answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Four idle seconds have passed the scan cooldown, so this scan sends a new request.
            scan(scanner.get(), KNOWN, false);
            // This connection is held open so the request is still pending while the scanner
            // closes.
            Socket waiting = silent.accept();
            scanner.get().findViewById(R.id.viewCartButton).performClick();
            scanner.pause().stop().destroy();
            // Closing it only now makes the failure arrive after the activity is destroyed; the
            // status view captured earlier must still show the error.
            waiting.close();
            waitUntil(() -> status.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void withoutTheCameraPermissionNoPreviewRuns() {
        ScannerActivity scanner = scanner(shopIntent(), false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        ViewGroup preview = scanner.findViewById(R.id.previewLayout);
        // With permission denied no preview view is added and the preview area stays invisible.
        assertEquals(0, preview.getChildCount());
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    @Test
    public void aScanWithinTheCooldownIsNotSentAndAnUnknownCodeShowsTheError() throws Exception {
        ScannerActivity scanner = scanner(shopIntent(), true);
        scan(scanner, KNOWN, false);
        waitUntil(() -> status(scanner).getVisibility() == View.VISIBLE);
        // A second scan right after the first falls inside the cooldown and must not be sent.
        scan(scanner, "7612345678900", false);
        // Real time passes so a background request, had one been sent, could reach the server
        // before the cart is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(KNOWN), mShop.cart());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After the cooldown an unknown code is sent, and the server's refusal shows the error
        // while the cart stays unchanged.
        scan(scanner, "4000000000006", false);
        waitUntil(() -> status(scanner).getVisibility() == View.VISIBLE);
        assertEquals(scanner.getString(R.string.add_cart_error), status(scanner).getText().toString());
        assertEquals(Arrays.asList(KNOWN), mShop.cart());
    }

    private static MecShopFragment openShop(MainActivity main) {
        View tab = main.findViewById(R.id.tabShop);
        assertEquals(View.VISIBLE, tab.getVisibility());
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found by its class name as tag, and the tab must be visible before it is
        // clicked.
        return (MecShopFragment) main.getSupportFragmentManager().findFragmentByTag(MecShopFragment.class.getName());
    }

    /** The page has loaded and set its session cookie. */
    private static void pageLoaded(MecShopFragment shop) {
        // The cookie is set on the shop URL, which is where the scanner intent's cookies come
        // from.
        CookieManager.getInstance().setCookie("https://127.0.0.1/shop", "session=7");
        WebView web = shop.getView().findViewById(R.id.wvMain);
        // The page finish is driven through the client the fragment installed, as a real load
        // would.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://127.0.0.1/shop");
    }

    /**
     * Host and cookie match what the shop would pass after pageLoaded, for opening the scanner
     * directly.
     */
    private static Intent shopIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("HOST_TAG", "127.0.0.1").putExtra("COOKIES_TAG", "session=7");
    }

    /** Opens the scanner with the camera permission already granted. */
    private static ActivityController<ScannerActivity> granted(Intent intent) {
        // Granting before setup lets the activity find the permission already held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScannerActivity.class, intent).setup();
    }

    /** Opens the scanner and answers its camera permission request. */
    private static ScannerActivity scanner(Intent intent, boolean grant) {
        // Setup runs before any grant, so the activity starts without the permission and asks for
        // it.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // The permission answer is delivered by hand with the given request code instead of
        // through a system dialog.
        scanner.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return scanner;
    }

    /**
     * Hands the camera a preview frame (NV21: luminance first) showing the EAN-13 code, upright in
     * the portrait preview (turned in the sensor's landscape frame) or upright in the frame.
     */
    private static void scan(ScannerActivity scanner, String code, boolean portrait) {
        // The camera is read by reflection from the preview view, the first child of the preview
        // layout.
        Camera camera = ReflectionHelpers.getField(((ViewGroup) scanner.findViewById(R.id.previewLayout)).getChildAt(0), "mCamera");
        int w = camera.getParameters().getPreviewSize().width, h = camera.getParameters().getPreviewSize().height;
        // In portrait the bar image is h wide and w tall, so it reads upright after being turned
        // into the sensor's w by h frame.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, portrait ? h : w, portrait ? w : h);
        // NV21 holds w*h luminance bytes followed by half as many chroma bytes; a 4x2 frame needs
        // 8 + 4 = 12 bytes, with chroma left at zero.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            // Pixel i lies at row i/w, column i%w; in portrait the bar image is read at x =
            // h-1-row, y = column, so with w=4, h=2, pixel 5 reads x=0, y=1. Bars become 0 and
            // background 255.
            frame[i] = (byte) ((portrait ? bars.get(h - 1 - i / w, i % w) : bars.get(i % w, i / w)) ? 0 : 255);
        }
        // Runs the activity's registered preview callback with this frame, as if the camera had
        // produced it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static TextView status(ScannerActivity scanner) {
        return scanner.findViewById(R.id.scanStatusText);
    }
}
