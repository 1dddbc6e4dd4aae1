/*
 * Runs cipher-block chaining on top of another SymmetricCipher that is passed in through
 * setCipher. setCipher must run first: it fixes blockSize and sizes the buffer and register arrays
 * that init, reset, encrypt and decrypt all use. init sets the IV, taken either from an
 * IvParameterSpec or drawn at random, and loads it into register, which then carries the chaining
 * value from block to block. encrypt XORs each plaintext block with register before the underlying
 * cipher runs, and decrypt XORs after it. Both then move the ciphertext block into register. reset
 * rewinds register to the IV so a new chain can start.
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

class CipherBlockChaining extends SymmetricCipher
    implements FeedbackCipher {
    /**
     * IV of the current chain, kept so that reset can reload register. It is null until an init
     * call succeeds.
     */
    private byte[] iv = null;
    /**
     * Chaining value: the IV at the start of a chain, then the most recent ciphertext block.
     */
    private byte[] register;
    /**
     * Scratch block that holds the XOR result before encryption, or the raw output of block
     * decryption.
     */
    private byte[] buffer;
    private SymmetricCipher cipher;
    /**
     * Stays -1 until setCipher succeeds, so getBlockSize reports -1 before then.
     */
    private int blockSize = -1;
	
    @Override
    public String getFeedback()  {
        if (debug != null)
	debug.entry(16384L, debugName,
		    strings[18]);
        if (debug != null)
	    debug.exit(16384L, debugName,
		       strings[18], feedback);
        return feedback;
    }

    void setCipher(SymmetricCipher inCipher) throws NoSuchAlgorithmException {
        if (debug != null)
            debug.entry(16384L, debugName, strings[9], inCipher);
        // blockSize is assigned inside the test. A non-null cipher that reports zero or a negative
        // size therefore still overwrites it before the exception is thrown.
        if (inCipher != null && (blockSize = inCipher.getBlockSize()) > 0) {
            cipher = inCipher;
            buffer = new byte[blockSize];
            register = new byte[blockSize];
            if (debug != null)
		debug.exit(16384L, debugName,
                           strings[9]);
        } else {
            if (debug != null)
		debug.text(16384L, debugName,
                           strings[9], strings
                           [8]);
            throw new NoSuchAlgorithmException(strings[8]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null)
	    debug.entry(16384L, debugName,
                        strings[0]);
        if (debug != null)
	    debug.exit(16384L, debugName, strings[0],
                       new Integer(blockSize));
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        if (debug != null)
	    debug.entry(16384L, debugName,
                        strings[1]);
        if (debug != null)
	    debug.exit(16384L, debugName,
                       strings[1], iv);
        return iv;
    }

    @Override
    void init(Key inKey) throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, debugName, strings[4], inKey);
        // The underlying cipher is initialised only when the key's format matches neither of the
        // two names in the table. A key in either of those formats leaves the underlying cipher as
        // it was.
        if (!inKey.getFormat().equalsIgnoreCase(strings[6])
	    && !inKey.getFormat().equalsIgnoreCase(strings
                                                   [7]))
            cipher.init(inKey);
        SecureRandom random = null;
        try {
            // The named SecureRandom algorithm is tried first. If it is not available, the default
            // SecureRandom is used instead.
            random = SecureRandom.getInstance(strings[5]);
        }
        catch (NoSuchAlgorithmException e) {
	if (debug != null)
            debug.exception(16384L, debugName, strings[4], e);
            random = new SecureRandom();
        }
        // No IV was supplied, so a random one is generated
        iv = new byte[blockSize];
        random.nextBytes(iv);
        // register must start equal to the IV, or the first block would chain from stale data.
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (debug != null)
	    debug.exit(16384L, debugName, strings[4]);
    }

    @Override
    void init(Key inKey, AlgorithmParameterSpec aps) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null)
            debug.entry(16384L, debugName,
			strings[4], inKey, aps);
        if (inKey == null) {
            if (debug != null)
		debug.text(16384L, debugName,
                           strings[4], strings
                           [16]);
            throw new InvalidKeyException(strings[16]);
        }
        if (!inKey.getFormat().equalsIgnoreCase(strings[6]) && !inKey.getFormat().equalsIgnoreCase(strings[7])) {
	    cipher.init(inKey);
	}
       
        // A null spec and any spec other than IvParameterSpec fail in the same way.
        if (aps == null || !(aps instanceof IvParameterSpec)) {
	    if (debug != null) {
		debug.text(16384L, debugName,
			   strings[4], strings
			   [11]);
	    }
        throw new InvalidAlgorithmParameterException(strings[11]);
        }
        iv = ((IvParameterSpec)aps).getIV();
		// IV length is checked against the key family: 8 bytes for DES and DESede keys, 16 bytes
		// for AES keys. For any other key type the algorithm is only traced and the length is not
		// checked.
		if (inKey instanceof DESKey || inKey instanceof DESedeKey) {
		    if (iv == null || iv.length != 8) {
				if (debug != null) {
				    if (iv == null) {
						debug.text(16384L, debugName, strings[4], strings[14]);
				    }
				    else {
						debug.text(16384L, debugName, strings[4], strings[12] + iv.length);
				    }
				}
	    throw new InvalidAlgorithmParameterException(strings[17]); 
		    }
		} else if (inKey instanceof AESKey) {
			if (iv == null || iv.length != 16) {
			    if (debug != null) {
				if (iv == null) {
				    debug.text(16384L, debugName, strings[4], strings[14]);
				} else { 
				    debug.text(16384L, debugName, strings[4], strings[12] + iv.length);
				}
			    }
			    throw new InvalidAlgorithmParameterException(strings[15]);
			}
		} 
		else {
		    if (debug != null) {
			debug.text(16384L, debugName, strings[4], strings[13] + inKey.getAlgorithm());
		    }
		}
        // Copies the first blockSize bytes of the IV. An IV that is shorter than blockSize makes
        // arraycopy throw.
        System.arraycopy(iv, 0, register, 0, blockSize);
		if (debug != null) {
		    debug.exit(16384L, debugName, strings[4]);
		}
    }
	
    @Override
    public void reset() {
        if (debug != null) {
		      debug.entry(16384L, debugName, strings[3]);
        }
        // Needs a prior init, because iv is read here. Afterwards the next encrypt or decrypt
        // chains from the IV again.
        System.arraycopy(iv, 0, register, 0, blockSize);
		if (debug != null) {
		    debug.exit(16384L, debugName, strings[3]);
		}
    }

    @Override
    void encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        if (debug != null) {
			Object[] args = { in, new Integer(inOfs), new Integer(inLen), out, new Integer(outOfs) };
			debug.entry(16384L, debugName, strings[2], args);
        }
        int end = inOfs + inLen;
        // Each pass handles one full block. With blockSize 16 and inLen 32 the loop runs twice,
        // and the second block is XORed with the first block's ciphertext.
        while (inOfs < end) {
			int i;
			for (i = 0; i < blockSize; i++) {
				// The input block is read into buffer before out is written, so encrypting in
				// place does not damage the block being processed.
				buffer[i] = ((byte)(in[(i + inOfs)] ^ register[i]));
			}
			cipher.encrypt(buffer, 0, blockSize, out, outOfs);
			// The ciphertext just written becomes the chaining value for the next block.
			System.arraycopy(out, outOfs, register, 0, blockSize);
			inOfs += blockSize;
			outOfs += blockSize;
        }
		if (debug != null) {
		    debug.exit(16384L, debugName, strings[2]);
		}
    }

    @Override
    void decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        byte[] inClone = null;
        int end = inOfs + inLen;
		if (debug != null) {
			Object[] args = { in, new Integer(inOfs), new Integer(inLen), out, new Integer(outOfs) };
			debug.entry(16384L, debugName, strings[10], args);
        }
        // Overlapping in-place decryption would overwrite ciphertext still needed as the next register
        if (in == out && inOfs >= outOfs && inOfs - outOfs < blockSize) {
            // Example with blockSize 16 and inOfs equal to outOfs: writing plaintext to out[0..15]
            // would overwrite in[0..15] before it is saved as register, so the ciphertext is read
            // from a copy instead. When inOfs is at least one block ahead of outOfs, no copy is
            // needed, because the block being written lies before the one being read.
            inClone = (byte[])in.clone();
        }
        while (inOfs < end) {
			cipher.decrypt(in, inOfs, blockSize, buffer, 0);
			for (int i = 0; i < blockSize; i++) {
				// Plaintext is the decrypted block XORed with the previous ciphertext block, or
				// with the IV for the first block.
				out[(i + outOfs)] = ((byte)(buffer[i] ^ register[i]));
			}
	    // The ciphertext block becomes register for the next block. It is read from the copy when
	    // one was made.
	    if (inClone == null) {
		System.arraycopy(in, inOfs, register, 0, blockSize);
	    } else {
		System.arraycopy(inClone, inOfs, register, 0, blockSize);
	    }
	    inOfs += blockSize;
	    outOfs += blockSize;
        }
        if (debug != null) {
		    debug.exit(16384L, debugName, strings[10]);
        }
    }

    // Single-character strings get their only character masked; longer ones are returned as they are.
    private static char[] decodeChars(String encoded) {
        char[] code = encoded.toCharArray();
        int length;
        do {
            length = code.length;
            if (length != 1) {
                return code;
            }
        } while (length == 0);
        code[0] = (char)(code[0] ^ 0x9);
		return code;
    }

    // XORs every character with a five-byte repeating key.
    private static String decodeString(char[] code) {
        // Guards the do-while, which would otherwise index element 0 of an empty array.
        if (code.length == 0) return "";
        int j = 0;
		do {
			code[j] = (char)(code[j] ^ (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 9 : 5 : 46 : 84 : 17));
			j++; } while (j < code.length);
			return new String(code).intern();
		}
    private static final String feedback;

    private static final String[] strings = new String[19];
    private static Debug debug;
    private static String debugName;

    static  {
        String cur = "";
        // feedback is built first, then the message table, then the tracer and its name, all at
        // class load before any instance exists.
        feedback = decodeString(decodeChars(cur));
        cur = "";
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decodeString(decodeChars(cur));
            cur = "";
        }
        debug = Debug.getInstance(decodeString(decodeChars(cur)));
        cur = "";
        debugName = decodeString(decodeChars(cur));
    }
}
