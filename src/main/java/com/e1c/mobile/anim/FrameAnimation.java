/*
 * Plays a looping sequence of bitmaps on a UIView, switching its content image when the elapsed
 * time crosses a frame boundary. The constructor converts the delays to cumulative end times, sets
 * the total as the duration, and starts with infinite restart and linear interpolation. End and
 * handle callbacks are empty, so no native notification happens.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

class FrameAnimation extends Animation implements NativeAnimation {
	Bitmap[] frames;
	int[] frameEnds;
	int currentFrame;
	UIView view;
	
	FrameAnimation(UIView imageView, Bitmap[] frames, int[] frameDelays) {
		super();
		this.view = imageView;
		this.frames = frames;
		this.frameEnds = frameDelays;
		setFillAfter(false);
		setStartOffset(0);
		setRepeatCount(Animation.INFINITE);
		setRepeatMode(RESTART);
		setInterpolator(AnimationSet.linearInterpolator);
		
		// Turn per-frame delays into cumulative frame end times
		int duration = 0;
		// The caller's array is overwritten: delays {100, 50, 200} become {100, 150, 350}, giving
		// a duration of 350.
		for (int i = 0; i < frameDelays.length; ++i) {
			duration += frameDelays[i];
			frameDelays[i] = duration;
		}
		
		setDuration(duration);
		start();
	}
	
	@Override
	public void onAnimationEnd(AnimationSet animationSet, boolean finished) {
	}

    @Override
    public void setNativeHandle(long nativeHandle) {
    }

    @Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int time = (int) (getDuration() * interpolatedTime);		
		int i = 0;
		// Picks the first frame whose end is at or after the elapsed time; at time 120 with ends
		// {100, 150, 350}, index 1 is chosen.
		while (i < frameEnds.length && frameEnds[i] < time) {
			++i;
		}
		
		// The image is set only on a frame change; since currentFrame starts at 0, frame 0 is not
		// pushed until the index changes away and returns.
		if (i != currentFrame) {
			currentFrame = i;			
			view.setContentImage(frames[i]);
		}
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	@Override
	public int getTypeFlag() {
		return 0x80;
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}
	
	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

}
