/*
 * Stand-in for the platform's com.ibm.security.x509.AlgIdDSA, which does not
 * come from Maven Central: the DSA identifier (1.2.840.10040.4.1) holding the
 * parameters p, q, g, encoded as Dss-Parms SEQUENCE { p, q, g }.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private static final long serialVersionUID = 1L;

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(oidOf("DSA"), null);
        this.p = p;
        this.q = q;
        this.g = g;
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }

    @Override
    protected byte[] encodedParams() throws IOException {
        DerOutputStream pqg = new DerOutputStream();
        pqg.putInteger(p);
        pqg.putInteger(q);
        pqg.putInteger(g);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, pqg);
        return out.toByteArray();
    }
}
