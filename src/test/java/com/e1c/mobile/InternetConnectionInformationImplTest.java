/*
 * Checks that InternetConnectionInformationImpl reads the connection type, expected speed and
 * roaming value from whatever network ConnectivityManager reports as active at each call. Between
 * asserts, the test switches the active network through Robolectric's shadow.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionInformationImplTest {

    private static NetworkInfo network(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void typeSpeedAndRoamingFollowTheActiveNetwork() {
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        // Taken from App.sActivity, which exists only once the activity has been set up.
        ConnectivityManager connectivity = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        InternetConnectionInformationImpl info = new InternetConnectionInformationImpl();

        // A roaming LTE connection gives speed 15000 and roaming value 0.
        NetworkInfo lte = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        lte.setRoaming(true);
        shadowOf(connectivity).setActiveNetworkInfo(lte);
        assertEquals(ConnectivityManager.TYPE_MOBILE, info.getInternetConnectionType());
        assertEquals(15000, info.getExpectedConnectionSpeed());
        assertEquals(0, info.getRoamingUsage());

        // EDGE without roaming gives speed 75 and roaming value 1.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(75, info.getExpectedConnectionSpeed());
        assertEquals(1, info.getRoamingUsage());

        // Wi-Fi gives speed 2000 and roaming value 2.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(ConnectivityManager.TYPE_WIFI, info.getInternetConnectionType());
        assertEquals(2000, info.getExpectedConnectionSpeed());
        assertEquals(2, info.getRoamingUsage());

        // With no active network, the type is -1 and the speed 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-1, info.getInternetConnectionType());
        assertEquals(0, info.getExpectedConnectionSpeed());
        app.destroy();
    }
}
