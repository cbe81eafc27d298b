// Stand-in for the native engine: HTTPConnectionImpl's natives (see Engine); MD4 is computed by Bouncy Castle.
package com.e1c.stubs;

import com.e1c.mobile.HTTPConnectionImpl;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(HTTPConnectionImpl.class)
public class ShadowHTTPConnectionImpl {

    @Implementation
    protected static void NativeAddResponseHeader(long nativePtr, String header) {
        Engine.record("HTTPConnectionImpl.NativeAddResponseHeader", nativePtr, header);
    }

    @Implementation
    protected static int NativeChooseClientCertificate(long nativePtr, byte[][] certificates) {
        Engine.record("HTTPConnectionImpl.NativeChooseClientCertificate", nativePtr, certificates);
        return Engine.answerOf("HTTPConnectionImpl.NativeChooseClientCertificate", 0);
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] input, byte[] output) {
        Engine.record("HTTPConnectionImpl.NativeCalcMD4", input);
        MD4Digest md4 = new MD4Digest();
        md4.update(input, 0, input.length);
        md4.doFinal(output, 0);
    }

    @Implementation
    protected static void NativeError(long nativePtr, String message, int code) {
        Engine.record("HTTPConnectionImpl.NativeError", nativePtr, message, code);
    }

    // The engine gets a copy: the Java side reuses its buffer.
    @Implementation
    protected static boolean NativeWriteResult(long nativePtr, byte[] bytes, int length) {
        Engine.record("HTTPConnectionImpl.NativeWriteResult", nativePtr, Arrays.copyOf(bytes, length), length);
        return Engine.answerOf("HTTPConnectionImpl.NativeWriteResult", true);
    }

    @Implementation
    protected static void NativeResultStatus(long nativePtr, int status) {
        Engine.record("HTTPConnectionImpl.NativeResultStatus", nativePtr, status);
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long nativePtr, int flags) {
        Engine.record("HTTPConnectionImpl.NativeSetEffectiveAuth", nativePtr, flags);
    }
}
