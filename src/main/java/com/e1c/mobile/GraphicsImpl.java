/*
 * Drawing context that wraps an Android Canvas with three paints: strokePaint for outlines,
 * fillPaint for filled shapes, and textPaint for text and bitmaps. Instances come from a static
 * pool through the create overloads, which either attach a caller's Canvas or bind an internal
 * Canvas to a new or given bitmap. Callers then issue drawing calls and finish with free(), which
 * resets the paints and returns the instance for reuse. The scratch rects, the path and
 * measurePaint are static, so every instance shares them, and each method reloads them before use.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Keep;

import java.util.Vector;

class GraphicsImpl
{
    private Canvas canvas;
    private Bitmap bitmap;
    /**
     * True from obtain until free. obtain reuses only instances where this is false.
     */
    private boolean inUse;
    /**
     * Save level recorded on an internally created Canvas on API 19+, restored in free. A value of
     * 0 means the canvas came from the caller or predates API 19, and free then drops the canvas.
     */
    private int saveCount;

    /**
     * Construction and free both set these defaults: stroke style with anti-aliasing for outlines,
     * fill style without it for fills, and anti-aliased text.
     */
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint textPaint = new Paint();

    /**
     * Shared scratch geometry. Each method sets its fields immediately before passing them to the
     * Canvas.
     */
    private static Rect tmpSrcRect = new Rect();
    private static Rect tmpDstRect = new Rect();
    private static RectF tmpRectF = new RectF();

    private static Paint measurePaint = new Paint();

    private static Path path = new Path();

    /**
     * Grows by one whenever every entry is in use and shrinks only through clearPool. Access is
     * guarded by synchronizing on the pool itself.
     */
    private static Vector<GraphicsImpl> pool = new Vector(3);

    /**
     * New instances start in use because obtain hands them out immediately.
     */
    private GraphicsImpl() {

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);

        inUse = true;
    }

    /**
     * Decides which canvas the instance draws on and what free must undo.
     */
    private void initCanvas(Canvas canvas) {

        int count = 0;

        // A caller's canvas replaces any internal one and leaves saveCount at 0.
        if (canvas != null)
            this.canvas = canvas;

        else if (this.canvas != null)
            return;

        else {

            this.canvas = new Canvas();

            // A null canvas with an existing internal one returns early, keeping both the canvas
            // and its saveCount from the previous use.
            if (Build.VERSION.SDK_INT >= 19)
                count = this.canvas.save();
        }

        saveCount = count;
    }

    /**
     * Forgets every pooled instance, in use or not. Later obtain calls then construct new ones.
     */
    static void clearPool() {

            synchronized (pool) {

                pool.clear();
            }
    }

    public static GraphicsImpl obtain(Canvas canvas) {

            synchronized (pool) {

                // Scans from the newest entry and hands out the first free instance.
                for (int i = pool.size() - 1; i >= 0; i--) {

                    final GraphicsImpl gr = pool.elementAt(i);
                    if (!gr.inUse) {

                        gr.inUse = true;
                        gr.initCanvas(canvas);
                        return gr;
                    }
                }

                GraphicsImpl g = new GraphicsImpl();
                g.initCanvas(canvas);
                pool.add(g);
                return g;
            }
        }

    /**
     * Must be called once drawing ends, otherwise the instance stays unavailable in the pool.
     */
    @Keep
    public void free() {

        // For an internal canvas, restoring to the recorded level undoes transforms and clips left
        // by drawing, and detaching the bitmap lets the canvas be reused. A caller's canvas is
        // simply forgotten, not restored.
        if (saveCount > 0) {

            canvas.restoreToCount(saveCount);
            canvas.setBitmap(null);

        } else
            canvas = null;

        bitmap = null;

        // reset clears colors, shaders, path effects, fonts and filters. The constructor defaults
        // are then applied again.
        strokePaint.reset();
        fillPaint.reset();
        textPaint.reset();

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);

        inUse = false;
    }

    @Keep
    public static GraphicsImpl create(Canvas canvas) {

        return GraphicsImpl.obtain(canvas);
    }

    /**
     * Binds a new ARGB_8888 bitmap of the given size, which getBitmap then returns.
     */
    @Keep
    public static GraphicsImpl create(int width, int height) {

        GraphicsImpl g = GraphicsImpl.obtain(null);
        g.canvas.setBitmap((g.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return g;
    }

    /**
     * Draws directly into the caller's bitmap.
     */
    @Keep
    public static GraphicsImpl create(Bitmap bitmap, boolean hasAlpha) {

        GraphicsImpl g = GraphicsImpl.obtain(null);

        final Canvas canvas = g.canvas;
        g.bitmap = bitmap;
        canvas.setBitmap(bitmap);
        // Color 0 with CLEAR mode erases every pixel to transparent before drawing starts.
        if (hasAlpha)
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        return g;
    }

    @Keep
    public Bitmap getBitmap() {

        return bitmap;
    }

    /**
     * Affects only textPaint, so it changes text, underlines and drawImage but not strokes or
     * fills.
     */
    @Keep
    public void setAlpha(int value) {

        textPaint.setAlpha(value);
    }

    @Keep
    public void translate(float tx, float ty) {

        final Canvas canvas = this.canvas;
        canvas.translate(tx, ty);
    }

    @Keep
    public void rotate(float angle) {

        final Canvas canvas = this.canvas;
        canvas.rotate(angle);
    }

    @Keep
    public void scale(float sx, float sy) {

        final Canvas canvas = this.canvas;
        canvas.scale(sx, sy);
    }

    @Keep
    public int save() {

        final Canvas canvas = this.canvas;
        return canvas.save();
    }

    @Keep
    public void restore() {

        final Canvas canvas = this.canvas;
        canvas.restore();
    }

    @Keep
    public void drawLine(float x1, float y1, float x2, float y2) {

        final Canvas canvas = this.canvas;
        canvas.drawLine(x1, y1, x2, y2, strokePaint);
    }

    /**
     * Uses textPaint, so the underline takes the current text color, alpha and anti-aliasing.
     */
    @Keep
    public void drawUnderline(float x1, float y1, float length) {

        final Canvas canvas = this.canvas;
        canvas.drawLine(x1, y1, x1 + length, y1, textPaint);
    }

    @Keep
    public void drawRect(int l, int t, int r, int b) {

        final Canvas canvas = this.canvas;
        canvas.drawRect(l, t, r, b, strokePaint);
    }

    @Keep
    public void drawEllipse(int l, int t, int r, int b) {

        tmpRectF.set(l, t, r, b);
        final Canvas canvas = this.canvas;
        canvas.drawOval(tmpRectF, strokePaint);
    }

    @Keep
    public void drawArc(int l, int t, int r, int b, float start, float delta) {

        tmpRectF.set(l, t, r, b);
        final Canvas canvas = this.canvas;
        canvas.drawArc(tmpRectF, start, delta, false, strokePaint);
    }

    /**
     * points is a flat x,y list with an even length of at least two. For example, {0,0, 10,0,
     * 10,10} outlines a triangle that close() joins back to (0,0).
     */
    @Keep
    public void drawPolygon(float[] points) {

        final int count = points.length;

        final Path p = path;
        p.reset();
        p.moveTo(points[0], points[1]);

            for (int i = 2; i < count; i += 2) {

                p.lineTo(points[i], points[i + 1]);
            }

        p.close();

        final Canvas canvas = this.canvas;
        canvas.drawPath(p, strokePaint);
    }

    @Keep
    public void drawLines(float[] points) {

        final Canvas canvas = this.canvas;
        canvas.drawLines(points, strokePaint);
    }

    @Keep
    public void drawPath(Path path) {

        final Canvas canvas = this.canvas;
        canvas.drawPath(path, strokePaint);
    }

    /**
     * y is the top of the line. ascent is negative, so with ascent -12 and y 5 the baseline lands
     * at 17.
     */
    @Keep
    public void drawText(char[] text, int n, float x, float y) {

        final Canvas canvas = this.canvas;
        canvas.drawText(text, 0, n, x, y - textPaint.ascent(), textPaint);
    }

    /**
     * angle is in radians. It is negated and converted to degrees, and the text is drawn at
     * offsets width and ascent from (l,t).
     */
    @Keep
    public void drawText(char[] text, int n, float l, float t, double angle,
            float width, float ascent) {

        Canvas canvas = this.canvas;
        canvas.save();
        // The rotation pivots on (l,t). The save/restore pair keeps it from affecting later calls.
        canvas.rotate((float)Math.toDegrees(-angle), l, t);
        canvas.drawText(text, 0, n, l + width, t + ascent, textPaint);
        canvas.restore();
    }

    @Keep
    public void drawPie(int l, int t, int r, int b, float start, float delta) {

        // The arc followed by a line to the rectangle's centre and a close gives a wedge outline.
        final Path path = GraphicsImpl.path;

        path.reset();

        tmpRectF.set(l, t, r, b);
        path.arcTo(tmpRectF, start, delta);
        path.lineTo(tmpRectF.centerX(), tmpRectF.centerY());
        path.close();

        final Canvas canvas = this.canvas;
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Source and destination come as origin plus size and are converted to edge coordinates. For
     * example, srcX 10 with srcWidth 5 gives left 10 and right 15.
     */
    @Keep
    public void drawImage(int dstX, int dstY, int dstWidth, int dstHeight, Bitmap bitmap,
            int srcX, int srcY, int srcWidth, int srcHeight) {

        Rect srcRect = tmpSrcRect;
        Rect dstRect = tmpDstRect;

        srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
        dstRect.set(dstX, dstY, dstX + dstWidth, dstY + dstHeight);

        final Paint paint = textPaint;
        paint.setFilterBitmap(true);
        final  Canvas canvas = this.canvas;
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        paint.setFilterBitmap(false);
    }

    /**
     * Like drawImage, but the color filter multiplies each pixel by mask.
     */
    @Keep
    public void drawMaskedImage(int dstX, int dstY, int dstWidth, int dstHeight, Bitmap bitmap,
    int srcX, int srcY, int srcWidth, int srcHeight, int mask) {

        Rect srcRect = tmpSrcRect;
        Rect dstRect = tmpDstRect;

        srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
        dstRect.set(dstX, dstY, dstX + dstWidth, dstY + dstHeight);

        final Paint paint = textPaint;
        paint.setFilterBitmap(true);
        // A new filter is built on every call and removed afterwards, so later drawImage calls
        // stay untinted.
        paint.setColorFilter(new PorterDuffColorFilter(mask, PorterDuff.Mode.MULTIPLY));
        final  Canvas canvas = this.canvas;
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        paint.setColorFilter(null);
        paint.setFilterBitmap(false);
    }

    /**
     * Paints the tiled brush bitmap at (maskX, maskY) wherever the alpha bitmap is opaque.
     */
    @Keep
    public void applyAlphaMask(int maskX, int maskY, int maskWidth, int maskHeight,
            Bitmap brush, Bitmap alpha) {

        final BitmapShader brushShader = new BitmapShader(brush,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        final Paint paint = measurePaint;
        paint.setShader(brushShader);

        // extractAlpha yields an alpha-only bitmap. Drawing such a bitmap with a shader paint
        // fills its coverage with the shader's pixels.
        final Bitmap alphaChannel = alpha.extractAlpha();
        final Canvas canvas = this.canvas;
        canvas.drawBitmap(alphaChannel, maskX, maskY, paint);

        paint.setShader(null);
    }

    /**
     * Clearing the shader matters because a shader left by setBrush(Bitmap) would override the
     * color.
     */
    @Keep
    public void setBrush(int value) {

        fillPaint.setShader(null);
        fillPaint.setColor(value);
    }

    /**
     * The bitmap repeats in both directions to fill any shape.
     */
    @Keep
    public void setBrush(Bitmap bitmapBrush) {

        fillPaint.setShader(new BitmapShader(bitmapBrush,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    /**
     * join 2 means ROUND, 1 BEVEL and anything else MITER. cap 2 means SQUARE, 1 ROUND and
     * anything else BUTT.
     */
    @Keep
    public void setPen(int color, float width, int join, int cap, float[] intervals) {

        final Paint paint = strokePaint;
        paint.setColor(color);
        paint.setStrokeWidth(width);

        paint.setStrokeJoin((join == 2) ? Paint.Join.ROUND
                : ((join == 1) ? Paint.Join.BEVEL : Paint.Join.MITER));

        paint.setStrokeCap((cap == 2) ? Paint.Cap.SQUARE
                : ((cap == 1) ? Paint.Cap.ROUND : Paint.Cap.BUTT));

        // null gives a solid line. Otherwise the values alternate on and off lengths with phase 0,
        // so {4,2} draws 4 units, skips 2, and repeats.
        paint.setPathEffect(intervals != null ? new DashPathEffect(intervals, 0) : null);
    }

    @Keep
    public void fillRect(int l, int t, int r, int b) {

        final Canvas canvas = this.canvas;
        canvas.drawRect(l, t, r, b, fillPaint);
    }

    @Keep
    public void fillEllipse(int l, int t, int r, int b) {

        tmpRectF.set(l, t, r, b);
        final Canvas canvas = this.canvas;
        canvas.drawOval(tmpRectF, fillPaint);
    }

    @Keep
    public void fillPolygon(float[] points) {

        final int count = points.length;
        final Path p = path;
        p.reset();
        p.moveTo(points[0], points[1]);

            for (int i = 2; i < count; i += 2) {

                p.lineTo(points[i], points[i + 1]);
            }

        p.close();
        final Canvas canvas = this.canvas;
        canvas.drawPath(p, fillPaint);
    }

    /**
     * fillPaint otherwise stays without anti-aliasing, so only fillPath and fillPie get smoothed
     * edges.
     */
    @Keep
    public void fillPath(Path path) {

        fillPaint.setAntiAlias(true);

        final Canvas canvas = this.canvas;
        canvas.drawPath(path, fillPaint);

        fillPaint.setAntiAlias(false);
    }

    /**
     * Fills the same wedge that drawPie outlines.
     */
    @Keep
    public void fillPie(int l, int t, int r, int b, float start, float delta, boolean stroke) {

        final Path path = GraphicsImpl.path;

        path.reset();

        tmpRectF.set(l, t, r, b);
        path.arcTo(tmpRectF, start, delta);
        path.lineTo(tmpRectF.centerX(), tmpRectF.centerY());
        path.close();

        fillPaint.setAntiAlias(true);

        final Canvas canvas = this.canvas;
        canvas.drawPath(path, fillPaint);

        fillPaint.setAntiAlias(false);

        // The outline is drawn after the fill so it stays on top.
        if (stroke) {

            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Sets nonzero winding explicitly. setFillType can switch it later.
     */
    @Keep
    public static Path createPath() {

        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        return path;
    }

    @Keep
    public static void setFillType(Path p, boolean winding) {

        p.setFillType((winding) ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
    }

    @Keep
    public static void addArcToPath(Path p, float left, float top, float right, float bottom,
            float startAngle, float sweepAngle) {

        RectF rect = tmpRectF;
        rect.set(left, top, right, bottom);
        p.arcTo(rect, startAngle, sweepAngle);
    }

    /**
     * Tests only the path's bounding box, so a point in the empty corner of an L-shaped path still
     * returns true.
     */
    @Keep
    public static boolean pathContainsPoint(Path p, float x, float y) {

        RectF rect = tmpRectF;
        p.computeBounds(rect, true);
        return rect.contains(x, y);
    }

    @Keep
    public boolean intersectClip(int l, int t, int r, int b) {

        final Canvas canvas = this.canvas;
        return canvas.clipRect(l, t, r, b, Region.Op.INTERSECT);
    }

    /**
     * REPLACE discards the current clip instead of narrowing it as intersectClip does.
     */
    @Keep
    public boolean setClip(int l, int t, int r, int b) {

        final Canvas canvas = this.canvas;
        return canvas.clipRect(l, t, r, b, Region.Op.REPLACE);
    }

    /**
     * serif true ignores name and returns an italic serif face, bold-italic when bold. Otherwise
     * the named family is used, bold or normal.
     */
    @Keep
    public static Typeface createFont(String name, boolean bold, boolean serif) {

        return serif ? Typeface.create("serif", bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC)
                : Typeface.create(name, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * A null typeface skips the whole call, keeping the previous size and color as well.
     */
    @Keep
    public void setFont(Typeface typeface, float size, int color) {

        if (typeface != null) {

            textPaint.setTypeface(typeface);
            textPaint.setTextSize(size);
            textPaint.setColor(color);
        }
    }

    /**
     * Measures with the shared measurePaint after a reset. The count of widths measured equals
     * widths.length, so text must hold at least that many characters.
     */
    @Keep
    public static void getFontMetricsInt(Typeface typeface, float size, char[] text,
            float[] widths, Paint.FontMetricsInt fontMetricsInt) {

        final Paint paint = measurePaint;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextSize(size);

        // The font metrics are filled even when text or widths is null.
        if (text != null && widths != null)
            paint.getTextWidths(text, 0, widths.length, widths);

        paint.getFontMetricsInt(fontMetricsInt);
    }

    @Keep
    public void getTextWidths(char[] text, int len, float[] buffer) {

        textPaint.getTextWidths(text, 0, len, buffer);
    }

    /**
     * Applies the pen flag to strokePaint and the font flag to textPaint.
     */
    @Keep
    void setAntiAliasing(boolean aliasingPen, boolean aliasingBrush, boolean aliasingFont) {

        strokePaint.setAntiAlias(aliasingPen);
        textPaint.setAntiAlias(aliasingFont);
    }
}
