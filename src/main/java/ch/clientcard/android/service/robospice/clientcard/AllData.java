package ch.clientcard.android.service.robospice.clientcard;

import java.util.List;

/**
 * The "data" object of the /All answer: the user, the company with its locations, the rewards,
 * the news and the feed cards' first-shown times.
 */
public class AllData {

    /**
     * Field names must match the JSON keys, since Gson maps them by name. Keys absent from the
     * answer leave their fields null.
     */
    private UserData user;
    private CompanyData company;
    private List<RewardData> rewards;
    private List<NewsData> news;
    private List<NotificationInfoData> notificationInfos;

    public UserData getUser() {
        return user;
    }

    public CompanyData getCompany() {
        return company;
    }

    public List<RewardData> getRewards() {
        return rewards;
    }

    public List<NewsData> getNews() {
        return news;
    }

    public List<NotificationInfoData> getNotificationInfos() {
        return notificationInfos;
    }
}
