// Stand-in for the host's RACF key-ring interface (the security server of the
// host system, which this machine lacks). Key rings live in memory, shared by
// all instances, keyed by owner userid and ring name, so that what a program
// puts it can get back in the same run. Names in the records are in the
// host's code page (IBM-1047).
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class RACF {

    private static final Charset HOST = Charset.forName("IBM1047");

    /** Key rings by owner and ring name; each maps a label to its entry. */
    private static final Map<String, Map<String, RACFObject>> rings = new HashMap<String, Map<String, RACFObject>>();

    /** Numbers the labels of certificates added without one. */
    private static int unlabelled = 0;

    private boolean debug;

    private Hashtable table = new Hashtable();

    public RACF() {
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private static String ring(String owner, String ringName) {
        return owner + "/" + ringName;
    }

    /**
     * Fills the table with the entries of the key ring of userid (null: the
     * current user). Answers 0, or 8 with an empty table if there is no such
     * ring. fn names the function and is not looked at.
     */
    public int getRecords(String userid, String fn, String ringName) {
        String owner = userid != null ? userid : System.getProperty("user.name").toUpperCase();
        table = new Hashtable();
        synchronized (rings) {
            Map<String, RACFObject> ring = rings.get(ring(owner, ringName));
            if (ring == null) {
                return 8;
            }
            table.putAll(ring);
        }
        return 0;
    }

    /** The entries read by getRecords, by label. */
    public Hashtable getRACFHashtable() {
        return table;
    }

    /**
     * Changes the key ring of owner (creating it if need be): the first
     * numDelete records remove the labelled entries, the next numAdd records
     * add certificates (type 2) and certificates with a private key (type 8).
     * Each record is type, owner length, label length, certificate length,
     * key length (ints), then owner, label, certificate and key. Results are
     * left as they came (success).
     */
    public int putRecords(RACFResults results, byte[] ownerUserid, byte[] ringName, int numDelete, int numAdd,
            byte[] records) throws IOException {
        String owner = new String(ownerUserid, HOST);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records));
        synchronized (rings) {
            Map<String, RACFObject> ring = rings.get(ring(owner, new String(ringName, HOST)));
            if (ring == null) {
                ring = new LinkedHashMap<String, RACFObject>();
                rings.put(ring(owner, new String(ringName, HOST)), ring);
            }
            for (int i = 0; i < numDelete + numAdd; i++) {
                int type = in.readInt();
                byte[][] fields = new byte[4][];
                for (int f = 0; f < 4; f++) {
                    fields[f] = new byte[in.readInt()];
                }
                for (byte[] field : fields) {
                    in.readFully(field);
                }
                String label = fields[1].length == 0 ? null : new String(fields[1], HOST);
                if (i < numDelete) {
                    ring.remove(label);
                    continue;
                }
                if (type != 2 && type != 8) {
                    throw new IOException("record " + i + ": type " + type);
                }
                if (label == null) {
                    label = String.format("LABEL%08d", ++unlabelled);
                }
                byte[] key = type == 8 ? fields[3] : null;
                // a private key that is a DER sequence is PKCS#8, else a key label
                int keyType = key == null ? 0 : key.length > 0 && key[0] == 0x30 ? 1 : 2;
                ring.put(label, new RACFObject(fields[2], type, owner, keyType, key));
            }
        }
        if (debug) {
            System.err.println("RACF: " + numDelete + " removed, " + numAdd + " added to " + new String(ringName, HOST));
        }
        return 0;
    }
}
