// Stand-in for Google Play services on the device (Robolectric's device has no such package): the
// availability check answers as on a device that has Play services installed and up to date, unless a
// test sets `availability` to another ConnectionResult code (a device without them, say).
package com.e1c.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

    public static int availability = ConnectionResult.SUCCESS;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        // Ignores minVersion, unlike the real version check.
        return availability;
    }
}
