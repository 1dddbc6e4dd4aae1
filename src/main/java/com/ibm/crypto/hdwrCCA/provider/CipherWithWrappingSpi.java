package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * CipherWithWrappingSpi is an abstract CipherSpi that implements
 * engineWrap and engineUnwrap on top of engineDoFinal.
 *
 */
public abstract class CipherWithWrappingSpi extends CipherSpi {
	
	// line up debug
	private static Debug debug ;  
	private static String className ; 

	private static final String[] strings;
	
	/**
	* Static initializer to decode the class's strings and set up Debug
	* and classname.
	*/
	static {
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			decoded[i] = decode(toChars(encoded[i]));
		strings = decoded;
		debug = Debug.getInstance(decode(toChars("")));  
		className = decode(toChars("")); 
	}
    
    /**
     * Wrap a key by encrypting its encoding.
     * 
     * @param key the key to be wrapped.
     * 
     * @return the wrapped key, or null if the padding was bad.
     * 
     * @exception IllegalBlockSizeException if the length of the
     * encoding of the key does not fit this cipher.
     * 
     * @exception InvalidKeyException if the key has no encoding.
     */
    @Override
    protected final byte[] engineWrap(Key key) throws 
		IllegalBlockSizeException, InvalidKeyException {
		final String methodName = strings[0];
       	byte[] wrappedKey = null;
		if (debug != null) 
			debug.entry(16384L, 
				className, methodName, key);
		try {
       	    byte[] encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0) {
				if (debug != null)
				    debug.text(16384L, className, 
						methodName, strings[1]);
                throw new InvalidKeyException(strings[1]);
            }
			// "wrapped" key is the same as encrypted object
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException bpe) {
			if (debug != null) {
				debug.exception(16384L, className, 
					methodName, bpe);
			}
		}
		if (debug != null) 
			debug.exit(16384L, className, methodName,
				wrappedKey);
		return wrappedKey;
		
    }
    
    /**
     * Unwrap a previously wrapped key.
     * 
     * @param wrappedKey the key to be unwrapped.
     *  
     * @param wrappedKeyAlgorithm the algorithm associated with the 
     * wrapped key.
     *
     * @param wrappedKeyType the type of the wrapped key. This must be
     * one of SECRET_KEY, PRIVATE_KEY, or PUBLIC_KEY.
     *  
     * @return the unwrapped key, or null for any other key type.
     * 
     * @exception NoSuchAlgorithmException if no installed providers
     * can create a key of type wrappedKeyType for the
     * wrappedKeyAlgorithm.
     * 
     * @exception InvalidKeyException if wrappedKey cannot be decrypted.
     */
    @Override
    protected final Key engineUnwrap(byte[] wrappedKey, String 
		wrappedKeyAlgorithm, int wrappedKeyType) throws 
		InvalidKeyException, NoSuchAlgorithmException {
		final String methodName = strings[7];
		Key returnKey = null;
		if (debug != null) {
			Object[] parms = new Object[] 
				{wrappedKey, wrappedKeyAlgorithm, 
				 new Integer(wrappedKeyType)};
			debug.entry(16384L, className, 
				methodName, parms);
		}
		byte[] wrappedKeyBytes = null;
		try {
       	    wrappedKeyBytes = engineDoFinal(wrappedKey, 0, 
				wrappedKey.length);
		} catch (BadPaddingException bpe) {
			if (debug != null)
            	debug.exception(16384L, className, 
					methodName, bpe);
			InvalidKeyException ike = new InvalidKeyException();
			throw ike;
		} catch (IllegalBlockSizeException ibse) {
			if (debug != null)
            	debug.exception(16384L, className, 
					methodName, ibse);
			InvalidKeyException ike = new InvalidKeyException();
			throw ike;
		}
		switch (wrappedKeyType) {
			case Cipher.PUBLIC_KEY : returnKey = toPublicKey(
					wrappedKeyBytes, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY : returnKey = toPrivateKey(
					wrappedKeyBytes, wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY : returnKey = toSecretKey(
					wrappedKeyBytes, wrappedKeyAlgorithm);
				break;
		}
        if (debug != null) 
            debug.exit(16384L, className, 
				methodName, returnKey);
		return returnKey;
    }
	
	/**
	 * Take an encoded public key (ASN.1 DER encoding) and make
	 * PublicKey object from it.
	 *
	 * @param keyBytes the public key (ASN.1 DER encoding)
	 * @param algorithm the algorithm associated with the key
	 *
	 * @return the public key, or null if the encoding is invalid.
	 * 
	 * @exception NoSuchAlgorithmException if no installed providers
     * can create a key factory for the algorithm.
	 */
	private final PublicKey toPublicKey(byte[] keyBytes, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
		final String methodName = strings[6];
		PublicKey publicKey = null;
		if (debug != null) {
			Object[] parms = new Object[] 
				{keyBytes, algorithm};
			debug.entry(8192L, 
				className, methodName, parms);
		}
		try {
			KeyFactory kf = null; 
			if (Security.getProvider(strings[3]) == null)
				kf = KeyFactory.getInstance(algorithm, strings[5]);
			else
				kf = KeyFactory.getInstance(algorithm, strings[3]);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
			publicKey = kf.generatePublic(pubKeySpec);
		} catch (NoSuchAlgorithmException nsae) {
			if (debug != null)
				debug.exception(8192L,
					className, methodName, nsae);	
			try {
				KeyFactory kf = KeyFactory.getInstance(algorithm);
				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
				publicKey = kf.generatePublic(pubKeySpec);
			} catch (NoSuchAlgorithmException e) {
				if (debug != null)
					debug.exception(8192L,
						className, methodName, e);	
				throw new NoSuchAlgorithmException(
					strings[2] + algorithm + strings[4]);
			} catch (InvalidKeySpecException e) {
				if (debug != null)
					debug.exception(8192L,
						className, methodName, e);	
			}
		} catch (InvalidKeySpecException e) {
			if (debug != null)
				debug.exception(8192L,
					className, methodName, e);	
		} catch (NoSuchProviderException e) {
			if (debug != null)
				debug.exception(8192L,
					className, methodName, e);	
		}
		if (debug != null) 
			debug.exit(8192L, 
				className, methodName, publicKey);
		return publicKey;
	}
	
	
	/**
	 * Take an encoded private key (PKCS#8 encoding) and make
	 * PrivateKey object from it.
	 *
	 * @param keyBytes the private key (PKCS#8 encoding)
	 * @param algorithm the algorithm associated with the key
	 *
	 * @return the private key, or null if the encoding is invalid.
	 * 
	 * @exception NoSuchAlgorithmException if no installed providers
     * can create a key factory for the algorithm.
	 */
	private final PrivateKey toPrivateKey(byte[] keyBytes, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
		final String methodName = strings[10];
		PrivateKey privateKey = null;
		if (debug != null) {
			Object[] parms = new Object[] 
				{keyBytes, algorithm};
			debug.entry(8192L, 
				className, methodName, parms);
		}
		try {
			KeyFactory kf = null; 
			if (Security.getProvider(strings[9]) == null)
				kf = KeyFactory.getInstance(algorithm, strings[5]);
			else
				kf = KeyFactory.getInstance(algorithm, strings[3]);
			PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(keyBytes);
			privateKey = kf.generatePrivate(privKeySpec);
		} catch (NoSuchAlgorithmException nsae) {
			if (debug != null)
				debug.exception(8192L,
					className, methodName, nsae);	
			try {
				KeyFactory kf = KeyFactory.getInstance(algorithm);
				PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(keyBytes);
				privateKey = kf.generatePrivate(privKeySpec);
			} catch (NoSuchAlgorithmException e) {
				if (debug != null)
					debug.exception(8192L,
						className, methodName, e);	
				throw new NoSuchAlgorithmException(
					strings[2] + algorithm + strings[4]);
			} catch (InvalidKeySpecException e) {
				if (debug != null)
					debug.exception(8192L,
						className, methodName, e);	
			}
		} catch (InvalidKeySpecException e) {
			if (debug != null)
				debug.exception(8192L,
					className, methodName, e);	
		} catch (NoSuchProviderException e) {
			if (debug != null)
				debug.exception(8192L,
					className, methodName, e);	
		}
		if (debug != null) 
			debug.exit(8192L, 
				className, methodName, privateKey);
		return privateKey;
	}
	
	
	/**
	 * Take an encoded secret key and make SecretKey object from it.
	 *
	 * @param keyBytes the secret key
	 * @param algorithm the algorithm associated with the key
	 *
	 * @return the secret key.
	 */
	private final SecretKey toSecretKey(byte[] keyBytes, String algorithm) {
		final String methodName = strings[8];
		SecretKey secretKey = new SecretKeySpec(keyBytes, algorithm);
		if (debug != null) {
			Object[] parms = new Object[] 
				{keyBytes, algorithm};
			debug.entry(8192L, 
				className, methodName, parms);
			debug.exit(8192L, 
				className, methodName, secretKey);
		}
		return secretKey;
	}

	// strings of one character carry an extra fixed mask
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x5a;
		return chars;
	}

	// xor every character with a key that repeats every five positions
	private static String decode(char[] chars) {
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
				case 0: mask = 97; break;
				case 1: mask = 10; break;
				case 2: mask = 34; break;
				case 3: mask = 28; break;
				default: mask = 90; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
