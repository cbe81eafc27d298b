/*
 * Checks UIWeb, a WebView subclass, against Robolectric's ShadowWebView. It covers content
 * loading, the WebViewClient callbacks and script results, each reported to the engine with the
 * view's handle 11. Each test builds an App with a desktop and places the web view at (10, 20),
 * 200 x 100, reusing UIViewTest's sync and idle helpers.
 */
package com.e1c.mobile;

import static com.e1c.mobile.UIViewTest.idle;
import static com.e1c.mobile.UIViewTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.e1c.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UIWebTest {

    UIWeb web;

    @Before
    public void startWithAWebView() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        UIView desktop = (UIView) UIView.create(7);
        sync(desktop, 0, 0, 0, 0, null, null, 4096);
        app.setDesktop(desktop);
        web = (UIWeb) UIWeb.create(11);
        sync(web, 10, 20, 200, 100, null, null, 0);
        desktop.doSyncChildren(new IView[] {web});
        // Lets the posted layout run before the tests touch the view.
        idle(20);
    }

    @Test
    public void loadsDataAndReportsALinkTapAPageShownAndAScriptResult() throws Exception {
        ShadowWebView shadow = shadowOf(web);
        // The second argument is a type name: "html" reaches the WebView as the MIME type
        // text/html.
        web.loadData("<p>hi</p>", "html");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadow.getLastLoadDataWithBaseURL().mimeType);
        File file = File.createTempFile("page", ".txt");
        Files.write(file.toPath(), "plain".getBytes());
        // A file's bytes are loaded as data, with the MIME type taken from the type name: "txt"
        // gives text/plain.
        assertTrue(web.loadFile(file.getPath(), "txt"));
        assertEquals("plain", shadow.getLastLoadDataWithBaseURL().data);
        assertEquals("text/plain", shadow.getLastLoadDataWithBaseURL().mimeType);
        // A path that does not exist gives false rather than an exception.
        assertFalse(web.loadFile(file.getPath() + ".gone", "txt"));
        web.loadHTMLString("<b>x</b>");
        assertEquals("<b>x</b>", shadow.getLastLoadDataWithBaseURL().data);

        // The browser asks before following a tapped link: the engine decides, the view stays.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/next"));
        assertEquals(Arrays.asList(11L, "http://127.0.0.1/next"),
                Arrays.asList(Engine.last("UIWeb.NativeOnLoadStarting").args));
        // Robolectric does not render pages, so the test calls onPageCommitVisible itself; the
        // engine gets the handle and the URL.
        shadow.getWebViewClient().onPageCommitVisible(web, "about:blank");
        assertEquals(Arrays.asList(11L, "about:blank"), Arrays.asList(Engine.last("UIWeb.NativeOnLoadComplete").args));

        web.runJSScript("1+1", true);
        assertEquals("1+1", shadow.getLastEvaluatedJavascript());
        // The script result comes back through the callback Robolectric kept. Delivering "2" to it
        // reports the value with the handle.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Arrays.asList(11L, "2"), Arrays.asList(Engine.last("UIWeb.NativeOnJSResult").args));
    }

    @Test
    public void syncPlacesTheViewAndTouchesReachTheEngine() {
        assertEquals(10f, web.getTranslationX(), 0);
        assertEquals(20f, web.getTranslationY(), 0);
        // Robolectric's WebView keeps no frame, so the window can't hit it: the touch goes to it directly.
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0));
        Engine.Call call = Engine.last("UIView.NativeOnTouchEvent");
        assertEquals(Arrays.asList(11L, MotionEvent.ACTION_DOWN), Arrays.asList(call.args).subList(0, 2));
        assertEquals(true, call.arg(8));
        // The same eleven-finger event as in UIViewTest gives the engine a count of 11 here too.
        web.dispatchTouchEvent(UIViewTest.fingers(11));
        assertEquals(11, Engine.last("UIView.NativeOnTouchEvent").arg(4));
    }

    @Test
    public void aPageOrAScriptEndingAfterDetachIsNotReported() {
        ShadowWebView shadow = shadowOf(web);
        web.runJSScript("1+1", true);
        // After the detach, the callbacks below still fire on the WebView, but none of them may
        // reach the engine.
        web.detachNative();
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/next");
        shadow.getWebViewClient().onPageCommitVisible(web, "about:blank");
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        // The sum checks all three callbacks at once.
        assertEquals(0, Engine.calls("UIWeb.NativeOnLoadStarting").size() + Engine.calls("UIWeb.NativeOnLoadComplete").size()
                + Engine.calls("UIWeb.NativeOnJSResult").size());
    }
}
