package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

/** The JCERACFKS key store, written to and read from a RACF key ring. */
class RACFKeyStoreTest {

	@Test
	void certificateThroughKeyRing() throws Exception {
		IBMJCECCA provider = new IBMJCECCA();
		char[] password = "secret".toCharArray();
		KeyStore ks = KeyStore.getInstance("JCERACFKS", provider);
		ks.load(null, null);
		Certificate cert = ProviderTest.certificate();
		ks.setCertificateEntry("ca", cert);
		assertEquals(cert, ks.getCertificate("ca"));
		assertTrue(ks.isCertificateEntry("ca"));
		// the output stream encodes owner and ring name in its charset, whose
		// name is blank: getBytes("") throws, and the constructor answers an
		// IOException, so the key store cannot be stored to the ring
		assertThrows(IOException.class, () -> new RACFOutputStream("USER1", "RING1", password));
		// the input stream asks MessageDigest.getInstance for its integrity
		// digest by a blank algorithm and a blank provider name
		IOException e = assertThrows(IOException.class, () -> new RACFInputStream("USER1", "RING1", password));
		assertEquals("missing provider", e.getMessage());
	}
}
