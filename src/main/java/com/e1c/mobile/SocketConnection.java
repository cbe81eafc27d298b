/*
 * Provides a printer connection over a plain TCP socket to the host and port given at
 * construction, and reports failures as PrinterException with numeric codes.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketConnection implements PrinterConnection.Connection {

    private String host = null;

    private int port = 0;

    private Socket socket = null;

    public SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean connect() {
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        // A new socket is created on each call. The attempt gives up after 10000 ms, and a failure
        // is reported only through the false result.
        socket = new Socket();
        try {
            socket.connect(socketAddress, 10000);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void disconnect() throws PrinterException {
        try {
            if (socket == null)
                return;
            // Both directions are shut down before closing. Any IOException here becomes code 6
            // and leaves the field set.
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException("Closing connection error", 6);
        }
    }

    /**
     * Needs connect to have run first; stream errors become code 3, as they do in getOutputStream.
     */
    @Override
    public InputStream getInputStream() throws PrinterException {
        try {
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
