package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.util.Date;

/**
 * The stored form of a hardware key entry of the JCA key store: the key token
 * protected with the password, the key's hardware attributes and the encoded
 * certificate chain.
 */
final class JcaHWKeyEntryV2KS implements Serializable {

	private static final long serialVersionUID = 1L;

	String alias;

	Date date;

	int keyType;

	byte[] encToken;

	KeyHWAttributes keyAttribs;

	byte[][] certChainEncoding;
}
