package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.security.x509.AlgorithmId;

/** The provider's registrations and the jobs that need only it. */
class ProviderTest {

	static final Provider PROVIDER = new IBMJCECCA();

	static final String CERT_PEM = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBOzCB46ADAgECAgh2g7Y0U/s5sjAKBggqhkjOPQQDAjASMRAwDgYDVQQDEwdU\n"
			+ "ZXN0IENBMCAXDTI2MDEwMTAwNDkwOFoYDzIxMjUxMjA4MDA0OTA4WjASMRAwDgYD\n"
			+ "VQQDEwdUZXN0IENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEdMy0Ct+AmiRa\n"
			+ "B4T2mT+1pVQ8O+dKyifK5dOQ75AusBabX7E6hyoGcCVnCGM6/1zdpCe15JjXFNDR\n"
			+ "u3R8dSSstaMhMB8wHQYDVR0OBBYEFADMbKIc2CW8iRlCT6wIZJ6vIWIrMAoGCCqG\n"
			+ "SM49BAMCA0cAMEQCIF8FNSrBSWY3VO2mIMi6igyAQTE+000247jdaa0BN+99AiA4\n"
			+ "+uCIkAWV7r4P3Z5WMmSOcFcDOYBqszMPYpM8RzFxBQ==\n"
			+ "-----END CERTIFICATE-----\n";

	static final String CRL_PEM = "-----BEGIN X509 CRL-----\n"
			+ "MIGuMFUwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAxMHVGVzdCBDQRcNMjYxMjE1MDA0\n"
			+ "OTA5WhcNMjcwMzE1MDA0OTA5WjAVMBMCAgTSFw0yNjEyMTUwMDQ5MDlaMAoGCCqG\n"
			+ "SM49BAMCA0kAMEYCIQCkOMDg5fYNu+wrGRRT2QBhV+LR2SLyPSstyabtvasbxwIh\n"
			+ "AKSny1shR1DsCXOJ5RdS64pmO2Y4/AjmWyfCg9GKMAtP\n"
			+ "-----END X509 CRL-----\n";

	/** A certificate made for these tests, read by the JDK's own factory. */
	static X509Certificate certificate() throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
				.generateCertificate(new ByteArrayInputStream(CERT_PEM.getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * Services whose own constructor is stopped by a blank string: each asks for
	 * a digest from a provider whose name is blank, and getInstance(alg, "")
	 * throws IllegalArgumentException("missing provider").
	 */
	static final List<String> STOPPED_BY_BLANK_PROVIDER_NAME = List.of("Mac.HmacMD2", "Signature.MD2withRSA",
			"Signature.MD5withRSA", "Signature.SHA1withDSA", "Signature.SHA1withRSA", "Signature.SHA256withRSA");

	@Test
	void everyServiceInTheBuildIsReachable() throws Exception {
		Map<String, Throwable> failed = new TreeMap<>();
		int reached = 0;
		for (Provider.Service service : PROVIDER.getServices()) {
			String name = service.getType() + "." + service.getAlgorithm();
			assertTrue(service.getClassName().startsWith("com.ibm.crypto.hdwrCCA.provider."), name);
			try {
				Class.forName(service.getClassName());
			} catch (ClassNotFoundException e) {
				continue; // still on the pom's leave-out list
			}
			try {
				// the call getInstance(name, provider) makes
				assertEquals(service.getClassName(), service.newInstance(null).getClass().getName(), name);
				reached++;
			} catch (NoSuchAlgorithmException e) {
				failed.put(name, e.getCause());
			}
		}
		assertTrue(reached > 20, "services reached: " + reached);
		for (Map.Entry<String, Throwable> f : failed.entrySet()) {
			assertTrue(STOPPED_BY_BLANK_PROVIDER_NAME.contains(f.getKey()), f.getKey() + ": " + f.getValue());
			assertEquals(IllegalArgumentException.class, f.getValue().getClass(), f.getKey());
		}
	}

	@Test
	void onlyTheProvidersOwnClassesAreVerified() {
		assertTrue(IBMJCECCA.isVerified(DESParameters.class));
		assertFalse(IBMJCECCA.isVerified(String.class));
		assertFalse(IBMJCECCA.isVerified(ProviderTest.class));
	}

	@Test
	void certificateFactoryReadsDerAndStopsAtPem() throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER);
		X509Certificate made = certificate();
		assertEquals(made, factory.generateCertificate(new ByteArrayInputStream(made.getEncoded())));
		assertEquals(List.of(made), List.copyOf(factory.generateCertificates(new ByteArrayInputStream(made.getEncoded()))));
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", "SUN")
				.generateCRL(new ByteArrayInputStream(CRL_PEM.getBytes(StandardCharsets.US_ASCII)));
		X509CRL read = (X509CRL) factory.generateCRL(new ByteArrayInputStream(crl.getEncoded()));
		assertEquals(crl, read);
		assertTrue(read.isRevoked(made) == false && read.getRevokedCertificate(BigInteger.valueOf(1234)) != null);
		// The PEM header and footer the reader looks for are blank strings, so it
		// takes the first line for the header and the second for the footer and
		// decodes nothing.
		assertThrows(CertificateException.class, () -> factory.generateCertificate(
				new ByteArrayInputStream(CERT_PEM.getBytes(StandardCharsets.US_ASCII))));
		assertThrows(CRLException.class, () -> factory.generateCRL(
				new ByteArrayInputStream(CRL_PEM.getBytes(StandardCharsets.US_ASCII))));
		// The CertPath class is named by a blank string: no path is made.
		assertNull(factory.generateCertPath(List.of(made)));
		// each call hands out its own iterator over the two encodings
		for (int call = 0; call < 2; call++) {
			java.util.Iterator<String> names = factory.getCertPathEncodings();
			names.next();
			assertTrue(names.hasNext(), "call " + call);
		}
	}

