package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
* Cipher that delegates all operations to a DESCipher configured at
* construction.
*/
public final class DCNP extends CipherSpi
{
    private static final String[] names = new String[] {
        decode(""),
        decode("")
    };

    private DESCipher cipher;

    public DCNP()
    {
        try{
            cipher = new DESCipher(names[1],names[0]);
        }catch(Exception e) { e.printStackTrace();}

    }

    // Unmasks each character with a five-value repeating key
    private static String decode(String s)
    {
        if (s.isEmpty()) return "";
        char[] data = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
            case 0 : key = 24;
                break;
            case 1 : key = 94;
                break;
            case 2 : key = 82;
                break;
            case 3 : key = 3;
                break;
            default: key = 86;
                break;
            }
            data[index] = (char) (data[index] ^ key);
            index++;
        } while (index < data.length);
        return (new String(data)).intern();
    }

    /**
     * Sets the mode of this cipher.
     */
    @Override
    protected void engineSetMode(String fromFile) throws NoSuchAlgorithmException {
        cipher.engineSetMode(fromFile);
    }//engineSetMode()

    /**
     * Sets the padding scheme of this cipher.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        cipher.engineSetPadding(padding);
    }//engineSetPadding

    /**
     * This method returns the DES block size of 8 bytes.
     */
    @Override
    protected int engineGetBlockSize() {
        return 8;
    }//engineGetBlockSize

    /**
     * This method returns the length in bytes of the output we expect from
     * this algorithm given a specific number of input bytes.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }//engineGetOutputSize

    /**
     * Returns the initialization vector (IV).
     */
    @Override
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }//engineGetIV

    /**
     * This method returns the parameters used with this cipher.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return cipher.engineGetParameters();
    }//engineGetParameters

    /**
     * This method initializes this cipher with a key and a source of
     * randomness.
     */
    @Override
    protected void engineInit(int opmode, Key secretKey, SecureRandom sr) throws InvalidKeyException {
        cipher.engineInit(opmode,secretKey,sr);
    }//engineInit

    /**
     * This method initializes this cipher with a key, a set of algorithm
     * parameters, and a source of randomness.
     */
    @Override
    protected void engineInit(int opmode, Key secretKey, AlgorithmParameterSpec aps, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.engineInit(opmode, secretKey, aps, sr);
    }//engineInit

    /**
     * This method initializes this cipher with a key, a set of algorithm
     * parameters, and a source of randomness.
     */
    @Override
    protected void engineInit(int opmode, Key secretKey, AlgorithmParameters ap,
            SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.engineInit(opmode, secretKey, ap, sr);
    }//engineInit

    /**
     * This method continues a multiple-part encryption or decryption
     * operation (depending on the value specified in an earlier call to the
     * engineInit method). The data to be encrypted or decrypted is
     * contained in the buffer starting at offset inputOffset for inputLen
     * bytes.
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }//engineUpdate

    /**
     * This method continues a multiple-part encryption or decryption
     * operation (depending on the value specified in an earlier call to the
     * engineInit method). The data to be encrypted or decrypted is
     * contained in the buffer starting at offset inputOffset for inputLen
     * bytes.
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }//engineUpdate

    /**
     * This method finishes a multiple-part encryption or decryption
     * operation (depending on the value specified in an earlier call to the
     * engineInit method). The data to be encrypted or decrypted is
     * contained in the buffer starting at offset inputOffset for inputLen
     * bytes.
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }//engineDoFinal

    /**
     * This method finishes a multiple-part encryption or decryption
     * operation (depending on the value specified in an earlier call to the
     * engineInit method). The data to be encrypted or decrypted is
     * contained in the buffer starting at offset inputOffset for inputLen
     * bytes.
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws IllegalBlockSizeException,
            ShortBufferException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) {
        return cipher.engineGetKeySize(key);
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        return cipher.engineWrap(key);
    }

    @Override
    protected Key engineUnwrap(byte[] keys, String algorithm, int type)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return cipher.engineUnwrap(keys,algorithm,type);
    }
}
