package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.animation.Animation;

@Keep
public interface IView {

    void traceViews(int depth);

    /**
     * Pushes every view property in one call; the argument order is fixed and must match the
     * native caller exactly.
     */
    void doSync(boolean isVisible, boolean isEnabled, boolean doHandleEvents, boolean clipShadow, boolean clipBackground,
                int shadowType, int shadowRadius, boolean useBorders, float borderThickness, boolean isTransparent, int transparentColor,
                boolean isTemporarilyLocked, float scaleX, float scaleY, float translationX, float translationY, boolean isInvertedHorizontally,
                float pivotX, float pivotY, boolean disableShape, float cornerRadius, boolean multiplyTransform, float rotation,
                float transform0, boolean isTemporarilyHidden, float innerShadowRadius, boolean hasInnerShadow, Object innerShadowColor, int[] rounding, boolean clipPadding,
                int margin0, int margin1, int margin2, int margin3, int shadowRadius2, boolean zOrderOnTop, int orientation,
                int shadowRadius3, int workStyle, int shadowType2, boolean zOrderOnTop2, int contentHorizontalAlignment, boolean doAutoScroll,
                boolean disableColor, boolean autoScroll, float alpha, int contentVerticalAlignment, boolean zOrderOnTop3, boolean zOrderOnTop4);

    void doSyncChildren(IView[] children);

    /**
     * Returns the numeric handle of the native view paired with this object.
     */
    long getNativeView();

    Animation getAnimation();

    void setAnimation(Animation anim);

    void setBounds(float left, float top, float right, float bottom);

    /**
     * Writes into the given object instead of allocating a new one; getPosition and getPivot do
     * the same.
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

    /**
     * Severs the link to the native view, separately from removeFromParent, which detaches from
     * the view tree.
     */
    void detachNative();
}
