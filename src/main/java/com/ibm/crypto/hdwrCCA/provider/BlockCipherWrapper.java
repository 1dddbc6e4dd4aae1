/*
 * Adapts one block-oriented SymmetricCipher so that multi-block requests become single-block calls
 * on it. setDelegate must run first: it stores the delegate and caches its block size in blksize,
 * which encrypt and decrypt use as their stride. setKey and init forward the key to the delegate
 * unless its format matches either of two excluded format names, and init does not use its
 * parameters. Each method traces entry and exit through a shared static Debug instance when one
 * exists, labelled from the s table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
	BlockCipherWrapper wraps a given block cipher and delegates the
	actual operation to the wrapped cipher, one block at a time.
*/

class BlockCipherWrapper extends SymmetricCipher {

	private SymmetricCipher cipher = null;		// wrapped cipher
	/**
	 * Stride for encrypt and decrypt; stays -1 until setDelegate succeeds.
	 */
	private int blksize = -1;

	/**
	 * Trace labels and exception messages, each built once at class load by decodeString over the
	 * output of xorChars.
	 */
	private static final String s[] = {
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars(""))};

	private static Debug debug = null;
	private static String className = null;

	static {
		// Debug.getInstance may yield null, so every trace call below is guarded by a null check.
		debug =
                Debug.getInstance(decodeString(xorChars("")));
			className = decodeString(xorChars(""));
	}

	void setDelegate(SymmetricCipher cipher) throws NoSuchAlgorithmException {
		if (debug != null) { 
			debug.entry(16384L, className, s[7], cipher);
		}
		// blksize is assigned inside the test, so a delegate reporting a block size of 0 or less
		// leaves blksize at that value while cipher keeps its previous delegate; a null delegate
		// leaves both unchanged.
		if ((cipher == null) || ((blksize = cipher.getBlockSize()) <= 0)) {
			if (debug != null) { 
				debug.text(16384L, className, s[7], s[8]);
			}
			throw new NoSuchAlgorithmException(s[8]);
		}
		this.cipher = cipher;
		if (debug != null) { 
			debug.exit(16384L, className, s[7]);
		}
	}

	@Override
	int getBlockSize() {
		if (debug != null) { 
			debug.entry(16384L, className, s[0]);
		}
		// Reports -1 before any delegate is set, matching the initial blksize.
		if (cipher == null) {
			if (debug != null) { 
				debug.exit(16384L, className, s[0], -1);
			}
			return -1;
		}
		else {
			if (debug != null) { 
				debug.exit(16384L, className, s[0], cipher.getBlockSize());
			}
			return cipher.getBlockSize();
		}
	}

	@Override
	void setKey(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, s[4], key);
		}
		// Keys whose format matches s[6] or s[5], case-insensitively, return without reaching the
		// delegate; any other key goes to the delegate for its own validation.
		if (!key.getFormat().equalsIgnoreCase(s[6]) && !key.getFormat().equalsIgnoreCase(s[5])) {
			cipher.setKey(key);
		}
		if (debug != null) { 
			debug.exit(16384L, className, s[4]);
		}
	}



	@Override
	void init(Key key, AlgorithmParameterSpec params) 
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(16384L, className, s[4], key, params);
		}
		// The parameter spec is dropped; only the key reaches the delegate.
		setKey(key);
		if (debug != null) {
			debug.exit(16384L, className, s[4]);
		}
	}



	/**
		Encrypts block by block by calling down to the wrapped cipher.
	*/

	@Override
	void encrypt(byte[] inb, int inoffset, int len, byte[] outb, int outoffset)
			throws IllegalBlockSizeException {
		int reallimit = inoffset + len;
		if (debug != null) {
			Object[] args = {inb, new Integer(inoffset), new Integer(len), outb, 
					new Integer(outoffset)};
			debug.entry(16384L, className, s[1], args);
		}
		// Walks the input in strides of blksize, so with inoffset 0, len 24 and blksize 8 it makes
		// three delegate calls at offsets 0, 8 and 16, writing output at the same relative
		// positions; len 0 makes no call.
		while (inoffset < reallimit) {
			cipher.encrypt(inb, inoffset, blksize, outb, outoffset);
			inoffset += blksize;
			outoffset += blksize;
		} 
		if (debug != null) {
			debug.exit(16384L, className, s[1]);
		}
	}

	/**
		Same rationale as for encrypt
	*/
	@Override
	void decrypt(byte[] inb, int inoffset, int len, byte[] outb, int outoffset)
			throws IllegalBlockSizeException {
		int reallimit = inoffset + len;
		if (debug != null) {
			Object[] args = {inb, new Integer(inoffset), new Integer(len), 
					outb, new Integer(outoffset)};
			debug.entry(16384L, className, s[3], args);
		}

		// Mirrors the encrypt loop, so output for block n lands at outoffset plus n times blksize.
		while (inoffset < reallimit) {
			cipher.decrypt(inb, inoffset, blksize, outb, outoffset);
			inoffset += blksize;
			outoffset += blksize;
		} // for each block

		if (debug != null) {
			debug.exit(16384L, className, s[3]);
		}
	}

	/**
		Always returns null; no IV is provided by this wrapper.
	*/
	@Override
	byte[] getIV() {
		if (debug != null) {
			debug.entry(16384L, className, s[2]);
			debug.exit(16384L, className, s[2], null);
		}
		return null;
	}

	// XORs each character with a position-dependent key byte
	private static String decodeString(char a[]) {
		// Each character is XORed with a key chosen by its position modulo 5, so position 7 uses
		// case 2 and is XORed with 3; the array is changed in place and the result interned.
		if (a.length == 0) return "";
		int length = a.length;
		int e = 0;
		do {
			char c6;
			switch (e % 5)
			{
			case 0:
				c6 = (char) 77;
				break;

			case 1:
				c6 = (char) 54;
				break;

			case 2:
				c6 = (char) 3;
				break;

			case 3:
				c6 = (char) 22;
				break;

			default:
				c6 = (char) 105;
				break;
			}
			a[e] = (char) (a[e] ^ c6);
			e++;
		} while (e < length);
		return (new String(a)).intern();
	}

	// A single-character string gets its character pre-scrambled
	private static char[] xorChars(String s1) {
		// The loop body runs once: any length other than 1, including 0, returns the array
		// unchanged, and a one-character array has its character XORed with 0x69 before
		// decodeString applies its own position-0 key.
		char ac[] = s1.toCharArray();
		int length;
		do {
			length = ac.length;
			if (length != 1)
				return ac;
		} while (length == 0);
		ac[0] ^= 0x69;
		return ac;
	}
}
