// Stand-in for the native engine: App's natives (see Engine).
package com.e1c.stubs;

import com.e1c.mobile.App;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {

    @Implementation
    protected static long NativeStartRuntime(App activity) {
        Engine.record("App.NativeStartRuntime", activity);
        // Gives 1 unless a run has set an answer, and starts nothing.
        return Engine.answerOf("App.NativeStartRuntime", 1L);
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int width, int height, int bottomPadding) {
        Engine.record("App.NativeOnDesktopVisibleAreaChanged", width, height, bottomPadding);
    }

    @Implementation
    protected static void NativeOnLowMemory() {
        Engine.record("App.NativeOnLowMemory");
    }

}
