/*
 * Stand-in for the platform's com.ibm.security.util.DerInputStream, which does
 * not come from Maven Central: a cursor over a run of DER values (single-byte
 * tags, short and long lengths) written for this build.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DerInputStream {

    private final byte[] buf;
    private final int start;
    private final int end;
    private int pos;

    public DerInputStream(byte[] data) throws IOException {
        this(data.clone(), 0, data.length);
    }

    DerInputStream(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.start = offset;
        this.end = offset + length;
        this.pos = offset;
    }

    public int available() {
        return end - pos;
    }

    /** Rewinds to the first value. */
    public void reset() {
        pos = start;
    }

    public DerValue getDerValue() throws IOException {
        if (end - pos < 2) {
            throw new IOException("DER: value truncated");
        }
        byte tag = buf[pos];
        if ((tag & 0x1f) == 0x1f) {
            throw new IOException("DER: multi-byte tags are not supported");
        }
        int p = pos + 1;
        int len = buf[p++] & 0xff;
        if (len >= 0x80) {
            int n = len & 0x7f;
            if (n == 0 || n > 4 || end - p < n) {
                throw new IOException("DER: bad length of length " + n);
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (buf[p++] & 0xff);
            }
        }
        if (len < 0 || len > end - p) {
            throw new IOException("DER: length " + len + " runs past the data");
        }
        pos = p + len;
        return new DerValue(tag, Arrays.copyOfRange(buf, p, p + len));
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    /** Reads a SEQUENCE and returns its elements; the argument is only a size hint. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER: expected SEQUENCE, found tag 0x" + Integer.toHexString(seq.getTag() & 0xff));
        }
        DerInputStream in = seq.getData();
        List<DerValue> items = new ArrayList<>();
        while (in.available() > 0) {
            items.add(in.getDerValue());
        }
        return items.toArray(new DerValue[0]);
    }
}
