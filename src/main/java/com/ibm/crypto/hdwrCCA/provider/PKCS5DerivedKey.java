/*
 * Builds a secret key from a PKCS5DerivedKeySpec. It checks that the password is printable ASCII
 * and stores it as 7-bit bytes along with the salt, iteration count, key length and digest name.
 * It then derives the key bytes by hashing password followed by salt and rehashing the result. The
 * constructor picks the derivation from the digest name and throws InvalidKeySpecException
 * whenever the derivation yields null. getEncoded writes every field as consecutive DER values,
 * which PKCS5DerivedKeyFactory reads back in the same order, and equals compares those encodings.
 * All tracing goes through the static debug instance, and only when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey implements SecretKey {

	static final long serialVersionUID = 463050993315590179L;
	/**
	 * Name of the preferred digest provider. Reading strings[8] here works because the static
	 * initializer fills the table before any instance exists.
	 */
	private String IBM_PROVIDER = strings[8];

	/**
	 * Derived key bytes, keyLen long; finalize zeroes them.
	 */
	private byte key[];
	/**
	 * Password held as one byte per character, keeping only the low 7 bits; finalize zeroes it.
	 */
	private byte pwd[];
	private byte salt[];
	/**
	 * Number of hash rounds: one over password and salt, then iCount - 1 over the previous digest.
	 */
	private int iCount;
	private int keyLen;
	private String encrFunction;
	private String algorithm;

	/**
	 * A null value turns tracing off; every method checks it before logging.
	 */
	private static Debug debug;
	private static String className;

	private static final String strings[];

	// Decodes the obfuscated string table, then the debug instance and class name
	static {
		// Table of 21 strings that the rest of the class indexes for names, trace labels and
		// exception messages.
		final String unscrambledStrings[] = new String[21];
		String encodedString = "";
		int index = -1;
		// Each pass decodes the current encoded string, then the switch stores it in the next slot
		// and loads the following input. Index -1 fills slot 0, and case 19 fills slot 20 and ends
		// the loop.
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
				encodedString = "";
				index = 11;
				unscrambledStrings[11] = unXorString;
				break;
			case 11:
				encodedString = "";
				index = 12;
				unscrambledStrings[12] = unXorString;
				break;
			case 12:
				encodedString = "";
				index = 13;
				unscrambledStrings[13] = unXorString;
				break;
			case 13:
				encodedString = "";
				index = 14;
				unscrambledStrings[14] = unXorString;
				break;
			case 14:
				encodedString = "";
				index = 15;
				unscrambledStrings[15] = unXorString;
				break;
			case 15:
				encodedString = "";
				index = 16;
				unscrambledStrings[16] = unXorString;
				break;
			case 16:
				encodedString = "";
				index = 17;
				unscrambledStrings[17] = unXorString;
				break;
			case 17:
				encodedString = "";
				index = 18;
				unscrambledStrings[18] = unXorString;
				break;
			case 18:
				encodedString = "";
				index = 19;
				unscrambledStrings[19] = unXorString;
				break;
			case 19:
				unscrambledStrings[20] = unXorString;
				break decodeStrings;
			}
		}

		// The final field is assigned once, after every slot is filled.
		strings = unscrambledStrings;

		encodedString = "";
		index = -1;
		// Same pattern for two values: the first decoded string selects the Debug instance, and
		// the second becomes className for every trace call.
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

	/**
	 * Constructs a PKCS5 derived secret key from a PKCS5DerivedKeySpec
	 */
	public PKCS5DerivedKey(PKCS5DerivedKeySpec ks)
			throws InvalidKeySpecException {

		if (debug != null) {
			debug.entry(16384L, className, strings[11],
					ks);
		}

		// Each character must lie in 0x20..0x7E, so a tab (0x09) or an accented letter is rejected
		// before anything is copied.
		char[] pw = ks.getPassword();
		for (int i = 0; i < pw.length; i++) {
			if ((pw[i] < 0x20) || (pw[i] > 0x7E)) {
				if (debug != null) {
					debug.text(16384L, className,
							strings[11], strings[6]);
				}
				throw new InvalidKeySpecException(strings[6]);
			}
		}

		this.pwd = new byte[pw.length];

		// Because every character is at most 0x7E, the 0x7F mask leaves its value unchanged; 'A'
		// (0x41) becomes byte 0x41.
		for (int i = 0; i < pw.length; i++)
			pwd[i] = (byte) (pw[i] & 0x7F);
		// Overwrites the array returned by getPassword with spaces. Whether this also clears the
		// spec's own password depends on that method.
		Arrays.fill(pw, ' ');

		salt = ks.getSalt();

		iCount = ks.getIterationCount();
		keyLen = ks.getKeyLength();

		encrFunction = ks.getEncryptionFunction();

		algorithm = null;

		// Three digest names are handled by deriveDigestKey. Any other name goes to
		// deriveUnsupportedKey, which returns null, so the constructor throws.
		if (encrFunction.equals(strings[9])
				|| encrFunction.equals(strings[12])
				|| encrFunction.equals(strings[7]))
			key = deriveDigestKey();
		else
			key = deriveUnsupportedKey();

		if (key != null) {
			if (debug != null) {
				debug.exit(16384L, className,
						strings[11]);
			}
		} else {
			if (debug != null) {
				debug.text(16384L, className,
						strings[11], strings[10]);
			}
			throw new InvalidKeySpecException(strings[10]);
		}

	}

	/**
	 * Hashes password||salt once, then rehashes the digest iCount - 1 more times and keeps the
	 * first keyLen bytes. With iCount 3 the result is H(H(H(P||S))), and any iCount of 1 or less
	 * gives a single hash. keyLen must not exceed the digest length, or System.arraycopy throws.
	 */
	private byte[] deriveDigestKey() {

		if (debug != null) {
			debug.entry(8192L, className,
					strings[17]);
		}

		// With a 4-byte password and 8-byte salt, this is 12 bytes: password at 0..3, salt at
		// 4..11.
		byte[] pwdSalt = new byte[pwd.length + salt.length];
		System.arraycopy(pwd, 0, pwdSalt, 0, pwd.length);
		System.arraycopy(salt, 0, pwdSalt, pwd.length, salt.length);

		MessageDigest messageDigest = null;

		try {
			// use the IBM provider when it is installed, else the alternative
			// provider
			if (Security.getProvider(IBM_PROVIDER) == null) {
				// When the preferred provider is not installed, the provider named by strings[19]
				// is requested instead.
				messageDigest = MessageDigest.getInstance(encrFunction,
						strings[19]);
			} else {
				messageDigest = MessageDigest.getInstance(encrFunction,
						IBM_PROVIDER);
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(8192L, className,
						strings[17], e);
			}

			try {
				messageDigest = MessageDigest.getInstance(encrFunction);
			} catch (Exception ee) {
				if (debug != null) {
					debug.exception(8192L, className,
							strings[17], e);
					debug.exit(8192L, className,
							strings[20], null);
				}

				return null;
			}
		}

		messageDigest.update(pwdSalt);

		// digest() resets the MessageDigest, so each later round hashes only the previous digest.
		byte[] digest = messageDigest.digest();

		for (int i = 1; i < iCount; i++) {
			messageDigest.update(digest);
			digest = messageDigest.digest();
		}

		// Clears the temporary concatenation; the pwd field keeps the password until finalize.
		Arrays.fill(pwdSalt, (byte) 0x00);

		byte[] key = new byte[keyLen];
		System.arraycopy(digest, 0, key, 0, keyLen);

		if (debug != null) {
			debug.exit(8192L, className, strings[18]);
		}

		return key;
	}

	private byte[] deriveUnsupportedKey() {
		if (debug != null) {
			debug.entry(8192L, className,
					strings[2]);
			debug.exit(8192L, className,
					strings[2], null);
		}

		return null;
	}

	/**
	 * Zeroes and drops the key and password bytes; the salt is left as is.
	 */
	protected void finalize() {
		if (debug != null) {
			debug.entry(16384L, className,
					strings[4]);
		}
		if (key != null) {
			Arrays.fill(key, (byte) 0x00);
			key = null;
		}
		if (pwd != null) {
			Arrays.fill(pwd, (byte) 0x00);
			pwd = null;
		}
		if (debug != null) {
			debug.exit(16384L, className,
					strings[4]);
		}
	}

	/**
	 * Writes six DER values with no enclosing sequence: key, password, salt, iteration count, key
	 * length and digest name. PKCS5DerivedKeyFactory.engineGetKeySpec reads them in this exact
	 * order, so reordering breaks that parser. An IOException yields null.
	 */
	public byte[] getEncoded() {

		DerOutputStream derOs = new DerOutputStream();
		if (debug != null) {
			debug.entry(16384L, className,
					strings[3]);
		}

		try {
			derOs.putOctetString(key);
			derOs.putOctetString(pwd);
			derOs.putOctetString(salt);
			derOs.putInteger(BigInteger.valueOf(iCount));
			derOs.putInteger(BigInteger.valueOf(keyLen));
			derOs.putPrintableString(encrFunction);
		} catch (IOException ioe) {
			if (debug != null) {
				debug.exception(16384L, className,
						strings[3], ioe);
				debug.exit(16384L, className,
						strings[3], null);
			}
			return null;
		}

		byte[] derEncodedKey = derOs.toByteArray();
		if (debug != null) {
			debug.exit(16384L, className,
					strings[3]);
		}

		return derEncodedKey;
	}

	public String getAlgorithm() {
		if (debug != null) {
			debug.entry(16384L, className,
					strings[0]);
			debug.exit(16384L, className,
					strings[0], null);
		}
		return null;
	}

	/**
	 * Returns a new String with the digest name; hashCode calls it.
	 */
	public String getEncryptionFunction() {
		if (debug != null) {
			debug.entry(16384L, className,
					strings[15]);
			debug.exit(16384L, className,
					strings[15], new String(encrFunction));
		}
		return new String(encrFunction);
	}

	public byte[] getEncodedKey() {
		if (debug != null) {
			debug.entry(16384L, className,
					strings[16]);
			debug.exit(16384L, className,
					strings[16]);
		}
		// Returns a clone so callers cannot alter the stored key; this is the raw key, not the DER
		// form.
		return (byte[]) key.clone();
	}

	public String getFormat() {
		if (debug != null) {
			debug.entry(16384L, className,
					strings[14]);
			debug.exit(16384L, className,
					strings[14], strings[13]);
		}
		return strings[13];
	}

	/**
	 * Adds key and salt bytes weighted by their index, starting at index 1, so byte 0 never counts
	 * and bytes are signed. For key {5, -2, 3} that gives -2*1 + 3*2 = 4. The sum is then XORed
	 * with the count, the length and the lowercased name's hash. Equal encodings imply equal
	 * values for all these inputs, so keys that compare equal get equal hashes.
	 */
	public int hashCode() {

		int retval = 0;

		if (debug != null) {
			debug.entry(16384L, className,
					strings[1]);
		}
		for (int i = 1; i < key.length; i++)
			retval += key[i] * i;

		for (int i = 1; i < salt.length; i++)
			retval += salt[i] * i;

		retval ^= iCount ^ keyLen
				^ getEncryptionFunction().toLowerCase().hashCode();

		if (debug != null) {
			debug.exit(16384L, className,
					strings[1], retval);
		}

		return retval;
	}

	public boolean equals(Object obj) {

		if (debug != null) {
			debug.entry(16384L, className,
					strings[5], obj);
		}

		if (obj == this) {
			if (debug != null) {
				debug.exit(16384L, className,
						strings[5], true);
			}
			return true;
		}

		// Only another SecretKey can match, and it matches only when its getEncoded bytes equal
		// this key's DER encoding.
		if (!(obj instanceof SecretKey)) {
			if (debug != null) {
				debug.exit(16384L, className,
						strings[5], false);
			}
			return false;
		}
		byte[] encoded = ((SecretKey) obj).getEncoded();
		boolean ret = Arrays.equals(getEncoded(), encoded);
		// Zeroes the other key's returned encoding after the comparison, since that encoding may
		// hold a password.
		if (encoded != null) {
			Arrays.fill(encoded, (byte) 0x00);
		}
		if (debug != null) {
			debug.exit(16384L, className,
					strings[5], ret);
		}
		return ret;
	}

	/**
	 * Only a one-character string has its first character XORed; empty and longer strings pass
	 * through unchanged.
	 */
	private static char[] toXorChars(String src) {
		char[] test = src.toCharArray();
		if (test.length < 2) {
			if (test.length == 0) {
				return test;
			}
			test[0] ^= 'O';
		}
		return test;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo 5, then interns the
	 * result.
	 */
	private static String fromXorChars(char[] src) {
		for (int i = 0; i < src.length; i++) {
			int key = 0;
			switch (i % 5) {
			case 0:
				key = '[';
				break;
			case 1:
				key = '3';
				break;
			case 2:
				key = 'm';
				break;
			case 3:
				key = 'p';
				break;
			default:
				key = 'O';
			}
			src[i] ^= key;
		}
		return (new String(src)).intern();
	}
}
