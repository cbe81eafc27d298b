// Stand-in for the native engine: PushNotificationService's natives (see Engine).
package com.e1c.stubs;

import com.e1c.mobile.PushNotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {

    @Implementation
    protected static void NativeFake() {
    }

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String title, String data, boolean isLocal, boolean openMessage) {
        Engine.record("PushNotificationService.NativeProcessNotification", base, text, title, data, isLocal, openMessage);
    }

    @Implementation
    protected static void NativeStoreNotification(String base, String text, String title, String data, boolean isLocal) {
        Engine.record("PushNotificationService.NativeStoreNotification", base, text, title, data, isLocal);
    }
}
