/*
 * Stand-in for the platform's com.ibm.security.x509.AlgorithmId, which does not
 * come from Maven Central: an X.509 AlgorithmIdentifier (OID and optional
 * parameters) with a small name/OID table and the OID DER coding written out
 * for this build.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class AlgorithmId implements Serializable {

    private static final long serialVersionUID = 1L;

    /** JCA name, OID; the first row of an OID gives its name, the first row of a name its OID. */
    private static final String[][] TABLE = {
        { "MD2", "1.2.840.113549.2.2" },
        { "MD5", "1.2.840.113549.2.5" },
        { "SHA-1", "1.3.14.3.2.26" },
        { "SHA", "1.3.14.3.2.26" },
        { "SHA1", "1.3.14.3.2.26" },
        { "SHA-224", "2.16.840.1.101.3.4.2.4" },
        { "SHA-256", "2.16.840.1.101.3.4.2.1" },
        { "SHA-384", "2.16.840.1.101.3.4.2.2" },
        { "SHA-512", "2.16.840.1.101.3.4.2.3" },
        { "HmacSHA1", "1.2.840.113549.2.7" },
        { "HmacSHA1", "1.3.6.1.5.5.8.1.2" },
        { "RSA", "1.2.840.113549.1.1.1" },
        { "DSA", "1.2.840.10040.4.1" },
    };

    private static final byte[] NULL_PARAMS = { 0x05, 0x00 };

    private final String oid;
    /** The whole encoding of the parameters, or null when absent. */
    private final byte[] params;

    AlgorithmId(String oid, byte[] params) {
        this.oid = oid;
        this.params = params;
    }

    static String oidOf(String name) {
        for (String[] row : TABLE) {
            if (row[0].equalsIgnoreCase(name)) {
                return row[1];
            }
        }
        return null;
    }

    /** The identifier of a named algorithm, with NULL parameters. */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        String oid = oidOf(name);
        if (oid == null) {
            throw new NoSuchAlgorithmException("No OID known for algorithm " + name);
        }
        return new AlgorithmId(oid, NULL_PARAMS.clone());
    }

    public static AlgorithmId parse(DerValue val) throws IOException {
        if (val.getTag() != DerValue.tag_Sequence) {
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        DerInputStream in = val.getData();
        in.reset();
        DerValue oidVal = in.getDerValue();
        if (oidVal.getTag() != 0x06) {
            throw new IOException("AlgorithmIdentifier does not start with an OID");
        }
        String oid = decodeOid(contents(oidVal));
        byte[] params = in.available() == 0 ? null : in.getDerValue().toByteArray();
        if (in.available() != 0) {
            throw new IOException("Extra data in AlgorithmIdentifier");
        }
        return new AlgorithmId(oid, params);
    }

    /** Writes SEQUENCE { OID, parameters (if any) }. */
    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.writeBytes(new DerValue((byte)0x06, encodeOid(oid)).toByteArray());
        byte[] p = encodedParams();
        if (p != null) {
            tmp.writeBytes(p);
        }
        out.write(DerValue.tag_Sequence, tmp);
    }

    /** The whole encoding of the parameters, or null when absent. */
    protected byte[] encodedParams() throws IOException {
        return params == null ? null : params.clone();
    }

    /** The JCA name, or the OID in dotted form when the table does not know it. */
    public String getName() {
        for (String[] row : TABLE) {
            if (row[1].equals(oid)) {
                return row[0];
            }
        }
        return oid;
    }

    /** The parameters as the "SUN" provider decodes them; null if absent, NULL or not decodable there. */
    public AlgorithmParameters getAlgParameters() {
        try {
            byte[] p = encodedParams();
            if (p == null || p[0] == 0x05) {
                return null;
            }
            AlgorithmParameters ap = AlgorithmParameters.getInstance(getName(), "SUN");
            ap.init(p);
            return ap;
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /** Contents octets of a value (the encoding without tag and length). */
    static byte[] contents(DerValue v) throws IOException {
        byte[] enc = v.toByteArray();
        int header = 2 + ((enc[1] & 0x80) == 0 ? 0 : enc[1] & 0x7f);
        return Arrays.copyOfRange(enc, header, enc.length);
    }

    private static byte[] encodeOid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long v = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
            int n = 0;
            while ((v >>> (7 * (n + 1))) != 0) {
                n++;
            }
            for (int k = n; k >= 0; k--) {
                out.write((int)((v >>> (7 * k)) & 0x7f) | (k > 0 ? 0x80 : 0));
            }
        }
        return out.toByteArray();
    }

    private static String decodeOid(byte[] c) throws IOException {
        if (c.length == 0 || (c[c.length - 1] & 0x80) != 0) {
            throw new IOException("Malformed OID");
        }
        StringBuilder sb = new StringBuilder();
        long v = 0;
        for (byte b : c) {
            if ((v >>> 56) != 0) {
                throw new IOException("OID arc too large");
            }
            v = (v << 7) | (b & 0x7f);
            if ((b & 0x80) != 0) {
                continue;
            }
            if (sb.length() == 0) {
                int first = v < 40 ? 0 : v < 80 ? 1 : 2;
                sb.append(first).append('.').append(v - 40 * first);
            } else {
                sb.append('.').append(v);
            }
            v = 0;
        }
        return sb.toString();
    }
}
