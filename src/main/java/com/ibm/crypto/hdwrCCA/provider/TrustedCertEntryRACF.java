package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A certificate entry of a RACF key ring. The owner is the RACF owner, null
 * for an entry made in Java.
 */
final class TrustedCertEntryRACF implements Serializable {

	private static final long serialVersionUID = 1L;

	String alias;

	String certOwner;

	Date date;

	Certificate cert;
}
