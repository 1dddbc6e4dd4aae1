package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Labels for the keys this provider stores in the coprocessor's key records.
 */
final class LabelUtils {

	private static final SecureRandom random = new SecureRandom();

	private static int counter = 0;

	private LabelUtils() {
	}

	/**
	 * A new unique key label: dot-separated tokens of at most eight upper-case
	 * letters and digits, each starting with a letter (33 bytes).
	 */
	static synchronized byte[] generateLabel() {
		counter = (counter + 1) & 0x0FFFFFFF;
		String label = String.format("JCEKEY.C%07X.R%07X.T%07X", counter,
				random.nextInt() & 0x0FFFFFFF, (System.currentTimeMillis() / 1000) & 0x0FFFFFFF);
		return label.getBytes(StandardCharsets.US_ASCII);
	}
}
