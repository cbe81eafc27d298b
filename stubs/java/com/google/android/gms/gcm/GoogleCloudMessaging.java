// Stands in for the GCM client and its server (no GCM client is served, no server can be reached):
// register issues a registration id for the senders.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    /** Registers the app with the senders and returns its registration id. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IllegalArgumentException("No senderIds");
        // Random id made locally; no server is contacted.
        return "gcm-" + UUID.randomUUID();
    }
}
