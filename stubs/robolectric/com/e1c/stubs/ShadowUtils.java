// Stand-in for the native engine: Utils' natives, the engine's embedded resources and strings (see Engine).
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Utils")
public class ShadowUtils {

    @Implementation
    protected static String NativeLoadStringWithParam(String resourceName, String paramName) {
        Engine.record("Utils.NativeLoadStringWithParam", resourceName, paramName);
        return Engine.answerOf("Utils.NativeLoadStringWithParam", null);
    }

    @Implementation
    protected static String NativeLoadString(String resourceName) {
        Engine.record("Utils.NativeLoadString", resourceName);
        return Engine.answerOf("Utils.NativeLoadString", null);
    }

    @Implementation
    protected static byte[] NativeLoadEmbededResource(String resourceName) {
        Engine.record("Utils.NativeLoadEmbededResource", resourceName);
        return Engine.answerOf("Utils.NativeLoadEmbededResource", null);
    }
}
