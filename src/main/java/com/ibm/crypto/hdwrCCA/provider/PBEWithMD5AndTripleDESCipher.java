/*
 * Implements a password-based CipherSpi that derives a 24-byte DESedeKey and an IV from a password
 * key plus an 8-byte salt, then hands all block work to an inner DESedeCipher. The three
 * engineInit overloads all end in the AlgorithmParameterSpec version, which checks the key, takes
 * or generates the salt, runs the iterated digest and initialises the inner cipher. The salt and
 * iterationCount fields are set there and read back by engineGetParameters. Update, doFinal, wrap
 * and unwrap only work after an init has keyed the inner cipher. Exception messages, trace labels
 * and provider names come from a static string table built when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This PBEWithMD5AndTripleDESCipher implementation of PBE with MD5 and DES3
 * implements the CipherSpi pattern.
 */

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {

    /**
     * Inner cipher that does the actual encryption; created with a fixed mode and padding in the
     * constructor and keyed only by the spec-based engineInit.
     */
    protected DESedeCipher cipher;
    /**
     * Salt used for the last key derivation; stays null until an init succeeds, which is how
     * engineGetParameters knows whether there is anything to report.
     */
    protected byte[] salt;
    /**
     * Digest iteration count; starts at 10 and is overwritten only when a PBEParameterSpec is
     * supplied, so an init without parameters reuses whatever count an earlier init left here.
     */
    protected int iterationCount = 10;

    /**
     * Trace sink; when it is null every entry, exit and exception trace in this class is skipped.
     */
    private static Debug debug;
    private static String className;

/**
 * Fails with SecurityException unless the provider reports this class as verified, so no instance
 * exists without that check. The inner cipher is fixed to the same mode and padding strings that
 * engineSetMode and engineSetPadding accept.
 */
public PBEWithMD5AndTripleDESCipher ()
    throws NoSuchAlgorithmException,
    NoSuchPaddingException
{
    if (debug != null)
       debug.entry(16384L, className, strings[34]);

    IBMJCECCA.ensureInitialized();
    if (!IBMJCECCA.isVerified(getClass()))
        {
            if (debug != null)
                debug.text(16384L, className, strings[34],
                         strings[33]);
            throw new SecurityException(strings[33]);
        }
    cipher = new DESedeCipher();
    cipher.engineSetMode(strings[27]);
    cipher.engineSetPadding(strings[35]);

    if (debug != null)
       debug.exit(16384L, className, strings[34]);
}


/**
 * Does not change the inner cipher; it only rejects any non-null mode other than the one the
 * constructor already set, compared without regard to case.
 */
@Override
protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
{
    if (debug != null)
       debug.entry(16384L, className, strings[26], mode);

   if ((mode != null) && !mode.equalsIgnoreCase(strings[27]))
   {
        if (debug != null)
           debug.text(16384L, className, strings[26],
           strings[28] + mode);

        throw new NoSuchAlgorithmException(strings[28] + mode);
   }

    if (debug != null)
       debug.exit(16384L, className, strings[26]);
}


/**
 * Like engineSetMode, this only validates: a null padding or the constructor's padding string is
 * accepted, anything else throws NoSuchPaddingException.
 */
@Override
protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
{
    if (debug != null)
       debug.entry(16384L, className, strings[36], padding);


   if ((padding != null) && !padding.equalsIgnoreCase(strings[35]))
   {
        if (debug != null)
           debug.text(16384L, className, strings[36],
           strings[37] + padding);

        throw new NoSuchPaddingException(strings[37] + padding);
   }

    if (debug != null)
       debug.exit(16384L, className, strings[36]);
}


@Override
protected int engineGetBlockSize()
{
    if (debug != null)
       debug.entry(16384L, className, strings[7]);

    // Block size, output size and IV all come straight from the inner cipher, so they reflect its
    // state after the last init.
    int blockSize = cipher.engineGetBlockSize();


    if (debug != null)
       debug.exit(16384L, className, strings[7], blockSize);

    return ( blockSize );
}


@Override
protected int engineGetOutputSize(int inputLen)
{
    if (debug != null)
       debug.entry(16384L, className, strings[6],
                new Integer(inputLen));

    int outputSize = cipher.engineGetOutputSize(inputLen);

    if (debug != null)
       debug.exit(16384L, className, strings[6],
                outputSize);

    return ( outputSize );
}


@Override
protected byte[] engineGetIV()
{
    if (debug != null)
       debug.entry(16384L, className, strings[0]);

    // After an init this is the IV cut from the second digest half during key derivation.
    byte[] iv = cipher.engineGetIV();

    if (debug != null)
       debug.exit(16384L, className, strings[0], iv);

    return ( iv );
}


@Override
protected AlgorithmParameters engineGetParameters()
{
    if (debug != null)
       debug.entry(16384L, className, strings[13]);

    AlgorithmParameters p  =  null;

    // With no salt yet there is nothing to encode, so null is returned before any provider lookup.
    if (salt == null)
        return null;

    PBEParameterSpec ps  =  new PBEParameterSpec(salt, iterationCount);

    // Prefers the provider named by one table entry and falls back to another when the first is
    // not registered; engineInit uses the same fallback for its MessageDigest.
    String provider  =  strings[9];
    if (Security.getProvider(strings[9]) == null)
        provider = strings[11];

    try
    {
        // The algorithm name used here is the same prefix engineInit requires on the key's
        // algorithm name.
        p  =  AlgorithmParameters.getInstance(strings[8],
                                    provider);
    }
    catch (NoSuchAlgorithmException e) {
        if (debug != null)
           debug.exception(16384L, className, strings[13],
                    e);

        throw new RuntimeException(strings[10]);
    }
    catch (NoSuchProviderException e) {
        if (debug != null)
           debug.exception(16384L, className, strings[13],
                    e);

        throw new RuntimeException(strings[10]);
    }

    try
    {
        p.init(ps);
    }
    catch (InvalidParameterSpecException e) {
        if (debug != null)
           debug.exception(16384L, className, strings[13],
                    e);

        throw new RuntimeException(strings[12]);
    }

    if (debug != null)
       debug.exit(16384L, className, strings[13], p);

    return ( p );
}


@Override
protected void engineInit (int opmode, Key key,
                           SecureRandom random)
    throws InvalidKeyException
{
    if (debug != null)
        {
           Object[] init_params = {new Integer(opmode), key, random};
           debug.entry(16384L, className, strings[3], init_params);
        }

    //check for decryption mode not allowed
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
    {
        if (debug != null)
            debug.text(16384L, className, strings[3], strings[4]);

        // Decryption is refused here because this overload passes null parameters, which makes the
        // next init generate a fresh random salt, so the derived key could not match the one used
        // to encrypt.
        throw new InvalidKeyException(strings[4]);
    }

    try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }

    catch (InvalidAlgorithmParameterException e)
        {
            if (debug != null)
              debug.exception(16384L, className, strings[3],
                      e);

            // Parameter errors from the delegated init are rethrown unchecked because this
            // overload may only declare InvalidKeyException.
            throw new RuntimeException(e.getMessage());
        }

    if (debug != null)
       debug.exit(16384L, className, strings[3]);
}


