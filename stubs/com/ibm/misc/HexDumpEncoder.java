/*
 * Stand-in for the platform's com.ibm.misc.HexDumpEncoder, which does not come
 * from Maven Central: a hex dump, 16 bytes a line, offset, hex and printable text.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public HexDumpEncoder() {
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder sb = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                sb.append(i < n ? String.format("%02X ", line[i] & 0xff) : "   ");
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                int c = line[i] & 0xff;
                sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
            }
            out.write(sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }

    public String encodeBuffer(byte[] buffer) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            encodeBuffer(new ByteArrayInputStream(buffer), out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }
}
