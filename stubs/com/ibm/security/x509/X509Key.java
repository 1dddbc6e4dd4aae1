/*
 * Stand-in for the platform's com.ibm.security.x509.X509Key, which does not
 * come from Maven Central: a public key kept as an X.509 SubjectPublicKeyInfo,
 * SEQUENCE { AlgorithmIdentifier, BIT STRING subjectPublicKey }.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

public class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The subjectPublicKey bits (BIT STRING contents without the unused-bits octet). */
    protected byte[] key;
    private byte[] encodedKey;

    protected X509Key() {
    }

    /** Builds the SubjectPublicKeyInfo from algid and key; kept for getEncoded(). */
    public void encode() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        algid.encode(tmp);
        byte[] bits = new byte[key.length + 1];
        System.arraycopy(key, 0, bits, 1, key.length);
        tmp.writeBytes(new DerValue((byte)0x03, bits).toByteArray());
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        encodedKey = out.toByteArray();
    }

    /** Parses a SubjectPublicKeyInfo, sets algid and key, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue spki = new DerValue(encoded);
            if (spki.getTag() != DerValue.tag_Sequence) {
                throw new IOException("SubjectPublicKeyInfo is not a SEQUENCE");
            }
            DerInputStream in = spki.getData();
            algid = AlgorithmId.parse(in.getDerValue());
            DerValue bitString = in.getDerValue();
            byte[] bits = AlgorithmId.contents(bitString);
            if (bitString.getTag() != 0x03 || bits.length == 0 || bits[0] != 0) {
                throw new IOException("subjectPublicKey is not a whole-octet BIT STRING");
            }
            if (in.available() != 0) {
                throw new IOException("Extra data in SubjectPublicKeyInfo");
            }
            key = Arrays.copyOfRange(bits, 1, bits.length);
            encodedKey = encoded.clone();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        parseKeyBits();
    }

    /** Reads the key bits; the subclasses for each algorithm do that. */
    protected void parseKeyBits() throws InvalidKeyException {
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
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
