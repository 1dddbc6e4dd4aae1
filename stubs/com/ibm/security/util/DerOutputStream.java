/*
 * Stand-in for the platform's com.ibm.security.util.DerOutputStream, which does
 * not come from Maven Central: writes DER values (minimal-length encoding)
 * into a byte buffer; written for this build.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void putInteger(BigInteger i) throws IOException {
        writeTLV(DerValue.tag_Integer, i.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        writeTLV(DerValue.tag_OctetString, octets);
    }

    public void putPrintableString(String s) throws IOException {
        writeTLV((byte)0x13, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putSequence(DerValue[] seq) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue v : seq) {
            contents.writeBytes(v.toByteArray());
        }
        write(DerValue.tag_Sequence, contents);
    }

    /** Writes the bytes of {@code out} as the contents of a value with this tag. */
    public void write(byte tag, DerOutputStream out) throws IOException {
        writeTLV(tag, out.toByteArray());
    }

    void writeTLV(byte tag, byte[] value) {
        write(tag);
        int n = value.length;
        if (n < 0x80) {
            write(n);
        } else {
            int k = n > 0xffffff ? 4 : n > 0xffff ? 3 : n > 0xff ? 2 : 1;
            write(0x80 | k);
            for (int i = k - 1; i >= 0; i--) {
                write(n >>> (8 * i));
            }
        }
        write(value, 0, n);
    }
}
