/*
 * Animates a view's alpha linearly between two values and reports its end to native code through a
 * stored handle. The one-value constructor makes a fixed alpha that stays applied after finishing;
 * the two-value one makes a transition.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

class AlphaAnimation extends Animation implements NativeAnimation
{
    private float startValue, endValue;
    long nativeHandle;
    float mAlpha;

    AlphaAnimation(float alpha) {
        setFillAfter(true);
        setInterpolator(AnimationSet.linearInterpolator);
        restart(alpha);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, from 0.2 to 1.0 at time 0.5 gives 0.6; mAlpha keeps it so that a following
        // animation can start from here.
        mAlpha = startValue + (endValue - startValue) * interpolatedTime;
        t.setAlpha(mAlpha);
    }

    AlphaAnimation(float from, float to) {
        startValue = from;
        mAlpha = from;
        endValue = to;
        setFillBefore(false);
    }

    @Override
    public void onAnimationEnd(AnimationSet set, boolean finished) {
        // Clearing the handle after the call means native code hears about each end only once;
        // restoreAlpha first reapplies the set's saved alpha.
        if (nativeHandle != 0) {
            set.restoreAlpha();
            UIView.NativeOnAnimationEnd(nativeHandle, finished);
            nativeHandle = 0;
        }
    }

    @Override
    public int getTypeFlag() {
        return 1;
    }

    void restart(float alpha) {
        endValue = alpha;
        startValue = endValue;
        mAlpha = endValue;
        start();
    }

    @Override
    public boolean hasAlpha() {
        return true;
    }

    @Override
    public void setNativeHandle(long handle) {
        nativeHandle = handle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

}
