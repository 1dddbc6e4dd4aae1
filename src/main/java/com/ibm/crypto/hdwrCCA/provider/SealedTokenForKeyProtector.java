package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

import javax.crypto.spec.PBEParameterSpec;

/**
 * A key token sealed by {@link KeyProtector}: the sealed bytes and the salt
 * and iteration count they were sealed with.
 */
final class SealedTokenForKeyProtector implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] sealedBytes;

	private final byte[] salt;

	private final int iterationCount;

	SealedTokenForKeyProtector(byte[] sealedBytes, PBEParameterSpec spec) {
		this.sealedBytes = sealedBytes;
		this.salt = spec.getSalt();
		this.iterationCount = spec.getIterationCount();
	}

	byte[] getSealedBytes() {
		return sealedBytes;
	}

	PBEParameterSpec getParameterSpec() {
		return new PBEParameterSpec(salt, iterationCount);
	}
}
