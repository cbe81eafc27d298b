/*
 * Tests CryptoStore and CryptoProvider with the CA, SERVER and OTHER certificates from TestCerts.
 * The first test imports, finds and deletes certificates in a named, password-protected store,
 * then saves, resets and reloads it to see what persists. The second test checks provider
 * creation, algorithm selection, AES and certificate-based encryption round trips, signature
 * verification and chain checks against a store that holds the CA.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptoStoreTest {

    private ActivityController<App> app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(App.class).setup();
        // Store contents are static, so each test starts from a reset.
        CryptoStore.reset();
    }

    @After
    public void stop() {
        app.destroy();
    }

    @Test
    public void certificatesAreImportedFoundDeletedSavedAndReloaded() throws Exception {
        CryptoStore store = CryptoStore.create("my", "pw");
        byte[] ca = TestCerts.CA.der();
        byte[] server = TestCerts.SERVER.der();
        assertTrue(store.importCertificate(ca));
        // A certificate already in the store is not imported again.
        assertFalse(store.importCertificate(ca));
        assertTrue(store.importCertificate(server));
        // Stores are kept apart by name.
        assertEquals(0, CryptoStore.create("their", "pw").getCertificates().length);

        assertArrayEquals(server, store.findBySubject("CN=server")[0]);
        // A serial-number lookup also needs the issuer to match: CN=ca finds the server
        // certificate, and CN=x finds nothing.
        assertArrayEquals(server, store.findBySerialNumber(TestCerts.SERVER.cert.getSerialNumber().toByteArray(), "CN=ca")[0]);
        assertEquals(0, store.findBySerialNumber(TestCerts.SERVER.cert.getSerialNumber().toByteArray(), "CN=x").length);
        // The thumbprint is the SHA-1 of the DER bytes, and the lookup gives a single certificate
        // rather than an array.
        assertArrayEquals(ca, store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(ca)));

        CryptoStore.save("pw");
        CryptoStore.reset();
        store = CryptoStore.create("my", "pw");
        byte[][] all = store.getCertificates();
        // After save, reset and reload, the list holds two entries per certificate with the DER
        // first; here the entry after the first certificate is null.
        assertEquals(4, all.length);
        assertNull(all[1]);

        assertTrue(store.deleteCertificate(ca));
        assertFalse(store.deleteCertificate(ca));
        CryptoStore.save("pw");
        CryptoStore.reset();
        // The deletion survives another save and reload.
        assertArrayEquals(new byte[][] { server, null }, CryptoStore.create("my", "pw").getCertificates());
    }

    @Test
    public void cipherRoundTripsSignatureAndChainAreChecked() throws Exception {
        // An empty name gives a provider, and an unknown name gives null.
        CryptoProvider provider = CryptoProvider.create("");
        assertNull(CryptoProvider.create("NoSuchProvider"));
        assertTrue(Arrays.asList(provider.getEncryptAlgorithms()).contains("AES256/CBC"));
        // Algorithm names match regardless of case.
        assertTrue(provider.setEncryptAlgorithm("aes256/cbc"));
        assertTrue(provider.setHashAlgorithm("SHA-256"));
        assertTrue(provider.setSignAlgorithm("RSA"));

        // 32 bytes is two AES blocks, as NoPadding needs; the 32-byte key gives AES-256, and the
        // IV is one 16-byte block.
        byte[] data = "thirty-two bytes of plain text!!".getBytes();
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 7);
        byte[] secret = provider.ende(provider.gci("AES/CBC/NoPadding", key, iv, true, false), data);
        assertFalse(Arrays.equals(data, secret));
        assertArrayEquals(data, provider.ende(provider.gci("AES/CBC/NoPadding", key, iv, false, false), secret));
        // A 5-byte key is not a valid AES key, so gci returns null.
        assertNull(provider.gci("AES/CBC/NoPadding", new byte[5], iv, true, false));
        // Data sealed for the certificate's public key opens with the matching private key.
        byte[] sealed = provider.edwc(data, TestCerts.SERVER.der());
        assertArrayEquals(data, provider.ddwk(sealed, TestCerts.SERVER.keys.getPrivate()));

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(TestCerts.SERVER.keys.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        assertTrue(CryptoStore.vs("SHA256", "RSA", TestCerts.SERVER.der(), data, null, signature, provider));
        // The same signature fails over other data.
        assertFalse(CryptoStore.vs("SHA256", "RSA", TestCerts.SERVER.der(), secret, null, signature, provider));

        CryptoStore.create("my", "pw").importCertificate(TestCerts.CA.der());
        // With the CA in store my, SERVER gives 0 when the fourth flag is true and 1 when it is
        // false; OTHER gives 2, and unparsable bytes give 1.
        assertEquals(0, provider.vc(TestCerts.SERVER.der(), false, false, true, "pw"));
        assertEquals(1, provider.vc(TestCerts.SERVER.der(), false, false, false, "pw"));
        assertEquals(2, provider.vc(TestCerts.OTHER.der(), false, false, true, "pw"));
        assertEquals(1, provider.vc(new byte[] { 1 }, false, false, true, "pw"));
    }
}
