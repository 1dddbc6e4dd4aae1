package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class implements the RSA signature algorithm
 * using the SHA-256 hash algorithm. For a given
 * signature algorithm (RSA) and message digest
 * algorithm (SHA-256), it defines the corresponding
 * Signature class.
 *
 */
public final class SHA2withRSA extends RSASignatureBase {

    /**
     * This is the debugging object used to display command status and errors.
     */
    private static Debug debug = null;
    private static String debugId = null;

    private static final String algorithmName;
    private static final String providerName;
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
     * Construct a RSA object using SHA2 hash algorithm.
     */
    public SHA2withRSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
    {
        super(algorithmName, providerName, signatureName);
    	
	    if (debug != null)
	    	debug.exit(16384L, debugId, algorithmName);
    }
    
    // Strings of two or more characters are returned unchanged; a single
    // character is flipped with the key.
    private static char[] xorChars(String name)  {
        char[] chars = name.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 39;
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
                    key = 30;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[j] = ((char)(chars[j] ^ key));
            j++;
        } while (j < chars.length);
        return new String(chars).intern();
    } 

}
