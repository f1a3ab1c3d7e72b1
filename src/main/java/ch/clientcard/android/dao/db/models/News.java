package ch.clientcard.android.dao.db.models;

import java.io.Serializable;

/**
 * A news item of the company for one data version. getId() is the local row id, getMId() the
 * server id; date is yyyy-MM-dd HH:mm:ss; aspectRatio is the image's height / width (null when
 * unknown).
 */
public class News implements Serializable {

    private Long mId;
    private Integer mMId;
    private String mTitle;
    private String mText;
    private String mImageUrl;
    /**
     * Boxed so that it can be null. An image 1200 wide and 600 high gives 0.5.
     */
    private Float mAspectRatio;
    /**
     * Parsed only when a NewsModel is built, in a fixed GMT+1 zone. A value that fails to parse
     * gives that row order 0.
     */
    private String mDate;
    /**
     * Plain boolean, so it is false until set.
     */
    private boolean mIsSeen;
    private Long mVersion;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public Integer getMId() {
        return mMId;
    }

    public void setMId(Integer mId) {
        mMId = mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public Float getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(Float aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public boolean getIsSeen() {
        return mIsSeen;
    }

    public void setIsSeen(boolean isSeen) {
        mIsSeen = isSeen;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }
}
