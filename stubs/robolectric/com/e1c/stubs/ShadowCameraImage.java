// Stand-in for the camera hardware: the bytes of the frames an ImageReader gets (one plane), which
// Robolectric's ImageReader shadows can't give. A run sets them with setFrame.
package com.e1c.stubs;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {

    private static byte[] frame = new byte[0];
    private static int rowStride;

    @RealObject
    private Image image;

    /** The bytes of the next frames, `rowStride` bytes a row (0 for a JPEG). */
    public static void setFrame(byte[] bytes, int stride) {
        frame = bytes;
        rowStride = stride;
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws Exception {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        // Always one plane, whatever numPlanes asks, whereas a device's YUV_420_888 image has
        // three.
        Object planes = java.lang.reflect.Array.newInstance(planeClass, 1);
        java.lang.reflect.Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, rowStride),
                ClassParameter.from(int.class, 1), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(frame))));
        return planes;
    }
}
