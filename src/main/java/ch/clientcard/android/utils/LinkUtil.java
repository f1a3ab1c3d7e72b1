package ch.clientcard.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps.
 */
public class LinkUtil {

    private LinkUtil() {
    }

    /**
     * Opens a mail app with a new mail to email (may be empty) with the subject and body filled
     * in.
     */
    public static void sendMail(Context context, String email, String subject, String body) {
        // ACTION_SENDTO with a mailto: uri offers only apps that handle mail. With an empty email
        // the uri is just "mailto:".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Throws ActivityNotFoundException when no app handles mailto:.
        context.startActivity(intent);
    }
}
