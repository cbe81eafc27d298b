/*
 * Drives the CaptureActivity screen through photo, video and audio capture, using Robolectric
 * Camera2 and legacy cameras and the camera and engine stubs. Before each test an App screen
 * starts, and the process-wide camera choice and flashlight manager are cleared. Capture tests add
 * cameras and call CaptureActivity.show, then build the screen from the intent it starts. They
 * give the preview a surface and press buttons found in the view tree. settle() runs between steps
 * so that camera-thread and main-thread work completes. The result reported to the engine is read
 * after the screen is torn down.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.e1c.stubs.Engine;
import com.e1c.stubs.ShadowCameraImage;
import com.e1c.stubs.ShadowCameraOpening;
import com.e1c.stubs.ShadowCaptureSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static final int BLOB = 0x21; // the camera's internal format of JPEG stills

    private App app;

    @Before
    public void startApp() {
        // Capture screens are launched through this running App screen.
        app = Robolectric.buildActivity(App.class).setup().get();
        // The chosen camera implementation and the last flashlight manager are kept for the
        // process; each test has its own device.
        ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", null);
        ReflectionHelpers.setStaticField(DeviceToolsManager.class, "instance", null);
    }

    /**
     * Adds a Camera2 camera with a flash; JPEG stills come in 1600x1200 and 640x480, and 1280x720
     * is added with no format given.
     */
    private void addCamera2(String id, int facing, int level) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(1600, 1200)).addOutputSize(BLOB, new Size(640, 480))
                .addOutputSize(new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    private void addBackCamera() {
        addCamera2("0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    }

    // Runs what the camera thread and the main thread have pending.
    static void settle() {
        // Four rounds, since work one thread posts can post more work to the other; each round
        // idles every live background looper, then the main one.
        for (int i = 0; i < 4; i++) {
            // Loopers of finished threads are skipped.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<CaptureActivity> show(long handle, int mode) {
        // Camera 0 and a 640x480 requested size.
        return show(handle, mode, 0, 640, 480);
    }

    private ActivityController<CaptureActivity> show(long handle, int mode, int camera, int width, int height) {
        // The still request later carries JPEG quality 90, the value passed here.
        CaptureActivity.show(handle, mode, camera, width, height, 90, false, 0);
        // show starts the screen through the app, so the intent is taken from the app's shadow and
        // used to build the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Collects matching views depth first, each parent before its children, so the list follows
     * the order of the view tree.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    // Android gives the preview its surface.
    private static TexturePreview giveSurface(CaptureActivity activity) {
        return giveSurface(activity, 1080, 1920);
    }

    private static TexturePreview giveSurface(CaptureActivity activity, int width, int height) {
        TexturePreview preview = views(activity.getWindow().getDecorView(), TexturePreview.class, new ArrayList<>()).get(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The listener is called directly, as Android calls it when the surface is ready, with the
        // given size.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
        settle();
        return preview;
    }

    // The preview's parent offers it `width` x `height`; the size it takes.
    private static Size measure(View preview, int width, int height) {
        // AT_MOST lets the preview take any size up to the offer, so the measured size shows the
        // shape it keeps.
        preview.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new Size(preview.getMeasuredWidth(), preview.getMeasuredHeight());
    }

    // What the screen's camera implementation holds.
    private static <T> T cameraField(ActivityController<CaptureActivity> controller, String name) {
        // Reads a field of the object the screen keeps in recorderController.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "recorderController"), name);
    }

    // The shutter, then the switch-camera and flash buttons the device has.
    private static List<ImageButton> buttons(CaptureActivity activity) {
        return views(activity.getWindow().getDecorView(), ImageButton.class, new ArrayList<>());
    }

    /**
     * The screen must already be finishing; it is paused, stopped and destroyed before the latest
     * NativeOnResult call is read.
     */
    private static Engine.Call result(ActivityController<CaptureActivity> controller) {
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        return Engine.last("CaptureActivity.NativeOnResult");
    }

    @Test
    public void queriesOnCamera2Cameras() {
        addBackCamera();
        addCamera2("1", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The count of sizes comes first, then width and height pairs; only the two JPEG still
        // sizes are listed, not 1280x720.
        assertArrayEquals(new int[] {2, 1600, 1200, 640, 480}, CaptureActivity.getSupportedCameraResolutions(0));
    }

    private void addLegacyCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void queriesOnALegacyCamera() {
        addLegacyCamera();
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
        int[] sizes = CaptureActivity.getSupportedCameraResolutions(0);
        // The legacy list has the same layout: a count, then two numbers per size.
        assertEquals(sizes.length, 1 + 2 * sizes[0]);
    }

    @Test
    public void aPhotoGoesIntoTheEnginesStream() throws Exception {
        addBackCamera();
        // With the flash feature present, the flash button follows the shutter in the view tree.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // These JPEG bytes become the still the image stub delivers.
        ShadowCameraImage.setFrame(jpeg.toByteArray(), 0);
        ActivityController<CaptureActivity> controller = show(7, 0);
        giveSurface(controller.get());
        buttons(controller.get()).get(1).performClick(); // flash: off -> on
        buttons(controller.get()).get(0).performClick();
        settle();
        CaptureRequest still = ShadowCaptureSession.lastCapture();
        // With the flash turned on, the still request fires the flash on every shot.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) still.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(90, (byte) still.get(CaptureRequest.JPEG_QUALITY));
        // Handle 7, no path, the JPEG type and 0; the photo itself went to the stream the engine
        // was asked for.
        assertArrayEquals(new Object[] {7L, null, "image/jpeg", 0}, result(controller).args);
        // The camera's 8x6 frame, turned upright for a device held in portrait.
        BufferedImage written = ImageIO.read(new File((String) Engine.last("CaptureActivity.NativeGetStream").arg(1)));
        // The 8-wide, 6-high frame turned a quarter becomes 6 wide and 8 high.
        assertEquals(6, written.getWidth());
        assertEquals(8, written.getHeight());
    }

    @Test
    public void aVideoEndsWithItsPath() {
        addBackCamera();
        // Camera 0 gets a low-quality profile: MPEG-4 output with H.264 video at 320x240 and AAC
        // audio.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                500000, 15, 320, 240, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        ActivityController<CaptureActivity> controller = show(8, 2);
        giveSurface(controller.get());
        ImageButton shutter = buttons(controller.get()).get(0);
        // In mode 2 the first press starts recording and the second stops it and finishes the
        // screen.
        shutter.performClick();
        settle();
        shutter.performClick();
        Engine.Call result = result(controller);
        assertEquals(8L, result.arg(0));
        assertEquals("video/mp4", result.arg(2));
        // The file sits under multimedia/video, named by an eight-digit and a six-digit stamp, and
        // is left on disk.
        assertTrue(((String) result.arg(1)).matches(".*/multimedia/video/\\d{8}_\\d{6}\\.mp4"));
        assertTrue(new File((String) result.arg(1)).exists());
    }

    @Test
    public void anAudioRecordingEndsWithItsPath() {
        // Mode 1 records audio, so no camera is added.
        ActivityController<CaptureActivity> controller = show(9, 1);
        ImageButton shutter = buttons(controller.get()).get(0);
        shutter.performClick();
        shutter.performClick();
        Engine.Call result = result(controller);
        assertEquals(9L, result.arg(0));
        assertEquals("audio/3gpp", result.arg(2));
        assertTrue(((String) result.arg(1)).matches(".*/multimedia/audio/\\d{8}_\\d{6}\\.3gp"));
        assertEquals(0, result.arg(3));
    }

    @Test
    public void backCancels() {
        addBackCamera();
        ActivityController<CaptureActivity> controller = show(10, 0);
        controller.get().onBackPressed();
        // Cancelling reports the handle with no path and no type.
        assertArrayEquals(new Object[] {10L, null, null, 0}, result(controller).args);
    }

    @Test
    public void theFlashlightTurnsOnAndOff() {
        addBackCamera();
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        DeviceToolsManager tools = new DeviceToolsManager();
        assertTrue(tools.flashlightSupported());
        // The torch is set on camera 0, the only camera added.
        tools.turnFlashlightOn(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        tools.turnFlashlightOn(false);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void thePreviewStartsWhenTheSurfaceComesBeforeTheCamera() {
        addBackCamera();
        // The camera opens only after finish(), so the preview surface arrives first.
        ShadowCameraOpening.hold();
        ActivityController<CaptureActivity> controller = show(11, 0);
        giveSurface(controller.get());
        // Opening finishes after the surface is there, and the shutter press below must still
        // yield a JPEG.
        ShadowCameraOpening.finish();
        settle();
        buttons(controller.get()).get(0).performClick();
        settle();
        assertEquals("image/jpeg", result(controller).arg(2));
    }

    @Test
    public void theButtonsTurnAndTheCameraSwitchesOnADeviceWithoutFlash() {
        addBackCamera();
        addCamera2("1", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        ActivityController<CaptureActivity> controller = show(12, 0);
        OrientationEventListener sensor = ReflectionHelpers.getField(controller.get(), "orientationListener");
        // The sensor reports 90 degrees twice, 200 ms apart, before the buttons are checked.
        sensor.onOrientationChanged(90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        sensor.onOrientationChanged(90);
        List<ImageButton> buttons = buttons(controller.get());
        // No flash feature is set, so there are only the shutter and the switch button.
        assertEquals(2, buttons.size());
        // After the turn the switch button sits at the top left.
        assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) buttons.get(1).getLayoutParams()).gravity);

        giveSurface(controller.get());
        // Switching goes to the front camera 1, which then takes the photo.
        buttons.get(1).performClick();
        settle();
        buttons.get(0).performClick();
        settle();
        assertEquals("1", ShadowCaptureSession.lastCamera());
    }

    @Test
    public void aPortraitSizeGetsTheClosestStillSize() {
        addBackCamera();
        ImageReader still = cameraField(show(13, 0, 0, 900, 1200), "imageReader");
        // Of the two JPEG still sizes, 1600x1200 is chosen for a 900x1200 request.
        assertEquals(1600, still.getWidth());
    }

    @Test
    public void aLegacyCameraGetsTheClosestPictureSizeAndItsPreviewFillsALandscapeArea() {
        addLegacyCamera();
        ActivityController<CaptureActivity> controller = show(14, 0, 0, 600, 800);
        Camera camera = cameraField(controller, "camera");
        assertEquals(800, camera.getParameters().getPictureSize().width);
        // Android measures the preview, then gives it its surface; preview sizes 320x240 and
        // 640x480 fill 1440x1080 of the 1920x1080 area.
        SurfacePreview preview = views(controller.get().getWindow().getDecorView(), SurfacePreview.class, new ArrayList<>()).get(0);
        measure(preview, 1920, 1080);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1920, 1080);
        // Both preview sizes are 4:3, so the full 1080 height gives 1080 × 4 / 3 = 1440 of width.
        assertEquals(new Size(1440, 1080), measure(preview, 1920, 1080));
    }

    @Test
    public void thePreviewFillsALandscapeArea() {
        addBackCamera();
        ActivityController<CaptureActivity> controller = show(15, 0);
        // The whole 1920x1080 is kept, the same 16:9 shape as the 1280x720 size the camera offers.
        assertEquals(new Size(1920, 1080), measure(giveSurface(controller.get(), 1920, 1080), 1920, 1080));
    }

    @Test
    public void aCameraQueryAfterTheAppScreenIsGoneAnswersNo() {
        new DeviceToolsManager();
        Robolectric.buildActivity(App.class).setup().destroy();
        // The flashlight is turned off first, as a legacy one when Camera2 can't be asked.
        assertFalse(CaptureActivity.isCameraSupported());
    }
}
