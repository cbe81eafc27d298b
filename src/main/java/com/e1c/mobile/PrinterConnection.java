/*
 * Keeps at most one printer link open through a static Connection, over Bluetooth or a socket, and
 * lets callers read and write through it. connect2 builds a link by type, keeps an equal active
 * one, and otherwise disconnects the old link before connecting the new. setTimeout stores a
 * shared value and, when it is nonzero, asks BluetoothConnection to apply it. startSearching
 * reports Bluetooth devices to native code through two callbacks tagged with the caller's handle.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterConnection {

    public interface Connection {

        boolean connect();
        InputStream getInputStream() throws PrinterException;
        OutputStream getOutputStream() throws PrinterException;
        void disconnect() throws PrinterException;
    }


    /**
     * Read elsewhere as the shared timeout; zero is stored like any other value but is not pushed
     * to BluetoothConnection.
     */
    static public long timeout = 0;

    private static Connection activeConnection = null;

    public static boolean connect2(String address1, String address2,
                                   int port, int type) {

        // Stays null for any type other than 0 or 1, so the call fails before the active link is
        // touched.
        Connection newConnection = null;

        // 0 - Bluetooth, 1 - socket
        if(type == 0)
            newConnection = new BluetoothConnection(address1, address2);
        else if(type == 1)
            newConnection = new SocketConnection(address2, port);

        if(newConnection == null) {
            return false;
        }

        if (activeConnection != null) {

            // Relies on the Connection's equals; when it matches, the current link stays as it is
            // and the new object is dropped without connecting.
            if (activeConnection.equals(newConnection))
                return true;

            try {
                // Cleared, so a failed new connect below leaves no connection active rather than
                // this disconnected one.
                activeConnection.disconnect();
            }
            catch (PrinterException e){
                e.printStackTrace();
            }
            activeConnection = null;
        }

        // Only a link that connects becomes active; on failure nothing is active, because the old
        // link was cleared above.
        if(newConnection.connect())
        {
            activeConnection = newConnection;

            return true;
        }

        return false;

    }

    public static InputStream getInputStream() throws PrinterException {

        // Returns null rather than throwing when no link is active, so callers must check for
        // null.
        if (activeConnection == null)
            return null;

        return activeConnection.getInputStream();
    }

    public static OutputStream getOutputStream() throws PrinterException {

        if (activeConnection == null)
            return null;

        return activeConnection.getOutputStream();
    }

    public static void disconnect2() throws PrinterException {

        // The reference is kept after disconnecting, so a later connect2 with an equal link
        // returns true without connecting again.
        if (activeConnection != null)
            activeConnection.disconnect();
    }

    public static void setTimeout(long timeout) throws PrinterException {

        PrinterConnection.timeout = timeout;

        if (timeout != 0)
            BluetoothConnection.applyTimeout();
    }

    // The engine hears of each printer the search finds, and of the search's end.
    static native void NativeOnPrinterFound(long handle, String name, String address);
    static native void NativeOnSearchFinished(long handle);

    /**
     * Reports the paired Bluetooth devices at once, then those that discovery finds, then the end.
     */
    public static void startSearching(final long handle) throws PrinterException {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter the search ends at once and reports nothing.
        if (adapter == null) {
            NativeOnSearchFinished(handle);
            return;
        }

        for (BluetoothDevice device : adapter.getBondedDevices())
            NativeOnPrinterFound(handle, device.getName(), device.getAddress());

        // This one context both registers the receiver and unregisters it, either at the end of
        // discovery or on a failed start.
        final Context context = App.sActivity;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The paired ones are reported already.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                        NativeOnPrinterFound(handle, device.getName(), device.getAddress());
                }
                else {
                    // The filter holds only two actions, so any action other than ACTION_FOUND is
                    // the end of discovery.
                    context.unregisterReceiver(this);
                    NativeOnSearchFinished(handle);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before discovery starts, so found-device broadcasts are not missed.
        context.registerReceiver(receiver, filter);

        // If discovery cannot start, no end broadcast follows, so the receiver is removed and the
        // end is reported here.
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            NativeOnSearchFinished(handle);
        }
    }
}
