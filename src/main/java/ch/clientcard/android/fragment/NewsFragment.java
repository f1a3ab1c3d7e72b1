/*
 * Shows a scrollable news feed that mixes stored news items with generated loyalty, shopping and
 * welcome cards. `update` reads companies, news and the user for a data version, builds the
 * models, replaces the shared `mNewsList` that the adapter displays, and then notifies the
 * adapter. It is run from `initData`, from `refresh` and from two EventBus handlers, and it needs
 * `mapViews` to have created `mAdapter` first. Generated cards are placed by comparing the user's
 * creation date with the order of sortable items. Each rebuild posts the number of unseen news
 * items as a `NewsCountEvent`.
 */
package ch.clientcard.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.clientcard.android.MainActivity;
import ch.clientcard.android.R;
import ch.clientcard.android.adapter.news.LoyaltyListener;
import ch.clientcard.android.adapter.news.LoyaltyModel;
import ch.clientcard.android.adapter.news.NewsAdapter;
import ch.clientcard.android.adapter.news.NewsListener;
import ch.clientcard.android.adapter.news.NewsModel;
import ch.clientcard.android.adapter.news.ShoppingListener;
import ch.clientcard.android.adapter.news.ShoppingModel;
import ch.clientcard.android.adapter.news.WelcomeNewsListener;
import ch.clientcard.android.adapter.news.WelcomeNewsModel;
import ch.clientcard.android.base.BaseActivity;
import ch.clientcard.android.base.adapter.BaseDivisibleModel;
import ch.clientcard.android.base.adapter.BaseModel;
import ch.clientcard.android.base.adapter.BaseSortableModel;
import ch.clientcard.android.base.adapter.DividerItemDecoration;
import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.News;
import ch.clientcard.android.dao.db.models.NotificationInfo;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.events.NewsCountEvent;
import ch.clientcard.android.events.ProfileEvent;
import ch.clientcard.android.events.UpdateListEvent;
import ch.clientcard.android.models.NotificationInfoType;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.NewsDBService;
import ch.clientcard.android.service.db.NotificationInfoDBService;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewsFragment extends BaseRNFragment {

    private static final Integer LOYALTY_ID = 1;
    private static final Integer WELCOME_ID = 2;
    private static final Integer SHOPPING_ID = 3;

    /**
     * Backing list handed to `NewsAdapter` in `mapViews`; `update` clears and refills this same
     * instance, so the adapter keeps its reference and only needs `notifyDataSetChanged`.
     */
    private List<BaseModel> mNewsList = new ArrayList<>();
    private NewsAdapter mAdapter;

    private int mCompanyListSize;

    protected void initData(Bundle savedInstanceState) {
        update(mSettings.getCurrentVersion());
    }

    public void initToolbar(View rootView) {
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    }

    /**
     * Returns false and leaves the current list untouched when no company exists for this version;
     * `refresh` passes that result back to its caller.
     */
    private boolean update(long version) {
        List<Company> company = DaoServiceFactory.getInstance().getService(CompanyDBService.class).readAll(version);
        if (company.isEmpty()) {
            return false;
        }
        // Only the first company's location count is used, and it is pushed to the adapter before
        // any models are built.
        mCompanyListSize = company.get(0).getLocations().size();
        mAdapter.setCompanyListSize(mCompanyListSize);

        List<News> newsList = DaoServiceFactory.getInstance().getService(NewsDBService.class).readAll(version);
        List<BaseModel> models = new ArrayList<>();
        for (News news : newsList) {
            NewsModel model = new NewsModel(news, mNewsListener);
            model.setHasTopDivider(true);
            models.add(model);
        }
        // Cards are added in a fixed sequence (shopping if scanning is enabled, then loyalty, then
        // welcome), and each one goes through `findPosition` against the list as it stands at that
        // moment.
        if (getResources().getBoolean(R.bool.allowScan)) {
            addShopping(models);
        }
        addLoyalty(models);
        addWelcome(models, version);
        // Only the final entry gets a bottom divider; on an empty list `baseModel` is null and
        // `instanceof` is false, so nothing happens.
        BaseModel baseModel = models.isEmpty() ? null : models.get(models.size() - 1);
        if (baseModel instanceof BaseDivisibleModel) {
            ((BaseDivisibleModel) baseModel).setHasBottomDivider(true);
        }

        mNewsList.clear();
        mNewsList.addAll(models);
        // Counts from `mNewsList`, so it must run after the list has been refilled.
        updateCountNews();
        mAdapter.notifyDataSetChanged();
        setTitle(getResources().getString(R.string.news));
        return true;
    }

    private WelcomeNewsListener mWelcomeNewsListener = new WelcomeNewsListener() {
        @Override
        public void onItemClick(WelcomeNewsModel model) {
            ((MainActivity) getActivity()).openWelcomeNews();
        }
    };

    /**
     * The score is truncated for the count and plural form, e.g. 2.5 gives 2 and "points" for 2,
     * while the template is chosen by whether a fractional part exists; that template gets the
     * score itself, e.g. 2.50.
     */
    private void addLoyalty(List<BaseModel> models) {
        float currentLoyaltyScore = mSettings.getCurrencyExchange();
        // Passed as the first format argument of both currency templates.
        final int INT_EXCHANGE = 1;
        String currency = mSettings.getCurrency();

        int points = 0;
        if (currentLoyaltyScore != 0) {
            points = (int) currentLoyaltyScore;
        }
        String pointsText = getContext().getResources().getQuantityString(R.plurals.points_plural, points, points);
        int id;
        // For a negative fractional score the remainder is negative, e.g. -2.5 % 1 = -0.5, so the
        // whole-number template is used with points = -2.
        if (currentLoyaltyScore % 1 > 0) {
            id = R.string.currency_template;
        } else {
            id = R.string.currency_template_d;
        }
        // Fractional values use '.' as the decimal separator
        String text;
        if (currentLoyaltyScore % 1 > 0) {
            // The replacement covers every comma in the formatted string, including any in the
            // currency or the plural text, not only the decimal separator.
            text = getResources().getString(id, INT_EXCHANGE, currentLoyaltyScore, currency, pointsText).replace(',', '.');
        } else {
            text = getResources().getString(id, INT_EXCHANGE, points, currency, pointsText);
        }
        LoyaltyModel model = new LoyaltyModel(text, mLoyaltyListener);
        model.setHasTopDivider(true);
        // The card is dropped if there is no user or if the user's date cannot be parsed, because
        // `findPosition` then inserts nothing.
        findPosition(models, model);
    }

    private LoyaltyListener mLoyaltyListener = model -> {
        onBonus();
    };

    private void onBonus() {
        final Bundle bundle = new Bundle();
        bundle.putString("TITLE_KEY", getResources().getString(R.string.bonus_program));
        // The URL joins the base URL and the bonus path, then localises it with the company id and
        // locale resources; the result is opened in a `WebViewFragment` under the title and URL
        // keys.
        final String url = Constants.getLocalizedUrl(Constants.getBaseUrl() + getResources().getString(R.string.BonusURL_VALUE),
                getString(R.string.CompanyIdValue), getResources().getString(R.string.locale));
        bundle.putString("URL_KEY", url);
        ((BaseActivity) getActivity()).openFragment(WebViewFragment.class, true, bundle);
    }

    private ShoppingListener mShoppingListener = model -> {
        onHowItWorks();
    };

    /**
     * Same flow as `onBonus`, but with the how-it-works title and path.
     */
    private void onHowItWorks() {
        final Bundle bundle = new Bundle();
        bundle.putString("TITLE_KEY", getResources().getString(R.string.how_it_works));
        final String url = Constants.getLocalizedUrl(Constants.getBaseUrl() + getResources().getString(R.string.HowItWorksURL_VALUE),
                getString(R.string.CompanyIdValue), getResources().getString(R.string.locale));
        bundle.putString("URL_KEY", url);
        ((BaseActivity) getActivity()).openFragment(WebViewFragment.class, true, bundle);
    }

    /**
     * The cast requires the host activity to be a `MainActivity`; the same applies to the welcome
     * listener.
     */
    private NewsListener mNewsListener = model -> ((MainActivity) getActivity()).openNews(model.getModel());

    /**
     * No welcome card is added when this version has no user; the card shows the first user's
     * first name and the team name built from the company-name resource.
     */
    private void addWelcome(List<BaseModel> models, long version) {
        List<User> user = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(version);
        if (user.isEmpty()) {
            return;
        }
        User userItem = user.get(0);
        String name = getResources().getString(R.string.company_team, getResources().getString(R.string.company_name));

        WelcomeNewsModel welcomeModel = new WelcomeNewsModel(userItem.getFirstName(), name, mWelcomeNewsListener);
        welcomeModel.setHasTopDivider(true);

        findPosition(models, welcomeModel);
    }

    private void addShopping(List<BaseModel> models) {
        ShoppingModel model = new ShoppingModel(mShoppingListener);
        model.setHasTopDivider(true);
        findPosition(models, model);
    }

    private void findPosition(List<BaseModel> models, BaseModel baseModel) {
        // Reads the user with the current settings version, not with the version passed to
        // `update`.
        List<User> user = DaoServiceFactory.getInstance().getService(UserDBService.class).readAll(mSettings.getCurrentVersion());
        if (user.isEmpty()) {
            return;
        }
        User userItem = user.get(0);
        try {
            SimpleDateFormat format = new SimpleDateFormat(Constants.FORMAT_DATA_TEMPLATE, Locale.getDefault());
            // The creation date is parsed in a fixed GMT+1 zone, whatever the device zone is.
            TimeZone zone = TimeZone.getTimeZone("GMT+1:00");
            format.setTimeZone(zone);
            Date date = format.parse(userItem.getDateCreated());
            // Insert before the first sortable item older than the user's creation date
            int position = 0;
            // Compares the parsed date in epoch milliseconds with each sortable item's order and
            // stops at the first item whose order is smaller. If no item qualifies, `position`
            // ends at the last index, so with three items the card goes in at index 2, before the
            // final item. On an empty list it goes in at 0.
            for (int i = 0; i < models.size(); i++) {
                position = i;
                BaseModel item = models.get(i);
                if (item instanceof BaseSortableModel) {
                    long order = ((BaseSortableModel) item).getOrder();
                    if (date.getTime() > order) {
                        position = i;
                        break;
                    }
                }
            }
            models.add(position, baseModel);
        } catch (ParseException e) {
            // A parse failure is only logged, and the model is not inserted.
            Log.e(NewsAdapter.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Looks up the stored notification info for the type and id, or creates an unsaved one stamped
     * with the current time. Its time-shown value becomes the order of a sortable model.
     */
    private NotificationInfo getNotificationInfo(NotificationInfoType type, Integer id, BaseModel model) {
        NotificationInfo result = DaoServiceFactory.getInstance().getService(NotificationInfoDBService.class)
                .find(type, id);
        if (result == null) {
            result = new NotificationInfo(null, id, type.getValue(), Calendar.getInstance().getTimeInMillis());
        }
        if (model instanceof BaseSortableModel) {
            ((BaseSortableModel) model).setOrder(result.getTimeShowed());
        }
        return result;
    }

    /**
     * Only `NewsModel` entries whose news is not marked seen are counted; the generated cards
     * never contribute to the count.
     */
    private void updateCountNews() {
        int count = 0;
        for (BaseModel model : mNewsList) {
            if (model instanceof NewsModel) {
                if (!((NewsModel) model).getModel().getIsSeen()) {
                    count++;
                }
            }
        }
        EventBus.getDefault().post(new NewsCountEvent(count));
    }

    @Override
    protected void mapViews(View view) {
        // The adapter is created here, around the shared list; `update` relies on it already
        // existing.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listNews);
        mAdapter = new NewsAdapter(mNewsList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelOffset(R.dimen.news_divider)));
    }

    @Override
    public boolean refresh(long version) {
        return update(version);
    }

    @Override
    public String getPopBakStackTag() {
        return getGlobalTag();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_news;
    }

    @Override
    public String getFragmentName() {
        // Appending the hash code makes the name differ per instance, while `getGlobalTag` stays
        // the same for every instance.
        return NewsFragment.class.getName() + hashCode();
    }

    public static String getGlobalTag() {
        return NewsFragment.class.getName();
    }

    /**
     * Both subscribers run on the main thread and rebuild the list with the current settings
     * version, ignoring any other event values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateListEvent event) {
        if (UpdateListEvent.NEWS.equals(event)) {
            refresh(mSettings.getCurrentVersion());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProfileEvent event) {
        if (event.equals(ProfileEvent.UPDATE)) {
            refresh(mSettings.getCurrentVersion());
        }
    }
}
