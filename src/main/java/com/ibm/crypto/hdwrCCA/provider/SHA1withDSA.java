package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * This class implements the DSA signature algorithm
 * using the SHA-1 hash algorithm. For a given
 * signature algorithm (DSA) and message digest
 * algorithm (SHA-1), it defines the corresponding
 * Signature class.
 *
 */
public class SHA1withDSA extends SignatureSpi {

    /*************
       STRINGS
    *************/

    private static final String strings[];

	/**
	 * This is the debugging object used to display command status and errors.
	 */
private static Debug debug = null;
private static String debugId = null;

/*****************
   STATE VALUES
*****************/
            
private static final int STATE_UNINITIALIZED = 0;
private static final int STATE_SIGN = 1;
private static final int STATE_VERIFY = 2;
private int state = STATE_UNINITIALIZED;
private static final String stateNames[];

/***********************
   CLASS DATA MEMBERS
***********************/

    private MessageDigest digest;
    private byte[] privateKeyToken;
    private byte[] publicKeyToken;

/**
 * Construct a DSA object using SHA1 hash algorithm. This method also
 * gets the SHA1 implementation that is to be used.
 */
    public SHA1withDSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
    {
        if (debug != null)
           debug.entry(16384L, debugId, 
                       strings[6]);

        if (Security.getProvider(strings[3]) == null)
        {
            if (Security.getProvider(strings[5]) == null){
              digest = MessageDigest.getInstance(strings[2],
                                        strings[4]);
            }else{
              digest = MessageDigest.getInstance(strings[2],
                                        strings[5]);
            }
        }
        else
        {
            digest = MessageDigest.getInstance(strings[2],
                                              strings[3]);
        }

        if (debug != null)
            debug.exit(16384L, debugId, 
                       strings[6]);
    }

/**
 * Get the value of the Signature engine definition variable.
 * This operation is unsupported, and this method will always
 * throw an exception.
 *
 * @param param the variable to get.
 */

    protected Object engineGetParameter(String param)
    throws UnsupportedOperationException
    {
        if (debug != null) {
           debug.entry(16384L, debugId, 
                       strings[11], param);
           debug.text(16384L, debugId,
                      strings[11], strings[12]);
        }
            throw new UnsupportedOperationException();
    }

/**
 * Initialize the signature engine with a private key.
 *
 * @param privateKey the private key.
 */
    protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
    {
        if (debug != null)
           debug.entry(16384L, debugId, 
                       strings[10], privateKey);

        if ( ! (privateKey instanceof DSAPrivateHWKey)) {
           if (debug != null)
              debug.text(16384L, debugId,
                         strings[10], strings[8] + privateKey + strings[9]);
	   throw new InvalidKeyException(strings[7] + privateKey);
	}

        state = STATE_SIGN;
        privateKeyToken = ((DSAPrivateHWKey)privateKey).getToken();
        digest.reset();

        if (debug != null)
           debug.exit(16384L, debugId, 
                      strings[10]);
    }

/**
 * Initialize the signature engine with a public key.
 *
 * @param publicKey the public key.
 */

    protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
    {
        if (debug != null)
           debug.entry(16384L, debugId, 
                       strings[17], publicKey);

        if (publicKey instanceof DSAPublicKey) {
           state = STATE_VERIFY;
           publicKeyToken = ((DSAPublicKey)publicKey).getToken();
           digest.reset();
        }
        // Non-CCA DSA public keys are handled by converting them
        // to CCA DSA public keys
        else if (publicKey instanceof java.security.interfaces.DSAPublicKey) {
           DSAPublicKey key = new DSAPublicKey(publicKey.getEncoded());
           state = STATE_VERIFY;
           publicKeyToken = key.getToken();
           digest.reset();
        }
        else {
           if (debug != null)
              debug.text(16384L, debugId,
                         strings[17], strings[8] + publicKey + strings[18]);
           if (debug != null)
              debug.exit(16384L, debugId, 
                         strings[17]);
           throw new InvalidKeyException(strings[16] + publicKey);
        }

        if (debug != null)
           debug.exit(16384L, debugId, 
                      strings[17]);
    }

/**
 * Set the value of the Signature engine definition variable.
 * This operation is unsupported, and this method will always
 * throw an exception.
 *
 * @param param the variable to set.
 * @param value the new value of the variable.
 */
    protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException
    {
        if (debug != null) {
           debug.entry(16384L, debugId, 
                       strings[14], param, value);
           debug.text(16384L, debugId,
                      strings[14], strings[13]);
        }
            throw new UnsupportedOperationException();
    }

/**
 * Sign all the data input to this point into a byte array previously
 * initialized as a private key.
 */
    protected byte[] engineSign()
    throws SignatureException
    {
        if (debug != null)
           debug.entry(16384L, debugId, 
                       strings[0]);

        byte[] encoding = digest.digest();
        Crypto crypto = new Crypto();
        byte[] signature = crypto.sign(privateKeyToken,
                     encoding, 0, encoding.length, 
                     true, new String());

        if (debug != null)
           debug.exit(16384L, debugId, 
                      strings[0], signature);

        return signature;
    }

/**
 * Update the signature with the byte being processed.
 */
    protected void engineUpdate(byte b)
    throws SignatureException
    {
        if (debug != null)
           debug.entry(16384L, debugId, 
                       strings[1], new Byte(b));

        digest.update(b);

        if (debug != null)
           debug.exit(16384L, debugId, 
                      strings[1]);
    }

/**
 * Update the signature with the byte array.
 */
    protected void engineUpdate(byte[] data, int offset, int length)
    throws SignatureException
    {
        if (debug != null) {
           Object[] params = { data, new Integer(offset),
                                     new Integer(length) };
           debug.entry(16384L, debugId, 
                       strings[1], params);
        }
        digest.update(data, offset, length);

        if (debug != null)
           debug.exit(16384L, debugId, 
                      strings[1]);
    }

/**
 * Verify all the data input to this point with a signature byte array
 * previously initialized as a public key.
 */
    protected boolean engineVerify(byte[] signature)
    throws SignatureException
    {
        if (debug != null)
           debug.entry(16384L, debugId, 
                       strings[15], signature);

        byte[] encoding = digest.digest();
        Crypto crypto = new Crypto();
        boolean value = crypto.verify(publicKeyToken,
                     encoding, 0, encoding.length, signature, 0, signature.length, 
                     true, true, new String());

        if (debug != null)
           debug.exit(16384L, debugId, 
                      strings[15], new Boolean(value));

        return value;
    }

/**
 * Describe the SHA1withDSA object and its current state.
 */
    public String toString()
    {
        if (debug != null)
           debug.entry(16384L, debugId, 
                       strings[19]);

        StringBuffer buff = new StringBuffer(128);
        buff.append(strings[20]);
        buff.append(stateNames[state]);
        buff.append(')');
        if (state == STATE_UNINITIALIZED){
            return buff.toString();
        } else {
            buff.append("\n");
            if (debug != null)
               debug.exit(16384L, debugId, 
                          strings[19], buff.toString());
            return buff.toString();
        }
    }

    static {
        // All strings are kept encoded and decoded once when the class loads.
        String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encodedStrings.length];
        for (int n = 0; n < encodedStrings.length; n++) {
            strings[n] = decodeString(unscrambleChars(encodedStrings[n]));
        }

        String[] encodedStateNames = { "", "", "" };
        stateNames = new String[encodedStateNames.length];
        for (int n = 0; n < encodedStateNames.length; n++) {
            stateNames[n] = decodeString(unscrambleChars(encodedStateNames[n]));
        }

        debug = Debug.getInstance(decodeString(unscrambleChars("")));
        debugId = decodeString(unscrambleChars(""));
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
        chars[0] ^= 29;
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
                    key = 125;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[j] = ((char)(chars[j] ^ key));
            j++;
        } while (j < chars.length);
        return new String(chars).intern();
    } 

}
