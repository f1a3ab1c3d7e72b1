package ch.clientcard.android.service.robospice.result.data;

/**
 * Body of /Feedback: the user token and the feedback text (with the sender's name, email and
 * company appended).
 */
public class Feedback {

    private String token;
    private String text;

    /**
     * text is sent as given; the sender's name, email and company are appended before this object
     * is built.
     */
    public Feedback(String token, String text) {
        this.token = token;
        this.text = text;
    }
}
