/*
 * Runs off the UI thread when RoboSpice calls loadDataFromNetwork. It posts the token, and only
 * when the answer exists and has status 200 does it turn each server object into its database
 * model, stamp it with mVersion and save it through the services from DaoServiceFactory. The to*
 * methods copy field by field: toCompany nests toLocation for each location, and toReward builds a
 * LocationMap for each reward location. The answer is returned in every case, so the caller still
 * sees the status and message when nothing was saved.
 */
package ch.clientcard.android.service.robospice.request;

import ch.clientcard.android.dao.db.models.Company;
import ch.clientcard.android.dao.db.models.Location;
import ch.clientcard.android.dao.db.models.LocationMap;
import ch.clientcard.android.dao.db.models.News;
import ch.clientcard.android.dao.db.models.NotificationInfo;
import ch.clientcard.android.dao.db.models.Reward;
import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.service.db.CompanyDBService;
import ch.clientcard.android.service.db.DaoServiceFactory;
import ch.clientcard.android.service.db.NewsDBService;
import ch.clientcard.android.service.db.NotificationInfoDBService;
import ch.clientcard.android.service.db.RewardDBService;
import ch.clientcard.android.service.db.UserDBService;
import ch.clientcard.android.service.robospice.RestService;
import ch.clientcard.android.service.robospice.clientcard.AllData;
import ch.clientcard.android.service.robospice.clientcard.AllDataResult;
import ch.clientcard.android.service.robospice.clientcard.CompanyData;
import ch.clientcard.android.service.robospice.clientcard.LocationData;
import ch.clientcard.android.service.robospice.clientcard.NewsData;
import ch.clientcard.android.service.robospice.clientcard.NotificationInfoData;
import ch.clientcard.android.service.robospice.clientcard.RewardData;
import ch.clientcard.android.service.robospice.clientcard.RewardLocationData;
import ch.clientcard.android.service.robospice.clientcard.UserData;
import ch.clientcard.android.service.robospice.data.TokenData;
import ch.clientcard.android.utils.Settings;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Syncs from the server (POST /All). On status 200 the user, the company with its locations, the
 * rewards, the news and the feed cards' times are stored under the given data version, and the
 * company's currency and point exchange go into Settings; the caller then switches to that
 * version. Any other status stores nothing.
 */
public class AllDataRequest extends RetrofitSpiceRequest<AllDataResult, RestService> {

    /**
     * User token sent in the /All body.
     */
    private String mToken;
    /**
     * Data version given to every row this request saves: the user, the company, each location,
     * each reward and its location entries, each news item and each notification info.
     */
    private long mVersion;

    public AllDataRequest(String token, long version) {
        super(AllDataResult.class, RestService.class);
        mToken = token;
        mVersion = version;
    }

    @Override
    public AllDataResult loadDataFromNetwork() throws Exception {
        // An exception here, such as a network failure, leaves this method before anything is
        // saved, and RoboSpice reports the request as failed.
        AllDataResult result = getService().getAll(new TokenData(mToken));
        // The null check comes first, so a missing answer is never dereferenced. A 400 answer, for
        // example, skips the save and goes back to the caller unchanged.
        if (result != null && result.getStatus() == 200) {
            // A 200 answer must carry data with a user, a company and the reward, news and
            // notification-info lists. save reads each of them without a null check, so a missing
            // one throws and fails the request.
            save(result.getData());
        }
        return result;
    }

    /**
     * Saves in this order: user, company, rewards, news, notification infos, then the two Settings
     * values. If a save throws partway through, the rows already saved stay stored under mVersion
     * and Settings is not touched.
     */
    private void save(AllData data) {
        DaoServiceFactory factory = DaoServiceFactory.getInstance();
        factory.getService(UserDBService.class).save(toUser(data.getUser()));
        factory.getService(CompanyDBService.class).save(toCompany(data.getCompany()));
        for (RewardData reward : data.getRewards()) {
            factory.getService(RewardDBService.class).save(toReward(reward));
        }
        for (NewsData news : data.getNews()) {
            factory.getService(NewsDBService.class).save(toNews(news));
        }
        for (NotificationInfoData info : data.getNotificationInfos()) {
            NotificationInfo notificationInfo = new NotificationInfo(null, info.getItemId(), info.getType(), info.getTimeShowed());
            // The version is set after construction because the constructor call above does not
            // take it.
            notificationInfo.setVersion(mVersion);
            factory.getService(NotificationInfoDBService.class).save(notificationInfo);
        }
        // Currency and point exchange go into Settings, which holds no version, so they take the
        // new values at once, before the caller switches to mVersion.
        Settings.getInstance().setCurrency(data.getCompany().getCurrency());
        Settings.getInstance().setCurrencyExchange(data.getCompany().getCurrencyExchange());
    }

