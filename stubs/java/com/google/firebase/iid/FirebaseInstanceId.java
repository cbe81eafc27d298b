// Stand-in for Firebase's instance id client (no longer served); only the members called.
// Temporary: it lets PushNotificationService compile until the notifications issue brings its own.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
