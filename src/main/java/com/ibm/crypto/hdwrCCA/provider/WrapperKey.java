package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.Key;
import java.security.PrivateKey;

/**
 * Wraps a private key together with the hardware attributes
 * that describe it.
 */
public class WrapperKey implements Key {
	static final long serialVersionUID = 8237353858785312653L;
	private Key theKey; 
	private KeyHWAttributes keyAttributes;
	private static Debug debug;
	private static String className;
	
	private static final String[] decoded = {
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
	};
	static {
		debug = Debug.getInstance(unmask(maskedChars("")));
		className = unmask(maskedChars(""));
	}

	/**
	 * Initializes the key
	 */
	public WrapperKey(PrivateKey k, KeyHWAttributes ka)
	throws Exception {
		if (debug != null) {
			Object args[] = {k, ka};
			debug.entry(16384L, className, decoded[10], args);
		}

		
		// Hardware keys are refused unless the system property
		// holds the expected value.
		String propertyValue = System.getProperty(decoded[5]);
		if (debug != null) {
			debug.text(49152L, className, decoded[10], decoded[8] + propertyValue);
		}
		if (!(propertyValue == null? false : propertyValue.equalsIgnoreCase(decoded[12]))
			&& (k instanceof RSAPrivateHWKey || k instanceof DSAPrivateHWKey)) {
			Exception ex = new Exception(decoded[6]);
			if (debug != null) {
				debug.exception(16384L, className, decoded[10], ex);
				debug.exit(16384L, className, decoded[10]);
			}
			throw ex;
		}
		
		// Make sure that the attributes match the key's algorithm.
		if (k.getAlgorithm().equalsIgnoreCase(decoded[9]) && !(ka instanceof DSAKeyHWAttributes)) {
			Exception ex = new Exception(decoded[4]);
			if (debug != null) {
				debug.exception(16384L, className, decoded[10], ex);
				debug.exit(16384L, className, decoded[10]);
			}
			throw ex;
		}
		
		
		if (k.getAlgorithm().equalsIgnoreCase(decoded[7]) && !(ka instanceof RSAKeyHWAttributes)) {
			Exception ex = new Exception(decoded[11]);
			if (debug != null) {
				debug.exception(16384L, className, decoded[10], ex);
				debug.exit(16384L, className, decoded[10]);
			}
			throw ex;
		}
		
		theKey = k;
		keyAttributes = ka;
		if (debug != null) {
			debug.exit(16384L, className, decoded[10]);
		}
	}

	/**
	 * Returns an encoded representation of the key
	 * @see java.security.Key#getEncoded()
	 * @return encoded key
	 */
	@Override
	public byte[] getEncoded() {
		if (debug != null) {
			debug.entry(16384L, className, decoded[1]);
			debug.exit(16384L, className, decoded[1], theKey.getEncoded());
		}
		return theKey.getEncoded();
	}

	/**
	 * Returns the algorithm used to generate the key
	 * @see java.security.Key#getAlgorithm()
	 * @return key generation algorithm
	 */
	@Override
	public String getAlgorithm() {
		if (debug != null) {
			debug.entry(16384L, className, decoded[2]);
			debug.exit(16384L, className, decoded[2], theKey.getAlgorithm());
		}
		return theKey.getAlgorithm();
	}

	/**
	 * Returns the format of the key
	 * @see java.security.Key#getFormat()
	 * @return key format
	 */
	@Override
	public String getFormat() {
		if (debug != null) {
			debug.entry(16384L, className, decoded[0]);
			debug.exit(16384L, className, decoded[0], theKey.getFormat());
		}
		return theKey.getFormat();
	}

	/**
	 * Returns the key that this <code>WrapperKey</code> object represents
	 * 
	 * @return Return the key represented by this <code>WrapperKey</code>
	 * 		   object
	 */
	public Key getKey() {
		if (debug != null) {
			debug.entry(16384L, className, decoded[13]);
			debug.exit(16384L, className, decoded[13], theKey);
		}
		return theKey; 
	}
	
	/**
	 * Get the KeyHWAttributes object that describes the key attributes.
	 * 
	 * @return The key hardware attributes that describe the key.
	 */
	public KeyHWAttributes getKeyHWAttributes() {
		if (debug != null) {
			debug.entry(16384L, className, decoded[3]);
			debug.exit(16384L, className, decoded[3], keyAttributes);
		}
		return keyAttributes;
	}

	/**
	 * First step of unmasking a literal: a one-character literal gets
	 * its character masked once more.
	 */
	private static char[] maskedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length != 1) {
			return chars;
		}
		while (chars.length == 0) {
		}
		chars[0] ^= 0x49;
		return chars;
	}

	/**
	 * Second step of unmasking a literal: each character is XORed with
	 * a repeating five-value key.
	 */
	private static String unmask(char[] chars) {
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 34;
					break;
				default:
					key = 73;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
