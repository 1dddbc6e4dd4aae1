package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

/**
 * This class wraps the underlying crypto hardware to implement 
 * basic SHA-2 message digest algorithm. 
 */
public final class SHA2 extends HardwareMessageDigest {

    /**
     * This is the debugging object used to display command status and errors.
     */
    private static Debug debug3 = null;
    private static String debugId = null;

    private static final int DIGEST_LENGTH = 32;
    private static final int BLOCK_LENGTH = 64;
    private static final String algorithmName;

    static {
        // The names are kept encoded and decoded once when the class loads.
        algorithmName = decodeString(unscrambleChars(""));
        debug3 = Debug.getInstance(decodeString(unscrambleChars("")));
        debugId = decodeString(unscrambleChars(""));
    }

    /**
     * Create a <code>SHA2</code> object with a 32-byte digest length.
     */
    public SHA2()
    {
        super(algorithmName, DIGEST_LENGTH);
        if (debug3 != null)
            debug3.exit(16384L, debugId, algorithmName);
    }

    /**
     * The private constructor that supports the clone method.
     */
    private SHA2(SHA2 that)
    {
        super(algorithmName, DIGEST_LENGTH, that);
        
        if (debug3 != null)
            debug3.exit(8192L, debugId, algorithmName);
    }

    // Strings of two or more characters are returned unchanged; a single
    // character is flipped with the key.
    private static char[] unscrambleChars(String scrambled) {
        char[] chars = scrambled.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 87;
        return chars;
    }                                             

    // Flips every character with a key that repeats every five positions.
    private static String decodeString(char[] chars) {
        if (chars.length == 0) return "";
        int j = 0;
        do {
            int key;
            switch (j % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[j] = ((char)(chars[j] ^ key));
            j++;
        } while (j < chars.length);
        return new String(chars).intern();
    }
   
}
