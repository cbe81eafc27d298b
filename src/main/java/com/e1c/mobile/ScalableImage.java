/*
 * Holds one image, either a plain bitmap or a nine-patch built from inset data, and draws it into
 * a width by height area of a Canvas. setRect and setPatchInsets store the crop rectangle and the
 * stretch insets that setBitmap reads, so they take effect only when called before it. draw2
 * computes a target rectangle from the alignment code. It then draws the image directly, tiles it,
 * or draws a cropped or scaled copy kept in scaledCache, which setBitmap discards.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScalableImage {
	/**
	 * Either a Bitmap or a NinePatch, as isBitmap tells; null when no bitmap is set.
	 */
	Object image;
	ByteBuffer patchBuffer;
	Rect contentRect;
	
	boolean isBitmap;
	/**
	 * Size of the bitmap after cropping; when setBitmap gets null, the previous bitmap's size is
	 * kept.
	 */
	int imageWidth;
	int imageHeight;
	
	/**
	 * Static, so every instance shares them and each draw2 call overwrites their state.
	 */
	static Rect tempRect = new Rect ();
	static Paint paint = new Paint ();

	static {
		paint.setDither (false);
		paint.setAntiAlias (false);
		paint.setStyle (Paint.Style.FILL);
	}
	
	/**
	 * Cropped or scaled copy of the bitmap, reused across draw2 calls while its size still matches
	 * the size needed.
	 */
	Bitmap scaledCache;
	
	public void setBitmap (Bitmap bitmap) {
		// Any cache belongs to the previous bitmap; it is dropped and a collection is requested
		// before new bitmaps are made.
		scaledCache = null;
		System.gc ();
		
		if (bitmap != null) {
			// contentRect is a rectangle in bitmap coordinates. The bitmap is cropped unless
			// contentRect spans it exactly.
			if (contentRect != null && (contentRect.left != 0 || contentRect.top != 0 || contentRect.right != bitmap.getWidth () || contentRect.bottom != bitmap.getHeight ()))
				bitmap = Bitmap.createBitmap (bitmap, contentRect.left, contentRect.top, contentRect.width (), contentRect.height ());
			
			if (patchBuffer != null) {
				// The backing array of the inset buffer is passed as the nine-patch chunk.
				image = new android.graphics.NinePatch (bitmap, patchBuffer.array (), null);
				isBitmap = false;
			}
			else {
				image = bitmap;
				isBitmap = true;
			}
			
			imageWidth = bitmap.getWidth ();
			imageHeight = bitmap.getHeight ();
		}
		else
			image = bitmap;
	}
	
	public void setPatchInsets (int left, int top, int right, int bottom) {
		if (patchBuffer == null) {
			// 84 bytes: four header bytes, seven ints ending with the four insets, then nine ints
			// of 1.
			patchBuffer = ByteBuffer.allocate (84).order (ByteOrder.nativeOrder ());
			patchBuffer.put ((byte)1);
			patchBuffer.put ((byte)2);
			patchBuffer.put ((byte)2);
			patchBuffer.put ((byte)9);
			
			patchBuffer.putInt (0);
			patchBuffer.putInt (0);
			patchBuffer.putInt (0);
			
			patchBuffer.putInt (0);
			patchBuffer.putInt (0);
			patchBuffer.putInt (0);
			
			patchBuffer.putInt (0);
			// Insets go in left, right, top, bottom order at byte offsets 32, 36, 40 and 44, the
			// offsets the else branch rewrites.
			patchBuffer.putInt (left);
			patchBuffer.putInt (right);
			patchBuffer.putInt (top);
			patchBuffer.putInt (bottom);
			
			for (int k = 0; k < 9; ++k) {
				patchBuffer.putInt (1);
			}
		}
		else {
			// Absolute puts rewrite only the insets; the rest of the buffer stays as first
			// written.
			patchBuffer.putInt (32, left);
			patchBuffer.putInt (36, right);
			patchBuffer.putInt (40, top);
			patchBuffer.putInt (44, bottom);
		}
	}
	
	public void setRect (int left, int top, int right, int bottom) {
		contentRect = new Rect (left, top, right, bottom);
	}
	
	/**
	 * offset moves the output rectangle on both axes.
	 */
	public void draw2 (Canvas canvas, int width, int height, int alignment, PorterDuffColorFilter colorFilter, int offset) {
		if (image != null) {
			double scale = 1;
			
			// Расчёт прямоугольника вывода в зависимости от способа выравнивания
			switch (alignment) {
				case 0:
					tempRect.set (0, 0, width, height);
				break;

				// The smaller ratio keeps the whole image inside the area, and the case then falls
				// through to case 2 to centre it. A 200x100 image in 100x100 gets scale 0.5 and
				// the rectangle (0,25,100,75).
				case 1:
					scale = Math.min(width/(double)imageWidth, height/(double)imageHeight);
				case 2:
					// Only case 2 takes the larger ratio, so the image covers the area and
					// overflows it. 200x100 into 100x100 gives scale 1 and (-50,0,150,100).
					if (alignment == 2)
						scale = Math.max(width/(double)imageWidth, height/(double)imageHeight);
					double newWidth = scale*imageWidth;
					double newHeight = scale*imageHeight;
					tempRect.left = (int)Math.round((width - newWidth)/2.0);
					tempRect.top = (int)Math.round((height - newHeight)/2.0);
					tempRect.right = (int)Math.round((width + newWidth)/2.0);
					tempRect.bottom = (int)Math.round((height + newHeight)/2.0);
				break;

				case 3:
					// Cases 3 to 11 keep the natural size and only place the image: centred, at
					// the middle of an edge, or in a corner.
					tempRect.left = (int)Math.round((width - imageWidth)/2.0);
					tempRect.top = (int)Math.round((height - imageHeight)/2.0);
					tempRect.right = tempRect.left + imageWidth;
					tempRect.bottom = tempRect.top + imageHeight;
				break;
	
				case 4:
					tempRect.left = (int)Math.round((width - imageWidth)/2.0);
					tempRect.top = 0;
					tempRect.right = tempRect.left + imageWidth;
					tempRect.bottom = imageHeight;
				break;
	
				case 5:
					tempRect.left = (int)Math.round((width - imageWidth)/2.0);
					tempRect.top = height - imageHeight;
					tempRect.right = tempRect.left + imageWidth;
					tempRect.bottom = height;
				break;
	
				case 6:
					tempRect.left = 0;
					tempRect.top = (int)Math.round((height - imageHeight)/2.0);
					tempRect.right = imageWidth;
					tempRect.bottom = tempRect.top + imageHeight;
				break;
	
				case 7:
					tempRect.left = width - imageWidth;
					tempRect.top = (int)Math.round((height - imageHeight)/2.0);
					tempRect.right = width;
					tempRect.bottom = tempRect.top + imageHeight;
				break;

				case 8:
					tempRect.set (0, 0, imageWidth, imageHeight);
				break;

				case 9:
					tempRect.set (width - imageWidth, 0, width, imageHeight);
				break;

				case 10:
					tempRect.set (0, height - imageHeight, imageWidth, height);
				break;

				case 11:
					tempRect.set (width - imageWidth, height - imageHeight, width, height);
				break;
					
				case 13:
					// Covers the area like case 2 but aligns the image's bottom with the area's
					// bottom, so any overflow is cut at the top.
					scale = Math.max(width/(double)imageWidth, height/(double)imageHeight);
					double scaledWidth = scale*imageWidth;
					double scaledHeight = scale*imageHeight;
					tempRect.left = (int)Math.round((width - scaledWidth)/2.0);
					tempRect.right = (int)Math.round((width + scaledWidth)/2.0);
					tempRect.bottom = height;
					tempRect.top = (int)Math.round(height - scaledHeight);
				break;
			}
			
			Paint usedPaint = null;
			
			// Without a filter, usedPaint stays null and the draw calls use default painting.
			if (colorFilter != null) {
				usedPaint = paint;
				paint.setColorFilter (colorFilter);
				if (isBitmap)
					usedPaint.setFilterBitmap (true);
				else {
					usedPaint.setFilterBitmap (false);
					((android.graphics.NinePatch)image).setPaint (usedPaint);
				}
			}
			
			// Tiles at natural size starting from offset until width and height are passed; the
			// last row and column may run past the area. The rectangle from the switch is
			// overwritten here.
			if (alignment == 12) {
				for (int yy = offset; yy < height + offset; yy += imageHeight) {
					for (int xx = offset; xx < width + offset; xx += imageWidth) {
						tempRect.set (xx, yy, xx + imageWidth, yy + imageHeight);
						if (isBitmap)
							canvas.drawBitmap ((Bitmap)image, null, tempRect, usedPaint);
						else
							((android.graphics.NinePatch)image).draw (canvas, tempRect);
					}
				}
			}
			else {
				if (!tempRect.isEmpty ()) {
					// offset is applied after the empty check and shifts the rectangle on both
					// axes.
					tempRect.offset (offset, offset);
					if (isBitmap) {
						int tempWidth = tempRect.width ();
						int tempHeight = tempRect.height ();
						
						// Natural size means no scaling, so at most a crop is needed.
						if (imageWidth == tempWidth && imageHeight == tempHeight) {
							// Нам может быть нужно лишь вырезать фрагмент, но целиком
							if (tempWidth > width && tempHeight > height) {
								// When the image overflows the area in both directions, only the
								// part from the clipped top-left corner to the area's far edges is
								// copied. A 300x300 image centred in 100x100 has rect
								// (-100,-100,200,200), so left and top become 0 and the copy is
								// the 100x100 block starting at (100,100).
								int left = tempRect.left < 0 ? 0 : tempRect.left;
								int top = tempRect.top < 0 ? 0 : tempRect.top;
								
								// A cache of any other size is dropped and rebuilt below.
								if (scaledCache != null && (scaledCache.getWidth () != width - left || scaledCache.getHeight () != height - top)) {
									scaledCache = null;
									System.gc ();
								}
								
								// If creating or drawing the copy fails, the error is printed and
								// nothing is drawn.
								try {
									if (scaledCache == null)
										scaledCache = Bitmap.createBitmap ((Bitmap)image, left - tempRect.left, top - tempRect.top, width - left, height - top);
									canvas.drawBitmap (scaledCache, left, top, usedPaint);
								}
								catch (Exception e) {
									e.printStackTrace ();
								}
							}
							else
								canvas.drawBitmap ((Bitmap)image, tempRect.left, tempRect.top, usedPaint);
						}
						else {
							// A filtered copy at the target size is built once and reused while
							// the target size stays the same, so repeated draws do not rescale.
							if (scaledCache != null && (scaledCache.getWidth () != tempWidth || scaledCache.getHeight () != tempHeight)) {
								scaledCache = null;
								System.gc ();
							}
							
							try {
								if (scaledCache == null)
									scaledCache = Bitmap.createScaledBitmap ((Bitmap)image, tempWidth, tempHeight, true);
								canvas.drawBitmap (scaledCache, tempRect.left, tempRect.top, usedPaint);
							} catch (Exception e) {
								e.printStackTrace ();
							}
						}
					}
					else {
						((android.graphics.NinePatch)image).draw (canvas, tempRect);
					}
				}
			}
		}
	}
}
