// Stands in for Firebase's instance id and the FCM server behind it (neither can be had here): it
// issues this app instance a token of its own, made when first asked for.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    /** The FCM registration token of this app instance. */
    public synchronized String getToken() {
        if (token == null)
            token = "fcm-" + UUID.randomUUID();
        return token;
    }
}
