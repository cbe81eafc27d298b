/*
 * Moves each edge of a view's rectangle from a start value to an end value and applies the
 * resulting left, top, right and bottom through IView.setBounds every frame. The current edges are
 * kept in fields that start at the start values. A nonzero native handle makes the end callback
 * restore the bounds via the AnimationSet and report completion to UIView.NativeOnAnimationEnd
 * once.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BoundsAnimation extends Animation implements NativeAnimation{
	IView view;
	private float startLeft;
	private float startTop;
	private float startRight;
	private float startBottom;	
	private float endLeft;
	private float endTop;
	private float endRight;
	private float endBottom;
	long nativeHandle;
	float left, top, right, bottom;
	
	public BoundsAnimation(float startLeft, float startTop, float startRight, float startBottom, 
						   float endLeft, float endTop, float endRight, float endBottom, 
						   IView view) {
		
		super();
		this.startLeft = startLeft;
		this.left = startLeft;
		this.startTop = startTop;
		this.top = startTop;
		this.startRight = startRight;
		this.right = startRight;
		this.startBottom = startBottom;
		this.bottom = startBottom;
		this.endLeft = endLeft;
		this.endTop = endTop;
		this.endRight = endRight;
		this.endBottom = endBottom;
		this.view = view;
		
		setFillBefore(false);
	}
	
	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		
		if(nativeHandle != 0) {
			animationSet.restoreBounds();
			
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
			
			nativeHandle = 0;
		}
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		// Only edges whose start and end differ are recomputed; the rest keep their constructor
		// values, e.g. a move from (0,0,100,50) to (0,0,200,50) at time 0.5 changes only right, to
		// 150.
		if(startLeft != endLeft) {
			left = startLeft + (endLeft - startLeft) * interpolatedTime;
		}
		
		if(startTop != endTop) {
			top = startTop + (endTop - startTop) * interpolatedTime;
		}
		
		if(startRight != endRight) {
			right = startRight + (endRight - startRight) * interpolatedTime;
		}
		
		if(startBottom != endBottom) {
			bottom = startBottom + (endBottom - startBottom) * interpolatedTime;
		}
		
		view.setBounds(left, top, right, bottom);
		
	}
	
	@Override
	public boolean hasAlpha() {
		return false;
	}
	
	public long getNativeHandle() {
		return nativeHandle;
	}

	/**
	 * Unlike the colour and position animations, willChangeBounds is not overridden, so the
	 * Animation default applies.
	 */
	@Override
	public int getTypeFlag() {
		return 0x08;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;		
	}
	
	// Fill-after requests are ignored
	@Override
	public void setFillAfter(boolean fillAfter) { }

}
