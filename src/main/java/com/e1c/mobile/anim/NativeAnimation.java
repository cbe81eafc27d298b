/*
 * Callbacks and flags that the animation classes in this package share with an AnimationSet.
 */
package com.e1c.mobile.anim;

interface NativeAnimation {
	abstract void onAnimationEnd(AnimationSet animationSet, boolean finished);
	abstract boolean hasAlpha();
	abstract int getTypeFlag();
	abstract void setNativeHandle(long nativeHandle);
}
