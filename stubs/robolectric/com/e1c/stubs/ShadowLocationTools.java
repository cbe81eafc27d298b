// Stand-in for the native engine: LocationTools' natives (see Engine).
package com.e1c.stubs;

import android.location.Location;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.LocationTools")
public class ShadowLocationTools {

    @Implementation
    protected static void NativeOnLocationChanged(long nativeHandle, long nativeContext, Location location) {
        Engine.record("LocationTools.NativeOnLocationChanged", nativeHandle, nativeContext, location);
    }

    @Implementation
    protected static void NativeOnOperationFinished(long nativeContext, boolean result, int typeOperation) {
        Engine.record("LocationTools.NativeOnOperationFinished", nativeContext, result, typeOperation);
    }

    @Implementation
    protected static void NativeOnProviderStatusChanged(long nativeContext, String provider, boolean status) {
        Engine.record("LocationTools.NativeOnProviderStatusChanged", nativeContext, provider, status);
    }

    @Implementation
    protected static void NativeOnGeofenceBorderCrossed(long nativeContext,
            @ClassName("com.e1c.mobile.LocationTools$SimpleGeofence") Object geoFence, int typeBorderCrossed, String group) {
        Engine.record("LocationTools.NativeOnGeofenceBorderCrossed", nativeContext, geoFence, typeBorderCrossed, group);
    }
}
