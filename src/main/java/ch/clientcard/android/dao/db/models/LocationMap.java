package ch.clientcard.android.dao.db.models;

import java.io.Serializable;

/**
 * One location a reward is valid at: getId() is the location's server id (Location.getMId() as a
 * number) and getName() its name. Stored with its reward.
 */
public class LocationMap implements Serializable {

    /**
     * Compare with Long.valueOf(location.getMId()). A plain equals between a Long and a String is
     * always false.
     */
    private Long mId;
    private String mName;
    private Long mVersion;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }
}
