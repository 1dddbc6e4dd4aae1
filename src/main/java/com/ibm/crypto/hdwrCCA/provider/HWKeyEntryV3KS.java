package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

/**
 * The stored form of a hardware key entry of the JCE key stores: the key
 * tokens sealed with the password, the key's hardware attributes and the
 * encoded certificate chain.
 */
final class HWKeyEntryV3KS {

	String alias;

	Date date;

	int keyType;

	SealedTokenForKeyProtector encToken;

	SealedTokenForKeyProtector externalKeyToken;

	KeyHWAttributes keyAttribs;

	byte[][] certChainEncoding;
}
