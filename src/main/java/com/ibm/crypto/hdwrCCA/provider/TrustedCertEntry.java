package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of the first JCA key store format, read only.
 */
final class TrustedCertEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	String alias;

	Date date;

	Certificate cert;
}
