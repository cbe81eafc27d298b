// Stand-in for the camera hardware: a camera takes a while to open. Robolectric's ShadowCameraManager
// opens it at once; between hold() and finish() a camera being opened reports open only at finish().
package com.e1c.stubs;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(CameraManager.class)
public class ShadowCameraOpening extends ShadowCameraManager {

    private static final List<Runnable> opening = new ArrayList<>();
    private static boolean holding;

    public static void hold() {
        holding = true;
    }

    public static void finish() {
        holding = false;
        for (Runnable report : opening)
            report.run();
        opening.clear();
    }

    // Every openCamera of Robolectric's shadow ends here.
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
            Executor executor, int uid, int oomScoreOffset) {
        // Robolectric reports the open at once; while held, the report waits for finish().
        Executor reporter = holding ? report -> opening.add(() -> executor.execute(report)) : executor;
        return super.openCameraDeviceUserAsync(cameraId, callback, reporter, uid, oomScoreOffset);
    }
}
