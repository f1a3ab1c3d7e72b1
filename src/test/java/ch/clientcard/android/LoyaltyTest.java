/*
 * Robolectric tests for the card, rewards, reward detail and news screens of MainActivity, run
 * against the stub server from AppTestBase. Each test signs in as its own user and drives the
 * screens with tap(), back() and the row helpers, all of which idle the main looper. Some tests
 * change rows directly through the DB services and then call a fragment's refresh(version), so the
 * screen is rebuilt from the database without a server sync. QR codes are checked by decoding the
 * ImageView's bitmap with ZXing. The news feed is reduced to one letter per adapter view type, so
 * an order of cards and news items can be compared as a short string.
 */
package ch.clientcard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.clientcard.android.adapter.RewardsAdapter;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.LocationMap;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.dialog.IntroDialog;
import ch.clientcard.android.dialog.NewsDialog;
import ch.clientcard.android.fragment.CardFragment;
import ch.clientcard.android.fragment.LocationListFragment;
import ch.clientcard.android.fragment.NewsFragment;
import ch.clientcard.android.fragment.ReadFragment;
import ch.clientcard.android.fragment.RewardDetailFragment;
import ch.clientcard.android.fragment.RewardsFragment;
import ch.clientcard.android.fragment.WebViewFragment;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.NewsDBService;
import ch.clientcard.android.service.db.RewardDBService;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.Settings;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The h3000dp qualifier gives a very tall screen. row() reads ListView children by index, and
 * those exist only for rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class LoyaltyTest extends AppTestBase {

    /**
     * Set at the start of each test; tap, back, shown, row, newsRow and feed all read it.
     */
    private MainActivity mMain;

    @Test
    public void cardShowsLogoNamePointsAndUserQrAndPullSyncsAgain() throws Exception {
        mMain = startSignedIn("card@example.com");
        tap(mMain.findViewById(R.id.tabCard));
        View card = shown(CardFragment.class).getView();
        ImageView logo = card.findViewById(R.id.logo);
        // The logo is loaded asynchronously. The wait is for a bitmap 64 pixels wide, not for just
        // any drawable.
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals("Clientcard Café", text(card, R.id.companyName));
        assertEquals("50 points", text(card, R.id.rewardPointsText));
        // The card's QR code encodes the user's id as plain text.
        assertEquals(user().getMId().toString(), qr(card.findViewById(R.id.qrCode)));

        mServer.setPoints("card@example.com", 1);
        SwipeRefreshLayout refresh = card.findViewById(R.id.refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitUntil(() -> "1".equals(text(card, R.id.pointsCount)));
        // With exactly one point, the label uses the singular "point".
        assertEquals("1 point", text(card, R.id.rewardPointsText));

        long version = Settings.getInstance().getCurrentVersion();
        CompanyDBService companies = DaoServiceFactory.getInstance().getService(CompanyDBService.class);
        Company company = companies.readAll(version).get(0);
        // Once the stored logo is emptied and the card refreshed, it shows the app's own logo
        // drawable, which getCreatedFromResId confirms.
        company.setLogo("");
        companies.save(company);
        // refresh(version) rereads the changed company from the database without contacting the
        // server.
        shown(CardFragment.class).refresh(version);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rewardsListRowsBadgeDetailAndLocationBar() throws Exception {
        mMain = startSignedIn("rewards@example.com");
        // The rewards badge shows 3 before the tab is opened. It drops by one once a reward's
        // detail has been opened (see the wait further down).
        assertEquals("3", text(mMain.findViewById(R.id.tabRewards), R.id.rewardsBadge));
        tap(mMain.findViewById(R.id.tabRewards));
        assertEquals("50 points", text(shown(RewardsFragment.class).getView(), R.id.rewardPointsText));
        // All three rows are children of the ListView at once because of the tall screen
        // qualifier.
        View coffee = row(0), breakfast = row(1), croissant = row(2);
        assertEquals("Free coffee", text(coffee, R.id.rewardTitle));
        TextView price = coffee.findViewById(R.id.rewardPrice);
        assertEquals("4.50 CHF", price.getText().toString());
        // The original price is shown with the strike-through paint flag.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("30 points", text(coffee, R.id.rewardPointsText));
        // With 50 points, the 30-point coffee is enabled and the breakfast reward is not.
        assertTrue(coffee.findViewById(R.id.rewardPoints).isEnabled());
        assertEquals(false, breakfast.findViewById(R.id.rewardPoints).isEnabled());
        // A reward that needs no points reads "Free" and hides its price.
        assertEquals("Free", text(croissant, R.id.rewardPointsText));
        assertEquals(View.GONE, croissant.findViewById(R.id.rewardPrice).getVisibility());
        // The location label names the single location when there is one and reads "All locations"
        // otherwise (see the adapter test below).
        assertEquals("All locations", text(coffee, R.id.rewardLocationText));
        assertEquals("Clientcard Café Altstadt", text(breakfast, R.id.rewardLocationText));
        assertEquals(View.VISIBLE, coffee.findViewById(R.id.seen).getVisibility());
        ImageView image = coffee.findViewById(R.id.rewardImage);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 80);

        tap(breakfast.findViewById(R.id.rewardLocation));
        // Tapping the breakfast reward's location opens LocationListFragment with that reward's
        // single location id, 102, as its argument.
        assertEquals(Arrays.asList(102),
                shown(LocationListFragment.class).getArguments().getIntegerArrayList(Constants.LOCATION_TAG));
        back();
        tap(row(0));
        // The detail fragment receives the first reward's id, 11.
        assertEquals(11, shown(RewardDetailFragment.class).getArguments().getInt(Constants.ID_TAG));
        // Opening the detail marks the reward as seen, so the badge goes from 3 to 2.
        waitUntil(() -> "2".equals(text(mMain.findViewById(R.id.tabRewards), R.id.rewardsBadge)));
        back();
        // After going back, the row's seen marker is INVISIBLE.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.seen).getVisibility());
    }

    @Test
    public void rewardsRefreshDropsARemovedImageAndEmptiesWithoutACompany() throws Exception {
        mMain = startSignedIn("refresh@example.com");
        tap(mMain.findViewById(R.id.tabRewards));
        ImageView image = row(0).findViewById(R.id.rewardImage);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        long version = Settings.getInstance().getCurrentVersion();
        RewardDBService rewards = DaoServiceFactory.getInstance().getService(RewardDBService.class);
        Reward coffee = rewards.readAll(version).get(0);
        // Once the stored image URL is emptied and the list refreshed, the row must no longer show
        // the old bitmap.
        coffee.setImageUrl("");
        rewards.save(coffee);
        shown(RewardsFragment.class).refresh(version);
        assertFalse(((ImageView) row(0).findViewById(R.id.rewardImage)).getDrawable() instanceof BitmapDrawable);

        // With no company stored, the refresh leaves the rewards list with no rows.
        DaoServiceFactory.getInstance().getService(CompanyDBService.class).deleteAll();
        shown(RewardsFragment.class).refresh(version);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((ListView) mMain.findViewById(R.id.listRewards)).getChildCount());
    }

    @Test
    public void rewardDetailShortOrActivatedWithQrAndNotes() throws Exception {
        mMain = startSignedIn("detail@example.com");
        tap(mMain.findViewById(R.id.tabRewards));
        // Row 1 needs more points than the user has.
        tap(row(1));
        Fragment detail = shown(RewardDetailFragment.class);
        tap(detail.getView().findViewById(R.id.getRewardBtn));
        // The not-enough-points message is a DialogFragment in the detail's child fragment
        // manager, looked up by its tag.
        DialogFragment message = (DialogFragment) detail.getChildFragmentManager().findFragmentByTag("MASSGE_DIALOG_TAG ");
        assertEquals(mMain.getString(R.string.not_enought_points),
                text(message.getDialog().getWindow().getDecorView(), android.R.id.message));
        message.dismiss();
        back();

        tap(row(0));
        View view = shown(RewardDetailFragment.class).getView();
        // The valid-until date is shown as day/month/year.
        assertEquals("31/12/2030", text(view, R.id.validUntil));
        tap(view.findViewById(R.id.getRewardBtn));
        // Activating hides the preview part and shows the activated part.
        assertEquals(View.GONE, view.findViewById(R.id.rewardPreview).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.rewardActivated).getVisibility());
        // The activated QR code encodes the user id, '#' and the reward id 11.
        assertEquals(user().getMId() + "#11", qr(view.findViewById(R.id.qrCode)));
        tap(view.findViewById(R.id.infoBtnActivated));
        assertEquals("One reward per visit.", text(shown(ReadFragment.class).getView(), R.id.readText));
    }

    @Test
    public void newsFeedCardsBadgeSeenDialogAndCardPages() throws Exception {
        mMain = startSignedIn("news@example.com");
        // "SLWNN": three card types first, then the two news items of type 0.
        assertEquals("SLWNN", feed());
        View badge = mMain.findViewById(R.id.newsBadge);
        // The news badge shows 2, one for each unseen news item.
        assertEquals("2", ((TextView) badge).getText().toString());

        // Position 4 is the second news item. Opening it shows NewsDialog, lowers the badge to 1,
        // and marks that item (index 1 in the server's list) as seen.
        tap(newsRow(4));
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(Constants.PUSH_DIALOG_TAG);
        assertTrue(dialog instanceof NewsDialog);
        assertEquals("Double points on Mondays", text(dialog.getDialog().getWindow().getDecorView(), R.id.title));
        waitUntil(() -> "1".equals(((TextView) badge).getText().toString()));
        assertTrue(post("/All", "{\"token\":\"" + Settings.getInstance().getUserToken() + "\"}").getAsJsonObject("data")
                .getAsJsonArray("news").get(1).getAsJsonObject().get("isSeen").getAsBoolean());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The seen marker is checked on a fresh row lookup after the dialog is dismissed.
        assertEquals(View.INVISIBLE, newsRow(4).findViewById(R.id.seen).getVisibility());

        // Each card row opens its own target: position 1 and position 0 each open a web page, and
        // position 2 opens IntroDialog.
        tap(newsRow(1));
        assertTrue(shown(WebViewFragment.class).getArguments().getString(Constants.URL_KEY).contains("pages/bonus"));
        back();
        tap(newsRow(0));
        assertTrue(shown(WebViewFragment.class).getArguments().getString(Constants.URL_KEY).contains("pages/how-it-works"));
        back();
        tap(newsRow(2));
        assertTrue(mMain.getSupportFragmentManager().findFragmentByTag("IntroDialog") instanceof IntroDialog);
    }

    @Test
    public void feedShowsAFractionalRateAndBuildsWithNoNewsAndNoUser() throws Exception {
        // A rate of 2.5 is shown with two decimals: "2.50 points".
        reseed("\"currencyExchange\": 1.0", "\"currencyExchange\": 2.5");
        mMain = startSignedIn("rate@example.com");
        assertTrue(screenText(mMain).contains("For every 1 CHF you spend you get 2.50 points."));

        // With no news and no user stored, a refresh builds an empty feed instead of failing.
        DaoServiceFactory.getInstance().getService(NewsDBService.class).deleteAll();
        DaoServiceFactory.getInstance().getService(UserDBService.class).deleteAll();
        ((NewsFragment) mMain.getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName()))
                .refresh(Settings.getInstance().getCurrentVersion());
        assertEquals("", feed());
    }

    @Test
    public void exactlyTheRequiredPointsAreEnoughOneLessIsNot() throws Exception {
        mMain = startSignedIn("points@example.com");
        tap(mMain.findViewById(R.id.tabRewards));
        // The first reward needs 30 points. At 30 points both its row and its activation are
        // enabled; at 29 neither is.
        for (int points : new int[]{30, 29}) {
            mServer.setPoints("points@example.com", points);
            sync(mMain);
            assertEquals(points == 30, row(0).findViewById(R.id.rewardPoints).isEnabled());
            tap(row(0));
            View view = shown(RewardDetailFragment.class).getView();
            tap(view.findViewById(R.id.getRewardBtn));
            assertEquals(points == 30, view.findViewById(R.id.rewardActivated).getVisibility() == View.VISIBLE);
            back();
        }
    }

    @Test
    public void locationLabelNamesOneCountsSomeAndSaysAllForNoneOrEvery() {
        // Rewards with zero, one, two and three locations.
        List<Reward> rewards = Arrays.asList(reward(), reward("Bahnhof"), reward("Bahnhof", "Altstadt"),
                reward("Bahnhof", "Altstadt", "Hafen"));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        RewardsAdapter adapter = new RewardsAdapter(RuntimeEnvironment.getApplication(), R.layout.item_reward, rewards, list);
        User user = new User();
        user.setPoints(0);
        adapter.setUser(user);
        // Three companies, the same number as the last reward's locations, so that reward counts
        // as every location: zero locations and all locations both read "All locations", two read
        // "first + 1".
        adapter.setCompanyListSize(3);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < rewards.size(); i++) {
            labels.append(text(adapter.getView(i, null, list), R.id.rewardLocationText)).append('|');
        }
        assertEquals("All locations|Bahnhof|Bahnhof + 1|All locations|", labels.toString());
        // With only one company, the location row is hidden altogether.
        adapter.setCompanyListSize(1);
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.rewardLocation).getVisibility());
    }

    @Test
    public void feedCardsGoBeforeTheFirstNewsOlderThanTheUser() throws Exception {
        mMain = startSignedIn("feed@example.com");
        // Older than every news item: no match, the cards go before the last one.
        assertEquals("NSLWN", feedForUserCreated("2026-09-01 10:00:00"));
        // 12:30 on the 24-hour clock is after the 09:00 news of that day.
        assertEquals("SLWNN", feedForUserCreated("2026-10-01 12:30:00"));
    }

    // ---- helpers

    private void tap(View view) {
        // The clock moves 1.1 s forward before the click, so the previous tap is past the screens'
        // double-tap guard. Idling afterwards runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        mMain.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Returns the first fragment of that type that is not hidden. It throws AssertionError
        // when there is none, so a wrong screen fails at once.
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && !f.isHidden()) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private View row(int position) {
        ListView list = mMain.findViewById(R.id.listRewards);
        shadowOf(Looper.getMainLooper()).idle();
        // The child index equals the adapter position only while the list is at its top, which the
        // tall screen keeps.
        return list.getChildAt(position);
    }

    private View newsRow(int position) {
        RecyclerView list = mMain.findViewById(R.id.listNews);
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the rewards ListView, the news RecyclerView is read through its view holders by
        // adapter position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String feed() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) mMain.findViewById(R.id.listNews)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 becomes 'N', 1 'S', 2 'L' and 3 'W'. Any type above 3 would throw
            // StringIndexOutOfBoundsException.
            s.append("NSLW".charAt(adapter.getItemViewType(i)));
        }
        return s.toString();
    }

    private String feedForUserCreated(String date) {
        User user = user();
        // The creation date uses the same "yyyy-MM-dd HH:mm:ss" form that the feed test passes in.
        // The card position depends on it.
        user.setDateCreated(date);
        DaoServiceFactory.getInstance().getService(UserDBService.class).save(user);
        ((NewsFragment) mMain.getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName()))
                .refresh(Settings.getInstance().getCurrentVersion());
        return feed();
    }

    private static Reward reward(String... locations) {
        Reward reward = new Reward();
        reward.setTitle("Reward");
        reward.setOfferValue("");
        reward.setCurrency("");
        reward.setRequiredPoints(0);
        reward.setDiscountLabel("");
        for (String name : locations) {
            LocationMap map = new LocationMap();
            map.setName(name);
            // The location names are what the adapter's label shows.
            reward.getLocations().add(map);
        }
        return reward;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String qr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        // The bitmap's ARGB pixels are read row by row, with the bitmap width as stride.
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // RGBLuminanceSource turns the pixels into grey levels and HybridBinarizer into black and
        // white. QRCodeReader.decode throws when no code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }
}
