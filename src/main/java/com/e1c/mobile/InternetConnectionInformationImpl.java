/*
 * Reports the device's active network to native code: its ConnectivityManager type, whether a
 * mobile link is roaming, and a fixed expected-speed figure chosen by link type and mobile
 * subtype. Each call reads the current active network, so the answers follow changes without any
 * cached state.
 */
package com.e1c.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;

class InternetConnectionInformationImpl
{
    /**
     * Fetched once from the activity in the constructor, so App.sActivity must already be set when
     * the object is created.
     */
    private ConnectivityManager connectivityManager;

    @Keep
    public InternetConnectionInformationImpl()
    {
        super();

        connectivityManager = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Keep
    public int getExpectedConnectionSpeed()
    {
        // Stays 0 when there is no connected network, and for connected types other than Wi-Fi and
        // mobile.
        int val = 0;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected())
        {
            int type = info.getType();
            int subType = info.getSubtype();

            // Every Wi-Fi connection gets the same figure, whatever its real link rate.
            if (type == ConnectivityManager.TYPE_WIFI)
            {
                val = 2000;
            }
            else if (type == ConnectivityManager.TYPE_MOBILE)
            {
                switch (subType)
                {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        val = 75;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        val = 40;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        val = 75;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        val = 700;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        val = 1000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        val = 100;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        val = 8000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        val = 12000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        val = 1200;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        val = 3700;
                        break;
                        // These are only recognized on API level 11 and above
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        val = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 1500 : 1000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        val = 5000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        val = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 15000 : 1000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        val = 25;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        val = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 15000 : 1000;
                        break;
                    // Unknown and unlisted subtypes get 1000, the same value the API-level checks
                    // above use on older releases.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        val = 1000;
                        break;
                }
            }
        }

        return val;
    }

    @Keep
    public int getInternetConnectionType()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected())
        {
            // Returns the ConnectivityManager type constant, for example TYPE_WIFI or TYPE_MOBILE.
            return info.getType();
        }

        // -1 means no network is connected.
        return -1;
    }

    @Keep
    public int getRoamingUsage()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            // 0 means the mobile link is roaming and 1 means it is not. Any other case returns 2:
            // no network, not connected, or a non-mobile network.
            return info.isRoaming() ? 0 : 1;
        }

        return 2;
    }
}
