/*
 * Builds the tests' X.509 certificates by hand with Bouncy Castle's ASN.1 classes and signs them
 * with the JDK's SHA256withRSA. The static instances are made once, in declaration order. Roots
 * sign themselves, the others are signed with CA's key, and OTHER reuses CLIENT's key pair under
 * its own self-signed name. Each instance can export its certificate as DER and its key and chain
 * as a PKCS#12 store. serverTls puts SERVER's store and trust in CA into a TLS context.
 */
package com.e1c.mobile;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

// The tests' certificates: a CA, a server (127.0.0.1) and a client it issued, and a self-signed stranger.
final class TestCerts {
    /**
     * The password for every key entry and every exported PKCS#12 file.
     */
    static final String PASSWORD = "pw";
    // Real time (Robolectric's clock stands in for System.currentTimeMillis() in this package).
    private static final long START = new Date().getTime() - 86400000L;
    /**
     * Declared before the instances, so their construction already sees 100: CA gets serial 100,
     * SERVER 101, CLIENT 102, OTHER 103.
     */
    private static long serial = 100;

    static final TestCerts CA = new TestCerts("ca", null, rsa());
    static final TestCerts SERVER = new TestCerts("server", CA, rsa());
    static final TestCerts CLIENT = new TestCerts("client", CA, rsa());
    /**
     * Must come after CLIENT, whose key pair it reads, giving a self-signed certificate for a key
     * CA also certified.
     */
    static final TestCerts OTHER = new TestCerts("other", null, CLIENT.keys);

    final String name;
    final KeyPair keys;
    final X509Certificate cert;

    private TestCerts(String name, TestCerts issuer, KeyPair keys) {
        this.name = name;
        this.keys = keys;
        try {
            // For a root the issuer is the subject's own name; otherwise it is the issuer's CN.
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(serial++));
            tbs.setIssuer(new X500Name("CN=" + (issuer == null ? name : issuer.name)));
            tbs.setSubject(new X500Name("CN=" + name));
            // A root dates from a year before the certificates it issues.
            tbs.setStartDate(new Time(new Date(issuer == null ? START - 365 * 86400000L : START)));
            // Every certificate ends 30 days after START, which is one day ago, so issued ones are
            // valid from yesterday until 29 days ahead. Roots start 365 days earlier still.
            tbs.setEndDate(new Time(new Date(START + 30 * 86400000L)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
            // The same algorithm identifier goes inside the body and again in the outer sequence,
            // as X.509 requires the two to match.
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            tbs.setSignature(algorithm);
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            if (issuer == null)
                extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            else
                extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
            tbs.setExtensions(extensions.generate());
            TBSCertificate body = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA256withRSA");
            // A root signs with its own private key, the others with their issuer's, over the DER
            // of the body.
            signature.initSign((issuer == null ? keys : issuer.keys).getPrivate());
            signature.update(body.getEncoded());
            // Body, algorithm and signature bits in one SEQUENCE form the Certificate structure;
            // parsing that through CertificateFactory yields a JDK X509Certificate.
            byte[] der = new DERSequence(new ASN1Encodable[] { body, algorithm, new DERBitString(signature.sign()) }).getEncoded();
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            // These run in static initialisers, which can't throw checked exceptions, so any
            // failure is wrapped and fails loading of the class.
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Each call makes a fresh 2048-bit RSA pair.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    byte[] der() throws Exception {
        return cert.getEncoded();
    }

    KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with no stream makes an empty store ready for entries.
        store.load(null, null);
        // The chain is this instance's certificate followed by CA's, under alias key and PASSWORD.
        store.setKeyEntry("key", keys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { cert, CA.cert });
        return store;
    }

    /** A PKCS#12 container with the key and its chain. */
    byte[] pkcs12() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore().store(out, PASSWORD.toCharArray());
        return out.toByteArray();
    }

    /** The server's TLS: SERVER's key, clients issued by CA trusted. */
    static SSLContext serverTls() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(SERVER.keyStore(), PASSWORD.toCharArray());
        // Only CA's certificate is trusted, so a peer's chain must lead to CA.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", CA.cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null random source lets JSSE use its default.
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }
}
