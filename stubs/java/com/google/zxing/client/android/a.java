// Stand-in for the barcode scanner client's message ids (its R.id), which no registry serves.
package com.google.zxing.client.android;

public final class a {

    public static final class b {
        /** The camera's preview runs: ask for a frame. */
        public static final int restart_preview = 1;
    }
}
