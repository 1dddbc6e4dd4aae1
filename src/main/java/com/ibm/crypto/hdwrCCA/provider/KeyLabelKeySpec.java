package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

/**
 * A key spec that names a key held in the coprocessor's key records by its
 * label (at most 64 bytes).
 */
public class KeyLabelKeySpec implements KeySpec {

	private final byte[] labelBytes;

	public KeyLabelKeySpec(String label) {
		if (label == null || label.isEmpty()) {
			throw new IllegalArgumentException("key label is empty");
		}
		labelBytes = label.getBytes(StandardCharsets.US_ASCII);
		if (labelBytes.length > 64) {
			throw new IllegalArgumentException("key label is longer than 64 bytes");
		}
	}

	public byte[] getLabelBytes() {
		return labelBytes.clone();
	}
}
