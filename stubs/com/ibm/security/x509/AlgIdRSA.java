/*
 * Stand-in for the platform's com.ibm.security.x509.AlgIdRSA, which does not
 * come from Maven Central: the rsaEncryption identifier (1.2.840.113549.1.1.1)
 * with NULL parameters.
 */
package com.ibm.security.x509;

public class AlgIdRSA extends AlgorithmId {

    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(oidOf("RSA"), new byte[] { 0x05, 0x00 });
    }
}
