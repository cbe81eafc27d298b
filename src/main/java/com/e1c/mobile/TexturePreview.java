package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi", "ViewConstructor"})
public class TexturePreview 
	extends TextureView
	implements TextureView.SurfaceTextureListener
{
	private CameraNewImpl camera;
	private Size[] supportedSizes;
	private Size previewSize;
	private Point layoutSize;
	private int surfaceWidth;
	private int surfaceHeight;
	
	public TexturePreview (Context context, CameraNewImpl camera) {
		super (context);
		this.camera = camera;
	}

	// Runs only while layoutSize is null, and only setSizes and onSurfaceTextureDestroyed clear
	// it, so a later size change is ignored until one of them runs. The surface size is kept so
	// prepare() can repeat the same setup.
	void configureSize (int width, int height) {
		if (layoutSize == null) {
			surfaceWidth = width;
			surfaceHeight = height;
			// supportedSizes must already be set by setSizes; the listener that calls this is
			// attached only there.
			previewSize = choosePreviewSize (supportedSizes, width, height);
			layoutSize = fitSize (previewSize, width, height);
			requestLayout ();
			camera.startPreview ();
		}
	}
	
	/**
	 * Подгоняет размеры preview, чтобы результирующие размеры выглядели хорошо и не пересекали границы View.
	 * @param size - выбранный размер поверхности preview
	 * @param width - доступная ширина
	 * @param height - доступная высота
	 * @return - подогнанный под размеры экрана размер preview
	 */
	Point fitSize (Size size, int width, int height) {
		float w = size.getWidth ();
		float h = size.getHeight ();
		
		// Swaps the preview sides so its orientation matches the available area before scaling.
		if ((h < w && height > width) || (h > w && height < width)) {
			float tmp = w;
			w = h;
			h = tmp;
		}
		
		float scale = height / h;
		float alt = width / w;

		// The smaller of the two scales is used so both sides fit. Example: size 1280x720 in a
		// 1000x1600 area becomes 720x1280; height scale 1.25, width scale about 1.39, so 1.25
		// gives 900x1600.
		if (!(scale < alt))
			scale = alt;
		
		float lW = w * scale;
		float lH = h * scale;
				
		Point result = new Point ();
		
		// The result keeps the orientation of the area: x is its width, y its height.
		result.x = (int)lW;
		result.y = (int)lH;
		
		return result;
	}
	
	/**
	 * Выбирает размер preview, ориентируясь в первую очередь на искажения размеров и предпочитая разрешения не меньше экрана.
	 * Так же соотношение ширина экрана : высота экрана == ширина preview : высота preview
	 * @param sizes - список поддерживаемых размеров preview
	 * @param firstDimension - ширина экрана
	 * @param secondDimension - высота экрана
	 * @return - размер preview
	 */
	Size choosePreviewSize (Size[] sizes, int firstDimension, int secondDimension) {
		boolean portrait;
		float realScreenRatio;

		// Screen and size ratios are taken short side over long side, so they lie in (0, 1] and
		// orientation does not affect the match.
		if (firstDimension < secondDimension) {
			portrait = true;
			realScreenRatio = (float)firstDimension / (float)secondDimension;
		}
		else {
			portrait = false;
			realScreenRatio = (float)secondDimension / (float)firstDimension;
		}
		
		// Идеальное соотношение
		float bestDiff = Float.MAX_VALUE;
		for (Size size : sizes) {
			// Only sizes within 1920x1080 set the best ratio. If none qualify, bestDiff stays
			// Float.MAX_VALUE, the second loop adds nothing and the last fallbacks decide.
			if (size.getWidth () <= 1920 && size.getHeight () <= 1080) {
				float sizeRatio;
				boolean sizePortrait = size.getWidth () < size.getHeight ();
				
				if (sizePortrait)
					sizeRatio = (float)size.getWidth () / (float)size.getHeight ();
				else
					sizeRatio = (float)size.getHeight () / (float)size.getWidth ();
				
				float diff = Math.abs (realScreenRatio - sizeRatio);
				if (diff < bestDiff)
					bestDiff = diff;
			}
		}
		
		// Размеры не меньше экрана
		List<Size> coveringSizes = new ArrayList<Size> ();
		// Остальные размеры
		List<Size> smallSizes = new ArrayList<Size> ();
		
		for (Size size : sizes) {
			boolean sizePortrait = size.getWidth () < size.getHeight ();

			float sizeRatio;
			if (sizePortrait)
				sizeRatio = (float)size.getWidth () / (float)size.getHeight ();
			else
				sizeRatio = (float)size.getHeight () / (float)size.getWidth ();
			float ratioDiff = Math.abs (realScreenRatio - sizeRatio);
			
			// Exact float equality holds because the ratio is computed the same way as in the
			// first loop.
			if (ratioDiff == bestDiff) {
				boolean invert = portrait ^ sizePortrait;			
				// A size goes into coveringSizes when it covers the screen as it stands or with its
				// sides swapped; otherwise it goes into smallSizes.
				if ((!invert && size.getWidth () >= firstDimension && size.getHeight () >= secondDimension) ||
					(size.getWidth () >= secondDimension && size.getHeight () >= firstDimension)) 
				{
					coveringSizes.add (size);
				}
				else {
					smallSizes.add (size);
				}
			}
		}

		// Нашли те, что больше или равны. Берём минимальный.
		if (coveringSizes.size () > 0) {
			return Collections.min (coveringSizes, new CameraNewImpl.SizeComparator ());
		}
		// В худшем случае берём максимальный из наименьших
		else if (smallSizes.size () > 0) {
			return Collections.max (smallSizes, new CameraNewImpl.SizeComparator ());
		}
		
		// Или первый, не превышающий 1920x1080
		for (Size size : sizes) { 
			if (size.getWidth () <= 1920 && size.getHeight () <= 1080)
				return size;
		}
		
		// An empty sizes array throws here.
		return sizes[0];
	}
	
	public Size getPreviewSize () {
		return previewSize;
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		
		int width;
		int height;
		// Before configuration the view takes the size it is offered, so the surface gets its real
		// size first.
		if (layoutSize == null) {
			width = MeasureSpec.getSize (widthMeasureSpec);
			height = MeasureSpec.getSize (heightMeasureSpec);
		}
		else {
			width = layoutSize.x;
			height = layoutSize.y;
		}
		
		setMeasuredDimension (width, height);
	}
	
	@Override
	public void onSurfaceTextureAvailable (SurfaceTexture surface, int width, int height) {
		configureSize (width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed (SurfaceTexture surface) {
		previewSize = null;
		layoutSize = null;
		// Returning true lets the TextureView release the SurfaceTexture. Clearing the sizes makes
		// the next available surface configure again.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height) {
		configureSize (width, height);
	}

	@Override
	public void onSurfaceTextureUpdated (SurfaceTexture surface) {
		
	}

	// Called once the camera has opened. Repeats configuration with the last known surface size,
	// for when setSizes cleared the layout while the surface stayed available; a surface that came
	// before the camera is configured already, and only its preview is still to start.
	public void prepare () {
		if (isAvailable ()) {
			if (layoutSize == null)
				configureSize (surfaceWidth, surfaceHeight);
			else
				camera.startPreview ();
		}
	}
	
	public void setSizes (Size[] sizes) {
		supportedSizes = sizes;
		previewSize = null;
		layoutSize = null;
		// Configuration starts only after this call, when the surface becomes available or changes
		// size.
		setSurfaceTextureListener (this);
	}
}
