package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;

/*
 * Key specification holding a hardware RSA private key token and the RSA key
 * attributes corresponding to the token.
 */
public class RSAPrivateHWKeySpec implements KeySpec {
	/*
	 * Debug info
	 */
	private static Debug debug;
	private static String className;
	 
	private byte[] token;

	private RSAKeyHWAttributes attributes = null;
	
	private final static String[] strings;

	/**
	 * Creates a new RSAPrivateHWKeySpec from a hardware key token.
	 * 
	 * @param jceToken
	 *            Byte token holding the RSA private key for the HW libs.
	 * @param keyTokenType
	 *            Type of the key token; values other than 0, 1 or 2 are
	 *            replaced by 2.
	 */
	public RSAPrivateHWKeySpec(byte[] jceToken, byte keyTokenType) {
		if (debug != null)
			debug.entry(16384L, RSAPrivateHWKeySpec.className,
					strings[0], jceToken, new Byte(keyTokenType));
		token = (byte[]) jceToken.clone();
		if ((keyTokenType == 0)
				|| (keyTokenType == 1)
				|| (keyTokenType == 2)) {
			attributes = new RSAKeyHWAttributes(keyTokenType,
					(byte) 4);
		} else
			attributes = new RSAKeyHWAttributes(
					(byte) 2,
					(byte) 4);
		if (debug != null)
			debug.exit(8192L, RSAPrivateHWKeySpec.className,
					strings[0]);
	}

	/**
	 * Creates a new RSAPrivateHWKeySpec from a hardware key token.
	 * 
	 * @param token
	 *            Byte token holding the RSA private key for the HW libs.
	 * @param keyTokenType
	 *            Type of the key token; values other than 0, 1 or 2 are
	 *            replaced by 2.
	 * @param paddingStyle
	 *            Padding style of the key token; values other than 3 or 4 are
	 *            replaced by 4.
	 */
	public RSAPrivateHWKeySpec(byte[] token, byte keyTokenType,
			byte paddingStyle) {
		if (debug != null)
			debug.entry(16384L, className, strings[0], new Object[] {
					token, new Byte(keyTokenType), new Byte(paddingStyle) });
		this.token = (byte[]) token.clone();
		byte tokenTypeToSet = keyTokenType;
		byte paddingStyleToSet = paddingStyle;
		if ((keyTokenType != 0)
				&& (keyTokenType != 1)
				&& (keyTokenType != 2))
			tokenTypeToSet = 2;
		if ((paddingStyle != 3) && (paddingStyle != 4))
			paddingStyleToSet = 4;
		attributes = new RSAKeyHWAttributes(tokenTypeToSet, paddingStyleToSet);
		if (debug != null)
			debug.exit(8192L, className, strings[0]);
	}

	/**
	 * Gets the RSAHWKey token.
	 * 
	 * @return A copy of the wrapped RSAKeyHWToken token.
	 */
	public byte[] getToken() {
		if (debug != null) {
			debug.exit(8192L, className, strings[2]);
			debug.exit(8192L, className, strings[2], token.clone());
		}
		return ((byte[]) token.clone());
	}

	/**
	 * Gets the attributes for the key corresponding to the token.
	 * 
	 * @return An RSAKeyHWAttributes object with the attributes corresponding to
	 *         the RSA key token.
	 */
	public RSAKeyHWAttributes getAttributes() {
		if (debug != null) {
			debug.exit(8192L, className, strings[1]);
			debug.exit(8192L, className, strings[1], attributes);
		}
		return (attributes);
	}

// Strings of one character get their first character XORed.
private static char[] decodeToChars(String st) {
	char[] ca = st.toCharArray();
	if (ca.length == 1) ca[0] ^= 0x61;
	return ca;
}

// XORs each character with a five-value repeating key.
private static String decodeToString(char[] ca) {
	for (int i=0; i<ca.length; i++) {
		int key;
		switch (i % 5) {
		case 0:
			key = 36;
			break;
		case 1:
			key = 83;
			break;
		case 2:
			key = 40;
			break;
		case 3:
			key = 84;
			break;
		default:
			key = 97;
			break;
		}
		ca[i] ^= key;
	}
	return new String(ca).intern();
}

static {
	String[] decoded = new String[3];
	decoded[0] = decodeToString(decodeToChars(""));
	decoded[1] = decodeToString(decodeToChars(""));
	decoded[2] = decodeToString(decodeToChars(""));
	strings = decoded;
	debug = Debug.getInstance(decodeToString(decodeToChars("")));
	className = decodeToString(decodeToChars(""));
}
}
