// Stand-in for the native engine: UIView's natives that the engine hears (see Engine); the others keep
// Robolectric's defaults.
package com.e1c.stubs;

import com.e1c.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.Arrays;

@Implements(UIView.class)
public class ShadowUIView extends ShadowViewGroup {

    @Implementation
    protected static void NativeOnTouchEvent(long nativeView, int action, long timestamp, int primaryIndex,
            int pointerCount, int[] pointerIds, float[] pointerX, float[] pointerY, boolean unsafe) {
        // The arrays are shared and reused: the engine reads them during the call, so keep a copy.
        Engine.record("UIView.NativeOnTouchEvent", nativeView, action, timestamp, primaryIndex, pointerCount,
                Arrays.copyOf(pointerIds, pointerCount), Arrays.copyOf(pointerX, pointerCount),
                Arrays.copyOf(pointerY, pointerCount), unsafe);
    }

    @Implementation
    protected static void NativeActionItemClicked(long nativeView, int id) {
        Engine.record("UIView.NativeActionItemClicked", nativeView, id);
    }

    @Implementation
    protected static void NativeOnAnimationEnd(long nativeView, boolean finished) {
        Engine.record("UIView.NativeOnAnimationEnd", nativeView, finished);
    }
}
