// Stand-in for the native engine: UIThread's natives (see Engine).
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIThread")
public class ShadowUIThread {

    @Implementation
    protected static void NativeHourglassSync() {
        Engine.record("UIThread.NativeHourglassSync");
    }

    @Implementation
    protected static void PerformOnSystemThread(long handle) {
        Engine.record("UIThread.PerformOnSystemThread", handle);
    }

    @Implementation
    protected static void timerCallback(long handle) {
        Engine.record("UIThread.timerCallback", handle);
    }

    @Implementation
    protected static void workItemCallback(long handle) {
        Engine.record("UIThread.workItemCallback", handle);
    }
}
