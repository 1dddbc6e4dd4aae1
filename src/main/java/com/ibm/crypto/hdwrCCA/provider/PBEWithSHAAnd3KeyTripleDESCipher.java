package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>This is a javax.crypto.CipherSpi implementation for the following
 * algorithm using 3-key Triple DES as the core encryption primitive:
 * <UL>
 * <LI>PBEWithSHAAnd3KeyTripleDES</LI>
 * </UL>
 *
 * Cipher objects obtained via the PBEWithSHAAnd3KeyTripleDES
 * algorithm will generate a salt if one is not provided via the
 * AlgorithmParameterSpec argument on the Cipher.init method call.
 */
final public class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{
    /**
     * Triple DES cipher object for en/decryption.
     */
    protected DESedeCipher cipher;
    /**
     * handle to the salt
     */
    protected byte[] salt;
    /**
     * Iteration count used for the key derivation.
     */
    protected int iterationCount = 10;

    // Debug information.

    private static Debug debug = null;

    private static String debugClassName;

    private static final String[] strings = toBeDecoded();

    private static String[] toBeDecoded() 
    {
	String[] ts = new String[38];
	ts[0] = decoded("");
	ts[1] = decoded("");
	ts[2] = decoded("");
	ts[3] = decoded("");
	ts[4] = decoded("");
	ts[5] = decoded("");
	ts[6] = decoded("");
	ts[7] = decoded("");
	ts[8] = decoded("");
	ts[9] = decoded("");
	ts[10] = decoded("");
	ts[11] = decoded("");
	ts[12] = decoded("");
	ts[13] = decoded("");
	ts[14] = decoded("");
	ts[15] = decoded("");
	ts[16] = decoded("");
	ts[17] = decoded("");
	ts[18] = decoded("");
	ts[19] = decoded("");
	ts[20] = decoded("");
	ts[21] = decoded("");
	ts[22] = decoded("");
	ts[23] = decoded("");
	ts[24] = decoded("");
	ts[25] = decoded("");
	ts[26] = decoded("");
	ts[27] = decoded("");
	ts[28] = decoded("");
	ts[29] = decoded("");
	ts[30] = decoded("");
	ts[31] = decoded("");
	ts[32] = decoded("");
	ts[33] = decoded("");
	ts[34] = decoded("");
	ts[35] = decoded("");
	ts[36] = decoded("");
	ts[37] = decoded("");
	return ts;
    }

    private static String decoded(String s) 
    {
	return decode1(decode2(s));
    }

    /*
     * Strings of a single character carry an extra mask on their
     * first character.
     */
    private static char[] decode2(String s) 
    {
	char[] cs = s.toCharArray();
	int length;
	do {
	    length = cs.length;
	    if (length != 1) {
		return cs;
	    }
	} while (length == 0);
	cs[0] = (char) (cs[0] ^ 0x4d);
	return cs;
    }

    /*
     * XORs every character with a five-byte repeating key.
     */
    private static String decode1(char[] ac) 
    {
	if (ac.length == 0) return "";
	int i = 0;
	do {
	    ac[i] = (char) (ac[i] ^ decoder(i));
	    i++;
	} while (i < ac.length);
	String s = new String(ac).intern();
	return s;
    }

    private static char decoder(int i) 
    {
	switch (i % 5) {
	case 0:
	    return '\u0008';
	case 1:
	    return ',';
	case 2:
	    return '#';
	case 3:
	    return 'h';
	}
	return 'M';
    }

