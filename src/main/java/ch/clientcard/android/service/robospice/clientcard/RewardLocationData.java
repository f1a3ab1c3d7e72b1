package ch.clientcard.android.service.robospice.clientcard;

/**
 * A location a reward is valid at: the location's id and name.
 */
public class RewardLocationData {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
