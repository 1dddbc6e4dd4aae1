package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The JCECCAKS, JCE4758KS and JCA4758KS key stores, the secret key factories and the key protectors. */
class KeyStoreTest {

	private static final IBMJCECCA PROVIDER = new IBMJCECCA();

	private static final char[] PASSWORD = "secret".toCharArray();

	/**
	 * Loads an empty key store, sets a certificate entry and reads it back;
	 * storing it ends where the key store asks MessageDigest.getInstance for
	 * its integrity digest by a blank algorithm and a blank provider name.
	 */
	private static KeyStore certificateEntry(String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type, PROVIDER);
		ks.load(null, null);
		Certificate cert = ProviderTest.certificate();
		ks.setCertificateEntry("ca", cert);
		assertEquals(cert, ks.getCertificate("ca"));
		assertTrue(ks.isCertificateEntry("ca"));
		assertEquals("ca", ks.getCertificateAlias(cert));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> ks.store(new ByteArrayOutputStream(), PASSWORD));
		assertEquals("missing provider", e.getMessage());
		return ks;
	}

	/** A hardware RSA key the provider makes from a key label. */
	private static PrivateKey hardwareKey() throws Exception {
		return KeyFactory.getInstance("RSA", PROVIDER)
				.generatePrivate(new RSAPrivateHWKeySpec("MY.RSA.KEY".getBytes(StandardCharsets.US_ASCII), (byte) 0));
	}

	@Test
	void jceccaKeyStore() throws Exception {
		KeyStore ks = certificateEntry("JCECCAKS");
		KeyGenerator generator = KeyGenerator.getInstance("AES", PROVIDER);
		generator.init(128);
		SecretKey key = generator.generateKey();
		// the secret key is sealed with the provider's PBE cipher, whose init asks
		// MessageDigest.getInstance for a blank algorithm and provider name: the
		// key store turns that into a KeyStoreException
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("aes", key, PASSWORD, null));
		assertFalse(ks.containsAlias("aes"));
	}

	@Test
	void jce4758KeyStore() throws Exception {
		KeyStore ks = certificateEntry("JCE4758KS");
		PrivateKey key = hardwareKey();
		// the key token is sealed with the provider's PBE cipher: as above
		assertThrows(KeyStoreException.class,
				() -> ks.setKeyEntry("rsa", key, PASSWORD, new Certificate[] { ProviderTest.certificate() }));
		assertFalse(ks.isKeyEntry("rsa"));
	}

	@Test
	void jca4758KeyStore() throws Exception {
		KeyStore ks = certificateEntry("JCA4758KS");
		PrivateKey key = hardwareKey();
		Certificate[] chain = { ProviderTest.certificate() };
		ks.setKeyEntry("rsa", key, PASSWORD, chain);
		assertTrue(ks.isKeyEntry("rsa"));
		assertArrayEquals(chain, ks.getCertificateChain("rsa"));
		RSAPrivateHWKey back = (RSAPrivateHWKey) ks.getKey("rsa", PASSWORD);
		assertArrayEquals(((RSAPrivateHWKey) key).getToken(), back.getToken());
		assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("rsa", "wrong".toCharArray()));
	}

	@Test
	void secretKeyFactories() throws Exception {
		byte[] aes = new byte[16];
		Arrays.fill(aes, (byte) 7);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", PROVIDER);
		assertArrayEquals(aes, factory.generateSecret(new SecretKeySpec(aes, "AES")).getEncoded());
		// the key type names AESKey (and DESedeKey, below) compare with are blank, so a label is
		// taken for clear key bytes; ten bytes are no AES key
		assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new KeyLabelKeySpec("MY.AES.KEY")));

		byte[] desede = new byte[24];
		Arrays.fill(desede, (byte) 0x3e);
		SecretKeyFactory desedeFactory = SecretKeyFactory.getInstance("DESede", PROVIDER);
		assertArrayEquals(desede, desedeFactory.generateSecret(new SecretKeySpec(desede, "DESede")).getEncoded());
		assertThrows(InvalidKeySpecException.class, () -> desedeFactory.generateSecret(new KeyLabelKeySpec("MY.DESEDE.KEY")), "as AES");

		SecretKeyFactory pbeFactory = SecretKeyFactory.getInstance("PBE", PROVIDER);
		byte[] password = "secret".getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(password, pbeFactory.generateSecret(new PBEKeySpec(PASSWORD)).getEncoded());
		assertArrayEquals(password, pbeFactory.generateSecret(new PKCS5KeySpec(PASSWORD, "PBE")).getEncoded());

		// the names of the encryption functions PKCS5DerivedKey derives keys
		// for are blank, so no function matches and no key is derived
		SecretKeyFactory pkcs5 = SecretKeyFactory.getInstance("PKCS5Key", PROVIDER);
		assertThrows(InvalidKeySpecException.class,
				() -> pkcs5.generateSecret(new PKCS5DerivedKeySpec(PASSWORD, new byte[8], 100, 16, "DESede")));
	}

	@Test
	void keyProtector() {
		KeyProtector protector = new KeyProtector(PASSWORD);
		// the provider's PBE cipher takes its digest from a provider named by a
		// blank string, so neither a token nor a key can be protected
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> protector.protect(new byte[] { 1, 2, 3 }));
		assertEquals("missing provider", e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> protector.seal(new SecretKeySpec(new byte[16], "AES")));
	}

	@Test
	void jcaKeyProtector() throws Exception {
		byte[] token = new byte[100];
		Arrays.fill(token, (byte) 0x5a);
		JcaKeyProtector protector = new JcaKeyProtector(PASSWORD);
		byte[] sealed = protector.protect(token);
		assertFalse(Arrays.equals(sealed, protector.protect(token)), "a fresh salt each time");
		assertArrayEquals(token, protector.recover(sealed));
		assertArrayEquals(token, new JcaKeyProtector(PASSWORD.clone()).recover(sealed));
		assertThrows(UnrecoverableKeyException.class, () -> new JcaKeyProtector("wrong".toCharArray()).recover(sealed));
		assertThrows(UnrecoverableKeyException.class, () -> protector.recover(Arrays.copyOf(sealed, 40)));
	}
}
