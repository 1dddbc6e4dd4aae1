package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher core or a mode of operation over one. Subclasses override
 * either init(Key) or setKey(Key); each of the two hands on to the other.
 */
abstract class SymmetricCipher {

    abstract int getBlockSize();

    void init(Key key) throws InvalidKeyException {
        setKey(key);
    }

    void setKey(Key key) throws InvalidKeyException {
        init(key);
    }

    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract byte[] getIV();
}
