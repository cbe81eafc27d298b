/*
 * Contract for a view object kept through code shrinking. doSync takes a long list of property
 * values, each group preceded by a boolean flag of matching name. The getters for bounds, position
 * and pivot fill a caller-supplied RectF or PointF instead of returning new objects, and
 * getNativeView returns a long handle.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.animation.Animation;

@Keep
public interface IView {

    void traceViews(int depth);

    /**
     * Parameters come in groups, each headed by an update flag followed by the values it names,
     * such as updateBounds followed by the four bounds edges.
     */
    void doSync(boolean updateTouchEnabled, boolean touchEnabled, boolean updateEnabled, boolean enabled, boolean updateBorderStyle,
                int borderColor, int borderWidth, boolean updateCornerRadius, float cornerRadius, boolean updateBackgroundColor, int backgroundColor,
                boolean updateBounds, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom, boolean updatePosition,
                float positionX, float positionY, boolean updateRotation, float rotation, boolean updateScale, float scaleX,
                float scaleY, boolean updateAlpha, float alpha, boolean updateContent, Object contentImage, int[] frameTimes, boolean updateTintColor,
                int tintColor, int contentLeft, int contentTop, int contentRight, int contentBottom, boolean updatePatchInsets, int top,
                int left, int right, int bottom, boolean updateFlags, int flags, boolean updateClipToBounds, boolean clipToBounds,
                boolean updateShadow, float shadowRadius, int shadowColor, boolean updateClipChildren, boolean clipChildren);

    void doSyncChildren(IView[] children);

    long getNativeView();

    Animation getAnimation();

    void setAnimation(Animation anim);

    void setBounds(float left, float top, float right, float bottom);

    /**
     * Writes into o, so callers can reuse one RectF across calls.
     */
    void getBounds(RectF o);

    void setPosition(float x, float y);

    void getPosition(PointF o);

    void getPivot(PointF o);

    void setVisible(boolean isVisible);

    boolean isEnabledRecursive();

    int getBackgroundColor();

    void setBackgroundColor(int color);

    int getBorderColor();

    void setBorderColor(int color);

    void removeFromParent();

    void detachNative();
}
