// Stand-in for Firebase Cloud Messaging's com.google.firebase.iid.FirebaseInstanceId (a Google
// service not available here): gives the push token the app registers with its backend
// (POST /setFireBaseToken). Compiled with the app instead of the Firebase library.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The app instance's push id: one random token, made on first use and kept for the life of the
 * process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /**
     * Never null here, unlike Firebase, which returns null before registration finishes.
     */
    public String getToken() {
        return mToken;
    }
}
