/*
 * Runs a block cipher in a feedback stream mode. setCipher binds the underlying cipher and sizes
 * the buffers, setKey or init then fills the IV and the shift register, and encrypt or decrypt XOR
 * each feedbackSize-byte unit with the first bytes of the encrypted register. The register is
 * refilled from that key stream, not from the ciphertext, so the key stream depends only on the
 * key and IV, and both directions run the same steps. The register is state carried across calls
 * until reset copies the IV back in. All tracing goes through the static debug object and the
 * strings table built when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher
 {

    /**
     * Underlying block cipher; encrypt and decrypt here both use only its encrypt direction.
     */
    private SymmetricCipher cipher;
    private byte[] iv = null;
    /**
     * Holds the current feedback state, blockSize bytes long; encrypting it yields each key stream
     * block.
     */
    private byte[] shiftRegister = null;
    /**
     * Scratch buffer for one encrypted register; only its first feedbackSize bytes, or fewer for a
     * tail, are XORed with data.
     */
    private byte[] keyStream;
    /**
     * Stays -1 until setCipher succeeds, so getBlockSize reports -1 before that.
     */
    private int blockSize = -1;
    /**
     * Bytes processed per step; defaults to 8 and is capped at blockSize in setCipher, so a
     * requested 16 with an 8-byte block becomes 8.
     */
    private int feedbackSize = 8;

    public CipherFeedbackMode() {
	if (debug != null) {
	    debug.entry(16384L, className, strings[8]);
	    debug.exit(16384L, className, strings[8]);
	}
    }

    public CipherFeedbackMode(int feedbackSize) {
	if (debug != null) {
	    debug.entry(16384L, className, strings[8], new Integer(feedbackSize));
	    debug.exit(16384L, className, strings[8]);
	}
	this.feedbackSize = feedbackSize;
    }

    @Override
    public String getFeedback() {
	if (debug != null) {
	    debug.entry(16384L, className, strings[0]);
	    debug.exit(16384L, className, strings[0], feedbackMode);
	}
	return feedbackMode;
    }

    void setCipher(SymmetricCipher blockCipher)
	throws NoSuchAlgorithmException {
	if (debug != null)
	    debug.entry(16384L, className, strings[13], blockCipher);
	// The block size is read and stored inside the same test; a null cipher or a non-positive size
	// is rejected before any buffer is allocated.
	if (blockCipher == null || (blockSize = blockCipher.getBlockSize()) <= 0) {
	    if (debug != null)
		debug.text(16384L, className, strings[13], strings[14]);
	    throw new NoSuchAlgorithmException(strings[14]);
	}
	cipher = blockCipher;
	// Both buffers are sized from the cipher, so setCipher must run before setKey, init, encrypt
	// or decrypt.
	keyStream = new byte[blockSize];
	shiftRegister = new byte[blockSize];
	if (feedbackSize > blockSize)
	    feedbackSize = blockSize;
	if (debug != null)
	    debug.exit(16384L, className, strings[13]);
    }

    @Override
    public byte[] getIV() {
	if (debug != null) {
	    debug.entry(16384L, className, strings[2]);
	    debug.exit(16384L, className, strings[2], iv);
	}
	return iv;
    }

    @Override
    public int getBlockSize() {
	if (debug != null) {
	    debug.entry(16384L, className, strings[9]);
	    debug.exit(16384L, className, strings[9], blockSize);
	}
	return blockSize;
    }

    public int getStreamUnitSize() {
	if (debug != null) {
	    debug.entry(16384L, className, strings[1]);
	    debug.exit(16384L, className, strings[1], feedbackSize * 8);
	}
	// Reported in bits: the default 8-byte unit gives 64.
	return feedbackSize * 8;
    }

    @Override
    void setKey(Key key)
	throws InvalidKeyException
    {
	if (debug != null) {
	    debug.entry(16384L, className, strings[3], key);
	}
	// The key goes to the underlying cipher; this mode keeps no key of its own.
	cipher.setKey(key);
	SecureRandom random = null;
	try {
	    // Tries a named generator first and falls back to the default SecureRandom if that
	    // algorithm is unavailable.
	    random = SecureRandom.getInstance(strings[4]);
	} catch (NoSuchAlgorithmException e) {
	    if (debug != null) {
		debug.exception(16384L, className, strings[3], e);
	    }
	    random = new SecureRandom();
	}
	// With no parameters supplied, a fresh random one-block IV is generated and loaded into the
	// register, so a caller must read it with getIV to decrypt later.
	iv = new byte[blockSize];
	random.nextBytes(iv);
	System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
	if (debug != null) {
	    debug.exit(16384L, className, strings[3]);
	}
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	if (debug != null) {
	    debug.entry(16384L, className, strings[3], key, params);
	}
	// Each accepted spec must carry an IV; a null params or any other spec type falls through to
	// the final rejection.
	if (params != null && (params instanceof IvParameterSpec)) {
	    iv = ((IvParameterSpec)params).getIV();
	    if (iv == null || (iv.length != 8 && iv.length != 16)) {
		if (debug != null) {
		    debug.text(16384L, className, strings[3], strings[12]);
		}
		throw new InvalidAlgorithmParameterException(strings[12]);
	    }
	    System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);
	    // For a plain IV spec only the key reaches the underlying cipher, whereas the RC5 and RC2
	    // branches pass the whole spec on so that cipher can read its own parameters.
	    cipher.setKey(key);
	} else if (params != null && (params instanceof RC5ParameterSpec)) {
	    iv = ((RC5ParameterSpec)params).getIV();
	    // RC5 and RC2 IVs are accepted only at exactly 8 bytes.
	    if (iv == null || iv.length != 8) {
		if (debug != null) {
		    debug.text(16384L, className, strings[3], strings[10]);
		}
		throw new InvalidAlgorithmParameterException(strings[10]);
	    }
	    System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
	    cipher.init(key, params);
	} else if (params != null && (params instanceof RC2ParameterSpec)) {
	    iv = ((RC2ParameterSpec)params).getIV();
	    if (iv == null || iv.length != 8) {
		if (debug != null) {
		    debug.text(16384L, className, strings[3], strings[10]);
		}
		throw new InvalidAlgorithmParameterException(strings[10]);
	    }
	    System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
	    cipher.init(key, params);
	} else {
	    if (debug != null) {
		debug.text(16384L, className, strings[3], strings[11]);
	    }
	    throw new InvalidAlgorithmParameterException(strings[11]);
	}
	if (debug != null) {
	    debug.exit(16384L, className, strings[3]);
	}
    }

    @Override
    public void reset() {
	if (debug != null) {
	    debug.entry(16384L, className, strings[6]);
	}
	// Restores the register from the stored IV so the next call restarts the same key stream; iv
	// must already have been set by setKey or init.
	System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);
	if (debug != null) {
	    debug.exit(16384L, className, strings[6]);
	}
    }

    @Override
    void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	throws IllegalBlockSizeException {
	// retained is how many register bytes survive each shift: 7 with blockSize 8 and feedbackSize
	// 1, and 0 when the two sizes are equal.
	int retained = blockSize - feedbackSize;
	int inputEnd = inputOffset + inputLen;
	// A 10-byte input with feedbackSize 8 gives blocks 1 and remainder 2.
	int blocks = inputLen / feedbackSize;
	int remainder = inputLen % feedbackSize;
	if (debug != null) {
	    Object args[] = {
		input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
	    };
	    debug.entry(16384L, className, strings[7], args);
	}
	// When a unit fills the whole block there is nothing to shift, so the key stream simply
	// overwrites the register.
	if (retained == 0) {
	    for (; blocks > 0; blocks--) {
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < feedbackSize; n++) {
		    output[n + outputOffset] = (byte)(keyStream[n] ^ input[n + inputOffset]);
		}
		System.arraycopy(keyStream, 0, shiftRegister, 0, feedbackSize);
		inputOffset += feedbackSize;
		outputOffset += feedbackSize;
	    }

	    // A trailing partial unit uses only remainder bytes of key stream, yet the register still
	    // advances by a full unit, so a following call starts on a fresh unit rather than on the
	    // unused bytes.
	    if (remainder > 0) {
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < remainder; n++) {
		    output[n + outputOffset] = (byte)(keyStream[n] ^ input[n + inputOffset]);
		}
		System.arraycopy(keyStream, 0, shiftRegister, 0, feedbackSize);
	    }
	} else {
	    for (; blocks > 0; blocks--) {
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < feedbackSize; n++) {
		    output[n + outputOffset] = (byte)(keyStream[n] ^ input[n + inputOffset]);
		}
		// Shifts the register left by feedbackSize and appends the new key stream bytes; with
		// blockSize 8 and feedbackSize 1, bytes 1..7 move to 0..6 and keyStream[0] lands at 7.
		System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, retained);
		System.arraycopy(keyStream, 0, shiftRegister, retained, feedbackSize);
		inputOffset += feedbackSize;
		outputOffset += feedbackSize;
	    }

	    if (remainder > 0) {
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < remainder; n++) {
		    output[n + outputOffset] = (byte)(keyStream[n] ^ input[n + inputOffset]);
		}
		System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, retained);
		System.arraycopy(keyStream, 0, shiftRegister, retained, feedbackSize);
	    }
	}
	if (debug != null)
	    debug.exit(16384L, className, strings[7]);
    }

    /**
     * Mirrors encrypt step for step; because the key stream never depends on the data, XORing the
     * ciphertext with the stream built from the same register state restores the plaintext.
     */
    @Override
    void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	throws IllegalBlockSizeException
    {
	int retained = blockSize - feedbackSize;
	int inputEnd = inputOffset + inputLen;
	int blocks = inputLen / feedbackSize;
	int remainder = inputLen % feedbackSize;
	if (debug != null) {
	    Object args[] = {
		input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
	    };
	    debug.entry(16384L, className, strings[5], args);
	}
	if (retained == 0) {
	    for (; blocks > 0; blocks--) {
		// The underlying cipher runs forward here too, since the key stream must match the one
		// encryption produced.
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < feedbackSize; n++) {
		    output[n + outputOffset] = (byte)(input[n + inputOffset] ^ keyStream[n]);
		}
		System.arraycopy(keyStream, 0, shiftRegister, 0, feedbackSize);
		outputOffset += feedbackSize;
		inputOffset += feedbackSize;
	    }

	    if (remainder > 0) {
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < remainder; n++) {
		    output[n + outputOffset] = (byte)(input[n + inputOffset] ^ keyStream[n]);
		}
		System.arraycopy(keyStream, 0, shiftRegister, 0, feedbackSize);
	    }
	} else {
	    for (; blocks > 0; blocks--) {
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < feedbackSize; n++) {
		    output[n + outputOffset] = (byte)(input[n + inputOffset] ^ keyStream[n]);
		}
		System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, retained);
		System.arraycopy(keyStream, 0, shiftRegister, retained, feedbackSize);
		outputOffset += feedbackSize;
		inputOffset += feedbackSize;
	    }

	    if (remainder > 0) {
		cipher.encrypt(shiftRegister, 0, blockSize, keyStream, 0);
		for (int n = 0; n < remainder; n++) {
		    output[n + outputOffset] = (byte)(input[n + inputOffset] ^ keyStream[n]);
		}
		System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, retained);
		System.arraycopy(keyStream, 0, shiftRegister, retained, feedbackSize);
	    }
	}
	if (debug != null)
	    debug.exit(16384L, className, strings[5]);
    }

    /**
     * Returned by getFeedback; it and the fields below are set once in the static block.
     */
    private static final String feedbackMode;
    private static Debug debug;
    private static String className;
    /**
     * Indexed by the methods above for trace names and exception messages.
     */
    private static final String strings[];

    // A single-character string gets its only character pre-XORed with 0x74.
    private static char[] toXorChars(String s) {
	char chars[] = s.toCharArray();
	if (chars.length < 2) {
	    if (chars.length != 0) {
		chars[0] ^= 0x74;
	    }
	}
	return chars;
    }

    // XORs each character with a key that rotates over five values.
    private static String decodeString(char chars[]) {
	int length = chars.length;
	int index = 0;
	while (index < length)  {
	    char ch = chars[index];
	    int key = 0;
	    switch (index % 5) {
	    case 0: 
		key = 116;
		break;

	    case 1: 
		key = 50;
		break;

	    case 2: 
		key = 84;
		break;

	    case 3: 
		key = 93;
		break;

	    default:
		key = 116;
		break;
	    }
	    chars[index] = (char)(ch ^ key);
	    index = index + 1;
	}
	// Interning makes equal decoded strings share one instance.
	return new String(chars).intern();
    }

    static  {
	// Fills the message table, feedbackMode, the Debug instance and className once per class load,
	// passing each entry through toXorChars and then decodeString.
	String decoded[] = new String[15];
	String encoded = "";
	feedbackMode = decodeString(toXorChars(encoded));
	decoded[0] = decodeString(toXorChars(encoded));
	decoded[1] = decodeString(toXorChars(encoded));
	decoded[2] = decodeString(toXorChars(encoded));
	decoded[3] = decodeString(toXorChars(encoded));
	decoded[4] = decodeString(toXorChars(encoded));
	decoded[5] = decodeString(toXorChars(encoded));
	decoded[6] = decodeString(toXorChars(encoded));
	decoded[7] = decodeString(toXorChars(encoded));
	decoded[8] = decodeString(toXorChars(encoded));
	decoded[9] = decodeString(toXorChars(encoded));
	decoded[10] = decodeString(toXorChars(encoded));
	decoded[11] = decodeString(toXorChars(encoded));
	decoded[12] = decodeString(toXorChars(encoded));
	decoded[13] = decodeString(toXorChars(encoded));
	decoded[14] = decodeString(toXorChars(encoded));
	strings = decoded;
	// Every trace call above is skipped whenever this leaves debug null.
	debug = Debug.getInstance(decodeString(toXorChars(encoded)));
	className = decodeString(toXorChars(encoded));
    }
}
