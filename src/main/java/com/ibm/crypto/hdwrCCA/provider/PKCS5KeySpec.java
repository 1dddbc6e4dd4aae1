package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * A password and the name of the password-based algorithm it is meant for.
 */
public class PKCS5KeySpec implements KeySpec {

	private final char[] password;
	private final String algorithm;

	public PKCS5KeySpec(char[] password, String algorithm) {
		this.password = password == null ? new char[0] : password.clone();
		this.algorithm = algorithm;
	}

	/** A copy of the password: the caller may clear it. */
	public char[] getPassword() {
		return password.clone();
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
