/*
 * Drives a device camera through the older android.hardware.Camera API for a capture activity,
 * taking still pictures or preparing a MediaRecorder for video. initialize stores the capture
 * settings and opens a camera, which applies picture parameters and attaches a SurfacePreview to
 * the given container. onPause and switchCamera release the camera, and onResume or switchCamera
 * open it again. A capture runs autofocus, then takePicture; onPictureTaken either writes the JPEG
 * bytes as they are or decodes, rotates, mirrors or desaturates them and re-encodes them to the
 * activity's output stream. Static helpers answer availability and resolution queries without an
 * instance.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Serves as its own autofocus and picture callback, so capture passes this to autoFocus and
 * onAutoFocus passes this to takePicture.
 */
public class CameraOldImpl
implements Camera.AutoFocusCallback, Camera.PictureCallback, CaptureActivity.CaptureController
{
	@Keep
	public CameraOldImpl() {}
	
	private CaptureActivity activity;
	private FrameLayout previewContainer;
	private Camera camera;
	private SurfacePreview preview;

	/**
	 * Zero means still capture; openCamera applies picture parameters only in that mode.
	 */
	private int captureMode;
	/**
	 * Also picks the video profile in configureRecorder, where zero selects QUALITY_HIGH.
	 */
	private int jpegQuality;
	private int targetWidth;
	private int targetHeight;
	private boolean grayscale;
	/**
	 * Zero is the back camera and one the front, as set by openCamera.
	 */
	private int cameraId;
	/**
	 * True only between a successful open and release; gates switchCamera and requestCapture.
	 */
	private boolean previewing;
	private String flashMode;
	
	/**
	 * Combines the activity's capture rotation with a horizontal mirror for the front camera.
	 */
	private Matrix getMatrix()
	{
		Matrix m = new Matrix();
		
		boolean swap = cameraId == 1;
		// When device 0 is missing but device 1 exists, the only camera present is front-facing,
		// so it is mirrored even though cameraId is 0.
		if(!swap && !isSpecificDeviceCameraSupported(0) && isSpecificDeviceCameraSupported(1))
			swap = true;
		if(swap)
		{
			Matrix mirror = new Matrix();
			float[] mvalues = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
			mirror.setValues(mvalues);
			m.postConcat(mirror);
		}
		
		// The rotation comes first and any mirror concatenated above after it, so the upright
		// image is mirrored.
		m.preRotate(activity.computeCaptureRotation(cameraId == 0));
		
		return m;
	}

	/**
	 * Draws bmp through m into a new bitmap sized to the mapped bounds, optionally desaturated,
	 * and recycles bmp; returns null after three failed allocations.
	 */
	private Bitmap transformBitmap(Bitmap bmp, Matrix m, boolean gray)
	{
		RectF bb = null;
		
		Bitmap outBmp = null;
		int oomCount = 0;
		while(outBmp == null)
		{
			int dstWidth = bmp.getWidth();
			int dstHeight = bmp.getHeight();
			// bounding box is recomputed each pass since the matrix is scaled down after an allocation failure
			if(!m.isIdentity())
			{
				bb = new RectF();
				m.mapRect(bb, new RectF(0, 0, bmp.getWidth(), bmp.getHeight()));
				dstWidth = Math.round(bb.width());
				dstHeight = Math.round(bb.height());
			}
			try
			{
				// RGB_565 uses two bytes per pixel instead of four, which is enough for a gray
				// image.
				outBmp = Bitmap.createBitmap(dstWidth, dstHeight, gray ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			}
			catch(OutOfMemoryError oom)
			{
				// The first two failures shrink the matrix by 0.75 each, so 4000x3000 becomes
				// 3000x2250 and then 2250x1688; the third failure gives up.
				if(++oomCount > 2)
				{
					// System unable to allocate required amount of memory
					return null;
				}
				App.NativeOnLowMemory();
				System.gc();
				outBmp = null;
				m.postScale(0.75f, 0.75f);
			}
		}
		
		outBmp.setDensity(bmp.getDensity());
		Canvas cnv = new Canvas(outBmp);
		
		Paint pnt = null;
		if(gray)
		{
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0.0f);
			pnt = new Paint();
			pnt.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		
		if(bb != null)
		{
			// Mapped bounds can start at negative coordinates; a mirror maps 0..W to -W..0, and
			// translating by W brings the image back to the origin.
			cnv.translate(-bb.left, -bb.top);
			cnv.concat(m);
		}
		
		cnv.drawBitmap(bmp, 0, 0, pnt);
		// The source is recycled here, so callers must not touch it afterwards.
		bmp.recycle();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			cnv.setBitmap(null);
		return outBmp;
	}
	
	/**
	 * Any id other than 0, 1 or 2 falls back to auto, the same as 2.
	 */
	private String flashModeName(int id)
	{
		switch(id)
		{
		case 0:	return Camera.Parameters.FLASH_MODE_OFF;
		case 1:	return Camera.Parameters.FLASH_MODE_ON;
		case 2:	return Camera.Parameters.FLASH_MODE_AUTO;
		}
		return Camera.Parameters.FLASH_MODE_AUTO;
	}
	
	/**
	 * Opens camera id, falling back to camera 0 when opening 1 fails on a device with a front
	 * camera; any failure or exception finishes the activity as cancelled.
	 */
	private void openCamera(int id)
	{
		camera = null;
		try
		{
			if(Camera.getNumberOfCameras() > 0)
			{
				try
				{
					camera = Camera.open(id);
				}
				catch(Exception e)
				{
					if(id == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
						camera = Camera.open(0);
				}
				if(camera != null)
				{
					cameraId = id;
					// Rotates the preview into portrait.
					camera.setDisplayOrientation(90);
					if(captureMode == 0)
					{
						Camera.Parameters p = camera.getParameters();
						p.setJpegQuality(jpegQuality);
						if(cameraId != 1) // front camera does not have flash
							p.setFlashMode(flashMode);
						if(targetWidth != 0 && targetHeight != 0)
						{
							Camera.Size sz = findBestPictureSize(p.getSupportedPictureSizes());
							p.setPictureSize(sz.width, sz.height);
						}
						camera.setParameters(p);
					}
					attachPreview();
					previewing = true;
					// Returning here skips the cancellation below.
					return;
				}
			}
		}
		catch(Exception e) {}
		
		activity.finishCancelled();
	}
	
	@Keep
	public static boolean isCameraSupported()
	{
		return Camera.getNumberOfCameras() > 0;
	}

	/**
	 * Maps 0 to the back facing constant and 1 to the front; any other id picks whichever feature
	 * the device reports, back first, or -1 when it has neither.
	 */
	private static int findCameraId(int deviceId)
	{
		switch(deviceId)
		{
		case 0:
			return Camera.CameraInfo.CAMERA_FACING_BACK;
		case 1:
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
		default:
			{
				PackageManager pm = App.sActivity.getPackageManager();
				if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
					return Camera.CameraInfo.CAMERA_FACING_BACK;
				if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					return Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
			break;
		}
		return -1;
	}
	
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int deviceId)
	{
		PackageManager pm;
		switch(findCameraId(deviceId))
		{
		case Camera.CameraInfo.CAMERA_FACING_BACK:
			pm = App.sActivity.getPackageManager();
			return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		case Camera.CameraInfo.CAMERA_FACING_FRONT:
			pm = App.sActivity.getPackageManager();
			return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		default:
			// Covers the -1 from findCameraId.
			return false;
		}
	}
	
	@Keep
	public static boolean hasSeveralCameras()
	{
		if(!isSpecificDeviceCameraSupported(1))
			return false;
		return Camera.getNumberOfCameras() > 1;
	}
	
	/**
	 * Returns the count followed by width/height pairs; sizes 640x480 and 1280x720 give {2, 640,
	 * 480, 1280, 720}. The result is null when no camera opens or no size list is reported, and
	 * the camera is released before returning.
	 */
	@Keep
    public static int[] getSupportedCameraResolutions(int deviceId)
    {
		int[] res = null;
		Camera c = null;
		try
		{
			int id = findCameraId(deviceId);
			try
			{
				c = Camera.open(id);
			}
			catch(Exception e)
			{
				if(id == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					c = Camera.open(0);
			}
			if(c != null)
			{
				List<Camera.Size> lst = c.getParameters().getSupportedPictureSizes();
				if(lst != null)
				{
				    res = new int[lst.size() * 2 + 1];
			        res[0] = lst.size();
			        for(int i = 0; i < lst.size(); i++)
			        {
			            res[i * 2 + 1] = lst.get(i).width;
			            res[i * 2 + 2] = lst.get(i).height;
			        }
				}
				c.release();
			}
		}
		catch(Exception e) {}
		
		return res;
    }
	
    private void attachPreview()
    {
    	preview = new SurfacePreview(activity, camera);
    	
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    	lp.gravity = Gravity.CENTER;
    	// Index 0 puts the preview first among the container's children, so later children draw
    	// over it.
    	previewContainer.addView(preview, 0, lp);
    }

    /**
     * An exact match wins. Otherwise, among sizes whose width/height is within 0.1 of
     * targetHeight/targetWidth, it takes the one whose width is closest to targetHeight. For a
     * 480x640 target, 640x480 wins over 1280x960 with a difference of 0. Failing that, it takes
     * the width closest to targetWidth.
     */
    private Camera.Size findBestPictureSize(List<Camera.Size> pictureSizes)
    {
	   final double ASPECT_TOLERANCE = 0.1;
	   // openCamera calls this only when both target dimensions are nonzero.
	   double targetRatio = (double)targetHeight / targetWidth;

	   if (pictureSizes == null) return null;

	   Camera.Size optimalSize = null;
	   double minDiff = Double.MAX_VALUE;

	   for (Camera.Size size : pictureSizes)
	   {
		   if (size.width == this.targetWidth && size.height == this.targetHeight)
			   return size;

		   double ratio = (double)size.width / size.height;
		   if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
			   continue;

		   // A size of the turned ratio is turned too: its width stands for the target's height.
		   if (Math.abs(size.width - this.targetHeight) < minDiff)
		   {
			   optimalSize = size;
			   minDiff = Math.abs(size.width - this.targetHeight);
		   }
	   }

	   // No size has a close ratio, so only the width is compared.
	   if (optimalSize == null)
	   {
		   minDiff = Double.MAX_VALUE;
		   for (Camera.Size size : pictureSizes)
			   if (Math.abs(size.width - targetWidth) < minDiff)
			   {
				   optimalSize = size;
				   minDiff = Math.abs(size.width - targetWidth);
			   }
	   }
	   
	   return optimalSize;
    }
	
	// CaptureActivity.CaptureController
    
	@Override
	public void initialize(CaptureActivity a, FrameLayout pc, int videoInputId, int cm, int jpegQuality,
			int width, int height, boolean grayscale, int flashMode)
	{
		activity = a;
		previewContainer = pc;
		captureMode = cm;
		this.jpegQuality = jpegQuality;
		targetWidth = width;
		targetHeight = height;
		this.grayscale = grayscale;
		this.flashMode = flashModeName(flashMode);
		// The caller's device id is first mapped to a facing constant, which is then used as the
		// camera index.
		openCamera(findCameraId(videoInputId));
	}
	
	@Override
	public void onFlashModeChanged(int flashMode)
	{
		this.flashMode = flashModeName(flashMode);
		// Requires an open camera; the mode is also stored so that a reopen applies it again.
		Camera.Parameters p = camera.getParameters();
		p.setFlashMode(this.flashMode);
		camera.setParameters(p);
	}
	
	@Override
	public void switchCamera()
	{
		if(!previewing)
			return;
		release();
		// Toggles between the two indexes and releases the current camera before opening the
		// other.
		openCamera(cameraId == 0 ? 1 : 0);
	}
	
	@Override
	public void release()
	{
		previewing = false;
		if(camera != null)
		{
			// The preview is stopped before release; since the fields are nulled, a second call
			// only clears previewing.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if(previewContainer != null)
		{
			if(preview != null)
			{
				previewContainer.removeView(preview);
				preview = null;
			}
		}
	}
	
	@Override
	public boolean requestCapture()
	{
		return previewing;
	}
	
	@Override
	public void capture()
	{
		// The picture is taken in onAutoFocus whether focusing succeeded or not.
		camera.autoFocus(this);
	}
	
	@Override
	public void onResume()
	{
		// Reopens the last used index after onPause released it.
		if(camera == null)
			openCamera(cameraId);
	}
	
	@Override
	public void onPause()
	{
		release();
	}
	
	@Override
	public void onRecorderPrepared(MediaRecorder r)
	{
		activity.resumeAudioRecording();
	}
	
	@Override
	public void configureRecorder(MediaRecorder r)
	{
		// The preview must stop and the camera must be unlocked before MediaRecorder can take it
		// over.
		camera.stopPreview();
		camera.unlock();
		r.setCamera(camera);
		r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		r.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		CamcorderProfile prof;
		if(jpegQuality == 0)
		{
	        if (cameraId == 0)
	        	prof = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
	        else
	        	prof = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
		}
		else
		{
			prof = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			// Without a default low profile, camera 0's low profile is used, forced to MPEG_4 at
			// 15 frames per second.
			if (prof == null)
			{
				prof = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
				prof.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				prof.videoFrameRate = 15;
			}
		}
		r.setProfile(prof);
		r.setOrientationHint(activity.computeCaptureRotation(cameraId == 0));
		r.setPreviewDisplay(preview.getHolder().getSurface());
	}
	
	// CAMERA EVENTS

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
    	try
    	{
    		// Uses the stored camera rather than the callback argument; a runtime failure cancels
    		// the capture.
    		this.camera.takePicture(null, null, this);
    	}
    	catch(RuntimeException e)
    	{
    		e.printStackTrace();
    		activity.finishCancelled();
    	}
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		Utils.logDebug(this+".onPictureTaken()");
		
		// Autofocus and preview are stopped before processing the picture.
		camera.cancelAutoFocus();
		camera.stopPreview();
		
		if(activity == null)
			return;
		
		Matrix m = getMatrix();
		
		// The JPEG bytes are copied unchanged only when no rotation, mirror or grayscale is
		// needed.
		if(!m.isIdentity() || grayscale) // output stream should contain re-encoded bitmap file
		{
			Bitmap bmp = null;
			try
			{
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			catch(OutOfMemoryError oom)
			{
				App.NativeOnLowMemory();
				System.gc();
				try
				{
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				catch(OutOfMemoryError e)
				{
					activity.finishUnsupported();
					return;
				}
			}
			System.gc();
			Bitmap b = transformBitmap(bmp, m, grayscale);
			if(b != null)
			{
				NativeFileOutputStream os = activity.getOutputStream();
				// Without an output stream, this returns without finishing the activity.
				if(os == null)
					return;
				try
				{
					// The same quality setting used for camera JPEGs is used for re-encoding.
					if(b.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os))
					{
						os.flush();
						activity.finishWithImage();
					}
					else
						activity.finishFailed();
				}
				catch(IOException e)
				{
					e.printStackTrace();
					activity.finishFailed();
				}
				finally
				{
					// The bitmap is recycled and the stream closed whether or not compression
					// succeeded.
					b.recycle();
					try
					{
						os.close();
					}
					catch(IOException e) {}
				}
			}
			else
				activity.finishUnsupported();
		}
		else
		{
			NativeFileOutputStream os = activity.getOutputStream();
			if(os == null)
				return;
			try
			{
				os.write(data);
				// The stream is closed again in finally, and the IOException from that second
				// close is ignored.
				os.close();
				activity.finishWithImage();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				activity.finishFailed();
			}
			finally
			{
				try
				{
					os.close();
				}
				catch(IOException e) {}
			}
		}
	}
}
