/*
 * Secret key factory that converts PKCS5DerivedKeySpec to PKCS5DerivedKey and back.
 * engineGenerateSecret accepts only that spec and hands it to the key's constructor.
 * engineGetKeySpec parses a key's DER encoding in the order PKCS5DerivedKey.getEncoded writes it.
 * engineTranslateKey returns PKCS5DerivedKey instances unchanged and rebuilds other keys by going
 * through a spec and engineGenerateSecret. Failures surface as InvalidKeySpecException or
 * InvalidKeyException, with messages from the static string table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

	private static Debug debug;
	private static String className;
	private static final String strings[];

	// Decodes the obfuscated string table, then the debug instance and class name
	static {
		// Table of 12 strings, filled by the same loop scheme as in PKCS5DerivedKey but with this
		// class's own XOR keys.
		final String unscrambledStrings[] = new String[12];
		String encodedString = "";
		int index = -1;
		decodeStrings: while (true) {
			final String unXorString = fromXorChars(toXorChars(encodedString));
			switch (index) {
			case -1:
				encodedString = "";
				index = 0;
				unscrambledStrings[0] = unXorString;
				break;
			case 0:
				encodedString = "";
				index = 1;
				unscrambledStrings[1] = unXorString;
				break;
			case 1:
				encodedString = "";
				index = 2;
				unscrambledStrings[2] = unXorString;
				break;
			case 2:
				encodedString = "";
				index = 3;
				unscrambledStrings[3] = unXorString;
				break;
			case 3:
				encodedString = "";
				index = 4;
				unscrambledStrings[4] = unXorString;
				break;
			case 4:
				encodedString = "";
				index = 5;
				unscrambledStrings[5] = unXorString;
				break;
			case 5:
				encodedString = "";
				index = 6;
				unscrambledStrings[6] = unXorString;
				break;
			case 6:
				encodedString = "";
				index = 7;
				unscrambledStrings[7] = unXorString;
				break;
			case 7:
				encodedString = "";
				index = 8;
				unscrambledStrings[8] = unXorString;
				break;
			case 8:
				encodedString = "";
				index = 9;
				unscrambledStrings[9] = unXorString;
				break;
			case 9:
				encodedString = "";
				index = 10;
				unscrambledStrings[10] = unXorString;
				break;
			case 10:
				unscrambledStrings[11] = unXorString;
				break decodeStrings;
			}
		}

		strings = unscrambledStrings;

		encodedString = "";
		index = -1;
		// The first decoded value selects the Debug instance, and the second becomes className for
		// tracing.
		decodeDebug: while (true) {
			final String unXorString = fromXorChars(toXorChars(encodedString));
			switch (index) {
			case -1:
				encodedString = "";
				index = 0;
				debug = Debug.getInstance(unXorString);
				break;
			case 0:
				className = unXorString;
				break decodeDebug;
			}
		}
	}

	protected javax.crypto.SecretKey engineGenerateSecret(
			java.security.spec.KeySpec keySpec)
			throws java.security.spec.InvalidKeySpecException {

		if (debug != null) {
			debug.entry(16384L, className,
					strings[7], keySpec);
		}
		// Any other spec type is rejected, for example a PBEKeySpec.
		if ((keySpec == null) || !(keySpec instanceof PKCS5DerivedKeySpec)) {
			if (debug != null) {
				debug.text(16384L, className,
						strings[7], strings[4]);
			}
			throw new InvalidKeySpecException(strings[4]);
		}
		// With tracing on, a separate key is built just for the trace, so derivation runs twice
		// and the returned key is a different instance.
		if (debug != null) {
			debug.exit(16384L, className,
					strings[7],
					new PKCS5DerivedKey((PKCS5DerivedKeySpec) keySpec));
		}
		return new PKCS5DerivedKey((PKCS5DerivedKeySpec) keySpec);
	}

	protected java.security.spec.KeySpec engineGetKeySpec(SecretKey key,
			Class keySpec) throws java.security.spec.InvalidKeySpecException {

		if (debug != null) {
			debug.entry(16384L, className,
					strings[0], key, keySpec);
		}

		try {
			// The format comparison ignores case.
			if ((key == null) || !(key instanceof SecretKey)
					|| !key.getFormat().equalsIgnoreCase(strings[2])) {
				if (debug != null) {
					debug.text(16384L, className,
							strings[0], strings[3]);
				}
				throw new InvalidKeySpecException(strings[3]);
			}

			// The required spec class is loaded by name. A ClassNotFoundException is reported by
			// the outer catch with its message appended.
			Class counterClass = Class.forName(strings[5]);

			// The requested class must be the loaded class or one of its subclasses.
			if ((keySpec == null) || !counterClass.isAssignableFrom(keySpec)) {
				if (debug != null) {
					debug.text(16384L, className,
							strings[0], strings[4]);
				}
				throw new InvalidKeySpecException(strings[4]);
			}

			DerInputStream derIs = null;
			try {
				byte encodedKey[] = key.getEncoded();
				derIs = new DerInputStream(encodedKey);
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
							className, strings[0], ioe);
				}
				throw new InvalidKeySpecException(strings[1]);
			}

			// the derived key itself is not part of the spec
			try {
				derIs.getOctetString();
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
							className, strings[0], ioe);
				}
				throw new InvalidKeySpecException(strings[1]);
			}

			byte[] encodedPassword = null;
			try {
				encodedPassword = derIs.getOctetString();
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
							className, strings[0], ioe);
				}
				throw new InvalidKeySpecException(strings[1]);
			}

			// Reverses the key's 7-bit conversion; a byte above 0x7F loses its high bit, so 0xC1
			// becomes 'A'.
			char[] password = new char[encodedPassword.length];

			for (int i = 0; i < password.length; i++)
				password[i] = (char) (encodedPassword[i] & 0x7F);

			byte[] salt = null;
			try {
				salt = derIs.getOctetString();
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
							className, strings[0], ioe);
				}
				throw new InvalidKeySpecException(strings[1]);
			}

			int iterations = 0;
			try {
				// intValue keeps only the low 32 bits of the DER integer.
				iterations = derIs.getInteger().intValue();
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
							className, strings[0], ioe);
				}
				throw new InvalidKeySpecException(strings[1]);
			}

			int keyLen = 0;
			try {
				keyLen = derIs.getInteger().intValue();
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
							className, strings[0], ioe);
				}
				throw new InvalidKeySpecException(strings[1]);
			}

			String encrFunction = null;
			try {
				// Read as a PrintableString, matching the putPrintableString call in
				// PKCS5DerivedKey.getEncoded.
				encrFunction = derIs.getDerValue().getPrintableString();
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
							className, strings[0], ioe);
				}
				throw new InvalidKeySpecException(strings[1]);
			}

			PKCS5DerivedKeySpec retVal = new PKCS5DerivedKeySpec(password,
					salt, iterations, keyLen, encrFunction);

			// Wipes the local password copies only after the spec has been constructed from them.
			Arrays.fill(password, ' ');
			Arrays.fill(encodedPassword, (byte) 0x00);

			return retVal;
		} catch (ClassNotFoundException cnfe) {
			if (debug != null) {
				debug.exception(16384L, className,
						strings[0], cnfe);
			}
			throw new InvalidKeySpecException(strings[6]
					+ cnfe.getMessage());
		}
	}

	protected javax.crypto.SecretKey engineTranslateKey(
			javax.crypto.SecretKey key)
			throws java.security.InvalidKeyException {

		if (debug != null) {
			debug.entry(16384L, className,
					strings[9], key);
		}
		try {
			// A null key is rejected before any type check.
			if (key == null) {
				if (debug != null) {
					debug.text(16384L, className,
							strings[8], strings[3]);
				}
				throw new InvalidKeyException(strings[3]);
			}

			if (key instanceof PKCS5DerivedKey) {
				if (debug != null) {
					debug.exit(16384L, className,
							strings[11], key);
				}
				return key;
			}

			// Round-trips a foreign key through its encoding. The new key re-derives its bytes
			// from password, salt, count, length and digest name, so the first encoded value never
			// reaches the result.
			PKCS5DerivedKeySpec ks = (PKCS5DerivedKeySpec) engineGetKeySpec(
					key, PKCS5DerivedKeySpec.class);
			if (debug != null) {
				debug.exit(16384L, className,
						strings[8], engineGenerateSecret(ks));
			}
			return engineGenerateSecret(ks);
		} catch (InvalidKeySpecException ikse) {
			if (debug != null) {
				debug.exception(16384L, className,
						strings[8], ikse);
			}
			throw new InvalidKeyException(strings[10] + ikse.getMessage());
		}
	}

	/**
	 * Only a one-character string has its first character XORed; other lengths pass through
	 * unchanged.
	 */
	private static char[] toXorChars(String src) {
		char[] test = src.toCharArray();
		if (test.length < 2) {
			if (test.length == 0) {
				return test;
			}
			test[0] ^= 'C';
		}
		return test;
	}

	/**
	 * XORs each character in place with one of five keys chosen by position modulo 5, then interns
	 * the result.
	 */
	private static String fromXorChars(char[] src) {
		for (int i = 0; i < src.length; i++) {
			int key = 0;
			switch (i % 5) {
			case 0:
				key = 0x0D;
				break;
			case 1:
				key = 'T';
				break;
			case 2:
				key = '|';
				break;
			case 3:
				key = 0x05;
				break;
			default:
				key = 'C';
			}
			src[i] ^= key;
		}
		return (new String(src)).intern();
	}
}
