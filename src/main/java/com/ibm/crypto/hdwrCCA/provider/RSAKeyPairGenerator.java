package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class generates an RSAPublicKey and an RSAPrivateKey whose key
 * material is stored in a token stored internally on the crypto chip.
 * 
 *
 */

public final class RSAKeyPairGenerator extends KeyPairGenerator
{    
    private int keySize = 1024;                     /* key length in bits*/
    java.security.SecureRandom random = null;       /* source of randomness */
    private RSAKeyHWAttributes hwAttributes = null;   /* attribute of this key */
    private byte[] token;
	private boolean rng4096Supported=false;
	private int maxKeySize=2048;
    
    private static Debug debug;
    private static String name;
    private static final String[] lookup;

    // The string table, the debug component and the class name are stored
    // masked and unmasked when the class is loaded.
    static {
        String[] strings = new String[11];
        strings[0] = decode(maskedChars(""));
        strings[1] = decode(maskedChars(""));
        strings[2] = decode(maskedChars(""));
        strings[3] = decode(maskedChars(""));
        strings[4] = decode(maskedChars(""));
        strings[5] = decode(maskedChars(""));
        strings[6] = decode(maskedChars(""));
        strings[7] = decode(maskedChars(""));
        strings[8] = decode(maskedChars(""));
        strings[9] = decode(maskedChars(""));
        strings[10] = decode(maskedChars(""));
        lookup = strings;
        debug = Debug.getInstance(decode(maskedChars("")));
        name = decode(maskedChars(""));
    }

    public RSAKeyPairGenerator() {
		super(lookup[9]);
		String methodName = lookup[10];
		if(debug!=null) debug.entry(16384L, name, methodName);
		rng4096Supported=CryptoCapabilities.getIs4096RNGLSupported();
		if(true==rng4096Supported) maxKeySize=4096;
		if(debug!=null) debug.exit(16384L, name, methodName, new String(CryptoCapabilities.getICSFlevel()+lookup[8]+rng4096Supported));
    }


    /**
     * Initializes the RSA Key Pair Generator.
     *
     * @param  aparams  - RSAKeyParameterSpec specifying key size and HW attributes 
     * @param  s   source of randomness for the keys.
     *
     * @exception InvalidAlgorithmParameterException if aparams param is not an 
     *            RSAKeyParameterSpec instance or the key size is not a multiple of 8
     * @exception InvalidParameterException if the input key size is less than 512
     */

    @Override
    public void initialize(AlgorithmParameterSpec aparams, java.security.SecureRandom s)
	throws InvalidAlgorithmParameterException, InvalidParameterException {

        if(debug!=null) debug.entry(16384L, name, lookup[3], aparams, s);

        if (!(aparams instanceof RSAKeyParameterSpec)) {
            if (debug != null) {
                debug.text(16384L, name, lookup[3], lookup[5]);
            }

            throw new InvalidAlgorithmParameterException (lookup[1]);
        }
        hwAttributes = ((RSAKeyParameterSpec)aparams).getAttributes();
        keySize = ((RSAKeyParameterSpec)aparams).getKeySize();

		
        if (keySize < 512) {
            if (debug != null) {
                debug.text(16384L, name, lookup[3], lookup[4]);
            }

            throw new InvalidParameterException(lookup[4]);
        }
        if (keySize > maxKeySize) {
            if (debug != null) {
                debug.text(16384L, name, lookup[3], lookup[0] + maxKeySize);
            }

            throw new java.lang.IllegalArgumentException(lookup[0] + maxKeySize);
        }
        if (keySize % 8 != 0) {
            throw new InvalidAlgorithmParameterException(lookup[2]);
        }

        token = ((RSAKeyParameterSpec)aparams).getToken();
        this.random = s;

        if (debug != null) {
            debug.exit(16384L, name, lookup[3]);
        }
    }

    /** 
     * Initialize method for a keysize using the default HW attributes.
     *
     * @param keysize        the keysize 
     * @param s              source of randomness for the keys
     *
     * @exception InvalidParameterException if the keysize is invalid
     *
     */

    @Override
    public void initialize(int keysize, java.security.SecureRandom s) throws InvalidParameterException {

	if (debug != null)  {
	    debug.entry (16384L, name,
			 lookup[3], new Integer(keysize), s);
	}

    	if (keysize < 512) {
    		throw new InvalidParameterException(lookup[4]);
    	}
    	if (keysize > maxKeySize) {
    	    if (debug != null)
    			debug.text(16384L, name, lookup[3],lookup[0] + maxKeySize);
    		throw new InvalidParameterException(lookup[6] + maxKeySize);
    	}
    	if (keysize % 8 != 0) {
    		throw new InvalidParameterException(lookup[2]);
    	}
    		
    	hwAttributes = new RSAKeyHWAttributes((byte) 2, 
    			(byte) 4);
    	this.keySize = keysize;

    	this.token = null;
    	this.random = s;
    	if (debug != null)
    		debug.exit(16384L, name, lookup[3]);
    }
    
    /**
     * Generates a pair of RSA public and private keys with the specified attributes.
     *
     * @return the newly generated keypair
     */
    @Override
    public KeyPair generateKeyPair() {
        if(debug!=null) debug.entry(16384L, name, lookup[7]);

        KeyPair kp = null;

        KeyPairUtils keyUtils = new KeyPairUtils();
	
        if(random == null) {
            random = new java.security.SecureRandom();
        }
        
        if (hwAttributes == null) { // use the default attributes
    		hwAttributes = new RSAKeyHWAttributes((byte) 2, 
    			(byte) 4);
        }

        keyUtils.initRSA(keySize, random, hwAttributes, token);
        
        kp = keyUtils.keyPairFromToken(keyUtils.generateKeyToken(keyUtils.buildPublicKeyToken((Key)null)));

        if(debug!=null) debug.exit(16384L, name, lookup[7], kp);
        return kp;
    }

    // Applies the extra mask carried by single-character strings.
    private static char[] maskedChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x53;
        return chars;
    }

    // Removes the five-byte repeating mask from the characters.
    private static String decode(char[] chars) {
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
        
}
