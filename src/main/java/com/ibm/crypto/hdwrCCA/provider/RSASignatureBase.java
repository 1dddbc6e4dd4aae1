/*
 * Signs or verifies with RSA over a digest. The update methods feed the digest, and each init
 * method turns the key into a coprocessor token and clears the digest. engineSign and engineVerify
 * then finish the digest and pass it, with the digest name, to Crypto together with the token that
 * init stored.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

/**
 * An RSA signature over a message digest: the digest comes from the named
 * provider, and the coprocessor signs and verifies it with the key's token.
 */
class RSASignatureBase extends SignatureSpi {

	private final MessageDigest digest;
	private final String digestName;
	private final String signatureName;
	/**
	 * Each init sets only its own token, so a token stored by an earlier init of the other kind
	 * stays in place.
	 */
	private byte[] privateToken, publicToken;

	RSASignatureBase(String algorithmName, String providerName, String signatureName)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		this.digest = MessageDigest.getInstance(algorithmName, providerName);
		this.digestName = algorithmName;
		this.signatureName = signatureName;
	}

	/**
	 * Both parameter methods reject every parameter and carry the signature name in the exception.
	 */
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException(signatureName);
	}

	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException(signatureName);
	}

	/**
	 * A hardware key gives its token directly. Any other RSAPrivateKey is rebuilt from its
	 * encoding, and any failure in that is reported as InvalidKeyException with the cause's
	 * message.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (privateKey instanceof RSAPrivateHWKey) {
			privateToken = ((RSAPrivateHWKey) privateKey).getToken();
		} else if (privateKey instanceof RSAPrivateKey) {
			try {
				privateToken = new RSAPrivateHWKey(privateKey.getEncoded()).getToken();
			} catch (Exception e) {
				throw new InvalidKeyException(e.getMessage());
			}
		} else {
			throw new InvalidKeyException(signatureName + privateKey);
		}
		// Clears any data fed before init so that it does not enter the signature.
		digest.reset();
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (publicKey instanceof RSAPublicKey) {
			publicToken = ((RSAPublicKey) publicKey).getToken();
		} else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
			publicToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
		} else {
			throw new InvalidKeyException(signatureName + publicKey);
		}
		digest.reset();
	}

	protected void engineUpdate(byte b) {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		// digest() also resets the digest, so the next signature starts from empty input.
		byte[] digestedData = digest.digest();
		return new Crypto().sign(privateToken, digestedData, 0, digestedData.length, true, digestName);
	}

	protected boolean engineVerify(byte[] sig) throws SignatureException {
		byte[] digestedData = digest.digest();
		return new Crypto().verify(publicToken, digestedData, 0, digestedData.length, sig, 0, sig.length,
				false, true, digestName);
	}
}
