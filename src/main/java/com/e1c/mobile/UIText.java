/*
 * Draws a text view either from a ready content image, shrunk by the border on each side, or by
 * handing the canvas to native drawing through a pooled GraphicsImpl wrapper. create turns on a
 * hardware layer when legacy rendering is set.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.support.annotation.Keep;

class UIText extends UIView {
  public UIText() {
  }

  public static native void NativeOnDraw(long ref, GraphicsImpl graphics, int width, int height);

  @Keep
  public static IView create(long handle) {
    UIView view = new UIText();
    if (legacyRendering)
      view.setLayerType(hardwareLayerType, layerPaint);
    view.nativeView = handle;
    return view;
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (contentImage != null) {
      int width = getWidth() - borderWidth * 2;
      int height = getHeight() - borderWidth * 2;
      contentImage.draw2(canvas, width, height, flags, tintFilter, borderWidth);
    } else {
      GraphicsImpl graphics = GraphicsImpl.obtain(canvas);
      NativeOnDraw(nativeView, graphics, getWidth(), getHeight());
      // Returns the wrapper obtained for this canvas once native drawing is done.
      graphics.free();
    }
  }
}