@Override
protected void engineInit (int opmode, Key key,
                           AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
    if (debug != null)
        {
           Object[] init_params = {new Integer(opmode), key, params, random};
           debug.entry(16384L, className, strings[3], init_params);
        }

    //check for decryption mode not allowed without an algorithm param
    if (opmode == Cipher.DECRYPT_MODE)
    {
        // Only DECRYPT_MODE needs the salt supplied; other modes with null params get a generated
        // salt below.
        if (params == null)
        {
            if (debug != null)
                debug.text(16384L, className, strings[3], strings[4]);

            throw new InvalidAlgorithmParameterException(strings[4]);
        }
    }

    try
    {
        byte[] pbeKeyBytes;
        MessageDigest md;
        byte[] digest =  null;
        IvParameterSpec ivParamSpec = null;

        // The key is accepted only if its algorithm name, upper-cased, starts with the expected
        // PBE prefix; a null key fails the same way.
        if (key == null ||
            !(key.getAlgorithm().toUpperCase().startsWith(strings[8])))
        {
            if (debug != null)
               debug.text(16384L, className, strings[3],
                        strings[29]);

            throw new InvalidKeyException(strings[29]);
        }

        // The encoded key bytes act as the password in every digest round and are zeroed once
        // derivation ends.
        pbeKeyBytes = key.getEncoded();

        // Without parameters a new 8-byte salt is drawn from the given SecureRandom; the iteration
        // count is left as it was.
        if (params == null)
        {
            salt = new byte[8];
            random.nextBytes(salt);
        }
        else if (params instanceof PBEParameterSpec)
        {
            salt = ((PBEParameterSpec)params).getSalt();

            // Derivation splits the salt into two 4-byte halves, so any length other than 8 is
            // rejected.
            if (salt.length != 8)
            {
                if (debug != null)
                   debug.text(16384L, className, strings[3],
                           strings[32]);

                throw new InvalidAlgorithmParameterException ( strings[32]);
            }

            iterationCount = ((PBEParameterSpec)params).getIterationCount();
        }
        else
        {
           if (debug != null)
              debug.text(16384L, className, strings[3],
                      strings[31]);

            throw new InvalidAlgorithmParameterException ( strings[31]);
        }

        //derive the key and IV from the password bytes and the salt
        if (Security.getProvider(strings[9]) == null)
            md = MessageDigest.getInstance(strings[30],
                                        strings[11]);
        else
            md = MessageDigest.getInstance(strings[30],
                                        strings[9]);

        //fix for weak salt of duplicate bytes
        int i = 0;
        // Counts how many leading bytes of the first half equal the matching bytes of the second
        // half; reaching 4 means both halves are identical.
        while ((i < 4) && (salt[i] == salt[i+4]))
           i++;

        // Rearranges the first half so the two digest chains do not start from the same input.
        // Tracing salt a b c d a b c d: the first pass gives d b a d, the second gives d a b d.
        // When all four bytes are equal the half is unchanged.
        if (i == 4)
            for (i = 0; i < 2; i++)
            {
                byte tempByte = salt[i];
                salt[i] = salt[3 - i];
                salt[2] = tempByte;
            }

        // Two independent chains, one per salt half. Each round digests the previous output
        // followed by the password bytes, starting from the 4-byte half, and repeats
        // iterationCount times.
        for (i = 0; i < 2; i++)
        {
            byte[] temp = new byte[salt.length/2];
            System.arraycopy(salt, (i*(salt.length/2)), temp, 0, temp.length);

            for (int j = 0; j < iterationCount; j++)
            {
                md.update(temp);
                md.update(pbeKeyBytes);
                temp = md.digest();
            }

            if (i == 0)
            {
                // The first chain's output fills the start of the 24-byte key buffer.
                digest = new byte[24];
                System.arraycopy(temp, 0, digest, 0, temp.length);
            }
            else
            {
                // The second chain's first half completes the key and its second half becomes the
                // IV. With a 16-byte digest the key gets 16 + 8 = 24 bytes and the IV the last 8
                // bytes.
                System.arraycopy(temp, 0, digest, temp.length, temp.length/2);
                ivParamSpec = new IvParameterSpec(temp, temp.length/2, temp.length/2);
            }
        }

        // Clears the array returned by getEncoded once the password bytes are no longer needed.
        Arrays.fill(pbeKeyBytes,(byte)0);

        DESedeKey skey = new DESedeKey(digest);

        // The same opmode and SecureRandom reach the inner cipher, now with the derived key and
        // IV.
        cipher.engineInit(opmode, skey, ivParamSpec, random);
    }
    catch (NoSuchAlgorithmException e) {
        if (debug != null)
           debug.exception(16384L, className, strings[3],
                    e);

        // Missing digest algorithm or provider is reported unchecked because the overridden
        // signature does not declare these exceptions.
        throw new RuntimeException(e.getMessage());
    }

    catch (NoSuchProviderException e) {
       if (debug != null)
       debug.exception(16384L, className, strings[3],
                    e);

        throw new RuntimeException(e.getMessage());
    }

    if (debug != null)
       debug.exit(16384L, className, strings[3]);
}


