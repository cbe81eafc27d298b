// Stand-in for the native engine: UIText's native painting call (see Engine).
package com.e1c.stubs;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIText")
public class ShadowUIText extends ShadowUIView {

    @Implementation
    protected static void NativeOnDraw(long ref, @ClassName("com.e1c.mobile.GraphicsImpl") Object graphics,
            int width, int height) {
        Engine.record("UIText.NativeOnDraw", ref, graphics, width, height);
    }
}
