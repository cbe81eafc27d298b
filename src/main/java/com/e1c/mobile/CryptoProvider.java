/*
 * Runs Java Cryptography Architecture operations through one security provider chosen by name, or
 * through the platform defaults when no name is given. The provider field steers every lookup:
 * cipher and digest instances, the service lists scanned for supported algorithms, and certificate
 * parsing in CryptoStore. Algorithm lists are built on first request and cached for the life of
 * the object. setEncryptAlgorithm and setSignAlgorithm only check a name against those cached
 * lists and store nothing. Most crypto failures are caught, printed and turned into null, or into
 * 1 in vc.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider
{
	/**
	 * Null means the platform's default provider search order is used.
	 */
	Provider provider;
	/**
	 * Lazily filled caches, null until the matching getter first runs; they are never cleared.
	 */
	private String[] hashAlgorithms;
	private String[] signAlgorithms;
	private String[] encryptAlgorithms;

	private boolean selectProvider(String name)
	{
		 // Security.getProvider gives null for an unknown name, and create then returns null
		 // rather than falling back to the defaults.
		 provider = Security.getProvider(name);
		 return provider != null;
	}

	private Cipher getCipher(String algorithmName)
				throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		return provider != null ?
			   Cipher.getInstance(algorithmName, provider) :
			   Cipher.getInstance(algorithmName);
	}

	/**
	 * Matches a split transformation against an algorithm and a mode, ignoring case. A bare
	 * algorithm name matches any mode. When a mode part is present, any padding part must be
	 * NoPadding. For example, with AES and CBC, [AES, CBC, PKCS5Padding] fails, while [AES, CBC]
	 * and [AES] succeed.
	 */
	private static boolean matchesAlgorithm(String[] algorithms, String algorithm, String mode)
	{
		if (algorithm.compareToIgnoreCase(algorithms[0]) == 0)
		{
			if (algorithms.length == 1)
				return true;

			if (mode.compareToIgnoreCase(algorithms[1]) == 0)
				return algorithms.length == 2
				    || "NoPadding".compareToIgnoreCase(algorithms[2]) == 0;

			return false;
		}

		return false;
	}

	@Keep
	static public CryptoProvider create(String name)
	{
		CryptoProvider provider = new CryptoProvider();

		// A null or empty name keeps provider null, meaning the platform defaults.
		if (name != null && name.length() > 0)
			if (!provider.selectProvider(name))
				return null;

		return provider;
	}

	// Decrypts data with a private key
	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] ddwk(byte[] data, Object key)
	{
		byte[] output;

		try
		{
			PrivateKey pkey = (PrivateKey)key;
			String algorithmName = pkey.getAlgorithm();
			Cipher cipher;

			// RSA keys get an explicit PKCS#1 transformation. If the ECB form cannot be created,
			// the NONE form is requested, and a failure there falls to the outer catch and yields
			// null.
			if (algorithmName.compareToIgnoreCase("RSA") == 0)
			{
				try
				{
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				}
				catch (Exception e)
				{
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			}
			else
				cipher = getCipher(algorithmName);

			// On BadPaddingException, decryption is retried with NoPadding for RSA, which returns
			// the raw decrypted block, or with the same algorithm otherwise. Any failure in the
			// retry returns null.
			try
			{
				cipher.init(Cipher.DECRYPT_MODE, pkey);
				output = cipher.doFinal(data);
			}
			catch (BadPaddingException e)
			{
				if (algorithmName.compareToIgnoreCase("RSA") == 0)
				{
					try
					{
						cipher = getCipher("RSA/ECB/NoPadding");
					}
					catch (Exception e1)
					{
						cipher = getCipher("RSA/NONE/NoPadding");
					}
				}
				else
					cipher = getCipher(algorithmName);

				cipher.init(Cipher.DECRYPT_MODE, pkey);
				output = cipher.doFinal(data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			output = null;
		}

		return output;
	}

	// Encrypts data with the public key of a certificate
	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] edwc(byte[] data, byte[] certificate)
	{
		byte[] output;

		try
		{
			// The certificate is parsed with the same provider. Any parse, key or cipher failure
			// makes the method return null.
			X509Certificate x509 = CryptoStore.parseCertificate(certificate, provider);
			PublicKey key = x509.getPublicKey();
			String algorithmName = key.getAlgorithm();
			Cipher cipher;

			// Same RSA transformation choice as ddwk, but with no NoPadding retry.
			if (algorithmName.compareToIgnoreCase("RSA") == 0)
			{
				try
				{
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				}
				catch (Exception e)
				{
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			}
			else
				cipher = getCipher(algorithmName);

			cipher.init(Cipher.ENCRYPT_MODE, key);
			output = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			output = null;
		}

		return output;
	}

	// Feeds data to a cipher created by gci
	@Keep
	public byte[] ende(Object obj, byte[] data)
	{
		byte[] output;

		try
		{
			// Cipher.update returns only whole blocks completed so far and may return null when
			// none completes. ende never calls doFinal, so bytes that do not fill a block stay
			// buffered in the cipher.
			output = ((Cipher)obj).update(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			output = null;
		}

		return output;
	}

	// Creates a symmetric cipher
	@Keep
	public Object gci(String algorithm, byte[] key, byte[] iv, boolean encrypt, boolean raw_key)
	{
		Cipher cipher = null;

		try
		{
			// The key spec takes only the part before the first slash; for example, AES/CBC gives
			// AES. With raw_key the requested mode is replaced by ECB/NoPadding and iv is ignored,
			// so each update transforms whole blocks with the bare key.
			String algorithmName = algorithm.split("/")[0];
			SecretKeySpec keySpec = new SecretKeySpec(key, algorithmName);

			if (raw_key)
				algorithm = algorithmName + "/ECB/NoPadding";

			cipher = provider != null ?
				Cipher.getInstance(algorithm, provider) :
				Cipher.getInstance(algorithm);

			if (iv == null || raw_key)
				cipher.init(encrypt? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec);
			else
			{
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				cipher.init(encrypt? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, ivSpec);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cipher = null;
		}

		return cipher;
	}

	@Keep
	public String[] getEncryptAlgorithms()
	{
		// Builds names in this class's own scheme: DESede becomes 3DES, ARC4 becomes RC4, and each
		// AES mode yields three entries, for 128, 192 and 256. Only transformations with no
		// padding part or with NoPadding count. RC4 matches a bare ARC4 entry or one whose mode
		// part is empty.
		if (encryptAlgorithms == null)
		{
			Set<String> result = new HashSet<String>();
			Set<String> algorithms;

			// With a provider only its Cipher services are read; otherwise Security.getAlgorithms
			// collects names from every installed provider.
			if (provider != null)
			{
				algorithms = new HashSet<String>();

				for (Provider.Service service : provider.getServices())
					if (service.getType().compareToIgnoreCase("Cipher") == 0)
						algorithms.add(service.getAlgorithm());
			}
			else
				algorithms = Security.getAlgorithms("Cipher");

			for (String algorithm : algorithms)
			{
				String[] parts = algorithm.split("/");

				if (matchesAlgorithm(parts, "DES", "CBC"))
					result.add("DES/CBC");

				if (matchesAlgorithm(parts, "DES", "ECB"))
					result.add("DES/ECB");

				if (matchesAlgorithm(parts, "DESEDE", "CBC"))
					result.add("3DES/CBC");

				if (matchesAlgorithm(parts, "DESEDE", "ECB"))
					result.add("3DES/ECB");

				if (matchesAlgorithm(parts, "AES", "CBC"))
				{
					result.add("AES128/CBC");
					result.add("AES192/CBC");
					result.add("AES256/CBC");
				}

				if (matchesAlgorithm(parts, "AES", "ECB"))
				{
					result.add("AES128/ECB");
					result.add("AES192/ECB");
					result.add("AES256/ECB");
				}

				if (matchesAlgorithm(parts, "ARC4", ""))
					result.add("RC4");

				if (matchesAlgorithm(parts, "BLOWFISH", "CBC"))
					result.add("Blowfish/CBC");

				if (matchesAlgorithm(parts, "BLOWFISH", "ECB"))
					result.add("Blowfish/ECB");
			}

			// The set removes duplicates; the array follows HashSet iteration order and is not
			// sorted.
			int i = 0;
			encryptAlgorithms = new String[result.size()];

			for (String s : result)
				encryptAlgorithms[i++] = s;
		}

		return encryptAlgorithms;
	}

	@Keep
	public String[] getHashAlgorithms()
	{
		// Keeps only MessageDigest names starting with SHA, compared case-sensitively, so other
		// digest families are never listed.
		if (hashAlgorithms == null)
		{
			if (provider != null)
			{
				List<String> list = new ArrayList<String>();

				for (Provider.Service service : provider.getServices())
					if (service.getType().compareToIgnoreCase("MessageDigest") == 0)
					{
						String algo = service.getAlgorithm();

						if (algo.startsWith("SHA"))
							list.add(algo);
					}

				hashAlgorithms = new String[list.size()];
				list.toArray(hashAlgorithms);
			}
			else
			{
				Set<String> set =
						Security.getAlgorithms("MessageDigest");

				List<String> list = new ArrayList<String>();

				for (String algo : set)
					if (algo.startsWith("SHA"))
						list.add(algo);

				hashAlgorithms = new String[list.size()];
				list.toArray(hashAlgorithms);
			}
		}

		return hashAlgorithms;
	}

	@Keep
	public String getName()
	{
		return provider != null ?
				provider.getName() :
				"Default";
	}

	@Keep
	public String[] getSignAlgorithms()
	{
		if (signAlgorithms == null)
		{
			// Offers at most the single entry RSA. It is present when any Signature algorithm name
			// contains WITHRSA in any case, such as SHA256withRSA; otherwise the array is empty.
			boolean rsa = false;

			if (provider != null)
			{
				for (Provider.Service service : provider.getServices())
					if (service.getType().compareToIgnoreCase("Signature") == 0
					    && service.getAlgorithm().toUpperCase().contains("WITHRSA"))
					{
						rsa = true;
						break;
					}
			}
			else
				for (String algorithm : Security.getAlgorithms("Signature"))
					if (algorithm.toUpperCase().contains("WITHRSA"))
					{
						rsa = true;
						break;
					}

			signAlgorithms = rsa ? new String[] { "RSA" } : new String[] { };
		}

		return signAlgorithms;
	}

	@Keep
	public boolean setEncryptAlgorithm(String algorithm)
	{
		// Reports only whether the name appears in getEncryptAlgorithms, ignoring case. A null or
		// empty name returns false.
		if (algorithm != null && algorithm.length() > 0)
		{
			String[] algorithms = getEncryptAlgorithms();

			for (String alg : algorithms)
				if (algorithm.compareToIgnoreCase(alg) == 0)
					return true;
		}

		return false;
	}

	@Keep
	boolean setHashAlgorithm(String algorithm)
	{
		// Succeeds whenever a MessageDigest can be created for the name, so a digest missing from
		// getHashAlgorithms can still pass.
		if (algorithm != null && algorithm.length() > 0)
		{
			try
			{
				MessageDigest digest = provider != null ?
					MessageDigest.getInstance(algorithm, provider) :
					MessageDigest.getInstance(algorithm);

				return digest != null;
			}
			catch (NoSuchAlgorithmException ignore)
			{
			}
		}

		return false;
	}

	@Keep
	public boolean setSignAlgorithm(String algorithm)
	{
		// Same check as setEncryptAlgorithm against getSignAlgorithms, so only RSA can succeed.
		if (algorithm != null && algorithm.length() > 0)
		{
			String[] algorithms = getSignAlgorithms();

			for (String alg : algorithms)
				if (algorithm.compareToIgnoreCase(alg) == 0)
					return true;
		}

		return false;
	}

	// Validates a certificate; returns 1 when the certificate cannot be parsed
	@Keep
	public int vc(byte[] certificate, boolean local_server, boolean local_browser, boolean use_app_validator, String storePassword)
	{
		int result;

		// The certificate is checked as a chain of one. The flags and store password go to
		// TrustChainValidator, and its result code is returned unchanged.
		try
		{
			X509Certificate x509 = CryptoStore.parseCertificate(certificate, provider);
			TrustChainValidator validator = new TrustChainValidator(storePassword);
			result = validator.validate(new X509Certificate[] { x509 }, local_server, local_browser, use_app_validator);
		}
		catch (CertificateException e)
		{
			result = 1;
		}

		return result;
	}

}