@Override
protected void engineInit (int opmode, Key key,
                           AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
    if (debug != null)
        {
           Object[] init_params = {new Integer(opmode), key, params, random};
           debug.entry(16384L, className, strings[3], init_params);
        }

    PBEParameterSpec specParams = null;

    // Null parameters are passed on as a null spec, so DECRYPT_MODE is then rejected and other
    // modes get a random salt.
    if (params != null)
    {
        try
        {
            specParams = (PBEParameterSpec)
                       params.getParameterSpec(PBEParameterSpec.class);
        }

        catch (InvalidParameterSpecException e)
        {
            if (debug != null)
            debug.exception(16384L, className, strings[3], e);

            // Parameters that cannot be expressed as a PBEParameterSpec are reported as an invalid
            // algorithm parameter.
            throw new InvalidAlgorithmParameterException(strings[5]);
        }
    }

    engineInit (opmode, key, specParams, random);

    if (debug != null)
       debug.exit(16384L, className, strings[3]);
}


@Override
protected byte[] engineUpdate(byte[] in,
                              int inOfs, int inLen)
{
    if (debug != null)
        {
           Object[] update_params = {in, new Integer(inOfs), new Integer(inLen)};
           debug.entry(16384L, className, strings[2], update_params);
        }

    // The update and doFinal variants here pass their arguments unchanged to the inner cipher and
    // only add tracing.
    byte[] outByte = cipher.engineUpdate(in, inOfs, inLen);

    if (debug != null)
       debug.exit(16384L, className, strings[2], outByte);

    return ( outByte );
}


