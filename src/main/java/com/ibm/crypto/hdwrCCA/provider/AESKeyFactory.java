/*
 * Converts between AES secret keys and key specifications for a SecretKeyFactory of this provider,
 * after a constructor check through IBMJCECCA.isVerified. engineGenerateSecret builds an AESKey
 * from a SecretKeySpec, a KeyLabelKeySpec or an AESKeySpec. engineGetKeySpec turns an AES
 * SecretKey back into an AESKeySpec holding its encoded bytes and its format. engineTranslateKey
 * returns AESKey instances as they are and rebuilds other keys by chaining those two methods.
 * Messages, names and the debug channel come from static fields built by xorChars and
 * charsToString when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AESKeyFactory extends SecretKeyFactorySpi {

	/**
	 * Methods refer to entries only by index, so reordering entries changes which message or name
	 * each check uses.
	 */
	private static final String[] strings = {
			/* 0 */ charsToString(xorChars("")),
			/* 1 */ charsToString(xorChars("")),
			/* 2 */ charsToString(xorChars("")),
			/* 3 */ charsToString(xorChars("")),
			/* 4 */ charsToString(xorChars("")),
			/* 5 */ charsToString(xorChars("")),
			/* 6 */ charsToString(xorChars("")),
			/* 7 */ charsToString(xorChars("")),
			/* 8 */ charsToString(xorChars("")),
			/* 9 */ charsToString(xorChars("")),
			/* 10 */ charsToString(xorChars("")),
			/* 11 */ charsToString(xorChars("")),
			/* 12 */ charsToString(xorChars("")),
			/* 13 */ charsToString(xorChars("")),
			/* 14 */ charsToString(xorChars("")),
			/* 15 */ charsToString(xorChars("")) };

	/**
	 * Every trace call in this class first tests this field for null, so tracing costs only that
	 * test when it is off.
	 */
	private static Debug debug = Debug.getInstance(charsToString(xorChars("")));
	private static String className = charsToString(xorChars(""));

	/**
	 * If verification fails, the SecurityException leaves after the entry trace without an exit
	 * trace.
	 */
	public AESKeyFactory() {
		if (AESKeyFactory.debug != null) {
			AESKeyFactory.debug.entry(16384L, AESKeyFactory.className, AESKeyFactory.strings[12]);
		}

		// Refuse construction unless the provider permits this class.

		if (false == IBMJCECCA.isVerified(this.getClass())) {
			throw new SecurityException(AESKeyFactory.strings[15]);
		}

		if (AESKeyFactory.debug != null) {
			AESKeyFactory.debug.exit(16384L, AESKeyFactory.className, AESKeyFactory.strings[12]);
		}
	}

	/**
	 * Generates a <code>SecretKey</code> object from the provided key
	 * specification (key material).
	 *
	 * @param keySpec
	 *        the specification (key material) of the secret key.
	 */
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		// Only AESKeySpec, SecretKeySpec and KeyLabelKeySpec inputs are accepted; null and any
		// other spec type end in InvalidKeySpecException with the strings[10] message.
		if (AESKeyFactory.debug != null) {
			AESKeyFactory.debug.entry(16384L, AESKeyFactory.className, AESKeyFactory.strings[1], keySpec);
		}

		// Validate input:

		if (null == keySpec || !(keySpec instanceof AESKeySpec
				|| keySpec instanceof SecretKeySpec
				|| keySpec instanceof KeyLabelKeySpec)) {

			if (AESKeyFactory.debug != null) {
				AESKeyFactory.debug.text(16384L, AESKeyFactory.className, AESKeyFactory.strings[1], AESKeyFactory.strings[10]);
				AESKeyFactory.debug.exit(16384L, AESKeyFactory.className, AESKeyFactory.strings[12]);
			}

			throw new InvalidKeySpecException(AESKeyFactory.strings[10]);
		}

		// Instantiate SecretKey and return it:

		AESKey rc = null;

		try {
			// A SecretKeySpec is tested first, and its encoded bytes go through AESKeySpec with
			// the default type, so the length must be 16, 24 or 32 bytes.
			if (keySpec instanceof SecretKeySpec) {
				byte[] key = ((SecretKeySpec)keySpec).getEncoded();
				AESKeySpec myAESKeySpec = new AESKeySpec(key);
				rc = new AESKey(myAESKeySpec.getKey());
			}
			// Handle getting a KeySpec with an embedded key label.
			else if (keySpec instanceof KeyLabelKeySpec) {
				KeyLabelKeySpec keyLabelKeySpec = (KeyLabelKeySpec)keySpec;
				byte[] keyLabel = keyLabelKeySpec.getLabelBytes();
				// Label specs give a key built from the strings[7] type and the label bytes;
				// strings[7] is also one of the formats engineGetKeySpec accepts.
				rc = new AESKey(AESKeyFactory.strings[7], keyLabel);
			} else if (keySpec instanceof AESKeySpec) {
				AESKeySpec aesKeySpec = (AESKeySpec)keySpec;
				// An AESKeySpec keeps its own type, and its length rules were already applied by
				// its constructor.
				rc = new AESKey(aesKeySpec.getType(), aesKeySpec.getKey());
			}
			else {
				AESKeySpec aesKeySpec = (AESKeySpec)keySpec;
				rc = new AESKey(aesKeySpec.getKey());
			}
		} catch (InvalidKeyException e) {
			if (AESKeyFactory.debug != null) {
				AESKeyFactory.debug.exception(16384L, AESKeyFactory.className, AESKeyFactory.strings[1], e);
			}
			// Key construction failures are reported as InvalidKeySpecException, keeping only the
			// message, as this SPI method declares.
			throw new InvalidKeySpecException(e.getMessage());
		}

		if (AESKeyFactory.debug != null) {
			AESKeyFactory.debug.exit(16384L, AESKeyFactory.className, AESKeyFactory.strings[1], rc);
		}

		return rc;
	}

	/**
	 * Returns a specification (key material) of the given key object in the
	 * requested format.
	 *
	 * @param key
	 *        the key
	 * @param keySpec
	 *        the requested format <code>Class</code> in which the key
	 *        material should be returned
	 */
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
		if (AESKeyFactory.debug != null) {
			AESKeyFactory.debug.entry(16384L, AESKeyFactory.className, AESKeyFactory.strings[1], keySpec);
		}

		KeySpec rc = null;

		try {
			// First, ensure the key is good:
			if (null == key || !(key instanceof SecretKey)
					|| !key.getAlgorithm().equalsIgnoreCase(AESKeyFactory.strings[3])) {

				// A null key is rejected before getAlgorithm is called; the algorithm must match
				// strings[3], ignoring case.
				throw new InvalidKeySpecException(AESKeyFactory.strings[11]);
			}

			// Now, check the keySpec:
			String format = key.getFormat();
			// The requested class is accepted when the class named by strings[0] is the same as it
			// or a supertype of it; a failed lookup is handled below.
			Class accepted = Class.forName(AESKeyFactory.strings[0]);

			if (null == keySpec || !accepted.isAssignableFrom(keySpec)) {
				if (AESKeyFactory.debug != null) {
					AESKeyFactory.debug.text(16384L, AESKeyFactory.className, AESKeyFactory.strings[6], AESKeyFactory.strings[10]);
				}

				throw new InvalidKeySpecException(AESKeyFactory.strings[10]);
			} else if (!AESKeyFactory.strings[9].equalsIgnoreCase(format)
					&& !AESKeyFactory.strings[5].equalsIgnoreCase(format)
					&& !AESKeyFactory.strings[7].equalsIgnoreCase(format)) {

				if (AESKeyFactory.debug != null) {
					AESKeyFactory.debug.text(16384L, AESKeyFactory.className, AESKeyFactory.strings[6], AESKeyFactory.strings[2]);
				}

				// The key's format must equal strings[9], strings[5] or strings[7], ignoring case.
				throw new InvalidKeySpecException(AESKeyFactory.strings[2]);
			}

			// Return the KeySpec:
			if (AESKeyFactory.debug != null) {
				AESKeyFactory.debug.exit(16384L, AESKeyFactory.className, AESKeyFactory.strings[6]);
			}
			// AESKeySpec checks the format again as its type, case-sensitively, and any
			// InvalidKeyException from it is reported below with the strings[8] message.
			rc = new AESKeySpec(key.getEncoded(), format);
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(AESKeyFactory.strings[8]);
		} catch (ClassNotFoundException e) {
			// The lookup failure's message is appended to strings[4].
			throw new InvalidKeySpecException(AESKeyFactory.strings[4] + e.getMessage());
		}

		return rc;
	}

	/**
	 * Translates a key object, whose provider may be unknown or potentially
	 * untrusted, into a corresponding key object of this key factory.
	 *
	 * @param key
	 *        the key whose provider is unknown or untrusted
	 */
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		if (AESKeyFactory.debug != null) {
			AESKeyFactory.debug.entry(16384L, AESKeyFactory.className, AESKeyFactory.strings[1], key);
		}

		SecretKey rc = null;

		try {
			// Only keys whose algorithm matches strings[3] and whose format matches strings[9],
			// both ignoring case, are translated.
			if (null == key
					|| !key.getAlgorithm().equalsIgnoreCase(AESKeyFactory.strings[3])
					|| !key.getFormat().equalsIgnoreCase(AESKeyFactory.strings[9])) {

				throw new InvalidKeyException(AESKeyFactory.strings[11]);
			}

			// AESKey instances are returned as the same object.
			if (key instanceof AESKey) {
				rc = key;
			} else {
				// Other keys make a round trip: their bytes and format are read into an
				// AESKeySpec, then engineGenerateSecret builds a new AESKey that keeps that type.
				AESKeySpec spec = (AESKeySpec)engineGetKeySpec(key, AESKeySpec.class);

				if (AESKeyFactory.debug != null) {
					AESKeyFactory.debug.exit(16384L, AESKeyFactory.className, AESKeyFactory.strings[13], spec);
				}

				rc = engineGenerateSecret((KeySpec)spec);
			}
		} catch (InvalidKeySpecException e) {
			// A spec failure from either step becomes InvalidKeyException with the strings[14]
			// message, without its cause.
			throw new InvalidKeyException(AESKeyFactory.strings[14]);
		}

		return rc;
	}

	// A single-character string has its character masked.
	private static char[] xorChars(String string) {

		char[] res = string.toCharArray();
		int length;

		do {
			length = res.length;
			// Any length other than 1, including 0, returns the characters unchanged on the first
			// pass.
			if (length != 1) {
				return res;
			}
		} while (length == 0);

		res[0] ^= 0x3c;
		return res;
	}

	// Masks each character with a key cycling over five values.
	private static String charsToString(char[] array) {
		// Empty input returns at once, since the do-while would otherwise index position 0.
		if (array.length == 0) return "";

		int i = 0;

		do {
			int mask;
			// The mask depends on position modulo 5, so positions 0 and 5 both use 52; it is
			// applied after any masking done by xorChars.
			switch (i % 5) {
			case 0:
				mask = 52;
				break;
			case 1:
				mask = 37;
				break;
			case 2:
				mask = 25;
				break;
			case 3:
				mask = 106;
				break;
			default:
				mask = 60;
				break;
			}
			array[i] ^= mask;
			i++;
		} while (i < array.length);

		// Interning makes equal results share one String instance.
		return new String(array).intern();
	}
}
