/*
 * Builds an X509 trust manager for TLS that can combine the platform's default trust anchors with
 * certificates supplied by the caller. The constructor turns either raw certificate bytes or an
 * existing trust store into an in-memory KeyStore. When default trust is requested, it wraps that
 * KeyStore in a standard TrustManagerFactory manager, and in the no-bytes case it also builds one
 * over the system anchors. The check methods try the system manager first and fall back to the
 * custom one, and getAcceptedIssuers reports both sets together.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertTrustManager implements X509TrustManager {
    /**
     * Set once; checkServerTrusted consults the managers only when this is true.
     */
    private final boolean useDefaultTrust;
    /**
     * Manager over the platform's own anchors; filled only when default trust is on and no
     * certificate bytes were passed, otherwise it stays null and checks go straight to the custom
     * manager.
     */
    private X509TrustManager defaultTrustManager;
    /**
     * Manager over the in-memory KeyStore built in the constructor; assigned only when
     * useDefaultTrust is true.
     */
    private X509TrustManager customTrustManager;

    CertTrustManager(byte[][] certs, boolean useDefaultTrust, KeyStore trustStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.useDefaultTrust = useDefaultTrust;
        // With neither default trust nor a trust store, nothing is built and both managers stay
        // null.
        if (useDefaultTrust || trustStore != null) {
            KeyStore ks = null;
            if (certs != null) {
                ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                // Each certificate is stored under "a" plus its index, e.g. the third under "a2".
                // The same alias is written into trustStore, replacing a certificate entry already
                // held there under that name.
                for (int i = 0; i < certs.length; ++i) {
                    X509Certificate cert = CryptoStore.parseCertificate(certs[i], ks.getProvider());
                    ks.setCertificateEntry("a" + i, cert);
                    if (trustStore != null) {
                        trustStore.setCertificateEntry("a" + i, cert);
                    }
                }
            } else {
                if (useDefaultTrust) {
                    final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory fall back to the platform's default
                    // anchors; the first X509TrustManager it returns is kept.
                    tmf.init((KeyStore) null);
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            defaultTrustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                }
                ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                // Starts from an empty store and passes it with trustStore to
                // CryptoStore.copyCertificates, so the custom manager below is built from whatever
                // that call places in ks.
                CryptoStore.copyCertificates(ks, trustStore);
            }
            if (useDefaultTrust) {
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        customTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A rejection by the system manager is swallowed so the chain gets a second chance against
        // the custom certificates; only the custom manager's exception reaches the caller.
        if (defaultTrustManager != null) {
            try {
                defaultTrustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
            }
        }
        if (customTrustManager != null) {
            customTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (useDefaultTrust) {
            if (defaultTrustManager != null) {
                try {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                }
            }
            customTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (defaultTrustManager != null) {
            X509Certificate[] acceptedIssuers1 = defaultTrustManager.getAcceptedIssuers();
            X509Certificate[] acceptedIssuers2 = customTrustManager.getAcceptedIssuers();
            // Default issuers come first and custom ones follow: with 3 and 2 issuers the result
            // has 5 slots, and the custom ones sit at indexes 3 and 4.
            int len1 = acceptedIssuers1.length;
            int len2 = acceptedIssuers2.length;
            X509Certificate[] acceptedIssuers = new X509Certificate[len1 + len2];
            System.arraycopy(acceptedIssuers1, 0, acceptedIssuers, 0, len1);
            System.arraycopy(acceptedIssuers2, 0, acceptedIssuers, len1, len2);
            return acceptedIssuers;
        }
        return customTrustManager != null ? customTrustManager.getAcceptedIssuers() : null;
    }
}
