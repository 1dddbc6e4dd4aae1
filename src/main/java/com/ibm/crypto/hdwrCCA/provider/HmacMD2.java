package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * Hardware CCA provider for HmacMD2 message authentication implementation.
 */
public final class HmacMD2 extends MacSpi implements Cloneable {
    /**
     * The actual MessageDigest.
     */
    private MessageDigest digest;
    /**
     * key xor 0x36 (inner padding)
     */
    private byte[] innerPad;

    /**
     * key xor 0x5C (outer padding)
     */
    private byte[] outerPad;

    /** Whether the inner pad still has to be fed to the digest. */
    private boolean innerPadPending = true;

    private static final int blockSize = 16;
    private static final int macSize = 16;

    /** Debug handle. */
    private static Debug debug;
    /** Cache for the debug entry/exit class name. */
    private static String debugClassName;
    /* Symbol constants */
    private static final String[] strings;

    /** Initialization zone. */
    static {
	/* Initialize string symbols. */
	String[] s = new String[12];
	s[0] = charsToString(xorToChars(""));
	s[1] = charsToString(xorToChars(""));
	s[2] = charsToString(xorToChars(""));
	s[3] = charsToString(xorToChars(""));
	s[4] = charsToString(xorToChars(""));
	s[5] = charsToString(xorToChars(""));
	s[6] = charsToString(xorToChars(""));
	s[7] = charsToString(xorToChars(""));
	s[8] = charsToString(xorToChars(""));
	s[9] = charsToString(xorToChars(""));
	s[10] = charsToString(xorToChars(""));
	s[11] = charsToString(xorToChars(""));
	strings = s;
	debug = Debug.getInstance(charsToString(xorToChars("")));
	debugClassName = charsToString(xorToChars(""));
    }