@Override
protected int engineUpdate(byte[] in,
                           int inOfs, int inLen,
                           byte[] out,
                           int outOfs)
    throws ShortBufferException
{
    if (debug != null)
        {
           Object[] update_params = {in, new Integer(inOfs), new Integer(inLen),
           out, new Integer(outOfs)};
           debug.entry(16384L, className, strings[2], update_params);
        }

    int outLen = cipher.engineUpdate(in, inOfs, inLen, out, outOfs);

    if (debug != null)
       debug.exit(16384L, className, strings[2], outLen);

    return ( outLen );
}


@Override
protected byte[] engineDoFinal (byte[] in,
                                int inOfs, int inLen)
    throws IllegalBlockSizeException,
    BadPaddingException
{
    if (debug != null)
        {
           Object[] final_params = {in, new Integer(inOfs), new Integer(inLen)};
           debug.entry(16384L, className, strings[1], final_params);
        }

    byte[] finalBytes = cipher.engineDoFinal(in, inOfs, inLen);

    if (debug != null)
       debug.exit(16384L, className, strings[1], finalBytes);

    return finalBytes;
}


@Override
protected int engineDoFinal (byte[] in, int inOfs, int inLen, byte[] out,
                            int outOfs)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
{
    if (debug != null)
        {
           Object[] final_params = {in, new Integer(inOfs), new Integer(inLen),
           out, new Integer(outOfs)};
           debug.entry(16384L, className, strings[1], final_params);
        }

    int finalBytes = cipher.engineDoFinal(in, inOfs, inLen, out, outOfs);

    if (debug != null)
       debug.exit(16384L, className, strings[1], finalBytes);

    return finalBytes;
}


@Override
protected int engineGetKeySize(Key key)
{
    // Key size is whatever the inner cipher reports for the given key.
    return (cipher.engineGetKeySize(key));
}


@Override
protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
{
    if (debug != null)
       debug.entry(16384L, className, strings[24], key);

    byte[] encryptedKey = null;

    if (null == key)
      {
        InvalidKeyException ike = new InvalidKeyException(strings[19]);
        if (debug != null)
            debug.exception(16384L, className, strings[24], ike);

        throw ike;
      }

    // Public and private keys are refused; only keys that pass both checks and report the expected
    // encoding format are wrapped.
    if (key instanceof PublicKey )
      {
        InvalidKeyException ike = new InvalidKeyException(strings[22]);
        if (debug != null)
            debug.exception(16384L, className, strings[24], ike);

        throw ike;
      }

    // ensure that the provided key is not a private key,
    if (key instanceof PrivateKey)
      {
        InvalidKeyException ike = new InvalidKeyException(strings[25]);
        if (debug != null)
            debug.exception(16384L, className, strings[24], ike);

        throw ike;
      }

    try
    {
        String keyFormat = key.getFormat();
        // The format comparison ignores case; a null format never matches and leads to the same
        // exception.
        if (!strings[20].equalsIgnoreCase(keyFormat))
          {
            InvalidKeyException ike =
              new InvalidKeyException(strings[23]  + keyFormat + "");

            if (debug != null) {
                debug.text(16384L, className, strings[24],
                         strings[23] + keyFormat + "");
                debug.exception(16384L, className, strings[24], ike);
                debug.exit(16384L, className, strings[24]);
            }

            throw ike;
          }

        // An absent or empty encoding is rejected before encryption, since there would be no key
        // material to wrap.
        byte keyBytes[] = key.getEncoded();
        if (keyBytes == null || keyBytes.length == 0)
          {
            if (debug != null)
                debug.text(16384L, className, strings[24], strings[21]);

            throw new InvalidKeyException(strings[21]);
          }

        // Wrapping is a single doFinal over the encoded key, so it requires the cipher to be
        // initialised for wrapping or encryption.
        encryptedKey = engineDoFinal(keyBytes, 0, keyBytes.length);
    }
    catch (BadPaddingException e)
    {
       // A padding failure is traced only; encryptedKey is still null at this point, and that is
       // what the method returns.
       if (debug != null)
          debug.exception(16384L, className, strings[24], e);
    }

    if (debug != null)
        debug.exit(16384L, className, strings[24], encryptedKey);

    return encryptedKey;
}

