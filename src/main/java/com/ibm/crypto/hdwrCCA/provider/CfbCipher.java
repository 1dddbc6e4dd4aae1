/*
 * Implements cipher feedback (CFB) mode on top of another SymmetricCipher. setCipher attaches the
 * block cipher and sizes the working arrays, then one of the init methods passes the key on and
 * loads an IV into the shift register. After that, encrypt and decrypt stream data through the
 * register. Both directions run only the inner cipher's encrypt on the register, XOR its output
 * with the input in segments of feedbackSize bytes, and feed the ciphertext back into the
 * register. register and keystream carry state across calls, so the order must be setCipher, then
 * init, then encrypt or decrypt; reset rewinds the register to the IV.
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

class CfbCipher
extends SymmetricCipher
implements FeedbackCipher {
    private static final String feedback;
    /**
     * Holds one block of inner-cipher output for the current step; only its first feedbackSize or
     * remainder bytes are XORed with data.
     */
    private byte[] keystream;
    /**
     * Shift register of blockSize bytes; null until setCipher allocates it, then loaded from iv by
     * init and reset.
     */
    private byte[] register = null;
    private SymmetricCipher cipher;
    private byte[] iv = null;
    /**
     * Stays -1 until setCipher copies the inner cipher's block size, so getBlockSize reports -1
     * before then.
     */
    private int blockSize = -1;
    /**
     * Segment size in bytes, not bits; the default is 8, and setCipher lowers it to the block size
     * when it is larger.
     */
    private int feedbackSize = 8;
    /**
     * When null, every trace call in the class is skipped.
     */
    private static Debug debug;
    private static String sourceName;
    private static final String[] strings;

    static {
        // Every constant text is built once at class load by passing a literal through
        // decodeToChars and then decodeToString; strings is indexed by the trace and exception
        // calls below.
        feedback = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        String[] decoded = new String[21];
        decoded[0] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[1] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[2] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[3] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[4] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[5] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[6] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[7] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[8] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[9] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[10] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[11] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[12] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[13] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[14] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[15] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[16] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[17] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[18] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[19] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        decoded[20] = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
        strings = decoded;
        debug = Debug.getInstance(CfbCipher.decodeToString(CfbCipher.decodeToChars("")));
        sourceName = CfbCipher.decodeToString(CfbCipher.decodeToChars(""));
    }

    /**
     * Keeps the default 8-byte segment.
     */
    CfbCipher() {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[2]);
            debug.exit(0x4000L, sourceName, strings[2]);
        }
    }

    /**
     * The argument is a byte count; a value above the block size is clamped later by setCipher.
     */
    CfbCipher(int feedbackSize) {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[2], new Integer(feedbackSize));
        }
        this.feedbackSize = feedbackSize;
        if (debug != null) {
            debug.exit(0x4000L, sourceName, strings[2]);
        }
    }

    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[0]);
            debug.exit(0x4000L, sourceName, strings[0], feedback);
        }
        return feedback;
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[4]);
            debug.exit(0x4000L, sourceName, strings[4], this.iv);
        }
        // Returns the array held in iv itself, which is null before any init.
        return this.iv;
    }

    void setCipher(SymmetricCipher symmetricCipher) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[7], symmetricCipher);
        }
        // blockSize is assigned as part of the test, so it takes the inner cipher's value even
        // when that value is zero or negative and the call throws.
        if (symmetricCipher == null || (this.blockSize = symmetricCipher.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(0x4000L, sourceName, strings[7], strings[8]);
            }
            throw new NoSuchAlgorithmException(strings[8]);
        }
        this.cipher = symmetricCipher;
        // Both working arrays are sized here, so setCipher must run before either init, because
        // init copies into register.
        this.keystream = new byte[this.blockSize];
        this.register = new byte[this.blockSize];
        // For example, a 16-byte segment requested on an 8-byte block becomes 8, which makes shift
        // zero in encrypt and decrypt.
        if (this.feedbackSize > this.blockSize) {
            this.feedbackSize = this.blockSize;
        }
        if (debug != null) {
            debug.exit(0x4000L, sourceName, strings[7]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[1]);
            debug.exit(0x4000L, sourceName, strings[1], new Integer(this.blockSize));
        }
        return this.blockSize;
    }

    int getFeedbackSize() {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[6]);
            debug.exit(0x4000L, sourceName, strings[6], new Integer(this.feedbackSize * 8));
        }
        // Converts bytes to bits: the default 8 bytes reports 64.
        return this.feedbackSize * 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[11], key);
        }
        // Keys whose format matches strings[9] are not passed to the inner cipher's init; all
        // other keys are.
        if (!key.getFormat().equalsIgnoreCase(strings[9])) {
            this.cipher.init(key);
        }
        SecureRandom secureRandom = null;
        try {
            // If the named SecureRandom algorithm is unavailable, the default SecureRandom is used
            // instead of failing.
            secureRandom = SecureRandom.getInstance(strings[10]);
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                debug.exception(0x4000L, sourceName, strings[11], noSuchAlgorithmException);
            }
            secureRandom = new SecureRandom();
        }
        // Each call draws a fresh random IV of one block and copies it into register; getIV is the
        // only way to read it back.
        this.iv = new byte[this.blockSize];
        secureRandom.nextBytes(this.iv);
        System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
        if (debug != null) {
            debug.exit(0x4000L, sourceName, strings[11]);
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[11], key, algorithmParameterSpec);
        }
        // A null key is rejected before its format is read.
        if (key == null) {
            if (debug != null) {
                debug.text(0x4000L, sourceName, strings[11], strings[19]);
            }
            throw new InvalidKeyException(strings[19]);
        }
        // Keys of either of two formats skip the inner cipher's init here.
        if (!(key.getFormat().equalsIgnoreCase(strings[9]) || key.getFormat().equalsIgnoreCase(strings[16]))) {
            this.cipher.init(key);
        }
        // Only an IvParameterSpec is accepted; null or any other spec type throws.
        if (algorithmParameterSpec == null || !(algorithmParameterSpec instanceof IvParameterSpec)) {
            if (debug != null) {
                debug.text(0x4000L, sourceName, strings[11], strings[18]);
            }
            throw new InvalidAlgorithmParameterException(strings[18]);
        }
        this.iv = ((IvParameterSpec)algorithmParameterSpec).getIV();
        // DES and triple-DES keys need an 8-byte IV and AES keys a 16-byte IV; any other key type
        // is accepted with only a trace message and no length check.
        if (key instanceof DESKey || key instanceof DESedeKey) {
            if (this.iv == null || this.iv.length != 8) {
                if (debug != null) {
                    if (this.iv == null) {
                        debug.text(0x4000L, sourceName, strings[11], strings[14]);
                    } else {
                        debug.text(0x4000L, sourceName, strings[11], new StringBuffer().append(strings[12]).append(this.iv.length).toString());
                    }
                }
                throw new InvalidAlgorithmParameterException(strings[17]);
            }
        } else if (key instanceof AESKey) {
            if (this.iv == null || this.iv.length != 16) {
                if (debug != null) {
                    if (this.iv == null) {
                        debug.text(0x4000L, sourceName, strings[11], strings[14]);
                    } else {
                        debug.text(0x4000L, sourceName, strings[11], new StringBuffer().append(strings[12]).append(this.iv.length).toString());
                    }
                }
                throw new InvalidAlgorithmParameterException(strings[15]);
            }
        } else if (debug != null) {
            debug.text(0x4000L, sourceName, strings[11], new StringBuffer().append(strings[13]).append(key.getAlgorithm()).toString());
        }
        // Copies blockSize bytes, so the IV must hold at least that many.
        System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
        if (debug != null) {
            debug.exit(0x4000L, sourceName, strings[11]);
        }
    }

    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(0x4000L, sourceName, strings[5]);
        }
        // Rewinds the register to the IV so the next encrypt or decrypt restarts the stream; iv is
        // null until some init has run.
        System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
        if (debug != null) {
            debug.exit(0x4000L, sourceName, strings[5]);
        }
    }

    @Override
    void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (debug != null) {
            Object[] args = new Object[]{input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
            debug.entry(0x4000L, sourceName, strings[3], args);
        }
        // shift is how many old register bytes survive each step. Worked example: blockSize 16,
        // feedbackSize 8 and inputLen 20 give shift 8, segments 2 and remainder 4, meaning two
        // full 8-byte steps and then one step that uses only 4 keystream bytes.
        int shift = this.blockSize - this.feedbackSize;
        int inputEnd = inputOffset + inputLen;
        int segments = inputLen / this.feedbackSize;
        int remainder = inputLen % this.feedbackSize;
        // With shift zero, each ciphertext segment replaces the whole register, so no shifting
        // copy is needed.
        if (shift == 0) {
            while (segments > 0) {
                // Each step encrypts the current register into keystream, so the register must
                // have been loaded by init or reset.
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                for (int j = 0; j < this.blockSize; ++j) {
                    // Each ciphertext byte goes both to output and to register, which makes it the
                    // next step's feedback.
                    this.register[j] = output[j + outputOffset] = (byte)(this.keystream[j] ^ input[j + inputOffset]);
                }
                inputOffset += this.feedbackSize;
                outputOffset += this.feedbackSize;
                --segments;
            }
            // A short tail still costs one full block encryption; only the first remainder
            // register bytes are replaced, and the rest keep their previous values for any later
            // call.
            if (remainder > 0) {
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                for (int j = 0; j < remainder; ++j) {
                    this.register[j] = output[j + outputOffset] = (byte)(this.keystream[j] ^ input[j + inputOffset]);
                }
            }
        } else {
            while (segments > 0) {
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                // Moves register bytes from feedbackSize up to blockSize-1 to the front, dropping
                // the oldest segment before the new ciphertext fills the last feedbackSize
                // positions.
                System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
                for (int j = 0; j < this.feedbackSize; ++j) {
                    this.register[j + shift] = output[j + outputOffset] = (byte)(this.keystream[j] ^ input[j + inputOffset]);
                }
                inputOffset += this.feedbackSize;
                outputOffset += this.feedbackSize;
                --segments;
            }
            if (remainder != 0) {
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                // For the tail, the register is shifted by a full feedbackSize, but only remainder
                // new bytes are written from position shift. With the example above, bytes 12 to
                // 15 keep their earlier contents.
                System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
                for (int j = 0; j < remainder; ++j) {
                    this.register[j + shift] = output[j + outputOffset] = (byte)(this.keystream[j] ^ input[j + inputOffset]);
                }
            }
        }
        if (debug != null) {
            debug.exit(0x4000L, sourceName, strings[3]);
        }
    }

    @Override
    void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (debug != null) {
            Object[] args = new Object[]{input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
            debug.entry(0x4000L, sourceName, strings[20], args);
        }
        int shift = this.blockSize - this.feedbackSize;
        int inputEnd = inputOffset + inputLen;
        int segments = inputLen / this.feedbackSize;
        int remainder = inputLen % this.feedbackSize;
        if (shift == 0) {
            while (segments > 0) {
                // Decryption also calls the inner cipher's encrypt, because the keystream is
                // produced the same way in both directions; only the source of the register bytes
                // differs.
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                for (int j = 0; j < this.blockSize; ++j) {
                    // The ciphertext byte is saved to register before output is written, so the
                    // feedback value is captured even if output overwrites that input position.
                    this.register[j] = input[j + inputOffset];
                    output[j + outputOffset] = (byte)(input[j + inputOffset] ^ this.keystream[j]);
                }
                outputOffset += this.feedbackSize;
                inputOffset += this.feedbackSize;
                --segments;
            }
            if (remainder > 0) {
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                for (int j = 0; j < remainder; ++j) {
                    this.register[j] = input[j + inputOffset];
                    output[j + outputOffset] = (byte)(input[j + inputOffset] ^ this.keystream[j]);
                }
            }
        } else {
            while (segments > 0) {
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
                for (int j = 0; j < this.feedbackSize; ++j) {
                    // Uses the same shift as encrypt, but the feedback comes straight from input
                    // rather than from the XOR result.
                    this.register[j + shift] = input[j + inputOffset];
                    output[j + outputOffset] = (byte)(input[j + inputOffset] ^ this.keystream[j]);
                }
                outputOffset += this.feedbackSize;
                inputOffset += this.feedbackSize;
                --segments;
            }
            if (remainder != 0) {
                this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.register, this.feedbackSize, this.register, 0, shift);
                for (int j = 0; j < remainder; ++j) {
                    // As in encrypt, the tail writes only remainder ciphertext bytes after the
                    // shift, leaving the later register positions unchanged.
                    this.register[j + shift] = input[j + inputOffset];
                    output[j + outputOffset] = (byte)(input[j + inputOffset] ^ this.keystream[j]);
                }
            }
        }
        if (debug != null) {
            debug.exit(0x4000L, sourceName, strings[20]);
        }
    }

    // First step of undoing the string obfuscation: a single-character string gets its char XORed with 0x30.
    private static char[] decodeToChars(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        // The loop body runs at most once: an empty string is returned unchanged, a one-character
        // string has that char XORed with 48, and longer strings pass through untouched.
        while (length <= 1) {
            if (length == 0) break;
            chars[0] = (char)(chars[0] ^ 48);
            break;
        }
        return chars;
    }

    // Second step: XOR every char with a repeating five-value key.
    private static String decodeToString(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; ++index) {
            int mask;
            // The mask is chosen by position modulo 5, so indexes 0, 5, 10 and so on share a mask,
            // cycling through the five values below.
            switch (index % 5) {
                case 0: {
                    mask = 66;
                    break;
                }
                case 1: {
                    mask = 30;
                    break;
                }
                case 2: {
                    mask = 69;
                    break;
                }
                case 3: {
                    mask = 112;
                    break;
                }
                default: {
                    mask = 48;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ mask);
        }
        // Interning returns the canonical shared String instance for the result.
        return new String(chars).intern();
    }
}
