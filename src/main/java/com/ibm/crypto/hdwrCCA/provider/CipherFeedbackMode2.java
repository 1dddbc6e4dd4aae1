/*
 * Runs cipher feedback mode over a wrapped block cipher: the wrapped cipher only ever encrypts a
 * shift register, and its output is XORed with the data, so encryption and decryption both call
 * its encrypt direction. setCipher must run first, because it fixes the block size and allocates
 * the register and keystream buffers; an init method then keys the wrapped cipher and copies an IV
 * into the register. Each encrypt or decrypt call works in feedback-size units and feeds
 * ciphertext back into the register, so state carries across calls until reset restores the IV.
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

/**
 * Extends SymmetricCipher so it can stand where a plain cipher is expected, while the block
 * transform itself is delegated to the wrapped cipher.
 */
class CipherFeedbackMode2 extends SymmetricCipher implements FeedbackCipher {

	private SymmetricCipher cipher;
	private static final String feedbackName = xorToString(xorChars(""));
	/**
	 * One block of wrapped-cipher output, regenerated before every feedback unit; only its first
	 * feedbackSize bytes, or fewer for a tail, are used.
	 */
	private byte[] keystream;
	/**
	 * Shift register that starts as the IV and then holds the most recent ciphertext; stays null
	 * until setCipher sizes it.
	 */
	private byte[] register = null;
	/**
	 * Kept apart from the register so reset can rewind to it after encrypt or decrypt has changed
	 * the register.
	 */
	private byte[] iv = null;
	/**
	 * Stays -1 until setCipher copies the wrapped cipher's block size.
	 */
	private int blockSize = -1;
	/**
	 * Feedback unit in bytes, so the default is 64 bits.
	 */
	private int feedbackSize = 8;
	private static Debug debug;
	private static String debugClass;
	/**
	 * Filled once by the static block; the trace calls and exception messages below pick entries
	 * by index.
	 */
	private static final String[] strings;
	static {
		String[] table = new String[17];
		table[0] = xorToString(xorChars(""));
		table[1] = xorToString(xorChars(""));
		table[2] = xorToString(xorChars(""));
		table[3] = xorToString(xorChars(""));
		table[4] = xorToString(xorChars(""));
		table[5] = xorToString(xorChars(""));
		table[6] = xorToString(xorChars(""));
		table[7] = xorToString(xorChars(""));
		table[8] = xorToString(xorChars(""));
		table[9] = xorToString(xorChars(""));
		table[10] = xorToString(xorChars(""));
		table[11] = xorToString(xorChars(""));
		table[12] = xorToString(xorChars(""));
		table[13] = xorToString(xorChars(""));
		table[14] = xorToString(xorChars(""));
		table[15] = xorToString(xorChars(""));
		table[16] = xorToString(xorChars(""));
		strings = table;
		// Stays null when no tracer is returned, which is why every trace call is guarded.
		debug = Debug.getInstance(xorToString(xorChars("")));
		debugClass = xorToString(xorChars(""));
	}

	CipherFeedbackMode2() {
		if (debug != null) debug.entry(16384L, debugClass, strings[7]);
		if (debug != null) debug.exit(16384L, debugClass, strings[7]);
	}

	/**
	 * The size is in bytes and must be positive, since encrypt and decrypt divide by it; a value
	 * above the block size is lowered later by setCipher.
	 */
	CipherFeedbackMode2(int feedbackSize) {
		if (debug != null) debug.entry(16384L, debugClass, strings[7], new Integer(feedbackSize));
		this.feedbackSize = feedbackSize;
		if (debug != null) debug.exit(16384L, debugClass, strings[7]);
	}

	@Override
	public String getFeedback() {
		if (debug != null) debug.entry(16384L, debugClass, strings[16]);
		if (debug != null) debug.exit(16384L, debugClass, strings[16], feedbackName);
		return feedbackName;
	}

	@Override
	public byte[] getIV() {
		if (debug != null) debug.entry(16384L, debugClass, strings[14]);
		if (debug != null) debug.exit(16384L, debugClass, strings[14], iv);
		return iv;
	}

