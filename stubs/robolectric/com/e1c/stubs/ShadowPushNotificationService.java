// Stand-in for the native engine: PushNotificationService's natives (see Engine).
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.PushNotificationService")
public class ShadowPushNotificationService {

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String title, String data, boolean isLocal, boolean openMessage) {
        Engine.record("PushNotificationService.NativeProcessNotification", base, text, title, data, isLocal, openMessage);
    }
}
