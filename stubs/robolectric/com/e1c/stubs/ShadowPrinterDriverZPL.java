// Stand-in for the native engine: PrinterDriverZPL's GRF encoder (one bit a pixel, set for a dark
// pixel, a row of ceil(width/8) bytes), computed from the pixels.
package com.e1c.stubs;

import com.e1c.mobile.PrinterDriverZPL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrinterDriverZPL.class)
public class ShadowPrinterDriverZPL {

    @Implementation
    protected static byte[] encodeBitmapToGRF(int[] pixels, int height, int width) {
        Engine.record("PrinterDriverZPL.encodeBitmapToGRF", pixels, height, width);
        int rowLength = (width + 7) / 8;
        byte[] grf = new byte[rowLength * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int luminance = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
                if (luminance < 128)
                    grf[y * rowLength + x / 8] |= 0x80 >> (x % 8);
            }
        return grf;
    }
}
