// Stand-in for the camera hardware (Camera2 capture session), where Robolectric's
// ShadowCameraCaptureSessionImpl stops: a single capture completes, with an empty result, and puts
// a frame into each ImageReader it targets (the frame's bytes: ShadowCameraImage); streamFrame()
// puts the next frame of the repeating request into the ImageReaders it targets. lastCapture() and
// lastCamera() tell a run what was last asked to capture, and of which camera; repeating() what the
// camera streams.
package com.e1c.stubs;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowTotalCaptureResult;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    private static CaptureRequest lastCapture;
    private static String lastCamera;
    private static CaptureRequest repeating;

    @RealObject
    private CameraCaptureSession session;

    public static CaptureRequest lastCapture() {
        return lastCapture;
    }

    public static String lastCamera() {
        return lastCamera;
    }

    public static CaptureRequest repeating() {
        return repeating;
    }

    /** The camera streams one frame of its repeating request. */
    public static void streamFrame() {
        fillReaders(repeating);
    }

    // An ImageReader's surface (Robolectric's FakeSurface) takes a frame.
    private static void fillReaders(CaptureRequest request) {
        for (Surface target : request.getTargets()) {
            if (target.getClass().getSimpleName().equals("FakeSurface")) {
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        repeating = request;
        // Always 1, not a fresh sequence ID as on a device; the callback is never called.
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        lastCapture = request;
        lastCamera = session.getDevice().getId();
        (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> {
            fillReaders(request);
            if (callback != null)
                callback.onCaptureCompleted(session, request, ShadowTotalCaptureResult.newTotalCaptureResult());
        });
        return 1;
    }

    /**
     * Keeps the repeating request, so streamFrame() still fills readers, unlike a real stop.
     */
    @Implementation
    protected void stopRepeating() {
    }
}
