/*
 * Checks whether an X.509 chain leads to a known anchor and returns a code. It returns 0 for a
 * chain that passes PKIX or is cut to nothing; 2 when no anchor is found or PKIX fails without
 * revocation checks; 3 when PKIX fails with them. It returns 1 when a self-signed anchor is
 * reached and rootCA is false, or when no CertPath can be built. The constructor fills a map keyed
 * by subject name; validate sorts and cuts the chain with buildTrustPath, walks up the issuer
 * anchors to choose a validation time, then runs PKIX.
 */
package com.e1c.mobile;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Trust anchors come from the platform's default trust manager plus the certificates in the key
 * store opened with storePassword. They are indexed by subject name.
 */
public class TrustChainValidator {

    /**
     * Several anchors can share one subject name, so each name maps to a list, and lookups choose
     * within it by public key or by signature.
     */
    private final Map<X500Principal, List<TrustAnchor>> trustAnchors = new HashMap<X500Principal, List<TrustAnchor>>();

    private CertificateFactory certificateFactory;

    private CertPathValidator certPathValidator;

    public TrustChainValidator(String storePassword) {

        try {
            // If either algorithm is missing, the field stays null and the error is only printed.
            certificateFactory = CertificateFactory.getInstance("X509");
            certPathValidator = CertPathValidator.getInstance("PKIX");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        try {

            // Default system keystore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());

            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore)null);

            TrustManager[] tms = tmf.getTrustManagers();

            // Only the first trust manager is used; its accepted issuers become anchors with no
            // name constraints.
            X509TrustManager x509tm = (X509TrustManager)tms[0];

            for (X509Certificate cert : x509tm.getAcceptedIssuers())
                TrustChainValidator.addAnchor(trustAnchors,
                        new TrustAnchor(cert, null));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Entries from this store are appended after the system ones, so one subject's list can
        // hold anchors from both sources.
        KeyStore ks = CryptoStore.loadKeyStore(storePassword);

        loadKeyStore(ks);
    }

    /**
     * Finds an anchor that stands for the certificate itself, meaning the same subject name and an
     * equal public key; anchors that throw are skipped.
     */
    static TrustAnchor findSubjectAnchor(Map<X500Principal, List<TrustAnchor>> anchors,
                                         X509Certificate cert) {

        List<TrustAnchor> list = anchors.get(cert.getSubjectX500Principal());
        if (list == null)
            return null;

        PublicKey publicKey = cert.getPublicKey();

        for (TrustAnchor anchor : list) {
            try {
                X509Certificate anchorCert = anchor.getTrustedCert();
                PublicKey anchorPublicKey = anchorCert != null ? anchorCert.getPublicKey() : anchor.getCAPublicKey();
                if (anchorPublicKey.equals(publicKey))
                    return anchor;
            } catch (Exception e) {
                // ignore
            }
        }

        return null;
    }

    /**
     * Returns the first anchor, among those with the certificate's issuer name, whose key verifies
     * the certificate's signature; any failure, including a bad signature, moves on to the next
     * anchor.
     */
    static TrustAnchor findIssuerAnchor(Map<X500Principal, List<TrustAnchor>> anchors, X509Certificate cert) {

        List<TrustAnchor> list = anchors.get(cert.getIssuerX500Principal());
        if (list == null)
            return null;

        for (TrustAnchor anchor : list) {
            try
            {
                X509Certificate anchorCert = anchor.getTrustedCert();
                cert.verify(anchorCert != null ? anchorCert.getPublicKey() : anchor.getCAPublicKey());
                return anchor;
            } catch (Exception e) {
                // ignore
            }
        }

        return null;
    }

    /**
     * Keys by the trusted certificate's subject, or by the CA name for an anchor built from a name
     * and key; duplicates are appended, not merged.
     */
    static void addAnchor(Map<X500Principal, List<TrustAnchor>> anchors, TrustAnchor anchor) {

        X509Certificate cert = anchor.getTrustedCert();

        X500Principal key = cert != null ? cert.getSubjectX500Principal() : anchor.getCA();

        List<TrustAnchor> list = anchors.get(key);

        if (list == null) {

            list = new ArrayList<TrustAnchor>(1);

            anchors.put(key, list);
        }

        list.add(anchor);
    }

    /**
     * Adds each alias that has a certificate as an anchor. It returns false if enumeration fails,
     * and anchors added up to that point stay in place.
     */
    private boolean loadKeyStore(KeyStore keyStore) {

        try {

            for (Enumeration<String> aliases = keyStore.aliases();
                 aliases.hasMoreElements();) {

                String alias = aliases.nextElement();

                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                if (cert != null)
                    addAnchor(trustAnchors, new TrustAnchor(cert, null));
            }
        } catch (KeyStoreException e) {
            return false;
        }

        return true;
    }

