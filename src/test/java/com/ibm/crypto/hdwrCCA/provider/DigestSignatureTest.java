package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Digests, RSA and DSA signatures, key pairs, key factories and keys kept
 * under a label, driven through the provider. Most of these jobs stop at a
 * blank decoded string; each test says which one.
 */
class DigestSignatureTest {

	private static final Provider PROVIDER = new IBMJCECCA();

	private static final byte[] SHORT_INPUT = "abc".getBytes(StandardCharsets.US_ASCII);
	/** More than one 2048-byte block: the digests hand a full block on at update. */
	private static final byte[] LONG_INPUT = new byte[5000];

	private static final byte[] LABEL = "DST.TEST.KEY".getBytes(StandardCharsets.US_ASCII);

	/** Software keys (the provider's own generators stop, see below). */
	private static KeyPair rsaKeys;
	private static KeyPair dsaKeys;
	private static DSAParameterSpec dsaParams;

	@BeforeAll
	static void softwareKeys() throws Exception {
		rsaKeys = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", "SUN");
		dsa.initialize(1024);
		dsaKeys = dsa.generateKeyPair();
		DSAParams p = ((java.security.interfaces.DSAPublicKey) dsaKeys.getPublic()).getParams();
		dsaParams = new DSAParameterSpec(p.getP(), p.getQ(), p.getG());
	}

	private static PrivateKey rsaLabelKey() throws Exception {
		return KeyFactory.getInstance("RSA", PROVIDER).generatePrivate(new RSAPrivateHWKeySpec(LABEL, (byte) 0));
	}

	private static PrivateKey dsaLabelKey() throws Exception {
		return KeyFactory.getInstance("DSA", PROVIDER)
				.generatePrivate(new DSAPrivateHWKeySpec(LABEL, dsaParams, (byte) 0));
	}

	@Test
	void messageDigests() throws Exception {
		String[] names = { "SHA-1", "SHA-256", "SHA-384", "MD5" };
		int[] lengths = { 20, 32, 48, 16 };
		for (int i = 0; i < names.length; i++) {
			MessageDigest md = MessageDigest.getInstance(names[i], PROVIDER);
			assertEquals(lengths[i], md.getDigestLength(), names[i]);
			// the block's rule keyword is turned into bytes under a blank charset
			// name before the coprocessor is called: the digest never comes back
			RuntimeException e = assertThrows(RuntimeException.class, () -> md.digest(SHORT_INPUT), names[i]);
			assertEquals(RuntimeException.class, e.getClass(), names[i]);
			// a full block goes to the coprocessor at update: same stop
			e = assertThrows(RuntimeException.class, () -> md.update(LONG_INPUT), names[i]);
			assertEquals(RuntimeException.class, e.getClass(), names[i]);
		}
	}

