// Stand-in for the ad network behind Google Mobile Ads' AdView (it can't be reached): each request is
// recorded (the unit id, whether the SDK counts this device as a test device) and goes on to the SDK, and
// the ad is loading until a test answers as the network would (answerLoaded, answerFailed). pause, resume
// and destroy are recorded, then reach the SDK. AdView's methods are bridges to its package-private base
// class BaseAdView, where the code is: the shadow is BaseAdView's.
package com.e1c.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "com.google.android.gms.ads.BaseAdView")
public class ShadowAdView extends ShadowViewGroup {

    @RealObject
    private ViewGroup adView;
    private boolean loading;

    @Implementation
    protected void loadAd(AdRequest request) {
        Engine.record("AdView.loadAd", adView, ((AdView) adView).getAdUnitId(), request.isTestDevice(adView.getContext()));
        loading = true;
        reflector(AdViewReflector.class, adView).loadAd(request);
    }

    @Implementation
    protected boolean isLoading() {
        // This gives only the shadow's flag, set by loadAd and cleared by answerLoaded or
        // answerFailed; the SDK's own loading state is never asked.
        return loading;
    }

    @Implementation
    protected void pause() {
        Engine.record("AdView.pause", adView);
        reflector(AdViewReflector.class, adView).pause();
    }

    @Implementation
    protected void resume() {
        Engine.record("AdView.resume", adView);
        reflector(AdViewReflector.class, adView).resume();
    }

    @Implementation
    protected void destroy() {
        Engine.record("AdView.destroy", adView);
        reflector(AdViewReflector.class, adView).destroy();
    }

    // The network delivers an ad: a creative of the ad's size fills the AdView's frame.
    public void answerLoaded() {
        loading = false;
        AdSize size = ((AdView) adView).getAdSize();
        ((ViewGroup) adView.getChildAt(0)).addView(new View(adView.getContext()), new FrameLayout.LayoutParams(
                size.getWidthInPixels(adView.getContext()), size.getHeightInPixels(adView.getContext())));
        ((AdView) adView).getAdListener().onAdLoaded();
    }

    // The network fails the request with one of AdRequest's error codes.
    public void answerFailed(int errorCode) {
        loading = false;
        ((AdView) adView).getAdListener().onAdFailedToLoad(errorCode);
    }

    @ForType(className = "com.google.android.gms.ads.BaseAdView")
    interface AdViewReflector {
        @Direct
        void loadAd(AdRequest request);

        @Direct
        void pause();

        @Direct
        void resume();

        @Direct
        void destroy();
    }
}
