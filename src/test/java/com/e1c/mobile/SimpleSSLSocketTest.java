/*
 * Checks SimpleSSLSocket against a loopback TLS echo server. It refuses the connection until the
 * server's CA is imported into the CryptoStore, then sends and reads back data. It also checks
 * that a read or send already waiting on the socket's buffer returns -1 once Disconnect has
 * cleared the streams. Each test gets a fresh activity, server and reset store.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e1c.stubs.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSSLSocketTest {

    private ActivityController<App> app;
    private LoopbackServer server;

    @Before
    public void start() throws Exception {
        app = Robolectric.buildActivity(App.class).setup();
        // The handler echoes each chunk of up to 64 bytes until the client closes.
        server = new LoopbackServer(TestCerts.serverTls(), false, socket -> {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        });
        // Resetting the store means no CA is trusted at the start of a test.
        CryptoStore.reset();
    }

    @After
    public void stop() throws Exception {
        server.close();
        app.destroy();
    }

    @Test
    public void aServerTrustedThroughTheCryptoStoreEchoes() throws Exception {
        SimpleSSLSocket socket = new SimpleSSLSocket();
        // Without the CA the handshake is refused, and reading from the unconnected socket gives
        // -1.
        assertFalse(socket.Connect("127.0.0.1", server.port()));
        assertEquals(-1, socket.ReadBytes(new byte[4], 4));

        // Importing the CA certificate into the "tls" store makes the same server trusted.
        CryptoStore.create("tls", "pw").importCertificate(TestCerts.CA.der());
        assertTrue(socket.Connect("127.0.0.1", server.port()));
        assertTrue(socket.isReadable() && socket.isWritable());
        byte[] hello = "hello".getBytes();
        assertEquals(5, socket.SendBytes(hello, 5));
        byte[] echo = new byte[0];
        byte[] chunk = new byte[5];
        // ReadBytes may return fewer bytes than asked, so chunks are appended until all five
        // echoed bytes are in.
        while (echo.length < 5) {
            int n = socket.ReadBytes(chunk, 5 - echo.length);
            assertTrue(n > 0);
            echo = Arrays.copyOf(echo, echo.length + n);
            System.arraycopy(chunk, 0, echo, echo.length - n, n);
        }
        assertArrayEquals(hello, echo);
        socket.Disconnect();
    }

    @Test
    public void aReadOrSendThatADisconnectOvertakesEndsWithMinusOne() throws Exception {
        CryptoStore.create("tls", "pw").importCertificate(TestCerts.CA.der());
        Field ioBuffer = SimpleSSLSocket.class.getDeclaredField("ioBuffer");
        ioBuffer.setAccessible(true);
        // Runs once with a read and once with a send, each on a fresh connection.
        for (boolean read : new boolean[] { true, false }) {
            SimpleSSLSocket socket = new SimpleSSLSocket();
            assertTrue(socket.Connect("127.0.0.1", server.port()));
            int[] result = { 0 };
            // The one-element array lets the lambda hand its result back to the test thread.
            Thread caller = new Thread(() -> result[0] = read ? socket.ReadBytes(new byte[4], 4) : socket.SendBytes(new byte[4], 4));
            // A daemon thread cannot keep the JVM running if the call never returns.
            caller.setDaemon(true);
            // The call waits for the socket's buffer, held here until the disconnect has cleared the streams.
            synchronized (ioBuffer.get(socket)) {
                caller.start();
                // BLOCKED means the caller is waiting for the monitor held here, so its call has
                // begun but cannot touch the streams.
                while (caller.getState() != Thread.State.BLOCKED)
                    Thread.sleep(10);
                socket.Disconnect();
                // Waits until Disconnect has cleared both directions before releasing the buffer
                // to the caller.
                while (socket.isReadable() || socket.isWritable())
                    Thread.sleep(10);
            }
            caller.join(5000);
            // The overtaken call must see the closed socket and return -1 rather than throw or
            // hang.
            assertEquals(-1, result[0]);
        }
    }
}
