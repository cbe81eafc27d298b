/*
 * Runs one Android camera2 camera for a capture activity. It picks a camera id, opens the device
 * on a background handler thread, streams a preview into a TexturePreview's SurfaceTexture, and
 * when captureMode is 0 steps through an autofocus and auto-exposure sequence before taking a JPEG
 * through an ImageReader. The picture is mirrored or rotated as needed and written to the
 * activity's output stream. onResume starts the handler thread and opens the camera, onPause
 * releases it, and the one-permit cameraLock keeps an open in progress from racing a release. For
 * video, configureRecorder drops the still session and onRecorderPrepared builds a record session
 * that feeds both the preview and the recorder surfaces.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Keep;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Receives finished JPEG frames as the ImageReader listener and serves as the controller that the
 * capture activity calls into; lint's API-level check is turned off for the whole class, which
 * uses camera2 types throughout.
 */
@SuppressLint("NewApi")
public class CameraNewImpl implements ImageReader.OnImageAvailableListener, CaptureActivity.CaptureController {
    private CaptureActivity activity;
    private FrameLayout container;
    /**
     * Supplies the SurfaceTexture and the chosen preview size; startPreview and onRecorderPrepared
     * do nothing until it reports a size.
     */
    private TexturePreview preview;

    /**
     * Becomes true once a preview session is configured and false on release; requestCapture,
     * onFlashModeChanged and switchCamera all check it.
     */
    private boolean previewing;
    /**
     * True when the lens faces back or reports no facing; it selects the capture rotation and
     * whether getMatrix mirrors the image.
     */
    private boolean backFacing;
    private boolean effectEnabled;
    private boolean autoFocusSupported;
    private boolean flashAvailable;
    /**
     * Held as a byte because the JPEG_QUALITY request key takes a Byte; the 0..100 quality range
     * fits unchanged, and compress widens it back to int.
     */
    private byte jpegQuality;
    /**
     * A value of 0 means still-photo mode, which is the only mode that creates the ImageReader.
     */
    private int captureMode;
    /**
     * 0 turns flash off, 1 forces it on, and any other value selects auto flash, as applyFlashMode
     * maps it.
     */
    private int flashMode;
    /**
     * The requested preview size from initialize; when both are nonzero, chooseOptimalSize picks
     * the JPEG size, otherwise the largest JPEG size is used.
     */
    private int previewWidth, previewHeight;

    private CameraDevice cameraDevice;
    private String cameraId;
    /**
     * openCamera takes the permit before opening, and the device callbacks or its own catch hand
     * it back. release takes it too, so it waits until an open has finished before closing.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Runs the device, capture and image callbacks; it exists only between onResume and onPause.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private ImageReader imageReader;
    /**
     * Holds the preview request, or the record request after onRecorderPrepared. It is reused for
     * the focus and precapture triggers and for flash changes, so keys set on it stay in later
     * builds.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;

    /**
     * capture() moves to WAITING_AF_LOCK. An unconverged exposure then goes through
     * WAITING_AE_PRECAPTURE and WAITING_AE_CHANGE, and CAPTURE is set as the still request goes
     * out. CAPTURE falls to the default branch, so later results are ignored.
     */
    private static final int CAPTURE_STATE_IDLE = 0;
    private static final int CAPTURE_STATE_WAITING_AF_LOCK = 1;
    private static final int CAPTURE_STATE_WAITING_AE_PRECAPTURE = 2;
    private static final int CAPTURE_STATE_WAITING_AE_CHANGE = 3;
    private static final int CAPTURE_STATE_CAPTURE = 4;
    private int captureState = CAPTURE_STATE_IDLE;

