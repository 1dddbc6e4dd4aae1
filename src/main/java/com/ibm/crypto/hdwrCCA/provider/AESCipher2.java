/*
 * Checks and stores an AES key for a SymmetricCipher. init accepts a key only if it is non-null,
 * its algorithm and format names match entries in the message table, its encoded form is non-null,
 * and that form is 16, 24 or 32 bytes long; it then keeps those bytes in key. The overload that
 * takes a parameter spec runs the same checks. The block size is fixed at 16 bytes and no IV is
 * kept. Messages and the tracer come from tables built at class load, and each trace call is
 * skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AESCipher2 extends SymmetricCipher {
    private static final int blockSize = 16;
    /**
     * Encoded bytes of the last key that init(Key) accepted. It stays null until the first
     * success, and a rejected key leaves the earlier value in place.
     */
    byte[] key = null;

    AESCipher2() {
        if (debug != null)
            debug.entry(16384L, debugName, strings[0]);
        if (debug != null)
            debug.exit(16384L, debugName, strings[0]);
    }

    @Override
    void init(Key inKey) throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, debugName,
			strings[2], inKey);
        // A null key is rejected before any method is called on it. The checks then run in this
        // order: algorithm, format, encoded bytes, length. The first one that fails throws with
        // its own message.
        if (inKey == null) {
            throw new InvalidKeyException(strings[8]);
	}
        if (!inKey.getAlgorithm().equalsIgnoreCase(strings[11])) {
            if (debug != null)
		debug.text(16384L, debugName,
                           strings[2], strings
                           [6]);
            throw new InvalidKeyException(strings[6]);
        }
        if (!inKey.getFormat().equalsIgnoreCase(strings[9])) {
            if (debug != null)
		debug.text(16384L, debugName,
                           strings[2], strings
                           [12]);
            throw new InvalidKeyException(strings[12]);
        }
        byte[] thisKey = inKey.getEncoded();
        if (thisKey == null) {
            if (debug != null)
		debug.text(16384L, debugName,
                           strings[2], strings
                           [7]);
            throw new InvalidKeyException(strings[7]);
        }
        // AES keys are 128, 192 or 256 bits long
        if (thisKey.length != 16 && thisKey.length != 24 && thisKey.length != 32) {
            if (debug != null)
		debug.text(16384L, debugName,
                           strings[2], strings
                           [10] + thisKey.length);
            // For example, a 20-byte encoding fails here, and the traced text carries the length
            // 20.
            throw new InvalidKeyException(strings[5]);
        }
        key = thisKey;
        if (debug != null)
	    debug.exit(16384L, debugName,
		       strings[2]);
    }

    @Override
    void init(Key inKey, AlgorithmParameterSpec aps) throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, debugName, strings[2], inKey, aps);
        // The parameter spec is only passed to the trace. The key checks and storage are those of
        // init(Key).
        init(inKey);
        if (debug != null)
	    debug.exit(16384L, debugName,
		       strings[2]);
    }

    @Override
    int getBlockSize() {
        if (debug != null)
	    debug.entry(16384L, debugName,
			strings[3]);
        if (debug != null)
	    debug.exit(16384L, debugName,
		       strings[3],
			16);
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        if (debug != null)
	    debug.entry(16384L, debugName,
			strings[4]);
        if (debug != null)
	    debug.exit(16384L, debugName,
		       strings[4], null);
        // With no IV held, callers always get null, whatever key was set.
        return null;
    }

    @Override
    void encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        throw new IllegalBlockSizeException(strings[1] + inLen);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        throw new IllegalBlockSizeException(strings[1] + inLen);
    }

    // Single-character strings get their only character masked; longer ones are returned as they are.
    private static char[] decodeChars(String encoded) {
        char[] code = encoded.toCharArray();
        int length;
        // The body runs once. Any length other than 1 returns the array untouched, and for length
        // 1 the while test is false, so control falls through to the mask.
        do {
            length = code.length;
            if (length != 1)
                return code;
        } while (length == 0);
        code[0] = (char)(code[0] ^ 0x35);
        return code;
    }

    // XORs every character with a five-byte repeating key.
    private static String decodeString(char[] code) {
        // Without this guard, the do-while would index element 0 of an empty array.
        if (code.length == 0) return "";
        int j = 0;
        do {
            code[j] = (char)(code[j]
				 ^ (((j % 5 != 0) ? ((j % 5 != 1) ? ((j % 5 != 2) ? ((j % 5 != 3) ? 53 : 32) : 26) : 12) : 52)));
            j++;
        } while (j < code.length);
        return (new String(code)).intern();
    }

    private static final String[] strings = new String[13];
    private static Debug debug;
    private static String debugName;

    static  {
        String cur = "";
        // The message table is filled at class load, before any instance method can index it.
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decodeString(decodeChars(cur));
            cur = "";
        }
        // Every trace call checks debug for null first, so a null result here turns tracing off
        // for the whole class.
        debug = Debug.getInstance(decodeString(decodeChars(cur)));
        cur = "";
        debugName = decodeString(decodeChars(cur));
    }
}
