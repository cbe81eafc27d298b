// Stand-in for the barcode scanner's client activity, which no registry serves (zxing's core holds
// only the decoders). It shows a SurfaceView, makes the Camera2 camera manager (CameraManagerImpl,
// found through isCamera2ApiSupported and its constructor), hands it the view and the handler, and
// finishes with the decoded text as its result ("SCAN_RESULT"). Only what the scan needs.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CaptureActivity extends Activity {

    /** The camera manager, as CameraManagerImpl implements it. */
    public interface b {
        /** The framing rectangle on the screen. */
        Rect PO();

        /** The framing rectangle in the frame, turned as the display shows it. */
        Rect PP();

        /** Closes the camera. */
        void PQ();

        /** Opens the camera. */
        void Pf();

        void iQ();

        /** Closes the camera and stops its thread. */
        void iS();

        /** Asks for one frame, sent to `handler` as message `message`. */
        void a(Handler handler, int message);

        void bZ(boolean on);

        /** The screen's size changed. */
        void S(int width, int height);

        void a(SurfaceView view);

        void a(d handler);
    }

    private b cameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        try {
            Class<?> impl = Class.forName("com.google.zxing.client.android.newcamera.CameraManagerImpl");
            if ((Boolean) impl.getMethod("isCamera2ApiSupported", Activity.class).invoke(null, this))
                cameraManager = (b) impl.getConstructor(CaptureActivity.class, SurfaceView.class,
                        com.google.zxing.client.android.b.class).newInstance(this, view, new com.google.zxing.client.android.b());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cameraManager == null) {
            finish();
            return;
        }
        cameraManager.a(view);
        cameraManager.a(new d(this, cameraManager));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraManager != null)
            cameraManager.Pf();
    }

    @Override
    protected void onPause() {
        if (cameraManager != null)
            cameraManager.iS();
        super.onPause();
    }

    /** The display's rotation (Surface.ROTATION_*). */
    public int Pa() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode();
    }

    void handleDecode(String text) {
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        finish();
    }
}
