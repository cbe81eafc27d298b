/*
 * Runs a back-facing Camera2 preview and hands single grayscale frames to a decoder on request.
 * a(SurfaceView) registers this object for surface callbacks. Pf starts a background handler
 * thread and opens the camera, picking an output size and creating a one-image YUV ImageReader.
 * Both onOpened and surfaceChanged call startPreview, which builds one repeating request feeding
 * the surface and the reader. a(Handler, int) arms a one-shot request that onImageAvailable
 * answers with the luminance plane and a crop rect from PP. PQ and iS tear down under cameraLock,
 * which also guards opening.
 */
package com.google.zxing.client.android.newcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.b;
import com.google.zxing.client.android.d;
import com.google.zxing.client.android.h;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraManagerImpl
    implements ImageReader.OnImageAvailableListener, CaptureActivity.b, SurfaceHolder.Callback {
  /**
   * Static, so it is held across instances; it holds at most one acquired image, which matches the
   * reader's limit of one image.
   */
  private static Image lastImage;

  /**
   * Orders sizes so that the largest one with the aspect ratio of the largest output size
   * and within the camera size limits wins.
   */
  static class SizeComparator implements Comparator<Size> {
    /**
     * Zero means no ratio filter, so compare ranks by area alone; the no-argument constructor
     * keeps it zero.
     */
    float aspectRatio = 0;

    SizeComparator(Size[] sizes) {
      // The area-only comparator finds the largest size, and its ratio becomes the filter. With
      // sizes 4032x3024, 1920x1080 and 1440x1080, the ratio is 4:3 and 1440x1080 wins, since
      // 1920x1080 has another ratio.
      Size size = Collections.max(Arrays.asList(sizes), new SizeComparator());
      aspectRatio = (float) size.getWidth() / size.getHeight();
    }

    SizeComparator() {}

    @Override
    public int compare(Size lhs, Size rhs) {
      return compareSizes(lhs, rhs);
    }

    public int compareSizes(Size lhs, Size rhs) {
      // A size with a different ratio, or one beyond 1920x1080, ranks below a size that passes
      // both checks. Ratios must match exactly as floats.
      if (aspectRatio != 0) {
        if (((float) lhs.getWidth() / lhs.getHeight() != aspectRatio)
            || lhs.getWidth() > MAX_CAMERA_WIDTH
            || lhs.getHeight() > MAX_CAMERA_HEIGHT) {
          return -1;
        }
        if (((float) rhs.getWidth() / rhs.getHeight() != aspectRatio)
            || rhs.getWidth() > MAX_CAMERA_WIDTH
            || rhs.getHeight() > MAX_CAMERA_HEIGHT) {
          return 1;
        }
      }
      // Areas are multiplied as longs so large sizes cannot overflow int before the sign is taken.
      return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
    }
  }

  private static final int MIN_FRAME_WIDTH = 240;
  private static final int MIN_FRAME_HEIGHT = 240;
  private static final int MAX_FRAME_WIDTH = 1200; // = 5/8 * 1920
  private static final int MAX_FRAME_HEIGHT = 675; // = 5/8 * 1080
  private static final int MAX_CAMERA_WIDTH = 1920;
  private static final int MAX_CAMERA_HEIGHT = 1080;

  /**
   * One permit: openCamera holds it until the first device state callback, and PQ takes it, so a
   * close waits for an open that is still in flight.
   */
  private Semaphore cameraLock = new Semaphore(1);
  private SurfaceView surfaceView;
  private CameraCaptureSession captureSession;
  private CaptureRequest.Builder previewRequestBuilder;
  private ImageReader imageReader;
  private Handler cameraHandler;
  private HandlerThread cameraThread;
  private CameraDevice cameraDevice;
  private Point screenSize;
  private Point previewSize;
  /**
   * Set by a(Handler, int) and cleared once onImageAvailable takes a frame, so each request yields
   * at most one frame.
   */
  private boolean frameRequested = false;
  private Handler resultHandler;
  private int messageId;
  private Rect framingRect = new Rect();
  private Rect previewRect = new Rect();
  private d messageHandler;
  private boolean flashAvailable;
  private int sensorOrientation;
  /**
   * While true, onCaptureCompleted ignores results; startPreview clears it only on Samsung
   * devices, where AF runs in AUTO mode and needs explicit triggers.
   */
  private boolean afCallbackEnabled = true;
  private int previewWidth = 0;
  private int previewHeight = 0;
  /**
   * AF step used by captureCallback: 0 watches for AF changes, 1 waits for focus to lock after a
   * trigger, 4 idles until resetAutoFocus sets 0 again.
   */
  private int afState = 0;
  /**
   * Last AF state seen in step 0, so that step acts only when the state changes.
   */
  private Integer lastAfState = null;
  /**
   * Bound to the Looper of the constructing thread, so the instance must be built on a Looper
   * thread; the 2 s AF reset runs there.
   */
  private Handler mainHandler = new Handler();
  private CaptureActivity activity;

  Size[] outputSizes;

  /**
   * Only the activity is stored; the surface view arrives later through a(SurfaceView).
   */
  @Keep
  public CameraManagerImpl(final CaptureActivity activity, final SurfaceView view, final b helper) {
    this.activity = activity;
  }

  private Size chooseSize(Size[] sizes) {
    return Collections.max(Arrays.asList(sizes), new SizeComparator(sizes));
  }

  /**
   * Auto-flash is set only when the chosen camera reports a flash unit; otherwise the AE mode is
   * left as the template set it.
   */
  private void applyFlashMode(CaptureRequest.Builder builder) {
    if (flashAvailable) {
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
    }
  }

  private void startCameraThread() {
    cameraThread = new HandlerThread("ZxingCameraHandlerThread");
    cameraThread.start();
    cameraHandler = new Handler(cameraThread.getLooper());
  }

  /**
   * quitSafely lets due messages finish and join waits for the thread to end before both
   * references are dropped.
   */
  private void stopCameraThread() {
    cameraThread.quitSafely();
    try {
      cameraThread.join();
    } catch (InterruptedException ignored) {
    }
    cameraThread = null;
    cameraHandler = null;
  }

  private Runnable autoFocusRunnable = new Runnable() {
    @Override
    public void run() {
      resetAutoFocus();
    }
  };

  /**
   * The repeating request is first reset to IDLE so later repeated frames do not restart focusing.
   * Then START goes out in a single capture, and afState is set to 1 beforehand so the results are
   * read by step 1.
   */
  private void triggerAutoFocus() {
    try {
      previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
      captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, cameraHandler);

      previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
      afState = 1;
      captureSession.capture(previewRequestBuilder.build(), captureCallback, cameraHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on cameraHandler's thread for every repeating and single capture sent with it.
   */
  private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
        CaptureRequest request, CaptureResult partialResult) {
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
        CaptureRequest request, TotalCaptureResult result) {

      if (afCallbackEnabled) return;

      Integer afStateNum;

      // Cycle: step 0 sees a focused or inactive AF state, triggers focus and schedules a reset
      // 2000 ms later on the main thread. Step 1 moves to 4 once AF locks and AE has converged or
      // is absent. The reset returns to 0, so focus is retried about every 2 s.
      switch (afState) {
        case 0:
          afStateNum = result.get(CaptureResult.CONTROL_AF_STATE);
          // A missing or unchanged AF state is only recorded, so the same state never triggers
          // twice in a row.
          if (afStateNum == null || afStateNum.equals(lastAfState)) {
            lastAfState = afStateNum;
            break;
          }

          switch (afStateNum) {
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
              triggerAutoFocus();
              mainHandler.postDelayed(autoFocusRunnable, 2000);
              break;
            // A failed lock is cancelled at once instead of waiting for the delayed reset.
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
              resetAutoFocus();
              break;
          }
          lastAfState = afStateNum;
          break;
        case 1:
          afStateNum = result.get(CaptureResult.CONTROL_AF_STATE);
          if (afStateNum == null) {
            return;
          }

          // Both locked outcomes end the wait, whether focus succeeded or not.
          if ((CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afStateNum
              || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afStateNum)) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (aeState == null ||
                (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)) {
              afState = 4;
            }
          }
          break;
        case 2:
          Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
          if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
              || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
            afState = 3;
          }
          break;
        case 3:
          aeState = result.get(CaptureResult.CONTROL_AE_STATE);
          if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
            afState = 4;
          }
          break;
      }
    }
  };

  @Keep
  public static boolean isCamera2ApiSupported(Activity anActivity) {
    boolean result = false;
    CameraManager manager = (CameraManager)anActivity.getSystemService(Context.CAMERA_SERVICE);
    try {
      if (manager != null) {
        String[] cameraIds = manager.getCameraIdList();
        if (cameraIds != null
            && cameraIds.length > 0) {
          // Only the first listed camera is checked, and any hardware level it reports (LIMITED 0,
          // FULL 1, LEGACY 2, 3, EXTERNAL 4) counts. Any exception leaves the result false.
          CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[0]);
          Integer hwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
          if (hwLevel != null) {
            result = true;
          }
        }
      }
    } catch (Exception e) {
    }
    return result;
  }

  private void resetAutoFocus() {
    try {
      // The trigger is cancelled in a single capture first. Then the repeating request carries
      // IDLE, and afState goes back to 0 to watch for the next change, where triggerAutoFocus
      // starts focusing once.
      previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
      applyFlashMode(previewRequestBuilder);
      captureSession.capture(previewRequestBuilder.build(), captureCallback, cameraHandler);

      afState = 0;

      previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
      captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, cameraHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void closeCaptureSession() {
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
  }

  /**
   * Scales by 5/8 before bounding. For 1080 the result is 675, which lies within 240 and 1200; for
   * 1920 it is 1200.
   */
  private static int clamp(int x, int min, int max) {
    x = x * 5 / 8;
    if (x < min) {
      return min;
    } else if (x > max) {
      return max;
    } else {
      return x;
    }
  }

  /**
   * Returns a rect centred on screenSize, or null before the camera is open. For a 1080x1920
   * screen, both sides clamp to 675; with ROTATION_0 the width becomes 675*8/5 = 1080, so the rect
   * is (0, 622, 1080, 1297). A 1920x1080 screen at ROTATION_90 gives 1200x675 at (360, 202).
   */
  @Override
  public synchronized Rect PO() {
    if (cameraDevice != null && screenSize != null) {

      int width = clamp(screenSize.x, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
      int height = clamp(screenSize.y, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);
      int rotation = activity.Pa();

      // This branch runs only when Pa() returns ROTATION_0 or ROTATION_180, or in multi-window
      // mode.
      if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
          CaptureActivity.isInMultiWindowMode(activity)) {
        // scan rect is made wider than high
        width = height * 8 / 5;
        if (width > screenSize.x) {
          width = screenSize.x;
        }
      }

      int leftOffset = (screenSize.x - width) / 2;
      int topOffset = (screenSize.y - height) / 2;
      framingRect.set(leftOffset, topOffset, leftOffset + width, topOffset + height);
      return framingRect;
    }
    return null;
  }

  /**
   * The rect is cached until onImageAvailable resets it, and it is left empty, not null, when the
   * framing rect or preview size is missing.
   */
  @Override
  public synchronized Rect PP() {
    if (previewRect == null || previewRect.height() == 0 || previewRect.width() == 0) {
      previewRect = new Rect();
      Rect frameRect = PO();
      if (frameRect == null || previewSize == null) {
        return null;
      }

      float previewWidth = previewSize.x;
      float previewHeight = previewSize.y;

      int displayOrientation = getDisplayOrientation();
      if (displayOrientation == 90 || displayOrientation == 270) {
        previewWidth = previewSize.y;
        previewHeight = previewSize.x;
      }

      // Maps screen coordinates to buffer coordinates: each edge is scaled by buffer size over
      // laid-out surface size (the fields, not the shadowing locals). A 1920x1080 buffer at
      // orientation 90 becomes 1080x1920; on a 1080x1920 surface, (0, 622, 1080, 1297) maps to
      // itself.
      previewRect.set((int) (frameRect.left * previewWidth / this.previewWidth),
          (int) (frameRect.top * previewHeight / this.previewHeight),
          (int) (frameRect.right * previewWidth / this.previewWidth),
          (int) (frameRect.bottom * previewHeight / this.previewHeight));
    }

    return previewRect;
  }

  /**
   * Closes the reader, then the session and the device. Nulling the builder lets a later
   * startPreview build a new session.
   */
  @Override
  public void PQ() {
    try {
      previewRequestBuilder = null;
      if (null != imageReader) {
        imageReader.close();
        imageReader = null;
      }
      // Waits for any open still holding the permit, so a device opened meanwhile is stored in
      // cameraDevice before it is closed here.
      cameraLock.acquire();
      closeCaptureSession();
      if (null != cameraDevice) {
        cameraDevice.close();
        cameraDevice = null;
      }
    } catch (InterruptedException ignored) {
    } finally {
      cameraLock.release();
    }
  }

  /**
   * The thread must exist first: openCamera gives cameraHandler to the reader listener and to the
   * open call.
   */
  @Override
  public void Pf() {
    startCameraThread();
    openCamera();
  }

  /**
   * Degrees to rotate buffer frames so they appear upright. With sensor 90: ROTATION_0 gives 90,
   * ROTATION_90 gives 0, and ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
   */
  public int getDisplayOrientation() {
    Display display = activity.getWindowManager().getDefaultDisplay();
    int rotation;
    switch (display.getRotation()) {
      case Surface.ROTATION_90:
        rotation = 90;
        break;
      case Surface.ROTATION_180:
        rotation = 180;
        break;
      case Surface.ROTATION_270:
        rotation = 270;
        break;
      default:
        rotation = 0;
        break;
    }
    rotation = (sensorOrientation - rotation + 360) % 360;

    return rotation;
  }

  /**
   * Sizes from display metrics, not from the arguments. In multi-window mode the gap between the
   * visible frame top and the content view top is added to the height.
   */
  @Override
  public void S(int sWidth, int sHeight) {
    int yOffset = 0;
    if (CaptureActivity.isInMultiWindowMode(activity)) {
      Rect rect = new Rect();
      Window win = activity.getWindow();
      win.getDecorView().getWindowVisibleDisplayFrame(rect);
      int statusBarHeight = rect.top;
      int contentViewTop = win.findViewById(Window.ID_ANDROID_CONTENT).getTop();
      int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);
      yOffset = titleBarHeight;
    }

    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

    // no size change
    if (screenSize != null && dm.widthPixels == previewWidth && dm.heightPixels + yOffset == previewHeight) {
      return;
    }

    int screenWidth = dm.widthPixels;
    int screenHeight = dm.heightPixels + yOffset;
    screenSize = new Point(screenWidth, screenHeight);

    // From API 23 the surface view is grown so the buffer's aspect ratio fills the whole screen,
    // with overflow cropped by the layout. Example: orientation 90, buffer 1920x1080, screen
    // 1080x2340: q = 1.78 is below 2.17, so the width becomes 2340 * 0.5625 = 1316.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int orientation = getDisplayOrientation();
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
      Point newSize = previewSize;
      if (previewWidth != screenWidth || previewHeight != screenHeight) {
        float pWidth = newSize.x;
        float pHeight = newSize.y;

        if (orientation == 90 || orientation == 270) {
          float q = pWidth / pHeight;
          if (q > (float) screenHeight / (float) screenWidth) {
            screenHeight = (int) (screenWidth * q);
          } else {
            screenWidth = (int) (screenHeight * (pHeight / pWidth));
          }
        } else {
          // At orientation 0 or 180 the buffer is not rotated, so its width/height ratio is
          // compared to the screen's directly.
          float p = pWidth / pHeight;
          if (p > (float) screenWidth / (float) screenHeight) {
            screenWidth = (int) (screenHeight * p);
          } else {
            screenHeight = (int) (screenWidth * (pHeight / pWidth));
          }
        }

        lp.width = screenWidth;
        // These fields record the laid-out surface size (the screen's size before API 23). PP
        // divides by them to map screen coordinates to buffer coordinates.
        previewWidth = screenWidth;
        lp.height = screenHeight;
        previewHeight = screenHeight;

        surfaceView.setLayoutParams(lp);
        surfaceView.requestLayout();
      }

    } else {
      // The surface is not resized and keeps the screen's size.
      previewWidth = screenWidth;
      previewHeight = screenHeight;
    }
  }

  @Override
  public synchronized void iQ() {
  }

  /**
   * Arms a one-shot request: the next delivered frame is sent to handler as message, then the
   * handler is forgotten.
   */
  @Override
  public synchronized void a(Handler handler, int message) {
    resultHandler = handler;
    messageId = message;
    frameRequested = true;
  }

  /**
   * Push-buffer type is set on the holder; surfaceChanged then drives sizing and starting the
   * preview.
   */
  @Override
  public void a(SurfaceView view) {
    surfaceView = view;
    SurfaceHolder holder = view.getHolder();
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  /**
   * The camera is closed while its handler thread still runs, and only then is the thread stopped
   * and joined.
   */
  @Override
  public synchronized void iS() {
    PQ();
    stopCameraThread();
  }

  @Override
  public void bZ(boolean val) {
  }

  @Override
  public void a(d handler) {
    messageHandler = handler;
  }

  /**
   * Picks the first back-facing camera, else the first listed one, and returns on an empty list.
   * An exception in setup is printed, and the open is still attempted.
   */
  @SuppressLint("InlinedApi")
  public void openCamera() {
    CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    String cameraId = null;
    try {
      String[] cameraIdList = manager.getCameraIdList();
      if (cameraIdList != null && cameraIdList.length > 0) {
        cameraId = cameraIdList[0];
        for (String id : cameraIdList) {
          CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
          Integer value = characteristics.get(CameraCharacteristics.LENS_FACING);
          if (value != null && value == CameraCharacteristics.LENS_FACING_BACK) {
            cameraId = id;
            break;
          }
        }
      } else {
        return;
      }

      CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

      StreamConfigurationMap map = characteristics.get(
          CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      if (map == null) {
        return;
      }

      Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
      Size bestSize = chooseSize(sizes);
      outputSizes = sizes;

      previewSize = new Point(bestSize.getWidth(), bestSize.getHeight());

      // With maxImages 1 the reader holds one image at a time, so onImageAvailable must close each
      // image before it can acquire the next.
      imageReader = ImageReader.newInstance(previewSize.x, previewSize.y, ImageFormat.YUV_420_888, /*maxImages*/1);
      imageReader.setOnImageAvailableListener(this, cameraHandler);

      Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
      flashAvailable = flash != null && flash;

      // Used by getDisplayOrientation to turn display rotation into frame rotation.
      sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // Opening waits up to 2.5 s for the lock. The first state callback, and the exception
      // path, releases it.
      if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
        return;
      }
      CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
          // The device is stored before the lock is let go, so a PQ waiting on the lock finds it
          // and closes it.
          cameraDevice = camera;
          cameraLock.release();
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (surfaceView != null) {
                surfaceView.requestLayout();
              }
              startPreview();
            }
          });

        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
          // An opened camera let the lock go in onOpened already.
          if (cameraDevice != camera) {
            cameraLock.release();
          }
          camera.close();
          cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
          if (cameraDevice != camera) {
            cameraLock.release();
          }
          camera.close();
          cameraDevice = null;
        }
      };
      manager.openCamera(cameraId, stateCallback, cameraHandler);
    } catch (Exception e) {
      cameraLock.release();
      e.printStackTrace();
    }
  }

  /**
   * Needs a valid surface, an open device and a known screen size. It is called both from onOpened
   * and from surfaceChanged, so whichever comes last starts the session; the null-builder check
   * stops a second session.
   */
  synchronized void startPreview() {
    if (!surfaceView.getHolder().getSurface().isValid()) {
      return;
    }

    if (cameraDevice != null && screenSize != null && previewRequestBuilder == null) {
      try {
        Surface surface = surfaceView.getHolder().getSurface();

        previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        previewRequestBuilder.addTarget(surface);
        previewRequestBuilder.addTarget(imageReader.getSurface());

        // The null handler delivers session callbacks on the calling thread's Looper, which is the
        // UI thread for both callers.
        cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
          @Override
          public void onConfigured(CameraCaptureSession session) {
            // The device may have been closed by PQ while the session was being configured.
            if (cameraDevice == null) {
              return;
            }

            captureSession = session;

            try {
              // Samsung devices get AUTO focus, driven by the captureCallback cycle; others use
              // continuous focus with the callback left inactive.
              if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) {
                afCallbackEnabled = false;
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
              } else {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
              }

              applyFlashMode(previewRequestBuilder);

              captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, cameraHandler);

              if (messageHandler != null) {
                messageHandler.sendEmptyMessageDelayed(com.google.zxing.client.android.a.b.restart_preview, 0L);
              }
            } catch (CameraAccessException e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onConfigureFailed(CameraCaptureSession session) {
          }
        }, null);
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs on the camera thread for every frame. Frames arriving with no pending request are
   * acquired and closed at once, so the reader never stalls.
   */
  @Override
  public synchronized void onImageAvailable(ImageReader reader) {
    if (!surfaceView.getHolder().getSurface().isValid()) {
      return;
    }

    try {
      // The reader allows one image, so any image still held must be released before acquiring.
      if (lastImage != null) {
        lastImage.close();
        lastImage = null;
      }
      lastImage = reader.acquireNextImage();
      if (!frameRequested || lastImage == null) {
        if (lastImage != null) {
          lastImage.close();
          lastImage = null;
        }
        return;
      }
      frameRequested = false;
      int width = lastImage.getWidth();
      int height = lastImage.getHeight();
      if (resultHandler != null) {
        byte[] yData;
        // Plane 0 of YUV_420_888 is the luminance plane. Its row stride can exceed the width, so
        // it is passed along with the bytes.
        ByteBuffer buffer = lastImage.getPlanes()[0].getBuffer();

        int stride = lastImage.getPlanes()[0].getRowStride();

        // On OutOfMemoryError, one retry follows a gc request; if that fails too, the frame is
        // dropped while the request stays cleared.
        try {
          yData = new byte[buffer.remaining()];
        } catch (OutOfMemoryError oom) {
          System.gc();
          if (buffer != null) {
            try {
              yData = new byte[buffer.remaining()];
            } catch (OutOfMemoryError oom1) {
              lastImage.close();
              lastImage = null;
              return;
            }
          } else return;
        }
        buffer.get(yData);
        lastImage.close();
        lastImage = null;

        // Nulling forces PP to recompute the crop rect from current sizes for this frame.
        previewRect = null;
        previewRect = PP();

        h previewFrame =
          new h(yData, width, height, getDisplayOrientation(), stride, previewRect);
        Message message = resultHandler.obtainMessage(messageId, previewFrame);
        message.sendToTarget();
        // With no handler set, the request is still used up and the frame is dropped without a
        // reply.
        resultHandler = null;
      }
    } finally {
      // Closes the image on every exit path, including exceptions, so the one-image reader keeps
      // delivering.
      if (lastImage != null) {
        lastImage.close();
        lastImage = null;
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    // screenSize takes the surface size first. S replaces it with display metrics unless they
    // match the recorded surface size, and startPreview can then start once the camera is open.
    screenSize = new Point(width, height);
    S(width, height);

    startPreview();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
  }

}
