/*
 * Draws a spinner or a progress dial as twelve radial strokes around the view centre. While
 * running, a main-looper Handler calls run() every 50 ms; each tick fades every segment, relights
 * the head segment, moves the head on and turns the ring by a slowing step, then asks for a
 * redraw. The drawPending flag, set by a tick and cleared by onDraw, keeps ticks from getting
 * ahead of drawing. While stopped, progress/progressMax decides how many segments are drawn. The
 * native side pushes property changes through doAISync and syncHourglassAI, both of which end by
 * invalidating.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

class UIActivityIndicator extends UIView implements Runnable {
  // Angle between neighbouring segments (30 degrees)
  private static final float SegmentAngle = 0.5235988f;
  // Deceleration of the spin per timer tick
  private static final float AngleStepDecrease = 0.004363323f;
  private static final int Segments = 12;
  /**
   * A relit segment loses 20 alpha per tick, and the head comes back every 12 ticks, so a segment
   * has faded to 255 − 11×20 = 35 just before it is relit.
   */
  private static final int AlphaStep = 20;

  /**
   * Shared by every indicator and created lazily in doAISync, so onDraw depends on doAISync having
   * run at least once.
   */
  static Paint paint;

  int head;
  float progressMax = 1, startAngle;
  float progress, strokeWidth;
  float angleStep;
  int alphas[] = new int[Segments];
  int color;
  Handler handler;
  boolean running, reverse, drawPending;

  @Keep
  public UIActivityIndicator(long handle) {
    this.nativeView = handle;
    // Lights the first segment so the indicator shows something before any sync arrives.
    alphas[0] = 255;
  }

  public void setRunning(boolean state) {
    running = state;
    if (state) {
      if (handler == null)
        handler = new Handler(Looper.getMainLooper());
      else
        handler.removeCallbacks(this);
      // Removing pending callbacks first keeps repeated starts from running two tick chains at
      // once.
      handler.postDelayed(this, 50L);
      head = 0;
      // Angles are measured clockwise from the top (see onDraw), so reverse starts the ring at the
      // bottom.
      startAngle = reverse ? (float)Math.PI : 0.0f;
      // 0.10471976 divided by the 0.004363323 deceleration gives 24 ticks, so the spin stops after
      // about 1.2 s while the fading keeps cycling.
      angleStep = 0.10471976f;
      drawPending = true;
    } else {
      if (handler != null) {
        handler.removeCallbacks(this);
        // With the handler cleared, run() no longer reposts itself.
        handler = null;
      }
      startAngle = reverse ? (float)Math.PI : 0.0f;
      angleStep = 0;
      for (int i = 0; i < Segments; alphas[i] = 0, i++)
        ;
    }
  }

  @Keep
  public static IView create(long handle) {
    return new UIActivityIndicator(handle);
  }

  @Keep
  public void doAISync(boolean setStrokeWidth, float strokeWidth,
      boolean setProgress, float progress, float progressMax,
      boolean setState, boolean running,
      boolean setReverse, boolean reverse,
      boolean setColor, int color) {
    if (paint == null) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
    }
    if (setStrokeWidth) this.strokeWidth = strokeWidth;
    if (setColor) this.color = color;
    if (setReverse) this.reverse = reverse;
    if (setState) setRunning(running);
    if (setProgress) {
      this.progress = progress;
      this.progressMax = progressMax;
      if (!this.running)
        alphas[(int)(this.progress * (Segments - 1) / this.progressMax)] = 255;
      else if (this.progress <= 0)
        alphas[0] = 255;
    }
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Subtracting the stroke width keeps the round caps inside the view; strokes run from a
    // quarter to half of this size from the centre.
    float size = Math.min(width, height) - strokeWidth;
    float innerRadius = size / 4;
    float outerRadius = size / 2;
    float cx = width / 2f;
    float cy = height / 2f;
    // When stopped, progress 0 draws one segment and progress equal to progressMax draws all 12.
    int segs = running ? Segments : (int)(progress * (Segments - 1) / progressMax) + 1;
    paint.setStrokeWidth(strokeWidth);
    for (int i = 0; i < segs; i++) {
      float curAngle = startAngle + i * SegmentAngle;
      // The segment's alpha becomes the top byte, over the low 24 colour bits.
      color = (alphas[i] << 24) + (color & 0xFFFFFF);
      paint.setColor(color);
      // x uses sine and y uses minus cosine, so angle 0 points up and larger angles turn
      // clockwise.
      canvas.drawLine(cx + (float)Math.sin(curAngle) * innerRadius, cy - (float)Math.cos(curAngle) * innerRadius,
          cx + (float)Math.sin(curAngle) * outerRadius, cy - (float)Math.cos(curAngle) * outerRadius,
          paint);
    }
    drawPending = false;
  }

  @Override
  public void removeFromParent() {
    super.removeFromParent();
    setRunning(false);
  }

  @Override
  public void run() {
    // If the previous frame has not been drawn yet, the animation does not advance on this tick,
    // but the timer is still reposted.
    if (!drawPending) {
      for (int i = 0; i < alphas.length; i++)
        alphas[i] = Math.max(0, alphas[i] - AlphaStep);
      alphas[head] = 255;

      head = (head + 1) % Segments;
      startAngle += angleStep;
      angleStep = Math.max(0, angleStep - AngleStepDecrease);
      postInvalidate();
      drawPending = true;
    }
    if (handler != null)
      handler.postDelayed(this, 50L);
  }

  @Keep
  public void syncHourglassAI(boolean changed, boolean value) {
    if (changed)
      setRunning(value);
    invalidate();
  }
}
