// The test's own web and TLS server: a server on loopback, one connection at a time, plain or TLS
// (with the run's certificates), that answers each connection with the run's handler.
package com.e1c.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The server thread accepts one connection, hands it to the Connection and closes it before
 * accepting the next, so connections are served strictly one after another.
 */
public final class LoopbackServer implements Closeable {

    /**
     * Gets each accepted socket; anything it throws only ends that one connection.
     */
    public interface Connection {
        void serve(Socket socket) throws Exception;
    }

    /** An HTTP request as the server got it; header names in lower case. */
    public static final class Request {
        public String line;
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;
        /**
         * The client's own certificate, the first in its chain. It is set only when the handshake
         * asked for one.
         */
        public Certificate clientCertificate;
    }

    /** Answers a request with "status reason\nHeader: value\n\nbody". */
    public interface Http {
        String answer(Request request) throws Exception;
    }

    /**
     * The server thread writes this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    /** tls null: plain; needClientAuth: the TLS handshake asks for a client certificate. */
    public LoopbackServer(SSLContext tls, boolean needClientAuth, Connection connection) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, which port() reports; 50 is the accept backlog.
        server = tls == null ? new ServerSocket(0, 50, loopback)
                : tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
        // needClientAuth applies to TLS only: with tls null, this cast fails.
        if (needClientAuth)
            ((SSLServerSocket) server).setNeedClientAuth(true);
        Thread thread = new Thread(() -> {
            // After close(), accept throws. The catch ends that pass and the isClosed check then
            // ends the thread.
            while (!server.isClosed())
                try (Socket socket = server.accept()) {
                    connection.serve(socket);
                } catch (Exception e) {
                    // the connection ends; the next one is served
                }
        }, "LoopbackServer");
        // A daemon thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    /** An HTTP server: one request a connection, answered by `http`. */
    public static LoopbackServer http(SSLContext tls, boolean needClientAuth, Http http) throws IOException {
        // The lambda cannot name the server it is being passed to, so it reaches the finished
        // object through this array, filled in once the constructor returns.
        LoopbackServer[] self = new LoopbackServer[1];
        self[0] = new LoopbackServer(tls, needClientAuth, socket -> {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Request request = new Request();
            request.line = readLine(in);
            // Header lines are read until the empty line that ends the head.
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            // The body is exactly Content-Length bytes; without that header it is empty.
            request.body = in.readNBytes(Integer.parseInt(request.headers.getOrDefault("content-length", "0")));
            if (socket instanceof SSLSocket && ((SSLSocket) socket).getNeedClientAuth())
                request.clientCertificate = ((SSLSocket) socket).getSession().getPeerCertificates()[0];
            // The request is recorded before the handler runs, so it is kept even if answering it
            // fails.
            self[0].requests.add(request);
            String answer = http.answer(request);
            // For example, "200 OK\nX: 1\n\nhi" gives the body "hi" (2 bytes) and the head
            // "HTTP/1.1 200 OK\r\nX: 1\r\nContent-Length: 2\r\nConnection: close\r\n\r\n". Only
            // the first blank line splits, so the body may itself hold "\n\n".
            int split = answer.indexOf("\n\n");
            byte[] body = answer.substring(split + 2).getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + answer.substring(0, split).replace("\n", "\r\n")
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().write(body);
            socket.getOutputStream().flush();
        });
        return self[0];
    }

    /**
     * Reads bytes up to '\n', drops '\r' and decodes the rest as UTF-8. A stream that ends before
     * the '\n' throws, which ends the connection.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1)
                throw new IOException("end of stream");
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        // Stops the accept loop; a connection already being served finishes on its own.
        server.close();
    }
}
