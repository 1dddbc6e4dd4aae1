/*
 * Stand-in for the platform's com.ibm.security.util.DerValue, which does not
 * come from Maven Central: a DER subset (INTEGER, OCTET STRING, PrintableString,
 * SEQUENCE, any other single-byte tag as raw contents; short and long lengths)
 * written for this build.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] value;
    private DerInputStream data;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    /** Parses one whole TLV; trailing bytes are an error. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding, 0, encoding.length);
        DerValue v = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("DER: " + in.available() + " bytes after the value");
        }
        this.tag = v.tag;
        this.value = v.value;
    }

    /** The contents as a stream; the same stream (and cursor) on every call. */
    public DerInputStream getData() {
        if (data == null) {
            data = new DerInputStream(value, 0, value.length);
        }
        return data;
    }

    public byte getTag() {
        return tag;
    }

    public BigInteger getInteger() throws IOException {
        return new BigInteger(contents(tag_Integer, "INTEGER"));
    }

    public byte[] getOctetString() throws IOException {
        return contents(tag_OctetString, "OCTET STRING").clone();
    }

    public String getPrintableString() throws IOException {
        return new String(contents((byte)0x13, "PrintableString"), StandardCharsets.US_ASCII);
    }

    /** The whole encoding: tag, length, contents. */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.writeTLV(tag, value);
        return out.toByteArray();
    }

    private byte[] contents(byte expected, String what) throws IOException {
        if (tag != expected) {
            throw new IOException("DER: expected " + what + ", found tag 0x" + Integer.toHexString(tag & 0xff));
        }
        if (expected == tag_Integer && value.length == 0) {
            throw new IOException("DER: empty INTEGER");
        }
        return value;
    }
}
