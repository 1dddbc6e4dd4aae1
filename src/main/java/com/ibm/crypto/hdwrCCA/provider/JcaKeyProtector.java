package com.ibm.crypto.hdwrCCA.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

/**
 * Protects the key tokens of the JCA key store with a password, with message
 * digests alone: the token is masked with a digest stream of the password and
 * a fresh salt, and a digest of the password and the token is kept, so that
 * a wrong password fails. The result is salt, masked token, check.
 */
final class JcaKeyProtector {

	private static final int LENGTH = 32;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] passwordBytes;

	JcaKeyProtector(char[] password) {
		char[] chars = password == null ? new char[0] : password;
		passwordBytes = new byte[2 * chars.length];
		for (int i = 0; i < chars.length; i++) {
			passwordBytes[2 * i] = (byte) (chars[i] >> 8);
			passwordBytes[2 * i + 1] = (byte) chars[i];
		}
	}

	byte[] protect(byte[] token) throws NoSuchAlgorithmException {
		byte[] out = new byte[LENGTH + token.length + LENGTH];
		RANDOM.nextBytes(out);
		mask(token, 0, token.length, out, out, LENGTH);
		System.arraycopy(check(token), 0, out, LENGTH + token.length, LENGTH);
		return out;
	}

	byte[] recover(byte[] protectedToken) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (protectedToken.length < 2 * LENGTH) {
			throw new UnrecoverableKeyException("protected token too short");
		}
		byte[] token = new byte[protectedToken.length - 2 * LENGTH];
		mask(protectedToken, LENGTH, token.length, protectedToken, token, 0);
		if (!MessageDigest.isEqual(check(token), Arrays.copyOfRange(protectedToken, LENGTH + token.length,
				protectedToken.length))) {
			throw new UnrecoverableKeyException("wrong password");
		}
		return token;
	}

	/** XORs len bytes of in with the digest stream of the password and the salt (the first bytes of salted). */
	private void mask(byte[] in, int inOff, int len, byte[] salted, byte[] out, int outOff)
			throws NoSuchAlgorithmException {
		MessageDigest md = sha256();
		md.update(salted, 0, LENGTH);
		byte[] block = null;
		for (int i = 0; i < len; i++) {
			if (i % LENGTH == 0) {
				if (block != null) {
					md.update(block);
				}
				md.update(passwordBytes);
				block = md.digest();
			}
			out[outOff + i] = (byte) (in[inOff + i] ^ block[i % LENGTH]);
		}
	}

	private byte[] check(byte[] token) throws NoSuchAlgorithmException {
		MessageDigest md = sha256();
		md.update(passwordBytes);
		return md.digest(token);
	}

	private static MessageDigest sha256() throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance("SHA-256", "SUN");
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e);
		}
	}
}