	@Test
	void rsaKeyPairGenerator() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", PROVIDER);
		g.initialize(1024);
		// KeyPairUtils.buildPublicKeyToken encodes the rule keyword under a blank charset name
		assertThrows(InternalError.class, g::generateKeyPair);
	}

	@Test
	void rsaSignatures() {
		for (String name : new String[] { "SHA1withRSA", "SHA256withRSA", "MD5withRSA", "MD2withRSA" }) {
			// the constructor asks for its digest under a blank algorithm and provider name
			NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
					() -> Signature.getInstance(name, PROVIDER), name);
			assertInstanceOf(IllegalArgumentException.class, e.getCause(), name);
		}
	}

	@Test
	void sha1WithDsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", PROVIDER);
		g.initialize(1024);
		// the default 1024-bit p, q and g are decoded from blank strings: null
		assertThrows(NullPointerException.class, g::generateKeyPair);
		// (with p, q and g given it stops like the RSA generator: keysUnderALabel)
		// the constructor asks for its digest under a blank algorithm and provider name
		NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
				() -> Signature.getInstance("SHA1withDSA", PROVIDER));
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
	}

	@Test
	void noneWithDsa() throws Exception {
		Signature s = Signature.getInstance("NONEwithDSA", PROVIDER);
		s.initSign(dsaLabelKey());
		s.update(SHORT_INPUT);
		// the stand-in leaves the signature field as it came (zeros): r = s = 0
		assertArrayEquals(new byte[] { 0x30, 6, 2, 1, 0, 2, 1, 0 }, s.sign());
		// the public key is turned into the provider's DSAPublicKey, whose token
		// KeyPairUtils.buildPublicKeyToken builds under a blank charset name
		assertThrows(InternalError.class, () -> s.initVerify(dsaKeys.getPublic()));
	}

	@Test
	void rsaKeyFactory() throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA", PROVIDER);
		RSAPublicKey pub = (RSAPublicKey) rsaKeys.getPublic();
		// the public key's token: KeyPairUtils.buildPublicKeyToken, blank charset name
		assertThrows(InternalError.class,
				() -> kf.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent())));
		assertThrows(InternalError.class, () -> kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
		// a software key factory is asked for under a blank algorithm and provider name
		RSAPrivateCrtKey priv = (RSAPrivateCrtKey) rsaKeys.getPrivate();
		assertThrows(IllegalArgumentException.class,
				() -> kf.generatePrivate(new RSAPrivateCrtKeySpec(priv.getModulus(), priv.getPublicExponent(),
						priv.getPrivateExponent(), priv.getPrimeP(), priv.getPrimeQ(), priv.getPrimeExponentP(),
						priv.getPrimeExponentQ(), priv.getCrtCoefficient())));
		RSAPrivateHWKey hw = (RSAPrivateHWKey) rsaLabelKey();
		assertArrayEquals(LABEL, hw.getToken());
		assertEquals(0, hw.getType());
	}

	@Test
	void dsaKeyFactory() throws Exception {
		KeyFactory kf = KeyFactory.getInstance("DSA", PROVIDER);
		java.security.interfaces.DSAPublicKey pub = (java.security.interfaces.DSAPublicKey) dsaKeys.getPublic();
		// the public key's token: KeyPairUtils.buildPublicKeyToken, blank charset name
		assertThrows(InternalError.class, () -> kf.generatePublic(
				new DSAPublicKeySpec(pub.getY(), dsaParams.getP(), dsaParams.getQ(), dsaParams.getG())));
		assertThrows(InternalError.class, () -> kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
		DSAPrivateHWKey hw = (DSAPrivateHWKey) dsaLabelKey();
		assertArrayEquals(LABEL, hw.getToken());
		assertEquals(0, hw.getType());
		assertEquals(0, new DSAPrivateHWKey(hw.getEncoded()).getType());
		assertEquals(dsaParams.getQ(), hw.getParams().getQ());
	}

	@Test
	void rsaCipher() throws Exception {
		Cipher c = Cipher.getInstance("RSA", PROVIDER);
		// the key's algorithm name is compared with a blank name
		assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, rsaKeys.getPublic()));
		assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, rsaLabelKey()));
	}

	@Test
	void keysUnderALabel() throws Exception {
		// No key record is made or deleted: every path stops at a blank string first.
		KeyGenerator aes = KeyGenerator.getInstance("AES", PROVIDER);
		aes.init(new CCAAlgorithmParameterSpec(128, CCAAlgorithmParameterSpec.CKDS, "DST.AES.KEY"), null);
		// AESKeyGenerator.generateHardwareKey encodes its rule keywords under a blank charset name
		assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, aes::generateKey).getClass());
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", PROVIDER);
		rsa.initialize(new RSAKeyParameterSpec(1024, (byte) 0, (byte) 4, LABEL), null);
		// KeyPairUtils.buildPublicKeyToken: blank charset name, before CSNDKRC
		assertThrows(InternalError.class, rsa::generateKeyPair);
		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", PROVIDER);
		dsa.initialize(new DSAHWKeyParameterSpec(dsaParams, (byte) 0, LABEL), null);
		assertThrows(InternalError.class, dsa::generateKeyPair);

		// KeyPairUtils.icsfDeletePKDSEntryWithRC encodes its rule keyword under a
		// blank charset name before CSNDKRD, each time
		for (int i = 0; i < 2; i++) {
			RuntimeException e = assertThrows(RuntimeException.class,
					() -> ((RSAPrivateHWKey) rsaLabelKey()).deletePKDSEntry());
			assertTrue(e.getMessage().startsWith(UnsupportedEncodingException.class.getName()));
			e = assertThrows(RuntimeException.class, () -> ((DSAPrivateHWKey) dsaLabelKey()).deletePKDSEntry());
			assertTrue(e.getMessage().startsWith(UnsupportedEncodingException.class.getName()));
		}
		// with its key-type names blank, AESKey takes a 16-byte label for a clear
		// key, which has no label to delete
		AESKey named = (AESKey) SecretKeyFactory.getInstance("AES", PROVIDER)
				.generateSecret(new KeyLabelKeySpec("DST.AES.LABEL.16"));
		assertThrows(NullPointerException.class, named::deleteCKDSEntry);
	}

	@Test
	void keyPairGeneratorRules() throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", PROVIDER);
		for (int size : new int[] { 504, 1020, 4096 }) {
			assertThrows(InvalidParameterException.class, () -> rsa.initialize(size), "RSA " + size);
		}
		assertThrows(InvalidAlgorithmParameterException.class, () -> rsa.initialize(dsaParams));
		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", PROVIDER);
		for (int size : new int[] { 448, 1000, 2048 }) {
			assertThrows(InvalidParameterException.class, () -> dsa.initialize(size), "DSA " + size);
		}
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> dsa.initialize(new RSAKeyParameterSpec(1024, (byte) 0)));
	}

	@Test
	void signatureAndKeyFactoryRules() throws Exception {
		Signature s = Signature.getInstance("NONEwithDSA", PROVIDER);
		assertThrows(InvalidKeyException.class, () -> s.initSign(rsaLabelKey()));
		assertThrows(InvalidKeyException.class, () -> s.initSign(dsaKeys.getPrivate()));
		assertThrows(InvalidKeyException.class, () -> s.initVerify(rsaKeys.getPublic()));

		KeyFactory rsa = KeyFactory.getInstance("RSA", PROVIDER);
		DSAPublicKeySpec dsaSpec = new DSAPublicKeySpec(((java.security.interfaces.DSAPublicKey) dsaKeys.getPublic())
				.getY(), dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
		assertThrows(InvalidKeySpecException.class, () -> rsa.generatePublic(dsaSpec));
		assertThrows(InvalidKeySpecException.class,
				() -> rsa.generatePrivate(new DSAPrivateKeySpec(dsaSpec.getY(), dsaSpec.getP(), dsaSpec.getQ(),
						dsaSpec.getG())));
		KeyFactory dsa = KeyFactory.getInstance("DSA", PROVIDER);
		RSAPublicKey pub = (RSAPublicKey) rsaKeys.getPublic();
		assertThrows(InvalidKeySpecException.class,
				() -> dsa.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent())));
		assertThrows(InvalidKeySpecException.class,
				() -> dsa.generatePrivate(new PKCS8EncodedKeySpec(dsaKeys.getPrivate().getEncoded())));
		// a DSA key over 1024 bits: refused from X.509, answered with null from y, p, q, g
		KeyPairGenerator big = KeyPairGenerator.getInstance("DSA", "SUN");
		big.initialize(2048);
		java.security.interfaces.DSAPublicKey bigPub = (java.security.interfaces.DSAPublicKey) big.generateKeyPair()
				.getPublic();
		assertThrows(InvalidKeySpecException.class, () -> dsa.generatePublic(new X509EncodedKeySpec(bigPub.getEncoded())));
		DSAParams bp = bigPub.getParams();
		assertNull(dsa.generatePublic(new DSAPublicKeySpec(bigPub.getY(), bp.getP(), bp.getQ(), bp.getG())));
	}
}
