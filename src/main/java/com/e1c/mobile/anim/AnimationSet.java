/*
 * Collects the animations of one view (alpha, background colour, border colour, bounds, position,
 * rotation, scale) in a single animation set, one per type, and reports their ends to native code.
 * Static create* methods build an animation, starting either from given values or from a running
 * animation's current value or the view's. Static addAnimation sets timing and curve and adds the
 * animation, replacing one of the same type. While a type animates, the set* setters store the
 * target in the set's fields, and restore* applies it once the animation is removed. activeFlags
 * tracks present types and caches whether children change the matrix or bounds.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

import java.util.List;

public class AnimationSet extends android.view.animation.AnimationSet
    implements Animation.AnimationListener {

    /**
     * Persistent animations that hold a non-identity alpha, rotation and scale in legacy
     * rendering, where these values are not set on the view; cancel and the remove*Animation
     * methods leave them in place.
     */
    AlphaAnimation alphaAnimation;
    RotationAnimation rotateAnimation;
    ScaleAnimation scaleAnimation;

    /**
     * Target values stored by the setters while an animation of that type runs, or the view's own
     * alpha, rotation and scale saved by addAnimation; the restore* methods apply them.
     */
    float mAlpha;
    float rotation;
    float scaleX, scaleY;
    int borderColor;
    int backgroundColor;
    float left, top, right, bottom;
    float positionX, positionY;

    // Low byte: type flags of the contained animations (alpha 0x01, background 0x02, border 0x04,
    // bounds 0x08, position 0x10, rotate 0x20, scale 0x40).
    // 0x80 / 0x400: matrix result is stale / some animation changes the matrix.
    // 0x200 / 0x1000: bounds result is stale / some animation changes the bounds.
    int activeFlags;
    IView view;

    /**
     * Default easing curve given as 21 samples at input steps of 0.05, linearly interpolated
     * between neighbouring samples.
     */
    public static class CurveInterpolator implements Interpolator {
        static float[] samples = new float[]{ 0, 0.0329f, 0.0947f, 0.1854f, 0.2952f, 0.4084f, 0.5132f,
            0.6047f, 0.6824f, 0.7478f, 0.8023f, 0.8477f, 0.8852f, 0.9159f, 0.9407f, 0.9604f, 0.9756f,
            0.9867f, 0.9943f, 0.9986f, 1};
        @Override
        public float getInterpolation(float nx) {
            // Inputs of 1 or more and inputs below 0 are clamped, which also keeps index + 1
            // within the array.
            if (nx >= 1.0f) return samples[20];
            if (nx < 0f) return samples[0];
            // For input 0.125: vx is 2.5, index 2, fraction 0.5, so the result is 0.0947 × 0.5 +
            // 0.1854 × 0.5 ≈ 0.140.
            float vx = nx * 20;
            int index = (int)Math.floor(vx);
            vx -= index;
            return samples[index] * (1.0f - vx) + samples[index + 1] * vx;
        }
    }

    /**
     * Read once when the class initialises; throughout this class it chooses between view
     * properties and persistent animations for alpha, rotation and scale.
     */
    static boolean legacyRendering = UIView.legacyRendering;
    public AnimationSet(IView view) {
        // false lets every child keep its own interpolator instead of sharing the set's.
        super(false);
        this.view = view;
    }

    /**
     * Shared interpolators; the curveType passed to addAnimation picks one of them.
     */
    static LinearInterpolator linearInterpolator = new LinearInterpolator();
    static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    static CurveInterpolator defaultInterpolator = new CurveInterpolator();

    FrameAnimation bitmapAnimation;

    /**
     * Null frames removes the current frame animation, if any, and clears the field; otherwise a
     * new FrameAnimation goes through addAnimation, which first drops an existing animation of the
     * same class and type flag.
     */
    static public void setBitmapFrames(UIView view, Bitmap[] frames, int[] frameDuration) {
        AnimationSet set = getAnimationSet(view);
        if (frames != null) {
            set.bitmapAnimation = new FrameAnimation(view, frames, frameDuration);
            set.addAnimation(set.bitmapAnimation);
        } else {
            if (set.bitmapAnimation != null) {
                set.removeAnimation(set.bitmapAnimation);
                set.bitmapAnimation = null;
            }
        }
    }

    /**
     * Returns the view's set, creating, attaching and starting one when the view has none or holds
     * another kind of animation, and restarting an ended set so its children run again; the view
     * must implement IView.
     */
    public static AnimationSet getAnimationSet(View view) {
        Animation a = view.getAnimation();
        boolean hasSet = a instanceof AnimationSet;
        if (!hasSet) {
            a = new AnimationSet((IView)view);
            view.setAnimation(a);
            a.start();
        } else {
            if (a.hasEnded()) a.start();
        }
        return (AnimationSet)a;
    }

    /**
     * Applies the native caller's timing to the animation and adds it to the view's set. A
     * negative repeatCount repeats forever and autoreverse selects REVERSE mode; curveType 0, 1, 2
     * and 3 pick linear, accelerate, decelerate and accelerate-decelerate, and any other value
     * picks CurveInterpolator. The set becomes the animation's listener, so the animation's
     * natural end removes it and notifies native code.
     */
    @Keep
    public static void addAnimation(IView view, Animation animation, long duration,
                                    long startOffset, int repeatCount, boolean autoreverse, int curveType, long handle) {
        Animation current = view.getAnimation();
        boolean hasSet = current instanceof AnimationSet;
        ((NativeAnimation) animation).setNativeHandle(handle);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        animation.setRepeatCount(repeatCount < 0 ? Animation.INFINITE : repeatCount);
        animation.setRepeatMode(autoreverse ? Animation.REVERSE : Animation.RESTART);
        Interpolator interpolator = null;
        switch (curveType) {
            case 0: interpolator = linearInterpolator; break;
            case 1: interpolator = accelerateInterpolator; break;
            case 2: interpolator = decelerateInterpolator; break;
            case 3: interpolator = accelerateDecelerateInterpolator; break;
            default: interpolator = defaultInterpolator; break;
        }
        animation.setInterpolator(interpolator);
        // A new set is not attached here; the instance addAnimation attaches it when it sees that
        // the view holds a different animation.
        AnimationSet set = hasSet ? (AnimationSet)current : new AnimationSet(view);
        animation.setAnimationListener(set);
        set.addAnimation(animation);
    }

    /**
     * While a bounds animation is active, the new bounds are stored for restoreBounds instead of
     * being applied; if that animation has no start offset, the view is first set to its current
     * rectangle. Without such an animation, the bounds go straight to the view.
     */
    public static void setBounds2(View view, float left, float top, float right, float bottom) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null && (aset.activeFlags & 8) != 0) {
            BoundsAnimation ba = (BoundsAnimation)aset.findAnimation(8, BoundsAnimation.class);
            if (ba.getStartOffset() == 0) {
                ((IView)view).setBounds(ba.left, ba.top, ba.right, ba.bottom);
            }
            aset.left = left;
            aset.top = top;
            aset.right = right;
            aset.bottom = bottom;
        } else {
            ((IView)view).setBounds(left, top, right, bottom);
        }
    }

    /**
     * Same scheme as setBounds2: while a position animation is active, the point is kept in
     * positionX and positionY for restorePosition.
     */
    public static void setPosition2(View view, float x, float y) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null && (aset.activeFlags & 0x10) != 0) {
            PositionAnimation pa = (PositionAnimation)aset.findAnimation(16, PositionAnimation.class);
            if (pa.getStartOffset() == 0) {
                ((IView)view).setPosition(pa.currentX, pa.currentY);
            }
            aset.positionX = x;
            aset.positionY = y;
        } else {
            ((IView)view).setPosition(x, y);
        }
    }

    /**
     * Same scheme for the border colour, stored in borderColor for restoreBorderColor.
     */
    public static void setBorderColor2(View view, int borderColor) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null && (aset.activeFlags & 4) != 0) {
            BorderColorAnimation ba = (BorderColorAnimation)aset.findAnimation(4, BorderColorAnimation.class);
            if (ba.getStartOffset() == 0) {
                ((IView)view).setBorderColor(ba.currentColor);
            }
            aset.borderColor = borderColor;
        } else {
            ((IView)view).setBorderColor(borderColor);
        }
    }

    /**
     * Same scheme for the background colour, stored in backgroundColor for restoreBackgroundColor.
     */
    public static void setBackgroundColor2(View view, int backgroundColor) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null && (aset.activeFlags & 2) != 0) {
            BackgroundColorAnimation ba = (BackgroundColorAnimation)aset.findAnimation(2, BackgroundColorAnimation.class);
            if (ba.getStartOffset() == 0) {
                ((IView)view).setBackgroundColor(ba.currentColor);
            }
            aset.backgroundColor = backgroundColor;
        } else {
            view.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * In legacy rendering, a scale of exactly 1 on both axes drops the persistent scale animation,
     * and any other scale creates it or restarts it at the new values. Otherwise the scale is set
     * on the view, or kept for restoreScale while a scale animation is active.
     */
    @SuppressLint("NewApi")
    public static void setScale(View view , float scaleX, float scaleY) {
        if (legacyRendering) {
            AnimationSet set = getAnimationSet(view);
            if (scaleX == 1 && scaleY == 1) {
                if (set.scaleAnimation != null) {
                    // The set may hold a scale transition instead of the persistent animation;
                    // only the persistent one is taken out, though the field is cleared either
                    // way.
                    Animation a = set.findAnimation(64, ScaleAnimation.class);
                    if (a == set.scaleAnimation) set.removeAnimation(set.scaleAnimation);
                    set.scaleAnimation = null;
                }
            } else {
                if (set.scaleAnimation == null) {
                    set.scaleAnimation = new ScaleAnimation((IView) view, scaleX, scaleY);
                } else {
                    set.scaleAnimation.startAtScale(scaleX, scaleY);
                }
                // While a scale transition runs, the persistent animation stays out of the set;
                // restoreScale adds it when the transition is removed.
                if ((set.activeFlags & 0x40) == 0) set.restoreScale();
            }
        } else {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null && (aset.activeFlags & 0x40) != 0) {
                aset.scaleX = scaleX;
                aset.scaleY = scaleY;
            } else {
                view.setScaleX(scaleX);
                view.setScaleY(scaleY);
            }
        }
    }

    /**
     * Same scheme as setScale, with an angle of 0 as the identity that drops the persistent
     * rotation.
     */
    @SuppressLint("NewApi")
    public static void setRotation2(View view , float angle) {
        if (legacyRendering) {
            AnimationSet set = getAnimationSet(view);
            if (angle == 0) {
                if (set.rotateAnimation != null) {
                    Animation a = set.findAnimation(32, RotationAnimation.class);
                    if (a == set.rotateAnimation) set.removeAnimation(set.rotateAnimation);
                    set.rotateAnimation = null;
               }
            } else {
                if (set.rotateAnimation == null) {
                    set.rotateAnimation = new RotationAnimation((IView) view, angle);
                } else {
                    set.rotateAnimation.startAtAngle(angle);
                }
                if ((set.activeFlags & 0x20) == 0) set.restoreRotation();
            }
        } else {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null && (aset.activeFlags & 0x20) != 0) {
                aset.rotation = angle;
            } else {
                view.setRotation(angle);
            }
        }
    }

    /**
     * Same scheme as setScale, with an alpha of 1 as the identity that drops the persistent alpha.
     */
    @SuppressLint("NewApi")
    public static void setAlpha2(View view , float alpha) {
        if (legacyRendering) {
            AnimationSet set = getAnimationSet(view);
            if (alpha == 1) {
                if (set.alphaAnimation != null) {
                    Animation a = set.findAnimation(1, AlphaAnimation.class);
                    if (a == set.alphaAnimation) set.removeAnimation(set.alphaAnimation);
                    set.alphaAnimation = null;
                }
            } else {
                if (set.alphaAnimation == null) {
                    set.alphaAnimation = new AlphaAnimation(alpha);
                } else {
                    set.alphaAnimation.restart(alpha);
                }
                if ((set.activeFlags & 1) == 0) set.restoreAlpha();
            }
        } else {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null && (aset.activeFlags & 1) != 0) {
                aset.mAlpha = alpha;
            } else {
                view.setAlpha(alpha);
            }
        }
    }

    /**
     * With fromCurrent the start point is the running position animation's current value, else the
     * view's position; startX and startY are then ignored.
     */
    @Keep
    public static Animation createPositionAnimation(boolean fromCurrent, float startX, float endX, float startY,
                                                    float endY, IView view) {
        if (fromCurrent) {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null) {
                // Starting from the running animation's current point lets a new move continue
                // from where the running move has reached, rather than from the stored position.
                PositionAnimation pa = (PositionAnimation)aset.findAnimation(16, PositionAnimation.class);
                if (pa != null) {
                    startX = pa.currentX; startY = pa.currentY;
                } else {
                    view.getPosition(tmpPosition);
                    startX = tmpPosition.x; startY = tmpPosition.y;
                }
            } else {
                view.getPosition(tmpPosition);
                startX = tmpPosition.x; startY = tmpPosition.y;
            }
        }
        return new PositionAnimation(startX, endX, startY, endY, view);
    }

    /**
     * Static scratch objects that the create methods fill from the view, shared by every call.
     */
    static RectF tmpBounds = new RectF();
    static PointF tmpPosition = new PointF();

    /**
     * With fromCurrent the start rectangle comes from the running bounds animation or the view's
     * bounds, overriding startLeft, startTop, startRight and startBottom.
     */
    @Keep
    public static Animation createBoundsAnimation(boolean fromCurrent, float startLeft, float startTop, float startRight, float startBottom,
                                                  float endLeft, float endTop, float endRight, float endBottom, IView view) {
        if (fromCurrent) {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null) {
                // As with position, a running bounds animation's current rectangle takes
                // precedence over the view's stored bounds.
                BoundsAnimation ba = (BoundsAnimation)aset.findAnimation(8, BoundsAnimation.class);
                if (ba != null) {
                    startLeft = ba.left;
                    startTop = ba.top;
                    startRight = ba.right;
                    startBottom = ba.bottom;
                } else {
                    view.getBounds(tmpBounds);
                    startLeft = tmpBounds.left; startRight = tmpBounds.right;
                    startTop = tmpBounds.top; startBottom = tmpBounds.bottom;
                }
            } else {
                view.getBounds(tmpBounds);
                startLeft = tmpBounds.left; startRight = tmpBounds.right;
                startTop = tmpBounds.top; startBottom = tmpBounds.bottom;
            }
        }
        return new BoundsAnimation(startLeft, startTop, startRight, startBottom, endLeft, endTop, endRight, endBottom, view);
    }

    /**
     * The persistent rotation animation is a fallback source for the current angle. In legacy
     * rendering, with neither animation present, the passed startAngle is kept.
     */
    @SuppressLint("NewApi")
    @Keep
    public static Animation createRotateAnimation(boolean fromCurrent, float startAngle, float endAngle, View view) {
        if (fromCurrent) {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null) {
                RotationAnimation ra = (RotationAnimation)aset.findAnimation(32, RotationAnimation.class);
                // With no rotation transition, the persistent legacy rotation still gives the
                // current angle, since in legacy rendering setRotation2 stores the angle there and
                // not on the view.
                if (ra==null) ra = aset.rotateAnimation;
                if (ra != null) {
                    startAngle = ra.currentAngle;
                } else if (!legacyRendering) {
                    startAngle = view.getRotation();
                }
            } else if (!legacyRendering) {
                startAngle = view.getRotation();
            }
        }
        return new RotationAnimation((IView)view, startAngle, endAngle);
    }

    @Keep
    public static Animation createBorderColorAnimation(boolean fromCurrent, int fromColor, int toColor, IView view) {
        if (fromCurrent) {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null) {
                // A running border colour animation's current colour wins over the view's;
                // fromColor is kept only when fromCurrent is false.
                BorderColorAnimation ba = (BorderColorAnimation)aset.findAnimation(4, BorderColorAnimation.class);
                if (ba != null) {
                    fromColor = ba.currentColor;
                } else {
                    fromColor = view.getBorderColor();
                }
            } else {
                fromColor = view.getBorderColor();
            }
        }
        return new BorderColorAnimation(fromColor, toColor, view);
    }

    @Keep
    public static Animation createBackgroundColorAnimation(boolean fromCurrent, int fromColor, int toColor, IView view) {
        if (fromCurrent) {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null) {
                // Same order for the background colour: the running animation's current colour,
                // then the view's.
                BackgroundColorAnimation ba = (BackgroundColorAnimation)aset.findAnimation(2, BackgroundColorAnimation.class);
                if (ba != null) {
                    fromColor = ba.currentColor;
                } else {
                    fromColor = view.getBackgroundColor();
                }
            } else {
                fromColor = view.getBackgroundColor();
            }
        }
        return new BackgroundColorAnimation(fromColor, toColor, view);
    }

    @SuppressLint("NewApi")
    @Keep
    public static Animation createAlphaAnimation(boolean fromCurrent, float from, float to, View view) {
        if (fromCurrent) {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null) {
                // Same order as createRotateAnimation: running alpha transition, then the
                // persistent alpha, then the view's alpha outside legacy rendering; either
                // animation supplies its mAlpha.
                AlphaAnimation aa = (AlphaAnimation)aset.findAnimation(1, AlphaAnimation.class);
                if (aa == null) aa = aset.alphaAnimation;
                if (aa != null) {
                    from = aa.mAlpha;
                } else if (!legacyRendering) {
                    from = view.getAlpha();
                }
            } else if (!legacyRendering) {
                from = view.getAlpha();
            }
        }
        return new AlphaAnimation(from, to);
    }

    /**
     * Same lookup order as createRotateAnimation; startScaleX and startScaleY receive the current X and Y scale.
     */
    @SuppressLint("NewApi")
    @Keep
    public static Animation createScaleAnimation(boolean fromCurrent, float startScaleX, float endScaleX, float startScaleY,
                                                 float endScaleY, View view) {
        if (fromCurrent) {
            AnimationSet aset = (AnimationSet)view.getAnimation();
            if (aset != null) {
                ScaleAnimation sa = (ScaleAnimation)aset.findAnimation(64, ScaleAnimation.class);
                if (sa == null) sa = aset.scaleAnimation;
                if (sa != null) {
                    startScaleX = sa.currentScaleX;
                    startScaleY = sa.currentScaleY;
                } else if (!legacyRendering) {
                    startScaleX = view.getScaleX();
                    startScaleY = view.getScaleY();
                }
            } else if (!legacyRendering) {
                startScaleX = view.getScaleX();
                startScaleY = view.getScaleY();
            }
        }
        return new ScaleAnimation((IView)view, startScaleX, endScaleX, startScaleY, endScaleY);
    }

    /**
     * Removes a running alpha transition while leaving the persistent alpha in place, reapplies
     * the saved alpha and returns the transition's native handle, or 0 when there is none. Its
     * listener is cleared on removal, so it is not reported through NativeOnAnimationEnd here.
     */
    @Keep
    public static long removeAlphaAnimation(IView view) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null) {
            AlphaAnimation aa = (AlphaAnimation)aset.findAnimation(1, AlphaAnimation.class);
            if (aa != null && aa != aset.alphaAnimation) {
                aset.removeAnimation(aa);
                aset.restoreAlpha();
                return aa.getNativeHandle();
            }
        }
        return 0;
    }

    /**
     * Same as removeAlphaAnimation for the background colour; there is no persistent animation to
     * skip.
     */
    @Keep
    public static long removeBackgroundColorAnimation(IView view) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null) {
            BackgroundColorAnimation ba = (BackgroundColorAnimation)aset.findAnimation(2, BackgroundColorAnimation.class);
            if (ba != null) {
                aset.removeAnimation(ba);
                aset.restoreBackgroundColor();
                return ba.getNativeHandle();
            }
        }
        return 0;
    }

    /**
     * Same pattern for the border colour.
     */
    @Keep
    public static long removeBorderColorAnimation(IView view) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null) {
            BorderColorAnimation ba = (BorderColorAnimation)aset.findAnimation(4, BorderColorAnimation.class);
            if (ba != null) {
                aset.removeAnimation(ba);
                aset.restoreBorderColor();
                return ba.getNativeHandle();
            }
        }
        return 0;
    }

    /**
     * Same pattern for bounds, restoring the bounds last stored by setBounds2.
     */
    @Keep
    public static long removeBoundsAnimation(IView view) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null) {
            BoundsAnimation ba = (BoundsAnimation)aset.findAnimation(8, BoundsAnimation.class);
            if (ba != null) {
                aset.removeAnimation(ba);
                aset.restoreBounds();
                return ba.getNativeHandle();
            }
        }
        return 0;
    }

    /**
     * Same pattern for position, restoring positionX and positionY.
     */
    @Keep
    public static long removePositionAnimation(IView view) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null) {
            PositionAnimation pa = (PositionAnimation)aset.findAnimation(16, PositionAnimation.class);
            if (pa != null) {
                aset.removeAnimation(pa);
                aset.restorePosition();
                return pa.getNativeHandle();
            }
        }
        return 0;
    }

    /**
     * Same as removeAlphaAnimation for rotation: the persistent rotation is left in the set.
     */
    @Keep
    public static long removeRotateAnimation(IView view) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null) {
            RotationAnimation ra = (RotationAnimation)aset.findAnimation(32, RotationAnimation.class);
            if (ra != null && ra != aset.rotateAnimation) {
                aset.removeAnimation(ra);
                aset.restoreRotation();
                return ra.getNativeHandle();
            }
        }
        return 0;
    }

    /**
     * Same for scale: the persistent scale animation is left in the set.
     */
    @Keep
    public static long removeScaleAnimation(IView view) {
        AnimationSet aset = (AnimationSet)view.getAnimation();
        if (aset != null) {
            ScaleAnimation sa = (ScaleAnimation)aset.findAnimation(64, ScaleAnimation.class);
            if (sa != null && sa != aset.scaleAnimation) {
                aset.removeAnimation(sa);
                aset.restoreScale();
                return sa.getNativeHandle();
            }
        }
        return 0;
    }

    /**
     * The flag test skips the list scan when no animation of that type is present; matching is by
     * exact class, so subclasses are not found, and the first match or null is returned.
     */
    public Animation findAnimation(int typeFlag, Class<? extends Animation> type) {
        if ((activeFlags & typeFlag) != 0) {
            List<Animation> animations = getAnimations();
            for (Animation a : animations) {
                if (type.equals(a.getClass())) return a;
            }
        }
        return null;
    }

    /**
     * Keeps one animation per type: an existing one of the same class and flag is removed and told
     * it ended unfinished. Null is ignored, so restore* and cancel may pass an absent persistent
     * animation; every other animation must implement NativeAnimation.
     */
    @Override
    public void addAnimation(Animation a) {
        if (a ==null) return;
        NativeAnimation nativeAnimation = (NativeAnimation)a;
        int flag = nativeAnimation.getTypeFlag();
        removeAnimationOfType(flag, a.getClass());
        // The view's own property would combine with the animation's transformation, so its value
        // is saved, whatever it is, and the property reset to identity; restore* puts it back later.
        if (!legacyRendering) {
            // An else-if chain, so one animation saves at most one of alpha, rotation and scale,
            // checked in that order.
            if ((flag & 1) != 0) {
                float x = ((View) view).getAlpha();
                mAlpha = x;
                if (x != 1) ((View) view).setAlpha(1);
            } else if ((flag & 0x20) != 0) {
                float x = ((View) view).getRotation();
                rotation = x;
                if (x != 0) ((View) view).setRotation(0);
            } else if ((flag & 0x40) != 0) {
                float x = ((View) view).getScaleX();
                float y = ((View) view).getScaleY();
                scaleX = x;
                scaleY = y;
                if (x != 1 || y != 1) {
                    ((View) view).setScaleX(1);
                    ((View) view).setScaleY(1);
                }
            }
        }
        activeFlags |= flag;
        super.addAnimation(a);
        // A new child can only turn a false cached answer true, so a stale bit is set only when
        // its cache bit (0x400, 0x1000, 0x800) is clear; 0x100 and 0x800 form the same stale and
        // cached pair for alpha.
        if ((activeFlags & 0x400) == 0 && a.willChangeTransformationMatrix()) activeFlags |= 0x80;
        if ((activeFlags & 0x1000) == 0 && a.willChangeBounds()) activeFlags |= 0x200;
        if ((activeFlags & 0x800) == 0 && nativeAnimation.hasAlpha()) activeFlags |= 0x100;
        // Attaches the set when the view holds another animation or none, then restarts the child
        // so that its timing begins on the next frame instead of with the set.
        if (view.getAnimation() != this) view.setAnimation(this);
        a.start();
    }

    /**
     * Removes the first animation of exactly this class and has it report an unfinished end; the
     * loop breaks at once because removeAnimation has changed the list being iterated.
     */
    public void removeAnimationOfType(int typeFlag, Class<? extends Animation> type) {
        if ((activeFlags & typeFlag) != 0) {
            List<Animation> animations = getAnimations();
            for (Animation a : animations) {
                if (type.equals(a.getClass())) {
                    removeAnimation(a);
                    ((NativeAnimation)a).onAnimationEnd(this, false);
                    break;
                }
            }
        }
    }

    /**
     * Clears the listener first so onAnimationEnd is not called for the removed child, then edits
     * the live list from getAnimations.
     */
    public void removeAnimation(Animation a) {
        if (a == null) return;
        a.setAnimationListener(null);
        getAnimations().remove(a);
        activeFlags &= ~((NativeAnimation)a).getTypeFlag();
        // Removal can only turn a true cached answer false, so a child that counted toward a set
        // cache bit marks that bit stale for recomputation.
        if ((activeFlags & 0x400) != 0 && a.willChangeTransformationMatrix()) activeFlags |= 0x80;
        if ((activeFlags & 0x1000) != 0 && a.willChangeBounds()) activeFlags |= 0x200;
        if ((activeFlags & 0x800) != 0 && ((NativeAnimation)a).hasAlpha()) activeFlags |= 0x100;
    }

    /**
     * Removes every child except the persistent legacy animations, newest first, telling each it
     * ended unfinished, then re-adds any persistent animation not found in the set. The view's
     * animation is cleared only when no type flag was set or the list is empty afterwards.
     */
    @Override
    public void cancel() {
        if ((activeFlags & 0xFF) != 0) {
            List<Animation> animations = getAnimations();
            boolean hasAlpha = false;
            boolean hasRotate = false;
            boolean hasScale = false;
            // A backward index loop keeps removals from shifting the children still to visit.
            for (int i = animations.size() - 1; i >= 0; i--) {
                Animation a = animations.get(i);
                if (a == alphaAnimation) { hasAlpha = true; continue; }
                if (a == rotateAnimation) { hasRotate = true; continue; }
                if (a == scaleAnimation) { hasScale = true; continue; }
                removeAnimation(a);
                ((NativeAnimation)a).onAnimationEnd(this, false);
            }
            if (!hasAlpha) addAnimation(alphaAnimation);
            if (!hasRotate) addAnimation(rotateAnimation);
            if (!hasScale) addAnimation(scaleAnimation);
            // animations is the live child list, so it already counts the persistent animations
            // just re-added.
            if (animations.size() != 0) return;
        }
        //no animations remain in
        ((View)view).clearAnimation();
    }

    /**
     * The view keeps the set's last transformation while any typed child remains; with none left,
     * nothing is filled after the set ends.
     */
    @Override
    public boolean getFillAfter() {
        return (activeFlags & 0xFF) != 0;
    }

    /**
     * Only the low type byte counts; stale and cache bits alone leave the set empty.
     */
    public boolean isEmpty() {
        return (activeFlags & 0xFF) == 0;
    }

    /**
     * Legacy rendering re-adds the persistent rotation, which does nothing when it is null;
     * otherwise the angle saved in rotation goes back on the view.
     */
    public void restoreRotation() {
        if (legacyRendering) addAnimation(rotateAnimation);
        else {((View)view).setRotation(rotation);}
    }

    /**
     * Same as restoreRotation for alpha, using mAlpha.
     */
    public void restoreAlpha() {
        if (legacyRendering) addAnimation(alphaAnimation);
        else {((View)view).setAlpha(mAlpha);}
    }

    /**
     * Position, colours and bounds are restored from the stored fields in both rendering modes.
     */
    public void restorePosition() {
        view.setPosition(positionX, positionY);
    }

    /**
     * Same as restoreRotation for scale, using scaleX and scaleY.
     */
    @SuppressLint("NewApi")
    public void restoreScale() {
        if (legacyRendering) addAnimation(scaleAnimation);
        else {
            ((View)view).setScaleX(scaleX);
            ((View)view).setScaleY(scaleY);
        }
    }

    public void restoreBackgroundColor() {
        view.setBackgroundColor(backgroundColor);
    }

    public void restoreBorderColor() {
        view.setBorderColor(borderColor);
    }

    public void restoreBounds() {
        view.setBounds(left, top, right, bottom);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Android calls this when a child finishes on its own; the child is removed, and its own
     * onAnimationEnd is told it finished.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        removeAnimation(animation);
        ((NativeAnimation)animation).onAnimationEnd(this, true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Lazily recomputes the cached bounds answer (0x1000) only when add or remove marked it stale
     * (0x200). For example, after the only bounds-changing child is removed, 0x200 is set, the
     * scan finds none, 0x1000 stays clear and false is returned.
     */
    @Override
    public boolean willChangeBounds() {
        if ((activeFlags & 0x200) != 0) {
            activeFlags &= ~0x200;
            activeFlags &= ~0x1000;
            List<Animation> animations = getAnimations();
            int size = animations.size();
            for (int i = 0; i < size; i++) {
                if (animations.get(i).willChangeBounds()) {
                    activeFlags |= 0x1000;
                    break;
                }
            }
        }
        return (activeFlags & 0x1000) != 0;
    }

    /**
     * Same lazy cache for the transformation matrix: 0x80 marks it stale, and 0x400 holds the
     * answer.
     */
    @Override
    public boolean willChangeTransformationMatrix() {
        if ((activeFlags & 0x80) != 0) {
            activeFlags &= ~0x80;
            activeFlags &= ~0x400;
            List<Animation> animations = getAnimations();
            int size = animations.size();
            for (int i = 0; i < size; i++) {
                if (animations.get(i).willChangeTransformationMatrix()) {
                    activeFlags |= 0x400;
                    break;
                }
            }
        }
        return (activeFlags & 0x400) != 0;
    }
}
