// Stand-in for the barcode scanner client's preview frame (no registry serves it): the Y plane of a
// camera frame, which it decodes with zxing's core after turning it as the display shows it.
package com.google.zxing.client.android;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public final class h {

    private final byte[] yData;
    private final int width;
    private final int height;
    private final int displayOrientation;
    private final int rowStride;
    private final Rect cropRect;

    public h(byte[] yData, int width, int height, int displayOrientation, int rowStride, Rect cropRect) {
        this.yData = yData;
        this.width = width;
        this.height = height;
        this.displayOrientation = displayOrientation;
        this.rowStride = rowStride;
        this.cropRect = cropRect;
    }

    /** The text of the code in the crop rectangle, or null. */
    String decode() {
        boolean sideways = displayOrientation == 90 || displayOrientation == 270;
        int turnedWidth = sideways ? height : width;
        int turnedHeight = sideways ? width : height;
        byte[] turned = new byte[turnedWidth * turnedHeight];
        // Turned clockwise by the display orientation.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at;
                switch (displayOrientation) {
                    case 90:
                        at = x * turnedWidth + (height - 1 - y);
                        break;
                    case 180:
                        at = (height - 1 - y) * turnedWidth + (width - 1 - x);
                        break;
                    case 270:
                        at = (width - 1 - x) * turnedWidth + y;
                        break;
                    default:
                        at = y * turnedWidth + x;
                        break;
                }
                turned[at] = yData[y * rowStride + x];
            }
        }
        Rect crop = new Rect(0, 0, turnedWidth, turnedHeight);
        if (cropRect != null)
            crop.intersect(cropRect);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(turned, turnedWidth, turnedHeight,
                crop.left, crop.top, crop.width(), crop.height(), false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
