package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** DES, DESede, AES and PBE ciphers from the provider, and the modes and padding they rest on. */
class SymmetricCipherTest {

	private static final IBMJCECCA PROVIDER = new IBMJCECCA();

	/** A one-block cipher that XORs each block with its key, so that every mode's output can be worked out. */
	static final class XorCipher extends SymmetricCipher {
		private final int blockSize;
		private byte[] key;

		XorCipher(int blockSize) {
			this.blockSize = blockSize;
		}

		@Override
		int getBlockSize() {
			return blockSize;
		}

		@Override
		void init(Key k) {
			key = k.getEncoded();
		}

		@Override
		void init(Key k, AlgorithmParameterSpec params) {
			init(k);
		}

		@Override
		void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) {
			for (int i = 0; i < len; i++) {
				out[outOfs + i] = (byte) (in[inOfs + i] ^ key[i % blockSize]);
			}
		}

		@Override
		void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) {
			encrypt(in, inOfs, len, out, outOfs);
		}

		@Override
		byte[] getIV() {
			return null;
		}
	}

	private static byte[] bytes(int n, int start) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (start + 7 * i);
		}
		return b;
	}

	// The DES, DESede and DES/CBC/NoPadding ciphers reach the provider's keys and their modes, then
	// stop in engineInit at System.getProperty of the blank name of the threshold property
	// ("key can't be empty"), before any input is read.
	@ParameterizedTest
	@ValueSource(strings = { "DES", "DESede", "DES/CBC/NoPadding" })
	void desCiphersStopAtTheBlankThresholdPropertyName(String transformation) throws Exception {
		SecretKey key = KeyGenerator.getInstance(transformation.startsWith("DESede") ? "DESede" : "DES", PROVIDER)
				.generateKey();
		assertEquals(transformation.equals("DESede") ? 24 : 8, key.getEncoded().length);
		Cipher c = Cipher.getInstance(transformation, PROVIDER);
		assertEquals(8, c.getBlockSize());
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> c.init(Cipher.ENCRYPT_MODE, key));
		assertEquals("key can't be empty", e.getMessage());
	}

	// AES: the key holder takes the generated key, then JCEHdwrUtils.createKeyIdentifier encodes a
	// string with the blank charset name: UnsupportedEncodingException, rethrown as RuntimeException.
	@Test
	void aesStopsAtTheBlankCharsetName() throws Exception {
		SecretKey key = KeyGenerator.getInstance("AES", PROVIDER).generateKey();
		Cipher c = Cipher.getInstance("AES", PROVIDER);
		assertEquals(16, c.getBlockSize());
		RuntimeException e = assertThrows(RuntimeException.class, () -> c.init(Cipher.ENCRYPT_MODE, key));
		assertEquals(RuntimeException.class, e.getClass());
		assertEquals(JCEHdwrUtils.class.getName(), e.getStackTrace()[0].getClassName());
	}

	// The DES key factory makes a parity-adjusted DESKey from this package's DESKeySpec; turning
	// the key back into a spec looks up the spec class by a blank name (ClassNotFoundException).
	@Test
	void desKeyFactory() throws Exception {
		SecretKeyFactory f = SecretKeyFactory.getInstance("DES", PROVIDER);
		SecretKey key = f.generateSecret(new DESKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		assertEquals(DESKey.class, key.getClass());
		assertArrayEquals(new byte[] { 1, 2, 2, 4, 4, 7, 7, 8 }, key.getEncoded());
		assertThrows(InvalidKeySpecException.class, () -> f.getKeySpec(key, DESKeySpec.class));
		assertThrows(InvalidKeySpecException.class, () -> f.generateSecret(new SecretKeySpec(new byte[5], "DES")));
	}

	// Each PBE cipher is built (the TripleDES ones over DESedeCipher) and takes a key from the
	// provider's PBE factory; init then stops at a blank name: the MD2/MD5/SHA-1 ciphers call
	// MessageDigest.getInstance with a blank algorithm and provider ("missing provider"), the
	// SHAAnd2Key/3Key ciphers hand PbeKeyDerivation a blank digest name.
	@ParameterizedTest
	@ValueSource(strings = { "PBEWithMD2AndDES", "PBEWithMD2AndTripleDES", "PBEWithMD5AndDES",
			"PBEWithMD5AndTripleDES", "PBEWithSHA1AndDES", "PBEWithSHA1AndTripleDES",
			"PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd3KeyTripleDES" })
	void pbeCiphersStopAtABlankDigestName(String algorithm) throws Exception {
		SecretKey key = SecretKeyFactory.getInstance(algorithm, PROVIDER)
				.generateSecret(new PBEKeySpec("password".toCharArray()));
		Cipher c = Cipher.getInstance(algorithm, PROVIDER);
		PBEParameterSpec params = new PBEParameterSpec(bytes(8, 3), 20);
		if (algorithm.endsWith("AndDES")) {
			// PKCS #5 counts one iteration at least: with none, the key would be taken from the zeroed input
			assertThrows(InvalidAlgorithmParameterException.class,
					() -> c.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(bytes(8, 3), 0)));
		}
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> c.init(Cipher.ENCRYPT_MODE, key, params));
		if (algorithm.startsWith("PBEWithSHAAnd")) {
			assertEquals(PbeKeyDerivation.class.getName(), e.getStackTrace()[0].getClassName());
		} else {
			assertEquals("missing provider", e.getMessage());
		}
	}

	@Test
	void blockPadding() throws Exception {
		BlockPadding p = new BlockPadding();
		assertEquals(3, p.padLength(13));
		assertEquals(8, p.padLength(16));
		byte[] b = new byte[16];
		p.padWithLen(b, 13, 3);
		assertArrayEquals(new byte[] { 3, 3, 3 }, java.util.Arrays.copyOfRange(b, 13, 16));
		assertEquals(13, p.unpad(b, 0, 16));
		b[14] = 2;
		assertEquals(-1, p.unpad(b, 0, 16));
		b[15] = 0;
		assertEquals(-1, p.unpad(b, 0, 16));
		b[15] = 9;
		assertEquals(-1, p.unpad(b, 0, 16));
		assertEquals(16, new BlockPadding(16).padLength(32));
	}

	/** Encrypts two blocks, checks them against the chaining rule, decrypts in place and again after reset(). */
	private static void checkChaining(SymmetricCipher mode, boolean propagating) throws Exception {
		byte[] k = bytes(8, 101);
		byte[] iv = bytes(8, 55);
		byte[] plain = bytes(16, 1);
		mode.init(new SecretKeySpec(k, "X"), new IvParameterSpec(iv));
		byte[] ct = new byte[16];
		mode.encrypt(plain, 0, 16, ct, 0);
		byte[] reg = iv.clone();
		for (int blk = 0; blk < 2; blk++) {
			for (int i = 0; i < 8; i++) {
				byte c = (byte) (plain[8 * blk + i] ^ reg[i] ^ k[i]);
				assertEquals(c, ct[8 * blk + i]);
				reg[i] = propagating ? (byte) (c ^ plain[8 * blk + i]) : c;
			}
		}
		((FeedbackCipher) mode).reset();
		byte[] buf = ct.clone();
		mode.decrypt(buf, 0, 16, buf, 0);
		assertArrayEquals(plain, buf);
		((FeedbackCipher) mode).reset();
		byte[] again = new byte[16];
		mode.encrypt(plain, 0, 16, again, 0);
		assertArrayEquals(ct, again);
		assertArrayEquals(iv, ((FeedbackCipher) mode).getIV());
	}

	@Test
	void cbcAndPcbcChaining() throws Exception {
		CipherBlockChaining cbc = new CipherBlockChaining();
		cbc.setCipher(new XorCipher(8));
		checkChaining(cbc, false);
		DirectCipher pcbc = new DirectCipher();
		pcbc.setCipher(new XorCipher(8));
		checkChaining(pcbc, true);

		// without parameters a fresh random IV of one block is made and kept for reset()
		pcbc.init(new SecretKeySpec(bytes(8, 9), "X"));
		assertEquals(8, pcbc.getIV().length);
		pcbc.reset();
	}

	@Test
	void ivLengthChecks() throws Exception {
		CipherBlockChaining cbc = new CipherBlockChaining();
		cbc.setCipher(new XorCipher(8));
		Key des = new DESKey(bytes(8, 1));
		Key aes = new SecretKeySpec(bytes(16, 1), "X");
		assertThrows(InvalidAlgorithmParameterException.class, () -> cbc.init(des, new IvParameterSpec(new byte[16])));
		assertThrows(InvalidAlgorithmParameterException.class, () -> cbc.init(des, null));
		cbc.init(des, new IvParameterSpec(bytes(8, 2)));
		assertArrayEquals(bytes(8, 2), cbc.getIV());

		CipherBlockChaining aesCbc = new CipherBlockChaining();
		aesCbc.setCipher(new XorCipher(16));
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> aesCbc.init(new AESKey(bytes(16, 1)), new IvParameterSpec(new byte[8])));

		DirectCipher pcbc = new DirectCipher();
		pcbc.setCipher(new XorCipher(8));
		assertThrows(InvalidAlgorithmParameterException.class, () -> pcbc.init(aes, new IvParameterSpec(new byte[16])));
		assertThrows(InvalidAlgorithmParameterException.class, () -> pcbc.init(aes, null));

		CipherFeedback ofb = new CipherFeedback();
		ofb.setCipher(new XorCipher(8));
		assertThrows(InvalidAlgorithmParameterException.class, () -> ofb.init(aes, new IvParameterSpec(new byte[16])));
		CipherFeedback wide = new CipherFeedback();
		wide.setCipher(new XorCipher(16));
		wide.init(aes, new IvParameterSpec(bytes(16, 4)));
		assertArrayEquals(bytes(16, 4), wide.getIV());
		// DESCipher's OFB without parameters: init(Key) makes the IV that reset() puts back
		CipherFeedback fresh = new CipherFeedback();
		fresh.setCipher(new XorCipher(8));
		fresh.init(aes);
		assertEquals(8, fresh.getIV().length);
		fresh.reset();
	}
}
