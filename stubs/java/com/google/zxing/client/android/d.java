// Stand-in for the barcode scanner client's handler (no registry serves it): on restart_preview it
// asks the camera manager for a frame; a frame that decodes ends the scan, else it asks for the next.
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class d extends Handler {

    private static final int DECODE = 2;

    private final CaptureActivity activity;
    private final CaptureActivity.b cameraManager;

    d(CaptureActivity activity, CaptureActivity.b cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == a.b.restart_preview) {
            cameraManager.a(this, DECODE);
        } else if (message.what == DECODE) {
            String text = ((h) message.obj).decode();
            if (text != null)
                activity.handleDecode(text);
            else
                cameraManager.a(this, DECODE);
        }
    }
}
