/*
 * Bridges native code to Android's HttpURLConnection: native code creates an instance through
 * create, sets the auth, timeout, redirect, header and body options, then calls sendRequest once.
 * sendRequest runs nested loops in which the inner loop retries the request for 401 authentication
 * rounds (Basic, or NTLM/Negotiate messages built here) and the outer loop follows 301/302
 * redirects, each retry replacing the connection through reconnect. The final status, headers and
 * body, or an error, are passed back through the Native* callbacks keyed by nativePtr. All
 * instances share one copy buffer guarded by ioLock and a static cache of SSL socket factories
 * keyed by a digest of the certificate settings.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class  HTTPConnectionImpl
{

    @Keep
    public static void clearCookies()
    {
        // API 22 and later use removeAllCookies and flush, looked up by reflection so that any
        // failure in the lookup or the call is swallowed; older releases go through
        // CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            CookieManager manager = null;

            try {
                // getInstance can throw while WebView is initialising; a null manager then ends
                // the method without clearing anything.
                manager = CookieManager.getInstance();
            } catch (Throwable e) {
                // Avoid application crash on initialization WebViews.
            }

            if (manager == null) {
                return;
            }

            try {
                Method removeAllCookies = CookieManager.class.getMethod("removeAllCookies",
                        ValueCallback.class);
                // The empty callback discards the boolean result of the asynchronous removal.
                ValueCallback callback = new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                    }
                };
                removeAllCookies.invoke(manager, callback);

                Method flush = CookieManager.class.getMethod("flush");
                flush.invoke(manager);
            } catch (Exception e) {
            }
            
        } else {
            
            // On the legacy path the sync manager is started before the removals and then stopped
            // and synced so that the cleared state is persisted.
            CookieSyncManager syncManager = CookieSyncManager.createInstance(App.sActivity);
            syncManager.startSync();
            CookieManager manager = null;
            try {
                manager = CookieManager.getInstance();
            } catch (Throwable e) {
                // Avoid application crash on initialization WebViews.
                return;
            }
            manager.removeAllCookie();
            manager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
            
        }
        
    }

    /**
     * Every read or write through the shared buffer must hold this lock, because a single static
     * buffer serves all connections; concurrent requests therefore serialize on their copy loops.
     */
    private static final Object ioLock = new Object();
    /**
     * Copy loops move at most 10000 bytes per read.
     */
    private static byte[] buffer = new byte[10000];

    /**
     * Accepts every host name; createSslEntry installs it only when host verification is off and
     * no server certificate is given.
     */
    private static HostnameVerifier allowAllVerifier = new HostnameVerifier()
    {
        @Override
        @SuppressLint("BadHostnameVerifier")
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    };

    /**
     * Opaque native handle passed back on every Native* callback for this request.
     */
    private long nativePtr;
    private String method;
    /**
     * Flat list of alternating header names and values, replayed onto each new connection by
     * configureConnection.
     */
    private List<String> requestHeaders = new ArrayList<String>(10);

    /**
     * Milliseconds for both connect and read timeouts; zero or negative selects the 300000 ms
     * default.
     */
    private int timeout;
    private HttpURLConnection connection;

    /**
     * authFlags is the bit set of schemes the caller allows; authScheme is the scheme in use,
     * where 0 means detect it from the server's 401 response.
     */
    private int authFlags;
    private int authScheme;
    private String username;
    private String password;

    /**
     * Zero disables redirect following; a positive value is decremented per redirect; a negative
     * value is never decremented, so redirects are followed without a count limit.
     */
    private int redirectsLeft;

    /**
     * Kept so reconnect can rewind and resend it on every retry; it must support reset.
     */
    private InputStream requestBody;

    /**
     * Static and shared across instances; getSslEntry evicts entries idle for more than 30
     * minutes.
     */
    private static Map<String, SslEntry> sslCache = new HashMap<String, SslEntry>();

    static class SslEntry
    {
        SSLSocketFactory socketFactory;
        HostnameVerifier hostnameVerifier;
        long lastUsed;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234; a premature end of stream throws
     * IOException.
     */
    static int readUInt16(InputStream input) throws IOException
    {
        int b0 = input.read();
        int b1 = input.read();

        if (b0 == -1 || b1 == -1)
            throw new IOException();

        // Result stays in 0..65535 because read returns each byte as 0..255.
        return b1 << 8 | b0;
    }

    static void writeUInt16(OutputStream output, int value) throws IOException
    {
        output.write(value & 0xff);
        output.write((value >> 8) & 0xff);
    }

    /**
     * The upper half shifted by 16 can set the sign bit, so the result is a signed int holding the
     * 32 raw bits.
     */
    static int readUInt32(InputStream input) throws IOException
    {
        int lower = readUInt16(input);
        int upper = readUInt16(input);

        return (upper << 16) | lower;
    }

    static void writeUInt32(OutputStream output, int value) throws IOException
    {
        // The short cast may sign-extend, but writeUInt16 masks each byte, so the four bytes
        // written are the low-order ones of value.
        writeUInt16(output, (short) (value & 0xffff));
        writeUInt16(output, (short) ((value >> 16) & 0xffff));
    }

    static long readUInt64(InputStream input) throws IOException
    {
        // Each half is masked to unsigned before combining, so a negative int from readUInt32 does
        // not smear sign bits into the upper half.
        long lower = readUInt32(input) & 0xffffffffL;
        long upper = readUInt32(input) & 0xffffffffL;

        return (upper << 32) | lower;
    }

    static void writeUInt64(OutputStream output, long value) throws IOException
    {
        writeUInt32(output, (int) (value & 0xffffffffL));
        writeUInt32(output, (int) ((value >> 32) & 0xffffffffL));
    }

    private static void writeUtf16String(OutputStream output, String value) throws IOException
    {
        // Writes raw UTF-16LE code units with no length prefix or terminator.
        output.write(value.getBytes("UTF-16LE"));
    }

    static native void NativeAddResponseHeader(long nativePtr, String header);
    static native int NativeChooseClientCertificate(long nativePtr, byte[][] certificates);
    static native void NativeCalcMD4(byte[] input, byte[] output);
    static native void NativeError(long nativePtr, String message, int code);
    static native boolean NativeWriteResult(long nativePtr, byte[] bytes, int length);
    static native void NativeResultStatus(long nativePtr, int status);
    static native void NativeSetEffectiveAuth(long nativePtr, int flags);

    /**
     * Picks the localized message, then the plain message, then toString, so native code always
     * receives a non-null text.
     */
    private void onError(Exception ex)
    {
        Utils.logInfo(this + ".onError( " + ex + " )");

        String message = ex.getLocalizedMessage();

        if (message == null)
            message = ex.getMessage();

        if (message == null)
            message = ex.toString();

        int code = 90; /* COMMUNICATION ERROR */

        // Checked in this order; any other exception keeps the generic code.
        if (ex instanceof InterruptedIOException)
            code = 28; /* TIMEOUT */
        else if (ex instanceof ConnectException)
            code = 7; /* SOCKET ERROR */

        NativeError(nativePtr, message, code);
    }

    @Keep
    public static HTTPConnectionImpl create(long nativePtr, String url, String method)
    {
        // Any failure to open the URL is reported through NativeError inside the constructor,
        // leaving connection null.
        return new HTTPConnectionImpl(nativePtr, url, method);
    }

    @Keep
    public void setAuth(int flags, int scheme, String username, String password)
    {
        // Only stored here; addAuthorizationHeader and handleUnauthorized read these on every
        // attempt, and handleUnauthorized may overwrite authScheme once a scheme is detected.
        authFlags = flags;
        authScheme = scheme;
        this.username = username;
        this.password = password;
    }

    @Keep
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    @Keep
    public void setRedirectsNum(int num)
    {
        // Applied only when the constructor opened a connection; connections opened later by
        // reconnect have automatic following switched off again, so further hops go through
        // followRedirect.
        if (this.connection != null)
        {
            this.connection.setInstanceFollowRedirects(num != 0);
            this.redirectsLeft = num;
        }
    }

    @Keep
    public void addRequestHeader(String name, String value)
    {
        // Duplicates are kept; each pair becomes a separate addRequestProperty call.
        requestHeaders.add(name);
        requestHeaders.add(value);
    }

    @Keep
    public void setBody(byte[] body)
    {
        // Does nothing for a null body or when the connection failed to open.
        if (this.connection == null || body == null)
            return;

        requestBody = new ByteArrayInputStream(body);
        connection.setDoOutput(true);

        // A body under 1024 bytes gets no fixed-length mode; see setContentLength.
        setContentLength(body.length);
    }

    @Keep
    public void setBodyFromFile(NativeFileInputStream input, long length)
    {
        if (this.connection == null)
            return;

        // The stream is read by writeRequestBody and rewound by reconnect on each retry, so it
        // must support reset.
        this.requestBody = input;
        connection.setDoOutput(true);

        setContentLength(length);
    }

    @Keep
    public void sendRequest(byte[] cltCertBytes, String cltCertPass, boolean verifyServer, boolean verifyHost, byte[][] serverCert)
    {
        // A connection that failed to open was already reported by the constructor.
        if (this.connection == null)
            return;

        try
        {
            while (true)
            {
                // A fresh holder per redirect hop, so authentication state from a previous URL is
                // not reused; slot 0 holds the NTLM challenge or a marker for a Basic attempt.
                Object[] contextParam = new Object[1];

                while (true)
                {
                    // Every pass reconfigures because reconnect hands in a brand new
                    // HttpURLConnection with none of the earlier settings.
                    configureConnection();
                    addAuthorizationHeader(contextParam);
                    applySslSettings(cltCertBytes, cltCertPass, verifyServer, verifyHost, serverCert);
                    writeRequestBody();

                    // handleUnauthorized triggers the actual exchange by reading the response
                    // code; true means it has already reconnected and the request must be rebuilt.
                    if (!handleUnauthorized(contextParam))
                        break;
                }

                if (!followRedirect())
                    break;
            }

            // Already cached by the connection from the exchange made in the loops.
            int responseCode = connection.getResponseCode();

            reportResultStatus(responseCode);
            readResponseHeaders();
            readResponseBody(responseCode);
        }
        catch (Exception ex)
        {
            onError(ex);
        }
        finally
        {
            // Runs on success and failure, so the connection is always released and this instance
            // cannot send again.
            disconnect();
        }
    }

    static void clearSslCache()
    {
        sslCache.clear();
    }

    public void openConnection(String urlString) throws IOException
    {
        URL url = new URL(urlString);

        this.connection = (HttpURLConnection)url.openConnection();

        this.connection.setDefaultUseCaches(false);
        this.connection.setUseCaches(false);
        // Redirects are followed manually by followRedirect unless setRedirectsNum re-enables them
        // on this first connection.
        this.connection.setInstanceFollowRedirects(false);
        this.connection.setDoInput(true);
    }

    private void configureConnection() throws ProtocolException
    {
        this.connection.setRequestMethod(method);
        // With timeout 0, both limits become 300000 ms.
        this.connection.setConnectTimeout(timeout > 0 ? timeout : 300000);
        this.connection.setReadTimeout(timeout > 0 ? timeout : 300000);

        // API 14 to 18 inclusive ask the server to close the connection after the response.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            this.connection.setRequestProperty("Connection", "Close");

        if (requestHeaders.size() > 0)
            for (int i = 0; i < requestHeaders.size(); i += 2)
                this.connection.addRequestProperty(requestHeaders.get(i), requestHeaders.get(i + 1));
    }

    private void addAuthorizationHeader(Object[] contextParam)
    {
        // No header is sent without a user name or while the scheme is still 0, so the first
        // request of a detection round goes out unauthenticated.
        if (username == null || username.isEmpty())
            return;

        if (authScheme == 0)
            return;
        
        String pass = this.password == null ? "" : this.password;

        if (authScheme == 1)
        {
            String credentials = this.username + ":" + pass;
            // Credentials are encoded with the platform default charset before Base64.
            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            this.connection.addRequestProperty("Authorization", auth);
        }
        else if ((authScheme & 0xcc) != 0) // NTLM or Negotiate
        {
            // 0x84 bits select the Negotiate label, other bits within 0xcc the NTLM label; both
            // send the same NTLM token format.
            String authMethod = (authScheme & 0x84) != 0 ? "Negotiate" :  "NTLM";

            try {
                // With no stored challenge the first leg sends the negotiate message; once
                // handleUnauthorized has stored a challenge the authenticate message follows.
                byte[] bytes = contextParam[0] == null ? buildNtlmNegotiate() : buildNtlmAuthenticate((NtlmChallenge) contextParam[0]);
                String authorization = authMethod + " " + Base64.encodeToString(bytes, Base64.NO_WRAP);

                this.connection.addRequestProperty("Authorization", authorization);
            } catch (Exception ex) {
                // A failure to build the token leaves the request without an Authorization header
                // rather than aborting it.
                ex.printStackTrace();
            }
        }
    }

    private boolean handleUnauthorized(Object[] contextParam) throws IOException
    {
        // Reading the response code sends the request if it has not been sent yet.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
            return false;

        if (authFlags == 0)
            return false;

        boolean detectScheme = false;

        if (authScheme == 0)
        {
            detectScheme = true;
            List<String> authMethods = connection.getHeaderFields().get("WWW-Authenticate");
            boolean found = false;

            if (authMethods == null)
                return false;

            // Server offers are scanned in header order and the first one that the allowed flags
            // cover wins; only the token before the first space is compared.
            for (String method : authMethods)
            {
                int pos = method.indexOf(' ');

                if (pos >= 0)
                    method = method.substring(0, pos);

                if (method.equals("Negotiate") && (authFlags & 132) != 0)
                {
                    found = true;
                    // 132 equals 0x84 and 72 equals 0x48, so the stored scheme keeps only the
                    // allowed bits of that family, for example authFlags 0xff with an NTLM offer
                    // gives authScheme 0x48.
                    authScheme = authFlags & 132;
                    break;
                }
                else if (method.equals("NTLM") && (authFlags & 72) != 0)
                {
                    found = true;
                    authScheme = authFlags & 72;
                    break;
                }
                else if (method.equals("Basic") && (authFlags & 1) != 0)
                {
                    found = true;
                    authScheme = 1;
                    break;
                }
            }

            if (!found)
                return false;

            // Tells native code which scheme was chosen, once per detection.
            NativeSetEffectiveAuth(nativePtr, authScheme);
        }

        if (authScheme == 0 || username == null || username.isEmpty())
            return false;


        if (authScheme != 1) // NTLM or Negotiate
        {
            if (detectScheme)
            {
                // The scheme was only just learned, so the next attempt starts with the negotiate
                // message.
                reconnect(connection.getURL().toString());
                return true;
            }
            else
            {
                // The challenge is the Base64 token after the scheme name; a header without a
                // space ends the retries.
                String header = connection.getHeaderField("WWW-Authenticate");
                int pos = header.indexOf(' ');

                if (pos == -1)
                    return false;

                byte[] data = Base64.decode(header.substring(pos + 1), Base64.DEFAULT);

                // NtlmChallenge throws IOException on a bad signature or message type, which
                // aborts sendRequest through onError.
                contextParam[0] = new NtlmChallenge(data);

                reconnect(connection.getURL().toString());
                return true;
            }
        }
        else
        {
            if (detectScheme && contextParam[0] == null)
            {
                reconnect(connection.getURL().toString());
                // Marks that Basic credentials have been sent once, so a second 401 is returned to
                // the caller instead of looping.
                contextParam[0] = this;
                return true;
            }
            else
            {
                // With a preset Basic scheme the credentials were already sent, so a 401 here is
                // final.
                contextParam[0] = this;
                return false;
            }
        }
    }

    private void disconnect()
    {
        if (this.connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }

    private void reconnect(String urlString) throws IOException
    {
        // The pending response body is read to the end and discarded before the old connection is
        // dropped.
        InputStream errorStream = null;
        int responseCode = connection.getResponseCode();

        try {
            try {
                errorStream = connection.getInputStream();
            } catch (IOException ex) {
                // A failing input stream on a 2xx status leaves nothing to drain; other statuses
                // fall back to the error stream.
                if (responseCode < 200 || responseCode >= 300)
                    errorStream = connection.getErrorStream();
            }

            if (errorStream != null)
                synchronized (ioLock) {
                    while (true) {
                        int bytesRead = errorStream.read(buffer);

                        if (bytesRead == -1)
                            break;
                    }
                }
        } finally {
            if (errorStream != null)
                try {
                    errorStream.close();
                } catch (IOException ex) {
                    // ignore
                }
        }

        disconnect();
        openConnection(urlString);

        if (requestBody != null)
        {
            connection.setDoOutput(true);

            // Rewinds the body to its start for resending; a ByteArrayInputStream resets to the
            // beginning since no mark is set.
            requestBody.reset();
            // available after reset gives the full remaining length, for example 2048 for a
            // 2048-byte array body.
            setContentLength(requestBody.available());
        }
    }

    private void writeRequestBody() throws IOException
    {
        // Skipped when doOutput was never set, which happens when no body was given.
        if (requestBody != null && connection.getDoOutput())
        {
            OutputStream outputStream = null;

            try {
                outputStream = connection.getOutputStream();

                synchronized (ioLock) {
                    while (true) {
                        int bytesRead = requestBody.read(buffer);

                        if (bytesRead == -1)
                            break;

                        outputStream.write(buffer, 0, bytesRead);
                    }

                    // Flushed while still holding the lock, before the finally block closes the
                    // stream.
                    outputStream.flush();
                }
            } finally {
                if (outputStream != null)
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                    }
            }
        }
    }

    private boolean followRedirect() throws IOException
    {
        if (redirectsLeft == 0)
            return false;

        int responseCode = connection.getResponseCode();

        // Only 301 and 302 are followed; other 3xx codes are returned as the final response.
        if (responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP)
            return false;

            String location = connection.getHeaderField("Location");

            if (location != null && location.length() > 0)
            {
                // The Location is resolved against the current URL, so a relative "c" from path
                // "/a/b" becomes "/a/c".
                reconnect(new URL(connection.getURL(), location).toString());

                if (redirectsLeft > 0)
                    redirectsLeft--;

                return true;
            }

        return false;
    }

    private void reportResultStatus(int status)
    {
        NativeResultStatus(nativePtr, status);
    }

    private void readResponseHeaders()
    {
        // Each value of a multi-valued header is sent as its own "Name: value" line.
        Map<String, List<String>> headers = connection.getHeaderFields();

        if (headers.size() > 0)
            for (String header : headers.keySet())
            {
                List<String> values = headers.get(header);

                for (String value : values)
                    addResponseHeader(header + ": " + value);
            }
    }

    private void addResponseHeader(String header)
    {
        NativeAddResponseHeader(nativePtr, header);
    }

    private void readResponseBody(int responseCode) throws IOException
    {
        InputStream inputStream = null;

        try
        {
            try {
                inputStream = connection.getInputStream();
            } catch (IOException ex) {
                // A stream failure on a 2xx status is a real error and propagates to onError; for
                // other statuses the error stream supplies the body.
                if (responseCode >= 200 && responseCode < 300)
                    throw ex;
                else 
                    inputStream = connection.getErrorStream();
            }

            // An error response may come without a body
            if (inputStream != null)
                synchronized (ioLock) {
                    while (true)
                    {
                        int bytesRead = inputStream.read(buffer);

                        if (bytesRead == -1)
                            break;

                        // A false return from native code stops reading early, leaving the rest of
                        // the body unread.
                        if (!NativeWriteResult(nativePtr, buffer, bytesRead))
                            break;
                    }
                }
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignore
                }
        }
    }

    private void setContentLength(long length)
    {
        // Bodies under 1024 bytes use the connection's default handling; larger ones stream with a
        // fixed Content-Length.
        if (length < 1024)
            return;

        // API 19 and later use the long overload via reflection, swallowing any failure; earlier
        // releases truncate the length to int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            try {
                Method setFixedLengthStreamingMode = HttpURLConnection.class.getMethod("setFixedLengthStreamingMode",
                        Long.TYPE);
                setFixedLengthStreamingMode.invoke(this.connection, length);
            } catch (Throwable e) {
            }
        else
            this.connection.setFixedLengthStreamingMode((int)length);
    }

    /**
     * Encodes each argument by its runtime type: byte[] raw, Short 2 bytes, Integer 4 bytes, Long
     * 8 bytes, all little-endian, String as UTF-16LE; for example pack((short)5, 1) yields 05 00
     * 01 00 00 00, and any other type throws RuntimeException.
     */
    private static byte[] pack(Object ... objects)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try  {
            for (Object obj : objects) {
                if (obj instanceof byte[])
                    output.write((byte[])obj);
                else if (obj instanceof Short)
                    writeUInt16(output, (Short)obj);
                else if (obj instanceof Integer)
                    writeUInt32(output, (Integer)obj);
                else if (obj instanceof Long)
                    writeUInt64(output, (Long)obj);
                else if (obj instanceof String)
                    writeUtf16String(output, (String)obj);
                else
                    throw new RuntimeException();
            }

            output.close();
        } catch (IOException ex) {
        }

        // The IOException branch cannot lose data for an in-memory stream; whatever was written is
        // returned.
        return output.toByteArray();
    }

    /**
     * Holds the target-info attribute list of an NTLM message, indexed by attribute id 1 to 10;
     * slot 0 is unused because id 0 ends the list.
     */
    static class NtlmFields
    {
        private Object[] values = new Object[11];

        long getLong(int index) {
            // A missing id reads as 0.
            return values[index] == null ? 0 : ((Long)values[index]).longValue();
        }

        String getString(int index) {
             return (String) values[index];
        }

        void setString(int index, String value) {
            values[index] = value;
        }

        void setLong(int index, long value) {
            values[index] = value;
        }

        /**
         * Reads id/length/value records until id 0; ids outside the switch are read and discarded.
         */
        void read(InputStream data) throws IOException
        {
            while (true) {
                int id = readUInt16(data);

                if (id == 0)
                    break;

                int length = readUInt16(data);
                byte[] bytes = new byte[length];

                data.read(bytes);

                switch (id)
                {
                case 2:
                case 4:
                case 9:
                case 5:
                case 3:
                case 1:
                    // Ids 1 to 5 and 9 are UTF-16LE text, 8 and 10 raw bytes, 6 a 4-byte and 7 an
                    // 8-byte little-endian number.
                    values[id] = new String(bytes, "UTF-16LE"); break;
                case 8:
                case 10:
                    values[id] = bytes; break;
                case 6:
                    ByteBuffer intBuf = ByteBuffer.wrap(bytes);
                    intBuf.order(ByteOrder.LITTLE_ENDIAN);
                    values[id] = intBuf.getInt();
                    break;
                case 7:
                    ByteBuffer longBuf = ByteBuffer.wrap(bytes);
                    longBuf.order(ByteOrder.LITTLE_ENDIAN);
                    values[id] = longBuf.getLong();
                    break;
                }
            }
        }

        void write(OutputStream data) throws IOException
        {
            // Records are emitted in ascending id order, whatever order the setters were called
            // in.
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] == null)
                    continue;

                writeUInt16(data, i);

                byte[] bytes;

                switch (i) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                    bytes = ((String) values[i]).getBytes("UTF-16LE");
                    writeUInt16(data, bytes.length);
                    data.write(bytes);
                    break;
                case 6:
                    writeUInt16(data, 4);
                    writeUInt32(data, (Integer) values[i]);
                    break;
                case 7:
                    writeUInt16(data, 8);
                    writeUInt64(data, (Long) values[i]);
                    break;
                case 8:
                case 10:
                    writeUInt16(data, ((byte[]) values[i]).length);
                    data.write((byte[]) values[i]);
                    break;
                }
            }

            // Four zero bytes form an id of 0 and a length of 0, the record that read treats as
            // the end of the list.
            writeUInt32(data, 0);
        }

        byte[] toBytes() throws IOException
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            write(output);

            return output.toByteArray();
        }
    }

    /**
     * Parses a type-2 NTLM message: the 8-byte server challenge, the optional target name and,
     * when flagged, the target-info list.
     */
    static class NtlmChallenge
    {
        long serverChallenge;
        String targetName;
        NtlmFields fields = new NtlmFields();

        NtlmChallenge(byte[] data) throws IOException
        {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            long signature = readUInt64(input);
            int messageType = readUInt32(input);

            // Anything other than the expected signature and message type 2 is rejected with
            // IOException.
            if (signature != 0x005053534D4C544EL || messageType != 2)
                throw new IOException();

            int targetNameLength = readUInt16(input);
            int targetNameMaxLength = readUInt16(input);
            int targetNameOffset = readUInt32(input);

            if (targetNameLength > 0)
                this.targetName = new String(data, targetNameOffset, targetNameLength, "UTF-16LE");

            int flags = readUInt32(input);
            serverChallenge = readUInt64(input);
            long reserved = readUInt64(input);
            int targetInfoLength = 0;
            int targetInfoMaxLength = 0;
            int targetInfoOffset = 0;

            // With flag 0x800000 the target-info descriptor follows the 8 reserved bytes at byte
            // 40; flag 0x2000000 adds an 8-byte version block, which is skipped.
            if ((flags & 0x800000) != 0)
            {
                targetInfoLength = readUInt16(input);
                targetInfoMaxLength = readUInt16(input);
                targetInfoOffset = readUInt32(input);
            }

            if ((flags & 0x2000000) != 0)
            {
                long version = readUInt64(input);
            }

            if ((flags & 0x800000) != 0)
            {
                // Target info is read from its absolute offset to the end of the message.
                input = new ByteArrayInputStream(data, targetInfoOffset, data.length - targetInfoOffset);
                fields.read(input);
            }
        }
    }

    /**
     * Builds the type-3 NTLM message: the NT hash keys HMAC-MD5 over the upper-cased user plus
     * domain, and that result keys the challenge responses.
     */
    private byte[] buildNtlmAuthenticate(NtlmChallenge challenge) throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] clientChallenge = new byte[8];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(clientChallenge);

        String workstationName = "WORKSTATION";
        String domainName = challenge.fields.getString(2);
        String userName = this.username;
        int pos = userName.indexOf('\\');

        if (pos != -1)
        {
            domainName = userName.substring(0, pos).toUpperCase();
            userName = userName.substring(pos + 1);
        }
        else if ((pos = userName.lastIndexOf('@')) != -1)
        {
            domainName = userName.substring(pos + 1).toUpperCase();
            userName = userName.substring(0, pos);
        }

        byte[] nt_hash = new byte[16];
        // The native call fills the 16-byte key from the UTF-16LE password.
        NativeCalcMD4(password.getBytes("UTF-16LE"), nt_hash);

        Mac hmacMd5 = Mac.getInstance("HmacMD5");
        hmacMd5.init(new SecretKeySpec(nt_hash, hmacMd5.getAlgorithm()));

        byte[] ntlm2_hash = 
            hmacMd5.doFinal((userName.toUpperCase() + domainName).getBytes("UTF-16LE"));

        // From here the MAC is keyed with the derived hash for both responses.
        hmacMd5.init(new SecretKeySpec(ntlm2_hash, hmacMd5.getAlgorithm()));

        long offset = 116444736000000000L;
        // Converts current milliseconds to 100-nanosecond ticks, with the offset added in
        // millisecond units before multiplying by 10000.
        long time = (System.currentTimeMillis() + offset / 10000L) * 10000L;

        NtlmFields targetInfo = new NtlmFields();
        targetInfo.setString(3, challenge.fields.getString(3));
        targetInfo.setString(4, challenge.fields.getString(4));
        targetInfo.setString(1, challenge.fields.getString(1));
        targetInfo.setString(2, challenge.fields.getString(2));
        targetInfo.setString(5, challenge.fields.getString(5));
        // setLong stores 0 when the challenge has no id 7, so that record is always written with 8
        // bytes.
        targetInfo.setLong(7, challenge.fields.getLong(7));

        byte[] info = targetInfo.toBytes();

        // Plain int literals pack as 4 bytes each: 0x0101, four zero bytes, 8-byte time, 8-byte
        // client challenge, four zero bytes, the target info and four trailing zero bytes.
        byte[] temp = 
            pack(0x0101, 0, time, clientChallenge, 0, info, 0);

        // The response is the 16-byte MAC over server challenge plus blob, followed by the blob
        // itself.
        byte[] response = 
            pack(hmacMd5.doFinal(
                pack(challenge.serverChallenge, temp)), temp);

        hmacMd5.reset();

        // The LM response is a 16-byte MAC followed by the 8-byte client challenge, 24 bytes in
        // all.
        byte[] lmResponse = pack(
            hmacMd5.doFinal(
                pack(challenge.serverChallenge, clientChallenge)),
                clientChallenge);

        byte[] domainBytes = domainName.getBytes("UTF-16LE");
        byte[] userNameBytes = userName.getBytes("UTF-16LE");
        byte[] hostName = workstationName.getBytes("UTF-16LE");
        int flags = 0x00088205;

        // Header size is signature 8 + type 4 + five 8-byte length/length/offset descriptors 40 +
        // an 8-byte zero + flags 4 = 64, which is why the payload offsets start at 64 and are laid
        // out in the same order as the payload.
        byte[] message = pack(
            0x005053534D4C544EL, /* Signature */
            3,    /* Message Type */
            (short)lmResponse.length,
            (short)lmResponse.length,
            64 /* offset of lmResponse */,
            (short)response.length,
            (short)response.length,
            64 + lmResponse.length /* offset of ntResponse */,
            (short)domainBytes.length,
            (short)domainBytes.length,
            64 + lmResponse.length + response.length /* offset of domain */,
            (short)userNameBytes.length,
            (short)userNameBytes.length,
            64 + lmResponse.length + response.length + domainBytes.length, /* offset of user */
            (short)(hostName.length),
            (short)(hostName.length),
            64 + lmResponse.length + response.length + domainBytes.length + userNameBytes.length,
            (long)0,
            flags,
            lmResponse,
            response,
            domainBytes,
            userNameBytes,
            hostName);

        return message;
    }

    private static byte[] buildNtlmNegotiate()
    {
        // Packs to 32 bytes: signature 8, type 4, flags 4, and two empty 8-byte field descriptors.
        byte[] message = pack(
                0x005053534D4C544EL, /* Signature */
                1, /* Message Type */
                0x00088207,
                (long)0, /* DomainNameFields */
                (long)0  /* WorkstationFields */
                );

        return message;
    }

    private SslEntry getSslEntry(byte[] cltCertBytes, String cltCertPass, boolean verifyServer, boolean verifyHost, byte[][] serverCert)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        // Requests with identical certificate and verification settings share one SSL entry.
        String key = computeCacheKey(cltCertBytes, cltCertPass, verifyServer, verifyHost, serverCert);
        SslEntry entry = sslCache.get(key);

        if (entry == null)
            sslCache.put(key, entry = createSslEntry(cltCertBytes, cltCertPass, verifyServer, verifyHost, serverCert));

        long current = System.currentTimeMillis();
        entry.lastUsed = current;

        Iterator<Map.Entry<String, SslEntry>> iterator = sslCache.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry<String, SslEntry> current_entry = iterator.next();
            // Eviction runs on every lookup and drops entries idle for more than 1800000 ms; the
            // entry just touched is never among them.
            if (current - current_entry.getValue().lastUsed > 30 * 60000)
                iterator.remove();
        }

        return entry;
    }

    private SslEntry createSslEntry(byte[] cltCertBytes, String cltCertPass, boolean verifyServer, boolean verifyHost, byte[][] serverCert)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        SslEntry result = new SslEntry();

        // Supplying a server certificate forces host checking on.
        if (serverCert != null)
            verifyHost = true;

        // With host verification on, hostnameVerifier stays null and applySslSettings keeps the
        // connection's default verifier.
        if (!verifyHost)
            result.hostnameVerifier = allowAllVerifier;

        SSLContext context = SSLContext.getInstance("TLS");

        ClientKeyManager cltMgr = new ClientKeyManager(cltCertBytes, cltCertPass, verifyServer, nativePtr);
        
        context.init(new KeyManager[] {
            cltMgr
        }, new TrustManager[] {
            new CertTrustManager(serverCert, verifyHost, cltMgr.getKeyStore())
        }, null);

        result.socketFactory = context.getSocketFactory();

        return result;
    }

    private static String computeCacheKey(byte[] cltCertBytes, String cltCertPass, boolean verifyServer,
            boolean verifyHost, byte[][] serverCert) throws NoSuchAlgorithmException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            if (cltCertBytes != null)
                digest.update(cltCertBytes);

            if (cltCertPass != null)
                digest.update(cltCertPass.getBytes("UTF-8"));

            // The booleans are hashed as single bytes, so they change the key even when no
            // certificates are given.
            digest.update((byte) (verifyServer ? 1 : 0));
            digest.update((byte) (verifyHost ? 1 : 0));

            // Null entries in the server certificate array are skipped.
            if (serverCert != null)
                for (byte[] cert : serverCert)
                    if (cert != null)
                        digest.update(cert);

            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // Ignore
        }

        return null;
    }

    private void applySslSettings(byte[] cltCertBytes, String cltCertPass, boolean verifyServer, boolean verifyHost, byte[][] serverCert)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        // Plain HTTP connections are left untouched.
        if (this.connection instanceof HttpsURLConnection)
        {
            SslEntry entry = getSslEntry(cltCertBytes, cltCertPass, verifyServer, verifyHost, serverCert);
            HttpsURLConnection connection = (HttpsURLConnection)this.connection;
            if (entry.hostnameVerifier != null)
                connection.setHostnameVerifier(entry.hostnameVerifier);

            connection.setSSLSocketFactory(entry.socketFactory);
        }
    }

    private HTTPConnectionImpl(long nativePtr, String url, String method)
    {
        Utils.logDebug("HTTPConnectionImpl( " + url + ", " + method + " )");

        this.nativePtr = nativePtr;

        // A failure here is reported to native code and leaves connection null, which makes later
        // setters and sendRequest no-ops.
        try
        {
            this.method = method;
            openConnection(url);
        }
        catch (Exception ex)
        {
            onError(ex);
        }
    }
}
