/*
 * Animates a view's background colour between two ARGB values, pushing each interpolated colour to
 * the IView every frame and keeping it in currentColor. When a nonzero handle has been set, the
 * end callback restores the colour through the AnimationSet and then passes the handle and
 * finished flag to UIView.NativeOnAnimationEnd.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BackgroundColorAnimation extends Animation implements NativeAnimation{
	IView view;
	private int fromColor;
	private int toColor;
	long nativeHandle;
	int currentColor;

	public BackgroundColorAnimation(int fromColor, int toColor, IView view) {
		super();
		this.fromColor = fromColor;
		currentColor = fromColor;
		this.toColor = toColor;
		this.view = view;	
		
		setFillBefore(false);
	}
	
	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
		
		// The handle is zeroed after reporting, so a repeated end call does nothing; with no
		// handle set, nothing is restored or reported.
		if (nativeHandle != 0) {
			
			animationSet.restoreBackgroundColor();			
			
			UIView.NativeOnAnimationEnd(nativeHandle, finished);
						
			nativeHandle = 0;
		}
		
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		// Alpha uses an unsigned shift so it stays 0 to 255; deltas are signed, e.g. red 255 to 0
		// at time 0.5 gives 127.5, truncated to 127.
		int a1 = fromColor >>> 24, r1 = (fromColor >> 16) & 0xff, g1 = (fromColor >> 8) & 0xff, b1 = fromColor & 0xff;
		int a2 = (toColor >>> 24) - a1, r2 = ((toColor >> 16) & 0xff) - r1, g2 = ((toColor >> 8) & 0xff) - g1, b2 = (toColor & 0xff) - b1;
		
		currentColor = Color.argb((int)(a1 + a2 * interpolatedTime), 
								  (int)(r1 + r2 * interpolatedTime), 
								  (int)(g1 + g2 * interpolatedTime), 
								  (int)(b1 + b2 * interpolatedTime));
		
		view.setBackgroundColor(currentColor);
		
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}
	
	public long getNativeHandle() {
		return nativeHandle;
	}

	@Override
	public int getTypeFlag() {
		return 0x02;
	}

	@Override
	public boolean willChangeBounds() {
		return !UIView.legacyRendering;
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