	@Test
	void algorithmParametersEncodeAndDecode() throws Exception {
		Map<String, AlgorithmParameterSpec> specs = new TreeMap<>();
		specs.put("AES", new IvParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }));
		specs.put("DES", new IvParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		specs.put("DESede", new IvParameterSpec(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }));
		specs.put("DSA", new DSAParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(11), BigInteger.valueOf(4)));
		specs.put("PBE", new PBEParameterSpec(new byte[] { 9, 9, 9, 9, 1, 1, 1, 1 }, 1024));
		for (Map.Entry<String, AlgorithmParameterSpec> e : specs.entrySet()) {
			AlgorithmParameters params = AlgorithmParameters.getInstance(e.getKey(), PROVIDER);
			params.init(e.getValue());
			byte[] encoded = params.getEncoded();
			AlgorithmParameters decoded = AlgorithmParameters.getInstance(e.getKey(), PROVIDER);
			decoded.init(encoded);
			assertArrayEquals(encoded, decoded.getEncoded(), e.getKey());
			assertNotEquals(0, encoded.length, e.getKey());
			// The spec class these accept is named by a blank string (Class.forName("")).
			assertThrows(InvalidParameterSpecException.class,
					() -> decoded.getParameterSpec(e.getValue().getClass()), e.getKey());
		}
		// PBM accepts only the one-way function and MAC whose names are blank strings.
		AlgorithmParameters pbm = AlgorithmParameters.getInstance("PBM", PROVIDER);
		assertThrows(InvalidParameterSpecException.class, () -> pbm.init(new PBMParameterSpec(new byte[] { 5, 6, 7 },
				AlgorithmId.get("SHA-1"), 500, AlgorithmId.get("HmacSHA1"))));
		AlgorithmParameters aes = AlgorithmParameters.getInstance("AES", PROVIDER);
		aes.init(new IvParameterSpec(new byte[16]));
		assertArrayEquals(new byte[] { 4, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, aes.getEncoded());
	}

	@Test
	void dsaParameterGeneratorNeedsItsDigestProvider() throws Exception {
		AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA", PROVIDER);
		generator.init(512);
		// The SHA-1 digest that generates the primes comes from a provider named by a blank string.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, generator::generateParameters);
		assertEquals("missing provider", e.getMessage());
		// without init it takes a default random source and stops at the same digest
		assertThrows(IllegalArgumentException.class, AlgorithmParameterGenerator.getInstance("DSA", PROVIDER)::generateParameters);
	}

	@Test
	void keyGeneratorsMakeFreshKeys() throws Exception {
		for (String algorithm : new String[] { "AES", "HmacMD2" }) {
			KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
			SecretKey first = generator.generateKey();
			SecretKey second = generator.generateKey();
			assertEquals(16, first.getEncoded().length, algorithm);
			assertFalse(java.util.Arrays.equals(first.getEncoded(), second.getEncoded()), algorithm);
		}
		assertThrows(java.security.InvalidParameterException.class,
				() -> KeyGenerator.getInstance("AES", PROVIDER).init(100));
		// a software key of the size a spec gives, through the JCA's init, which hands on a random source
		KeyGenerator aes = KeyGenerator.getInstance("AES", PROVIDER);
		aes.init(new CCAAlgorithmParameterSpec(192, CCAAlgorithmParameterSpec.CLEAR));
		assertEquals(24, aes.generateKey().getEncoded().length);
	}

	@Test
	void macs() throws Exception {
		// HmacMD2 takes its MD2 digest from a provider named by a blank string.
		NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
				() -> Mac.getInstance("HmacMD2", PROVIDER));
		assertEquals("missing provider", e.getCause().getMessage());
		// PBM compares the one-way function's name with the names it supports,
		// which are blank strings, so no digest is accepted.
		Mac pbm = Mac.getInstance("PBM", PROVIDER);
		PBMParameterSpec spec = new PBMParameterSpec(new byte[] { 5, 6, 7 }, AlgorithmId.get("SHA-1"), 500,
				AlgorithmId.get("HmacSHA1"));
		SecretKeySpec password = new SecretKeySpec("password".getBytes(StandardCharsets.US_ASCII), "PBM");
		Exception pbmInit = assertThrows(Exception.class, () -> pbm.init(password, spec));
		assertTrue(pbmInit instanceof InvalidAlgorithmParameterException
				|| pbmInit.getCause() instanceof InvalidAlgorithmParameterException, pbmInit.toString());
	}
}
