package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key entry of a RACF key ring: the certificate chain, and the key token,
 * external key token and private key encoding protected with the password.
 * Key type 1 is a software key (PKCS#8), 2 and 3 a hardware key token or
 * label. The owner is the RACF owner, null for an entry made in Java.
 */
final class HWKeyEntryRACF implements Serializable {

	private static final long serialVersionUID = 1L;

	String alias;

	String certOwner;

	Date date;

	int keyType;

	Certificate[] chain;

	SealedTokenForKeyProtector encToken;

	SealedTokenForKeyProtector externalKeyToken;

	SealedTokenForKeyProtector encodedPrivateKey;

	KeyHWAttributes keyAttribs;
}
