// Stand-in for the native engine: PrinterDriverPCL3's raster encoder, computed from the pixels. Each
// row gives three one-bit planes, red, green, blue (a bit set where that component is lit: the driver
// asks for the RGB palette, *r3U), in the order the driver sends them, each PackBits-compressed (TIFF, mode 2).
package com.e1c.stubs;

import com.e1c.mobile.PrinterDriverPCL3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(PrinterDriverPCL3.class)
public class ShadowPrinterDriverPCL3 {

    @Implementation
    protected static byte[][] coloredTIFFEncoding(int[] pixels, int height, int width) {
        Engine.record("PrinterDriverPCL3.coloredTIFFEncoding", pixels, height, width);
        byte[][] planes = new byte[height * 3][];
        for (int y = 0; y < height; y++)
            for (int plane = 0; plane < 3; plane++) {
                byte[] row = new byte[(width + 7) / 8];
                int shift = 16 - 8 * plane;
                for (int x = 0; x < width; x++)
                    if (((pixels[y * width + x] >> shift) & 0xFF) >= 128)
                        row[x / 8] |= 0x80 >> (x % 8);
                planes[y * 3 + plane] = packBits(row);
            }
        return planes;
    }

    // PackBits: a count n >= 0 followed by n + 1 bytes as they are, or 1 - n (n >= 2) followed by a byte repeated n times.
    private static byte[] packBits(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int run = 1;
            while (i + run < in.length && run < 128 && in[i + run] == in[i])
                run++;
            if (run > 1) {
                out.write(1 - run);
                out.write(in[i]);
                i += run;
                continue;
            }
            int start = i;
            while (i < in.length && i - start < 128 && (i + 1 == in.length || in[i + 1] != in[i]))
                i++;
            out.write(i - start - 1);
            out.write(in, start, i - start);
        }
        return out.toByteArray();
    }
}
