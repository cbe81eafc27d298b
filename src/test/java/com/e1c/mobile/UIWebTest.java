package com.e1c.mobile;

import static com.e1c.mobile.UIViewTest.idle;
import static com.e1c.mobile.UIViewTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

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

    App app;
    UIWeb web;

    @Before
    public void startWithAWebView() {
        app = Robolectric.buildActivity(App.class).setup().get();
        UIView desktop = (UIView) UIView.create(7);
        sync(desktop, 0, 0, 0, 0, null, null, 4096);
        app.setDesktop(desktop);
        web = (UIWeb) UIWeb.create(11);
        sync(web, 10, 20, 200, 100, null, null, 0);
        System.out.println("A " + web.getWidth() + " " + web.width);
        desktop.doSyncChildren(new IView[] {web});
        System.out.println("B " + web.getWidth() + " " + web.width);
        idle(20);
    }

    @Test
    public void loadsAndReports() throws Exception {
        ShadowWebView shadow = shadowOf(web);
        web.loadData("<p>hi</p>", "html");
        System.out.println(shadow.getLastLoadDataWithBaseURL().data + shadow.getLastLoadDataWithBaseURL().mimeType);
        File file = File.createTempFile("page", ".txt");
        Files.write(file.toPath(), "plain".getBytes());
        System.out.println(web.loadFile(file.getPath(), "txt"));
        System.out.println(shadow.getLastLoadDataWithBaseURL().data + shadow.getLastLoadDataWithBaseURL().mimeType);
        System.out.println(web.loadFile(file.getPath() + "x", "txt"));
        web.loadHTMLString("<b>x</b>");
        System.out.println(shadow.getLastLoadDataWithBaseURL().data + shadow.getLastLoadDataWithBaseURL().mimeType);
        System.out.println(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/next"));
        shadow.getWebViewClient().onPageCommitVisible(web, "about:blank");
        web.runJSScript("1+1", true);
        System.out.println(shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        System.out.println(Engine.calls("UIWeb.NativeOnLoadStarting") + " " + Engine.calls("UIWeb.NativeOnLoadComplete") + Engine.calls("UIWeb.NativeOnJSResult"));
    }

    @Test
    public void touchFocusKeyboard() {
        int[] at = new int[2];
        web.getLocationInWindow(at);
        System.out.println(web.isFocusable() + " " + web.isFocusableInTouchMode() + " " + web.getWidth() + "x" + web.getHeight() + " " + Arrays.toString(at) + web.isShown() + web.getParent() + web.hasWindowFocus()+ web.isInTouchMode());
        long now = SystemClock.uptimeMillis();
        app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 6, 0));
        System.out.println(Engine.calls("UIView.NativeOnTouchEvent"));
        System.out.println(web.requestFocus() + " " + web.isFocused() + Engine.calls("UIWeb.NativeOnFocusChanged"));
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        System.out.println(imm.isActive(web));
        web.setVisibleKeyboard(true);
        System.out.println(shadowOf(imm).isSoftInputVisible());
        System.out.println(web.resetFocus() + " " + web.isFocused() + shadowOf(imm).isSoftInputVisible() + Engine.calls("UIWeb.NativeOnFocusChanged"));
    }
}
