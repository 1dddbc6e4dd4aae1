package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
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
		ks.deleteEntry("CA");
		assertFalse(ks.containsAlias("ca"));
		// the output stream encodes owner and ring name in its charset, whose
		// name is blank: getBytes("") throws, and the constructor answers an
		// IOException, so the key store cannot be stored to the ring
		assertThrows(IOException.class, () -> new RACFOutputStream("USER1", "RING1", password));
		// the input stream asks MessageDigest.getInstance for its integrity
		// digest by a blank algorithm and a blank provider name
		IOException e = assertThrows(IOException.class, () -> new RACFInputStream("USER1", "RING1", password));
		assertEquals("missing provider", e.getMessage());
	}

	/** Loads the layout engineStore writes: header, retired count, entry count, retired entries, then the live ones. */
	@Test
	void loadKeepsRetiredEntriesApart() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(""); // the store type, a blank string in this tree
			out.writeInt(306006735);
			out.writeInt(1);
			out.writeInt(1);
			out.writeInt(1);
			for (String alias : new String[] { "old", "ca" }) {
				TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
				entry.alias = alias;
				entry.cert = ProviderTest.certificate();
				out.writeObject(entry);
			}
		}
		KeyStore ks = KeyStore.getInstance("JCERACFKS", new IBMJCECCA());
		ks.load(new ByteArrayInputStream(bytes.toByteArray()), null);
		assertEquals(ProviderTest.certificate(), ks.getCertificate("ca"));
		assertFalse(ks.containsAlias("old"));
	}
}