    /**
     * Attached to the repeating preview request and to the trigger captures, so every completed
     * preview frame moves the state machine forward.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Each call looks at only the latest result, and any state not matched here stays put
        // until a later frame arrives.
        private void handleResult(CaptureResult result) {
            switch (captureState) {
                case CAPTURE_STATE_IDLE:
                    break;
                case CAPTURE_STATE_WAITING_AF_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A device that reports no focus state gets no focus wait; the picture is
                    // taken right away.
                    if (afState == null) {
                        captureState = CAPTURE_STATE_CAPTURE;
                        captureStillPicture();
                        break;
                    }
                    // Both locked states mean the focus scan has ended, whether or not it found
                    // focus. INACTIVE counts only for a fixed-focus lens, which performs no scan,
                    // so any other state keeps waiting.
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                            || (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE && !autoFocusSupported)) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Exposure that is already converged, or not reported, needs no metering;
                        // otherwise the precapture sequence runs first.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            captureState = CAPTURE_STATE_CAPTURE;
                            captureStillPicture();
                        } else {
                            runPrecaptureSequence();
                        }
                    }
                    break;
                }
                case CAPTURE_STATE_WAITING_AE_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Waits until exposure enters metering (PRECAPTURE) or asks for flash; a
                    // missing report skips straight to the next wait.
                    if (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = CAPTURE_STATE_WAITING_AE_CHANGE;
                    }
                    break;
                }
                case CAPTURE_STATE_WAITING_AE_CHANGE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Once exposure has left PRECAPTURE, metering is done and the still is taken.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = CAPTURE_STATE_CAPTURE;
                        captureStillPicture();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Only completed results drive the state machine; partial results are ignored by the
            // empty method above.
            handleResult(result);
        }
    };

    /**
     * Writes the exposure and flash modes into the given builder. Without a flash unit it leaves
     * the template defaults in place. For example, flashMode 2 falls to default, which gives
     * ON_AUTO_FLASH with FLASH_MODE_SINGLE.
     */
    private void applyFlashMode(CaptureRequest.Builder requestBuilder) {
        if (!flashAvailable) {
            return;
        }
        switch (flashMode) {
            case 0:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case 1:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
            default:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
        }
    }

    /**
     * The preview session is closed first so that onRecorderPrepared can build a record session.
     * Video comes from the recorder's input surface, which that session feeds.
     */
    @Override
    public void configureRecorder(MediaRecorder recorder) {
        closeCaptureSession();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // CamcorderProfile takes an int camera id, so the camera2 string id is parsed; an id that
        // is not numeric falls back to 0.
        int cameraId = 0;
        try {
            cameraId = Integer.parseInt(this.cameraId);
        } catch (NumberFormatException ignored) {
        }
        // A nonzero jpegQuality selects QUALITY_LOW and zero selects QUALITY_HIGH.
        CamcorderProfile profile = CamcorderProfile.get(cameraId, jpegQuality != 0 ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH);
        // With no profile for this camera, the low profile of camera 0 is used, forced to MPEG-4
        // at 15 frames per second.
        if (profile == null) {
            profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            profile.videoFrameRate = 15;
        }
        recorder.setProfile(profile);
        // The orientation hint records the capture rotation in the file so players can show the
        // video upright.
        recorder.setOrientationHint(activity.computeCaptureRotation(backFacing));
    }

