/*
 * Keeps one process-wide KeyStore, loaded on first use from a "crypto.store" file in the app data
 * directory, and offers import, delete, lookup and signing over it through instances that each
 * carry an alias prefix. An alias is the prefix, a colon and the lowercase hex SHA-1 of a
 * certificate's encoded bytes, so thumbprint searches compare alias endings instead of parsing
 * certificates. create must succeed before instance methods are used, since they read the static
 * keyStore directly. Imports and deletes set a shared modified flag that save checks before
 * writing the store back, and reset drops the cached store so the next load rereads the file.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore
{
	/**
	 * Shared by every instance and static helper; null until loadKeyStore succeeds, and null again
	 * after reset.
	 */
	private static KeyStore keyStore;
	/**
	 * Static, so a change made through any instance makes the next save write the file.
	 */
	private static boolean modified;
	/**
	 * Namespace for this instance; most searches skip aliases that do not start with it.
	 */
	private String aliasPrefix;

	@Keep
	private CryptoStore(String aliasPrefix)
	{
		this.aliasPrefix = aliasPrefix;
	}

	/**
	 * Builds a store of the platform default type only when none is cached, so the password
	 * matters only on the first successful load and later calls ignore it. On any failure the
	 * error is printed and null is returned with keyStore still null, so a later call tries again.
	 */
	public static KeyStore loadKeyStore(String storePassword)
	{
		if (keyStore == null)
		{
			try
			{
				KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
				loadStoreFile(store, storePassword);
				keyStore = store;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return keyStore;
	}

	/**
	 * Masking before shifting keeps each index in 0..15 even for negative bytes: byte 0xA7 (-89 as
	 * int 0xFFFFFFA7) gives 0xA0 >> 4 = 10 ('a') and 0x07 ('7'), producing "a7".
	 */
	private static String toHex(byte[] bytes)
	{
		final char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuilder sb = new StringBuilder(2 * bytes.length);
		for (byte b : bytes)
		{
			sb.append(hexDigits[(b & 0xf0) >> 4]);
			sb.append(hexDigits[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Opens the PKCS#12 bytes with the password and returns the entry of the first alias, in
	 * enumeration order, that holds a key, skipping certificate-only aliases; returns null when
	 * there is none. A wrong password surfaces as an exception from load.
	 */
	private KeyStore.Entry loadPkcs12Entry(byte[] pkcs12, String passwd) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
			CertificateException
	{
		InputStream in = new ByteArrayInputStream(pkcs12);

		KeyStore pk12 = KeyStore.getInstance("PKCS12");
		pk12.load(in, passwd.toCharArray());
		Enumeration<String> all = pk12.aliases();
		while (all.hasMoreElements())
		{
			String alias = all.nextElement();
			if (!pk12.isKeyEntry(alias))
				continue;
			return pk12.getEntry(alias, null);

		}
		return null;
	}

	/**
	 * Uses the given provider's X.509 factory when one is passed, otherwise the default one; the
	 * stream is closed in finally and a close failure is ignored.
	 */
	public static X509Certificate parseCertificate(byte[] cert, Provider cryptoProvider) throws CertificateException
	{
		InputStream in = null;
		try
		{
			CertificateFactory cf = cryptoProvider != null ? CertificateFactory.getInstance("X.509", cryptoProvider) : CertificateFactory.getInstance("X.509");
			in = new ByteArrayInputStream(cert);

			return (X509Certificate)cf.generateCertificate(in);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * A missing file or an EOFException while reading both leave an empty store; any other error
	 * propagates to loadKeyStore, which then yields null.
	 */
	private static void loadStoreFile(KeyStore store, String password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		File storeFile = new File(Utils.getDataDirectory(), "crypto.store");
		FileInputStream in = null;
		try
		{
			if (!storeFile.exists())
			{
				// load(null, null) is what makes a fresh KeyStore usable; without it later
				// operations on the store fail.
				store.load(null, null); // init an empty store
				return;
			}
			in = new FileInputStream(storeFile);
			try
			{
				store.load(in, password.toCharArray());
			}
			catch (EOFException e1)
			{
				store.load(null, null); // init an empty store
			}
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Copies the certificate of every alias in the shared store into target, replacing same-named
	 * entries, and into secondary only where that alias is absent. Key entries contribute their
	 * first chain certificate, since getCertificate returns it. Does nothing when no store is
	 * loaded; a KeyStoreException stops the copy partway.
	 */
	public static void copyCertificates(KeyStore target, KeyStore secondary)
	{
		if (keyStore != null)
		{
			try
			{
				Enumeration<String> all = keyStore.aliases();
				while (all.hasMoreElements())
				{
					String alias = all.nextElement();
					Certificate cert = keyStore.getCertificate(alias);
					if (cert != null)
					{
						target.setCertificateEntry(alias, cert);
						if (secondary != null && !secondary.containsAlias(alias))
							secondary.setCertificateEntry(alias, cert);
					}
				}
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The 20-byte SHA-1 digest becomes 40 hex characters.
	 */
	private static String sha1Thumbprint(byte[] encoded) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(encoded);
		byte[] thumb = md.digest();
		return toHex(thumb);
	}

	/**
	 * With prefix "user" this gives "user:" followed by the 40-character thumbprint.
	 */
	private String aliasFor(byte[] encoded) throws NoSuchAlgorithmException
	{
		String thumbprint = sha1Thumbprint(encoded);
		return aliasPrefix + ":" + thumbprint;
	}

	/**
	 * Loads the shared store with the password and returns null when that fails, so a non-null
	 * result means keyStore is set; storeAlias becomes the alias prefix.
	 */
	@Keep
	public static CryptoStore create(String storeAlias, String password)
	{
		KeyStore store = loadKeyStore(password);
		return store != null ? new CryptoStore(storeAlias) : null;
	}

	/**
	 * The file and the modified flag are untouched; a save called after this finds no store and
	 * writes nothing.
	 */
	public static void reset()
	{
		keyStore = null;
	}

	/**
	 * Every import and delete ends here, so each change marks the store for the next save and
	 * clears the SSL cache.
	 */
	private void markModified()
	{
		modified = true;
		HTTPConnectionImpl.clearSslCache();
	}

	/**
	 * Builds an empty store of the same type and copies every entry, read without protection and
	 * written with a null-password protection, skipping aliases already present. The shared store
	 * is left as it is; null is returned when it is not loaded, the copy is empty or copying
	 * fails.
	 */
	public static KeyStore cloneKeyStore()
	{
		if (keyStore != null)
		{
			try
			{
				KeyStore store = KeyStore.getInstance(keyStore.getType());
				if (store != null)
				{
					Enumeration<String> all = keyStore.aliases();
					KeyStore.ProtectionParameter pwd = new KeyStore.PasswordProtection(null);
					store.load(null, null);
					while (all.hasMoreElements())
					{
						String alias = all.nextElement();
						KeyStore.Entry e = keyStore.getEntry(alias, null);
						if (!store.containsAlias(alias))
							store.setEntry(alias, e, pwd);
					}

					// An empty copy is reported as null, so callers see "no entries" the same way
					// as "no store".
					if (store.size() > 0)
						return store;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Writes only when something changed and a store is loaded. An empty store deletes the file
	 * instead, so the next load takes the missing-file branch and starts empty.
	 */
	@Keep
	public static void save(String password)
	{
		if (modified && keyStore != null)
		{
			File storeFile = new File(Utils.getDataDirectory(), "crypto.store");
			FileOutputStream out = null;
			try
			{
				if (keyStore.size() <= 0)
					storeFile.delete();
				else
				{
					if (!storeFile.exists())
						storeFile.createNewFile();
			
					out = new FileOutputStream(storeFile);
					keyStore.store(out, password.toCharArray());
				}
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			// Cleared even when writing failed, so a failed save is not retried until another
			// change sets the flag.
			modified = false;
		}
	}

	/**
	 * Checks the signature over signedData when given, otherwise over data, using the algorithm
	 * hashAlgo + "WITH" + signAlgo ("SHA256" and "RSA" give "SHA256WITHRSA") and the public key of
	 * signingCert parsed through the same provider. Any exception, such as an unknown algorithm or
	 * an unreadable certificate, yields false. It does not touch keyStore, so it works without
	 * create.
	 */
	@Keep
	public static boolean vs(String hashAlgo, String signAlgo, byte[] signingCert, byte[] data, byte[] signedData, byte[] signature, CryptoProvider cryptoProvider)
	{
		Utils.logDebug("CryptoStore.verifySignature( " + hashAlgo + ", " + signAlgo + " )");
		try
		{
			Provider provider = cryptoProvider != null ? cryptoProvider.provider : null;
			X509Certificate cert = parseCertificate(signingCert, provider);

			Signature sig = null;
			String algorithm = hashAlgo + "WITH" + signAlgo;
			if (provider != null)
				sig = Signature.getInstance(algorithm, provider);
			else
				sig = Signature.getInstance(algorithm);

			Utils.logDebug("algorithm = " + algorithm);

			sig.initVerify(cert.getPublicKey());
			sig.update(signedData != null ? signedData : data);

			boolean result = sig.verify(signature);

			Utils.logDebug("sig.verify(signature) = " + result);

			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Finds the first alias in this prefix ending with the SHA-1 of signingCert and returns a
	 * Signature initialised for signing with its private key; the caller then feeds data and calls
	 * sign. If that first match holds only a certificate, getKey yields null and the search has
	 * already stopped, so null is returned; null also results when no alias matches or the
	 * algorithm is unavailable.
	 */
	@Keep
	public Signature createSignatureByCertificate(byte[] signingCert, String algorithm, CryptoProvider cryptoProvider) throws InvalidKeyException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException
	{
		String thumbprint = sha1Thumbprint(signingCert);
		Enumeration<String> all = keyStore.aliases();
		PrivateKey privateKey = null;
		while (all.hasMoreElements())
		{
			String alias = all.nextElement();
			if (!alias.startsWith(aliasPrefix) || !alias.endsWith(thumbprint))
				continue;
			privateKey = (PrivateKey)keyStore.getKey(alias, "".toCharArray());
			break;
		}

		Signature sig = null;
		if (privateKey != null)
		{
			try
			{
				if (cryptoProvider != null && cryptoProvider.provider != null)
					sig = Signature.getInstance(algorithm, cryptoProvider.provider);
				else
					sig = Signature.getInstance(algorithm);
				sig.initSign(privateKey);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
		}

		return sig;
	}

	/**
	 * Removes whatever entry, key or certificate, sits at this prefix plus the certificate's
	 * thumbprint; false when none does, and exceptions are printed and rethrown.
	 */
	@Keep
	public boolean deleteCertificate(byte[] cert) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
	{
		try
		{
			String alias = aliasFor(cert);
			KeyStore.Entry e = keyStore.getEntry(alias, null);
			if (e != null)
			{
				keyStore.deleteEntry(alias);
				markModified();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		return false;
	}

	/**
	 * The target alias comes from the certificate of the first key entry in the PKCS#12 data, so
	 * the container password must open it. Only a key entry is deleted; a certificate-only entry
	 * under the same alias stays and false is returned.
	 */
	@Keep
	public boolean deleteCryptoKeysContainer(byte[] pk12, String passwd) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
			CertificateException
	{
		try
		{
			KeyStore.Entry entry = loadPkcs12Entry(pk12, passwd);
			if (entry != null)
			{
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)entry;
				Certificate mainCert = keyEntry.getCertificate();
				String alias = aliasFor(mainCert.getEncoded());
				entry = keyStore.getEntry(alias, null);
				if (entry != null && keyStore.isKeyEntry(alias))
				{
					keyStore.deleteEntry(alias);
					markModified();
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		return false;
	}

	/**
	 * Collects the certificate of every key entry regardless of prefix and places a parallel
	 * ArrayList of their aliases in aliases[0], so index i of the returned array matches index i
	 * of that list, which getKeyByAlias relies on. On error null is returned and aliases[0] may be
	 * left unset.
	 */
	@Keep
	public byte[][] findAllWithPrivateKey(Object[] aliases)
	{
		try
		{
			Enumeration<String> all = keyStore.aliases();
			ArrayList<byte[]> allCerts = new ArrayList<byte[]>();
			ArrayList<String> allAliases = new ArrayList<String>();
			while (all.hasMoreElements())
			{
				String alias = all.nextElement();
				if (keyStore.isKeyEntry(alias))
				{
					X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
					allCerts.add(cert.getEncoded());
					allAliases.add(alias);
				}
			}

			aliases[0] = allAliases;
			return allCerts.toArray(new byte[allCerts.size()][]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * BigInteger reads serialNumber as big-endian two's complement, so {0x00, 0x80} means 128
	 * while {0x80} means -128. The issuer test is a substring match on the issuer DN string and is
	 * skipped when issuer is null or empty. No matches give an empty array; caught errors give
	 * null.
	 */
	@Keep
	public byte[][] findBySerialNumber(byte[] serialNumber, String issuer)
	{
		boolean useIssuer = issuer != null && issuer.length() > 0;
		try
		{
			BigInteger snum = new BigInteger(serialNumber);
			Enumeration<String> all = keyStore.aliases();
			java.util.ArrayList<byte[]> certs = new java.util.ArrayList<byte[]>();
			while (all.hasMoreElements())
			{
				String alias = all.nextElement();
				if (!alias.startsWith(aliasPrefix))
					continue;

				X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
				if (cert == null)
					continue;
				if (!cert.getSerialNumber().equals(snum))
					continue;
				if (useIssuer && !cert.getIssuerDN().getName().contains(issuer))
					continue;
				certs.add(cert.getEncoded());
			}
			return certs.toArray(new byte[certs.size()][]);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Matches by substring of the subject DN string within this prefix, so an empty subject
	 * returns every certificate in the prefix.
	 */
	@Keep
	public byte[][] findBySubject(String subject)
	{
		try
		{
			Enumeration<String> all = keyStore.aliases();
			java.util.ArrayList<byte[]> certs = new java.util.ArrayList<byte[]>();
			while (all.hasMoreElements())
			{
				String alias = all.nextElement();
				if (!alias.startsWith(aliasPrefix))
					continue;

				X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
				if (cert == null)
					continue;
				if (cert.getSubjectDN().getName().contains(subject))
					certs.add(cert.getEncoded());
			}
			return certs.toArray(new byte[certs.size()][]);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Compares the hex of the given bytes with alias endings, so a full 20-byte SHA-1 pins one
	 * alias while a shorter value such as {0xa7} matches the first alias ending in "a7". Returns
	 * null when nothing matches.
	 */
	@Keep
	public byte[] findByThumbprint(byte[] thumbprint)
	{
		try
		{
			String hex = toHex(thumbprint);
			Enumeration<String> all = keyStore.aliases();
			while (all.hasMoreElements())
			{
				String alias = all.nextElement();
				if (!alias.startsWith(aliasPrefix) || !alias.endsWith(hex))
					continue;

				return keyStore.getCertificate(alias).getEncoded();
			}
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns pairs: each encoded certificate is followed by a marker, an empty array when its
	 * alias holds a key and null when it holds only a certificate, so the result has twice as many
	 * elements as certificates and is read in steps of two.
	 */
	@Keep
	public byte[][] getCertificates()
	{
		try
		{
			Enumeration<String> all = keyStore.aliases();
			java.util.ArrayList<byte[]> certs = new java.util.ArrayList<byte[]>();
			while (all.hasMoreElements())
			{
				String alias = all.nextElement();
				if (alias.startsWith(aliasPrefix))
				{
					Certificate cert = keyStore.getCertificate(alias);
					if (cert != null)
					{
						certs.add(cert.getEncoded());
						certs.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
					}
				}
			}
			return certs.toArray(new byte[certs.size()][]);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * aliases must be the array filled by findAllWithPrivateKey, and index a position in that
	 * list; a failed key lookup returns null.
	 */
	@Keep
	Object getKeyByAlias(Object[] aliases, int index)
	{
		String alias = ((java.util.ArrayList<String>)aliases[0]).get(index);
		Object key = null;
		try
		{
			key = (PrivateKey)keyStore.getKey(alias, "".toCharArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Parses with the store's own provider and stores a trusted-certificate entry under the alias
	 * from the raw bytes' thumbprint. An existing entry at that alias makes it return false
	 * without change, so re-importing the same certificate does nothing.
	 */
	@Keep
	public boolean importCertificate(byte[] certBytes) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
	{
		try
		{
			X509Certificate cert = parseCertificate(certBytes, keyStore.getProvider());
			String alias = aliasFor(certBytes);
			KeyStore.Entry e = keyStore.getEntry(alias, null);
			if (e == null)
			{
				keyStore.setCertificateEntry(alias, cert);
				markModified();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return false;
	}

	/**
	 * Takes the first key entry of the PKCS#12 data and stores it under the alias from its
	 * certificate's thumbprint with a null-password protection, the same kind cloneKeyStore uses.
	 * Returns false when the container has no key entry or the alias is already taken.
	 */
	@Keep
	public boolean importCryptoKeysContainer(byte[] pkcs12, String passwd) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
			CertificateException
	{
		try
		{
			KeyStore.Entry entry = loadPkcs12Entry(pkcs12, passwd);
			if (entry != null)
			{
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)entry;
				Certificate mainCert = keyEntry.getCertificate();
				String alias = aliasFor(mainCert.getEncoded());
				entry = keyStore.getEntry(alias, null);
				if (entry == null)
				{
					KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(null);
					keyStore.setEntry(alias, keyEntry, pwd);
					markModified();
					return true;
				}
			}

			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
}
