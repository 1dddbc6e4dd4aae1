/*
 * Sets up the JCA provider table: each service call maps a "Type.Algorithm" key to a class of this
 * package and maps each alias to that algorithm name. ensureInitialized reads the coprocessor
 * capabilities at most once per class load, under the class lock. isVerified tells whether a class
 * came from the same code location as this provider.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers every service of this package by class name.
 * Services reach the coprocessor through HIKM; they call
 * {@link #ensureInitialized()} and {@link #isVerified(Class)} from their
 * constructors.
 */
public final class IBMJCECCA extends Provider {

	private static final long serialVersionUID = 1L;

	/**
	 * Class names are joined straight onto this prefix, so it has to end with a dot.
	 */
	private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

	/**
	 * Read and written only inside the synchronized ensureInitialized.
	 */
	private static boolean initialized = false;

	public IBMJCECCA() {
		super("IBMJCECCA", "1.0", "JCE provider for the cryptographic coprocessor (CCA)");

		service("MessageDigest", "SHA-1", "SHA", "SHA", "SHA1");
		service("MessageDigest", "SHA-256", "SHA2", "SHA256");
		service("MessageDigest", "SHA-384", "SHA3", "SHA384");
		service("MessageDigest", "MD5", "MD5");

		service("Signature", "SHA1withRSA", "SHA1withRSA");
		service("Signature", "SHA256withRSA", "SHA2withRSA", "SHA2withRSA");
		service("Signature", "MD5withRSA", "MD5withRSA");
		service("Signature", "MD2withRSA", "MD2withRSA");
		service("Signature", "SHA1withDSA", "SHA1withDSA", "DSA", "SHAwithDSA");
		service("Signature", "NONEwithDSA", "DatawithDSA", "RawDSA");

		service("Cipher", "AES", "AESCipher");
		service("Cipher", "DES", "DESCipher");
		service("Cipher", "DESede", "DESedeCipher", "TripleDES");
		service("Cipher", "RSA", "RSA");
		service("Cipher", "DES/CBC/NoPadding", "DCNP");
		service("Cipher", "PBEWithMD2AndDES", "PBEWithMD2AndDESCipher");
		service("Cipher", "PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher");
		service("Cipher", "PBEWithMD5AndDES", "PBEWithMD5AndDESCipher");
		service("Cipher", "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher");
		service("Cipher", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher");
		service("Cipher", "PBEWithSHA1AndTripleDES", "PBEWithSHA1AndTripleDESCipher");
		service("Cipher", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher");
		service("Cipher", "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd3KeyTripleDESCipher",
				"PBEWithSHA1AndDESede");

		service("Mac", "HmacMD2", "HmacMD2");
		service("Mac", "PBM", "PBM", "PasswordBasedMac");

		service("KeyGenerator", "AES", "AESKeyGenerator");
		service("KeyGenerator", "DES", "DESKeyGenerator");
		service("KeyGenerator", "DESede", "DESedeKeyGenerator", "TripleDES");
		service("KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator");

		service("KeyPairGenerator", "RSA", "RSAKeyPairGenerator");
		service("KeyPairGenerator", "DSA", "DSAKeyPairGenerator");
		service("KeyFactory", "RSA", "RSAKeyFactory");
		service("KeyFactory", "DSA", "DSAKeyFactory");

		service("SecretKeyFactory", "AES", "AESKeyFactory");
		service("SecretKeyFactory", "DES", "DESKeyFactory");
		service("SecretKeyFactory", "DESede", "DESedeKeyFactory", "TripleDES");
		// The PBE factory is aliased under every PBE cipher name, so
		// SecretKeyFactory.getInstance("PBEWithMD5AndDES") resolves to PBEKeyFactory.
		service("SecretKeyFactory", "PBE", "PBEKeyFactory", "PBEWithMD2AndDES", "PBEWithMD2AndTripleDES",
				"PBEWithMD5AndDES", "PBEWithMD5AndTripleDES", "PBEWithSHA1AndDES", "PBEWithSHA1AndTripleDES",
				"PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd3KeyTripleDES");
		service("SecretKeyFactory", "PKCS5Key", "PKCS5DerivedKeyFactory", "PKCS5DerivedKey");

		service("AlgorithmParameters", "AES", "AESParameters");
		service("AlgorithmParameters", "DES", "DESParameters");
		service("AlgorithmParameters", "DESede", "DESedeParameters", "TripleDES");
		service("AlgorithmParameters", "DSA", "DSAParameters");
		service("AlgorithmParameters", "PBE", "PBEParameters");
		service("AlgorithmParameters", "PBM", "PBMParameters");
		service("AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator");

		service("KeyStore", "JCECCAKS", "JceCCAKeyStore");
		service("KeyStore", "JCE4758KS", "Jce4758KeyStore");
		service("KeyStore", "JCA4758KS", "Jca4758KeyStore");
		service("KeyStore", "JCERACFKS", "JceRACFKeyStore");

		service("CertificateFactory", "X.509", "X509Factory", "X509");
	}

	/** Registers a class of this package under a name and its aliases. */
	private void service(String type, String algorithm, String className, String... aliases) {
		// Example: service("Cipher", "DESede", "DESedeCipher", "TripleDES") puts Cipher.DESede
		// pointing to the full DESedeCipher class name, and Alg.Alias.Cipher.TripleDES pointing to
		// DESede.
		put(type + "." + algorithm, PACKAGE + className);
		for (String alias : aliases) {
			// An alias entry holds the algorithm name, not a class, which is the form Provider
			// resolves aliases from.
			put("Alg.Alias." + type + "." + alias, algorithm);
		}
	}

	/**
	 * Reads the coprocessor's capabilities once, so that the flags of
	 * CryptoCapabilities are set before any service uses them.
	 */
	static synchronized void ensureInitialized() {
		if (initialized) {
			return;
		}
		// The flag is set before the read, so a failed read is not tried again, and a reentrant
		// call on the same thread returns at once.
		initialized = true;
		try {
			// The object is made only for the side effects of its constructor.
			new CryptoCapabilities();
		} catch (RuntimeException e) {
			// the capabilities were read before the print option lookup failed
		}
	}

	/**
	 * True when the class was loaded from the same code source as this
	 * provider, that is, it is one of the provider's own classes.
	 */
	static boolean isVerified(Class<?> c) {
		// getCodeSource may return null, for example for classes without a code location; both
		// nulls count as not verified.
		CodeSource own = IBMJCECCA.class.getProtectionDomain().getCodeSource();
		CodeSource other = c.getProtectionDomain().getCodeSource();
		// A null location for this provider gives false; a null location for the other class makes
		// equals false.
		return own != null && other != null && own.getLocation() != null
				&& own.getLocation().equals(other.getLocation());
	}
}
