package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry as held in memory: the stored form and the
 * certificate decoded from it.
 */
final class TrustedCertEntryV2W {

	TrustedCertEntryV2KS storeEntry;

	Certificate cert;
}
