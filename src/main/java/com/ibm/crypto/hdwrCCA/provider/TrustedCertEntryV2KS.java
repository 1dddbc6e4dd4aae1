package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.util.Date;

/**
 * The stored form of a trusted certificate entry: the certificate's encoding.
 */
final class TrustedCertEntryV2KS implements Serializable {

	private static final long serialVersionUID = 1L;

	String alias;

	Date date;

	byte[] certEncoding;
}
