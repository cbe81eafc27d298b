/*
 * Runs the barcode scanner's CaptureActivity on a Robolectric Camera2 camera set up by each test.
 * Frames come through the camera stubs. scan() starts the screen and gives its SurfaceView a
 * surface. streamFrame() paints a luminance plane and has the capture session deliver it.
 * CaptureActivityTest.settle() runs after each step so that camera-thread and main-thread work
 * completes. The tests cover decoding a QR code into the activity result, the Camera2 support
 * check, two sensor orientations, API 22 timing, and focus handling on a Samsung device.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.util.Size;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.e1c.stubs.ShadowCameraImage;
import com.e1c.stubs.ShadowCameraOpening;
import com.e1c.stubs.ShadowCaptureSession;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.newcamera.CameraManagerImpl;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerImplTest {

    // The camera's frames: 640x480, rows 648 bytes apart.
    private static final int WIDTH = 640, HEIGHT = 480, STRIDE = 648;

    /**
     * The application's camera service; its shadow holds the cameras the tests add.
     */
    private final CameraManager cameras =
            (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);

    /**
     * Adds a back-facing camera with the given hardware level, which may be null, and the given
     * sensor orientation, offering one 640x480 output size.
     */
    private void addCamera(String id, Integer level, int sensorOrientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(WIDTH, HEIGHT)).build());
        shadowOf(cameras).addCamera(id, c);
    }


    // Starts the scanner, and Android gives its SurfaceView a surface.
    private static ActivityController<CaptureActivity> scan() {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivityTest.settle();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The SurfaceView is the first child of the first view under the content root.
        SurfaceView view = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // A 320x470 surface; the values the tests expect follow from this size.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
        CaptureActivityTest.settle();
        return controller;
    }

    // The camera streams a frame: as the display shows it (turned a quarter clockwise from the
    // sensor), a QR code of `text` in the middle, or nothing.
    private static void streamFrame(String text) throws Exception {
        // With no text the matrix is never read, because dark requires text, so the whole frame is
        // white.
        BitMatrix code = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // Only the first 640 bytes of each 648-byte row are image; the 8 bytes after them stay 0.
        byte[] plane = new byte[STRIDE * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Sensor pixel (x, y) shows at column 479 - y and row x after the quarter turn.
                // The 200x200 code sits centered in the 480x640 display: (480 - 200) / 2 = 140
                // from the left and (640 - 200) / 2 = 220 from the top. For example sensor (220,
                // 339) lands on shown (0, 0), the code's top-left module.
                int shownX = HEIGHT - 1 - y - 140, shownY = x - 220;
                boolean dark = text != null && shownX >= 0 && shownX < 200 && shownY >= 0 && shownY < 200 && code.get(shownX, shownY);
                // Dark modules get luminance 0 and everything else 255.
                plane[y * STRIDE + x] = (byte) (dark ? 0 : 255);
            }
        }
        // The plane and its stride go to the image stub before the session streams the frame.
        ShadowCameraImage.setFrame(plane, STRIDE);
        ShadowCaptureSession.streamFrame();
        CaptureActivityTest.settle();
    }

    @Test
    public void aFrameWithAQrCodeEndsTheScanWithItsText() throws Exception {
        addCamera("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90);
        ActivityController<CaptureActivity> controller = scan();
        // A blank frame decodes nothing and the scan goes on.
        streamFrame(null);
        assertFalse(controller.get().isFinishing());
        streamFrame("ITEM-4600000000001");
        assertTrue(controller.get().isFinishing());
        // A decoded code finishes the screen with RESULT_OK and the text in SCAN_RESULT.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("ITEM-4600000000001", shadowOf(controller.get()).getResultIntent().getStringExtra("SCAN_RESULT"));

        // The screen's camera manager is kept so it can still be checked after pause.
        CaptureActivity.b camera = ReflectionHelpers.getField(controller.get(), "cameraManager");
        controller.pause();
        assertNull(camera.PO());
    }

    @Test
    public void camera2IsSupportedAtAnyReportedHardwareLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With no camera at all the answer is false, and also with a camera that reports no
        // hardware level.
        assertFalse(CameraManagerImpl.isCamera2ApiSupported(activity));
        addCamera("0", null, 90);
        assertFalse(CameraManagerImpl.isCamera2ApiSupported(activity));
        for (int level : new int[] {CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY}) {
            // Camera id 0 is removed before it is added again with the next level.
            shadowOf(cameras).removeCamera("0");
            addCamera("0", level, 90);
            assertTrue(CameraManagerImpl.isCamera2ApiSupported(activity));
        }
    }

    @Test
    public void theFramingRectanglesFollowTheSensorOrientation() {
        addCamera("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90);
        CaptureActivity.b camera = ReflectionHelpers.getField(scan().get(), "cameraManager");
        assertEquals(new Rect(0, 88, 320, 381), camera.PO());
        assertEquals(new Rect(0, 119, 436, 518), camera.PP());

        shadowOf(cameras).removeCamera("0");
        addCamera("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 0);
        // A fresh scanner over the same camera, now with sensor orientation 0.
        camera = ReflectionHelpers.getField(scan().get(), "cameraManager");
        assertEquals(new Rect(0, 88, 320, 381), camera.PO());
        assertEquals(new Rect(0, 89, 327, 389), camera.PP());
    }

    @Test
    public void aFocusResetOnASamsungStartsNoFocusOnEveryFrame() {
        ShadowBuild.setManufacturer("samsung");
        addCamera("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90);
        CaptureActivity.b camera = ReflectionHelpers.getField(scan().get(), "cameraManager");
        // The camera reports that focusing failed.
        CameraCaptureSession.CaptureCallback callback = ReflectionHelpers.getField(camera, "captureCallback");
        // The completed result goes straight to the callback with the repeating request and a null
        // session.
        callback.onCaptureCompleted(null, ShadowCaptureSession.repeating(), TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED).build());
        // A failed focus is answered by a single capture that cancels the autofocus trigger.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int) ShadowCaptureSession.lastCapture().get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The repeating request keeps the trigger idle, so later frames start no new focus.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) ShadowCaptureSession.repeating().get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void theFramingRectangleInTheFrameOnAnApi22Device() {
        addCamera("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90);
        // The surface comes on API 22; the camera opens after it (Robolectric's session builder
        // knows only the running level).
        int level = Build.VERSION.SDK_INT;
        // Opening the camera waits until finish(), so the surface arrives first.
        ShadowCameraOpening.hold();
        // SDK_INT reads 22 only while the screen starts and gets its surface; it is restored
        // before opening completes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        CaptureActivity.b camera = ReflectionHelpers.getField(scan().get(), "cameraManager");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        ShadowCameraOpening.finish();
        CaptureActivityTest.settle();
        assertEquals(new Rect(0, 119, 480, 518), camera.PP());
    }
}
