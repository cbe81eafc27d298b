// Stand-in for the native engine: PrinterConnection's natives, through which it hears of the printers a search finds.
package com.e1c.stubs;

import com.e1c.mobile.PrinterConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrinterConnection.class)
public class ShadowPrinterConnection {

    @Implementation
    protected static void NativeOnPrinterFound(long handle, String name, String address) {
        Engine.record("PrinterConnection.NativeOnPrinterFound", handle, name, address);
    }

    @Implementation
    protected static void NativeOnSearchFinished(long handle) {
        Engine.record("PrinterConnection.NativeOnSearchFinished", handle);
    }
}
