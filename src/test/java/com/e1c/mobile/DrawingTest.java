/*
 * Renders into bitmaps and checks pixel colours. UIText is expected to hand its painting to the
 * engine. GraphicsImpl fills, strokes, clips, transforms and masks into its own bitmap. A UIView
 * background image is expected to tile at its own size or stretch as a nine-patch. The draw helper
 * syncs a view's bounds and image the way the engine does, then draws it as its parent would.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.e1c.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    static final int R = Color.RED, G = Color.GREEN, B = Color.BLUE, W = Color.WHITE;

    static Bitmap bitmap(int w, int... pixels) {
        // Pixels are row-major with w per row; bitmap(2, R, G, B, W) is 2x2, with R G on top and B
        // W below.
        return Bitmap.createBitmap(pixels, w, pixels.length / w, Bitmap.Config.ARGB_8888);
    }

    // The view drawn as its parent draws it, after the engine's doSync.
    static Bitmap draw(UIView view, int w, int h, Bitmap image, int[] patch, int flags) {
        // Places the view at 0,0 sized w by h with the given image, patch and flags, then draws it
        // into a fresh bitmap.
        UIViewTest.sync(view, 0, 0, w, h, image, patch, flags);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    @Test
    public void uiTextAsksTheEngineToPaint() {
        Robolectric.buildActivity(App.class).setup();
        draw((UIView) UIText.create(9), 30, 20, null, null, 0);
        Engine.Call call = Engine.last("UIText.NativeOnDraw");
        // The engine gets the view id at argument 0, and the width and height at arguments 2 and
        // 3.
        assertEquals(9L, call.arg(0));
        assertEquals(30, call.arg(2));
        assertEquals(20, call.arg(3));
    }

    @Test
    public void graphicsDrawIntoABitmap() {
        GraphicsImpl g = GraphicsImpl.create(20, 10);
        g.setBrush(G);
        // Green fills x 0 to 9, and the 2-pixel red line at y 5 covers (15, 5).
        g.fillRect(0, 0, 10, 10);
        g.setPen(R, 2, 0, 0, null);
        g.drawLine(10, 5, 20, 5);
        g.save();
        g.translate(10, 0);
        g.intersectClip(0, 0, 5, 10);
        // After translate(10, 0) the clip 0 to 5 covers x 10 to 14, so this fill reaches (12, 1)
        // but not (17, 1).
        g.fillRect(0, 0, 10, 2);
        g.restore();
        g.setClip(0, 8, 20, 10);
        // restore drops the translate and the clip. setClip then limits this full fill to rows 8
        // and 9, leaving (17, 1) transparent and (17, 9) green.
        g.fillRect(0, 0, 20, 10);
        Path path = GraphicsImpl.createPath();
        GraphicsImpl.addArcToPath(path, 0, 0, 8, 8, 0, 90);
        g.setFont(GraphicsImpl.createFont("sans", true, false), 8, B);
        Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
        GraphicsImpl.getFontMetricsInt(Typeface.DEFAULT, 8, null, null, metrics);
        Bitmap out = g.getBitmap();
        // free drops the bitmap, and the pixels are read from the reference taken just before.
        g.free();
        assertNull(g.getBitmap());

        assertEquals(G, out.getPixel(5, 5));
        assertEquals(R, out.getPixel(15, 5));
        assertEquals(G, out.getPixel(12, 1));
        assertEquals(0, out.getPixel(17, 1));
        assertEquals(G, out.getPixel(17, 9));
        // The 0 to 90 degree arc of the 8x8 oval contains (6, 6) but not (2, 2).
        assertTrue(GraphicsImpl.pathContainsPoint(path, 6, 6));
        assertFalse(GraphicsImpl.pathContainsPoint(path, 2, 2));
        assertTrue(metrics.ascent < 0);
        assertSame(g, GraphicsImpl.create(new Canvas()));
    }

    @Test
    public void aColourBrushReplacesABitmapOneAndAMaskLandsWhereItIsPut() {
        GraphicsImpl g = GraphicsImpl.create(20, 10);
        g.setBrush(bitmap(1, R));
        // The colour brush replaces the red bitmap brush, so the fill is green.
        g.setBrush(G);
        g.fillRect(0, 0, 10, 10);
        Bitmap mask = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        mask.eraseColor(W);
        // With an all-white mask, the blue image fills x 10 to 19.
        g.applyAlphaMask(10, 0, 10, 10, bitmap(1, B), mask);
        Bitmap out = g.getBitmap();
        g.free();
        assertEquals(G, out.getPixel(5, 5));
        assertEquals(B, out.getPixel(15, 5));
    }

    @Test
    public void aTiledImageRepeatsAtItsOwnSize() {
        Robolectric.buildActivity(App.class).setup();
        // Flags 12 tile the 2x2 image at its own size, so pixel (x, y) copies image pixel (x % 2,
        // y % 2).
        Bitmap out = draw((UIView) UIView.create(8), 5, 4, bitmap(2, R, G, B, W), null, 12);
        int[] row0 = {R, G, R, G, R}, row1 = {B, W, B, W, B};
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 5; x++)
                assertEquals(x + "," + y, (y % 2 == 0 ? row0 : row1)[x], out.getPixel(x, y));
    }

    @Test
    public void aNinePatchStretchesOnlyItsMiddle() {
        Robolectric.buildActivity(App.class).setup();
        // Patch 1,1,2,2 marks the red middle of the 3x3 image. At 9x9 the one-pixel blue corners
        // stay, the edges stretch blue, and red covers 1 to 7.
        Bitmap out = draw((UIView) UIView.create(8), 9, 9, bitmap(3, B, B, B, B, R, B, B, B, B), new int[] {1, 1, 2, 2}, 0);
        assertEquals(B, out.getPixel(0, 0));
        assertEquals(B, out.getPixel(4, 0));
        assertEquals(R, out.getPixel(1, 1));
        assertEquals(R, out.getPixel(7, 7));
        assertEquals(B, out.getPixel(8, 8));
    }
}
