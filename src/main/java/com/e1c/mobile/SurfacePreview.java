/*
 * Shows a camera preview on a SurfaceView and sizes the view to the aspect ratio of the chosen
 * preview. onMeasure records the space the parent offers. When the surface changes and no layout
 * is set yet, the supported preview size whose ratio is closest to that space is chosen and fitted
 * into it. That size is then applied to the camera and the preview is started, and requestLayout
 * makes onMeasure report the fitted size. Destroying the surface clears the layout, so the next
 * change repeats this.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressLint({ "ViewConstructor" })
public class SurfacePreview extends SurfaceView implements SurfaceHolder.Callback {
	
	private Camera camera;
	private Point surfaceSize = new Point ();
	private Point layoutSize;
	
	public SurfacePreview (Context context, Camera camera) {
		super (context);
		this.camera = camera;
		
		SurfaceHolder holder = getHolder ();
		holder.addCallback (this);
		holder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// The area and each size are reduced to short side over long side, so orientation does not
	// matter. A 1080x1920 area gives 0.5625, which 1280x720 matches exactly. Only a strictly
	// smaller difference replaces the best, so the earliest of equal sizes wins, and an empty list
	// yields null.
	private Camera.Size findBestPreviewSize (List<Camera.Size> sizes, int firstDimension, int secondDimension) {
		if (firstDimension > secondDimension) {
			int tmp = firstDimension;
			firstDimension = secondDimension;
			secondDimension = tmp;
		}
		
		float screenRatio = (float)firstDimension / (float)secondDimension;
		float bestDiff = Float.MAX_VALUE;
		Camera.Size bestSize = null;

		for (Camera.Size size : sizes) {
			float sizeRatio;

			if (size.height > size.width)
				sizeRatio = (float)size.width / (float)size.height;
			else
				sizeRatio = (float)size.height / (float)size.width;
				
			float ratioDiff = Math.abs (screenRatio - sizeRatio);
			if (ratioDiff < bestDiff) {
				bestDiff = ratioDiff;
				bestSize = size;
			}
		}
		return bestSize;
	}
	
	private void computeLayout (Camera.Size size, int firstDimension, int secondDimension) {
		float w = size.width;
		float h = size.height;
		
		// Same fitting as TexturePreview.fitSize: the orientation is matched, the smaller scale is
		// used, and the result is stored as width x height of the area's orientation.
		if ((h < w && secondDimension > firstDimension) || (h > w && secondDimension < firstDimension)) {
			float tmp = w;
			w = h;
			h = tmp;
		}
		
		// For a 1280x720 size in a 1000x2000 area, the sides swap to 720x1280. scale 2000/1280 is
		// 1.5625 and alt 1000/720 is about 1.389, so alt wins and the layout is about 1000x1777.
		float scale = secondDimension / h;
		float alt = firstDimension / w;
		if (!(scale < alt)) {
			scale = alt;
		}
		
		float lW = w * scale;
		float lH = h * scale;
		
		layoutSize = new Point ();
		layoutSize.x = (int)lW;
		layoutSize.y = (int)lH;
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		surfaceSize.x = MeasureSpec.getSize (widthMeasureSpec);
		surfaceSize.y = MeasureSpec.getSize (heightMeasureSpec);
		setMeasuredDimension (layoutSize == null ? surfaceSize.x : layoutSize.x, layoutSize == null ? surfaceSize.y : layoutSize.y);
	}

	@Override
	public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
		if (camera != null && layoutSize == null) {
			Camera.Parameters parameters = camera.getParameters ();
			// Uses the size recorded in onMeasure rather than the width and height passed in.
			Camera.Size size = findBestPreviewSize (parameters.getSupportedPreviewSizes (), surfaceSize.x, surfaceSize.y);
			computeLayout (size, surfaceSize.x, surfaceSize.y);
			parameters.setPreviewSize (size.width, size.height);
			camera.setParameters (parameters);
			camera.startPreview ();
			requestLayout ();
		}
	}

	@Override
	public void surfaceCreated (SurfaceHolder holder) {
	    try {
			camera.setPreviewDisplay (holder);
		} catch (IOException e) {
			e.printStackTrace ();
		}
	}

	@Override
	public void surfaceDestroyed (SurfaceHolder holder) {
		// Clearing the layout lets the next surfaceChanged choose a size and start the preview
		// again.
		layoutSize = null;
	}
}