	/**
	 * Rejects a null cipher, or one that reports a block size of zero or less, with
	 * NoSuchAlgorithmException. For example, a block size of 8 with a feedback size of 16 leaves
	 * the feedback size at 8.
	 */
	void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
		if (debug != null) debug.entry(16384L, debugClass, strings[0], cipher);
		if (cipher != null && (blockSize = cipher.getBlockSize()) > 0) {
			this.cipher = cipher;
			keystream = new byte[blockSize];
			register = new byte[blockSize];
			// the feedback unit can never exceed the underlying block size
			if (feedbackSize > blockSize) {
				feedbackSize = blockSize;
			}
			if (debug != null) debug.entry(16384L, debugClass, strings[0]);
			return;
		}
		if (debug != null) debug.text(16384L, debugClass, strings[0], strings[1]);
		throw new NoSuchAlgorithmException(strings[1]);
	}

	@Override
	int getBlockSize() {
		if (debug != null) debug.entry(16384L, debugClass, strings[2]);
		if (debug != null) debug.exit(16384L, debugClass, strings[2], new Integer(
				blockSize));
		return blockSize;
	}

	/**
	 * Converts the byte count to bits, e.g. the default 8 bytes gives 64.
	 */
	int getFeedbackBits() {
		if (debug != null) debug.entry(16384L, debugClass, strings[3]);
		if (debug != null) debug.exit(16384L, debugClass, strings[3], new Integer(
				feedbackSize * 8));
		return feedbackSize * 8;
	}

	@Override
	void init(Key key) throws InvalidKeyException {
		if (debug != null) debug.entry(16384L, debugClass, strings[9], key); 
		cipher.init(key);
		SecureRandom sr = null;
		try {
			sr = SecureRandom.getInstance(strings[15]);
		} catch (NoSuchAlgorithmException ignore) {
			if (debug != null) debug.exception(16384L, debugClass, strings[9], ignore); 
			sr = new SecureRandom();
		}
		// no parameters given: start from a random IV
		iv = new byte[blockSize];
		sr.nextBytes(iv);
		// The register gets a copy, so later encrypt calls leave the saved IV intact for reset.
		System.arraycopy(iv, 0, register, 0, blockSize);
		if (debug != null) debug.exit(16384L, debugClass, strings[9]); 
	}

	@Override
	void init(Key key, AlgorithmParameterSpec algparams)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) debug.entry(16384L, debugClass, strings[9], key, algparams); 
		// Only these three spec types are accepted; null or any other type throws. A plain IV spec
		// allows 8 or 16 bytes and keys the wrapped cipher with the key alone, while the RC5 and
		// RC2 specs need 8 bytes and are passed on so the wrapped cipher can read its own
		// parameters.
		if (algparams != null && algparams instanceof IvParameterSpec) {
			iv = ((IvParameterSpec)algparams).getIV();
			if (iv == null || iv.length != 8 && iv.length != 16) {
				if (debug != null) debug.text(16384L, debugClass, strings[9], strings[12]); 
				throw new InvalidAlgorithmParameterException(strings[12]);
			}
			// Copies blockSize bytes, so the IV must be at least a block long.
			System.arraycopy(iv, 0, register, 0, blockSize);
			cipher.init(key);
		} else if (algparams != null && algparams instanceof RC5ParameterSpec) {
			iv = ((RC5ParameterSpec)algparams).getIV();
			if (iv == null || iv.length != 8) {
				if (debug != null) debug.text(16384L, debugClass, strings[9], strings[10]); 
				throw new InvalidAlgorithmParameterException(strings[11]);
			}
			System.arraycopy(iv, 0, register, 0, blockSize);
			cipher.init(key, algparams);
		} else if (algparams != null && algparams instanceof RC2ParameterSpec) {
			iv = ((RC2ParameterSpec)algparams).getIV();
			if (iv == null || iv.length != 8) {
				if (debug != null) debug.text(16384L, debugClass, strings[9], strings[10]); 
				throw new InvalidAlgorithmParameterException(strings[11]);
			}
			System.arraycopy(iv, 0, register, 0, blockSize);
			cipher.init(key, algparams);
		} else {
			if (debug != null) debug.text(16384L, debugClass, strings[9], strings[8]); 
			throw new InvalidAlgorithmParameterException(strings[8]);
		}
		if (debug != null) debug.exit(16384L, debugClass, strings[9]); 
	}

	@Override
	public void reset() {
		if (debug != null) debug.entry(16384L, debugClass, strings[13]);
		System.arraycopy(iv, 0, register, 0, blockSize);
		if (debug != null) debug.exit(16384L, debugClass, strings[13]);
	}

	@Override
	void encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
	throws IllegalBlockSizeException {
		if (debug != null) debug.entry(16384L, debugClass, strings[4], new Object[] {in, new Integer(inOff), new Integer(inLen), out, new Integer(outOff)});
		// remainder is how many older register bytes survive each step. With blockSize 8,
		// feedbackSize 8 and inLen 20, this gives 2 whole units and a 4-byte tail; with
		// feedbackSize 1, remainder is 7 and each byte is its own unit.
		int remainder = blockSize - feedbackSize;
		int inTail = inOff + inLen;
		int numBlocks = inLen / feedbackSize;
		int numRemaining = inLen % feedbackSize;
		// Feedback equals the block, so each ciphertext block replaces the whole register with no
		// shifting.
		if (remainder == 0) {
			for (; numBlocks > 0; numBlocks--) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				int i = 0;
				for (i = 0; i < blockSize; i++) {
					out[i + outOff] = (byte)(keystream[i] ^ in[i + inOff]);
					register[i] = out[i + outOff];
				}
				outOff += feedbackSize;
				inOff += feedbackSize;
			}
			// A short tail overwrites only the first numRemaining register bytes; the rest keep
			// the previous ciphertext.
			if (numRemaining > 0) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				int i = 0;
				for (i = 0; i < numRemaining; i++) {
					out[i + outOff] = (byte)(keystream[i] ^ in[i + inOff]);
					register[i] = out[i + outOff];
				}
			}
		} else {
			for (; numBlocks > 0; numBlocks--) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				// shift the register left by one feedback unit, ciphertext fills the tail
				System.arraycopy(register, feedbackSize, register, 0, remainder);
				int i = 0;
				for (i = 0; i < feedbackSize; i++) {
					out[i + outOff] = (byte)(keystream[i] ^ in[i + inOff]);
					// New ciphertext fills the last feedbackSize bytes of the register, after the
					// surviving bytes.
					register[i + remainder] = out[i + outOff];
				}
				inOff += feedbackSize;
				outOff += feedbackSize;
			}
			// The register is shifted by a whole unit even though the tail is shorter. With
			// blockSize 8, feedbackSize 4 and a 2-byte tail, bytes 4 and 5 get ciphertext, while
			// bytes 6 and 7 keep their values from before the shift.
			if (numRemaining != 0) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				System.arraycopy(register, feedbackSize, register, 0, remainder);
				int i = 0;
				for (i = 0; i < numRemaining; i++) {
					out[i + outOff] = (byte)(keystream[i] ^ in[i + inOff]);
					register[i + remainder] = out[i + outOff];
				}
			}
		}
		if (debug != null) debug.exit(16384L, debugClass, strings[4]);
	}

	@Override
	void decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
	throws IllegalBlockSizeException {
		if (debug != null) debug.entry(16384L, debugClass, strings[5], new Object[] {in, new Integer(inOff), new Integer(inLen), out, new Integer(outOff)});
		int remainder = blockSize - feedbackSize;
		int inTail = inOff + inLen;
		int numBlocks = inLen / feedbackSize;
		int numRemaining = inLen % feedbackSize;
		if (remainder == 0) {
			for (; numBlocks > 0; numBlocks--) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				int i = 0;
				for (i = 0; i < blockSize; i++) {
					// The ciphertext byte is saved before out is written, so decrypting in place
					// with the same array and offset still feeds back ciphertext.
					register[i] = in[i + inOff];
					out[i + outOff] = (byte)(in[i + inOff] ^ keystream[i]);
				}
				outOff += feedbackSize;
				inOff += feedbackSize;
			}
			if (numRemaining > 0) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				int i = 0;
				for (i = 0; i < numRemaining; i++) {
					register[i] = in[i + inOff];
					out[i + outOff] = (byte)(in[i + inOff] ^ keystream[i]);
				}
			}
		} else {
			for (; numBlocks > 0; numBlocks--) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				System.arraycopy(register, feedbackSize, register, 0, remainder);
				int i = 0;
				for (i = 0; i < feedbackSize; i++) {
					// Same order as above: the input byte enters the register before out can
					// overwrite it.
					register[i + remainder] = in[i + inOff];
					out[i + outOff] = (byte)(in[i + inOff] ^ keystream[i]);
				}
				outOff += feedbackSize;
				inOff += feedbackSize;
			}
			if (numRemaining != 0) {
				cipher.encrypt(register, 0, blockSize, keystream, 0);
				System.arraycopy(register, feedbackSize, register, 0, remainder);
				int i = 0;
				for (i = 0; i < numRemaining; i++) {
					register[i + remainder] = in[i + inOff];
					out[i + outOff] = (byte)(in[i + inOff] ^ keystream[i]);
				}
			}
		}

		if (debug != null) debug.text(16384L, debugClass, strings[5], strings[6] + out.toString());
		if (debug != null) debug.exit(16384L, debugClass, strings[5]);
	}

	// first decoding stage: a single-character string gets its only char masked
	private static char[] xorChars(String str) {
		// toCharArray returns a new array, so the changes made here and in xorToString leave the
		// source string untouched.
		char[] crypt = str.toCharArray();
		if (crypt.length == 1) {
			crypt[0] ^= 38;
		}
		return crypt;
	}

	// second decoding stage: XOR each char with a repeating five-value key
	private static String xorToString(final char[] ciphertext) {
		// Changes the passed array in place and builds the result from it, so callers must not
		// reuse that array.
		char[] ciphertex = ciphertext;
		int ciphertexlen = ciphertext.length;
		for (int pos = 0; pos < ciphertexlen; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 3;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 27;
				break;
			default:
				key = 38;
				break;
			}
			ciphertex[pos] ^= key;
		}
		// Interning makes equal results share one instance across the table and fields.
		return new String(ciphertex).intern();
	}

}