    /**
     * Reorders the chain so that each certificate's issuer follows it. Then cuts it before the
     * first certificate that is itself an anchor. For [leaf, root, intermediate], sorting gives
     * [leaf, intermediate, root]; if root is an anchor, the result is [leaf, intermediate] and
     * root goes into trustRoots. The caller's array is cloned before the first swap, so it is
     * never modified.
     */
    private X509Certificate[] buildTrustPath(X509Certificate[] chain, Set<TrustAnchor> trustRoots)
    {
        // Build path
        int lastLinked = 0;

        // Kept so the check below can tell whether chain is still the caller's array, which limits
        // cloning to once.
        X509Certificate[] original = chain;

        // Sort
        for (int i = 0; i < chain.length - 1; i++) {
            boolean issuerMissing = true;

            for (int j = i + 1; j < chain.length; j++) {

                // Links are matched by name only; signatures are not checked while sorting.
                if (chain[i].getIssuerDN().equals(chain[j].getSubjectDN())) {

                    // Moves the issuer to sit right after chain[i]: for [A, B, C] with A issued by
                    // C, the swap gives [A, C, B].
                    if (j != i + 1) {
                        if (chain == original)
                            chain = chain.clone();

                        X509Certificate cert = chain[j];
                        chain[j] = chain[i + 1];
                        chain[i + 1] = cert;
                    }

                    // Index of the last certificate reached by an unbroken issuer link from
                    // chain[0].
                    lastLinked = i + 1;

                    issuerMissing = false;

                    break;

                }
            }

            // No later certificate issued chain[i]; lastLinked keeps its value.
            if (issuerMissing)
                // Cannot sort due to its broken structure
                break;
        }

        // With no anchor in the linked part, everything after lastLinked is dropped; for [leaf, X,
        // Y] with the leaf's issuer absent, only [leaf] remains.
        int endIndex = lastLinked + 1;

        // Scans from the leaf upward; the first certificate matching an anchor by subject and key
        // is cut, along with everything above it.
        for (int i = 0; i <= lastLinked; i++) {
            TrustAnchor anchor = findSubjectAnchor(trustAnchors, chain[i]);

            if (anchor != null) {
                trustRoots.add(anchor);

                // Looking for certificate issued by anchor
                endIndex = i;

                break;
            }
        }

        // Truncate
        if (endIndex != chain.length)
            chain = Arrays.copyOf(chain, endIndex);

        // At most one anchor has been added; when there is none, this looks for an anchor that
        // signed the last kept certificate.
        if (trustRoots.isEmpty()) {
            TrustAnchor anchor = findIssuerAnchor(trustAnchors, chain[endIndex - 1]);
            if (anchor != null)
                trustRoots.add(anchor);
        }

        return chain;
    }

    /**
     * ignoreBeforeAfter skips the time adjustment and leaves PKIX on the current time; crl enables
     * revocation checking; rootCA makes the walk stop at a self-signed anchor instead of returning
     * 1.
     */
    public int validate(X509Certificate[] chain, boolean ignoreBeforeAfter, boolean crl, boolean rootCA) {

        Set<TrustAnchor> trustRoots = new HashSet<TrustAnchor>();

        // Build path
        chain = buildTrustPath(chain, trustRoots);

        List<X509Certificate> certs = new ArrayList<X509Certificate>();

        // Add all
        certs.addAll(Arrays.asList(chain));

        // Add trusted
        for (TrustAnchor anchor : trustRoots) {
            certs.add(anchor.getTrustedCert());
        }

        // This is the found anchor's certificate when there is one, otherwise the last kept chain
        // certificate.
        X509Certificate topCert = certs.get(certs.size() - 1);

        long time = new Date().getTime();

        // Walks up through issuer anchors and moves the validation time, now at first, into each
        // certificate's validity window. For notBefore 1000 and notAfter 5000, a time of 500
        // becomes 1001, one of 6000 becomes 4999, and one of 3000 stays.
        while (true) {

            if (!ignoreBeforeAfter) {

                Date before = topCert.getNotBefore();
                Date after = topCert.getNotAfter();

                if (before.getTime() > time)
                    time = before.getTime() + 1;

                if (after.getTime() < time)
                    time = after.getTime() - 1;

            }

            TrustAnchor anchor = findIssuerAnchor(trustAnchors, topCert);

            if (anchor == null)
                break;

            X509Certificate trustedCert = anchor.getTrustedCert();

            // Same object: the certificate's own issuer anchor is itself, so it is self-signed and
            // the walk ends.
            if (trustedCert == topCert) {

                if (!rootCA)
                    // Enough
                    return 1;

                break;
            }

            // An anchor signed by another anchor extends the walk, and each certificate's window
            // narrows the chosen time in turn.
            certs.add(trustedCert);
            topCert = trustedCert;
        }

        CertPath certPath;

        // Check trust path
        try {

            // The path holds only the cut chain; the anchors are passed separately as PKIX
            // parameters.
            certPath = certificateFactory.generateCertPath(Arrays.asList(chain));

        } catch (CertificateException e) {
            return 1;
        }

        // An empty chain means its first certificate was itself an anchor, so nothing is left to
        // validate.
        if (chain.length == 0)
            return 0;

        if (trustRoots.isEmpty())
            return 2;

        try
        {
            // PKIXParameters rejects an empty anchor set, which is why that case returned above.
            PKIXParameters params = new PKIXParameters(trustRoots);

            if (!ignoreBeforeAfter)
                params.setDate(new Date(time));

            params.setRevocationEnabled(crl);

            certPathValidator.validate(certPath, params);

        } catch (Exception e) {
            // The reason for the failure is dropped; only whether revocation checking was on sets
            // the code.
            return crl ? 3 : 2;
        }

        return 0;
    }
}
