package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A hardware key entry of the JCE key stores as held in memory: the stored
 * form and the certificate chain decoded from it.
 */
final class HWKeyEntryV3W {

	HWKeyEntryV3KS storeEntry;

	Certificate[] chain;
}
