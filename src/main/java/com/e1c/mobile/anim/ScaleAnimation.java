/*
 * Scales a view through a transformation matrix, either animating X and Y factors between start
 * and end values or holding fixed factors. Each frame reads the pivot from the view, multiplies it
 * by the factor handed to the three-argument getTransformation, and writes the scale about that
 * point, saving the current factors. With a nonzero native handle the end callback restores scale
 * through the AnimationSet and notifies UIView.NativeOnAnimationEnd once.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class ScaleAnimation extends Animation implements NativeAnimation {
	IView view;
	private float startScaleX;
	private float startScaleY;
	private float endScaleX;
	private float endScaleY;
	long nativeHandle;
	/**
	 * One pivot object serves every ScaleAnimation and is refreshed from the view on each frame
	 * before it is read.
	 */
	static PointF pivot = new PointF();
	private float pivotScale = 1;
	float currentScaleX;
	float currentScaleY;
	
	/**
	 * Parameters arrive as X start, X end, Y start, Y end.
	 */
	ScaleAnimation(IView view, float startScaleX, float endScaleX, float startScaleY, float endScaleY) {
		super();
		this.view = view;
		this.startScaleX = startScaleX;
		currentScaleX = startScaleX;
		this.endScaleX = endScaleX;
		this.startScaleY = startScaleY;
		currentScaleY = startScaleY;
		this.endScaleY = endScaleY;
		setFillBefore(false);
	}
	
	/**
	 * Creates a held scale with fill-after and a linear interpolator, starting immediately at the
	 * given factors.
	 */
	ScaleAnimation(IView view, float endScaleX, float endScaleY) {
		super();
		this.view = view;
		setFillAfter(true);
		setInterpolator(AnimationSet.linearInterpolator);
		startAtScale(endScaleX, endScaleY);
	}
	
	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		
		if (nativeHandle != 0) {
			
			animationSet.restoreScale();
			
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			
			nativeHandle = 0;
		}
		
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		view.getPivot(pivot);
		
		// An axis that starts and ends at 1 yields exactly 1 with no arithmetic; otherwise, e.g. 1
		// to 2 at time 0.25 gives 1.25.
		float scaleX = startScaleX == 1.0f && endScaleX == 1.0f ? 1.0f : startScaleX + (endScaleX - startScaleX) * interpolatedTime;
		float scaleY = startScaleY == 1.0f && endScaleY == 1.0f ? 1.0f : startScaleY + (endScaleY - startScaleY) * interpolatedTime;
		
		// A pivot of (0, 0) scales about the origin; any other pivot is multiplied by pivotScale
		// first.
		if (pivot.x == 0 && pivot.y == 0)
			t.getMatrix().setScale(scaleX, scaleY);
		else
			t.getMatrix().setScale(scaleX, scaleY, pivot.x * pivotScale, pivot.y * pivotScale);
		
		currentScaleX = scaleX;
		currentScaleY = scaleY;
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		// Stores the scale factor, then delegates so applyTransformation uses it in this call.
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
		return 0x40;
	}
	
	/**
	 * Equal start and end factors keep the scale constant for the restarted run.
	 */
	void startAtScale(float scaleX, float scaleY) {
		endScaleX = startScaleX = currentScaleX = scaleX;
		endScaleY = startScaleY = currentScaleY = scaleY;
		start();
	}

	@Override
	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;		
	}

}
