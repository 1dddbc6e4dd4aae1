package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects the key tokens and secret keys of the key stores with a password:
 * password-based encryption through the provider's own PBE cipher, under a
 * fresh salt and iteration count for each token. A digest of the plain token
 * is sealed with it, so that a wrong password is told even where the cipher
 * cannot tell it.
 */
final class KeyProtector {

	private static final String ALGORITHM = "PBEWithMD5AndTripleDES";

	private static final Provider PROVIDER = new IBMJCECCA();

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final int DIGEST_LENGTH = 32;

	private final char[] password;

	KeyProtector(char[] password) {
		this.password = password == null ? new char[0] : password.clone();
	}

	SealedTokenForKeyProtector protect(byte[] token) throws GeneralSecurityException {
		if (token == null) {
			return null;
		}
		PBEParameterSpec spec = newSpec();
		byte[] plain = Arrays.copyOf(digest(token), DIGEST_LENGTH + token.length);
		System.arraycopy(token, 0, plain, DIGEST_LENGTH, token.length);
		return new SealedTokenForKeyProtector(cipher(Cipher.ENCRYPT_MODE, spec).doFinal(plain), spec);
	}

	byte[] recover(SealedTokenForKeyProtector sealed) throws UnrecoverableKeyException,
			NoSuchAlgorithmException {
		byte[] plain;
		try {
			plain = cipher(Cipher.DECRYPT_MODE, sealed.getParameterSpec()).doFinal(sealed.getSealedBytes());
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw (UnrecoverableKeyException) new UnrecoverableKeyException(e.getMessage()).initCause(e);
		}
		byte[] token = Arrays.copyOfRange(plain, Math.min(DIGEST_LENGTH, plain.length), plain.length);
		if (plain.length < DIGEST_LENGTH
				|| !MessageDigest.isEqual(Arrays.copyOf(plain, DIGEST_LENGTH), digest(token))) {
			throw new UnrecoverableKeyException("wrong password");
		}
		return token;
	}

	SealedObject seal(Key key) throws GeneralSecurityException, IOException {
		PBEParameterSpec spec = newSpec();
		return new SealedKey(key, cipher(Cipher.ENCRYPT_MODE, spec), spec);
	}

	Key unseal(SealedObject sealed) throws GeneralSecurityException, IOException, ClassNotFoundException {
		SealedKey sk = (SealedKey) sealed;
		return (Key) sk.getObject(cipher(Cipher.DECRYPT_MODE, new PBEParameterSpec(sk.salt, sk.iterationCount)));
	}

	private static PBEParameterSpec newSpec() {
		byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		return new PBEParameterSpec(salt, 1024 + RANDOM.nextInt(1024));
	}

	/** The provider's PBE cipher, set up with the password. */
	private Cipher cipher(int mode, PBEParameterSpec spec) throws GeneralSecurityException {
		Cipher cipher = new CipherForKeyProtector(new PBEWithMD5AndTripleDESCipher(), PROVIDER, ALGORITHM);
		cipher.init(mode, new PBEKey(new PBEKeySpec(password)), spec, RANDOM);
		return cipher;
	}

	private static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance("SHA-256", "SUN").digest(data);
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e);
		}
	}

	/** A sealed key that keeps the salt and iteration count it was sealed with. */
	private static final class SealedKey extends SealedObject {

		private static final long serialVersionUID = 1L;

		private final byte[] salt;

		private final int iterationCount;

		SealedKey(Serializable key, Cipher cipher, PBEParameterSpec spec) throws GeneralSecurityException,
				IOException {
			super(key, cipher);
			salt = spec.getSalt();
			iterationCount = spec.getIterationCount();
		}
	}
}