    private User toUser(UserData data) {
        User user = new User();
        // The server's id is kept in the MId field.
        user.setMId(data.getId());
        user.setFirstName(data.getFirstName());
        user.setLastName(data.getLastName());
        user.setEmail(data.getEmail());
        user.setPhone(data.getPhone());
        user.setPhoneVerified(data.getPhoneVerified());
        user.setBirthday(data.getBirthday());
        user.setGender(data.getGender());
        user.setProfileImage(data.getProfileImage());
        user.setPoints(data.getPoints());
        user.setDateCreated(data.getDateCreated());
        user.setVersion(mVersion);
        return user;
    }

    private Company toCompany(CompanyData data) {
        Company company = new Company();
        company.setMId(data.getId());
        company.setName(data.getName());
        company.setLogo(data.getLogo());
        company.setPartnerUrl(data.getPartnerUrl());
        company.setMecMobileUrl(data.getMecMobileUrl());
        company.setBooking(data.getBooking());
        company.setGooglePlay(data.getGooglePlay());
        company.setAppStore(data.getAppStore());
        // Locations are appended to the list that a new Company returns, so getLocations() must
        // not be null on a fresh object.
        for (LocationData locationData : data.getLocations()) {
            company.getLocations().add(toLocation(locationData));
        }
        company.setVersion(mVersion);
        return company;
    }

    private Location toLocation(LocationData data) {
        Location location = new Location();
        // The location's MId is text, so the server id is converted; an id of 42 is stored as
        // "42".
        location.setMId(String.valueOf(data.getId()));
        location.setName(data.getName());
        location.setAddress(data.getAddress());
        location.setZip(data.getZip());
        location.setCity(data.getCity());
        location.setPhone(data.getPhone());
        location.setLat(data.getLat());
        location.setLon(data.getLon());
        // The seven pairs of opening start and end times are copied unchanged from the server.
        location.setDay1start(data.getDay1start());
        location.setDay1end(data.getDay1end());
        location.setDay2start(data.getDay2start());
        location.setDay2end(data.getDay2end());
        location.setDay3start(data.getDay3start());
        location.setDay3end(data.getDay3end());
        location.setDay4start(data.getDay4start());
        location.setDay4end(data.getDay4end());
        location.setDay5start(data.getDay5start());
        location.setDay5end(data.getDay5end());
        location.setDay6start(data.getDay6start());
        location.setDay6end(data.getDay6end());
        location.setDay7start(data.getDay7start());
        location.setDay7end(data.getDay7end());
        location.setVersion(mVersion);
        return location;
    }

    private Reward toReward(RewardData data) {
        Reward reward = new Reward();
        reward.setMId(data.getId());
        reward.setTitle(data.getTitle());
        reward.setImageUrl(data.getImageUrl());
        reward.setAspectRatio(data.getAspectRatio());
        reward.setOfferValue(data.getOfferValue());
        reward.setCurrency(data.getCurrency());
        reward.setRequiredPoints(data.getRequiredPoints());
        reward.setDiscountLabel(data.getDiscountLabel());
        reward.setValidUntil(data.getValidUntil());
        reward.setValidFor(data.getValidFor());
        reward.setNotes(data.getNotes());
        // The seen flag comes from the server, so a reward that was marked seen through
        // RewardSeenRequest arrives already seen on the next sync.
        reward.setIsSeen(data.getIsSeen());
        // Each reward location becomes a LocationMap holding only the id and the name, stamped
        // with the same version as the reward.
        for (RewardLocationData locationData : data.getLocations()) {
            LocationMap map = new LocationMap();
            map.setId(locationData.getId());
            map.setName(locationData.getName());
            map.setVersion(mVersion);
            reward.getLocations().add(map);
        }
        reward.setVersion(mVersion);
        return reward;
    }

    private News toNews(NewsData data) {
        News news = new News();
        news.setMId(data.getId());
        news.setTitle(data.getTitle());
        news.setText(data.getText());
        news.setImageUrl(data.getImageUrl());
        news.setAspectRatio(data.getAspectRatio());
        news.setDate(data.getDate());
        // The seen flag comes from the server, as it does for rewards.
        news.setIsSeen(data.getIsSeen());
        news.setVersion(mVersion);
        return news;
    }
}
