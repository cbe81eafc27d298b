/*
 * Rotates a view through a transformation matrix, either animating between two angles or holding
 * one fixed angle. Each frame it fetches the view's pivot, scales it by the factor passed to the
 * three-argument getTransformation, and writes a rotation about that point. End handling with a
 * nonzero native handle restores rotation through the AnimationSet and reports to
 * UIView.NativeOnAnimationEnd.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class RotationAnimation extends Animation implements NativeAnimation {
	IView view;
	private float startAngle;
	private float endAngle;
	long nativeHandle;
	/**
	 * Shared by every instance and refilled from the view before each use, so no pivot carries
	 * over between frames.
	 */
	static PointF pivot = new PointF();
	private float pivotScale = 1;
	float currentAngle;
	
	RotationAnimation(IView view, float startAngle, float endAngle) {
		super();
		this.view = view;
		this.startAngle = startAngle;
		this.currentAngle = startAngle;
		this.endAngle = endAngle;
		setFillBefore(false);
	}
	
	/**
	 * Builds a held rotation: fill-after keeps the angle applied after the run, and start and end
	 * are equal.
	 */
	RotationAnimation(IView view, float angle) {
		super();
		this.view = view;
		setFillAfter(true);
		setInterpolator(AnimationSet.linearInterpolator);
		startAtAngle(angle);
	}
	
	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		
		if (nativeHandle != 0) {
			
			animationSet.restoreRotation();
						
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
						
			nativeHandle = 0;
		}
		
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		float angle = startAngle + (endAngle - startAngle) * interpolatedTime;
		
		view.getPivot(pivot);
		// A zero pivot rotates about the origin; otherwise, e.g. pivot (50, 20) with scale 2
		// rotates about (100, 40).
		if (pivot.x == 0 && pivot.y == 0)
			t.getMatrix().setRotate(angle);
		else
			t.getMatrix().setRotate(angle, pivot.x * pivotScale, pivot.y * pivotScale);
		
		currentAngle = angle;
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		// Records the scale before delegating, so applyTransformation can scale the pivot during
		// that same call.
		pivotScale = scale;
		return getTransformation(currentTime, outTransformation);
	}

	@Override
	public boolean hasAlpha() {
		return false;
	}
	
	public long getNativeHandle() {
		return nativeHandle;
	}

	@Override
	public int getTypeFlag() {
		return 0x20;
	}

	@Override
	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;		
	}

    /**
     * Sets start, end and current to one angle and restarts, so every frame yields that angle.
     */
    void startAtAngle(float angle) {
        endAngle = startAngle = currentAngle = angle;
        start();
    }
}
