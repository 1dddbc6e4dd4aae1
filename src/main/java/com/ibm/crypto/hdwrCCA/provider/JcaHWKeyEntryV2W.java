package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A hardware key entry of the JCA key store as held in memory: the stored
 * form and the certificate chain decoded from it.
 */
final class JcaHWKeyEntryV2W {

	JcaHWKeyEntryV2KS storeEntry;

	Certificate[] chain;
}
