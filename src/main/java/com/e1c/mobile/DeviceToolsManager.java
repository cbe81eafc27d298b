/*
 * Switches the device torch by choosing once per manager between a Camera2 torch and a legacy one
 * that runs a camera preview with flash mode torch, then sending every query and toggle through
 * that choice. Constructing a manager registers it as the static instance, which turnFlashlightOff
 * uses to switch the light off without a caller holding a reference.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.annotation.Keep;

import java.io.IOException;

public class DeviceToolsManager
{
	/**
	 * The most recently constructed manager; null until one exists.
	 */
	private static DeviceToolsManager instance;

	/**
	 * Chosen on first use and reused afterwards.
	 */
	private Flashlight flashlight;

	@Keep
	public DeviceToolsManager()
	{
		instance = this;
	}

	public interface Flashlight
	{
		public boolean flashlightSupported();

		public void turnFlashlightOn(boolean on);
	}

	/**
	 * The Camera2 check goes through reflection on CameraNewImpl. If it fails, the legacy
	 * flashlight is used.
	 */
	private Flashlight getFlashlight()
	{
		// Camera2 is only considered from API 23, where CameraManager.setTorchMode exists. The
		// method is static, so the receiver passed to invoke is ignored.
		if (flashlight != null)
			return flashlight;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				Class<?> implClass = Class.forName("com.e1c.mobile.CameraNewImpl");
				Boolean supported = (Boolean)implClass.getDeclaredMethod("isCamera2ApiSupported").invoke(implClass);
				if (supported)
					flashlight = new Camera2Flashlight();
			}
			if (flashlight == null)
				flashlight = new LegacyFlashlight();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			flashlight = new LegacyFlashlight();
		}
		return flashlight;
	}

	/**
	 * No-op until a manager has been constructed; on the legacy path this stops the preview and
	 * releases the camera.
	 */
	static void turnFlashlightOff()
	{
		if (instance != null)
			instance.getFlashlight().turnFlashlightOn(false);
	}

	@Keep
	public boolean flashlightSupported()
	{
		return getFlashlight().flashlightSupported();
	}

	/**
	 * Checking support first keeps unsupported devices from opening the camera.
	 */
	@Keep
	public void turnFlashlightOn(boolean on)
	{
		Flashlight f = getFlashlight();
		if (!f.flashlightSupported())
			return;
		f.turnFlashlightOn(on);
	}

	@SuppressLint("NewApi")
	private class Camera2Flashlight implements Flashlight
	{
		@Override
		public boolean flashlightSupported()
		{
			try
			{
				CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
				if (cameraManager != null)
				{
					// Support is read from the camera with id "0"; a missing flag value fails on
					// unboxing and is reported as unsupported.
					String cameraId = "0";
					CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
					Boolean flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					return flashSupported.booleanValue();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void turnFlashlightOn(boolean on)
		{
			CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager != null)
			{
				String cameraId = null;
				try
				{
					// The torch targets the first camera id the system lists; any failure is
					// printed and ignored.
					cameraId = cameraManager.getCameraIdList()[0];
					cameraManager.setTorchMode(cameraId, on);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private class LegacyFlashlight implements Flashlight
	{
		/**
		 * Held open while the torch is on, so non-null means lit.
		 */
		private Camera camera;

		@Override
		public boolean flashlightSupported()
		{
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		}

		@Override
		public void turnFlashlightOn(boolean on)
		{
			if (on)
			{
				// Already on: returning here avoids opening the camera a second time.
				if (camera != null)
					return;

				camera = Camera.open();
				Camera.Parameters params = camera.getParameters();
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				// Run a preview on a dummy texture
				try
				{
					camera.setPreviewTexture(new SurfaceTexture(0));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				camera.startPreview();
				// Samsung devices additionally get an autofocus request
				if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung"))
				{
					camera.autoFocus(new Camera.AutoFocusCallback()
					{
						@Override
						public void onAutoFocus(boolean success, Camera camera)
						{}
					});
				}
			}
			else
			{
				// Releasing the camera frees it for other users; turning off while already off
				// does nothing.
				if (camera != null)
				{
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			}
		}
	}
}
