package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.FileOutputStream;
import java.io.IOException;

// A file that the engine receives; close() may be called more than once.
@Keep
public class NativeFileOutputStream extends FileOutputStream {

    @Keep
    public NativeFileOutputStream(String path) throws IOException {
        // Opens the path for writing from its start, replacing what the file held.
        super(path);
    }
}
