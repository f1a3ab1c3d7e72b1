/*
 * Robolectric tests that sign a user in against the stub server set up by AppTestBase and then
 * drive the more tab and the company, opening-hours, feedback, settings and web screens. Each
 * check reads back what is shown on screen, which intent was started, or what the server stored.
 * Most tests start with more(), which signs in and can first push profile fields to the server and
 * sync. Every tap, back press and row lookup runs settle(), which moves the main looper's clock
 * ahead so posted work finishes before the next step. find() and row() search only the top
 * BaseFragment, so an assertion never picks up a view from a screen underneath.
 */
package ch.clientcard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.clientcard.android.fragment.BookingFragment;
import ch.clientcard.android.fragment.CompanyFragment;
import ch.clientcard.android.fragment.FeedbackFragment;
import ch.clientcard.android.fragment.MoreFragment;
import ch.clientcard.android.fragment.OpeningHoursFragment;
import ch.clientcard.android.fragment.SingleMapFragment;
import ch.clientcard.android.fragment.WebViewFragment;
import ch.clientcard.android.fragment.profile.ProfileFragment;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.Settings;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompanyMoreTest extends AppTestBase {

    /**
     * The same address is used to sign in for every test, and the feedback test expects it in the
     * sender line the server records.
     */
    private static final String EMAIL = "anna@example.com";

    @Test
    public void companyHeaderRowsAndShareOpenTheirTargets() throws Exception {
        MainActivity main = more(null);
        tap(main, R.id.companyBtn);
        tap(main, R.id.phoneBtn);
        // getNextStartedActivity hands back the intent that the phone row fired, and its data is
        // the tel: URI of the first location's number.
        assertEquals("tel:+41441234567", shadowOf(main).getNextStartedActivity().getDataString());
        tap(main, R.id.mapBtn);
        // The map list shows both locations with name, address and coordinates, in this order.
        assertTrue(screenText(main).contains("Clientcard Café Bahnhof\nBahnhofstrasse 1, 8001 Zürich\n47.3769, 8.5417\n\n"
                + "Clientcard Café Altstadt\nMarktgasse 12, 3011 Bern\n46.948, 7.4474"));
        back(main);
        tap(main, R.id.addressBtn);
        // The address row opens a single-location map, so only the first location's name appears
        // on it.
        assertTrue(top(main) instanceof SingleMapFragment);
        assertTrue(screenText(main).contains("Bahnhof") && !screenText(main).contains("Altstadt"));
        back(main);
        tap(main, R.id.hoursBtn);
        assertTrue(top(main) instanceof OpeningHoursFragment);
        back(main);
        // Position 2 in the company screen's list opens the second location's detail, with its
        // address split over two lines and then its phone.
        click(row(main, 2));
        assertTrue(screenText(main).contains("Clientcard Café Altstadt\nMarktgasse 12\n3011 Bern\n+41311234567"));
        back(main);
        tap(main, R.id.shareBtn);
        // The company share puts the company name and its web address into EXTRA_TEXT.
        assertEquals("Clientcard Café: https://clientcard.example",
                shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withNoCompanyStoredShareSendsNothing() throws Exception {
        MainActivity main = startSignedIn(EMAIL);
        // Deleting every company after sign-in leaves the already-synced screens with no company
        // row to read.
        DaoServiceFactory.getInstance().getService(CompanyDBService.class).deleteAll();
        // The tab bar belongs to the activity and not to the top fragment, so it is clicked
        // directly instead of through find().
        click(main.findViewById(R.id.tabMore));
        tap(main, R.id.companyBtn);
        tap(main, R.id.shareBtn);
        // Share then opens nothing and the company screen stays on top.
        assertTrue(top(main) instanceof CompanyFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void companyMapsOfflineShowTheNoConnectionMessage() throws Exception {
        MainActivity main = more(null);
        tap(main, R.id.companyBtn);
        // A null active network makes the connectivity check report offline. It is set only after
        // the company screen is open, so opening that screen does not depend on it.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.mapBtn, R.id.addressBtn}) {
            // Both map buttons must show the no-connection dialog and leave CompanyFragment on
            // top.
            tap(main, id);
            assertEquals(main.getString(R.string.NO_INTERNET_CONNECTION), message());
            assertTrue(top(main) instanceof CompanyFragment);
        }
    }

    @Test
    public void locationListShowsTheGivenIdsOrAllAndOpensALocation() throws Exception {
        MainActivity main = startSignedIn(EMAIL);
        // Given one id, the list holds only that location: one adapter item.
        main.openLocationList(new ArrayList<>(List.of(102)));
        settle();
        assertEquals(1, ((RecyclerView) find(main, R.id.recycler)).getAdapter().getItemCount());
        click(row(main, 0));
        assertTrue(screenText(main).contains("Clientcard Café Altstadt\nMarktgasse 12"));
        // Given an empty list, the screen lists every location, which is two in the seed data.
        main.openLocationList(new ArrayList<>());
        settle();
        assertEquals(2, ((RecyclerView) find(main, R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void openingHoursShowEachDayWithTodaySelectedAndClosedDaysBlank() throws Exception {
        MainActivity main = more(null);
        tap(main, R.id.companyBtn);
        tap(main, R.id.hoursBtn);
        String text = screenText(main);
        // Each day shows its name, opening time and closing time on consecutive lines.
        assertTrue(text.contains("Monday\n07:00\n19:00\n") && text.contains("Thursday\n07:00\n21:00\n")
                && text.contains("Saturday\n08:00\n17:00\nSunday\n09:00\n16:00\n"));
        // The ids run from Sunday so that index i + 1 equals Calendar.DAY_OF_WEEK, where SUNDAY is
        // 1 and SATURDAY is 7. Only today's row may be selected; on a Wednesday (4), for example,
        // only index 3 is.
        int[] days = {R.id.Sunday, R.id.Monday, R.id.Tuesday, R.id.Wednesday, R.id.Thursday, R.id.Friday, R.id.Saturday};
        for (int i = 0; i < days.length; i++) {
            assertEquals(i + 1 == Calendar.getInstance().get(Calendar.DAY_OF_WEEK), find(main, days[i]).isSelected());
        }
        back(main);
        // The second location has its own hours: a later Saturday close, and no times after
        // Sunday.
        click(row(main, 2));
        tap(main, R.id.hoursBtn);
        assertTrue(screenText(main).contains("Saturday\n08:00\n18:00\nSunday\n"));
        // A closed day hides its work-time view with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, find(main, R.id.Sunday).findViewById(R.id.dayWorktime).getVisibility());
    }

    @Test
    public void moreMenuShowsProfileVersionCompanyButtonAndSharesTheApp() throws Exception {
        MainActivity main = more(null);
        assertEquals(View.VISIBLE, find(main, R.id.avatarImageView).getVisibility());
        assertTrue(screenText(main).contains("My profile\nCompany\nBonus program"));
        assertEquals("1.0", ((TextView) find(main, R.id.version)).getText().toString());
        // The default seed has booking switched off (bookingLoadsTheCompanysBookingAddress turns
        // it on), so the booking row is GONE here.
        assertEquals(View.GONE, find(main, R.id.bookingBtn).getVisibility());
        tap(main, R.id.shareBtn);
        // The app share text combines the app name with one store link per platform.
        assertEquals("Get the Clientcard Café app!\nAndroid: https://play.google.com/store/apps/details?id=ch.clientcard.android"
                + "\niOS: https://apps.apple.com/app/id000000000",
                shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(main, R.id.layoutProfileMore);
        assertTrue(top(main) instanceof ProfileFragment);
    }

    @Test
    public void moreMenuShowsInitialsThenTheAvatarAfterASync() throws Exception {
        MainActivity main = more("\"lastName\":\"Meier\"");
        // With only a last name stored, the initials view shows its first letter and the avatar
        // image stays hidden.
        assertEquals("M", ((TextView) find(main, R.id.initialsTextView)).getText().toString());
        assertEquals(View.GONE, find(main, R.id.avatarImageView).getVisibility());
        assertEquals("Meier", ((TextView) find(main, R.id.myProfileTextView)).getText().toString());
        // A second sync that adds a first name and a base64 profile image replaces the initials
        // with the avatar, and the profile label becomes the first name followed by the last name.
        setProfile(main, "\"firstName\":\"Anna\",\"profileImage\":\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==\"");
        assertEquals(View.VISIBLE, find(main, R.id.avatarImageView).getVisibility());
        assertEquals(View.GONE, find(main, R.id.initialsTextView).getVisibility());
        assertEquals("Anna Meier", ((TextView) find(main, R.id.myProfileTextView)).getText().toString());
    }

    @Test
    public void moreMenuHidesCompanyAndBookingWithoutShopAddressOrBooking() throws Exception {
        // reseed restarts the server before sign-in, so the app's first sync already receives an
        // empty shop address. Both the company row and the booking row are then hidden.
        reseed("\"mecMobileUrl\": \"https://127.0.0.1/shop\"", "\"mecMobileUrl\": \"\"");
        MainActivity main = more(null);
        assertEquals(View.GONE, find(main, R.id.companyBtn).getVisibility());
        assertEquals(View.GONE, find(main, R.id.bookingBtn).getVisibility());
    }

    @Test
    public void bookingLoadsTheCompanysBookingAddress() throws Exception {
        // With booking on and the seed's shop address, the booking row opens BookingFragment, and
        // its web view loads that address.
        reseed("\"booking\": false", "\"booking\": true");
        MainActivity main = more(null);
        assertEquals(View.VISIBLE, find(main, R.id.companyBtn).getVisibility());
        tap(main, R.id.bookingBtn);
        assertTrue(top(main) instanceof BookingFragment);
        assertEquals("https://127.0.0.1/shop", shadowOf((WebView) find(main, R.id.wvMain)).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsSentWithTheSenderStaysOnAnErrorAndClosesOnSuccess() throws Exception {
        MainActivity main = more("\"firstName\":\"Anna\",\"lastName\":\"Meier\"");
        tap(main, R.id.helpBtn);
        // Sending with an empty text field shows a validation dialog and keeps FeedbackFragment on
        // top. waitUntil is used because the dialog appears only after looper work.
        tap(main, R.id.sendButton);
        waitUntil(() -> "Please write your feedback first".equals(message()));
        assertTrue(top(main) instanceof FeedbackFragment);
        ((EditText) find(main, R.id.feedbackText)).setText("Great coffee");
        tap(main, R.id.sendButton);
        waitUntil(() -> top(main) instanceof MoreFragment);
        assertEquals("Thank you for your feedback", message());
        // The server stores the text followed by the sender's full name, the email in parentheses
        // and the quoted company name.
        assertEquals(List.of("Great coffee\nAnna Meier (" + EMAIL + ") from company \"Client Card\""), mServer.feedback());
    }

    @Test
    public void settingsSwitchesAreKeptAndSentWithTheNextProfileSave() throws Exception {
        MainActivity main = more(null);
        tap(main, R.id.settingsBtn);
        // Both switches start checked, so one click turns each off. Reopening settings shows that
        // the off state was kept.
        click(find(main, R.id.pushSwitch));
        click(find(main, R.id.bannerSwitch));
        back(main);
        tap(main, R.id.settingsBtn);
        assertFalse(((Switch) find(main, R.id.pushSwitch)).isChecked() || ((Switch) find(main, R.id.bannerSwitch)).isChecked());
        back(main);
        tap(main, R.id.layoutProfileMore);
        tap(main, R.id.editAccountBtn);
        // Saving the profile without edits still sends the kept switch values. The /All fetch then
        // shows both stored as false on the server.
        tap(main, R.id.saveAccountButton);
        waitUntil(() -> top(main) instanceof ProfileFragment);
        JsonObject user = post("/All", "{\"token\":\"" + Settings.getInstance().getUserToken() + "\"}")
                .getAsJsonObject("data").getAsJsonObject("user");
        assertFalse(user.get("sendPush").getAsBoolean() || user.get("rewardBanner").getAsBoolean());
    }

    @Test
    public void aboutTheAppShowsNameAndVersion() throws Exception {
        MainActivity main = more(null);
        tap(main, R.id.applicationBtn);
        assertTrue(screenText(main).contains("About the app\nClient Card\nVersion 1.0"));
    }

    @Test
    public void bonusPageShowsTitleAndPage() throws Exception {
        MainActivity main = more(null);
        tap(main, R.id.bonusBtn);
        // The title is the first visible text on the bonus screen.
        assertTrue(screenText(main).startsWith("Bonus program\n"));
        // The bonus page is loaded with the user's token and the locale as query parameters.
        assertEquals("https://loyalty-app.example/pages/bonus?token=1&locale=en",
                shadowOf((WebView) find(main, R.id.wvMain)).getLastLoadedUrl());
    }

    @Test
    public void webPageTriesABareHostOverHttpThenHttps() throws Exception {
        MainActivity main = startSignedIn(EMAIL);
        Bundle args = new Bundle();
        // A URL without a scheme, to check which scheme the fragment adds.
        args.putString(Constants.URL_KEY, "clientcard.example/terms");
        main.openFragment(WebViewFragment.class, true, args);
        settle();
        WebView web = (WebView) find(main, R.id.wvMain);
        // The first attempt uses http.
        assertEquals("http://clientcard.example/terms", shadowOf(web).getLastLoadedUrl());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. Reporting it for the http address makes the
        // fragment load the same host over https.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://clientcard.example/terms");
        assertEquals("https://clientcard.example/terms", shadowOf(web).getLastLoadedUrl());
    }

    /** Signs in (with these profile fields, if any) and opens the more tab. */
    private MainActivity more(String profile) throws Exception {
        MainActivity main = startSignedIn(EMAIL);
        if (profile != null) {
            // The profile is changed before the tab opens, so the more screen is built from the
            // synced data.
            setProfile(main, profile);
        }
        click(main.findViewById(R.id.tabMore));
        return main;
    }

    /** Changes the profile on the server, then syncs the app. */
    private void setProfile(MainActivity main, String fields) throws Exception {
        // fields holds raw JSON members, without braces, and is spliced in after the token.
        post("/SetProfile", "{\"token\":\"" + Settings.getInstance().getUserToken() + "\"," + fields + "}");
        // sync returns only after the data version has moved past the old one.
        sync(main);
        settle();
    }


    private static View find(MainActivity main, int id) {
        // top() returns null when no BaseFragment is shown, which makes this throw instead of
        // searching another screen.
        return top(main).requireView().findViewById(id);
    }

    private static View row(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) find(main, R.id.recycler);
        // Scrolling first makes sure a view holder is laid out for that position.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(MainActivity main, int id) {
        click(find(main, id));
    }

    /** Clicks past the screens' double-tap guard and lets the app settle. */
    private static void click(View view) {
        settle();
        // performClick calls the click listener directly, without touch events.
        view.performClick();
        settle();
    }

    private static void back(MainActivity main) {
        // onBackPressed pops the top screen off the fragment back stack.
        main.onBackPressed();
        settle();
    }

    private static void settle() {
        // Moves the main looper's clock forward by one second and runs every posted or delayed
        // task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The message of the last dialog shown, null when it has none. */
    private static String message() {
        // getLatestDialog is null when no dialog has been shown. android.R.id.message is the
        // message view in the standard alert dialog layout.
        TextView text = ShadowDialog.getLatestDialog() == null ? null
                : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
