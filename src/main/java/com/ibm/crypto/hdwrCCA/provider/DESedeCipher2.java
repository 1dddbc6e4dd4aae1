/*
 * Validates and stores a triple-DES key for the DesCipher parent. setKey accepts a key only when
 * its algorithm matches either of two names, its format matches one name, its encoding is non-null
 * and it is 24 bytes long. Each failure throws InvalidKeyException with a message from the s
 * table, after a trace line when debugging is on. init just calls setKey and ignores its
 * parameters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

class DESedeCipher2 extends DesCipher implements com.ibm.crypto.hdwrCCA.provider.DESConstants {

	/**
	 * Trace labels and exception messages built once at class load; s[0] labels both setKey and
	 * init traces.
	 */
	private static final String s[] = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	private static Debug debug = null;
	private static String className = null;

	static {
		debug =
                Debug.getInstance(decodeString(decodeChars("")));
			className = decodeString(decodeChars(""));
	}

	/**
	 * Constructor.
	 *
	 */
	DESedeCipher2() {
		// Construction only emits entry and exit traces; no key exists until setKey or init runs.
		if (debug != null) { 
			debug.entry(16384L, className, s[9])
			;
		}
		if (debug != null) { 
			debug.exit(16384L, className, s[9])
			; 	
		}
	}

	/**
    Initialize the key.
	*/
	@Override
	void setKey(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, s[0], 
					key)
			;
		}
		// A null key is rejected without a debug.text line, unlike the checks below.
		if (key == null) {
			throw new InvalidKeyException(s[4]);
		}

		// Case-insensitive match against the two accepted algorithm names, s[7] and s[2].
		if (!key.getAlgorithm().equalsIgnoreCase(s[7]) 
				&& !key.getAlgorithm().equalsIgnoreCase(s[2]) ) {
			if (debug != null) {
				debug.text(16384L, className, s[0], s[5])
				;
			}
			throw new InvalidKeyException(s[5]);
		}
		if(key.getFormat().equalsIgnoreCase(s[8]) == false) {
			if (debug != null) {
				debug.text(16384L, className, s[0], s[3])
				;
			}
			throw new InvalidKeyException(s[3]);
		}
		// getEncoded may return null for keys without an encoding, hence this separate check.
		byte[] newKey = key.getEncoded();
		if (newKey == null) {
			if (debug != null) {
				debug.text(16384L, className, s[0], s[6])
				;
			}
			throw new InvalidKeyException(s[6]);
		}

		// Triple-DES key must be 24 bytes
		if (newKey.length != 24) {
			if (debug != null) {
				debug.text(16384L, className, s[0], s[1])
				;
			}
			throw new InvalidKeyException(s[1]);
		}
		
		// Replaces the inherited key field only after every check has passed, so a rejected key
		// leaves any earlier key in place.
		this.key = newKey;
		if (debug != null) {
			debug.exit(16384L, className, s[0])
			;
		}
	}

	@Override
	void init(Key key, AlgorithmParameterSpec params) 
			throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, s[0], key, 
					params)
			;
		}

		// A failing setKey propagates and skips the exit trace.
		setKey(key);

		if (debug != null) {
			debug.exit(16384L, className, s[0])
			;
		}
		return;
	}

	// XORs each character with a position-dependent key byte
	private static String decodeString(char a[]) {
		// Same scheme as in BlockCipherWrapper with its own key cycle: position i uses case i % 5,
		// so position 6 is XORed with 111.
		if (a.length == 0) return "";
		int length = a.length;
		int i = 0;
		do {
			char c5;
			switch (i % 5)
			{
			case 0:
				c5 = (char) 58;
				break;

			case 1:
				c5 = (char) 111;
				break;

			case 2:
				c5 = (char) 2;
				break;

			case 3:
				c5 = (char) 86;
				break;

			default:
				c5 = (char) 88;
				break;
			}
			a[i] = (char) (a[i] ^ c5);
			i++;
		} while (i < length);
		return (new String(a)).intern();
	}

	// A single-character string gets its character pre-scrambled
	private static char[] decodeChars(String s1) {
		// Returns arrays of any length but 1 unchanged; a single character is first XORed with
		// 0x58.
		char ac[] = s1.toCharArray();
		int length;
		do {
			length = ac.length;
			if (length != 1)
				return ac;
		} while (length == 0);
		ac[0] ^= 0x58;
		return ac;
	}
}
