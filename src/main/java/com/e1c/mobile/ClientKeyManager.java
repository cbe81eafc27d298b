/*
 * Supplies the client certificate for TLS client authentication and lets native code pick among
 * candidate keys. The constructor loads a key store from raw bytes or from
 * CryptoStore.cloneKeyStore, builds a standard delegate key manager over it, and caches every
 * private-key entry by alias. When a handshake asks for a client alias, the cached entries are
 * filtered by key algorithm and issuer, and their leaf certificates go to a native chooser bound
 * to chooserHandle. Server aliases, certificate chains and private keys always come from the
 * delegate. Without data and without the Android keystore flag there is no delegate, and every
 * lookup yields null or the superclass default.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

class ClientKeyManager extends X509ExtendedKeyManager {
    /**
     * Opaque value handed unchanged to HTTPConnectionImpl.NativeChooseClientCertificate.
     */
    private final long chooserHandle;
    /**
     * Private-key entries keyed by alias, filled once in the constructor; when it is empty, alias
     * choice goes straight to the delegate.
     */
    private final Hashtable<String, KeyStore.PrivateKeyEntry> privateKeyEntries;
    private X509KeyManager delegateKeyManager;
    private KeyStore keyStore;

    ClientKeyManager(byte[] data, String password, boolean useAndroidKeystore, long chooserHandle) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        this.chooserHandle = chooserHandle;
        this.privateKeyEntries = new Hashtable<>();
        if (data != null || useAndroidKeystore) {
            KeyStore keyStore;
            if (data != null) {
                try {
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // The bytes are first read as the platform default KeyStore type. Any failure,
                    // including a wrong format, retries them as PKCS12, and an exception from that
                    // second load propagates to the caller.
                    keyStore.load(new ByteArrayInputStream(data), password != null ? password.toCharArray() : null);
                } catch (Exception e) {
                    keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(new ByteArrayInputStream(data), password != null ? password.toCharArray() : null);
                }
            } else {
                // The code below allows for a null result here: the factory is then initialised
                // with a null store and no entries are cached.
                keyStore = CryptoStore.cloneKeyStore();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A null password becomes an empty one for the factory, while the entry reads below
            // pass no protection at all in that case.
            kmf.init(keyStore, keyStore != null ? (password != null ? password : "").toCharArray() : null);
            for (KeyManager km : kmf.getKeyManagers()) {
                if (km instanceof X509KeyManager) {
                    this.delegateKeyManager = (X509KeyManager) km;
                    break;
                }
            }
            // Every alias holding a private key is cached. An alias that fails to read, e.g.
            // because its key needs other protection, is skipped rather than failing construction.
            if (keyStore != null) {
                try {
                    Enumeration<String> aliases = keyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        try {
                            if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                                this.privateKeyEntries.put(alias, (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, password != null ? new KeyStore.PasswordProtection(password.toCharArray()) : null));
                            }
                        } catch (Exception e) {}
                    }
                } catch (KeyStoreException e) {}
            }
            this.keyStore = keyStore;
        }
    }

    /**
     * Returns the aliases whose leaf key algorithm equals one of keyTypeArray and, when issuers
     * are given, whose chain has a certificate issued by one of them. Null stands for no match,
     * empty key types, no cached entries or any exception. Example: {"RSA","EC"} with an EC leaf
     * and no issuers yields that alias.
     */
    private String[] findMatchingAliases(String[] keyTypeArray, Principal[] issuersArray) {
        if (keyTypeArray != null && keyTypeArray.length != 0 && !this.privateKeyEntries.isEmpty())
            try {
                // An absent or empty issuer list accepts any issuer.
                boolean matchAny = issuersArray == null || issuersArray.length == 0;
                List<Principal> findIssuers = matchAny ? null : Arrays.asList(issuersArray);
                ArrayList<String> matchingAliases = new ArrayList<>();
                Enumeration<String> aliases = this.privateKeyEntries.keys();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    KeyStore.PrivateKeyEntry privateKeyEntry = this.privateKeyEntries.get(alias);
                    Certificate[] chain = privateKeyEntry.getCertificateChain();
                    // Only the leaf at index 0 decides the key type, and the comparison with names
                    // such as "RSA" is case-sensitive.
                    String keyAlgorithm = chain[0].getPublicKey().getAlgorithm();
                    for (String keyType : keyTypeArray) {
                        if (keyAlgorithm.equals(keyType)) {
                            // Without issuers the alias is taken outright; otherwise every
                            // certificate in its chain, not just the leaf, is checked for an
                            // issuer principal in the requested list.
                            if (matchAny)
                                matchingAliases.add(alias);
                            else
                                for (Certificate certificate : chain)
                                    if (certificate instanceof X509Certificate && findIssuers.contains(((X509Certificate) certificate).getIssuerX500Principal()))
                                        matchingAliases.add(alias);
                        }
                    }
                }
                if (!matchingAliases.isEmpty())
                    return matchingAliases.toArray(new String[matchingAliases.size()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    /**
     * Sends the DER encoding of each candidate's leaf certificate to the native chooser and maps
     * the returned index back onto aliases. An index of 1 selects aliases[1] and -2 yields the
     * empty string; any other value, or no encodable certificate, yields null.
     */
    private String chooseNativeAlias(String[] aliases) {
        ArrayList<byte[]> certs = new ArrayList<>();
        for (String alias : aliases) {
            Certificate[] chain = this.privateKeyEntries.get(alias).getCertificateChain();

            try {
                certs.add(chain[0].getEncoded());
            } catch (CertificateEncodingException e) {
            }
        }
        if (!certs.isEmpty()) {
            int index = HTTPConnectionImpl.NativeChooseClientCertificate(this.chooserHandle, certs.toArray(new byte[certs.size()][]));
            if (index >= 0 && index < aliases.length) {
                return aliases[index];
            } else if (index == -2) { // an empty alias makes the caller fall back to the default key manager
                return "";
            }
        }
        return null;
    }

    @Override
    public String chooseClientAlias(String[] keyTypeArray, Principal[] issuersArray, Socket socket) {
        if (!this.privateKeyEntries.isEmpty()) {
            String[] matchingAliases = findMatchingAliases(keyTypeArray, issuersArray);
            if (matchingAliases != null && matchingAliases.length > 0) {
                String alias = chooseNativeAlias(matchingAliases);
                // A null from the chooser is returned as the final answer, so no client
                // certificate is offered; only the empty string falls through to the delegate
                // below.
                if (alias == null || alias.length() > 0)
                    return alias;
            }
        }
        // Also reached when nothing is cached or nothing matches the requested key types and
        // issuers.
        return this.delegateKeyManager != null ? this.delegateKeyManager.chooseClientAlias(keyTypeArray, issuersArray, socket) : null;
    }

    /**
     * Mirrors chooseClientAlias for SSLEngine connections. The fallback uses the delegate only if
     * it is an extended key manager; otherwise it uses the superclass default, which returns null.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyTypeArray, Principal[] issuersArray, SSLEngine engine) {
        if (!this.privateKeyEntries.isEmpty()) {
            String[] matchingAliases = findMatchingAliases(keyTypeArray, issuersArray);
            if (matchingAliases != null && matchingAliases.length > 0) {
                String alias = chooseNativeAlias(matchingAliases);
                if (alias == null || alias.length() > 0)
                    return alias;
            }
        }
        return this.delegateKeyManager != null && this.delegateKeyManager instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager) this.delegateKeyManager).chooseEngineClientAlias(keyTypeArray, issuersArray, engine) : super.chooseEngineClientAlias(keyTypeArray, issuersArray, engine);
    }


    /**
     * Server-side choice never uses the cached entries; it goes to the delegate or to the
     * superclass default.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuersArray, SSLEngine engine) {
        return this.delegateKeyManager != null && this.delegateKeyManager instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager) this.delegateKeyManager).chooseEngineServerAlias(keyType, issuersArray, engine) : super.chooseEngineServerAlias(keyType, issuersArray, engine);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuersArray, Socket socket) {
        return this.delegateKeyManager != null ? this.delegateKeyManager.chooseServerAlias(keyType, issuersArray, socket) : null;
    }

    /**
     * Aliases chosen from the cache resolve here through the delegate, which was built from the
     * same key store, so they name its entries as well.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return this.delegateKeyManager != null ? this.delegateKeyManager.getCertificateChain(alias) : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuersArray) {
        if (!this.privateKeyEntries.isEmpty()) {
            // The single key type is wrapped in an array so the shared filter applies; a null
            // result defers to the delegate.
            String[] matchingAliases = findMatchingAliases(new String[]{keyType}, issuersArray);
            if (matchingAliases != null && matchingAliases.length > 0)
                return matchingAliases;
        }
        return this.delegateKeyManager != null ? this.delegateKeyManager.getClientAliases(keyType, issuersArray) : null;
    }

    /**
     * Null when the manager was built with neither data nor the Android keystore flag.
     */
    KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return this.delegateKeyManager != null ? this.delegateKeyManager.getPrivateKey(alias) : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuersArray) {
        return this.delegateKeyManager != null ? this.delegateKeyManager.getServerAliases(keyType, issuersArray) : null;
    }
}
