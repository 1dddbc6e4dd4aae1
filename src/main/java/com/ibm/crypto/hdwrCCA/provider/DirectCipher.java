/*
 * Runs propagating chaining over a block cipher supplied through setCipher. That call has to come
 * first, because it fixes blockSize and allocates the buffer and register. Either init sets the
 * IV, taken from the caller or made at random, and loads it into the register. Each encrypt or
 * decrypt call then carries the register forward from block to block and from call to call, and
 * reset puts it back to the IV. Lengths are handled only in whole blocks of blockSize.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Propagating cipher block chaining (PCBC) over an embedded block cipher:
 * each block is XORed with the register before encryption, and the register
 * then becomes the plaintext XOR the ciphertext of that block.
 */
class DirectCipher extends SymmetricCipher
    implements FeedbackCipher {
    // the mode name, blank like the other mode names
    private static final String feedback = "";
    private byte[] iv = null;
    private byte[] register;
    private byte[] buffer;
    private SymmetricCipher cipher;
    /**
     * Stays -1 until setCipher has run, so getBlockSize reports no size before that.
     */
    private int blockSize = -1;

    DirectCipher() {
    }

    @Override
    public String getFeedback() {
        return feedback;
    }

    void setCipher(SymmetricCipher inCipher) throws NoSuchAlgorithmException {
        // The block size is captured inside the condition, so a null cipher or one with a size of
        // zero or less is rejected before any field changes.
        if (inCipher == null || (blockSize = inCipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException();
        }
        cipher = inCipher;
        buffer = new byte[blockSize];
        register = new byte[blockSize];
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    @Override
    void init(Key inKey) throws InvalidKeyException {
        cipher.init(inKey);
        // No IV was supplied, so a random one is generated
        iv = new byte[blockSize];
        new SecureRandom().nextBytes(iv);
        // The IV is copied into the register so that iv stays untouched for later reset calls.
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void init(Key inKey, AlgorithmParameterSpec aps) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(inKey);
        if (!(aps instanceof IvParameterSpec)) {
            throw new InvalidAlgorithmParameterException();
        }
        byte[] newIv = ((IvParameterSpec)aps).getIV();
        // The IV must be exactly one block long, for example 8 bytes over an 8-byte core.
        if (newIv.length != blockSize) {
            throw new InvalidAlgorithmParameterException();
        }
        iv = newIv;
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    public void reset() {
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        int end = inOfs + inLen;
        while (inOfs < end) {
            for (int i = 0; i < blockSize; i++) {
                // The register first holds the plaintext and then takes the ciphertext XOR.
                // Example: P=0x0F, R=0x01 gives an input of 0x0E; if C=0x33, the next
                // R=0x0F^0x33=0x3C.
                buffer[i] = (byte)(in[inOfs + i] ^ register[i]);
                register[i] = in[inOfs + i];
            }
            cipher.encrypt(buffer, 0, blockSize, out, outOfs);
            for (int i = 0; i < blockSize; i++) {
                register[i] ^= out[outOfs + i];
            }
            inOfs += blockSize;
            outOfs += blockSize;
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {
        int end = inOfs + inLen;
        while (inOfs < end) {
            // The core writes into buffer and not into out. Because c is read before out is
            // written, in and out may be the same array.
            cipher.decrypt(in, inOfs, blockSize, buffer, 0);
            for (int i = 0; i < blockSize; i++) {
                byte c = in[inOfs + i];
                // Decrypting undoes the XOR with the register: D(C) = P^R, so P = buffer^register.
                // The register then becomes P^C, just as it does in encrypt.
                byte p = (byte)(buffer[i] ^ register[i]);
                register[i] = (byte)(p ^ c);
                out[outOfs + i] = p;
            }
            inOfs += blockSize;
            outOfs += blockSize;
        }
    }
}
