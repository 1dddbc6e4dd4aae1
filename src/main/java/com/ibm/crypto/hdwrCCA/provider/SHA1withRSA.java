package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class implements the RSA signature algorithm
 * using the SHA-1 hash algorithm. For a given
 * signature algorithm (RSA) and message digest
 * algorithm (SHA-1), it defines the corresponding
 * Signature class.
 *
 */
public final class SHA1withRSA extends RSASignatureBase {

    /**
     * This is the debugging object used to display command status and errors.
     */
    private static Debug debug = null;
    private static String debugId = null;

    private static final String providerName;
    private static final String algorithmName;
    private static final String signatureName;

    static {
        // The names are kept encoded and decoded once when the class loads.
        signatureName = decodeString(xorChars(""));
        providerName = decodeString(xorChars(""));
        algorithmName = decodeString(xorChars(""));
        debug = Debug.getInstance(decodeString(xorChars("")));
        debugId = decodeString(xorChars(""));
   }

    /**
     * Construct a RSA object using SHA1 hash algorithm.
     */
    public SHA1withRSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
    {
        super(algorithmName, providerName, signatureName);
    	if (debug != null)
    		debug.exit(16384L, debugId, algorithmName);
    }

    // Strings of two or more characters are returned unchanged; a single
    // character is flipped with the key.
    private static char[] xorChars(String scrambled) {
        char[] chars = scrambled.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 116;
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
                    key = 65;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[j] = ((char)(chars[j] ^ key));
            j++;
        } while (j < chars.length);
        return new String(chars).intern();
    }
}
