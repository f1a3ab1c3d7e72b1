package ch.clientcard.android.service.robospice.result;

/**
 * Common part of every server answer: an HTTP-style status (200 is success, 400 an error) and a
 * message to show the user.
 */
public class BaseResult {

    /**
     * Stays 0 when never set, which counts as neither success (200) nor the error status (400).
     */
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
