package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

/**
 * This class wraps the underlying crypto hardware to implement 
 * a message digest algorithm with a 48-byte digest. 
 */
public final class SHA3 extends HardwareMessageDigest {

    /**
     * This is the debugging object used to display command status and errors.
     */
    private static Debug debug4 = null;
    private static String debugId = null;

    private static final int DIGEST_LENGTH = 48; //384 bits
    private static final int BLOCK_LENGTH = 128; //1024 bits
    private static final String algorithmName;

    static {
        // The names are kept encoded and decoded once when the class loads.
        algorithmName = decodeString(unscrambleChars(""));
        debug4 = Debug.getInstance(decodeString(unscrambleChars("")));
        debugId = decodeString(unscrambleChars(""));
    }

    /**
     * Create a <code>SHA3</code> object with a 48-byte digest length.
     */
    public SHA3()
    {
        super(algorithmName, DIGEST_LENGTH);
        if (debug4 != null)
            debug4.exit(16384L, debugId, algorithmName);
    }

    /**
     * The private constructor that supports the clone method.
     */
    private SHA3(SHA3 that)
    {
        super(algorithmName, DIGEST_LENGTH, that);
        
        if (debug4 != null)
            debug4.exit(8192L, debugId, algorithmName);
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
        chars[0] ^= 12;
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
                    key = 95;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[j] = ((char)(chars[j] ^ key));
            j++;
        } while (j < chars.length);
        return new String(chars).intern();
    }
    
}
