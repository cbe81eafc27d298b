// Stand-in for the native engine: UIWeb's natives (see Engine); Robolectric's WebView stands in for the
// browser engine.
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(className = "com.e1c.mobile.UIWeb")
public class ShadowUIWeb extends ShadowWebView {

    @Implementation
    protected static void NativeOnLoadStarting(long nativeView, String url) {
        Engine.record("UIWeb.NativeOnLoadStarting", nativeView, url);
    }

    @Implementation
    protected static void NativeOnLoadComplete(long nativeView, String url) {
        Engine.record("UIWeb.NativeOnLoadComplete", nativeView, url);
    }

    @Implementation
    protected static void NativeOnFocusChanged(long nativeView, boolean focused) {
        Engine.record("UIWeb.NativeOnFocusChanged", nativeView, focused);
    }

    @Implementation
    protected static void NativeOnJSResult(long nativeView, String json) {
        Engine.record("UIWeb.NativeOnJSResult", nativeView, json);
    }
}
