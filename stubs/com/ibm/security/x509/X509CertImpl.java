/*
 * Stand-in for the platform's com.ibm.security.x509.X509CertImpl, which does not
 * come from Maven Central: the JDK's own X.509 certificate parser (needs
 * --add-exports java.base/sun.security.x509=ALL-UNNAMED to compile and run).
 */
package com.ibm.security.x509;

import java.io.InputStream;
import java.security.cert.CertificateException;

public class X509CertImpl extends sun.security.x509.X509CertImpl {

    private static final long serialVersionUID = 1L;

    public X509CertImpl(byte[] encoding) throws CertificateException {
        super(encoding);
    }

    public X509CertImpl(InputStream in) throws CertificateException {
        super(in);
    }
}
