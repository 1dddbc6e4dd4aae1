package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory  extends KeyFactorySpi {

    private static Debug debug;
    private static String className;
    private static final String[] STRINGS;

    // encoded trace and message texts, decoded once at class load
    static {
	String[] table = new String[31];
	table[0] = decode(toChars(""));
	table[1] = decode(toChars(""));
	table[2] = decode(toChars(""));
	table[3] = decode(toChars(""));
	table[4] = decode(toChars(""));
	table[5] = decode(toChars(""));
	table[6] = decode(toChars(""));
	table[7] = decode(toChars(""));
	table[8] = decode(toChars(""));
	table[9] = decode(toChars(""));
	table[10] = decode(toChars(""));
	table[11] = decode(toChars(""));
	table[12] = decode(toChars(""));
	table[13] = decode(toChars(""));
	table[14] = decode(toChars(""));
	table[15] = decode(toChars(""));
	table[16] = decode(toChars(""));
	table[17] = decode(toChars(""));
	table[18] = decode(toChars(""));
	table[19] = decode(toChars(""));
	table[20] = decode(toChars(""));
	table[21] = decode(toChars(""));
	table[22] = decode(toChars(""));
	table[23] = decode(toChars(""));
	table[24] = decode(toChars(""));
	table[25] = decode(toChars(""));
	table[26] = decode(toChars(""));
	table[27] = decode(toChars(""));
	table[28] = decode(toChars(""));
	table[29] = decode(toChars(""));
	table[30] = decode(toChars(""));
	STRINGS = table;
	debug = Debug.getInstance(decode(toChars("")));
	className = decode(toChars(""));
    }

    //
    //	Constructor
    //
    public DSAKeyFactory ()
    {
	if (debug != null) {
	    debug.entry (16384L, className, STRINGS[30]);
	    debug.exit (16384L, className, STRINGS[30]);
	}
    }


    /**
     * Generate a private key HW object of type DSAPrivateHWKey given 
     * the user wants to specify a token label in the form of a 
     * KeyLabelKeySpec 
     * @param keySpec - must be specified as either an
     * DSAPrivateHWKeySpec or KeyLabelKeySpec, other types 
     * of KeySpecs will result in an InvalidKeySpecException
     * @return DSAPrivateHWKey that was generated if successful
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
      throws InvalidKeySpecException
    {
	if (debug != null) 
	    debug.entry (16384L, className, STRINGS[17], keySpec);

	// must be of type DSAPrivateHWKeySpec or KeyLabelKeySpec
	try {
	    PrivateKey returnKey = null;

	    if (keySpec instanceof DSAPrivateHWKeySpec) {
		returnKey = new DSAPrivateHWKey (
		   ((DSAPrivateHWKeySpec)keySpec).getLabel(),
		   ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(),
		   ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(),
		   ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(),
		   ((DSAPrivateHWKeySpec)keySpec).getAttributes());
		   
		if (debug != null)
		    debug.exit (16384L, className, STRINGS[17], returnKey);

		return (returnKey);

	    } else if (keySpec instanceof KeyLabelKeySpec) {

		// element set to be used in the generated key pair
		BigInteger P = null, 
			   Q = null, 
			   G = null;

		int keySize = 512;
		DSAParameterSpec dsaKeyGenSpecs = 
		    new DSAParameterSpec (DSAParameterGenerator.p512, 
					  DSAParameterGenerator.q512, 
					  DSAParameterGenerator.g512);

		DSAKeyHWAttributes hwAttributes = 
		    new DSAKeyHWAttributes ((byte) 0, (byte) 3);

		// initialize the utility that generates the key pair
		KeyPairUtils keyPairUtils = new KeyPairUtils ();
		SecureRandom random = new SecureRandom();
		byte[] label;
		byte[] labelBytes = ((KeyLabelKeySpec)keySpec).getLabelBytes();

		try {
		    label = 
			new String (labelBytes, STRINGS[20]).getBytes (STRINGS[15]);

		} catch (UnsupportedEncodingException e) {
		    if (debug != null) 
			debug.exception (16384L, className, STRINGS[17], e);
		    throw (new InvalidKeySpecException (STRINGS[18]));
		}

		try {
		    // initialize the dsa key pair utility
		    keyPairUtils.initDSA (keySize, random, hwAttributes, 
					  label, dsaKeyGenSpecs);

		} catch (InvalidParameterException e) {
		    if (debug != null) 
			debug.exception (16384L, className, STRINGS[17], e);
		    throw (new InvalidKeySpecException (STRINGS[13]));
		}

		// generate the dsa key pair from parameters in token
		KeyPair dsaKeyPair = keyPairUtils.keyPairFromToken (label);

		if (debug != null)
		    debug.exit (16384L, className, STRINGS[17], dsaKeyPair.getPrivate());
		return dsaKeyPair.getPrivate();

	    } else {
		if (debug != null) 
		    debug.text (16384L, className, STRINGS[17], STRINGS[16]);
		throw (new InvalidKeySpecException (STRINGS[19]));
	    }
	} catch (InvalidKeyException e) {
	    if (debug != null) 
		debug.exception (16384L, className, STRINGS[17], e);
	    throw (new InvalidKeySpecException (STRINGS[14] + e));
	}
    }

    
    /**
     * Generate a public key HW object of type DSAPublicKey
     * @param keySpec - must be specified as either an 
     * DSAPublicKeySpec or X509EncodedKeySpec, other types 
     * of KeySpecs will result in an InvalidKeySpecException
     * @return DSAPublicKey that was generated if successful, otherwise null
     */
    @Override
    protected PublicKey engineGeneratePublic (KeySpec keySpec) 
      throws InvalidKeySpecException
    {

	if (debug != null) 
	    debug.entry (16384L, className, STRINGS[10], keySpec);

	PublicKey returnKey = null;
	try {
	    // must be of type DSAPublicKeySpec or X509EncodedKeySpec
	    if (keySpec instanceof DSAPublicKeySpec) {
		DSAPublicKeySpec dsaPK = (DSAPublicKeySpec) keySpec;
		// element set
		BigInteger P = dsaPK.getP();
		BigInteger Q = dsaPK.getQ();
		BigInteger G = dsaPK.getG();
		BigInteger Y = dsaPK.getY();
		try {
		    returnKey = new DSAPublicKey (Y, P, Q, G);
		    if (debug != null) 
			debug.exit (16384L, className, STRINGS[6], returnKey);
		    return returnKey;
		} catch (Exception e) {
		    if (debug != null)
			debug.exception (16384L, className, STRINGS[10], e);
		}
	    } else if (keySpec instanceof X509EncodedKeySpec) {
		X509EncodedKeySpec dsaPKx = (X509EncodedKeySpec)keySpec;
		// key the X509 encoded key spec from DSA public key
		returnKey = new DSAPublicKey (dsaPKx.getEncoded());
		if (debug != null) 
		    debug.exit (16384L, className, STRINGS[8], returnKey);
		return returnKey;
	    } else {
		if (debug != null) 
		    debug.text (16384L, className, STRINGS[10], STRINGS[11]);
		throw (new InvalidKeySpecException (STRINGS[7]));
	    }
	} catch (InvalidKeyException e) {
	    if (debug != null) 
		debug.exception (16384L, className, STRINGS[10], e);
	    throw (new InvalidKeySpecException (STRINGS[9] + e));
	}

	if (debug != null) 
	    debug.exit (16384L, className, STRINGS[12], null);
	return (null);
    }

    
    /**
     * Generate the key spec of either a DSA public key or DSAPrivateHWKey, 
     * @param keyHW - key object of either a DSA public key or DSAPrivateHWKey
     * @param keySpec - DSAPublicKeySpec and X509EncodedKeySpec for public keys,
     * DSAPrivateHWKeySpec for private keys
     * @return the Key spec requested
     */
    @Override
    protected KeySpec engineGetKeySpec (Key keyHW, Class keySpec) 
      throws InvalidKeySpecException
    {
	if (debug != null) {
	    Object[] args = new Object[2];
	    args[0] = keyHW;
	    args[1] = keySpec;
	    debug.entry (16384L, className, STRINGS[24], args);
	}

	try {
	    // public key HW
	    if (keyHW instanceof java.security.interfaces.DSAPublicKey) {

		Class dspk8 = 
		    Class.forName (STRINGS[25]);
		Class pk8 = 
		    Class.forName (STRINGS[28]);

		// public key HW 
		if (dspk8.isAssignableFrom(keySpec)) {
		    java.security.interfaces.DSAPublicKey pubKey = 
			(java.security.interfaces.DSAPublicKey) keyHW;
		    
		    DSAParams params = pubKey.getParams();
		    // define the key spec of type DSAPublicKeySpec
		    DSAPublicKeySpec returnKey8 = 
			new DSAPublicKeySpec (pubKey.getY(),
			params.getP(), 
			params.getQ(), 
			params.getG());

		    if (debug != null) 
			debug.exit (16384L, className, STRINGS[24], returnKey8);
		    return (returnKey8);
		// public key JCA generic encoding
		} else if (pk8.isAssignableFrom(keySpec)) {
		    X509EncodedKeySpec returnKeyx = 
			new X509EncodedKeySpec (keyHW.getEncoded());
		    if (debug != null) 
			debug.exit (16384L, className, STRINGS[21], returnKeyx);
		    return (returnKeyx);
		} else {
		    if (debug != null) 
			debug.text (16384L, className, STRINGS[24], STRINGS[26]);
		    throw new InvalidKeySpecException (STRINGS[26]);
		}
	    // private key HW
	    } else if (keyHW instanceof DSAPrivateHWKey) {
		
		// private key spec for  HW key
		if (Class.forName (STRINGS[29]).isAssignableFrom(keySpec)) {
		    DSAPrivateHWKey privKeyHW = (DSAPrivateHWKey) keyHW;
		    DSAParams params = privKeyHW.getParams();
		    DSAPrivateHWKeySpec returnKeyHW = 
			new DSAPrivateHWKeySpec (privKeyHW.getToken(),
			new DSAParameterSpec(privKeyHW.getParams().getP(),
					     privKeyHW.getParams().getQ(),
					     privKeyHW.getParams().getG()),
			privKeyHW.getType());
		    if (debug != null) 
			debug.exit (16384L, className, STRINGS[24], returnKeyHW);
		    return (returnKeyHW);
		} else {
		    if (debug != null) 
			debug.text (16384L, className, STRINGS[24], STRINGS[26]);
		    throw (new InvalidKeySpecException (STRINGS[26]));
		}
	    // otherwise wrong type of key spec requested
	    } else {
		if (debug != null) 
		    debug.text (16384L, className, STRINGS[24], STRINGS[23]);
		throw (new InvalidKeySpecException (STRINGS[22]));
	    }

	} catch (ClassNotFoundException e) {
	    if (debug != null) 
		debug.exception (16384L, className, STRINGS[24], e);
	    throw (new InvalidKeySpecException (STRINGS[27] + e.getMessage()));
	}
    }


    /**
     * Only public keys can be translated; a key that already is
     * a HW public key is returned as it is.  Private keys cannot be
     * converted.
     * @param key to be converted to HW type
     * @return the key that was converted
     */
    @Override
    protected Key engineTranslateKey (Key key) 
      throws InvalidKeyException
    {
	if (debug != null) 
	    debug.entry (16384L, className, STRINGS[0], key);
	try {
	    if (key instanceof java.security.interfaces.DSAPublicKey) {
		// if key is already a HW key then return it
		if (key instanceof DSAPublicKey) {
		    if (debug != null) 
			debug.exit (16384L, className, STRINGS[2], key);
		    return key;
		// otherwise convert SW to HW key
		} else {
		    PublicKey returnKeySW = 
			engineGeneratePublic ((DSAPublicKeySpec)engineGetKeySpec 
					      (key, DSAPublicKeySpec.class));
		    if (debug != null) {
			debug.exit (16384L, className, STRINGS[4], returnKeySW);
		    }
		    return (returnKeySW);
		}
	    } else {
		if (debug != null) 
		    debug.text (16384L, className, STRINGS[0], STRINGS[1]);
		throw (new InvalidKeySpecException (STRINGS[3]));
	    }
	} catch (InvalidKeySpecException e) {
	    if (debug != null)
		debug.exception (16384L, className, STRINGS[0], e);
	    throw (new InvalidKeyException (STRINGS[5] + e.getMessage()));
	}
    }

    private static char[] toChars (String s)
    {
	char[] chars = s.toCharArray();
	int length;
	do {
	    length = chars.length;
	    if (length != 1) {
		return chars;
	    }
	} while (length == 0);
	chars[0] ^= 0xf;
	return chars;
    }

    private static String decode (char[] chars)
    {
	if (chars.length == 0) return "";
	int i = 0;
	do {
	    int mask;
	    switch (i % 5) {
		case 0:
		    mask = 37;
		    break;
		case 1:
		    mask = 121;
		    break;
		case 2:
		    mask = 25;
		    break;
		case 3:
		    mask = 80;
		    break;
		default:
		    mask = 15;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	    i++;
	} while (i < chars.length);
	return new String(chars).intern();
    }
}
