/*
 * Checks UIAdView's banner against the ad-library stub: the load request, where a loaded ad is
 * placed, retries after failures, and how the banner follows App's lifecycle. Each test sets up
 * App with a desktop UIView and builds a 400 x 120 banner through the calls the engine makes.
 * ShadowAdView then plays the network's answers, and Engine records each call the banner makes to
 * AdView.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import com.e1c.stubs.Engine;
import com.e1c.stubs.ShadowAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UIAdViewTest {

    /**
     * loadAd is expected to get this unit even though doADSync is given a different id.
     */
    static final String TEST_UNIT = "ca-app-pub-3940256099942544/6300978111";

    ActivityController<App> controller;
    UIView desktop;

    @Before
    public void startWithDesktop() {
        controller = Robolectric.buildActivity(App.class).setup();
        desktop = (UIView) UIView.create(7);
        UIViewTest.sync(desktop, 0, 0, 0, 0, null, null, 4096);
        controller.get().setDesktop(desktop);
        UIViewTest.idle(20);
    }

    // The engine creates a 400 x 120 banner on the desktop and gives it its unit id.
    UIAdView banner() {
        UIAdView view = (UIAdView) UIAdView.create(8);
        UIViewTest.sync(view, 0, 0, 400, 120, null, null, 0);
        desktop.doSyncChildren(new IView[] {view});
        view.doADSync("ca-app-pub-1/2", true, 400, 120);
        return view;
    }

    /**
     * Returns the stub's shadow of the banner's current AdView, through which a test answers the
     * load.
     */
    static ShadowAdView network(UIAdView view) {
        return Shadow.extract(view.adView);
    }

    @Test
    public void aBannerRequestsTheTestUnitAndCentresTheLoadedAd() {
        UIAdView view = banner();
        Engine.Call request = Engine.last("AdView.loadAd");
        // The request's arguments are the AdView, TEST_UNIT and true; until an answer comes
        // nothing is added to the banner.
        assertEquals(Arrays.asList(view.adView, TEST_UNIT, true), Arrays.asList(request.args));
        assertEquals(0, view.getChildCount());

        network(view).answerLoaded();
        AdView ad = view.adView;
        // Once loaded, the ad becomes the banner's child, centred in 400 x 120: left (400 - 320) /
        // 2 = 40 and top (120 - 50) / 2 = 35, giving the rect below.
        assertSame(view, ad.getParent());
        // A smart banner is as wide as the screen (320 px) and 50 px high here.
        assertEquals(new Rect(40, 35, 360, 85), new Rect(ad.getLeft(), ad.getTop(), ad.getRight(), ad.getBottom()));
    }

    @Test
    public void aNetworkErrorRequestsAgainAndOtherErrorsDoNot() {
        UIAdView view = banner();
        // A network error requests once more, making two requests; no fill requests nothing
        // further, and the banner stays empty.
        network(view).answerFailed(AdRequest.ERROR_CODE_NETWORK_ERROR);
        assertEquals(2, Engine.calls("AdView.loadAd").size());
        network(view).answerFailed(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(2, Engine.calls("AdView.loadAd").size());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void theBannerFollowsAppsLifecycle() {
        UIAdView view = banner();
        AdView first = view.adView;
        network(view).answerLoaded();
        // Stopping App pauses the loaded ad, and restarting resumes that same ad.
        controller.pause().stop();
        assertSame(first, Engine.last("AdView.pause").arg(0));
        controller.start().resume();
        assertSame(first, Engine.last("AdView.resume").arg(0));

        // With unchanged qualifiers the change keeps the ad, and there is still a single request.
        controller.configurationChange();
        assertEquals(1, Engine.calls("AdView.loadAd").size());
        // A turn of the screen rebuilds the ad and requests it again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(first, Engine.last("AdView.destroy").arg(0));
        assertNull(first.getParent());
        assertNotSame(first, view.adView);
        assertEquals(Arrays.asList(view.adView, TEST_UNIT, true), Arrays.asList(Engine.last("AdView.loadAd").args));

        AdView second = view.adView;
        // Destroying App destroys the current ad and clears the field.
        controller.pause().stop().destroy();
        assertSame(second, Engine.last("AdView.destroy").arg(0));
        assertNull(view.adView);
    }

    @Test
    public void aDetachedBannerIsDestroyedAndNoLongerFollowsApp() {
        UIAdView view = banner();
        AdView ad = view.adView;
        // Detaching destroys the ad at once, and the later stop makes no pause call, so the banner
        // no longer follows App.
        view.detachNative();
        assertSame(ad, Engine.last("AdView.destroy").arg(0));
        controller.pause().stop();
        assertEquals(0, Engine.calls("AdView.pause").size());
    }
}
