// Stand-in for the native engine: CaptureActivity's natives (see Engine). The stream the engine gives
// for a capture is a file of the run's, whose path the recorded call carries.
package com.e1c.stubs;

import com.e1c.mobile.CaptureActivity;
import com.e1c.mobile.NativeFileOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {

    @Implementation
    protected static void NativeOnResult(long nativeHandle, String fileName, String type, int resultCode) {
        Engine.record("CaptureActivity.NativeOnResult", nativeHandle, fileName, type, resultCode);
    }

    @Implementation
    protected static NativeFileOutputStream NativeGetStream(long nativeHandle) {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stream" + nativeHandle).getPath();
        Engine.record("CaptureActivity.NativeGetStream", nativeHandle, path);
        try {
            return new NativeFileOutputStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
