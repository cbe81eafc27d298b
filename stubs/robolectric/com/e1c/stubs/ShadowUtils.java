// Stand-in for the native engine: Utils' natives (see Engine).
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
}
