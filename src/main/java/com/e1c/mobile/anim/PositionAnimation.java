/*
 * Moves a view linearly from a start point to an end point, calling IView.setPosition each frame
 * and keeping the latest coordinates. A nonzero native handle, set after construction, lets the
 * end callback restore the position through the AnimationSet and notify
 * UIView.NativeOnAnimationEnd once before clearing the handle.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class PositionAnimation extends Animation implements NativeAnimation{
	IView view;
	private float startX, startY;
	private float endX, endY;
	long nativeHandle;
	float currentX, currentY;

	/**
	 * Takes both X values before both Y values, unlike the order of the stored fields.
	 */
	public PositionAnimation(float startX, float endX, float startY, float endY, IView view) {
		super();
		this.startX = startX;
		currentX = startX;
		this.startY = startY;
		currentY = startY;
		this.endX = endX;
		this.endY = endY;
		this.view = view;
		setFillBefore(false);
	}
	
	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		if (nativeHandle != 0) {
			
			animationSet.restorePosition();
			
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			
			nativeHandle = 0;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		// At time 0.5 a move from x 10 to 30 places the view at 20.
		currentX = startX + (endX - startX) * interpolatedTime;
		currentY = startY + (endY - startY) * interpolatedTime;
		view.setPosition(currentX, currentY);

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
		return 0x10;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;		
	}
}
