/*
 * Stand-in for the platform's com.ibm.security.x509.X509CRLImpl, which does not
 * come from Maven Central: the JDK's own X.509 CRL parser (needs
 * --add-exports java.base/sun.security.x509=ALL-UNNAMED to compile and run).
 */
package com.ibm.security.x509;

import java.io.InputStream;
import java.security.cert.CRLException;

public class X509CRLImpl extends sun.security.x509.X509CRLImpl {

    public X509CRLImpl(byte[] encoding) throws CRLException {
        super(encoding);
    }

    public X509CRLImpl(InputStream in) throws CRLException {
        super(in);
    }
}
