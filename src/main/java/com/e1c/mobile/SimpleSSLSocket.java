/*
 * Gives native code a blocking TLS client socket whose network work runs off the calling thread.
 * Connect runs the handshake and the host name check on an AsyncTask and blocks on its result.
 * ReadBytes and SendBytes each start one worker thread, then wait on the shared ioBuffer monitor
 * until that thread stores a byte count and notifies. Disconnect closes the streams and the socket
 * on its own thread and returns at once, so the stream fields may turn null while I/O is in
 * flight.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class SimpleSSLSocket {
    private String host;
    private int port;
    private SSLSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    // Buffer for IO operations on background threads
    private class IoBuffer {
        /**
         * Array to read into or write from; for writes it is a private copy of the caller's data.
         */
        public byte[] buffer;  // in
        /**
         * In: the requested length. Out: the byte count, or -1.
         */
        public int size;       // in & out
    }

    /**
     * Both the hand-off record and the lock: one caller at a time holds it while its worker thread
     * fills in the result.
     */
    private final IoBuffer ioBuffer = new IoBuffer();

    @Keep
    public SimpleSSLSocket() {
    }

    // Methods for native
    // *******************

    @Keep
    public boolean Connect(final String host, final int port) {
        this.host = host;
        this.port = port;
        boolean result;
        try {
            ConnectTask task = new ConnectTask();
            task.execute();
            // get() blocks until doInBackground finishes. Exceptions are caught inside the task,
            // so success is judged only by whether both streams were set.
            task.get();
            result = (outputStream != null && inputStream != null);
        }
        catch(Exception e) {
            result = false;
        }
        return result;
    }

    @Keep
    public void Disconnect() {
        // Returns before anything is closed, so isReadable and isWritable may stay true until
        // CloseThread runs.
        new CloseThread().start();
    }

    @Keep
    public int ReadBytes(final byte[] buffer, int size) {
        if ( !isReadable() ) {
            return -1;
        }
        synchronized (ioBuffer) {
            ioBuffer.buffer = buffer;
            ioBuffer.size = size;
            new ReadThread().start();
            try {
                // The caller still holds the monitor when it starts ReadThread, so the worker can
                // enter only after wait() releases it, and its notify cannot be missed. An
                // interrupt ends the wait early and returns whatever size then holds.
                ioBuffer.wait();
            } catch (InterruptedException e) {

            }
            // Bytes read, or -1 on end of stream, on an I/O error or when there is no stream.
            return ioBuffer.size;
        }
    }

    @Keep
    public int SendBytes(final byte[] buffer, int size) {
        if ( !isWritable() ) {
            return -1;
        }
        synchronized (ioBuffer) {
            ioBuffer.size = size;
            // clone copies the whole array, so the worker never touches the caller's buffer.
            ioBuffer.buffer = buffer.clone();
            new WriteThread().start();
            try {
                ioBuffer.wait();
            } catch (InterruptedException e) {

            }
            // On success size is left as passed in, so a full write returns the requested count; a
            // failure returns -1.
            return ioBuffer.size;
        }
    }

    @Keep
    public boolean isReadable() {
        return (inputStream != null);
    }

    @Keep
    public boolean isWritable() {
        return (outputStream != null);
    }

    // Private classes
    // *******************

    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<Void, Void, Void > {
        protected Void doInBackground(Void... arg0) {
            try {
                TrustManager[] trustManager = new TrustManager[] { new CertTrustManager(null, true, null) };
                SSLContext context = SSLContext.getInstance("SSL");
                context.init(null, trustManager, null);
                SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                Socket socketIn = new Socket(host, port);
                // Layers TLS over the plain socket that is already connected. With autoClose
                // false, closing the SSL socket does not close socketIn, which is why both are
                // closed on a mismatch.
                socket = (SSLSocket) sslSocketFactory.createSocket(socketIn, host, port, false);
                socket.startHandshake();

                // The handshake alone does not check the host name. The default verifier matches
                // host against the session's peer certificate, and on a mismatch the socket is
                // dropped before any stream is published.
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                if (!hostnameVerifier.verify(host, socket.getSession())) {
                    socket.close();
                    socketIn.close();
                    socket = null;
                    throw new SSLPeerUnverifiedException("Host name does not match certificate: " + host);
                }

                // Streams are set only after both checks pass, and Connect reports success from
                // them.
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class CloseThread extends Thread {
        public void run () {
            super.run();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {

                }
                outputStream = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
                inputStream = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {

                }
                socket = null;
            }
        }
    }

    private class ReadThread extends Thread{
        public void run() {
            super.run();
            synchronized (ioBuffer) {
                int size = ioBuffer.size;
                // Set to -1 first, so a missing stream or an IOException returns -1.
                ioBuffer.size = -1;
                InputStream stream = inputStream; // Disconnect may clear the field at any time
                try {
                    if (stream != null)
                        ioBuffer.size = stream.read(ioBuffer.buffer, 0, size);
                }
                catch (IOException e) {

                }
                ioBuffer.notify();
            }
        }
    }

    private class WriteThread extends Thread{
        public void run() {
            super.run();
            synchronized (ioBuffer) {
                OutputStream stream = outputStream; // Disconnect may clear the field at any time
                try {
                    if (stream == null)
                        ioBuffer.size = -1;
                    else
                        stream.write(ioBuffer.buffer, 0, ioBuffer.size);
                }
                catch (IOException e) {
                    // Send error if size == -1
                    ioBuffer.size = -1;
                }
                ioBuffer.notify();
            }
        }
    }
}