    /**
     * Orders sizes by pixel area. The product is taken as a long so large sizes cannot overflow
     * int, and signum reduces the difference to -1, 0 or 1; for example, 4000x3000 (12,000,000)
     * sorts above 1920x1080 (2,073,600).
     */
    static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Clearing the field makes a repeated call do nothing.
     */
    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Must run before openCamera, because the ImageReader listener and the device callbacks are
     * posted to this handler.
     */
    private void startBackgroundThread() {
        handlerThread = new HandlerThread("CameraHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * quitSafely lets already queued messages finish, and join waits for the thread to end; it
     * expects startBackgroundThread to have run.
     */
    private void stopBackgroundThread() {
        handlerThread.quitSafely();
        try {
            handlerThread.join();
        } catch (InterruptedException ignored) {
        }
        handlerThread = null;
        handler = null;
    }

    /**
     * Reads the camera's characteristics, creates the ImageReader in still mode and records flash,
     * facing and focus support. It then takes the lock and opens the device asynchronously. Any
     * failure along the way calls activity.finishCancelled().
     */
    @SuppressLint("MissingPermission")
    private void openCamera(String id) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            activity.finishCancelled();
            return;
        }
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configurationMap == null) {
                activity.finishCancelled();
                return;
            }
            // A null or empty size list makes asList or max throw, which lands in the catch below
            // and cancels.
            Size[] sizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
            Size bestSize = Collections.max(Arrays.asList(sizes), new SizeComparator());
            if (captureMode == 0) {
                if (previewWidth != 0 && previewHeight != 0) {
                    bestSize = chooseOptimalSize(sizes);
                }
                // Only one image is held at a time; onImageAvailable closes each image before the
                // next is needed.
                imageReader = ImageReader.newInstance(bestSize.getWidth(), bestSize.getHeight(), ImageFormat.JPEG, 1);
                imageReader.setOnImageAvailableListener(this, handler);
            }
            preview.setSizes(configurationMap.getOutputSizes(SurfaceTexture.class));
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            this.flashAvailable = flashAvailable == null ? false : flashAvailable.booleanValue();
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A camera that reports no facing is handled as back-facing, so its picture is not
            // mirrored.
            backFacing = lensFacing == null || lensFacing == CameraMetadata.LENS_FACING_BACK;
            Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // camera2 reports a minimum focus distance of 0 for a fixed-focus lens, so only a
            // positive value counts as autofocus.
            autoFocusSupported = minFocusDistance != null && minFocusDistance > 0.0f;
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishCancelled();
            return;
        }
        try {
            // Waits up to 2.5 s for a release that is still closing; a timeout cancels instead of
            // blocking forever.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                activity.finishCancelled();
                return;
            }
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The device is stored before the lock is let go, so a release() waiting on the
                    // lock finds it and closes it.
                    cameraDevice = camera;
                    cameraId = cameraDevice.getId();
                    cameraLock.release();
                    // The preview is prepared on the UI thread. The null check covers a device
                    // that was closed before this runnable ran.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraDevice != null) {
                                preview.prepare();
                            }
                        }
                    });
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // An opened camera let the lock go in onOpened already.
                    if (cameraDevice != camera)
                        cameraLock.release();
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    if (cameraDevice != camera)
                        cameraLock.release();
                    camera.close();
                    cameraDevice = null;
                    activity.finishCancelled();
                }
            }, handler);
        } catch (Exception e) {
            // openCamera threw, so no state callback will return the permit.
            cameraLock.release();
            e.printStackTrace();
            activity.finishCancelled();
        }
    }

    /**
     * Sends one capture carrying the exposure precapture trigger. The state is set before
     * submitting so that the first result is read as WAITING_AE_PRECAPTURE.
     */
    private void runPrecaptureSequence() {
        try {
            applyFlashMode(requestBuilder);
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = CAPTURE_STATE_WAITING_AE_PRECAPTURE;
            captureSession.capture(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a still request that targets only the ImageReader, which exists only when captureMode
     * is 0. The repeating preview is stopped before the still is queued, and the JPEG then arrives
     * in onImageAvailable.
     */
    private void captureStillPicture() {
        if (cameraDevice == null) {
            return;
        }
        try {
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlashMode(captureBuilder);
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
            // effectEnabled selects the mono color effect for the still; otherwise effects are
            // off.
            captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectEnabled ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);
            CameraCaptureSession.CaptureCallback stillCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                }
            };
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), stillCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the size matching the preview exactly, else the size whose width/height ratio is
     * within 0.1 of previewHeight/previewWidth and whose width is closest to previewHeight, else
     * the size closest in width. For example, with a 1080x1920 preview the ratio is 1.78, so
     * 1920x1080 qualifies.
     */
    private Size chooseOptimalSize(Size[] sizes) {
        double epsilon = 0.1d;
        // The caller calls this only when previewWidth is nonzero, so this division has a nonzero
        // divisor.
        double aspectRatio = (previewHeight * 1.0d) / previewWidth;
        if (sizes == null) {
            return null;
        }
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            // An exact match wins at once, before any ratio comparison.
            if (width == previewWidth && height == previewHeight) {
                return size;
            }
            // A size of the turned ratio is turned too: its width stands for the preview's height.
            if (Math.abs((((double) width) / height) - aspectRatio) <= epsilon && Math.abs(width - previewHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(width - previewHeight);
            }
        }
        if (optimalSize != null) {
            return optimalSize;
        }
        // No size with a matching aspect ratio: take the one closest in width
        minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            // The strict comparison keeps the first of equally close widths.
            if (Math.abs(size.getWidth() - previewWidth) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getWidth() - previewWidth);
            }
        }
        return optimalSize;
    }

    /**
     * For a back camera at rotation 0 the result stays identity, which lets onImageAvailable write
     * the JPEG bytes unchanged.
     */
    private Matrix getMatrix() {
        Matrix matrix = new Matrix();
        if (!backFacing) {
            // The other matrix entries stay zero, so this is a pure horizontal flip (x becomes
            // -x).
            Matrix matrixFlip = new Matrix();
            float[] values = new float[9];
            values[Matrix.MSCALE_X] = -1;
            values[Matrix.MSCALE_Y] = 1;
            values[Matrix.MPERSP_2] = 1;
            matrixFlip.setValues(values);
            matrix.postConcat(matrixFlip);
        }
        // The rotation comes first and the mirror after it, so the upright image is mirrored.
        matrix.preRotate(activity.computeCaptureRotation(backFacing));
        return matrix;
    }

    /**
     * deviceID 0 asks for the back lens and 1 for the front one; any other value accepts the first
     * listed camera. It returns the first matching id, or null when none matches or access fails.
     */
    private static String findCameraId(int deviceID) {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return null;
        }
        Integer lensFacing;
        switch (deviceID) {
            case 0:
                lensFacing = CameraMetadata.LENS_FACING_BACK;
                break;
            case 1:
                lensFacing = CameraMetadata.LENS_FACING_FRONT;
                break;
            default:
                lensFacing = null;
                break;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                if (lensFacing == null || lensFacing.compareTo(characteristics.get(CameraCharacteristics.LENS_FACING)) == 0) {
                    return id;
                }
            }
        } catch (CameraAccessException ignored) {
        }
        return null;
    }

    /**
     * The output size comes from mapping the source bounds through the matrix: a 4000x3000 bitmap
     * rotated 90 degrees gives 3000x4000. Each OutOfMemoryError shrinks the matrix by 0.75, giving
     * 2250x3000 and then 1688x2250; a third failure returns null. The source bitmap is recycled
     * once drawn, so callers must not use it afterwards.
     */
    private Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        RectF rectF = new RectF(0, 0, width, height);
        RectF mappedRect = null;
        Bitmap newBitmap = null;
        int retryCount = 0;
        do {
            if (!matrix.isIdentity()) {
                mappedRect = new RectF();
                matrix.mapRect(mappedRect, rectF);
                width = Math.round(mappedRect.width());
                height = Math.round(mappedRect.height());
            }
            try {
                newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
            } catch (OutOfMemoryError e) {
                if (++retryCount <= 2) {
                    App.NativeOnLowMemory();
                    System.gc();
                    float scale = 0.75f;
                    matrix.postScale(scale, scale);
                } else {
                    return null;
                }
            }
        } while (newBitmap == null);
        newBitmap.setDensity(bitmap.getDensity());
        Canvas canvas = new Canvas(newBitmap);
        if (mappedRect != null) {
            // Rotation and mirroring move the mapped bounds into negative coordinates; translating
            // by their top-left puts the image back at the origin.
            canvas.translate(-mappedRect.left, -mappedRect.top);
            canvas.concat(matrix);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        // Detaches the canvas so it keeps no reference to the returned bitmap.
        canvas.setBitmap(null);
        return newBitmap;
    }

    /**
     * Returns silently until the device is open and the preview has picked a size. In still mode
     * the ImageReader surface joins the session, so a still capture can target it without building
     * a new session.
     */
    void startPreview() {
        if (cameraDevice == null) {
            return;
        }
        Size previewSize = preview.getPreviewSize();
        if (previewSize == null) {
            return;
        }
        try {
            final SurfaceTexture texture = preview.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface surface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(imageReader != null ?
                            Arrays.asList(surface, imageReader.getSurface()) : Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have been released while the session was being
                            // configured.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                applyFlashMode(requestBuilder);
                                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                            previewing = true;
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            activity.finishCancelled();
                        }
                    }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the capture settings, puts the preview view at index 0 so it draws beneath the
     * container's other children, and resolves the camera id. The camera itself is opened only in
     * onResume.
     */
    @Override
    public void initialize(CaptureActivity activity, FrameLayout container, int deviceID, int mode, int quality, int previewWidth, int previewHeight, boolean effectEnabled, int flashMode) {
        this.activity = activity;
        this.container = container;
        this.captureMode = mode;
        this.jpegQuality = (byte) quality;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.effectEnabled = effectEnabled;
        this.flashMode = flashMode;
        preview = new TexturePreview(activity, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        container.addView(preview, 0, params);
        cameraId = findCameraId(deviceID);
    }

    /**
     * Expects configureRecorder to have closed the previous session. It replaces requestBuilder
     * with a record request that targets both the preview and the recorder surface. Once
     * configured, it starts that request and calls activity.resumeAudioRecording() on the UI
     * thread.
     */
    @Override
    public void onRecorderPrepared(MediaRecorder recorder) {
        Size previewSize = preview.getPreviewSize();
        if (previewSize == null) {
            return;
        }
        SurfaceTexture texture = preview.getSurfaceTexture();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            final Surface previewSurface = new Surface(texture);
            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(recorder.getSurface());
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorder.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    try {
                        // No capture callback is attached, so the still-capture state machine does
                        // not run while recording.
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.resumeAudioRecording();
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    activity.finishCancelled();
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reports whether a preview session is running; it starts nothing.
     */
    @Override
    public boolean requestCapture() {
        return previewing;
    }

    /**
     * Starts the focus trigger as a single capture. The preview must already be configured, since
     * it uses captureSession and the preview requestBuilder; results then flow through
     * captureCallback.
     */
    @Override
    public void capture() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureState = CAPTURE_STATE_WAITING_AF_LOCK;
            captureSession.capture(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The mode is stored in every case, so the next session picks it up. While previewing, it is
     * applied at once by resubmitting the repeating request.
     */
    @Override
    public void onFlashModeChanged(int mode) {
        this.flashMode = mode;
        if (!previewing) {
            return;
        }

        try {
            applyFlashMode(requestBuilder);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the current camera and opens the next id in the list, wrapping around: with ids "0"
     * and "1" and current "1", (1 + 1) % 2 selects "0". If the current id is not found, nothing
     * happens. The handler thread keeps running across the switch.
     */
    @Override
    public void switchCamera() {
        if (!previewing) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            String[] cameraIdList = manager.getCameraIdList();
            if (cameraIdList.length <= 1) {
                return;
            }
            for (int i = 0; i < cameraIdList.length; i++) {
                if (cameraIdList[i].compareTo(cameraId) == 0) {
                    release();
                    openCamera(cameraIdList[(i + 1) % cameraIdList.length]);
                    break;
                }
            }
        } catch (CameraAccessException ignored) {
        }
    }

    @Override
    public void release() {
        previewing = false;
        if (cameraLock == null) {
            return;
        }
        try {
            // Blocks until any open in progress has stored or dropped its device; then the
            // session, device and reader are closed in that order.
            cameraLock.acquire();
            closeCaptureSession();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException ignored) {
        } finally {
            cameraLock.release();
        }
    }

    /**
     * True when at least one camera id is listed; false when the service is missing or access
     * fails.
     */
    @Keep
    public static boolean isCameraSupported() {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            return manager.getCameraIdList().length > 0;
        } catch (CameraAccessException ignored) {
        }
        return false;
    }

    /**
     * An empty id list, or any exception while querying, yields false; the level is logged at
     * debug level before the check.
     */
    @Keep
    public static boolean isCamera2ApiSupported() {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            String[] cameraIdList = manager.getCameraIdList();
            if (cameraIdList.length > 0) {
            Integer level = manager.getCameraCharacteristics(cameraIdList[0]).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            Utils.logDebug("CameraNewImpl.isCamera2ApiSupported() INFO_SUPPORTED_HARDWARE_LEVEL = " + level);
            // Any reported hardware level (LIMITED 0, FULL 1, LEGACY 2, 3, EXTERNAL 4) counts as
            // supported; only the first camera is checked.
            return level != null;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
    
    
    /**
     * True with more than one camera id, the same count that switchCamera needs before it does
     * anything.
     */
    @Keep
    public static boolean hasSeveralCameras() {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return false;
        try {
            return (manager.getCameraIdList().length > 1);
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same deviceID mapping as findCameraId: 0 for back, 1 for front, anything else for
     * any camera.
     */
    @Keep
    public static boolean isSpecificDeviceCameraSupported(int deviceID) {
        return findCameraId(deviceID) != null;
    }

    @Keep
    public CameraNewImpl() {
    }

    /**
     * For example, sizes 4000x3000 and 1920x1080 give [2, 4000, 3000, 1920, 1080]. It returns null
     * when no camera matches, the service or map is missing, or a query throws.
     */
    @Keep
    public static int[] getSupportedCameraResolutions(int deviceID) {
        String cameraId = findCameraId(deviceID);
        if (cameraId != null) {
            CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (configurationMap != null) {
                        Size[] sizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
                        // Layout: count, then width/height pairs
                        int[] result = new int[1 + 2 * sizes.length];
                        result[0] = sizes.length;
                        for (int i = 0; i < sizes.length; ++i) {
                            result[1 + 2 * i] = sizes[i].getWidth();
                            result[2 + 2 * i] = sizes[i].getHeight();
                        }
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Runs on the handler thread. With an identity matrix the JPEG bytes are written as they are;
     * otherwise they are decoded, transformed and compressed again at jpegQuality. Each allocation
     * or decode gets one retry after a low-memory notice and gc, then calls finishUnsupported.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        // A null imageReader means release has already run, so the frame is not written.
        if ((imageReader == null) || (image == null)) {
            return;
        }

        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        final Matrix matrix = getMatrix();
        if (matrix.isIdentity()) {
            byte[] data;
            try {
                data = new byte[buffer.remaining()];
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    data = new byte[buffer.remaining()];
                } catch (OutOfMemoryError err) {
                    activity.finishUnsupported();
                    return;
                }
            }
            buffer.get(data);
            // The image is closed as soon as its bytes are copied, which frees its buffer before
            // the slower output work.
            image.close();
            NativeFileOutputStream outputStream = activity.getOutputStream();
            if (outputStream != null) {
                try {
                    outputStream.write(data);
                    outputStream.close();
                    activity.finishWithImage();
                } catch (IOException e) {
                    e.printStackTrace();
                    activity.finishFailed();
                } finally {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            byte[] data;
            try {
                data = new byte[buffer.remaining()];
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    data = new byte[buffer.remaining()];
                } catch (OutOfMemoryError err) {
                    activity.finishUnsupported();
                    return;
                }
            }
            buffer.get(data);
            image.close();
            Bitmap bitmap;
            Bitmap newBitmap;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (OutOfMemoryError err) {
                    activity.finishUnsupported();
                    return;
                }
            }
            System.gc();
            newBitmap = transformBitmap(bitmap, matrix);
            // transformBitmap gives null after its retries run out.
            if (newBitmap == null) {
                activity.finishFailed();
                return;
            }
            NativeFileOutputStream outputStream = activity.getOutputStream();
            if (outputStream != null) {
                try {
                    // A false return from compress means nothing usable was written, so the
                    // capture is reported as failed.
                    if (newBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream)) {
                        outputStream.flush();
                        activity.finishWithImage();
                    } else {
                        activity.finishFailed();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    activity.finishFailed();
                } finally {
                    // The transformed bitmap is recycled on every path once writing is over.
                    newBitmap.recycle();
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The camera is closed while the handler thread is still alive; only then is the thread
        // stopped and joined.
        release();
        stopBackgroundThread();
    }

    @Override
    public void onResume() {
        // The handler has to exist before openCamera hands it to the ImageReader and
        // CameraManager; cameraId is the one from initialize or the last camera opened.
        startBackgroundThread();
        openCamera(cameraId);
    }
}
