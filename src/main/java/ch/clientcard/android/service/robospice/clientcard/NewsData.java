package ch.clientcard.android.service.robospice.clientcard;

/**
 * A news item in the /All answer (date yyyy-MM-dd HH:mm:ss; aspectRatio image height / width);
 * isSeen is per user.
 */
public class NewsData {

    private Integer id;
    private String title;
    private String text;
    private String imageUrl;
    /**
     * Height divided by width: an image 600 wide and 300 high gives 0.5. It may be null.
     */
    private Float aspectRatio;
    private String date;
    /**
     * Gson reads the JSON key "isSeen". As a primitive, an absent key reads as false.
     */
    private boolean isSeen;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Float getAspectRatio() {
        return aspectRatio;
    }

    public String getDate() {
        return date;
    }

    public boolean getIsSeen() {
        return isSeen;
    }
}
