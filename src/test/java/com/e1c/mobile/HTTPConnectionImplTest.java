package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.webkit.CookieManager;

import com.e1c.stubs.Engine;
import com.e1c.stubs.LoopbackServer;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectionImplTest {

    /**
     * Set by each test that needs a server and closed after it; the cookie test leaves it null,
     * hence the check.
     */
    private LoopbackServer server;

    @After
    public void stop() throws Exception {
        if (server != null)
            server.close();
    }

    /**
     * Builds a URL on the server's current port, e.g. scheme "http" and path "/a" give the
     * loopback address, that port and /a.
     */
    private String url(String scheme, String path) {
        return scheme + "://127.0.0.1:" + server.port() + path;
    }

    /**
     * Collects argument number arg of every recorded call to the named native method whose first
     * argument is ptr, in call order; for NativeResultStatus, argument 1 is the status code.
     */
    private static List<Object> heard(String name, long ptr, int arg) {
        List<Object> found = new ArrayList<>();
        for (Engine.Call call : Engine.calls("HTTPConnectionImpl." + name))
            if ((long) call.arg(0) == ptr)
                found.add(call.arg(arg));
        return found;
    }

    /**
     * Joins the byte chunks passed to NativeWriteResult for one connection in the order they were
     * written and decodes them as UTF-8, so a response split across several writes still compares
     * as one string.
     */
    private static String body(long ptr) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object chunk : heard("NativeWriteResult", ptr, 1))
            body.writeBytes((byte[]) chunk);
        return body.toString(StandardCharsets.UTF_8);
    }

    /**
     * Sends a bodyless GET with the given auth kind and user, always with password "secret", and
     * with every sendRequest argument null or false.
     */
    private static void get(long ptr, String url, int auth, String user) {
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(ptr, url, "GET");
        connection.setAuth(auth, 0, user, "secret");
        connection.sendRequest(null, null, false, false, null);
    }

    @Test
    public void getAndPostFromAFileReachTheServerAndTheResponseReachesTheEngine() throws Exception {
        // The handler echoes the X-Sent header back as X-Got and answers with the request line
        // plus the body length, so both directions can be checked from the engine side; header
        // names are looked up in lower case.
        server = LoopbackServer.http(null, false, request -> "200 OK\nX-Got: " + request.headers.get("x-sent")
                + "\n\n" + request.line + " " + request.body.length);
        HTTPConnectionImpl get = HTTPConnectionImpl.create(1, url("http", "/a"), "GET");
        get.addRequestHeader("X-Sent", "yes");
        get.setTimeout(5000);
        get.sendRequest(null, null, false, false, null);
        // Connection 1 gets exactly one status, 200, and each response header reaches the engine
        // as one "Name: value" string.
        assertEquals(Arrays.asList(200), heard("NativeResultStatus", 1, 1));
        assertTrue(heard("NativeAddResponseHeader", 1, 1).contains("X-Got: yes"));
        assertEquals("GET /a HTTP/1.1 0", body(1));

        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 'd');
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "body");
        Files.write(file.toPath(), data);
        HTTPConnectionImpl post = HTTPConnectionImpl.create(2, url("http", "/b"), "POST");
        // 3000 bytes are read from a file through NativeFileInputStream, and the server's second
        // recorded request must hold exactly those bytes.
        post.setBodyFromFile(new NativeFileInputStream(file.getPath()), data.length);
        post.sendRequest(null, null, false, false, null);
        assertArrayEquals(data, server.requests.get(1).body);
        assertEquals("POST /b HTTP/1.1 3000", body(2));
        // Neither connection may have reported an error.
        assertTrue(Engine.calls("HTTPConnectionImpl.NativeError").isEmpty());
    }

    @Test
    public void basicAuthIsDetectedAndA401WithoutChallengeReachesTheEngine() throws Exception {
        // The handler answers /bare with a 401 that has no challenge, a correct Basic header with
        // 200 "in", and anything else with a 401 carrying a Basic challenge, so success on / means
        // the client answered with user:secret.
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        server = LoopbackServer.http(null, false, request -> request.line.contains("/bare") ? "401 Unauthorized\n\nbare"
                : expected.equals(request.headers.get("authorization")) ? "200 OK\n\nin"
                : "401 Unauthorized\nWWW-Authenticate: Basic realm=\"t\"\n\n");
        get(1, url("http", "/"), 1, "user");
        // The engine hears that kind 1 was the one used for connection 1.
        assertEquals(Arrays.asList(1), heard("NativeSetEffectiveAuth", 1, 1));
        assertEquals(Arrays.asList(200), heard("NativeResultStatus", 1, 1));
        assertEquals("in", body(1));

        get(2, url("http", "/bare"), 1, "user");
        // Without a challenge, the 401 and its body "bare" reach the engine as an ordinary
        // response, and no error is reported.
        assertEquals(Arrays.asList(401), heard("NativeResultStatus", 2, 1));
        assertEquals("bare", body(2));
        assertTrue(Engine.calls("HTTPConnectionImpl.NativeError").isEmpty());
    }

    @Test
    public void ntlmV2AuthenticatesWithTheEnginesMd4AndTheCurrentTime() throws Exception {
        byte[] serverChallenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
        byte[] domain = "DOM".getBytes(StandardCharsets.UTF_16LE);
        // Builds an NTLM type 2 message. Its 48 header bytes hold the signature, type 2, an empty
        // target name, the flags, the server challenge, a zeroed context, then the target-info
        // length twice and its offset 48. The target info that follows holds one AV pair of id 2
        // with the UTF-16LE domain and a 4-byte terminating pair, so with a 6-byte domain the
        // message is 62 bytes long.
        ByteBuffer challenge = ByteBuffer.allocate(48 + 4 + domain.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        challenge.put("NTLMSSP\0".getBytes()).putInt(2).putLong(0).putInt(0x800000).put(serverChallenge).putLong(0)
                .putShort((short) (domain.length + 8)).putShort((short) (domain.length + 8)).putInt(48)
                .putShort((short) 2).putShort((short) domain.length).put(domain).putInt(0);
        long[] timestamp = new long[1];
        // The handler plays the NTLM server across three requests. A request with no Authorization
        // gets a bare NTLM challenge, a type 1 message (type read at offset 8) gets the type 2
        // message above, and a type 3 message is verified.
        server = LoopbackServer.http(null, false, request -> {
            String auth = request.headers.get("authorization");
            if (auth == null)
                return "401 Unauthorized\nWWW-Authenticate: NTLM\n\n";
            ByteBuffer message = ByteBuffer.wrap(Base64.getDecoder().decode(auth.substring(5))).order(ByteOrder.LITTLE_ENDIAN);
            if (message.getInt(8) == 1)
                return "401 Unauthorized\nWWW-Authenticate: NTLM " + Base64.getEncoder().encodeToString(challenge.array()) + "\n\n";
            // In the type 3 message, the NT response's length and offset sit at bytes 20 and 24
            // and the user name's at 36 and 40. After the 16-byte proof comes the blob, whose
            // bytes 8 to 15 hold the client's timestamp.
            byte[] nt = Arrays.copyOfRange(message.array(), message.getInt(24), message.getInt(24) + message.getShort(20));
            byte[] user = Arrays.copyOfRange(message.array(), message.getInt(40), message.getInt(40) + message.getShort(36));
            byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
            timestamp[0] = ByteBuffer.wrap(blob, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // Recomputes NTLMv2. The NT hash is MD4 of the UTF-16LE password, and the v2 key is
            // HMAC-MD5 over the upper-cased user followed by the domain DOM. The proof is HMAC-MD5
            // of the server challenge plus the blob, and it must equal the response's first 16
            // bytes.
            byte[] ntHash = new byte[16];
            MD4Digest md4 = new MD4Digest();
            byte[] password = "secret".getBytes(StandardCharsets.UTF_16LE);
            md4.update(password, 0, password.length);
            md4.doFinal(ntHash, 0);
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(ntHash, "HmacMD5"));
            hmac.update(new String(user, StandardCharsets.UTF_16LE).toUpperCase().getBytes(StandardCharsets.UTF_16LE));
            hmac.init(new SecretKeySpec(hmac.doFinal(domain), "HmacMD5"));
            hmac.update(serverChallenge);
            boolean valid = Arrays.equals(hmac.doFinal(blob), Arrays.copyOf(nt, 16));
            return valid ? "200 OK\n\nin" : "401 Unauthorized\n\n";
        });
        // The program's clock is Robolectric's: a FILETIME counts 100 ns steps from 1601.
        long now = SystemClock.uptimeMillis() * 10000L + 116444736000000000L;
        get(1, url("http", "/"), 8, "user");
        assertEquals(Arrays.asList(8), heard("NativeSetEffectiveAuth", 1, 1));
        assertEquals(Arrays.asList(200), heard("NativeResultStatus", 1, 1));
        // Three requests: the anonymous one, the negotiate message and the authenticate message.
        assertEquals(3, server.requests.size());
        // The blob's timestamp must equal the Robolectric clock converted as above, e.g. an uptime
        // of 100 ms gives 1000000 plus the 1601 offset.
        assertEquals(now, timestamp[0]);
    }

    @Test
    public void aRedirectIsFollowedOnlyWhenAllowed() throws Exception {
        // /old redirects with an absolute Location to /new, which answers "moved".
        server = LoopbackServer.http(null, false, request -> request.line.startsWith("GET /old")
                ? "302 Found\nLocation: " + url("http", "/new") + "\n\n" : "200 OK\n\nmoved");
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(1, url("http", "/old"), "GET");
        // Allowing three redirects lets the 302 be followed, and the engine sees only the final
        // 200.
        connection.setRedirectsNum(3);
        connection.sendRequest(null, null, false, false, null);
        assertEquals(Arrays.asList(200), heard("NativeResultStatus", 1, 1));
        assertEquals("moved", body(1));

        get(2, url("http", "/old"), 0, null);
        // The get helper sets no redirect count, and here the 302 itself reaches the engine.
        assertEquals(Arrays.asList(302), heard("NativeResultStatus", 2, 1));
    }

    @Test
    public void theLastAllowedRedirectAndARelativeOneKeepTheRequestsSettings() throws Exception {
        // This HTTPS server is not kept in the field, so the test closes it itself. It redirects
        // /mid to the relative /new and echoes the request line and X-Sent.
        LoopbackServer tls = LoopbackServer.http(TestCerts.serverTls(), false, request -> request.line.startsWith("GET /mid")
                ? "302 Found\nLocation: /new\n\n" : "200 OK\n\n" + request.line + " " + request.headers.get("x-sent"));
        // The chain runs from http /old to https /mid to /new. That is two redirects, exactly the
        // allowed count, crossing to TLS where the pinned server certificate is passed in.
        server = LoopbackServer.http(null, false, request -> "302 Found\nLocation: https://127.0.0.1:" + tls.port() + "/mid\n\n");
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(1, url("http", "/old"), "GET");
        connection.addRequestHeader("X-Sent", "yes");
        connection.setRedirectsNum(2);
        connection.sendRequest(null, null, false, true, new byte[][] { TestCerts.SERVER.der() });
        tls.close();
        assertEquals(Arrays.asList(200), heard("NativeResultStatus", 1, 1));
        // The final request still carries X-Sent and resolved the relative Location against the
        // HTTPS server.
        assertEquals("GET /new HTTP/1.1 yes", body(1));
    }

    @Test
    public void aPinnedCertificateIsAcceptedAndAnotherRefused() throws Exception {
        server = LoopbackServer.http(TestCerts.serverTls(), false, request -> "200 OK\n\nsecure");
        HTTPConnectionImpl pinned = HTTPConnectionImpl.create(1, url("https", "/"), "GET");
        // Pinning the server's own certificate lets the request through.
        pinned.sendRequest(null, null, false, true, new byte[][] { TestCerts.SERVER.der() });
        assertEquals(Arrays.asList(200), heard("NativeResultStatus", 1, 1));
        assertEquals("secure", body(1));

        HTTPConnectionImpl other = HTTPConnectionImpl.create(2, url("https", "/"), "GET");
        // With another certificate pinned, no status arrives; instead NativeError carries 90 in
        // its third argument.
        other.sendRequest(null, null, false, true, new byte[][] { TestCerts.OTHER.der() });
        assertTrue(heard("NativeResultStatus", 2, 1).isEmpty());
        assertEquals(Arrays.asList(90), heard("NativeError", 2, 2));
    }

    @Test
    public void aClientCertificateFromPkcs12ReachesTheServer() throws Exception {
        // With the flag set, the server records the client certificate of each request.
        server = LoopbackServer.http(TestCerts.serverTls(), true, request -> "200 OK\n\nknown");
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(1, url("https", "/"), "GET");
        // The PKCS#12 bundle and its password supply the client certificate, and this time the
        // list passed is the CA certificate rather than the server's own.
        connection.sendRequest(TestCerts.CLIENT.pkcs12(), TestCerts.PASSWORD, false, true, new byte[][] { TestCerts.CA.der() });
        assertEquals(Arrays.asList(200), heard("NativeResultStatus", 1, 1));
        // The engine is consulted through NativeChooseClientCertificate and gets an array whose
        // first entry is the client certificate's DER bytes.
        assertArrayEquals(TestCerts.CLIENT.der(), ((byte[][]) heard("NativeChooseClientCertificate", 1, 1).get(0))[0]);
        assertEquals(new X500Principal("CN=client"),
                ((java.security.cert.X509Certificate) server.requests.get(0).clientCertificate).getSubjectX500Principal());
    }

    @Test
    public void clearCookiesEmptiesTheCookieJar() {
        // Setting and reading back a cookie first means the later null shows that clearCookies
        // removed it.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");
        assertEquals("a=b", CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        HTTPConnectionImpl.clearCookies();
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
    }
}
