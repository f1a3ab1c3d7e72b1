package ch.clientcard.android.service.robospice.data;

/**
 * Body of /NewsSeen: the user token and the id of the news item the user has seen.
 */
public class NewsSeenData {

    private String token;
    /**
     * Boxed, so a null id stays null instead of becoming zero.
     */
    private Long newsId;

    public NewsSeenData(String token, Long newsId) {
        this.token = token;
        this.newsId = newsId;
    }
}
