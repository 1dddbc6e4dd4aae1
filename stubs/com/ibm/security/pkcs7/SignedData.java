/*
 * Stand-in for the platform's com.ibm.security.pkcs7.SignedData, which does not
 * come from Maven Central: the certificates and CRLs of a PKCS#7 SignedData,
 * parsed by the JDK's "SUN" certificate factory.
 */
package com.ibm.security.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class SignedData {

    private final X509Certificate[] certificates;
    private final X509CRL[] crls;

    public SignedData(byte[] encoding) throws IOException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", "SUN");
            certificates = factory.generateCertificates(new ByteArrayInputStream(encoding))
                    .toArray(new X509Certificate[0]);
            crls = factory.generateCRLs(new ByteArrayInputStream(encoding)).toArray(new X509CRL[0]);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The certificates, or null when there are none. */
    public X509Certificate[] getCertificates() {
        return certificates.length == 0 ? null : certificates;
    }

    /** The CRLs, or null when there are none. */
    public X509CRL[] getCRLs() {
        return crls.length == 0 ? null : crls;
    }
}
