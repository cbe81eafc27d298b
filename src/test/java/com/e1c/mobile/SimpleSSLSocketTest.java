package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e1c.stubs.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSSLSocketTest {

    @Test
    public void aServerTrustedThroughTheCryptoStoreEchoes() throws Exception {
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        LoopbackServer server = new LoopbackServer(TestCerts.serverTls(), false, socket -> {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        });
        CryptoStore.reset();
        SimpleSSLSocket socket = new SimpleSSLSocket();
        assertFalse(socket.Connect("127.0.0.1", server.port()));
        assertEquals(-1, socket.ReadBytes(new byte[4], 4));

        CryptoStore.create("tls", "pw").importCertificate(TestCerts.CA.der());
        assertTrue(socket.Connect("127.0.0.1", server.port()));
        assertTrue(socket.isReadable() && socket.isWritable());
        byte[] hello = "hello".getBytes();
        assertEquals(5, socket.SendBytes(hello, 5));
        byte[] echo = new byte[0];
        byte[] chunk = new byte[5];
        while (echo.length < 5) {
            int n = socket.ReadBytes(chunk, 5 - echo.length);
            assertTrue(n > 0);
            echo = Arrays.copyOf(echo, echo.length + n);
            System.arraycopy(chunk, 0, echo, echo.length - n, n);
        }
        assertArrayEquals(hello, echo);
        socket.Disconnect();
        server.close();
        app.destroy();
    }
}
