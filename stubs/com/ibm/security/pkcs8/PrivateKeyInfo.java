/*
 * Stand-in for the platform's com.ibm.security.pkcs8.PrivateKeyInfo, which does
 * not come from Maven Central: a private key kept as a PKCS#8 PrivateKeyInfo,
 * SEQUENCE { INTEGER version, AlgorithmIdentifier, OCTET STRING privateKey }.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The privateKey octets. */
    protected byte[] key;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    /** Builds the PrivateKeyInfo (version 0) from algid and key; kept for getEncoded(). */
    public void encode() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(BigInteger.ZERO);
        algid.encode(tmp);
        tmp.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        encodedKey = out.toByteArray();
    }

    /** Parses a PrivateKeyInfo, sets algid and key, then calls parseKeyBits(); attributes are skipped. */
    public void decode(byte[] encoded) throws IOException {
        DerValue info = new DerValue(encoded);
        if (info.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        }
        DerInputStream in = info.getData();
        in.getInteger();
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Reads the key octets; the subclasses for each algorithm do that. */
    protected void parseKeyBits() throws IOException {
    }

    public byte[] getKeyBytes() {
        return key == null ? null : key.clone();
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            if (encodedKey == null) {
                encode();
            }
        } catch (IOException e) {
            return null;
        }
        return encodedKey.clone();
    }
}
