package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

// A file that the engine hands over, read from its start; reset() rewinds to the start.
@Keep
public class NativeFileInputStream extends InputStream {

    private final RandomAccessFile file;

    @Keep
    public NativeFileInputStream(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // InputStream requires a zero length to read 0 bytes, whether or not the end of the file
        // is reached.
        return length == 0 ? 0 : file.read(buffer, offset, length);
    }

    // The exact number of bytes left.
    @Override
    public int available() throws IOException {
        // For example, a file of 10 bytes read up to 4 gives 6. A count past Integer.MAX_VALUE is
        // capped there.
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    @Override
    public synchronized void reset() throws IOException {
        // This always rewinds to the start; no mark is kept, and markSupported stays false.
        file.seek(0);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
