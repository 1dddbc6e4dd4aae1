package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A hardware key entry of the first JCA key store format, read only.
 */
final class JcaHWKeyEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	String alias;

	Date date;

	int keyType;

	byte[] encToken;

	KeyHWAttributes keyAttribs;

	Certificate[] chain;
}
