/*
 * Hosts a banner AdView inside the natively driven view. doADSync stores the view size and the ad
 * unit id, and once a width is known calls loadAd, which builds a request and attaches a listener
 * that lays the banner out centred and adds it as the single child when it loads. As a lifecycle
 * listener it recreates and reloads the banner on rotation, resumes it on start, pauses it on stop
 * and releases it on destroy; detachNative unregisters and destroys it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;
import android.view.Display;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class UIAdView extends UIView implements App.LifecycleListener {

  AdView adView;
  String adUnitId;
  int viewWidth, viewHeight;

  public UIAdView(long handle) {
    nativeView = handle;
    // Keeps the banner from taking focus.
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    initAdView();
    App.sActivity.addLifecycleListener(this);
  }

  @Keep
  public static IView create(long handle) {
    return new UIAdView(handle);
  }

  private void initAdView() {
    // Any previous banner is removed and destroyed; the new one is added only after an ad loads.
    destroyAdView();
    adView = new AdView(App.sActivity);
    adView.setAdSize(AdSize.SMART_BANNER);
  }

  private void destroyAdView() {
    if (adView != null) {
      removeView(adView);
      adView.destroy();
      adView = null;
    }
  }

  private void layoutAdView() {
    Display display = App.sActivity.getWindowManager().getDefaultDisplay();

    int pw = display.getWidth();
    int ph = display.getHeight();
    // Measured against the screen, not this view: width at most the display width, height
    // unconstrained.
    adView.measure(View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(ph, View.MeasureSpec.UNSPECIFIED));

    int w = adView.getMeasuredWidth();
    int h = adView.getMeasuredHeight();

    // Centres the banner, pinning it to the left or top edge when it is larger, e.g. viewWidth 400
    // and w 320 give l = 40.
    int l = Math.max(0, (viewWidth - w) / 2);
    int t = Math.max(0, (viewHeight - h) / 2);
    adView.layout(l, t, l + w, t + h);
  }

  @SuppressLint("DefaultLocale")
  private void loadAd() {
    // A load already in progress is not restarted.
    if (adView.isLoading())
      return;
    // The unit id is set only on a banner that has none yet, which is why changing the id
    // recreates the banner first.
    if (adView.getAdUnitId() == null)
      adView.setAdUnitId(adUnitId);
    // In developer mode test ads are requested for this device
    AdRequest.Builder adBuilder = Utils.isDeveloperMode(App.sActivity) ?
        new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").addTestDevice(
            Utils.md5Hex(Utils.getAndroidId(App.sActivity)).toUpperCase()) : new AdRequest.Builder();
    AdRequest adRequest = adBuilder.build();
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        // retry on network error
        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
          // Only network errors trigger another load; any other error leaves the banner empty.
          loadAd();
        }
      }

      @Override
      public void onAdLoaded() {
        layoutAdView();
        // Reloads reuse the same child, so the banner is added only once.
        if (getChildCount() == 0) {
          addView(adView);
        }
      }
    });
    adView.loadAd(adRequest);
  }

  @Override
  public void detachNative() {
    App.sActivity.removeLifecycleListener(this);
    destroyAdView();
    super.detachNative();
  }

  @Keep
  public void doADSync(String adunitId, boolean setViewParams, int viewWidth, int viewHeight) {
    if (setViewParams) {
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
    }
    if (adunitId != null) {
      // A stored id means a banner already carries one, so a fresh banner is made to take the new
      // id.
      if (this.adUnitId != null)
        initAdView();
      // In developer mode the given id is replaced by a fixed one.
      this.adUnitId = Utils.isDeveloperMode(App.sActivity) ? "ca-app-pub-3940256099942544/6300978111" : adunitId;
      // A call with only size changes never loads, so the ad starts only on a call carrying an id
      // once a width is set.
      if (this.viewWidth > 0)
        loadAd();
    }
  }

  @Override
  public void onConfigurationOrientationChanged() {
    // The banner is recreated after rotation and reloaded only if both an id and a width are
    // known.
    initAdView();
    if (adUnitId != null && viewWidth > 0) {
      loadAd();
    }
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
      adView = null;
    }
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onStart() {
    if (adView != null)
      adView.resume();
  }

  @Override
  public void onStop() {
    if (adView != null)
      adView.pause();
  }
}
