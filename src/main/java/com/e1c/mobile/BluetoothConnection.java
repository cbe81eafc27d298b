/*
 * Opens an RFCOMM socket to the chosen printer through the default adapter on connect, using the
 * Serial Port Profile UUID, and hands out that socket's streams until disconnect closes it. The
 * connect timeout is a static copied from PrinterConnection.timeout only when applyTimeout runs,
 * so it applies to later connects of every instance.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A Bluetooth serial (RFCOMM) connection to the printer at address1, or at address2 when address1
 * is not a Bluetooth address.
 */
class BluetoothConnection implements PrinterConnection.Connection {

    // Serial Port Profile
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // How long connect waits for the printer, in milliseconds; 0 waits as long as it takes.
    private static long connectTimeout = 10000;

    private String address1 = null;

    private String address2 = null;

    BluetoothSocket socket = null;

    public BluetoothConnection(String address1, String address2) {
        this.address1 = address1;
        this.address2 = address2;
    }

    static void applyTimeout() {
        connectTimeout = PrinterConnection.timeout;
    }

    @Override
    public boolean connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        // checkBluetoothAddress accepts only the upper-case colon-separated form; otherwise
        // address2 is used unchecked, and an invalid one makes getRemoteDevice throw
        // IllegalArgumentException, caught below.
        String address = BluetoothAdapter.checkBluetoothAddress(address1) ? address1 : address2;
        try {
            // Discovery slows the connection down.
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        // Closing the socket ends a connect that takes longer than the timeout.
        final BluetoothSocket connecting = socket;
        final long timeout = connectTimeout;
        // The watchdog sleeps for the timeout and closes the socket if it is still unconnected,
        // which makes the blocking connect below throw. Example: with 10000 and a printer that
        // never answers, connect returns false after about ten seconds.
        Thread watchdog = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeout);
                    if (!connecting.isConnected())
                        connecting.close();
                } catch (InterruptedException | IOException e) {
                    // connected in time, or already closed
                }
            }
        };
        // A timeout of 0 starts no watchdog, so connect blocks until the socket itself gives up.
        if (timeout > 0)
            watchdog.start();
        try {
            socket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            socket = null;
            return false;
        } finally {
            // Interrupting wakes the watchdog from its sleep so it ends without closing a
            // connected socket; interrupting a thread never started does nothing.
            watchdog.interrupt();
        }
        return true;
    }

    @Override
    public void disconnect() throws PrinterException {
        try {
            if (socket == null)
                return;
            socket.close();
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
            // The socket stays set when close fails.
            throw new PrinterException("Closing connection error", 6);
        }
    }

    @Override
    public InputStream getInputStream() throws PrinterException {
        try {
            // Needs a successful connect first; socket is null before it, after a failed connect
            // and after disconnect.
            return socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException("Error during getting InputStream", 3);
        }
    }

    @Override
    public OutputStream getOutputStream() throws PrinterException {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException("Error during getting OutputStream", 3);
        }
    }
}
