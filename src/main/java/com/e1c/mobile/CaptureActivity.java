/*
 * Runs a full-screen capture screen that takes a photo, records audio or records video, then
 * reports the outcome to native code through a handle passed in when it is launched. The static
 * show method packs the caller's settings into an intent, and onCreate reads them back and builds
 * either a microphone and timer layout or a camera layout with shutter, switch-camera and flash
 * buttons. Camera work is delegated to a CaptureController whose implementation class is chosen
 * and loaded by reflection. Button presses route through onClick to the controller or a
 * MediaRecorder, a finish* method sets path, MIME type and result code, and onDestroy hands these
 * to NativeOnResult exactly once.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.lang.reflect.Method;

public class CaptureActivity
    extends Activity
    implements View.OnClickListener
{
    /**
     * Implementation class picked by getCameraImplClass; cached for the process, and left null if
     * loading failed so the next call retries.
     */
    private static Class<?> cameraImplClass;
    /**
     * Static so the orientation listener, animateRotation and computeCaptureRotation all see the
     * value set in onCreate.
     */
    private static boolean portraitDevice = true;
    /**
     * Display rotation captured in show before launch, multiplied by 90 to get the buttons'
     * starting gravity.
     */
    private static int rotation;
    /**
     * Angle last applied to the buttons; currentAngle is the latest angle read from the sensor,
     * both in degrees 0, 90, 180 or 270.
     */
    private static int previousAngle = 0;
    private static int currentAngle = 0;

    private long nativeHandle;
    private int mode;
    private int quality;
    private int width;
    private int height;
    private boolean monochrome;
    private int flashMode;

    private OrientationEventListener orientationListener;
    private boolean captureStarted = false;
    private FrameLayout rootLayout;
    private ImageButton shutterButton;
    private ImageButton flashButton;
    private ImageButton switchCameraButton;
    private Chronometer recordingTimer;
    private long timerStartTime;

    private CaptureController recorderController;

    private MediaRecorder mediaRecorder;
    private boolean prepared;
    private boolean recording;
    private String outputPath;
    private String outputMimeType;
    /**
     * Starts at the same code finishUnsupported uses, so an activity that finishes without calling
     * any finish* method reports that code.
     */
    private int resultCode = 3;
    /**
     * Last mapped orientation applied in multi-window mode; -1 matches no orientation, so the
     * first layout pass always applies a rotation.
     */
    private int multiWindowOrientation = -1;

    /**
     * Each quarter turn moves a button one corner clockwise; type 0 is the switch-camera button
     * and any other type is laid out as the flash button, which always sits one corner behind it
     * on the same edge. Example: at 0 the switch button is top-right and flash top-left, and at 90
     * they are bottom-right and top-right. Angles other than 90, 180 and 270 use the 0 layout.
     */
    @SuppressLint("RtlHardcoded")
    private int gravityForRotation(int rotationDegrees, int buttonType)
    {
        switch (buttonType)
        {
            case 0: // switch_camera
                switch (rotationDegrees)
                {
                    case 90:
                        return Gravity.RIGHT | Gravity.BOTTOM;
                    case 180:
                        return Gravity.LEFT | Gravity.BOTTOM;
                    case 270:
                        return Gravity.LEFT | Gravity.TOP;
                    case 0:
                    default:
                        return Gravity.RIGHT | Gravity.TOP;
                }
            default:
            case 1: // flash
                switch (rotationDegrees)
                {
                    case 90:
                        return Gravity.TOP | Gravity.RIGHT;
                    case 180:
                        return Gravity.RIGHT | Gravity.BOTTOM;
                    case 270:
                        return Gravity.BOTTOM | Gravity.LEFT;
                    case 0:
                    default:
                        return Gravity.LEFT | Gravity.TOP;
                }
        }
    }

    /**
     * Landscape devices are offset by a quarter turn so the icons match how the device is held;
     * for example 270 becomes 360, which normalizeAngle turns into 0. The shutter and flash
     * buttons turn only in image mode, the switch-camera button in any mode that has it.
     */
    private void animateRotation(int fromAngle, int toAngle)
    {
        if (!portraitDevice)
        {
            fromAngle += 90;
            fromAngle = normalizeAngle(fromAngle);

            toAngle += 90;
            toAngle = normalizeAngle(toAngle);
        }

        Animation anim = createRotateAnimation(fromAngle, toAngle);

        if (mode == 0)
            shutterButton.startAnimation(anim);

        if (flashButton != null && mode == 0)
            flashButton.startAnimation(anim);

        if (switchCameraButton != null)
            switchCameraButton.startAnimation(anim);
    }

    /**
     * The wrap-around cases are rewritten so the animation takes the 90-degree short path: 0 to
     * 270 becomes 360 to 270 and 270 to 0 becomes 270 to 360, rather than a 270-degree spin. The
     * pivot is the shutter button's centre, which also fits the other buttons because all three
     * are 60dp squares in camera modes. Fill-after keeps the final angle once the animation ends.
     */
    private Animation createRotateAnimation(int fromAngle, int toAngle)
    {
        if (fromAngle == 0 && toAngle == 270)
            fromAngle = 360;
        else if (fromAngle == 270 && toAngle == 0)
            toAngle = 360;

        Animation anim = new RotateAnimation(fromAngle, toAngle,
            shutterButton.getWidth() / 2, shutterButton.getHeight() / 2);
        anim.setDuration(300);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        return anim;
    }

    /**
     * Only folds 360 to 0; other values pass unchanged.
     */
    private int normalizeAngle(int angle)
    {
        return angle == 360 ? 0 : angle;
    }

    private void updateSwitchButtonGravity(int angle)
    {
        if (switchCameraButton != null)
        {
            FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams)switchCameraButton.getLayoutParams();
            lp.gravity = gravityForRotation(angle, 0);
            switchCameraButton.setLayoutParams(lp);
        }
    }

    /**
     * Reads the current layout params and writes them back so the new gravity triggers a relayout.
     */
    private void updateFlashButtonGravity(int angle)
    {
        // A device without flash has no flash button.
        if (flashButton != null)
        {
            FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams)flashButton.getLayoutParams();
            lp.gravity = gravityForRotation(angle, 1);
            flashButton.setLayoutParams(lp);
        }
    }

    /**
     * Turns the flashlight off first, then calls the static method of the same name on the chosen
     * implementation class. Any failure, including a missing implementation class, gives null.
     */
    @Keep
    public static int[] getSupportedCameraResolutions(int cameraType)
    {
        DeviceToolsManager.turnFlashlightOff();

        try
        {
            Class<?> cls = getCameraImplClass();
            Method method = cls.getDeclaredMethod("getSupportedCameraResolutions", int.class);
            return (int[])method.invoke(cls, cameraType);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Any reflective failure counts as a single camera, so no switch button is added.
     */
    private static boolean hasSeveralCameras()
    {
        try
        {
            Class<?> cls = getCameraImplClass();
            Method method = cls.getDeclaredMethod("hasSeveralCameras");
            return (boolean)method.invoke(cls);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Any failure, including no loadable implementation, reports the camera as unsupported.
     */
    @Keep
    public static boolean isCameraSupported()
    {
        DeviceToolsManager.turnFlashlightOff();

        try
        {
            Class<?> cls = getCameraImplClass();
            Method method = cls.getDeclaredMethod("isCameraSupported");
            return (boolean)method.invoke(cls);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Keep
    public static boolean isSpecificDeviceCameraSupported(int cameraType)
    {
        DeviceToolsManager.turnFlashlightOff();

        try
        {
            Class<?> cls = getCameraImplClass();
            Method method = cls.getDeclaredMethod("isSpecificDeviceCameraSupported", int.class);
            return (boolean)method.invoke(cls, cameraType);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the requested camera type, or -1 when there are no extras or the mode is audio. Only
     * the fields that show wrote for that mode are read; the rest keep their defaults.
     */
    private int readIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        int cameraType = -1;

        if (extras != null)
        {
            nativeHandle = extras.getLong("native");
            mode = extras.getInt("mode");

            if (mode == 0) // image
            {
                cameraType = extras.getInt("camera_type");
                width = extras.getInt("width");
                height = extras.getInt("height");
                quality = extras.getInt("quality");
                monochrome = extras.getBoolean("monochrome");
                flashMode = extras.getInt("flashlight");
            }
            else if (mode == 2) // video
            {
                cameraType = extras.getInt("camera_type");
                quality = extras.getInt("quality");
            }
        }

        return cameraType;
    }

    /**
     * Builds the audio screen: a centred microphone image, a large chronometer near the bottom and
     * the shutter button, on a white background. timerStartTime is stamped here so onClick can
     * later shift the chronometer base to the moment recording starts.
     */
    private void setupAudioLayout()
    {
        ImageView micView = new ImageView(this);
        int padding = Utils.dpToPx(this, 20);

        if (Utils.isLandscape())
            micView.setPadding(padding, 0, padding, 0);
        else
            micView.setPadding(padding, padding, padding, padding);

        micView.setAdjustViewBounds(true);
        micView.setImageBitmap(Utils.loadBitmapResource(this, "mobui/microphone.png"));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = Utils.dpToPx(this, 30);
        rootLayout.addView(micView, lp);

        recordingTimer = new Chronometer(this);
        timerStartTime = System.currentTimeMillis();
        recordingTimer.setTextSize(60);
        recordingTimer.setGravity(Gravity.CENTER);
        recordingTimer.setTextColor(Color.BLACK);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.bottomMargin = Utils.dpToPx(this, 50);
        rootLayout.addView(recordingTimer, lp);

        addShutterButton(rootLayout);
        rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(rootLayout);
    }

    /**
     * The camera container fills the root and holds the buttons; the switch button is added only
     * when the implementation reports several cameras, and the flash button only when the device
     * has a camera flash.
     */
    private void setupCameraLayout()
    {
        FrameLayout cameraContainer = new FrameLayout(getApplicationContext());
        cameraContainer.setBackgroundColor(Color.argb(1, 0, 0, 0));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(cameraContainer, lp);

        addShutterButton(cameraContainer);

        if (hasSeveralCameras())
            addSwitchCameraButton(cameraContainer);

        if (App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            addFlashButton(cameraContainer);
    }

    /**
     * Mode 1 shows the on icon, 0 the off icon, and any other value the auto icon.
     */
    private void updateFlashIcon()
    {
        switch (flashMode)
        {
            case 1:
                flashButton.setImageBitmap(
                    Utils.loadBitmapResource(this, "mobui/camera_flash_on_btn.png"));
                break;
            case 0:
                flashButton.setImageBitmap(
                    Utils.loadBitmapResource(this, "mobui/camera_flash_off_btn.png"));
                break;
            default:
                flashButton.setImageBitmap(
                    Utils.loadBitmapResource(this, "mobui/camera_flash_auto_btn.png"));
        }
    }

    /**
     * Created only once; onStart and onStop enable and disable it.
     */
    private void initOrientationListener()
    {
        if (orientationListener == null)
        {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
            {
                int lastAngle;
                long angleChangeTime = 0;

                {
                    // Starts from the angle onCreate set, 0 or 270, so the first reading is
                    // compared against the buttons' actual pose.
                    lastAngle = previousAngle;
                }

                @Override
                public void onOrientationChanged(int orientation)
                {
                    // Once the shutter has been pressed the buttons stay as they are.
                    if (CaptureActivity.this.captureStarted)
                        return;

                    if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
                    {
                        // Adding 45 rounds to the nearest quarter, and subtracting from 360
                        // reverses direction; for example 80 gives 325 / 90 * 90 = 270, and 350
                        // gives 55 / 90 * 90 = 0. A reading of 0 gives 360, normalised to 0.
                        CaptureActivity.currentAngle =
                            normalizeAngle((405 - orientation) / 90 * 90);
                        if (lastAngle != CaptureActivity.currentAngle)
                        {
                            // A new angle restarts the debounce clock.
                            angleChangeTime = System.currentTimeMillis();
                            lastAngle = CaptureActivity.currentAngle;
                        }
                    }

                    // Apply the new angle only after it has stayed stable for a while
                    if (angleChangeTime != 0)
                    {
                        // Checked on every sensor event, so the change is applied on the first
                        // event more than 150 ms after the angle last changed; a brief tilt that
                        // returns to the applied angle is then dropped.
                        if (System.currentTimeMillis() - angleChangeTime > 150)
                        {
                            angleChangeTime = 0;
                            if (CaptureActivity.previousAngle != CaptureActivity.currentAngle)
                            {
                                Utils.logDebug(this + ".onOrientationChanged() mPreviousAngle = " + CaptureActivity.previousAngle
                                    + ", mCurrentAngle = " + CaptureActivity.currentAngle);
                                updateSwitchButtonGravity(CaptureActivity.currentAngle);
                                updateFlashButtonGravity(CaptureActivity.currentAngle);
                                animateRotation(CaptureActivity.previousAngle, CaptureActivity.currentAngle);
                                CaptureActivity.previousAngle = CaptureActivity.currentAngle;
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Stops, resets and releases in that order, each step only if the state flags say it is
     * needed, and leaves mediaRecorder null so a second call does nothing. A failing stop clears
     * outputPath, so no file path is reported for that recording. Also removes the keep-screen-on
     * flag added for video.
     */
    private void releaseRecorder()
    {
        if (mediaRecorder != null)
        {
            if (recording)
            {
                try
                {
                    mediaRecorder.stop();
                } catch (RuntimeException e)
                {
                    outputPath = null;
                }
                recording = false;
            }

            if (prepared)
            {
                mediaRecorder.reset();
                prepared = false;
            }

            mediaRecorder.release();
            mediaRecorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The shutter listener is removed while the recorder is set up and is not reattached here; the
     * controller sets the sources and format before prepare and is told afterwards through
     * onRecorderPrepared. On any failure the partly built recorder is released and false is
     * returned. The output file is an .mp4 path under multimedia/video.
     */
    private boolean startVideoRecording()
    {
        try
        {
            shutterButton.setOnClickListener(null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mediaRecorder = new MediaRecorder();
            recorderController.configureRecorder(mediaRecorder);
            outputPath = Utils.createTimestampedFilePath("multimedia/video", ".mp4");
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            prepared = true;

            recorderController.onRecorderPrepared(mediaRecorder);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            releaseRecorder();
            return false;
        }
    }

    /**
     * Configures microphone input, 3GPP container and AMR narrowband encoding, then starts at once
     * and re-enables the shutter so the next press stops the recording. On any failure the
     * recorder is released and false is returned.
     */
    private boolean startAudioRecording()
    {
        try
        {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            outputPath = Utils.createTimestampedFilePath("multimedia/audio", ".3gp");
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            recording = true;
            shutterButton.setOnClickListener(this);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            releaseRecorder();
            return false;
        }
    }

    /**
     * On Android M and later the newer implementation is used only when its own
     * isCamera2ApiSupported check returns true; otherwise the older implementation is loaded. If
     * both fail the exception is printed and null is returned.
     */
    private static Class<?> getCameraImplClass()
    {
        if (cameraImplClass == null)
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Class<?> newImpl = Class.forName("com.e1c.mobile.CameraNewImpl");
                    Method method = newImpl.getDeclaredMethod("isCamera2ApiSupported");
                    if ((boolean)method.invoke(newImpl))
                        cameraImplClass = newImpl;
                }
                if (cameraImplClass == null)
                    cameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return cameraImplClass;
    }

    /**
     * Uses the no-argument constructor of the chosen implementation class; returns null when that
     * class could not be loaded or instantiated.
     */
    static CaptureController createController()
    {
        try
        {
            return (CaptureController)getCameraImplClass().getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * requestWindowFeature must run before setContentView, which is why onCreate calls this before
     * building any layout.
     */
    private void enterFullscreen()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * In audio mode the button is a full-width bar 50dp high, inset on each side by a quarter of
     * the shorter screen side; in other modes it is a 60dp square at the bottom centre. Non-image
     * modes start with the start icon, image mode with the photo icon.
     */
    private void addShutterButton(ViewGroup container)
    {
        shutterButton = new ImageButton(this);

        shutterButton.setImageBitmap(Utils.loadBitmapResource(this,
            mode != 0 ? "mobui/camera_start_btn.png" : "mobui/camera_photo_btn.png"));
        shutterButton.setScaleType(ScaleType.FIT_CENTER);
        shutterButton.setOnClickListener(this);

        FrameLayout.LayoutParams lp;
        if (mode == 1) // audio
        {
            lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(this, 50));
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            lp.leftMargin = lp.rightMargin = Utils.getMinScreenSide() / 4;
        }
        else
        {
            int size = Utils.dpToPx(this, 60);
            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        }
        container.addView(shutterButton, lp);
    }

    /**
     * Initial gravity comes from the display rotation captured in show; later changes come from
     * the orientation listener.
     */
    private void addSwitchCameraButton(ViewGroup container)
    {
        switchCameraButton = new ImageButton(this);
        switchCameraButton.setImageBitmap(
            Utils.loadBitmapResource(this, "mobui/camera_change_btn.png"));
        switchCameraButton.setScaleType(ScaleType.FIT_CENTER);

        int size = Utils.dpToPx(this, 60);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = gravityForRotation(rotation * 90, 0);
        container.addView(switchCameraButton, lp);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recorderController.switchCamera();
            }
        };
        switchCameraButton.setOnClickListener(listener);
    }

    /**
     * Each press cycles flashMode 0, 1, 2, 0, updates the icon and forwards the new mode to the
     * controller.
     */
    private void addFlashButton(ViewGroup container)
    {
        flashButton = new ImageButton(this);
        updateFlashIcon();
        flashButton.setScaleType(ScaleType.FIT_CENTER);

        int size = Utils.dpToPx(this, 60);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = gravityForRotation(rotation * 90, 1);
        container.addView(flashButton, lp);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                flashMode = (flashMode + 1) % 3;
                updateFlashIcon();
                recorderController.onFlashModeChanged(flashMode);
            }
        };
        flashButton.setOnClickListener(listener);
    }

    /**
     * Stores the display rotation in a static field before launching, then packs only the extras
     * that the given mode uses; readIntentExtras reads the same keys. FLAG_ACTIVITY_SINGLE_TOP
     * avoids a second copy if this activity is already on top.
     */
    @Keep
    public static void show(long nativeHandle, int mode, int cameraType, int width, int height,
        int quality, boolean monochrome, int flashlight)
    {
        DeviceToolsManager.turnFlashlightOff();
        rotation = Utils.getRotation();

        Activity activity = App.sActivity;
        Intent intent = new Intent(activity, CaptureActivity.class);
        Bundle extras = new Bundle();
        extras.putLong("native", nativeHandle);
        extras.putInt("mode", mode);

        if (mode == 0)
        {
            extras.putInt("camera_type", cameraType);
            extras.putInt("width", width);
            extras.putInt("height", height);
            extras.putInt("quality", quality);
            extras.putBoolean("monochrome", monochrome);
            extras.putInt("flashlight", flashlight);
        }
        else if (mode == 2)
        {
            extras.putInt("camera_type", cameraType);
            extras.putInt("quality", quality);
        }

        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Maps the applied device angle and camera facing to a rotation in degrees. Example: on a
     * portrait device held at 0, the back camera gets 90 and the front camera 270. Combinations
     * not listed, such as 90 on a portrait device, give 0.
     */
    public int computeCaptureRotation(boolean isBackCamera)
    {
        int rotation = 0;
        switch (currentAngle)
        {
        case 0:
            if (portraitDevice)
                rotation = isBackCamera ? 90 : 270;
            break;
        case 90:
            if (!portraitDevice)
                rotation = isBackCamera ? 270 : 90;
            break;
        case 180:
            if (portraitDevice)
                rotation = isBackCamera ? 270 : 90;
            else
                rotation = 180;
            break;
        case 270:
            if (portraitDevice)
                rotation = 180;
            else
                rotation = isBackCamera ? 90 : 270;
            break;
        }

        return rotation;
    }

    /**
     * Keeps outputPath from startVideoRecording; finish leads to onPause, which stops the recorder
     * before onDestroy reports the path.
     */
    void finishWithVideo()
    {
        outputMimeType = "video/mp4";
        resultCode = 0;
        finish();
    }

    /**
     * Starts the prepared recorder, marks it as recording and reattaches the shutter listener,
     * which is the only place in video mode where the shutter is re-enabled after
     * startVideoRecording.
     */
    public void resumeAudioRecording()
    {
        mediaRecorder.start();
        recording = true;
        shutterButton.setOnClickListener(this);
    }

    /**
     * Returns null when there is no native handle, for example after onDestroy has reported the
     * result.
     */
    NativeFileOutputStream getOutputStream()
    {
        return nativeHandle != 0 ? NativeGetStream(nativeHandle) : null;
    }

    void finishCancelled()
    {
        outputPath = null;
        outputMimeType = null;
        resultCode = 1;
        finish();
    }

    void finishUnsupported()
    {
        outputPath = null;
        outputMimeType = null;
        resultCode = 3;
        finish();
    }

    void finishFailed()
    {
        outputPath = null;
        outputMimeType = null;
        resultCode = 2;
        finish();
    }

    /**
     * No file path is reported for images; only the JPEG MIME type and success code are.
     */
    void finishWithImage()
    {
        outputPath = null;
        outputMimeType = "image/jpeg";
        resultCode = 0;
        finish();
    }

    /**
     * Keeps the path set by startAudioRecording; the recorder is stopped in onPause, which runs
     * before onDestroy reports the result.
     */
    void finishWithAudio()
    {
        outputMimeType = "audio/3gpp"; // MediaRecorder.OutputFormat.THREE_GPP
        resultCode = 0;
        finish();
    }

    /**
     * Reports code 0 with no path or MIME type.
     */
    @Override
    public void onBackPressed()
    {
        outputPath = null;
        outputMimeType = null;
        resultCode = 0;
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // Freezes the button orientation from the first press onwards.
        captureStarted = true;

        switch (mode)
        {
        case 0: // image
            // The controller decides whether a capture may begin; only then are the buttons hidden
            // and the capture started.
            if (recorderController.requestCapture())
            {
                shutterButton.setOnClickListener(null);
                shutterButton.setVisibility(View.GONE);
                if (switchCameraButton != null)
                    switchCameraButton.setVisibility(View.GONE);
                if (flashButton != null)
                    flashButton.setVisibility(View.GONE);
                recorderController.capture();
            }
            break;
        case 1: // audio
            // Recording already running: this press stops the timer and finishes; the recorder
            // itself is stopped in onPause.
            if (recording)
            {
                shutterButton.setOnClickListener(null);
                shutterButton.setVisibility(View.GONE);
                recordingTimer.stop();
                finishWithAudio();
            }
            else if (view == shutterButton)
            {
                if (startAudioRecording())
                {
                    shutterButton.setImageBitmap(Utils.loadBitmapResource(this, "mobui/camera_stop_btn.png"));
                    // Shifts the base forward by the wall-clock time since the timer was created,
                    // so it reads near zero now. Example: a press 5000 ms after creation adds 5000
                    // to the base.
                    recordingTimer.setBase(recordingTimer.getBase() + System.currentTimeMillis() - timerStartTime);
                    recordingTimer.start();
                }
            }
            break;
        case 2: // video
            // First accepted press starts recording and hides the switch button; the next accepted
            // press while recording finishes with the video.
            if (recorderController.requestCapture())
            {
                if (recording)
                {
                    shutterButton.setOnClickListener(null);
                    shutterButton.setVisibility(View.GONE);
                    finishWithVideo();
                }
                else if (startVideoRecording())
                {
                    if (switchCameraButton != null)
                        switchCameraButton.setVisibility(View.GONE);
                    shutterButton.setImageBitmap(Utils.loadBitmapResource(this, "mobui/camera_stop_btn.png"));
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Calling a native method tests whether the native library is loaded; if it throws,
            // the activity closes before nativeHandle is read, so onDestroy reports nothing.
            PushNotificationService.NativeFake();
        }
        catch(Throwable t)
        {
            // Native library is unavailable - bail out immediately
            super.finish();
            return;
        }

        // Angles are static and survive earlier instances, so they are reset; on landscape devices
        // the starting applied angle is 270 to match the extra quarter turn animateRotation adds.
        currentAngle = previousAngle = 0;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        portraitDevice = Utils.isPortrait();
        if(!portraitDevice)
            previousAngle = 270;

        enterFullscreen();
        int cameraType = readIntentExtras();
        // On Android N and later the root can be rotated for multi-window mode by the layout
        // listener below.
        rootLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new RotatableFrameLayout(this) : new FrameLayout(this);

        if (mode == 1)
        {
            setupAudioLayout();
        }
        else
        {
            setupCameraLayout();
            rootLayout.setBackgroundColor(Color.BLACK);
            setContentView(rootLayout);
            initOrientationListener();

            // May be null when no implementation could be created; initialize is skipped in that
            // case.
            recorderController = createController();
            if (recorderController != null)
            {
                recorderController.initialize(this, rootLayout, cameraType, mode,
                    quality, width, height, monochrome, flashMode);
            }
        }
		
		// In multi-window mode each layout pass maps the current rotation to a negative angle for
		// the root; comparing against multiWindowOrientation means setRotation, which requests a
		// new layout, is called only when the orientation actually changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					if (isInMultiWindowMode()) {
						int mappedRotation = Utils.getCurrentMappedRotation();
						if (multiWindowOrientation != mappedRotation) {
							switch (mappedRotation) {
								case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
									rootLayout.setRotation(-90);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
									rootLayout.setRotation(0);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
									rootLayout.setRotation(-180);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
									rootLayout.setRotation(-270);
									break;
							}

							multiWindowOrientation = mappedRotation;
						}
					}
				}
			});
		}
    }

    @Override
    public void onDestroy()
    {
        // The controller is released before the result is reported.
        if (recorderController != null)
        {
            recorderController.release();
            recorderController = null;
        }

        super.onDestroy();
        // Reports once and clears the handle so later calls cannot report again.
        if (nativeHandle != 0)
        {
            NativeOnResult(nativeHandle, outputPath, outputMimeType, resultCode);
            nativeHandle = 0;
        }
    }

    /**
     * Releasing here also stops any recording when the activity finishes, since onPause runs
     * before onDestroy. In camera modes the buttons are hidden until onResume shows them again.
     */
    @Override
    protected void onPause()
    {
        releaseRecorder();
        if (mode != 1)
        {
            shutterButton.setOnClickListener(this);
            shutterButton.setVisibility(View.GONE);
            if (switchCameraButton != null)
                switchCameraButton.setVisibility(View.GONE);
            recorderController.onPause();
        }

        super.onPause();
    }

    /**
     * Restores the start or photo icon and shows the shutter and switch buttons again after
     * onPause hid them.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mode != 1)
        {
            recorderController.onResume();

            shutterButton.setImageBitmap(Utils.loadBitmapResource(this,
                mode == 0 ? "mobui/camera_photo_btn.png" : "mobui/camera_start_btn.png"));
            shutterButton.setOnClickListener(this);
            shutterButton.setVisibility(View.VISIBLE);
            if (switchCameraButton != null)
                switchCameraButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (orientationListener != null)
            orientationListener.enable();
    }

    @Override
    protected void onStop()
    {
        if (orientationListener != null)
            orientationListener.disable();
        super.onStop();
    }

    /**
     * Native callback that receives the file path, MIME type and result code; onDestroy calls it.
     */
    static native void NativeOnResult(long nativeHandle, String fileName, String type,
        int resultCode);

    /**
     * Native provider of the output stream for the given handle.
     */
    static native NativeFileOutputStream NativeGetStream(long nativeHandle);

    /**
     * Camera backend driven by the activity: initialize in onCreate, onPause and onResume with the
     * lifecycle, requestCapture as a gate before capture or recording, configureRecorder before
     * prepare and onRecorderPrepared after it, switchCamera and onFlashModeChanged from the
     * buttons, and release in onDestroy.
     */
    public interface CaptureController
    {
        void initialize(CaptureActivity activity, FrameLayout container, int cameraType,
            int mode, int captureQuality, int imageWidth, int imageHeight, boolean imageMonochrome,
            int flashlight);

        void onFlashModeChanged(int newFlashMode);

        void configureRecorder(MediaRecorder recorder);

        void onRecorderPrepared(MediaRecorder recorder);

        boolean requestCapture();

        void capture();

        void switchCamera();

        void release();

        void onPause();

        void onResume();
    }

    /**
     * Frame layout that turns itself by a quarter turn while keeping its content sized to fit the
     * rotated space; setRotation only records the angle and requests a layout, and onMeasure
     * applies it.
     */
    static class RotatableFrameLayout extends FrameLayout
    {
        float rotationDegrees;

        public RotatableFrameLayout(Context context)
        {
            super(context);
        }

        @Override
        @SuppressLint("NewApi")
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            float widthPx = MeasureSpec.getSize(widthMeasureSpec);
            float heightPx = MeasureSpec.getSize(heightMeasureSpec);

            // For -90 and -270 the width and height specs are swapped so the children are laid out
            // for the rotated space, and the pivot is chosen so the turned box lands back on the
            // original area. Example with a 1000x600 slot at -90: the view measures 600x1000,
            // pivots about (300,300), and its corners (0,0) and (600,1000) map to (0,600) and
            // (1000,0), filling the slot. At -270 the pivot (500,500) does the same.
            if (rotationDegrees == -90)
            {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);

                super.setPivotX(heightPx / 2);
                super.setPivotY(heightPx / 2);
            }
            else if (rotationDegrees == -270)
            {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);

                super.setPivotX(widthPx / 2);
                super.setPivotY(widthPx / 2);
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                super.setPivotX(widthPx / 2);
                super.setPivotY(heightPx / 2);
            }

            // Calls the superclass so the real view rotation is set, not this class's override,
            // which would only request another layout.
            super.setRotation(rotationDegrees);
        }

        @SuppressLint("NewApi")
        @Override
        public void setRotation(float degree)
        {
            // Stored and applied in onMeasure, where the measure specs are known.
            rotationDegrees = degree;
            requestLayout();
        }
    }
}
