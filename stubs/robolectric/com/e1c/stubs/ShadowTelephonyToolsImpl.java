// Stand-in for the native engine: TelephonyToolsImpl's natives (see Engine).
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.TelephonyToolsImpl")
public class ShadowTelephonyToolsImpl {

    @Implementation
    protected static void NativePhoneStateChanged(long nativeHandle, String number, long timestamp, int state, int type) {
        Engine.record("TelephonyToolsImpl.NativePhoneStateChanged", nativeHandle, number, timestamp, state, type);
    }

    @Implementation
    protected static void NativeOnSmsReceive(long nativeHandle, String phoneNumber, String text, long timestamp) {
        Engine.record("TelephonyToolsImpl.NativeOnSmsReceive", nativeHandle, phoneNumber, text, timestamp);
    }
}
