package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class generates random keys for use with MD2 message authentication.
 */
public final class HmacMD2KeyGenerator extends KeyGeneratorSpi {
    /** The support random number generator. */
    private java.security.SecureRandom random = null;
    /** The size of the keys generated, in bytes. */
    private int keySize = 16;
    /** Trace handle. */
    private static Debug debug;
    /** Class name used by entry/exit trace calls. */
    private static String debugClassName;
    /* Symbol constants */
    private static final String[] strings;

    /** Initialization zone. */
    static {
	/* Initialize string symbols. */
	String[] s = new String[6];
	s[0] = charsToString(xorToChars(""));
	s[1] = charsToString(xorToChars(""));
	s[2] = charsToString(xorToChars(""));
	s[3] = charsToString(xorToChars(""));
	s[4] = charsToString(xorToChars(""));
	s[5] = charsToString(xorToChars(""));
	strings = s;
	debug = Debug.getInstance(charsToString(xorToChars("")));
	debugClassName = charsToString(xorToChars(""));
    }

    public HmacMD2KeyGenerator() {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[5]);
	IBMJCECCA.ensureInitialized();
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[5]);
    }

    /**
     * Initializes this key generator with a source of randomness.
     *
     * @param random The source of randomness for this generator.
     */
    @Override
    protected void engineInit(java.security.SecureRandom random) {
	if (debug != null) {
	    debug.entry(16384L, debugClassName, strings[0], random);
	    debug.exit(16384L, debugClassName, strings[0]);
	}
	this.random = random;
    }

    /**
     * Initializes this key generator with some parameters and a source of randomness.
     * This is not supported.
     *
     * @param params This parameter is ignored.
     * @param random This parameter is ignored.
     * @exception InvalidAlgorithmParameterException always.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException {
	if (debug != null) {
	    debug.entry(16384L, debugClassName, strings[0], params, random);
	    debug.text(16384L, debugClassName, strings[0], strings[1]);
	}
	throw new InvalidAlgorithmParameterException(strings[1]);
    }

    /**
     * Initializes this key generator with a key size and source of randomness.
     *
     * @param nbits The size of the key in bits.  The actual key size will be programmed to
     * the first multiple of 8 equal to or larger than this number.
     * @param random The source of randomness for this generator.
     */
    @Override
    protected void engineInit(int nbits, java.security.SecureRandom random) {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[0], new Integer(nbits), random);
	keySize = (nbits+7)/8;
	engineInit(random);
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[0]);
    }

    /**
     * Generates a random key.
     *
     * @return A randomly generated SecretKeySpec object.
     */
    @Override
    protected SecretKey engineGenerateKey() {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[2]);
	if (random == null) {
	    try {
	        random = java.security.SecureRandom.getInstance(strings[3]);
	    } catch(NoSuchAlgorithmException e) {
		if (debug != null)
		    debug.exception(16384L, debugClassName, strings[2], e);
		random = new java.security.SecureRandom();
	    }
	}
	byte[] key = new byte[keySize];
	random.nextBytes(key);
	SecretKeySpec result = new SecretKeySpec(key, strings[4]);
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[2], result);
	return result;
    }
    /* Symbol decoder helper functions. */
    private static char[] xorToChars (String v) {
	char[] cA = v.toCharArray();
	int length;
	do {
	    length = cA.length;
	    if (length != 1) return cA;
	} while (length == 0);
	cA[0] ^= 2;
	return cA;
    }
    private static String charsToString (char[] cA) {
	if (cA.length == 0) return "";
	int c = 0;
	do {
	    int y;
	    switch (c % 5) {
	    case 0: y = 20; break;
	    case 1: y = 71; break;
	    case 2: y = 59; break;
	    case 3: y = 82; break;
	    default: y = 2;
	    }
	    cA[c] = (char)(cA[c] ^ y);
	    c++;
	} while (c < cA.length);
	return new String(cA).intern();
    }
}