@Override
protected Key engineUnwrap(byte[] wrappedKey, String
                           wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
{
    SecretKey result = null;

    if (debug != null)
        {
           Object[] init_params = {wrappedKey, wrappedKeyAlgorithm,
           new Integer(wrappedKeyType)};
           debug.entry(16384L, className, strings[17], init_params);
        }

    // Both null and empty algorithm names are rejected before any decryption is attempted.
    if ((null == wrappedKeyAlgorithm) ||
        ("".equals(wrappedKeyAlgorithm)))
      {
        NoSuchAlgorithmException nsae = new
        NoSuchAlgorithmException(strings[15]);

        if (debug != null)
            debug.exception(16384L, className, strings[17], nsae);

        throw nsae;
      }

    if ((null == wrappedKey) ||
        (0 == wrappedKey.length))
      {
        InvalidKeyException ike =
             new InvalidKeyException(strings[18]);

        if (debug != null)
            debug.exception(16384L, className, strings[17], ike);

        throw ike;
      }

    byte decryptedKeyBytes [] = null;

    try {
        // Decrypts the whole wrapped key in one doFinal with the key and IV set up by the last
        // init.
        decryptedKeyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
        catch (BadPaddingException e1) {
            if (debug != null)
              debug.exception(16384L, className, strings[17],
                      e1);

            // Padding and block-size failures both surface as an InvalidKeyException without a
            // message.
            throw new InvalidKeyException ();
        }
        catch (IllegalBlockSizeException e2) {
            if (debug != null)
              debug.exception(16384L, className, strings[17],
                      e2);

            throw new InvalidKeyException ();
        }

    switch(wrappedKeyType)
    {
    // Only secret keys are rebuilt, using the requested algorithm name; the decrypted bytes are
    // used as the key material.
    case Cipher.SECRET_KEY:
            //build the secret key from the decrypted key bytes
                result = ConstructKeys.buildSecretKey(decryptedKeyBytes,
                                                             wrappedKeyAlgorithm);

        break;

    // Private and public key types are refused with IllegalArgumentException; any other type value
    // falls through and null is returned.
    case Cipher.PRIVATE_KEY:
        IllegalArgumentException iae = new IllegalArgumentException(strings[14]);

        if (debug != null)
          debug.exception(16384L, className, strings[17], iae);

        throw iae;

    case Cipher.PUBLIC_KEY:
        iae = new IllegalArgumentException(strings[16]);

        if (debug != null)
          debug.exception(16384L, className, strings[17], iae);

        throw iae;

        default:
            break;
    }

    if (debug != null)
       debug.exit(16384L, className, strings[17], result);

    return result;
}
/**
 * Table of 38 interned strings, indexed throughout for messages, trace labels, algorithm names and
 * provider names.
 */
private static final String[] strings;
static {
    // Each entry is passed through prepare and then decode, so every entry follows the same
    // two-step transformation.
    String[] array = new String[38];
    for (int ind = 0; ind < array.length; ind++)
    {
        array[ind] = decode(prepare(""));
    }
    strings = array;

    // The trace instance and the class label are built from decoded strings the same way as the
    // table.
    debug = Debug.getInstance(decode(prepare("")));
    className = decode(prepare(""));
}

// single-character strings have their first character flipped before decoding
private static char[] prepare (String text)
{
    char[] chars = text.toCharArray();
    // Only one-character inputs get this extra step; longer strings reach decode unchanged.
    if (chars.length == 1)
        chars[0] ^= 0x2b;
    return chars;
}

// xors each character with a five-value repeating key
private static String decode (char[] chars)
{
    for (int i = 0; i < chars.length; i++)
    {
        int mask;
        // The mask depends only on the character position modulo 5, so the same input always
        // decodes to the same output, and applying decode twice restores the input.
        switch (i % 5)
        {
        case 0:
            mask = 46;
            break;
        case 1:
            mask = 9;
            break;
        case 2:
            mask = 47;
            break;
        case 3:
            mask = 77;
            break;
        default:
            mask = 43;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning returns the shared canonical instance of each decoded string.
    return new String(chars).intern();
}
}