    /**
     * Constructor. Checks the provider and sets up the Triple DES cipher.
     */
    public PBEWithSHAAnd3KeyTripleDESCipher()
	throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[11]);
        }

	IBMJCECCA.ensureInitialized();

	if ( !(IBMJCECCA.isVerified(this.getClass())) ) {
	    if (debug != null) {
		debug.text(16384L, debugClassName, strings[11], 
			strings[10]);
	    }
	    throw new SecurityException(strings[10]);
	}

	cipher = new DESedeCipher();
	cipher.engineSetMode(strings[7]);
	cipher.engineSetPadding(strings[9]);

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[11]);
        }
    }
    

    /**
     * @param mode may be null; otherwise it must match the supported mode.
     *
     */
    protected void engineSetMode(final String mode)
	throws NoSuchAlgorithmException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[6], mode);
        }
	if ( (mode != null) && !(mode.equalsIgnoreCase(strings[7])) ) {
	    if (debug != null) {
		debug.text(16384L, debugClassName, strings[6], 
			strings[8] + mode);
	    }
	    throw new NoSuchAlgorithmException(strings[8] + mode);
	}

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[6]);
        }
    }

    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[28],
		    padding);
        }

	if ( (padding != null) && !(padding.equalsIgnoreCase(strings[9])) ) {
	    if (debug != null) {
		debug.text(16384L, debugClassName, strings[28], 
			strings[29] + padding);
	    }
	    throw new NoSuchPaddingException(strings[29] + padding);
	}

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[28]);
        }
    }

    /**
     * Returns the block size of the underlying Triple DES cipher.
     */
    protected int engineGetBlockSize()
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[32]);
        }

	int blocksize = cipher.engineGetBlockSize();

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[32], blocksize);
        }
 
        return blocksize;
    }

    protected int engineGetOutputSize(int inputLen)
    {

        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[31], new Integer(inputLen));
        }

	int outputsize = cipher.engineGetOutputSize(inputLen);

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[31], outputsize);
        }
 
        return outputsize;
    }

    protected byte[] engineGetIV()
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[30]);
        }

	byte[] iv = cipher.engineGetIV();

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[30], iv);
        }

	return iv;
    }


    /**
     * PBE ciphers have parameters that include both the salt and iteration count
     * used to generate the encipherment key.
     */
    protected AlgorithmParameters engineGetParameters() 
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[34]);
        }

	AlgorithmParameters ap = null;

	if (salt == null) {
	    return null;
	}

	PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);

	/*
	 * Use the preferred provider if it is installed, else fall back
	 * to the alternate one.
	 */
	String provider = strings[35];
	if (Security.getProvider(strings[35]) == null) {
	    provider = strings[37];
	}
	try {
	    ap = AlgorithmParameters.getInstance(strings[13], 
						 provider);
	} catch (NoSuchAlgorithmException nsae) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[34], nsae);
	    throw new RuntimeException(strings[36]);
	} catch (NoSuchProviderException nspe) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[34], nspe);
	    throw new RuntimeException(strings[36]);
	}
	try {
	    ap.init(spec);
	} catch (InvalidParameterSpecException ikse) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[34], ikse);
	    throw new RuntimeException(strings[33]);
	}

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[34], ap);
        }

	return ap;
    } 

    protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException
    {
        if (debug != null) {
            Object args[] = { new Integer(opmode), key, random };
            debug.entry(16384L, debugClassName, strings[18],
		    args);
        }

	/*
	 * Decryption and unwrapping need the parameters used when
	 * encrypting.
	 */
	if ( (opmode == Cipher.DECRYPT_MODE) ||
	     (opmode == Cipher.UNWRAP_MODE) ) {
	    if (debug != null) {
		debug.text(16384L, debugClassName, strings[18], 
			strings[16]);
	    }
	    throw new InvalidKeyException(strings[16]);
	}

	try {
	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException iape) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[18], iape);
	    throw new RuntimeException(iape.getMessage());
	}

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[18]);
        }
    }

    protected void engineInit(int opmode, Key key,
			      AlgorithmParameterSpec params,
			      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException

    {
        if (debug != null) {
            Object args[] = { new Integer(opmode), key, params, random };
            debug.entry(16384L, debugClassName, strings[12],
		    args);
        }

	/*
	 * Decryption needs the salt and iteration count used when encrypting.
	 */
	if ( (opmode == Cipher.DECRYPT_MODE) && (params == null) ) {
	    if (debug != null) {
		debug.text(16384L, debugClassName, strings[12], 
			strings[16]);
	    }
	    throw new InvalidAlgorithmParameterException(strings[16]);
	}

	try {
	    /*
	     * Check the key and its algorithm.
	     */

	    if (key == null) {
		if (debug != null) {
		    debug.text(16384L, debugClassName, strings[12], 
			    strings[15]);
		}
		throw new InvalidKeyException(strings[15]);
	    }

	    if (!(key.getAlgorithm().toUpperCase().startsWith(strings[13]))) {
		if (debug != null) {
		    debug.text(16384L, debugClassName, strings[12], 
			    strings[15]);
		}
		throw new InvalidKeyException(strings[15]);
	    }

	    byte[] encoded = key.getEncoded();

	    /*
	     * Generate the salt if we do not have one to use.
	     */
	    if (params == null) {
		salt = new byte[20];
		random.nextBytes(salt);
	    } else {
		if ( !(params instanceof PBEParameterSpec) ) {
		    if (debug != null) {
			debug.text(16384L, debugClassName, strings[12], 
				strings[17]);
		    }
		    throw new InvalidAlgorithmParameterException(strings[17]);
		}
		salt = ((PBEParameterSpec)params).getSalt();
		iterationCount = ((PBEParameterSpec)params).getIterationCount();
	    }

	    /*
	     * Generate the triple DES key bytes from pwd in key.
	     */
	    char[] c_pwd = new char[encoded.length];
	    int     i_pwd;
	    for (i_pwd = 0; i_pwd < c_pwd.length; i_pwd++) {
		c_pwd[i_pwd] = (char)(encoded[i_pwd] & 0x7F);
	    }
	    Arrays.fill(encoded, (byte)0x00);
	    // Generate DES key bytes.
	    String alg;
	    byte[] desKeyBytes =
		PbeKeyDerivation.deriveKey((byte)1,
					   alg = strings[14],
					   c_pwd, salt,
					   iterationCount,
					   24); 
	    /*
	     * Load up the DESedeKey object with the derived
	     * 3-key triple DES encipherment data.
	     */
	    DESedeKey desKey = new DESedeKey(desKeyBytes);
	    /*
	     * Generate DES IV bytes.
	     */
	    byte[] ivBytes =
		PbeKeyDerivation.deriveKey((byte)2,
					   alg,
					   c_pwd, salt,
					   iterationCount,
					   8);
	    Arrays.fill(c_pwd, (char)0x20);

	    /*
	     * Load up the IV for initializing the DES encipherment object.
	     */
	    IvParameterSpec desIV = new IvParameterSpec(ivBytes, 0, 8);

	    /*
	     * Initialize the Triple DES object.
	     */
	    cipher.engineInit(opmode, desKey, desIV, random);
	} catch (NoSuchAlgorithmException nsae) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[12], nsae);
	    throw new InvalidKeyException(nsae.toString());
	} 

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[12]);
        }
    } 

    protected void engineInit(int opmode, Key key,
			      AlgorithmParameters params,
			      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null) {
            Object args[] = { new Integer(opmode), key, params, random };
            debug.entry(16384L, debugClassName, strings[18],
		    args);
        }

	PBEParameterSpec pbeps = null;

	if (params != null) {
	    try {
		pbeps = (PBEParameterSpec)
		    params.getParameterSpec(PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException ipse) {
		if (debug != null) debug.exception(16384L, debugClassName, strings[18], ipse);
		throw new InvalidAlgorithmParameterException(strings[19]);
	    }
	}

	engineInit(opmode, key, pbeps, random);

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[18]);
        }
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        if (debug != null) {
            Object args[] = { input, new Integer(inputOffset), new Integer(inputLen) };
            debug.entry(16384L, debugClassName, strings[20],
		    args);
        }

	byte[] t = cipher.engineUpdate(input, inputOffset, inputLen);

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[20], t);
        }

	return t;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			       byte[] output, int outputOffset)
	throws ShortBufferException
    {
        if (debug != null) {
            Object args[] = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
            debug.entry(16384L, debugClassName, strings[20],
		    args);
        }

	int len = cipher.engineUpdate(input, inputOffset, inputLen,
				      output, outputOffset);

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[20], len);
        }

	return len;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException 

    {
        if (debug != null) {
            Object args[] = { input, new Integer(inputOffset), new Integer(inputLen) };
            debug.entry(16384L, debugClassName, strings[5], args);
        }

	byte[] t =  cipher.engineDoFinal(input, inputOffset, inputLen);

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[5], t);
        }

	return t;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException,
	       BadPaddingException 
    {
        if (debug != null) {
            Object args[] = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
            debug.entry(16384L, debugClassName, strings[5], args);
        }

	int len = cipher.engineDoFinal(input, inputOffset, inputLen,
				       output, outputOffset);

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[5], len);
        }

	return len;
    }

    protected int engineGetKeySize(Key key)
    {
	return cipher.engineGetKeySize(key);
    }

    /**
     * Wraps a secret key by encrypting its encoding. Public and private
     * keys are rejected.
     *
     * @param key is the secret key to wrap.
     *
     * @return an array containing the encrypted key encoding, or null if
     * the encryption failed on padding.
     *
     */
    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException
    {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[27], key);
        }

	byte[] t = null;

	if (null == key) {
	    InvalidKeyException ike = new InvalidKeyException(strings[22]);
	    if (debug != null) debug.exception(16384L, debugClassName, strings[27], ike);
	    throw ike;
	}

	if (key instanceof PublicKey) {
	    InvalidKeyException ike = new InvalidKeyException(strings[25]);
	    if (debug != null) debug.exception(16384L, debugClassName, strings[27], ike);
	    throw ike;
	}

	if (key instanceof PrivateKey) {
	    InvalidKeyException ike = new InvalidKeyException(strings[21]);
	    if (debug != null) debug.exception(16384L, debugClassName, strings[27], ike);
	    throw ike;
	}

	try {
	    String format = key.getFormat();
	    if (!(strings[23].equalsIgnoreCase(format))) {
		String msg = strings[26] + format + "" ;
		InvalidKeyException ike = new InvalidKeyException(msg);
		if (debug != null) {
		    debug.text(16384L, debugClassName, strings[27], msg);
		    debug.exception(16384L, debugClassName, strings[27], ike);
		    debug.exit(16384L, debugClassName, strings[27]);
		}
		throw ike;
	    }

	    byte[] encoded = key.getEncoded();

	    if ((encoded == null) || (encoded.length == 0)) {
		if (debug != null) {
		    debug.text(16384L, debugClassName, strings[27], 
			    strings[24]);
		}
		throw new InvalidKeyException(strings[24]);
	    }

	    t = engineDoFinal(encoded, 0, encoded.length);
	} catch (BadPaddingException bpe) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[27], bpe);
	}

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[27], t);
        }

	return t;
    }

    /**
     * @param wrappedKey is a byte array whose values are obtained as the output
     * of the engineWrap(Key k) method.
     *
     * @param wrappedKeyAlgorithm is the algorithm of the wrapped key.
     *
     * @param wrappedKeyType must be set to Cipher.SECRET_KEY. This function
     * cannot be used to unwrap public or private keys.
     */
    protected Key engineUnwrap(byte[] wrappedKey,
			       String wrappedKeyAlgorithm,
			       int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException
    {
        if (debug != null) {
            Object args[] = { wrappedKey, wrappedKeyAlgorithm,  new Integer(wrappedKeyType) };
            debug.entry(16384L, debugClassName, strings[4], args);
        }

	byte[] t = null;
	SecretKey key = null;

	if ((null == wrappedKeyAlgorithm) || ("".equals(wrappedKeyAlgorithm))) {
	    NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(strings[2]);
	    if (debug != null) debug.exception(16384L, debugClassName, strings[4], nsae);
	    throw nsae;
	}

	if ((null == wrappedKey) || (0 == wrappedKey.length)) {
	    InvalidKeyException ike = new InvalidKeyException(strings[0]);
	    if (debug != null) debug.exception(16384L, debugClassName, strings[4], ike);
	    throw ike;
	}

	try {
	    t = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException bpe) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[4], bpe);
	    throw new InvalidKeyException();
	} catch (IllegalBlockSizeException ibse) {
	    if (debug != null) debug.exception(16384L, debugClassName, strings[4], ibse);
	    throw new InvalidKeyException();
	}

	switch (wrappedKeyType) {
	case Cipher.PUBLIC_KEY:
	    IllegalArgumentException itae1 = 
		new IllegalArgumentException(strings[3]);
	    if (debug != null) debug.exception(16384L, debugClassName, strings[4], itae1);
	    throw itae1;
	case Cipher.PRIVATE_KEY:
	    IllegalArgumentException itae2 = 
		new IllegalArgumentException(strings[1]);
	    if (debug != null) debug.exception(16384L, debugClassName, strings[4], itae2);
	    throw itae2;
	case Cipher.SECRET_KEY:
	    key = ConstructKeys.buildSecretKey(t, wrappedKeyAlgorithm);
	    break;
	default:
	    break;
	}

        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[4], key);
        }

	return key;
    }

    static {
        debug = Debug.getInstance(decoded(""));
        debugClassName = decoded("");
    }
}
