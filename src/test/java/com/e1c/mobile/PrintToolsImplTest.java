/*
 * Drives PrintToolsImpl against fake printers and compares the exact bytes each one receives. A
 * loopback ZPL printer answers ~HS status requests. A Robolectric Bluetooth socket captures PCL3
 * output through the static active connection. A Bluetooth search is then fed found and finished
 * broadcasts, with checks on what reaches the engine stub. Each print test follows connect,
 * startPrinting, the image calls, then endPrinting or disconnect.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.e1c.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrintToolsImplTest {

    // A ZPL printer on loopback: answers each ~HS with an 80-byte status whose 6th character is the paper-out flag.
    static class ZplPrinter extends Thread {
        /**
         * Bound to an ephemeral loopback port with a backlog of one: only a single client is
         * expected.
         */
        final ServerSocket server;
        /**
         * Collects every byte the client sends, so all() can return the whole session.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final char paperOut;

        ZplPrinter(char paperOut) throws Exception {
            // Port 0 lets the system pick a free port, which the tests read back with
            // getLocalPort.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            this.paperOut = paperOut;
            // The thread starts in the constructor, so accept is already waiting before the test
            // connects.
            start();
        }

        @Override
        public void run() {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                char[] status = new char[80];
                Arrays.fill(status, '0');
                status[5] = paperOut;
                // Reads one byte at a time until the client closes. A status reply goes out each
                // time the text so far ends with ~HS, which covers both the check at the start and
                // the one at the end.
                for (int b; (b = in.read()) != -1; ) {
                    received.write(b);
                    if (received.toString().endsWith("~HS"))
                        s.getOutputStream().write(new String(status).getBytes());
                }
            } catch (Exception e) {
                // Rethrown on the printer thread: the test only sees it as missing or short output
                // from all().
                throw new RuntimeException(e);
            }
        }

        /**
         * Waits up to five seconds for the client to close the connection, then closes the server
         * and returns the bytes as ISO-8859-1 text.
         */
        String all() throws Exception {
            join(5000);
            server.close();
            return received.toString("ISO-8859-1");
        }
    }

    /**
     * Each argument color fills one whole row, so the height equals the number of colors.
     */
    private static Bitmap bitmap(int width, int... rowColors) {
        Bitmap b = Bitmap.createBitmap(width, rowColors.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rowColors.length; y++)
            for (int x = 0; x < width; x++)
                b.setPixel(x, y, rowColors[y]);
        return b;
    }

    @Test
    public void zplOverSocketSendsStatusCheckGrfImageAndLabel() throws Exception {
        ZplPrinter printer = new ZplPrinter('0');
        assertTrue(PrintToolsImpl.connectToPrinter("printer", "127.0.0.1", printer.server.getLocalPort(), 1, 9, 1));
        assertEquals(0, PrintToolsImpl.startPrinting());
        // An 8-pixel-wide image with a black row over a white row packs into one byte per row.
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(bitmap(8, Color.BLACK, Color.WHITE)));
        assertEquals(0, PrintToolsImpl.endPrinting());
        // Trace: the status check comes first, then the graphic is downloaded as 2 bytes, 1 per
        // row, "FF00" (black row FF, white row 00). Next comes a format with label length 2, the
        // image height, then a label recalling the graphic. The graphic is then deleted, and a
        // final status check closes the session.
        assertEquals("~HS~DGRIMAGE1.GRF,2,1,FF00\n"
                + "^XA^MNN^LL2^LH0,0^JUS^XZ^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^XZ^XA^IDR:RIMAGE1.GRF^FS^XZ~HS",
                printer.all());
    }

    @Test
    public void zplOutOfPaperIsCode5() throws Exception {
        ZplPrinter printer = new ZplPrinter('1');
        assertTrue(PrintToolsImpl.connectToPrinter("printer", "127.0.0.1", printer.server.getLocalPort(), 1, 9, 1));
        // A '1' in the paper-out position of the status makes startPrinting return 5 and stop
        // after the status request.
        assertEquals(5, PrintToolsImpl.startPrinting());
        assertEquals(0, PrintToolsImpl.disconnectLastConnection());
        assertEquals("~HS", printer.all());
    }

    @Test
    public void pcl3OverBluetoothSendsStartPlanesAndFormFeed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The device address and name are passed where the ZPL test passes a name and a host.
        assertTrue(PrintToolsImpl.connectToPrinter("00:11:22:33:44:55", "Printer", 0, 0, 1, 0));
        // The connection is reached through the static activeConnection field, so its Robolectric
        // socket's output can be read back.
        Field active = PrinterConnection.class.getDeclaredField("activeConnection");
        active.setAccessible(true);
        PipedInputStream sink = shadowOf(((BluetoothConnection) active.get(null)).socket).getOutputStreamSink();

        assertEquals(0, PrintToolsImpl.startPrinting());
        // red: the red plane full, green and blue empty; each plane a PackBits run of two bytes
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(bitmap(16, Color.RED)));
        assertEquals(0, PrintToolsImpl.newPage());
        assertEquals(0, PrintToolsImpl.endPrinting());

        // Reads everything written so far in one go, since the printing calls have all returned.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        // Trace: job reset and page setup, 300 dpi, three planes, then compression mode 2
        // (PackBits). For 16 red pixels each plane is two bytes. The red plane is FF FF, sent as
        // run header FF (repeat twice) plus FF. Green and blue are 00 00, sent as FF 00, with W on
        // the last plane. A form feed, end of raster and job reset follow.
        assertEquals("\033%-12345X\033E\033&l2A\033&l0E\033&l0L\033*t300R\033*r3U\033*r0F\033*r1A\033*b2M"
                + "\033*b2V\377\377\033*b2V\377\000\033*b2W\377\000\f\033*rC\033%-12345X\033E",
                new String(sent, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void searchReportsPairedAndDiscoveredPrintersThenItsEnd() {
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("Paired");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Found");

        // The 7 is only an id: it comes back in every found and finished callback.
        assertEquals(0, PrintToolsImpl.startSearchingPrinters(7));
        app.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        app.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling the main looper delivers the queued broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Both devices arrive in broadcast order, and the bonded one appears only once.
        assertEquals("[PrinterConnection.NativeOnPrinterFound[7, Paired, 00:11:22:33:44:55], "
                + "PrinterConnection.NativeOnPrinterFound[7, Found, 66:77:88:99:AA:BB]]",
                Engine.calls("PrinterConnection.NativeOnPrinterFound").toString());
        assertEquals(7L, Engine.last("PrinterConnection.NativeOnSearchFinished").arg(0));
        // Destroying the activity ends the search's use of it before the next test.
        app.destroy();
    }
}
