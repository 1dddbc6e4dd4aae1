package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

/**
 * SHA message digest.
 */

public final class SHA extends HardwareMessageDigest {
	/**
	 * Debug info
	 */
	private static Debug debug;
	private static String className;

	/**
	 * Digest length (in bytes).
	 */
	private static final int digestLength = 20;

	/**
	 * Block length (in bytes).
	 */
	private static final int blockLength = 64;

	/**
	 * Algorithm string.
	 */
	private static final String algorithm;

	/**
	 * Constructs a new SHA with an initial context.
	 */
	public SHA() {
		super(algorithm, digestLength);
		if (debug != null)
			debug.exit(16384L, className, algorithm);
	}

	/**
	 * Copies an existing <code>SHA</code> object.
	 */
	private SHA(SHA sha) {
		super(algorithm, digestLength, sha);
		if (debug != null)
			debug.exit(8192L, className, algorithm);
	}
static {
	algorithm = decodeString(unscrambleChars(""));
	debug = Debug.getInstance(decodeString(unscrambleChars("")));
	className = decodeString(unscrambleChars(""));
}
// Strings of one character get their first character XORed.
private static char[] unscrambleChars(String st) {
	char[] ca = st.toCharArray();
	if (ca.length == 1) ca[0] ^= 0x5b;
	return ca;
}

// XORs each character with a five-value repeating key.
private static String decodeString(char[] cl) {
	for (int i=0; i<cl.length; i++) {
		int key;
		switch (i % 5) {
		case 0:
			key = 68;
			break;
		case 1:
			key = 32;
			break;
		case 2:
			key = 123;
			break;
		case 3:
			key = 32;
			break;
		default:
			key = 91;
			break;
		}
		cl[i] ^= key;
	}
	return new String(cl).intern();
}
    

}
