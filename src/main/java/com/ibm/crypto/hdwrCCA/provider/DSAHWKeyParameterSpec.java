/*
 * Holds the inputs for making a DSA key in hardware. These are either explicit domain values p, q
 * and g, wrapped in a DSAParameterSpec, or only a modulus size, together with a key attribute
 * object and an optional label of at most 64 bytes. Each constructor checks its arguments, rejects
 * any usage byte other than 0, and builds the attributes with a second value of 3. The getters
 * return the stored fields, and the label is copied both on the way in and on the way out. Every
 * method traces entry and exit through a static Debug object when one exists, and the static
 * initializer sets up that object and the message table before any constructor runs.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * No method changes a field after construction; when built from a key size alone, dsaParamSpec is
 * null and only getKeySize describes the key.
 */
public class DSAHWKeyParameterSpec
        implements AlgorithmParameterSpec {
    private DSAParameterSpec dsaParamSpec;
    /**
     * Built by every constructor from the usage byte and 3; because only usage 0 passes the
     * checks, the first value is 0 in every instance.
     */
    private DSAKeyHWAttributes attributes = null;
    /**
     * Either null or a private copy of at most 64 bytes; an empty array is accepted and kept as
     * empty.
     */
    private byte[] label = null;
    /**
     * Either the bit length of p or a requested size in the range 512 to 1024 that is a multiple
     * of 64.
     */
    private int keySize;
    static final long serialVersionUID = 8846210499809506552L;
    /**
     * Null when tracing is off; every trace call tests it first, so tracing costs only that test.
     */
    private static Debug debug;
    private static String className;
    /**
     * Message table read at fixed indexes by the constructors and getters; it holds 12 entries,
     * all filled by the static block.
     */
    private static final String[] strings;

    /**
     * Rejects a nonzero usage with IllegalArgumentException before any field is set; p must be
     * non-null because its bit length is read.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte usage) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], new Object[]{
                     p, q, g, new Byte(usage)});
        }
        if (usage != 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[1]);
            }
            throw new IllegalArgumentException(strings[1]);
        }
        this.attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);

        this.dsaParamSpec = new DSAParameterSpec(p, q, g);
        // bitLength counts from the highest set bit, so a p whose top set bit is bit 1023 gives a
        // keySize of 1024.
        this.keySize = p.bitLength();
        this.label = null;
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Usage is checked before the label, so a call that has both a bad usage and an overlong label
     * reports the usage error.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte usage, byte[] label)
            throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], new Object[]{
                     p, q, g, new Byte(usage), label});
        }
        if (usage != 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[4]);
            }
            throw new IllegalArgumentException(strings[1]);
        }
        // The bound is inclusive: 64 bytes pass and 65 throw; a null label skips the check and
        // leaves the spec without a label.
        if ((label != null) && (label.length > 64)) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[0]);
            }
            throw new IllegalArgumentException(strings[2]);
        }
        this.attributes = new DSAKeyHWAttributes(usage, (byte) 3);

        this.dsaParamSpec = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        // The clone means later writes to the caller's array do not reach this spec.
        this.label = (label == null) ? null : ((byte[]) label.clone());
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * There is no usage argument here, so usage defaults to 0, the only value the other
     * constructors accept.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] label)
            throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], new Object[]{
                     p, q, g, label});
        }
        if ((label != null) && (label.length > 64)) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[0]);
            }
            throw new IllegalArgumentException(strings[2]);
        }
        this.attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);

        this.dsaParamSpec = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = (label == null) ? null : ((byte[]) label.clone());
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Takes no label and no usage and does no validation beyond what reading p's bit length
     * requires.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], new Object[]{
                     p, q, g});
        }
        this.attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);

        this.dsaParamSpec = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = null;
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Wraps an existing parameter spec; paramSpec must be non-null because getP() is called on it
     * to get the key size.
     */
    public DSAHWKeyParameterSpec(DSAParameterSpec paramSpec, byte usage, byte[] label) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], new Object[]{
                     paramSpec, new Byte(usage), label});
        }
        if (usage != 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[1]);
            }
            throw new IllegalArgumentException(strings[1]);
        }
        if ((label != null) && (label.length > 64)) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[0]);
            }
            throw new IllegalArgumentException(strings[2]);
        }
        this.attributes = new DSAKeyHWAttributes(usage, (byte) 3);

        // The spec is stored by reference, unlike the label, and getDSAParamSpec hands back this
        // same object.
        this.dsaParamSpec = paramSpec;
        this.keySize = paramSpec.getP().bitLength();
        this.label = (label == null) ? null : ((byte[]) label.clone());
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Builds a size-only spec with no domain parameters. The size check accepts 9 values, 512,
     * 576, and so on up to 1024. For example, 768 passes, 800 fails because 800 % 64 is 32, and
     * 1088 is above the upper bound.
     */
    public DSAHWKeyParameterSpec(int keySize, byte usage, byte[] label) throws InvalidParameterException, IllegalArgumentException {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], new Object[]{
                     new Integer(keySize), new Byte(usage), label});
        }
        if ((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0)) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[8]);
            }
            // A bad size throws InvalidParameterException, while bad usage and label values throw
            // IllegalArgumentException, so callers can tell them apart.
            throw new InvalidParameterException(strings[7]);
        }
        if (usage != 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[4]);
            }
            throw new IllegalArgumentException(strings[1]);
        }
        if ((label != null) && (label.length > 64)) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[0]);
            }
            throw new IllegalArgumentException(strings[2]);
        }
        this.attributes = new DSAKeyHWAttributes(usage, (byte) 3);

        this.keySize = keySize;
        this.label = (label == null) ? null : ((byte[]) label.clone());
        // A null dsaParamSpec marks that p, q and g were not supplied.
        this.dsaParamSpec = null;
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Same checks as the constructor above, minus the label check.
     */
    public DSAHWKeyParameterSpec(int keySize, byte usage) throws InvalidParameterException, IllegalArgumentException {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], new Object[]{
                     new Integer(keySize), new Byte(usage)});
        }
        if ((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0)) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[11]);
            }
            throw new InvalidParameterException(strings[7]);
        }
        if (usage != 0) {
            if (debug != null) {
                debug.text(16384L, className, strings[3], strings[4]);
            }
            throw new IllegalArgumentException(strings[1]);
        }
        this.attributes = new DSAKeyHWAttributes(usage, (byte) 3);

        this.keySize = keySize;
        this.label = null;
        this.dsaParamSpec = null;
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Returns the stored attribute object itself, not a copy.
     */
    public DSAKeyHWAttributes getAttributes() {
        if (debug != null) {
            debug.entry(16384L, className, strings[5]);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[5], this.attributes);
        }
        return this.attributes;
    }

    public int getKeySize() {
        if (debug != null) {
            debug.entry(16384L, className, strings[10]);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[10], this.keySize);
        }
        return this.keySize;
    }

    public DSAParameterSpec getDSAParamSpec() {
        if (debug != null) {
            debug.entry(16384L, className, strings[9]);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[9], this.dsaParamSpec);
        }
        return this.dsaParamSpec;
    }

    /**
     * Returns a fresh copy on each call, or null when no label was given, so callers cannot alter
     * the stored bytes.
     */
    public byte[] getLabel() {
        if (debug != null) {
            debug.entry(16384L, className, strings[6]);
        }
        byte[] myLabel = null;
        if (this.label != null) {
            myLabel = (byte[]) this.label.clone();
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[6], myLabel);
        }
        return myLabel;
    }

    // Decodes the string table, then sets up the trace object and the traced class name.
    static {
        String[] tmp = new String[12];
        int i = 0;
        // Starting at -1 sends the first pass to the default branch, which fills slot 0. Each
        // later case fills the current slot and moves to the next, and case 10 fills slot 11 and
        // leaves the loop. Trace: -1 fills tmp[0], then 0 fills tmp[1], and so on until 10 fills
        // tmp[11].
        int action = -1;
        String temp = "";
        fill:
        while (true) {
            String str = decodeString(toXorChars(temp));
            switch (action) {
                case 0:
                    tmp[i] = str;
                    temp = "";
                    action = 1;
                    i = 2;
                    break;
                case 1:
                    tmp[i] = str;
                    temp = "";
                    action = 2;
                    i = 3;
                    break;
                case 2:
                    tmp[i] = str;
                    temp = "";
                    action = 3;
                    i = 4;
                    break;
                case 3:
                    tmp[i] = str;
                    temp = "";
                    action = 4;
                    i = 5;
                    break;
                case 4:
                    tmp[i] = str;
                    temp = "";
                    action = 5;
                    i = 6;
                    break;
                case 5:
                    tmp[i] = str;
                    temp = "";
                    action = 6;
                    i = 7;
                    break;
                case 6:
                    tmp[i] = str;
                    temp = "";
                    action = 7;
                    i = 8;
                    break;
                case 7:
                    tmp[i] = str;
                    temp = "";
                    action = 8;
                    i = 9;
                    break;
                case 8:
                    tmp[i] = str;
                    temp = "";
                    action = 9;
                    i = 10;
                    break;
                case 9:
                    tmp[i] = str;
                    temp = "";
                    action = 10;
                    i = 11;
                    break;
                case 10:
                    tmp[i] = str;
                    break fill;
                default:
                    tmp[i] = str;
                    temp = "";
                    action = 0;
                    i = 1;
                    break;
            }
        }
        // The static field is assigned only after all 12 slots are filled.
        strings = tmp;
        temp = "";
        action = -1;
        // Two passes: the first builds the Debug instance from a decoded name, and the second
        // stores the traced class name. Both are set before any constructor can run.
        done:
        while (true) {
            temp = decodeString(toXorChars(temp));
            switch (action) {
                default:
                    debug = Debug.getInstance(temp);
                    temp = "";
                    action = 0;
                    break;
                case 0:
                    className = temp;
                    break done;
            }
        }
    }

    /**
     * XORs each char in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String decodeString(char[] strChars) {
        // The do-while runs its body once before testing the length, so without this early return
        // an empty array would be indexed at position 0.
        if (strChars.length == 0) return "";
        int length = strChars.length;
        int i = 0;
        do {
            int key;
            // The key depends only on the position mod 5, so position 7 uses the case-2 key, just
            // as position 2 does.
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 71;
                    break;
            }
            strChars[i] = ((char) (strChars[i] ^ key));
            i++;
        } while (i < length);
        return new String(strChars).intern();
    }

    /**
     * Converts the string to chars. Any length other than 1 returns at the first check, unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] strChars = str.toCharArray();
        int length;
        do {
            length = strChars.length;
            if (length != 1) {
                return strChars;
            }
        } while (length == 0);
        // A one-char input gets an extra XOR with 'G' here, before decodeString applies its own
        // key.
        strChars[0] = ((char) (strChars[0] ^ 'G'));
        return strChars;
    }
}