    public HmacMD2() {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[11]);
	try {
	    if (Security.getProvider(strings[9]) == null)
		this.digest = MessageDigest.getInstance(strings[10], strings[8]);
	    else
		this.digest = MessageDigest.getInstance(strings[10], strings[9]);
	} catch(NoSuchAlgorithmException nsae) {
	    if (debug != null)
	        debug.exception(16384L, debugClassName, strings[11], nsae);
	    throw new RuntimeException(nsae.getMessage());
	} catch(NoSuchProviderException nspe) {
	    if (debug != null)
	        debug.exception(16384L, debugClassName, strings[11], nspe);
	    throw new RuntimeException(nspe.getMessage());
	}
	innerPad = new byte[blockSize];
	outerPad = new byte[blockSize];
	IBMJCECCA.ensureInitialized();
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[11]);
    }

    /**
     * Returns the length of the HMAC for this algorithm.
     *
     * @return The length of the HMAC (16 for HmacMD2)
     */
    @Override
    protected int engineGetMacLength() {
	if (debug != null) {
	    debug.entry(16384L, debugClassName, strings[0]);
	    debug.exit(16384L, debugClassName, strings[0], digest.getDigestLength());
	}
	return digest.getDigestLength();
    }

    /**
     * Initializes the HMAC with the given secret key and algorithm parameters.
     *
     * @param key The secret key.
     * @param params The algorithm parameters.
     * @exception InvalidKeyException if the given key is inappropriate for
     * initializing this MAC.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params) 
    throws InvalidKeyException, InvalidAlgorithmParameterException {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[3], key, params);
	if ((key == null) || !(key instanceof SecretKey)) {
	    if (debug != null)
		debug.text(16384L, debugClassName, strings[3], strings[1]);
	    throw new InvalidKeyException(strings[1]);
	}
	byte[] k = key.getEncoded();
	if ((k == null) || (k.length == 0)) {
	    if (debug != null)
		debug.text(16384L, debugClassName, strings[3], strings[2]);
	    throw new InvalidKeyException(strings[2]);
	}
	engineReset();
	if (k.length > blockSize) k = digest.digest(k);

	byte[] Ki;
	if (k.length == blockSize)
	    Ki = k;
	else {
	    Ki = new byte[blockSize];
	    System.arraycopy(k, 0, Ki, 0, k.length);
	    for (int i = k.length; i < blockSize; i++) Ki[i] = 0;
	}

	for (int i = 0; i < blockSize; i++) {
	    innerPad[i] = (byte)(Ki[i] ^ 0x36);
	    outerPad[i] = (byte)(Ki[i] ^ 0x5C);
	}
	for (int i = 0; i < k.length; i++) k[i] = 0;
	if (Ki != k) for(int i = 0; i < Ki.length; i++) Ki[i] = 0;
	k = null;
	Ki = null;
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[3]);
    }

    /**
     * Processes the given byte.
     *
     * @param b The byte to be processed.
     */
    @Override
    protected void engineUpdate(byte b) {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[7], new Byte(b));
	if (innerPadPending) {
	    digest.update(innerPad);
	    innerPadPending = false;
	}
	digest.update(b);
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[7]);
    }

    /**
     * Processes the given array of bytes.
     *
     * @param input The array of bytes to be processed.
     * @param offset The index of the first byte to process.
     * @param len The number of bytes to process.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
	if (debug != null) {
	    Object[] args = new Object[] { input, new Integer(offset), new Integer(len) };
	    debug.entry(16384L, debugClassName, strings[7]);
	}
	if (innerPadPending) {
	    digest.update(innerPad);
	    innerPadPending = false;
	}
	digest.update(input, offset, len);
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[7]);
    }
     
    /**
     * Completes the HMAC computation and returns it.
     * After this method is called the HMAC is reset (as if it was
     * constructed just after <code>engineInit()</code> had been called).
     *
     * @return The computed HMAC.
     */
    @Override
    protected byte[] engineDoFinal() {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[6]);
	if (innerPadPending) digest.update(innerPad);
	else innerPadPending = true;

	byte[] inner = digest.digest();
	digest.update(outerPad);

	byte[] mac = digest.digest(inner);
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[6], mac);
	return mac;
    }

    /**
     * Resets the HMAC (and the message digest which forms the basis for the
     * HMAC algorithm). This will only reset the underlying message digest.
     * The key and algorithm parameters used in <code>engineInit()</code>
     * will not change. To reset the MAC to start a new computation.
     */
    @Override
    protected void engineReset() {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[4]);
	digest.reset();
	innerPadPending = true;
	if (debug != null)
	    debug.exit(16384L, debugClassName, strings[4]);
    }

    /**
     * Returns a clone of this engine.
     *
     * @return A new HmacMD2 engine.
     */
    @Override
    public Object clone() {
	if (debug != null)
	    debug.entry(16384L, debugClassName, strings[5]);
	HmacMD2 newObject = null;
	try {
	    newObject = (HmacMD2) super.clone();
	    newObject.digest = (MessageDigest) digest.clone();
	    newObject.innerPad = (byte[]) this.innerPad.clone();
	    newObject.outerPad = (byte[]) this.outerPad.clone();
	    newObject.innerPadPending = this.innerPadPending;
	    return newObject;
	} catch (CloneNotSupportedException e) {
	    if (debug != null)
	        debug.exit(16384L, debugClassName, strings[5], newObject);
	    return newObject;
	}
    }
    /* Symbol decoder helper functions. */
    private static char[] xorToChars (String v) {
	char[] cA = v.toCharArray();
	int length;
	do {
	    length = cA.length;
	    if (length != 1) return cA;
	} while (length == 0);
	cA[0] ^= 52;
	return cA;
    }
    private static String charsToString (char[] cA) {
	if (cA.length == 0) return "";
	int c = 0;
	do {
	    int y;
	    switch (c % 5) {
	    case 0: y = 63; break;
	    case 1: y = 26; break;
	    case 2: y = 8; break;
	    case 3: y = 85; break;
	    default: y = 52;
	    }
	    cA[c] = (char)(cA[c] ^ y);
	    c++;
	} while (c < cA.length);
	return new String(cA).intern();
    }
}
